// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.sheet;

public class ESheet implements ISheet {

    public ESheet() {
    }
}
