package kd.epm.eb.formplugin.report.mob;

import java.util.Map;

public class MobMoreSelectEntry {

    public MobMoreSelectEntry() {
    }

    public Map<String, String> getDimMemberMap() {
        return null;
    }

    public Object getUnitName() {
        return null;
    }

    public void setUnitName(String string) {
    }

    public void setDimMemberMap(Map dimMemberMap) {
    }
}
