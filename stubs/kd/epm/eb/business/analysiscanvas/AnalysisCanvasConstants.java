// Stand-in, not the real class: only what this project calls, with plain defaults; a status or share type has the value stored in the canvas record ("1" released / shared, "0" saved / private), a box type
// and status theirs in the box record ("1" base / activated), a share status its share record's ("1" success, "0" failed).
package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasConstants {

    public enum CalcType {
        BASE, SAND;
    }

    public enum Status {
        RELEASE, SAVE;

        public String getValue() {
            return this == RELEASE ? "1" : "0";
        }
    }

    public enum OptType {
        CALC, SELECTOR_CHANGE, REL_QUERY, VIRTUAL;

        public static Object INIT;

        public static Object EXPAND;

        public static AnalysisCanvasConstants.OptType find(String type) {
            return null;
        }
    }

    public enum ShareStatus {
        SUCCESS, FAIL;

        public String getValue() {
            return this == SUCCESS ? "1" : "0";
        }
    }

    public enum BoxType {
        BASE, SANDBOX;

        public Object getValue() {
            return this == BASE ? "1" : "2";
        }
    }

    public enum ShareType {
        SHARE, SELF;

        public String getValue() {
            return this == SHARE ? "1" : "0";
        }
    }

    public enum BoxStatus {
        UNACTIVATED, ACTIVATED;

        public Object getValue() {
            return this == ACTIVATED ? "1" : "0";
        }
    }
}
