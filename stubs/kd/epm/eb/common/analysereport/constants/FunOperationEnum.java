// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class FunOperationEnum {

    public static FunOperationEnum getFunctionEnumByKey(String controlKey) {
        return null;
    }

    public String getIndex() {
        return null;
    }

    public String getExpress() {
        return null;
    }
}
