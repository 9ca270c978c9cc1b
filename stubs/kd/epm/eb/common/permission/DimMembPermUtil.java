// Stand-in, not the real class: only what this project calls; getPermControlDim gives PermControlDimUtil's dimensions of the model, getPermControlDimGroup its eb_permdimgroup groups, getRefDimShortNums the dimension strings of stored records naming those dimensions, getDimNumsByShortStr the dimensions a string names, the rest plain defaults.
package kd.epm.eb.common.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

public class DimMembPermUtil {

    public static List<Dimension> getPermControlDim(Long modelId) {
        return kd.epm.eb.business.utils.PermControlDimUtil.getPermControlDim(modelId); // those kept on the model
    }

    public static boolean needCheckDataPerm(String filterDim, Long modelId) {
        return false;
    }

    public static List<MemberTree> getDimViews(Object dimNums, IModelCacheHelper modelCacheHelper, Long bizModelId) {
        return null;
    }

    public static boolean selAllDimMember(Object memberRecords, List dimTrees, boolean containsChild, boolean containNotDataPerm, MemberPropCache memberPropCache, Count descartesCount, List allMember, Object object, Map memberFilter) {
        return false;
    }

    public static void parseMemberDKRJ(Object count, List dimTrees, List allMember, Function<MemberGroupContext, Boolean> handler) {
    }

    public static class MemberGroupContext {

        public Map<String, kd.epm.eb.common.cache.impl.perm.PermMemberItem> getGroupMembers() {
            return null;
        }
    }

    public static ContainResult checkRowAndGroupContains(RowRecord compRow, List dimTrees, Map groupMembers, MemberPropCache memberPropCache, boolean flag) {
        return null;
    }

    /** The numbers of the model's dimensions named in the string (by number or short number, ","-separated, a group's leading "!" left out); null if one is not found. */
    public static List<String> getDimNumsByShortStr(String dimShortNumStr, Object iModelCacheHelper) {
        List<String> numbers = new java.util.ArrayList<>();
        for (String name : dimShortNumStr == null ? new String[0] : dimShortNumStr.replaceFirst("^!", "").split(",")) {
            Dimension dimension = ((IModelCacheHelper) iModelCacheHelper).getDimensionList().stream()
                    .filter(d -> name.equals(d.getNumber()) || name.equals(d.getShortNumber())).findFirst().orElse(null);
            if (dimension == null) {
                return null;
            }
            numbers.add(dimension.getNumber());
        }
        return numbers;
    }

    /** The dimension strings (dimnums) of the model's stored permission records that name one of these dimensions (ids). */
    public static Set<String> getRefDimShortNums(Object dimIds, Long modelId) {
        Set<String> numbers = new java.util.HashSet<>();
        for (Object id : (java.util.Collection<?>) dimIds) {
            kd.bos.dataentity.entity.DynamicObject dimension = kd.bos.runner.Store.byId("epm_dimension", id);
            if (dimension != null) {
                numbers.add(dimension.getString("number"));
            }
        }
        Set<String> refs = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.runner.Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            String dimNums = record.getString("dimnums");
            if (dimNums != null && java.util.Arrays.stream(dimNums.split(",")).anyMatch(numbers::contains)) {
                refs.add(dimNums);
            }
        }
        return refs;
    }

    public static String getDimShortNumsStr(IModelCacheHelper modelCacheHelper, List dimNums, boolean flag) {
        return null;
    }

    /** The dimension groups that the model's eb_permdimgroup record keeps (rows: name, dimgroup), none when it has none. */
    public static List<PermDimGroup> getPermControlDimGroup(long modelId) {
        List<PermDimGroup> groups = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject setting : kd.bos.runner.Store.find("eb_permdimgroup", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            for (kd.bos.dataentity.entity.DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                List<kd.epm.eb.common.pojo.BasedataPojo> dims = new java.util.ArrayList<>();
                for (kd.bos.dataentity.entity.DynamicObject dim : row.getDynamicObjectCollection("dimgroup")) {
                    kd.bos.dataentity.entity.DynamicObject d = dim.getDynamicObject("fbasedataid");
                    dims.add(new kd.epm.eb.common.pojo.BasedataPojo(d.getPkValue(), d.getString("name"), d.getString("number")));
                }
                groups.add(new PermDimGroup(row.getString("name"), dims));
            }
        }
        return groups;
    }

    /** A single dimension's string: its short number. */
    public static String getDimShortNumsStr(Object shortNumber) {
        return shortNumber == null ? null : shortNumber.toString();
    }

    public static Boolean isPassCheckPerm(String dimNumber, Long modelId) {
        return null;
    }

    public static Set<Long> getDimManagerHasPermMembIds(long modelId, Object userId, Object number, Object viewId, boolean isVirtual) {
        return null;
    }

    public static Set<Long> getDimManagerHasPermMembIds(Long modelId, Object userId, String dimNum, long value, boolean flag) {
        return null;
    }

    /** The groups of the first id's model (a business-model id that callers add after it narrows nothing here). */
    public static List<PermDimGroup> getPermControlDimGroup(Long... modelIds) {
        return getPermControlDimGroup(modelIds[0].longValue());
    }
}
