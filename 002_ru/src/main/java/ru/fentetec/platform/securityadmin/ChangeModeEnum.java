package ru.fentetec.platform.securityadmin;

/**
 * Режим добавления, удаления или инверсии прав
 *
 */
public enum ChangeModeEnum {
    /** добавить */
    ADD,
    /** удалить */
    REMOVE,
    /** инвертировать */
    INVERSE
}
