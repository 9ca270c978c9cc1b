package kd.epm.eb.formplugin.dataModelTrans.util;

public class DataModelIsLeafUtil {

    public static void repairDimMemberLeafStatus(Object toModelID, boolean flag) {
    }
}
