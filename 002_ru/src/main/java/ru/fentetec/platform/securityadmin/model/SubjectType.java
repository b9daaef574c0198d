package ru.fentetec.platform.securityadmin.model;

/**
 * Kind of a subject of the USERS table: a user (type 'U') or a group (type 'G').
 */
public enum SubjectType {
    USER("U"),
    GROUP("G");

    /**
     * One letter, as stored in the TYPE column. Changing it breaks reading of existing rows.
     */
    private final String code;

    SubjectType(String code) {
        this.code = code;
    }

    /**
     * Conversion between the enum and the one-letter TYPE column.
     */
    public static final class SubjectTypeConverter {
        private SubjectTypeConverter() {
        }

        /**
         * Null stays null.
         */
        public static String convertToDatabaseColumn(SubjectType type) {
            return type == null ? null : type.code;
        }

        /**
         * 'U' and 'G' (either case, surrounding blanks ignored); null or blank gives null. Any
         * other value is an error, since a row of unknown type must not pass for a user or a group.
         */
        public static SubjectType convertToEntityAttribute(String code) {
            if (code == null || code.trim().isEmpty()) {
                return null;
            }
            String value = code.trim();
            for (SubjectType type : values()) {
                // Case-insensitive, so 'u' gives USER.
                if (type.code.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            // The message shows the input before trimming, so stray blanks stay visible.
            throw new IllegalArgumentException("Unknown subject type: " + code);
        }
    }
}
