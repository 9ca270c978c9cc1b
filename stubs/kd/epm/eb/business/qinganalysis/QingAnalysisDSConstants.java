// Stand-in, not the real class: only what this project calls, with plain defaults; a data source's status is stored as
// its code (SAVE 0, RELEASE 1).
package kd.epm.eb.business.qinganalysis;

public class QingAnalysisDSConstants {

    public enum Status {
        RELEASE("1"), SAVE("0");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }
}
