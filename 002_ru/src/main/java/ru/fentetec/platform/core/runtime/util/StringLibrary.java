/*
 * Static helpers that turn database table and column names into Java-style class and field names,
 * pick values out of small string fragments, and convert characters to and from single-byte codes.
 * The makeEntityName and makeMemberName overloads all end in the four-argument makeMemberName,
 * which calls escapeMemberName, which in turn calls replacePoundForBacksSignString. ascii, chr,
 * hasRussianLetters and codes2string decode and encode through getCharset, which maps the
 * NLS_CHARACTERSET parameter through convertCharsetName. The class keeps no mutable state, so the
 * methods can be called in any order.
 */
package ru.fentetec.platform.core.runtime.util;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.standard;

public class StringLibrary
{

    public static final char DOT = '.';
    public static final char UNDERSCORE = '_';
    public static final String EMPTY_STRING = "";
    public static final String COMMA_SPACE = ", ";
    public static final String COMMA = ",";
    public static final String OPEN_PAREN = "(";
    public static final String CLOSE_PAREN = ")";
    public static final String TAB = "    ";
    /**
     * Table-name prefix stripped by makeEntityName, compared ignoring case, so both "Z#" and "z#"
     * are removed.
     */
    public static final String TABLE_PREFIX = "Z#";
    public static final String UNDERSCORE_STRING = "_";
    /**
     * Column-name prefix stripped by makeMemberName when escapeMemberPrefix is true, unless the
     * whole name is exactly "C_".
     */
    public static final String MEMBER_PREFIX = "C_";
    public static final String COLUMN_COMPONENT_DELIMETER = "#";
    public static final String COLUMN_COMPONENT_DELIMETER_META = ".";
    public static final String DOT_STRING = ".";
    public static final String DOT_COMMA_STRING = ";";
    public static final String DOUBLE_DOT = ":";
    public static final String COMPONENT_POSTFIX = "Rec";
    public static final String kavychka = "'";
    public static final char kavychka_ = '\'';
    /**
     * Space-padded so that escapeColumnName can look up " name " and match only whole words, never
     * part of a longer name.
     */
    public static final String ESCAPE_METACLASS_NAMES = " class_id state_id collection_id ";
    /**
     * Java keywords plus reserved member names, padded with spaces for whole-word lookup; a name
     * found here gets "_" appended by escapeMemberName.
     */
    public static final String ESCAPE_STRINGS_CLASS =
            " abstract do if package synchronized boolean double implements private this break else " +
                    "import protected throw byte extends instanceof public throws case " +
                    "false int return transient catch final interface short true char finally long " +
                    "static try class float native strictfp void const for new super " +
                    "volatile continue goto null switch while default assert classId stateId " +
                    "collectionId sn id su identifier ";
    public static final String CHARSET_NAME_ISO = "ISO-8859-5";
    public static final String CHARSET_NAME_WIN = "WINDOWS-1251";
    public static final String CHARSET_NAME_DOS = "IBM866";
    public static final String CHARSET_NAME_KOI = "KOI8-R";
    public static final String CHARSET_NAME_UTF8 = "UTF8";
    /**
     * Database character set names; convertCharsetName maps each one to the Java charset name
     * declared above in the same order.
     */
    public static final String ORA_CHARSET_NAME_ISO = "CL8ISO8859P5";
    public static final String ORA_CHARSET_NAME_WIN = "CL8MSWIN1251";
    public static final String ORA_CHARSET_NAME_DOS = "RU8PC866";
    public static final String ORA_CHARSET_NAME_KOI = "CL8KOI8R";
    public static final String ORA_CHARSET_NAME_AL32UTF8 = "AL32UTF8";
    
    private static final String NLS_DATE_LANG = "NLS_DATE_LANGUAGE";
    /**
     * Length of the prefix, used by getDateNLS to cut it off the parameter string.
     */
    private static final int dlina_NLS_DATE_LANG = NLS_DATE_LANG.length();
    private static final String RUSSIAN = "RUSSIAN";
    private static final int dlina_RUSSIAN = RUSSIAN.length();
    private static String AMERICAN = "AMERICAN";
    private static int dlina_AMERICAN = AMERICAN.length();

    /**
     * Capitalises the first character and lowercases the rest, e.g. "hELLO" becomes "Hello"; null
     * and "" are returned unchanged.
     */
    public static String properCaseWord(String word)
    {
        String str = word;
        if( (str != null) && (str.length() > 0) )
            str = str.substring(0,1).toUpperCase() + str.substring(1,str.length()).toLowerCase();
        return str;
    }

