// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

public interface IBaseEntry {

    default Long getId() {
        return null;
    }

    default String getNumber() {
        return null;
    }

    default String getName() {
        return null;
    }
}
