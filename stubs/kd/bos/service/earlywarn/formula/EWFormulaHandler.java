// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.service.earlywarn.formula;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.earlywarn.var.IVariableMode;

public class EWFormulaHandler {

    public EWFormulaHandler() {
    }

    public EWFormulaHandler(Object earlyWarnContext, Object mainEntityType) {
    }

    public List<IVariableMode> getVars() {
        return null;
    }

    public Object getValue(Map fieldProps, DynamicObject row) {
        return null;
    }
}
