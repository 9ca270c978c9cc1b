// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.face;

public interface IControlManager {

    default boolean isStandard() {
        return false;
    }
}
