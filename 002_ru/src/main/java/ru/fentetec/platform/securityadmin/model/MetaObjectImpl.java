/*
 * An immutable IMetaObject whose fields are all set once by the nine-argument constructor. Each of
 * the other constructors delegates to it, passing null for the values it does not take and false
 * for isKernel where that flag is not a parameter. Callers pick an overload by how much of the
 * object they know: names only, identity and type, identity with row position, or parent and
 * kernel flag.
 */
package ru.fentetec.platform.securityadmin.model;

public class MetaObjectImpl implements IMetaObject {
    private final String id;
    private final String classId;
    private final String shortname;
    private final String fullname;
    private final String type;
    private final String parentId;
    private final boolean isKernel;
    private final Integer rowNumber;
    private final Integer totalRows;

    /**
     * This is the only constructor that assigns fields, so a new field needs to be added here and
     * passed through every delegating overload.
     */
    public MetaObjectImpl(String id, String classId, String shortname, String fullname, String type, String parentId,
            boolean isKernel, Integer rowNumber, Integer totalRows) {
        this.shortname = shortname;
        this.fullname = fullname;
        this.id = id;
        this.type = type;
        this.classId = classId;
        this.parentId = parentId;
        this.isKernel = isKernel;
        this.rowNumber = rowNumber;
        this.totalRows = totalRows;
    }

    /**
     * Names only: ids, type, parent and row position stay null, and isKernel is false.
     */
    public MetaObjectImpl(String shortname, String fullname) {
        this(null, null, shortname, fullname, null, null, false, null, null);
    }

    public MetaObjectImpl(String id, String classId, String shortname, String fullname, String type) {
        this(id, classId, shortname, fullname, type, null, false, null, null);
    }

    /**
     * Seven arguments, with classId included; the six-argument overload below has the same shape
     * without classId, and the two differ only in how many arguments they take.
     */
    public MetaObjectImpl(String id, String classId, String shortname, String fullname, String type, Integer rowNumber,
            Integer totalRows) {
        this(id, classId, shortname, fullname, type, null, false, rowNumber, totalRows);
    }

    public MetaObjectImpl(String id, String shortname, String fullname, String type, Integer rowNumber, Integer totalRows) {
        this(id, null, shortname, fullname, type, null, false, rowNumber, totalRows);
    }

    /**
     * The only shorter constructor that can set isKernel to true; ids, type and row position stay
     * null.
     */
    public MetaObjectImpl(String shortname, String fullname, String parentId, boolean isKernel) {
        this(null, null, shortname, fullname, null, parentId, isKernel, null, null);
    }

    @Override
    public String getShortname() {
        return shortname;
    }

    @Override
    public String getFullname() {
        return fullname;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getClassId() {
        return classId;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public boolean isKernel() {
        return isKernel;
    }

    @Override
    public Integer getRowNumber() {
        return rowNumber;
    }

    @Override
    public Integer getTotalRows() {
        return totalRows;
    }
}