    /**
     * Upper-cases only the first lowercase Latin letter found, leaving everything else as it is,
     * e.g. "123abc def" becomes "123Abc def".
     */
    public static String properCase(String input)
    {
        String st = input;
        StringBuffer sb = new StringBuffer();
        java.util.regex.Matcher m =
                java.util.regex.Pattern.compile("([a-z])").matcher(st);
        // find runs at most once, so appendReplacement handles a single match and appendTail
        // copies the rest of the input unchanged.
        if (m.find(0))
            m.appendReplacement(sb, m.group(1).toUpperCase());
        return m.appendTail(sb).toString();
    }

    /**
     * Процедура преобразования имени таблицы в имя класс
     * @param name - имя таблицы
     * @return преобразованное имя
     */
    public static String makeEntityName(String name)
    {
        return makeEntityName(name, true);
    }
    /**
     * Example: "Z#CLIENT_ACCOUNT" loses its prefix, becomes "clientAccount" in makeMemberName and
     * "ClientAccount" after the first letter is raised; null yields "".
     */
    public static String makeEntityName(String name, Boolean escapeUnderscore)
    {
        if (name == null) return EMPTY_STRING;

        String tmp = name;
        if( tmp.length() > 1 )
        {
            if( tmp.substring(0, 2).equalsIgnoreCase(TABLE_PREFIX) )
            {
                tmp = tmp.substring(2);
            }
        }
        // The prefix and keyword checks are turned off here, because the keyword check is done
        // once, case-sensitively, after capitalisation.
        tmp = makeMemberName(tmp, escapeUnderscore, false, false);
        if (tmp.length() > 1)
        {
            tmp = tmp.substring(0, 1).toUpperCase() + tmp.substring(1);
        }
        else
        {
            tmp = tmp.toUpperCase();
        }

        // Keyword lookup on the capitalised name; this step also replaces "#" with "$".
        tmp = escapeMemberName(tmp, false);
        return tmp;
    }

    /**
     * Процедура преобразования имени колонки в имя поля
     * @param name - имя колонки в базе
     * @return преобразованное имя
     */
    public static String makeMemberName(String name, Boolean escapeUnderscore)
    {
        return makeMemberName(name, escapeUnderscore, true);
    }

    /**
     * Defaults escapeName to true, so the result is also checked against the keyword list.
     */
    public static String makeMemberName(String name, boolean escapeUnderscore, boolean escapeMemberPrefix)
    {
            return makeMemberName(name, escapeUnderscore, escapeMemberPrefix, true);
    }

    /**
     * Example with both flags true: "C_ORDER_ID" loses "C_", becomes "order_id", then "orderId";
     * with escapeUnderscore false it becomes "order_Id". Null and "" are returned as they are.
     */
    public static String makeMemberName(String name, boolean escapeUnderscore, boolean escapeMemberPrefix, boolean escapeName)
    {
        if (name == null || name.length() == 0)
        {
            return name;
        }

        String memberName = name;

        if ((escapeMemberPrefix) && (memberName.length() > 1) && !memberName.equals(MEMBER_PREFIX))
        {
            if (memberName.substring(0, 2).equalsIgnoreCase(MEMBER_PREFIX))
            {
                memberName = memberName.substring(2);
            }
        }

        // Lowercasing comes first so that only the letters following underscores end up in upper
        // case.
        memberName = memberName.toLowerCase();

        int i = -1;
        String lastSign = null;
        // A trailing underscore is saved here because the loop drops it; it is appended again
        // after the loop.
        if( memberName.substring(memberName.length() - 1).equals(UNDERSCORE_STRING) )
        {
            lastSign = UNDERSCORE_STRING;
        }

        // Each pass removes or keeps the underscore at i and upper-cases the next letter; the
        // search resumes at i + 1 in the rebuilt string, so it skips a kept underscore.
        while ((i = memberName.indexOf(UNDERSCORE, i + 1)) != -1)
        {
            String tmp = memberName.substring(0, i);
            if (i + 1 < memberName.length())
            {
                tmp += (escapeUnderscore ? EMPTY_STRING : UNDERSCORE) + memberName.substring(i + 1, i + 2).toUpperCase();
            }
            if (i + 2 < memberName.length())
            {
                tmp += memberName.substring(i + 2);
            }
            memberName = tmp;
            // For "name_" the trailing underscore is dropped, leaving i equal to the new length,
            // so the loop ends before searching past the end.
            if (i == memberName.length())
            {
                break;
            }
        }

        if( lastSign != null )
            memberName += lastSign;

        // A leading digit is not allowed in a Java identifier, so "1st" becomes "_1st".
        if (Character.isDigit(memberName.charAt(0)))
        {
            memberName = UNDERSCORE + memberName;
        }
        if (escapeName)
        {
            memberName = escapeMemberName(memberName, false);
        }

        // If the second character is upper case, the first is raised too, e.g. "x_y" becomes "xY"
        // and then "XY".
        if ( memberName.length() > 1 && Character.isUpperCase(memberName.charAt(1)) )
        {
            memberName = memberName.substring(0, 1).toUpperCase() + memberName.substring(1);
        }

        return memberName;
    }

