// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;

public class BgRegisterUtils {

    public static String getFieldName(MainEntityType entityType, String fieldKey) {
        return null;
    }

    public static IDataEntityProperty getField(MainEntityType mainEntityType, Object fieldName, Object object) { // the entity's field of that name
        return mainEntityType == null ? null : mainEntityType.getProperty(String.valueOf(fieldName));
    }

    public static void getField(MainEntityType entityType, String field, StringBuilder currname, String locale) {
    }

    public static String[] queryRegisterBizUnit(Object entityNumber) {
        return null;
    }

    public static boolean isOccAgain(String[] props) {
        return false;
    }

    public static Object[] getBizUnit(LogStats logStats, IControlParameter parameter, String[] props) {
        return null;
    }

    public static void checkDefaultProps(LogStats logStats, Object[] objProps, String[] props) {
    }

    public static Object isMultiControl(String[] props) {
        return null;
    }
}
