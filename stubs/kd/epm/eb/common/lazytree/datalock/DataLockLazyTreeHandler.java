// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.datalock;

public class DataLockLazyTreeHandler {

    public DataLockLazyTreeHandler() {
    }
}
