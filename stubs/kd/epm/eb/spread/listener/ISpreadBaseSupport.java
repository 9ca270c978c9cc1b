// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.listener;

public interface ISpreadBaseSupport {

    default kd.epm.eb.spread.control.ISpreadContainer getspreadContainer() {
        return null;
    }
}
