package ru.fentetec.platform.core.dao;

/**
 * Определяет, когда закрывать соединение приложения с БД
 */
public enum ConnectionReleaseMode {

    AFTER_STATEMENT,
    DEFAULT;

    /**
     * Null or empty gives DEFAULT; other values are upper-cased, and an unknown name throws
     * IllegalArgumentException.
     */
    static ConnectionReleaseMode parse(String attributeValue) {
        return attributeValue == null || attributeValue.isEmpty() ? DEFAULT : valueOf(attributeValue.toUpperCase());
    }
}
