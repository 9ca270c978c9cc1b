// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.earlywarn;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Each getter here gives null or false, whereas the platform's schedule returns what it was
 * configured with.
 */
public class EarlyWarnSchedule {

    public MessageConfig getMessageConfig() {
        return null;
    }

    public LocaleString getName() {
        return null;
    }

    public WarnCondition getWarnCondition() {
        return null;
    }

    public static class MessageConfig {

        public boolean isMergeSendMessage() {
            return false;
        }
    }

    public static class WarnCondition {

        public FormulaCondition getFormulaCondition() {
            return null;
        }
    }

    public static class FormulaCondition {

        public String getExpression() {
            return null;
        }
    }
}
