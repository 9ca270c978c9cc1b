// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class classValue) {
        return null;
    }

    public static Object getService(String string) {
        return null;
    }
}
