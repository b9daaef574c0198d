package ru.fentetec.platform.core.runtime.type;

/**
 * Тип записи, который хранит ключ ссылки.
 *
 * @param <T> Тип значения ключа
 */
public interface TableKey<T> {

    /**
     * Получить ключ.
     *
     * @return ключ
     */
    T getKeyValue();
}
