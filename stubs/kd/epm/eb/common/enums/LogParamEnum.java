// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

import java.util.List;
import kd.bos.dataentity.resource.ResManager;

public class LogParamEnum {

    public static LogParamEnum getEnumByNodeId(long nodeId) {
        return null;
    }

    public String getPlugin() {
        return null;
    }

    public static List<LogParamEnum> values() {
        return null;
    }

    public Object getNodeId() {
        return null;
    }

    public ResManager getName() {
        return null;
    }

    public Object getFormId() {
        return null;
    }
}
