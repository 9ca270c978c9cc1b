// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.gpt;

public class GptCommonServerHelper {

    public static String getLlmValue(Object gptResult) {
        return null;
    }

    public static boolean isEnd(Object gptResult) {
        return false;
    }

    public static String getErrorMsg(Object gptResult) {
        return null;
    }

    public static boolean hasErrorMsg(Object gptResult) {
        return false;
    }

    public static String getTaskId(Object gptResult) {
        return null;
    }
}
