// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.model;

public interface IDimension {

    default Object getNumber() {
        return null;
    }

    default Object getName() {
        return null;
    }
}
