// Stand-in, not the real class: collects the error rows a validator adds.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult implements java.io.Serializable {

    private final List<kd.bos.entity.operate.result.OperateErrorInfo> errorInfos = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo info) {
        errorInfos.add(info);
    }

    public List<kd.bos.entity.operate.result.OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
