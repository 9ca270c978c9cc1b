// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.impl.model;

import java.util.Map;

public class BgControlSetting {

    public int getGroupNo() {
        return 0;
    }

    public kd.epm.eb.common.enums.BgControlSettingTypeEnum getSettingType() {
        return null;
    }

    public boolean isBeyond() {
        return false;
    }

    public Object getId() {
        return null;
    }

    public Long getGroupId() {
        return null;
    }

    public Object getGroupName() {
        return null;
    }

    public Object getCoefficient() {
        return null;
    }

    public String getGroupNumber() {
        return null;
    }

    public String getAccountFields() {
        return null;
    }

    public String getOrgUnitFields() {
        return null;
    }

    public String getChangeTypeField() {
        return null;
    }

    public String getCurrencyFields() {
        return null;
    }

    public String getPeriodFields() {
        return null;
    }

    public Map getUserDefendPropMap() {
        return null;
    }
}
