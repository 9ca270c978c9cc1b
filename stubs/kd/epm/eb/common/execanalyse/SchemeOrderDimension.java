// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public class SchemeOrderDimension extends SchemeDimension {

    public SchemeOrderDimension() {
    }

    public SchemeOrderDimension(Object schemeDimension) {
    }
}
