// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.dataintegration;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class LogicSign {

    public static LogicSign getEnum(String connectSign) {
        return null;
    }

    public MultiLangEnumBridge getTitle() {
        return null;
    }
}
