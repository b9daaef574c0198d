package ru.fentetec.platform.core.runtime.util;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class TypeUtils
{

    public static final String NO = "0";
    public static final String YES = "1";

    public static final Varchar2 no = new Varchar2(NO);
    public static final Varchar2 yes = new Varchar2(YES);


    /**
     * Преобразование с учетом Null-ов: ( char -> logical )
     * @param p_ok - тип: Varchar2
     */
    public static Boolean char_bool(Varchar2 p_ok)
    {
        // Null input or a null value gives Boolean.NULL; any other value than "0" counts as true.
        return p_ok == null || p_ok.isNull_booleanValue()
                ? Boolean.NULL
                : p_ok.ne(no);
    }

    /**
     * Преобразование с учетом Null-ов: ( logical -> char )
     * @param ok - тип логический
     * @param p_true - значение типа Varchar2, обозначающее True
     * @param p_false - значение типа Varchar2, обозначающее False
     * @return значение типа Varchar2
     */
    public static Varchar2 bool_char(Boolean ok, Varchar2 p_true, Varchar2 p_false, Varchar2 p_null)
    {
        // Null input or a null value returns p_null, which the shorter overloads set to a null
        // Varchar2.
        if (ok == null || ok.isNull_booleanValue())
        {
            return p_null;
        }
        return (ok.booleanValue() ? p_true : p_false);
    }

    public static Varchar2 bool_char(Boolean ok, Varchar2 p_true, Varchar2 p_false)
    {
        return bool_char(ok, p_true, p_false, Null.toVarchar2());
    }

    public static Varchar2 bool_char(Boolean ok, Varchar2 p_true)
    {
        // Only the true value is supplied; false maps to "0".
        return bool_char(ok, p_true, no, Null.toVarchar2());
    }

    public static Varchar2 bool_char(Boolean ok)
    {
        return bool_char(ok, yes, no, Null.toVarchar2());
    }

    /**
     * Преобразование строки в логическое выражение, цифры трактуются как номер
     * @param char_ cтрока "0" или "1"
     * @return логическое значение
     */
    public static Boolean char2bool(Varchar2 char_)
    {
        // Same rule as char_bool: anything other than "0" is true, null stays null.
        return char_ == null || char_.isNull_booleanValue()
                ? Boolean.NULL
                : char_.ne(NO);
    }

    /**
     * Преобразование логического в строку
     * @param bool_ - логическое значение
     * @return строка "0" или "1"
     */
    public static Varchar2 bool2char(Boolean bool_)
    {
        return bool_ == null || bool_.isNull_booleanValue()
                ? Null.toVarchar2()
                : bool2char(bool_.booleanValue());
    }

    /**
     * Преобразование логического в строку
     * @param value - логическое значение
     * @return строка "0" или "1"
     */
    public static Varchar2 bool2char(boolean value)
    {
        return new Varchar2(value ? YES : NO);
    }
}
