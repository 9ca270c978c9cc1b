package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;

public class DataModelRepairPeriod {

    public static DataModelRepairPeriod getInstance() {
        return null;
    }

    public boolean repairPeriod(long value) {
        return false;
    }

    public boolean periodDateFields(DataModelCurrentLine currentLine) {
        return false;
    }
}
