// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache;

import java.util.List;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

public class ModelCacheServiceHelper {

    public static Member getMember(Object modelobj, String number, Long pViewId, String string) {
        return null;
    }

    public static List<Member> getMember(Model model, String dimmensionNumber, long viewId, String string, int range) {
        return null;
    }

    public static List<Member> getMember(Model model, Object dimension, Long orgViewId, Object dimNumber, Object scope) {
        return null;
    }

    public static List<Member> getMember(Object modelobj, String dimKey, String string, int value) {
        return null;
    }

    public static Member getMember(Model model, String dimensionNumber, String string) {
        return null;
    }

    public static List<Member> getChildren(Member member, boolean flag) {
        return null;
    }

    public static List<Member> getBrother(long value, Member member, boolean flag) {
        return null;
    }

    public static List<Member> getDetailChildren(Member member) {
        return null;
    }

    public static List<Member> getNotDetailChildren(Member member) {
        return null;
    }
}
