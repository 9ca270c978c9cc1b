// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class SourceTextEnum {

    public static class ManualEntry {

        public static int getValue() {
            return 0;
        }
    }

    public static class CentralOrg {

        public static int getValue() {
            return 0;
        }
    }
}
