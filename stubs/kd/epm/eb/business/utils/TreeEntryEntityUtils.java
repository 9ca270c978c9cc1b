// Stand-in, not the real class: only what this project calls, with plain defaults; buildMemberTree fills the model's
// member entry (treeentryentity) with one row per member (id, pid = parent id, number, name, isleaf and the shown
// properties) and gives the first row; batchInsertTreeEntryRows puts such rows, with the given pid, right after row rowKey;
// focus gives the rows of a row's parents, root first; getMembDseqComparator orders members by dseq;
// fillTreeEntryEntityUserSeq does the same for queried members, in their order.
package kd.epm.eb.business.utils;

import java.util.Comparator;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * All four row writers share the treeentryentity collection of the model, which must be an
 * IDataModel. Focus finds each parent by comparing pid and id as strings, and stops at the first
 * row whose parent is not found.
 */
public class TreeEntryEntityUtils {

    public static int[] focus(Object model, int focusrow) {
        DynamicObjectCollection rows = ((kd.bos.entity.datamodel.IDataModel) model).getEntryEntity("treeentryentity");
        java.util.LinkedList<Integer> parents = new java.util.LinkedList<>();
        for (int row = focusrow; row >= 0 && row < rows.size(); ) {
            Object pid = rows.get(row).get("pid");
            row = java.util.stream.IntStream.range(0, rows.size()).filter(r -> String.valueOf(rows.get(r).get("id")).equals(String.valueOf(pid)))
                    .findFirst().orElse(-1);
            if (row >= 0) {
                parents.addFirst(row);
            }
        }
        return parents.stream().mapToInt(Integer::intValue).toArray();
    }

    public static DynamicObject buildMemberTree(Object model, DynamicObject[] members, String[] properties, boolean isVirtual, Long viewId) {
        kd.bos.entity.datamodel.IDataModel m = (kd.bos.entity.datamodel.IDataModel) model;
        DynamicObjectCollection rows = m.getEntryEntity("treeentryentity");
        for (DynamicObject member : members) {
            DynamicObject row = rows.addNew();
            Object parent = member.get("parent") != null ? member.get("parent") : member.get("parent.id");
            row.set("id", member.getLong("id"));
            row.set("pid", parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent == null ? member.get("parentid") : parent);
            for (String field : java.util.List.of("number", "name", "isleaf")) {
                row.set(field, member.get(field));
            }
            for (String field : properties == null ? new String[0] : properties) {
                row.set(field, member.get(field));
            }
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Comparator<? super Object> getMembDseqComparator() {
        return Comparator.comparingInt(member -> ((DynamicObject) member).getInt("dseq"));
    }

    public static void batchInsertTreeEntryRows(Object model, DynamicObject[] members, String[] properties, int rowKey, long parentId) {
        DynamicObjectCollection rows = ((kd.bos.entity.datamodel.IDataModel) model).getEntryEntity("treeentryentity");
        for (int i = 0; i < members.length; i++) {
            DynamicObject row = rows.addNew();
            // addNew appends the row, so it is taken off the end and put back at rowKey + 1 + i,
            // which keeps the members in array order after rowKey.
            rows.remove(rows.size() - 1);
            rows.add(rowKey + 1 + i, row);
            row.set("id", members[i].getLong("id"));
            row.set("pid", parentId);
            for (String field : java.util.List.of("number", "name", "isleaf")) {
                row.set(field, members[i].get(field));
            }
            for (String field : properties == null ? new String[0] : properties) {
                row.set(field, members[i].get(field));
            }
        }
    }

    public static void fillTreeEntryEntityUserSeq(Object model, DynamicObjectCollection members, List properties, boolean flag) {
        DynamicObjectCollection rows = ((kd.bos.entity.datamodel.IDataModel) model).getEntryEntity("treeentryentity");
        for (DynamicObject member : members) {
            DynamicObject row = rows.addNew();
            row.set("id", member.getLong("id"));
            row.set("pid", member.get("parent") instanceof DynamicObject ? ((DynamicObject) member.get("parent")).getPkValue() : member.get("parent"));
            for (String field : java.util.List.of("number", "name", "isleaf", "level")) {
                row.set(field, member.get(field));
            }
            for (Object field : properties == null ? List.of() : properties) {
                row.set((String) field, member.get((String) field));
            }
        }
    }
}
