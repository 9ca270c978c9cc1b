package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

public class DynamicEntryEntityUtils {

    public static void openDynamicEntryEntity(Object formView, DynamicEntryEntityPojo dynamicEntryEntityPojo, Object object) {
    }
}
