// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

public class MembersKey {

    public MembersKey() {
    }

    public MembersKey(Object[] values) {
    }

    public MembersKey(String[] memsKey) {
    }

    public static MembersKey of(String[] cells) {
        return null;
    }

    public Object[] getKeys() {
        return null;
    }

    public void setKeys(String[] dimMemNums) {
    }
}
