package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.Map;

public class DMSpecialFeildImportBeforeSave {

    public static DMSpecialFeildImportBeforeSave getInstance() {
        return null;
    }

    public void beforeSave(String table, Map sqlStrs, Map sqlValues) {
    }
}
