// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.stylecontroller;

public interface ISpreadStyleControl {

    default Object controlFix(FixSpreadStyleControlContext spreadStyleControlContext) {
        return null;
    }

    default void control(SpreadStyleControlContext spreadStyleControlContext) {
    }
}
