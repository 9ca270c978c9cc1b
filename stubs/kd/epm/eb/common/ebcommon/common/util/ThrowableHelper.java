// Stand-in, not the real class: only what this project calls, with plain defaults; getMessage(Exception) gives the
// exception's message, or the exception itself where it has none.
package kd.epm.eb.common.ebcommon.common.util;

import java.io.IOException;
import java.text.ParseException;
import kd.bos.exception.KDBizException;

public class ThrowableHelper {

    public static String getMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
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
