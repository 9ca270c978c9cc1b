// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

import java.util.List;

public class View extends BaseCache {

    public String getSource() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public Member getMember(Long memberId) {
        return null;
    }

    public Member getMember(String number) {
        return null;
    }

    public List<Member> getAllMembers() {
        return null;
    }

    public java.util.List<Member> getLeafMembers() {
        return null;
    }

    public java.util.Set<String> getLeaf(Object _filters) {
        return null;
    }

    public static class NoViewDimNums {

        public static boolean contains(Object object) {
            return false;
        }
    }
}
