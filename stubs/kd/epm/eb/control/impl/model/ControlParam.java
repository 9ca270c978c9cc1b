// Stand-in, not the real class: only what this project calls; a control parameter's values by name (its
// property values), which get answers.
package kd.epm.eb.control.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.epm.eb.control.face.IControlParam;

public class ControlParam implements IControlParam {

    private final Map<String, Object> propValueMap = new LinkedHashMap<>();

    public Object get(String key) {
        return propValueMap.get(key);
    }

    @Override
    public Map getPropValueMap() {
        return propValueMap;
    }

    public String getMemberKeyByBudget(boolean isBudget) {
        return null;
    }
}
