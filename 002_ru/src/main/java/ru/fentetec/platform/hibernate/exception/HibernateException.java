package ru.fentetec.platform.hibernate.exception;

/**
 * Класс определяет тип ошибки взаимодействия Платформы с базой данных посредством ORM фреймворка Hibernate
 *
 */
public enum HibernateException {

        /**
         * Общий тип исключения ORM фреймворка
         */
        HibernateException,

        /**
         * Ошибка связанная с неинициализированным прокси-объектом, при попытке выполнить вызов методов которого
         * возникает это исключение
         */
        LazyInitializationException,

        /**
         * Ошибка связанная с блокировкой записи в базе данных
         */
        LockAcquisitionException,

        /**
         * Дублирование сущности
         */
        NonUniqueObjectException,

        /**
         * Исключение возникающее при обращении к несуществующей сущности
         */
        ObjectNotFoundException,

        /**
         * Ошибка связанная с обновлением сущности на основе данных продублированной в контексте сессии
         */
        UnresolvableObjectException,

        /**
         * Исключение возникающее при несоответствии версий сущности
         */
        StaleObjectStateException,

        /**
         * Исключение возникающее при попытке изменить версию сущности
         */
        @Deprecated
        StaleStateException,

        /**
         * Ошибка в синтаксисе SQL-запроса
         */
        @Deprecated
        SQLGrammarException,

        /**
         * Общая ошибка доступа к реляционной базе данных
         */
        JDBCException;
}
