// Stand-in, not the real class: the keys of a cell row (as the OLAP stand-in returns them: measures, then members); serializable (a page caches its cells).
package kd.epm.eb.common.cache.impl;

public class MembersKey implements java.io.Serializable {

    private Object[] keys;

    public MembersKey() {
    }

    public MembersKey(Object[] values) {
        keys = values;
    }

    public MembersKey(String[] memsKey) {
        keys = memsKey;
    }

    public static MembersKey of(String[] cells) {
        return new MembersKey(cells);
    }

    public Object[] getKeys() {
        return keys;
    }

    public void setKeys(String[] dimMemNums) {
        keys = dimMemNums;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && java.util.Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(keys);
    }
}
