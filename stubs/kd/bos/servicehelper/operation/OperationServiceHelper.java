// Stand-in, not the real class: an operation on data objects; "save" saves them into the in-memory store,
// "delete" (and "modeldel", the model entity's delete) deletes them, other operations succeed without changing data.
package kd.bos.servicehelper.operation;

import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String string, String string2, Object objects, Object object) {
        OperationResult result = new OperationResult();
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (Object o : objects instanceof Object[] ? (Object[]) objects : new Object[] {objects}) {
            if ("save".equals(string) && o instanceof kd.bos.dataentity.entity.DynamicObject) {
                kd.bos.runner.Store.save(o);
            }
            Object id = o instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) o).getPkValue() : o;
            if ("delete".equals(string) || "modeldel".equals(string)) {
                kd.bos.runner.Store.delete(string2, new Object[] {id});
            }
            ids.add(id);
        }
        result.setSuccessPkIds(ids);
        result.setSuccess(true);
        return result;
    }
}
