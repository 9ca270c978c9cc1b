// Stand-in, not the real class: only what this project calls, with plain defaults; getMember(model, dimension, number,
// scope) and getMember(model, dimension, view, number) find the member in the model read from the runner's store; getChildren,
// getBrother and getDetailChildren answer from the member's tree.
package kd.epm.eb.common.cache;

import java.util.List;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public class ModelCacheServiceHelper {

    public static Member getMember(Object modelobj, String number, Long pViewId, String memberNumber) {
        kd.epm.eb.common.cache.impl.Dimension dim = modelobj instanceof Model ? ((Model) modelobj).getDimension(number) : null;
        return dim == null ? null : dim.getMember(pViewId, memberNumber);
    }

    public static List<Member> getMember(Model model, String dimmensionNumber, long viewId, String memberNumber, int range) {
        return null;
    }

    public static List<Member> getMember(Model model, Object dimension, Long orgViewId, Object dimNumber, Object scope) {
        return null;
    }

    /** The member of the dimension with this number: alone for scope 10, else with all members below it. */
    public static List<Member> getMember(Object modelobj, String dimKey, String memberNumber, int value) {
        kd.epm.eb.common.cache.impl.Dimension dim = modelobj instanceof Model ? ((Model) modelobj).getDimension(dimKey) : null;
        Member member = dim == null ? null : dim.getMember(memberNumber);
        return member == null ? new java.util.ArrayList<>() : value == kd.epm.eb.common.enums.RangeEnum.ONLY.getIndex() ? new java.util.ArrayList<>(List.of(member)) : member.getAllMembers();
    }

    public static Member getMember(Model model, String dimensionNumber, String memberNumber) {
        return null;
    }

    /** All members below the member in its tree, after the member itself with includeSelf. */
    public static List<Member> getChildren(Member member, boolean includeSelf) {
        List<Member> all = member.getAllMembers();
        return includeSelf ? all : all.subList(1, all.size());
    }

    /** The other children of the member's parent (with includeSelf, the member among them). */
    public static List<Member> getBrother(long value, Member member, boolean includeSelf) {
        List<Member> brothers = new java.util.ArrayList<>(member.getParent() == null ? List.of(member) : member.getParent().getChildren());
        if (!includeSelf) {
            brothers.remove(member);
        }
        return brothers;
    }

    /** The leaves below the member. */
    public static List<Member> getDetailChildren(Member member) {
        List<Member> leaves = member.getLeaf();
        leaves.remove(member);
        return leaves;
    }

    public static List<Member> getNotDetailChildren(Member member) {
        return null;
    }
}
