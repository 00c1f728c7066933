/*
 * Holds one extension field of a bill entry as a pair of strings fixed in the constructor and only
 * read through getters, so the query side and the insert side can address the same field by its
 * row name and by its column.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;

/**
 * 单据分录上的扩展字段信息：属性标识及其数据库字段名。
 * The property name is also the column name the field carries in query rows, and the db field is
 * the column written by the direct inserts.
 */
public class EntityExInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 属性标识
     */
    private String propertyName;

    /**
     * 数据库字段名
     */
    private String dbField;

    public EntityExInfo(String propertyName, String dbField) {
        this.propertyName = propertyName;
        this.dbField = dbField;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDbField() {
        return dbField;
    }
}
