/*
 * Holds a mobile report selection: a unit name and a string-to-string member map, both null until
 * set; setDimMemberMap takes a raw Map and keeps the given reference.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.Map;

public class MobMoreSelectEntry {

    private String unitName;

    private Map<String, String> dimMemberMap;

    public MobMoreSelectEntry() {
    }

    public Map<String, String> getDimMemberMap() {
        return dimMemberMap;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setDimMemberMap(Map dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }
}
