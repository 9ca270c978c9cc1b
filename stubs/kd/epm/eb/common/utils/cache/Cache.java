// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.cache;

public class Cache {

    public static ICache get() {
        return null;
    }
}
