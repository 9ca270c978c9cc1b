// Stand-in, not the real class: only what this project calls; getLog gives a log that writes nothing.
package kd.bos.logging;

public class LogFactory {

    /**
     * The class is ignored here; the platform names the log after it.
     */
    public static Log getLog(Class classValue) {
        return new Log();
    }
}
