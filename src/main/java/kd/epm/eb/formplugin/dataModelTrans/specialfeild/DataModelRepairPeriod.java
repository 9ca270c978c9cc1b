package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;

public class DataModelRepairPeriod {

    private static final DataModelRepairPeriod INSTANCE = new DataModelRepairPeriod();

    public static DataModelRepairPeriod getInstance() {
        return INSTANCE;
    }

    public boolean repairPeriod(long value) {
        return false;
    }

    public boolean periodDateFields(DataModelCurrentLine currentLine) {
        return false;
    }
}
