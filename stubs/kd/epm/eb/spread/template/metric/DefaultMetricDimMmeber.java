// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.metric;

public class DefaultMetricDimMmeber implements IMetricDimMmeber {

    public DefaultMetricDimMmeber() {
    }
}
