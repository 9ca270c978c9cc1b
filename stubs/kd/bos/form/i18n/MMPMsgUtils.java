// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.i18n;

public class MMPMsgUtils {

    public static String getMessageInfo(Object msg, String code) {
        return null;
    }
}
