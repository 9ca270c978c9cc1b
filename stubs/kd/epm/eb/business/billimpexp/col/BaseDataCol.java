// Stand-in, not the real class: a base-data column of the import engine's layout ("field.number"): setVal puts a record
// of the base-data entity with that number into the field (the engine then looks its id up by the number); getVal gives
// the record's number and name (a Pair: the export writes them into the column's two cells).
package kd.epm.eb.business.billimpexp.col;

public class BaseDataCol extends ExcelCol {

    private String entityKey;

    private boolean combineQ = true;

    public BaseDataCol() {
    }

    public BaseDataCol(String key, int index, String entityKey) {
        super(key, index);
        this.entityKey = entityKey;
    }

    public void setTitle(Object name) {
        super.setTitle(name);
    }

    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public boolean isCombineQ() {
        return combineQ;
    }

    public String getNumberProp() {
        return "number";
    }

    public String getKey() {
        return super.getKey();
    }

    @Override
    public Object getVal(kd.bos.dataentity.entity.DynamicObject entryRow) {
        Object v = entryRow.get(getRealKey());
        return v instanceof kd.bos.dataentity.entity.DynamicObject ? new kd.epm.eb.common.Pair<>(((kd.bos.dataentity.entity.DynamicObject) v).getString(getNumberProp()),
                ((kd.bos.dataentity.entity.DynamicObject) v).getString("name")) : v;
    }

    @Override
    public String setVal(Object val, kd.bos.dataentity.entity.DynamicObject newObj) {
        if (val != null) {
            kd.bos.dataentity.entity.DynamicObject base = kd.bos.runner.Store.newObject(entityKey);
            base.set(getNumberProp(), val instanceof Double ? String.valueOf(((Double) val).longValue()) : String.valueOf(val));
            newObj.set(getRealKey(), base);
        }
        return null;
    }
}
