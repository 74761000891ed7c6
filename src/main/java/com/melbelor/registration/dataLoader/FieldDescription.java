package com.melbelor.registration.dataLoader;

/**
 * One row of the description file. Within a set, rows are told apart only by their original field
 * name.
 */
class FieldDescription {

    private String origFName;
    private String dbColName;
    private String drFName;
    private String dbColType;
    private String dlVarType;
    private String drFType;

    /**
     * constructs a tuple of descriptions
     *
     * @param originalFieldName
     * @param dbColumnName
     * @param drFieldName
     * @param dbColumnType
     * @param dlVariableType
     * @param drFieldType
     */
    protected FieldDescription(String originalFieldName, String dbColumnName,
                               String drFieldName, String dbColumnType, String dlVariableType, String drFieldType) {
        origFName = originalFieldName;
        dbColName = dbColumnName;
        drFName = drFieldName;
        dbColType = dbColumnType;
        dlVarType = dlVariableType;
        drFType = drFieldType;
    }

    /**
     * @param description
     * @return true if the name of the argument field description is same as the
     * name of this field description.
     */
    boolean hasSameOriginalName(FieldDescription description) {
        // Compares original names only and ignores the other columns. This description's original
        // name must not be null.
        if (origFName.equals(description.origFName)) {
            return true;
        }
        return false;
    }

    public String getOriginalName() {
        return origFName;
    }

    public String getDBColName() {
        return dbColName;
    }

    public String getDBColType() {
        return dbColType;
    }

    public String getDLVariableType() {
        return dlVarType;
    }

    public String getDRFieldName() {
        return drFName;
    }

    public String getDRFieldType() {
        return drFType;
    }

}
