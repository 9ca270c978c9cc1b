// Stand-in, not the real class: only what this project calls, with plain defaults. UpdataValueMethod.k(): its name in lower case.
package kd.epm.eb.ebSpread.domain.view.js;

public class SpreadProperties {

    public enum UpdataValueMethod {
        R, C, V;

        public String k() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