    /**
     * Процедура преобразования имени колонки в имя поля
     * @param name - имя колонки в базе
     * @return преобразованное имя
     */
    public static String makeMemberName(String name)
    {
        return makeMemberName(name, true);
    }

    /**
     * Проверка на допустимость имени класса или поля класса
     * @param name - имя
     * @param caseInsensitive - чувствительность к регистру имени
     * @return допустимое имя
     */
    public static String escapeMemberName(String name, boolean caseInsensitive)
    {
        String temp = name;
        if (caseInsensitive)
        {
            if (ESCAPE_STRINGS_CLASS.toLowerCase().indexOf(" " + temp.toLowerCase() + " ") >= 0)
            {
                temp += UNDERSCORE;
            }
        }
        else
        {
            if (ESCAPE_STRINGS_CLASS.indexOf(" " + temp + " ") >= 0)
            {
                temp += UNDERSCORE;
            }
        }
        temp = replacePoundForBacksSignString(temp);
        return temp;
    }

    public static String replacePoundForBacksSignString(String name)
    {
        // Replaces every "#" with "$", because "#" cannot appear in a Java identifier.
        return name.replace(COLUMN_COMPONENT_DELIMETER, "$");
    }

    public static boolean fromEscapeStrings(String name)
    {
        // Case-sensitive whole-word lookup in the keyword list, without changing the name.
        return ESCAPE_STRINGS_CLASS.indexOf(" "+name+" ") >= 0;
    }

    /**
     *  Процедура преобразования имени колонки в имя поля
     *
     *@param  name  - имя колонки в базе
     *@return       преобразованное имя
     */
    public static String escapeColumnName(String name)
    {
        String temp = name.toUpperCase();
        temp = replacePoundForBacksSignString(temp);
        if (ESCAPE_METACLASS_NAMES.indexOf(" " + temp.toLowerCase() + " ") >= 0)
        {
            temp += UNDERSCORE;
        }
        return temp;
    }


    /**
     * Процедура выделяет значение тэга из строки.
     * @param input - входная строка
     * @param left - левый тег
     * @param right - правый тег
     * @return - значение между тегами
     */

    public static String getTagValue(String input, String left, String right)
    {
        return getTagValue(input, left, right, 0);
    }

    /**
     * Example: input "a[b]c", left "[" and right "]" give "b". If no right tag follows, the rest
     * of the input is returned. Null or empty arguments, or no left tag at or after startPos, give
     * null.
     */
    public static String getTagValue(String input, String left, String right, int startPos)
    {
        if (input == null || input.length() == 0 || left == null || left.length() == 0 || right == null || right.length() == 0)
        {
            return null;
        }
        int pos = input.indexOf(left, startPos);
        if (pos < 0)
        {
            return null;
        }
        pos += left.length();
        int pos2 = input.indexOf(right, pos);
        if (pos2 > 0)
        {
            return input.substring(pos, pos2);
        }
        else
        {
            return input.substring(pos);
        }
    }

