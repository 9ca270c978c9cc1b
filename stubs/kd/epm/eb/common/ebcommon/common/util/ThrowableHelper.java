// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.ebcommon.common.util;

import java.io.IOException;
import java.text.ParseException;
import kd.bos.exception.KDBizException;

public class ThrowableHelper {

    public static String getMessage(Exception e) {
        return null;
    }

    public static Object toString(ParseException e) {
        return null;
    }

    public static String toString(Exception exception) {
        return null;
    }

    public static Object toString(IOException e) {
        return null;
    }

    public static Object getMessage(KDBizException e) {
        return null;
    }

    public static Object toString(Throwable ex) {
        return null;
    }

    public static Object generateFirstThreadCauseMessageInfo(KDBizException e, int value) {
        return null;
    }

    public static Object generateFirstThreadCauseMessageInfo(Exception e, int value) {
        return null;
    }
}
