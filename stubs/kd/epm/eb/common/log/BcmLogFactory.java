// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.log;

public class BcmLogFactory {

    public static WatchLogger getWatchLogInstance(boolean flag, Class classValue) {
        return null;
    }
}