    /**
     * Returns the two characters right after the first apostrophe at or after startPos, e.g.
     * "x'ab'" gives "ab". Returns null when there is no apostrophe or it is the last character.
     * Throws ValueErrorException when only one character follows it or another apostrophe comes
     * straight after it.
     */
    public static String getNumChars(String input, int startPos)
    {
        if (input == null)
        {
            return null;
        }
        int dlina = input.length();
        if (dlina == 0)
        {
            return null;
        }
        // далее dlina - индекс последнего символа
        dlina--;
        int pos = input.indexOf(kavychka, startPos);
        if (pos == dlina)
            return null;
        if (pos < 0)
            return null;
        int pos_;
        pos++;
        pos = pos_ = pos;
        if (pos == dlina)
        {
            // ошибочная строка - только одна апостроф
            throw new ValueErrorException(input);
        }
        else
        {
            if (input.charAt(pos) == kavychka_)
            {
                // ошибочная строка - пустая строка
                throw new ValueErrorException(input);
            }
            pos++;
            // At this point two characters follow the apostrophe; the second may not itself be an
            // apostrophe when it ends the string.
            if (pos == dlina)
            {
                // будет одна апостроф - ошибка
                if (input.charAt(pos) == kavychka_)
                {
                    throw new ValueErrorException(input);
                }
                else
                {
                    return input.substring(pos_, pos_ + 2);
                }
            }
            else
            {
                return input.substring(pos_, pos_ + 2);
            }
        }
    }

    /**
     * Parses a string such as "nls_date_language = 'russian'": case and spacing are ignored and
     * the quotes are optional. Returns 1 for RUSSIAN and 2 for AMERICAN; anything else throws
     * ValueErrorException.
     */
    public static int getDateNLS(String nlsparams)
    {
        String stroka = nlsparams.trim().toUpperCase();
        if ((stroka.equals("")) || (!stroka.startsWith(NLS_DATE_LANG)))
        {
            throw new ValueErrorException();
        }
        stroka = stroka.substring(dlina_NLS_DATE_LANG).trim();
        if ((stroka.equals("")) || (!stroka.startsWith("=")))
        {
            throw new ValueErrorException();
        }
        stroka = stroka.substring(1).trim();
        if (stroka.equals(""))
        {
            throw new ValueErrorException();
        }
        // одно из значений:
        // RUSSIAN or
        // 'RUSSIAN' or
        // AMERICAN or
        // 'AMERICAN'
        String znach;
        int dlina;
        // dlina counts the characters taken by the value, quotes included, e.g. 'RUSSIAN' gives 2
        // + 7 = 9, so the tail check below starts just past the closing quote.
        if (stroka.startsWith("'"))
        {
            znach = getTagValue(stroka, "'", "'", 0);
            dlina = 2;
        }
        else
        {
            znach = stroka;
            dlina = 0;
        }
        dlina += znach.length();
        int rez;
        switch (znach.charAt(0))
        {
            case 'R':
            {
                if (znach.equals(RUSSIAN))
                {
                    rez = 1;
                }
                else
                {
                    throw new ValueErrorException();
                }
                break;
            }

            case 'A':
            {
                if (znach.equals(AMERICAN))
                {
                    rez = 2;
                }
                else
                {
                    throw new ValueErrorException();
                }
                break;
            }

            default:
            {
                throw new ValueErrorException();
            }

        }
        // проверим хвостик
        if (!stroka.substring(dlina).trim().equals(""))
        {
            throw new ValueErrorException();
        }
        return rez;
    }

