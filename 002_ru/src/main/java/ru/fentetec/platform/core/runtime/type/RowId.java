package ru.fentetec.platform.core.runtime.type;

/**
 * Holds a row identifier as a plain string; null means an undefined value.
 */
public class RowId implements Clonable<RowId>, Nullable {

    private String value;

    /**
     * Создание объекта с неопределенным значением.
     */
    public RowId() {
        super();
    }

    /**
     * Создание объекта по указанному другому rowid.
     * Если объект {@code other} равен null,
     * значение поля будет равно null.
     * @param other объект с устанавливаемым значением
     */
    public RowId(RowId other) {
        assign(other);
    }

    /**
     * Создание объекта по указанной строке.
     * Если строка {@code other} равна null,
     * значение поля будет равно null.
     * @param other объект с устанавливаемым значением
     */
    public RowId(String other) {
        assign(other);
    }

    /**
     * Получение значения поля.
     * @return значение поля
     */
    public String getValue() {
        return value;
    }

    /**
     * Установка значения поля.
     * @param value другое значение
     */
    public void assign(RowId value) {
        if(value == null) {
            this.value = null;
        }
        else {
            assign(value.value);
        }
    }

    /**
     * Установка значения поля.
     * @param value другое значение
     */
    public void assign(String value) {
        this.value = value;
    }

    /**
     * Проверяет, определено ли значение поля.
     * @return true, если поле неопределено, иначе false
     */
    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull_booleanValue());
    }

    @Override
    public boolean isNull_booleanValue() {
        return value == null;
    }

    /**
     * Проверка значений на равенство.
     * Если оба значения равны null,
     * они считаются равными.
     */
    @Override
    public boolean equals(Object other) {
        // Two null values count as equal here, unlike the three-valued eq of the other types; this
        // matches hashCode, which gives 0 for null.
        if (this == other) {
            return true;
        }
        if (!(other instanceof RowId)) {
            return false;
        }
        RowId rowid = (RowId) other;
        if (value == null) {
            return rowid.value == null;
        }
        return value.equals(rowid.value);
    }

    @Override
    public String toString() {
        // Null is shown as an empty string.
        return value == null ? "" : value;
    }

    /**
     * Преобразует уникальный идентификатор строки в строку.
     * @return значение, преобразованное в строку
     */
    public Varchar2 toVarchar2() {
        return new Varchar2(value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public RowId copy() {
        return new RowId(this);
    }
}
