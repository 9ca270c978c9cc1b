// Stand-in, not the real class: only what this project calls; create and newDynamicObject work on the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String name, String string, String selectFields, QFilter[] qFilters, String string2) {
        return null;
    }

    public DataSet queryDataSet(String name, String entity, String string, QFilter[] qFilters, String string2, int top) {
        return null;
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, Object object, int top) {
        return null;
    }

    public DynamicObject newDynamicObject(String string) {
        return kd.bos.runner.Store.newObject(string);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet needQueryApproveInfoDataSet) {
        return null;
    }

    public DataSet queryDataSet(String name, String oql) {
        return null;
    }

    public kd.bos.entity.MainEntityType getDataEntityType(String string) {
        return null;
    }

    public DataSet queryDataSet(String name, String string, String string2, QFilter[] qFilters) {
        return null;
    }
}
