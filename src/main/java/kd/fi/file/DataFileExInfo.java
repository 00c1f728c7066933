/*
 * Serializable holder for the set of material ids a data file contains, starting as an empty set.
 */
package kd.fi.file;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 数据文件扩展信息，以JSON保存在数据文件分录上（exfileinfo_tag）
 * <p>
 * Holds the materials whose rows a data file contains. The public no-arg constructor and the
 * getter/setter pair let it round-trip through SerializationUtils.
 */
public class DataFileExInfo implements Serializable {

    private static final long serialVersionUID = 4281939574426873411L;

    /**
     * 文件中包含的物料ID
     */
    private Set<Object> materialids = new HashSet<>(16);

    public DataFileExInfo() {
    }

    public Set<Object> getMaterialids() {
        return materialids;
    }

    /**
     * The given set is stored as is, so passing null replaces the default empty set and
     * getMaterialids then returns null.
     */
    public void setMaterialids(Set<Object> materialids) {
        this.materialids = materialids;
    }
}
