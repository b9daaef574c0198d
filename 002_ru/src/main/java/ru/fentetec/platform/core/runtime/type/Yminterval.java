/*
 * Holds a signed year-month interval: a sign string, a year limited to yearPrecision digits, a
 * month from 0 to 11, and a null flag. Text is parsed by assign(Varchar2). The other assign
 * overloads reach that parser through a string round trip, and toString prints the same form, so
 * the two must stay in step. add and subtract carry or borrow months across years and build their
 * results at the maximum precision. The comparison methods return Boolean.NULL when either side is
 * null, while compareTo sorts null first.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;

import org.apache.commons.lang.ArrayUtils;

import ru.fentetec.platform.core.runtime.exception.IntervalNotRecognizedException;
import ru.fentetec.platform.core.runtime.exception.LeadingPrecisionOfTheIntervalIsTooSmallException;
import ru.fentetec.platform.core.runtime.exception.NotAValidMonthException;

public class Yminterval implements Comparable<Yminterval>, Serializable, Clonable<Yminterval>, Nullable {

  private static final long serialVersionUID = 1L;
  /**
   * Divides the year from the month in both the parsed and the printed form.
   */
  private static final String separator = "-";
  /**
   * Number of year digits accepted on parse and zero-padded on print; setYearPrecision keeps it
   * within 0..maxYearPrecision.
   */
  private int yearPrecision = 2;
  private int maxYearPrecision = 9;
  private int int_month = 0;
  private int int_year = 0;
  /**
   * A new interval stays null until a value is assigned or a year or month is set.
   */
  private boolean isNull = true;

  /**
   * The sign is kept apart from the year and month and is either "+" or "-".
   */
  private String sign = "+";

  public Yminterval() {
    super();
  }

  /**
   *
   * @param value
   */
  public Yminterval(Yminterval value) {
    // Uses the default precision of 2, so copying a value whose year needs more digits throws from
    // the parse.
    this();
    this.assign(value);
  }

  /**
   *
   * @param yearPrecision
   */
  public Yminterval(int yearPrecision) {
    this();
    // Rejects precisions outside 0..9 before any value is set.
    this.setYearPrecision(yearPrecision);
  }

  /**
   *
   * @param yearPrecision
   */
  public void setYearPrecision(int yearPrecision) {
    if (yearPrecision < 0 || yearPrecision > this.maxYearPrecision)
    {
      throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
    }
    // The current year is not checked again against a smaller precision.
    this.yearPrecision = yearPrecision;
  }

  public int getYearPrecision()  {
    return yearPrecision;
  }

  public int getYear()  {
    return int_year;
  }

  public int getMonth()  {
    return int_month;
  }

  public int getSign()  {
    // Gives 0 for null and otherwise -1 or 1; add, subtract and compareTo use this to choose their
    // branch.
    if (this.isNull_booleanValue()) return 0;
    return (this.sign == "-") ? -1 : 1;
  }

  private static final char REPLACED = 1;
  private static final char NOTFOUND = 2;
  /**
   * Аналог TRANSLATE: символы из _from заменяются соответствующими
   * символами из _to, символы без пары в _to удаляются.
   *
   * @param _value
   * @param _from
   * @param _to
   * @return
   */
  private String translate(String _value, String _from, String _to){
    // Returns null for an empty or null from-set or a null to-set. The callers here always pass
    // the digits and an empty to-set, so a non-empty result means some other character was
    // present.
    if ( ((_from == null) || (_from.isEmpty()))) {
      return null;
    }
    if (_to == null) {
      // to-последовательность нулевая, поэтому
      // считаем from-последовательность нулевой
      return null;
    }

    char CHARS = 0;
    char STATE = 1;
    // Row CHARS holds the characters and row STATE marks each position as REPLACED or NOTFOUND. A
    // position that is already marked is skipped, so each character is changed only by the first
    // from-character that matches it. For example, translate("a1b", "1b", "x") turns 1 into x,
    // marks b for removal and returns "ax".
    char[] tmp = _value.toCharArray();
    char[][] array = new char[][] {tmp, new char[tmp.length]} ;
    char[] from = _from.toCharArray();
    char[] to = _to.toCharArray() ;
    int i, j;
    for (i = 0; i < from.length; i++) {
      for (j = 0; j < array[CHARS].length; j++) {
        if ( array[CHARS][j] == from[i] &&
            array[STATE][j] <= 0) {
          if (to.length > i) {
            array[CHARS][j] = to[i];
            array[STATE][j] = REPLACED;
          } else {
            // символ без пары в to помечается на удаление
            if (from.length > to.length) {
              array[STATE][j] = NOTFOUND;
            }
          }
        }
      }
    }
    j = 0;
    // j advances only when nothing is removed, because removing a position shifts the next
    // character into position j.
    while ( j < array[CHARS].length){
      if (array[STATE][j] == NOTFOUND) {
        array[CHARS] = ArrayUtils.remove(array[CHARS], j);
        array[STATE] = ArrayUtils.remove(array[STATE], j);
      } else {
        j++;
      }
    }
    return new String(array[CHARS]);
  }

  /**
   *
   * @param value
   * @param maxLength
   * @param separator
   * @return
   */
  private int toNumberFirstValue(Varchar2 value, int maxLength, String separator)
  {
    // Splits off the text before the first separator as the number and reassigns value to the text
    // after the separator, so the caller can parse the rest. For "03-05" the separator is at index
    // 2, the head "03" becomes 3 once leading zeros are stripped, and value is left holding the
    // month text.
    int ret_val = -1;
    String tmp = value.toString();
    int idx = tmp.indexOf(separator);
    if(idx > 0) {
      if (idx+2 > tmp.length()) {
        throw new IntervalNotRecognizedException();
      }
      tmp = tmp.substring( 0, idx).trim();
      value.assign(value.substr(idx+2).trim());
    } else {
      // With no separator, or with one at the start, the whole text is taken as the number and
      // value is emptied, so a year without a month is later rejected by assign.
      value.assign("");
    }
    // Strips leading zeros but keeps at least one digit, so "000" becomes "0" and the precision
    // check counts only significant digits.
    while (tmp.startsWith("0") && tmp.length() > 1)
    {
      tmp = tmp.substring(1);
    }
    if (!(translate(tmp, "1234567890", "").isEmpty()))
    {
      throw new IntervalNotRecognizedException();
    }
    // With precision 2, "123" throws here, while "0012" passes as 12.
    if (tmp.length()>maxLength)
    {
      throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
    }
    try {
      // An empty number text passes the digit check but fails parseInt, which becomes
      // IntervalNotRecognizedException.
      ret_val = Integer.parseInt(tmp);
    } catch(NumberFormatException e) {
      throw new IntervalNotRecognizedException();
    }
    return ret_val;
  }

  /**
   *
   * @param value
   */
  private void setMonth(String value)
  {
    // Only digit text is accepted, and parseInt allows leading zeros, so "05" sets month 5; any
    // value above 11 is rejected as an invalid month.
    if (!(translate(value, "1234567890", "").isEmpty())) {
      throw new IntervalNotRecognizedException();
    }

    try {
      int tmp_val = Integer.parseInt(value);
      if (tmp_val > 11)
      {
        throw new NotAValidMonthException();
      }
      int_month = tmp_val;
    } catch(NumberFormatException e) {
      throw new IntervalNotRecognizedException();
    }
  }

  /**
   *
   * @param value String
   * @return Yminterval
   */
  public Yminterval assign(String value) {
    return assign(new Varchar2(value));
  }

  /**
   *
   * @param value Varchar2
   * @return Yminterval
   */
  public Yminterval assign(Varchar2 value) {
    // A null value resets the interval to null. Otherwise the text must parse fully, and a text
    // whose trimmed length is zero changes no field.
    String tmp = null;
    if (value.isNull_booleanValue())
    {
      isNull = true;
      int_year = 0;
      int_month = 0;
      sign = "+";
    } else {
      Varchar2 _value = value;
      // After trimming and stripping leading signs, only digits, spaces and '-' may remain. This
      // rejects letters early, while layout errors are caught by the steps below.
      tmp = translate(_value.trim().ltrim("-").ltrim("+").toString(), "1234567890 -", "");

      if (!(tmp.isEmpty()))
      {
        throw new IntervalNotRecognizedException();
      }

      _value = _value.trim();

      if (_value.length().gt(0).booleanValue())
      {
        sign = "+";
        if (_value.substr(0, 1).eq("+").booleanValue() ||
            _value.substr(0, 1).eq("-").booleanValue())
        {
          // Sign is reset to "+" above and set to "-" here only for a leading minus.
          if (_value.substr(0, 1).eq("-").booleanValue()) 
          {
            sign = "-";
          }
          // A lone "+" or "-" is rejected.
          if (!(_value.length().gt(1).booleanValue()))
          {
            throw new IntervalNotRecognizedException();
          }
          _value = _value.substr(2).trim(); 
        }

        if (!_value.isEmptyString() && _value.length().gt(0).booleanValue())
        {
          // For "-03-05" at precision 2 this gives sign "-", year 3 and then month 5, which
          // toString prints back as "-03-05".
          int_year = toNumberFirstValue(_value, yearPrecision, "-");
        }
        else
        {
          throw new IntervalNotRecognizedException();
        }
        if (!_value.isEmptyString() && _value.length().gt(0).booleanValue())
        {
          setMonth(_value.toString());
        }
        else
        {
          throw new IntervalNotRecognizedException();
        }
        // The null flag is cleared only after both parts have parsed, so a failed parse leaves the
        // flag as it was, though the sign and year may already have changed.
        isNull = false;
      }
    }
    return this;
  }

  /**
   *
   * @param other Yminterval
   * @return Yminterval
   */
  public Yminterval assign(Yminterval other) {
    if(other == null || other.isNull_booleanValue())
    {
      // Both branches reuse the string parser, so this interval's own yearPrecision applies: a
      // source printed as "+0123-04" at precision 4 cannot be assigned to a precision-2 interval.
      this.assign(Null.toVarchar2());
    } else {
      this.assign(other.toVarchar2());
    }
    return this;
  }

  public void signChange()
  {
    // Only the sign toggles; the year, the month and the null flag are left as they are.
    if (this.sign == "+") {
      this.sign = "-";
    } else {
      this.sign = "+";
    }
  }

  /**
   *
   * @param year
   */
  public void setYear(int year)
  {
    // Negative years are rejected once a value exists. The digit check uses the decimal length of
    // year, so with precision 2 the value 100 throws. Setting a year clears the null flag but
    // keeps the current sign and month.
    if (year < 0 && !isNull)
    {
      throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
    }
    if ( (year < 0) && !isNull )
    {
      year *= -1;
      this.sign = "-";
    }
    if (String.valueOf(year).length() > this.yearPrecision)
    {
      throw new LeadingPrecisionOfTheIntervalIsTooSmallException();
    }
    this.int_year = year;
    isNull = false;
  }

  /**
   *
   * @param month
   */
  public void setMonth(int month)
  {
    if (month < 0 && !isNull)
    {
      throw new NotAValidMonthException();
    }
    // On a null interval a negative month is stored as its absolute value with sign "-":
    // setMonth(-3) gives month 3 and sign "-". Otherwise a negative month throws.
    if ((month < 0) && isNull) 
    {
      month *= -1;
      this.sign = "-";
    }
    if (month > 11)
    {
      throw new NotAValidMonthException();
    }
    this.int_month = month; 
    isNull = false;
  }

  /**
   *
   * @param other Yminterval
   * @return Yminterval
   */
  public Yminterval subtract(Yminterval other)
  {
    // The result is checked against 9 year digits rather than this interval's precision. Null
    // operands give a Java null rather than a null interval.
    Yminterval Value = new Yminterval( maxYearPrecision);

    int newYear = getYear();
    int newMonth = getMonth();
    
    if ( other == null || other.isNull_booleanValue() || this.isNull_booleanValue())
    {
      return null;
    }

    // Two negative intervals are rewritten as a - b = (-b) - (-a) with both operands positive:
    // (-1-00) minus (-3-00) becomes 3-00 minus 1-00, giving +2-00.
    if ( (this.getSign() < 0) && (this.getSign() == other.getSign()) )
    {
      Yminterval ValueThis = new Yminterval(maxYearPrecision);
      Value.assign(other);
      Value.signChange();
      ValueThis.assign(this);
      ValueThis.signChange();
      return Value.subtract(ValueThis);
    }

    // After the case above, this branch handles two non-negative operands; year and month are
    // subtracted separately, and a negative month is normalized below.
    if ( ( (this.getSign() >= 0) && (other.getSign() >= 0) )
        || (this.getSign() == other.getSign()))
    {
      newYear -= other.getYear();
      newMonth -= other.getMonth();
      // Borrowing works as follows. 2-03 minus 0-05 gives year 2 and month -2, which becomes 1-10.
      // 1-02 minus 1-05 gives year 0 and month -3, which becomes -0-03. 1-02 minus 3-05 gives year
      // -2 and month -3, stored as month 3 and then flipped below to -2-03.
      if (newMonth < 0)
      {
        if (newYear == 0){
          Value.signChange();
          newMonth *= -1;
        } else if (newYear > 0)
        { 
          newYear -= 1 ;
          newMonth += 12;
        } else {
          newMonth *= -1;
        }
      } else if (newYear < 0 && newMonth > 0)
      {
        // A negative year with a positive month is adjusted toward zero. For example, 1-02
        // minus 3-00 ends as -1-10.
        newMonth = 12 - newMonth; 
        newYear += 1;
        if(newYear == 0) {
          Value.signChange();
        }
      } 
      if ( newYear < 0)
      {
        newYear *= -1;
        Value.signChange();
      }
      Value.setYear(newYear);
      Value.setMonth(newMonth); 
    } else { 
      // Opposite signs turn into addition of the negated argument: +1-00 minus -2-06 becomes 1-00
      // plus 2-06, giving +3-06.
      Value.assign(other);
      Value.signChange();
      return this.add(Value);
    }

    return Value;
  }

  /**
   *
   * @param value
   * @return
   */
  public Date add(Date value)
  {
    // A null interval gives a null Date; otherwise the work is delegated to the Date.
    if (this.isNull_booleanValue()) {
      return Null.toDate();
    } else {
      return value.add(this);
    }
  }

  /**
   *
   * @param other Yminterval
   * @return Yminterval
   */
  public Yminterval add(Yminterval other)
  {
    int newYear = getYear(); 
    int newMonth = getMonth(); 

    if ( other == null || other.isNull_booleanValue() || this.isNull_booleanValue())
    {
      return null;
    }

    // Mixed signs become a subtraction of a positive magnitude. +1-00 plus -0-03 is computed as
    // 1-00 minus 0-03, giving +0-09. -1-00 plus +0-03 is computed as 0-03 minus 1-00, giving
    // -0-09.
    if (this.getSign() != other.getSign())
    {
      if ( this.getSign() > 0)
      {
        // The argument is negated on a copy, so the caller's interval keeps its sign.
        Yminterval Value = new Yminterval(maxYearPrecision).assign(other);
        Value.signChange();
        return this.subtract(Value);
      } else {
        Yminterval Value = new Yminterval(maxYearPrecision).assign(this);
        // Here a copy of this interval is negated before delegating.
        Value.signChange();
        return other.subtract(Value);
      }
    }
    // Here the signs match, so the result takes their common sign and the magnitudes are summed.
    Yminterval Value = new Yminterval(this.maxYearPrecision);

    if (this.getSign() == other.getSign())
    {
      if (this.getSign() < 0) {
        Value.signChange();
      }
    }
    newYear += other.getYear(); 
    newMonth += other.getMonth();
    // Each month is at most 11, so one carry is enough: -1-08 plus -0-07 gives month 15, which is
    // carried to -2-03.
    if (newMonth > 11) { 
      newMonth -= 12;
      newYear += 1;
    }
    Value.setYear(newYear);
    Value.setMonth(newMonth);
    return Value;
  }

  public Varchar2 toVarchar2()
  {
    return isNull_booleanValue() ? Null.toVarchar2() : new Varchar2(this.toString());
  }

  /**
   *
   * @return String
   */
  @Override
  public String toString() {
    if (isNull_booleanValue())
    {
      return "";
    } else {
      String s = "";
      String strValue = ""; 
      strValue=Integer.toString( this.getYear() );

      s=this.sign;
      // The year is zero-padded to yearPrecision digits and the month to two, so year 3, month 5
      // and sign "-" print as "-03-05" at precision 2; a longer year is printed in full.
      s=s.concat( String.format("%"+this.yearPrecision+"s", strValue).replace(' ', '0') );

      strValue=Integer.toString( this.getMonth() );
      s = s.concat(separator).concat( String.format("%2s", strValue).replace(' ', '0') );
      return s;
    }
  }

  /**
   *
   * @param du Yminterval
   * @return int
   */
  @Override
  public int compareTo(Yminterval du) {
    boolean a,b; 
    int this_int_year,
    this_int_month, du_int_year, du_int_month, signPlus = 1;
    b = du.isNull_booleanValue();
    this_int_year = this.getYear();
    du_int_year = du.getYear();

    // Two null intervals compare as equal here, unlike equals, which returns false when either
    // side is null.
    if ( (a = this.isNull_booleanValue()) && (b) )
    {
      return 0;
    }

    if ( (a) || (b))
    {
      // Null sorts before any value.
      return a ? -1 : 1;
    }

    // A positive interval is greater than any negative one, whatever their sizes.
    if (this.getSign() != du.getSign())
    {
      if (this.getSign() > 0)
      {
        return 1;
      } else {
        return -1;
      }
    }

    // For two negative intervals the magnitude order is inverted, so -2-00 compares below -1-00.
    if (this.getSign() < 0)
    {
      signPlus = -1;
    }

    if (this_int_year == du_int_year)
    {
      this_int_month = this.getMonth();
      du_int_month = du.getMonth();
      if (this_int_month == du_int_month) {
        return 0;
      } else if(this_int_month > du_int_month){
        return 1*signPlus;
      }else{
        return -1*signPlus;
      }
    }else if(this_int_year > du_int_year)
    {
      return 1*signPlus;
    }else{
      return -1*signPlus;
    }
  }

  /**
   *
   * @param object Varchar2
   * @return int
   */
  public int compareTo(Varchar2 object){
    // The text is parsed at the maximum precision, so up to 9 year digits are accepted whatever
    // this interval's precision.
    return compareTo(new Yminterval( this.maxYearPrecision).assign(object));
  }

  /**
   *
   * @param object Yminterval
   * @return boolean
   */
  public boolean equals(Yminterval object){
    // Null on either side gives false, so two null intervals are not equal; otherwise equality
    // means compareTo returns 0, which ignores precision.
    if ( (object == null) || (object.isNull_booleanValue()) 
        || (this.isNull_booleanValue() ))
    {
      return false;
    }
    if(this.compareTo(object) == 0 ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   *
   * @param object Varchar2
   * @return boolean
   */
  public boolean equals(Varchar2 object){
    return equals(new Yminterval(this.maxYearPrecision).assign(object));
  }

  /**
   *
   * @param o
   * @return boolean
   */
  @Override
  public boolean equals(Object o){
    // Any object is compared by its printed text, parsed again as an interval, so a String such as
    // "+01-02" can equal a matching interval.
    if (o == null || (o.toString().isEmpty() && !this.isNull_booleanValue()))
    {
      return false;
    }

    return equals(new Varchar2(o.toString()));
  }

  @Override
  public int hashCode() {
    // Null intervals hash to 0; others use the printed form, which includes the precision padding.
    return isNull ? 0 : this.toString().hashCode();
  } 

  @Override
  public Yminterval copy() {
    // The copy keeps this precision, so the round trip through assign parses with the same digit
    // limit.
    return new Yminterval(this.yearPrecision).assign(this);
  }


  @Override
  public Boolean isNull() {
    return Boolean.valueOf(isNull_booleanValue());
  }


  @Override
  public boolean isNull_booleanValue() {
    return isNull;
  }

  /**
   * =
   *
   * @param object Yminterval
   * @return Boolean
   */
  public Boolean eq(Yminterval object)
  {
    // Comparisons follow three-valued logic: a null on either side gives Boolean.NULL instead of
    // true or false, and ne, gt, lt, ge and le below do the same.
    if ((this.isNull_booleanValue()) || (object == null) || object.isNull_booleanValue())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.equals(object));
  }
  
  /**
   * =
   *
   * @param object Varchar2
   * @return Boolean
   */
  public Boolean eq(Varchar2 object)
  {
    // For text operands an empty string also counts as null and gives Boolean.NULL.
    if ((this.isNull_booleanValue()) || (object == null) || object.isEmptyString())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.equals(object));
  }

  /**
   * <>
   *
   * @param object Yminterval
   * @return Boolean
   */
  public Boolean ne(Yminterval object)
  {
    if (this.isNull_booleanValue() || (object == null) || object.isNull_booleanValue())
    {
      return Boolean.NULL;
    }

    // ne is computed as the negation of eq once both sides are known to be non-null.
    return Boolean.not(this.eq( object));
  }

  /**
   * <>
   *
   * @param object Varchar2
   * @return Boolean
   */
  public Boolean ne(Varchar2 object)
  {
    if ((this.isNull_booleanValue())|| (object == null) || object.isEmptyString())
    {
      return Boolean.NULL;
    }

    return Boolean.not(eq(object));
  }

  /**
   * >
   *
   * @param object Yminterval
   * @return Boolean
   */
  public Boolean gt(Yminterval object)
  {
    if ( (this.isNull_booleanValue())|| (object == null) || object.isNull_booleanValue())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.compareTo( object) > 0);
  }

  /**
   * >
   *
   * @param object Varchar2
   * @return Boolean
   */
  public Boolean gt(Varchar2 object)
  {
    if ((this.isNull_booleanValue())|| (object == null) || object.isEmptyString())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.compareTo( object) > 0);
  }

  /**
   * <
   *
   * @param object Yminterval
   * @return Boolean
   */
  public Boolean lt(Yminterval object)
  {
    if ( (this.isNull_booleanValue())|| (object == null)
        || object.isNull_booleanValue())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.compareTo( object) < 0);
  }

  /**
   * <
   *
   * @param object Varchar2
   * @return Boolean
   */
  public Boolean lt(Varchar2 object)
  {
    if ((this.isNull_booleanValue())|| (object == null) || object.isEmptyString())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.compareTo( object) < 0);
  }

  /**
   * >=
   *
   * @param object Yminterval
   * @return Boolean
   */
  public Boolean ge(Yminterval object)
  {
    if ( (this.isNull_booleanValue())|| (object == null) || object.isNull_booleanValue())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf (
            (this.compareTo( object) >= 0));
  }

  /**
   * >=
   *
   * @param object Varchar2
   * @return Boolean
   */
  public Boolean ge(Varchar2 object)
  {
    if ((this.isNull_booleanValue()) || (object == null) || object.isEmptyString())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(
            (this.compareTo( object) >= 0));
  }

  /**
   * <=
   *
   * @param object Yminterval
   * @return Boolean
   */
  public Boolean le(Yminterval object) {
    if (this.isNull_booleanValue() || (object == null) || object.isNull_booleanValue())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.compareTo( object) <= 0);
  }

  /**
   * <=
   *
   * @param object Varchar2
   * @return Boolean
   */
  public Boolean le(Varchar2 object)
  {
    if ((this.isNull_booleanValue()) || (object == null) || object.isEmptyString())
    {
      return Boolean.NULL;
    }

    return Boolean.valueOf(this.compareTo( object) <= 0);
  }

}
