// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.Comparator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TreeEntryEntityUtils {

    public static int[] focus(Object model, int focusrow) {
        return null;
    }

    public static DynamicObject buildMemberTree(Object model, DynamicObject[] members, String[] properties, boolean isVirtual, Long viewId) {
        return null;
    }

    public static Comparator<? super Object> getMembDseqComparator() {
        return null;
    }

    public static void batchInsertTreeEntryRows(Object model, DynamicObject[] members, String[] properties, int rowKey, long parentId) {
    }

    public static void fillTreeEntryEntityUserSeq(Object model, DynamicObjectCollection members, List properties, boolean flag) {
    }
}
