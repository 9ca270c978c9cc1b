// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper;

import java.util.List;

public class DispatchServiceHelper {

    public static void invokeBizService(String string, String string2, String string3, String string4, Object type, Object object) {
    }

    public static void invokeBizService(String string, String string2, String string3, String string4, List quotes) {
    }

    public static Object invokeBizService(String string, String string2, String string3, String string4, Object[] objects) {
        return null;
    }

    public static void invokeBizService(String string, String string2, String string3, String string4) {
    }
}
