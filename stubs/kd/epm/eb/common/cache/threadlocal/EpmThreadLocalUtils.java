// Stand-in, not the real class: only what this project calls, with plain defaults; getPermMembIds (the current user's) and getPermMembNumbers
// answer from the user's stored member permission records and those of his groups (eb_membpermrecord, as DimMembPermHelper.readMemberPermBat
// reads them; a group's: usergroup true, user the group's id; his groups: bos_usergroupstaff).
package kd.epm.eb.common.cache.threadlocal;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.impl.Member;

public class EpmThreadLocalUtils {

    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long busModelId, Long entityViewId, Object permType, boolean withPerm) {
        List<Member> members = permMembers(kd.bos.context.RequestContext.get().getCurrUserId(), dimNumber, modelId, busModelId, entityViewId, permType, withPerm);
        return members == null ? null : members.stream().map(Member::getId).collect(Collectors.toSet());
    }

    public static Set<String> getPermMembNumbers(Object userId, String dimNumber, Object id, long busModelId, Long viewId, Object permType, boolean withPerm) {
        List<Member> members = permMembers(userId, dimNumber, id, busModelId, viewId, permType, withPerm);
        return members == null ? null : members.stream().map(Member::getNumber).collect(Collectors.toSet());
    }

    /**
     * The members of the dimension (those of the view where it has some) that the user holds with the permission type (withPerm true; else
     * those he does not) by his records of the dimension on the model and the business model (or on none, 0); null where he has none.
     */
    private static List<Member> permMembers(Object userId, String dimNumber, Object modelId, Object busModelId, Long viewId, Object permType, boolean withPerm) {
        List<Long> groups = kd.bos.runner.Store.find("bos_usergroupstaff", new kd.bos.orm.query.QFilter("user", "=", userId), null, 0).stream()
                .map(staff -> staff.getLong("usergroup")).collect(Collectors.toList());
        List<kd.bos.dataentity.entity.DynamicObject> records = kd.bos.runner.Store.find("eb_membpermrecord", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("bizmodel", "in", List.of(busModelId == null ? 0L : busModelId, 0L)),
                new kd.bos.orm.query.QFilter("dimnums", "=", dimNumber)}, null, 0).stream().filter(r -> r.getBoolean("usergroup")
                ? groups.contains(r.getLong("user")) : kd.bos.orm.query.QFilter.compare(r.get("user"), userId) == 0).collect(Collectors.toList());
        if (records.isEmpty()) {
            return null;
        }
        Set<Long> held = records.stream().flatMap(r -> r.getDynamicObjectCollection("entryentity").stream())
                .filter(row -> ((kd.epm.eb.common.permission.enums.DimMembPermType) permType).hasPerm(row.getInt("permval"))).map(row -> row.getLong("memberid")).collect(Collectors.toSet());
        kd.epm.eb.common.cache.impl.Dimension dim = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        Set<String> inView = viewId == null ? Set.of() : dim.getViewMembers(viewId).stream().map(Member::getNumber).collect(Collectors.toSet());
        return dim.getAllMembers().stream().filter(m -> (inView.isEmpty() || inView.contains(m.getNumber())) && held.contains(m.getId()) == withPerm).collect(Collectors.toList());
    }

    public static void setDimNoCheckVersion(Object modelId) {
    }
}
