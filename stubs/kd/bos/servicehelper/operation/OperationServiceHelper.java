// Stand-in, not the real class: an operation on data objects; "save" saves them into the in-memory store,
// "delete" (and "modeldel", the model entity's delete) deletes them, other operations succeed without changing data.
package kd.bos.servicehelper.operation;

import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object dataEntities, Object option) {
        OperationResult result = new OperationResult();
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (Object o : dataEntities instanceof Object[] ? (Object[]) dataEntities : new Object[] {dataEntities}) {
            if ("save".equals(operationKey) && o instanceof kd.bos.dataentity.entity.DynamicObject) {
                kd.bos.runner.Store.save(o);
            }
            Object id = o instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) o).getPkValue() : o;
            if ("delete".equals(operationKey) || "modeldel".equals(operationKey)) {
                kd.bos.runner.Store.delete(entityName, new Object[] {id});
            }
            ids.add(id);
        }
        result.setSuccessPkIds(ids);
        // Always succeeds here; the platform's operations can fail and report it.
        result.setSuccess(true);
        return result;
    }
}
