// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.model;

public class PredFactor {

    public CharSequence getFactorId() {
        return null;
    }
}
