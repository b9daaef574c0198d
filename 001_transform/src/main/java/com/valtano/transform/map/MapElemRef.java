package com.valtano.transform.map;

/**
 * A reference from an input map elem to an output map elem, with a count.
 * Equality and hashing use only the input map elem.
 */

public class MapElemRef {

    public MapElemNode _inputElem;
    public MapElemNode _outputElem;

    /**
     * This is used to keep track of the total number of references
     */
    public int _count;

    @Override
    public String toString() {
        return "in: " + _inputElem + " out: " + _outputElem + " count: " + _count;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only _inputElem is hashed, matching equals, so refs that differ only in output elem or
        // count share a hash key.
        result = prime * result + ((_inputElem == null) ? 0 : _inputElem.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MapElemRef)) {
            return false;
        }
        MapElemRef other = (MapElemRef) obj;
        // A null input elem equals only another null input elem. _outputElem and _count never
        // affect equality.
        if (_inputElem == null) {
            if (other._inputElem != null) {
                return false;
            }
        } else if (!_inputElem.equals(other._inputElem)) {
            return false;
        }
        return true;
    }
}
