package ru.fentetec.platform.hibernate;

/**
 * Collects runtime statistics that can be reset and printed.
 */
public interface StatisticsService {

    /**
     * Очистка статистики
     */
    void clear();

    /**
     * Стартовать вывод статистики
     */
    void output();
}
