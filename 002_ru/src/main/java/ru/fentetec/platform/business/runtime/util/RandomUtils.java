/*
 * Keeps one shared Random instance for all callers.
 */
package ru.fentetec.platform.business.runtime.util;

import java.util.Random;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class RandomUtils {

    private static final ILogger logger = Logger.getLogger( RandomUtils.class );

    private static final Random RANDOM = new Random();

    /**
     * Функция для генерации псевдослучайных чисел.
     * 
     * @return Превдослучайное число
     * */
    public static int getRandomInt() {
        // The exclusive bound yields 0 to Integer.MAX_VALUE - 1, never a negative number.
        return RANDOM.nextInt( Integer.MAX_VALUE );
    }
}
