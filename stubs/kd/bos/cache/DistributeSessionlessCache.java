// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.cache;

public class DistributeSessionlessCache {

    public void put(Object object, String string) {
    }

    public void put(String string, String string2, int value) {
    }

    public String get(Object string) {
        return null;
    }

    public void remove(Object object) {
    }
}
