// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.headerarea;

public interface IHeaderInfo {

    default String getNumber() {
        return null;
    }

    default String getType() {
        return null;
    }
}
