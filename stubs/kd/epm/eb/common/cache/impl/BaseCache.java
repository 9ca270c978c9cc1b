// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.cache.impl;

public class BaseCache {

    public Long getId() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public int getSeq() {
        return 0;
    }
}
