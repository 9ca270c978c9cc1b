package kd.epm.eb.formplugin.sonmodel;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class MainSubListDataFilterUtil {

    public static Object templateProperties;

    public static void filterDataByUserFilter(List userFilter, DynamicObjectCollection data, String formId) {
    }
}
