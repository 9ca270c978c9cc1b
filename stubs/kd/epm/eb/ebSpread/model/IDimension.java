// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.model;

public interface IDimension {

    default String getNumber() {
        return null;
    }

    default String getName() {
        return null;
    }
}
