// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.common.cache.model;

public class Dimension {

    public Dimension() {
    }

    public Dimension(Object id, Object number, Object name, Object memberModel, Object preset) {
    }
}
