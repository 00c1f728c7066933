// Stand-in for the host API: the ORM: the RowMeta an entity query would return.
package kd.bos.orm;

import kd.bos.algo.RowMeta;
import kd.bos.standin.Orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entityName, String selectFields) {
        return Orm.query(entityName, selectFields, null, null, 0).meta;
    }
}
