/*
 * Implements an SQL-style three-valued boolean as a value flag plus an isNull flag, with NULL,
 * TRUE and FALSE shared as constants that refuse reassignment. Comparison and logic methods return
 * those constants and propagate NULL as SQL does, while equals, hashCode and compareTo treat two
 * NULLs as equal. Text comes in through assign(String), which accepts TRUE or 1 in any case, and
 * goes out as 1 or 0 through toVarchar2 or as true or false through toString.
 */
package ru.fentetec.platform.core.runtime.type;

import java.io.Serializable;

import ru.fentetec.platform.core.runtime.exception.ForbiddenAssignException;

public class Boolean implements Comparable<Boolean>, Serializable, Clonable<Boolean>, Nullable {

    private static final long serialVersionUID = 1L;

    /**
     * Overrides each assign overload to throw ForbiddenAssignException, so the shared constants
     * never change; new Boolean(constant) gives a mutable copy.
     */
    private static class Constant extends Boolean implements IConstant {

        private static final long serialVersionUID = -5513832196467301829L;

        public Constant(java.lang.Boolean value) {
            // super.assign bypasses the throwing override; the implicit super() has already set
            // isNull true, so a null argument leaves NULL.
            super.assign(value);
        }

        @Override
        public void assign(Boolean other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public void assign(boolean value) {
            throw new ForbiddenAssignException();
        }

        @Override
        public void assign(java.lang.Boolean value) {
            throw new ForbiddenAssignException();
        }

        @Override
        public void assign(Object other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public void assign(Varchar2 other) {
            throw new ForbiddenAssignException();
        }

        @Override
        public void assign(String value) {
            throw new ForbiddenAssignException();
        }
    }

    public static final Boolean NULL = new Constant(null);
    public static final Boolean TRUE = new Constant(true);
    public static final Boolean FALSE = new Constant(false);

    @Deprecated
    public static Boolean TRUE() {
        return TRUE;
    }

    @Deprecated
    public static Boolean FALSE() {
        return FALSE;
    }

    private boolean value;
    /**
     * Starts true, so the no-argument constructor yields NULL; every path that sets NULL also
     * clears value to false.
     */
    private boolean isNull = true;

    public Boolean() {
    }

    public Boolean(Boolean other) {
        this.assign(other);
    }

    public Boolean(boolean value) {
        this.assign(value);
    }

    public Boolean(java.lang.Boolean value) {
        this.assign(value);
    }

    public java.lang.Boolean getValue() {
        return isNull ? null : java.lang.Boolean.valueOf(this.value);
    }

    public void assign(Boolean other) {
        if (other == null) {
            value = false;
            isNull = true;
        } else {
            value = other.value;
            isNull = other.isNull;
        }
    }

    public void assign(boolean value) {
        this.value = value;
        isNull = false;
    }

    public void assign(java.lang.Boolean value) {
        if (value == null) {
            this.value = false;
            isNull = true;
        } else {
            this.value = value.booleanValue();
            isNull = false;
        }
    }

    public void assign(Object other) {
        if (other == null) {
            value = false;
            isNull = true;
        } else {
            // Parses the toString() text, so a Boolean passed as Object carries over: "true" gives
            // TRUE and a NULL's empty text gives NULL.
            this.assign(other.toString());
        }
    }

    public void assign(Varchar2 other) {
        if (other == null || other.isNull_booleanValue()) {
            value = false;
            isNull = true;
        } else {
            this.assign(other.getValue());
        }
    }

    /**
     * Any other non-empty text, such as "yes" or "0", gives a non-NULL false.
     */
    public void assign(String value) {
        if (value == null || value.isEmpty()) {
            this.value = false;
            isNull = true;
        } else if (value.equalsIgnoreCase("TRUE") || value.equalsIgnoreCase("1")) {
            this.value = true;
            isNull = false;
        } else {
            this.value = false;
            isNull = false;
        }
    }

    public static Boolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    public static Boolean valueOf(java.lang.Boolean b) {
        return b == null ? NULL : b.booleanValue() ? TRUE : FALSE;
    }

    @Override
    public Boolean isNull() {
        return Boolean.valueOf(isNull);
    }

    @Override
    public boolean isNull_booleanValue() {
        return this.isNull;
    }

    public Varchar2 toVarchar2() {
        // Non-NULL values become "1" or "0", unlike toString's true and false.
        return isNull ? Null.toVarchar2() : new Varchar2(value ? "1" : "0");
    }

    public Boolean eq(Boolean other) {
        return (this.isNull || other.isNull)
                ? NULL
                : valueOf(this.value == other.value);
    }

    public Boolean eq(boolean other) {
        return isNull
                ? NULL
                : valueOf(this.value == other);
    }

    public Boolean ne(Boolean other) {
        // not maps NULL to NULL, so ne, ge and le stay NULL whenever eq, lt or gt is.
        return not(this.eq(other));
    }

    public Boolean ne(boolean other) {
        return not(this.eq(other));
    }

    public Boolean gt(Boolean other) {
        // Follows java.lang.Boolean ordering, where true is greater than false.
        return (this.isNull || other.isNull)
                ? NULL
                : valueOf(java.lang.Boolean.compare(this.value, other.value) > 0);
    }

    public Boolean gt(boolean other) {
        return isNull
                ? NULL
                : valueOf(java.lang.Boolean.compare(this.value, other) > 0);
    }


    public Boolean lt(Boolean other) {
        return (this.isNull || other.isNull)
                ? NULL
                : valueOf(java.lang.Boolean.compare(this.value, other.value) < 0);
    }

    public Boolean lt(boolean other) {
        return isNull
                ? NULL
                : valueOf(java.lang.Boolean.compare(this.value, other) < 0);
    }

    public Boolean ge(Boolean other) {
        return not(this.lt(other));
    }

    public Boolean ge(boolean other) {
        return not(this.lt(other));
    }

    public Boolean le(Boolean other) {
        return not(this.gt(other));
    }

    public Boolean le(boolean other) {
        return not(this.gt(other));
    }

    /**
     * Returns TRUE on the first match; if none matched but the list held a null entry the answer
     * is unknown, so TRUE IN (FALSE, NULL) gives NULL, and an empty list gives FALSE.
     */
    public Boolean in(Boolean[] list) {
        if (isNull) {
            return NULL;
        }
        boolean nullExists = false;
        for (Boolean b : list) {
            if (b == null || b.isNull) {
                nullExists = true;
            } else if (this.eq(b).booleanValue()) {
                return TRUE;
            }
        }
        return nullExists ? NULL : FALSE;
    }

    /**
     * Treats a null reference as NULL; FALSE on either side wins, so NULL AND FALSE is FALSE while
     * NULL AND TRUE is NULL.
     */
    public Boolean and(Boolean other) {
        if (isNull) {
            return (other == null || other.isNull) ? NULL : (other.value ? NULL : FALSE);
        } else if (value) {
            return (other == null || other.isNull) ? NULL : (other.value ? TRUE : FALSE);
        } else {
            return FALSE;
        }
    }

    /**
     * TRUE on either side wins, so NULL OR TRUE is TRUE while FALSE OR NULL is NULL.
     */
    public Boolean or(Boolean other) {
        if (isNull) {
            return (other == null || other.isNull) ? NULL : (other.value ? TRUE : NULL);
        } else if (value) {
            return TRUE;
        } else {
            return (other == null || other.isNull) ? NULL : (other.value ? TRUE : FALSE);
        }
    }

    public static Boolean not(Boolean b) {
        return b.isNull ? NULL : b.value ? FALSE : TRUE;
    }

    /**
     * Returns false for NULL, so check isNull first when NULL must be told apart.
     */
    public boolean booleanValue() {
        return value;
    }

    @Override
    public String toString() {
        return isNull ? "" : java.lang.Boolean.toString(value);
    }

    /**
     * NULL compares as less than any non-NULL value, and two NULLs compare as equal.
     */
    @Override
    public int compareTo(Boolean other) {
        if (isNull || other.isNull) {
            return (isNull && other.isNull) ? 0 : (isNull ? -1 : 1);
        }
        return java.lang.Boolean.compare(this.value, other.value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Boolean)) {
            return false;
        }
        Boolean b = (Boolean) other;
        // Unlike eq, two NULLs are equal here, matching compareTo and hashCode.
        return (isNull || b.isNull) ? (isNull && b.isNull) : (this.value == b.value);
    }

    @Override
    public int hashCode() {
        // NULL hashes to 0, apart from java.lang.Boolean's 1231 and 1237.
        return isNull ? 0 : java.lang.Boolean.hashCode(value);
    }

    @Override
    public Boolean copy() {
        // The copy is a plain mutable instance even when this is one of the constants.
        return new Boolean(this);
    }
}
