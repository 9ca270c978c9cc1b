// Stand-in, not the real class: only what this project calls, with plain defaults; getMessage(Exception) gives the
// exception's message, or the exception itself where it has none; toString gives the message, else the class name;
// generateFirstThreadCauseMessageInfo the stack trace text of the first cause, at most the given number of lines.
package kd.epm.eb.common.ebcommon.common.util;

import java.io.IOException;
import java.text.ParseException;
import kd.bos.exception.KDBizException;

public class ThrowableHelper {

    public static String getMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public static Object toString(ParseException e) {
        return text(e);
    }

    public static String toString(Exception exception) {
        return text(exception);
    }

    public static Object toString(IOException e) {
        return text(e);
    }

    public static Object getMessage(KDBizException e) {
        return getMessage((Exception) e);
    }

    public static Object toString(Throwable ex) {
        return text(ex);
    }

    public static Object generateFirstThreadCauseMessageInfo(KDBizException e, int value) {
        return generateFirstThreadCauseMessageInfo((Exception) e, value);
    }

    public static Object generateFirstThreadCauseMessageInfo(Exception e, int value) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        java.io.StringWriter out = new java.io.StringWriter();
        cause.printStackTrace(new java.io.PrintWriter(out));
        String[] lines = out.toString().split("\\R");
        return String.join("\n", java.util.Arrays.copyOf(lines, Math.min(value, lines.length)));
    }

    private static String text(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
