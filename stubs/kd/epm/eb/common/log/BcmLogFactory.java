// Stand-in, not the real class: only what this project calls; gives a logger that logs nothing.
package kd.epm.eb.common.log;

public class BcmLogFactory {

    public static WatchLogger getWatchLogInstance(boolean flag, Class clazz) {
        return new WatchLogger();
    }
}
