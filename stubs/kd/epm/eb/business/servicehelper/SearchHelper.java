// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.servicehelper;

import java.util.List;
import java.util.TreeMap;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Each method ignores its arguments and returns a fixed value: null, or 0 from
 * fillTreeEntryEntity.
 */
public class SearchHelper {

    public static List<String> getOrgParentNodeList(Long model, Long dimension, String focusID, String entityname) {
        return null;
    }

    public static int fillTreeEntryEntity(Object model, DynamicObjectCollection membercolls, List properties, String focusId, int parentRow, String parentId) {
        return 0;
    }

    public static TreeMap<Integer, Long> getSearchItemId(String text, DynamicObjectCollection members, TreeMap rowTreeMapAll, boolean flag) {
        return null;
    }
}
