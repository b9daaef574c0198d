package ru.fentetec.platform.core.container.orm.metamodel;

/**
 * Тип атрибута класса.
 */
public enum BaseClass
{

    /**
     *  Логический.
     */
    BOOLEAN,

    /**
     *  Коллекция.
     */
    COLLECTION,

    /**
     *  Дата.
     */
    DATE,
    /**
     *  ЛинейноеПоле или МногострочноеПоле.
     */
    MEMO,

    /**
     *  Многострочное Unicode-поле.
     */
    NMEMO,

    /**
     * Unicode-поле.
     */
    NSTRING,

    /**
     *  Число.
     */
    NUMBER,

    /**
     *  Binary, Blob или Clob.
     */
    OLE,

    /**
     *  ОбъектныеБД. Ссылка на объект.
     */
    REFERENCE,

    /**
     *  ЛинейноеПоле (char).
     */
    STRING,

    /**
     *  Структура.
     */
    STRUCTURE,

    /**
     *  Таблица.
     */
    TABLE
}