    /**
     * Функция для подсчета количества повторяющихся символов
     */
    public static int countRepeatSymb(String input, String characters, int startPos, boolean forward)
    {
        if (input == null || input.length() == 0 || characters == null || characters.length() == 0)
        {
            return 0;
        }
        int res = 0;
        if (forward)
        {
            for (int i = startPos; i < input.length(); i++)
            {
                boolean found = false;
                for (int k = 0; k < characters.length(); k++)
                {
                    if (input.substring(i, i + 1).equals(characters.substring(k, k + 1)))
                    {
                        found = true;
                    }
                    if (found)
                    {
                        break;
                    }
                }
                if (found)
                {
                    res++;
                } else
                {
                    break;
                }
            }
        }
        else
        {
            // Going backward, startPos must be a valid index, since it is read before moving down
            // towards index 0.
            for (int i = startPos; i >= 0; i--)
            {
                boolean found = false;
                for (int k = 0; k < characters.length(); k++)
                {
                    if (input.substring(i, i + 1).equals(characters.substring(k, k + 1)))
                    {
                        found = true;
                    }
                    if (found)
                    {
                        break;
                    }
                }
                if (found)
                {
                    res++;
                } else
                {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Функция для получения повторяющихся символов
     */
    public static String getString(String input, int repeats)
    {
        String res = "";
        for (int i = 1; i <= repeats; i++)
        {
            res += input;
        }
        return res;
    }

    /**
     * Функция для преобразования строки в 16-ые коды символов с битом четности
     */
    public static String stringToHex(String base)
    {
        StringBuffer buffer = new StringBuffer();
        int intValue = 0;
        for (int x = 0; x < base.length(); x++)
        {
            int cursor = 0;
            intValue = base.charAt(x);
            String binaryChar = new String(Integer.toBinaryString(base.charAt(x)));
            for (int i = 0; i < binaryChar.length(); i++)
            {
                if (binaryChar.charAt(i) == '1')
                {
                    cursor++;
                }
            }
            if ((cursor % 2) > 0)
            {
                intValue += 128;
            }
            buffer.append(Integer.toHexString(intValue) + " ");
        }
        return buffer.toString();
    }

    /**
     * Получение Charset по NLS_CHARACTERSET.
     */
    private static java.nio.charset.Charset getCharset()
    {
        String encoding = standard.getNlsParameter("NLS_CHARACTERSET");
        return java.nio.charset.Charset.forName(convertCharsetName(encoding));

    }

    ;

    /**
     * Функция для определения кода ASCII
     */
    public static int ascii(String str)
    {
        // Only the first encoded byte is used and the string must not be empty; the signed byte is
        // turned into 0..255, e.g. -64 becomes 192.
        java.nio.charset.Charset asciiCharset = getCharset();
        byte[] bs = str.getBytes(asciiCharset);
        int k = bs[0];
        return k < 0 ? (256 + k) : k;
    }

    ;

    /**
     * Получение строкового символа по ascii-coду.
     */
    public static String chr(int kod)
    {
        if (kod < 0 || kod > 255)
        {
            throw new ValueErrorException();
        }
        byte[] b = new byte[1];
        b[0] = (byte) kod;

        return new String(b, getCharset());

    }

    ;

    /**
     * Есть ли в строке русские буквы
     */
    public static boolean hasRussianLetters( String input )
    {
        boolean res = false;
        if( input == null || input.length() == 0 ) return res;
        for( int i = 0; i < input.length(); i++ )
        {
            // коды букв из кодировки windows-1251: "А"-"я","Ё","ё"
            int code = ascii(input.substring(i,i+1));
            // Each character is encoded with the NLS charset, so these windows-1251 ranges give
            // the intended result only when that charset is in use.
            if( code >= 192 && code <= 255 || code == 168 || code == 184 ) return true;
        }
        return res;
    }

    /**
     * Maps the five database character set names to Java charset names; null and any other name
     * are returned unchanged.
     */
    public static String convertCharsetName(String oraCharsetName)
    {
        if(oraCharsetName != null)
        {
            if(oraCharsetName.equals(ORA_CHARSET_NAME_ISO)) return CHARSET_NAME_ISO;
            else if(oraCharsetName.equals(ORA_CHARSET_NAME_WIN)) return CHARSET_NAME_WIN;
            else if(oraCharsetName.equals(ORA_CHARSET_NAME_DOS)) return CHARSET_NAME_DOS;
            else if(oraCharsetName.equals(ORA_CHARSET_NAME_KOI)) return CHARSET_NAME_KOI;
            else if(oraCharsetName.equals(ORA_CHARSET_NAME_AL32UTF8)) return CHARSET_NAME_UTF8;
        }
        return oraCharsetName;
    }

    /**
     * Turns each code into a character with chr, so any code outside 0..255 throws; null or an
     * empty array gives "".
     */
    public static String codes2string(int[] array)
    {
        if (array == null || array.length == 0) return "";
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<array.length; i++)
            sb.append(chr(array[i]));
        return sb.toString();
    }

    /**
     * Exact, case-sensitive comparison; a null string or empty list gives false.
     */
    private static boolean contains(String str, String ...list)
    {
        if(str == null || list == null || list.length == 0) return false;
        for (String other : list)
            if(str.equals(other))
                return true;
        return false;
    }

    /**
     * True only for the five names that convertCharsetName maps.
     */
    public static boolean isOraCharacterSetConversionSupported(String charset)
    {
        return contains(charset, ORA_CHARSET_NAME_ISO, ORA_CHARSET_NAME_WIN, ORA_CHARSET_NAME_DOS, ORA_CHARSET_NAME_KOI, ORA_CHARSET_NAME_AL32UTF8);
    }
}
