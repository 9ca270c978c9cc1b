// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

import kd.bos.metadata.form.container.FlexPanelAp;

public class BorderStyleEnum {

    public static FlexPanelAp getBorderStyleByIndex(int value) {
        return null;
    }
}
