// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.operation;

import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String string, String string2, Object objects, Object object) {
        return null;
    }
}
