// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class classValue) {
        return null;
    }
}
