package com.valtano.transform.rep.idocs;

import org.talend.sap.model.SAPType;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

/**
 * Makes the segment fields that no SAP system describes: the fields of the EDI_DC40 control
 * record and the header fields that start every data segment.
 */
public class SapIDocsFactory {

    /**
     * Only static members; there are no instances.
     */
    private SapIDocsFactory() {
    }

    /**
     * @param type STRING gives a CHAR field, INTEGER and SHORT a NUMC field
     * @param offset where the field starts in the record, counted from 0
     */
    public static ISAPSegmentField createField(String name, SAPType type, String description, int length, int offset) {
        // The offset is used only by toString; no getter of ISAPSegmentField shown here returns
        // it.
        return new Field(name, toDataType(type), description, length, offset);
    }

    private static String toDataType(SAPType type) {
        // Every type other than INTEGER and SHORT becomes CHAR; a null type throws
        // NullPointerException in the switch.
        switch (type) {
        case INTEGER:
        case SHORT:
            return "NUMC";
        case STRING:
        default:
            return "CHAR";
        }
    }

    /**
     * A fixed field of a record, with no list of allowed values.
     */
    private static class Field implements ISAPSegmentField {
        private final String _name;
        private final String _dataType;
        private final String _description;
        private final int _length;
        private final int _offset;

        Field(String name, String dataType, String description, int length, int offset) {
            _name = name;
            _dataType = dataType;
            _description = description;
            _length = length;
            _offset = offset;
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getDescription() {
            return _description;
        }

        @Override
        public String getDataType() {
            return _dataType;
        }

        @Override
        public int getLength() {
            return _length;
        }

        @Override
        public int getValueCount() {
            // There are no allowed values, so callers that stay below getValueCount never reach
            // getValue.
            return 0;
        }

        @Override
        public ISAPSegmentFieldValue getValue(int index) {
            // Always throws, whatever the index.
            throw new IndexOutOfBoundsException("Field " + _name + " has no values");
        }

        @Override
        public String toString() {
            return _name + " " + _dataType + "(" + _length + ") at " + _offset;
        }
    }
}
