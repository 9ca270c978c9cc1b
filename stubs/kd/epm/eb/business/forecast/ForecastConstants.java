// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast;

public class ForecastConstants {

    public enum Status {
        SUCCESS;

        public Object getValue() {
            return null;
        }
    }
}
