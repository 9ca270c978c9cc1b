// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis;

public class QingAnalysisDSConstants {

    public enum Status {
        RELEASE, SAVE;

        public Object getValue() {
            return null;
        }
    }
}
