// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class LogicOperationEnum {

    public static LogicOperationEnum getLogicEnum(String controlKey) {
        return null;
    }

    public String getExpress() {
        return null;
    }
}
