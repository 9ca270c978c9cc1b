// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.constants;

public class FunctionEnum {

    public static FunctionEnum getFunctionEnumByFullName(String functionType) {
        return null;
    }

    public Object getSpecification() {
        return null;
    }

    public FunctionStepEnum[] getSteps() {
        return null;
    }
}
