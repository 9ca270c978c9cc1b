// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller;

public interface ISpreadLockControl {

    default void controlfix(FixSpreadLockContext controlContext) {
    }

    default void control(SpreadLockContext controlContext) {
    }
}
