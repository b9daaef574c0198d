/*
 * Unchecked error wrapping a failed lock of a business-class instance. The message joins a fixed
 * prefix with the bracketed class id and id, such as "[doc].[42]", and the cause is kept.
 */
package ru.fentetec.platform.business.runtime.exception;

/**
 * Исключение появляется если произошла ошибка при блокировке экземпляра бизнес-класса.
 *
 */
public class LockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private static final String MES_LOG_ERROR =
            "Не удалось заблокировать экземпляр";

    public LockException(String class_id, String id, Throwable e) {
        super(MES_LOG_ERROR + " [" + class_id + "].[" + id + "]", e);
    }
}
