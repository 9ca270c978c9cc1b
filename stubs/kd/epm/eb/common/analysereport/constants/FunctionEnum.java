// Stand-in, not the real class: only what this project calls; one function type, the order function, whose full name
// is the class name of its Function (what Function.getInstance creates) and whose steps are the member filter and the
// show layout (the step pages of the function guide).
package kd.epm.eb.common.analysereport.constants;

public class FunctionEnum {

    private static final FunctionEnum ORDER = new FunctionEnum("kd.epm.eb.common.analysereport.pojo.functions.OrderFunction");

    private final String fullName;

    private FunctionEnum(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public static FunctionEnum getFunctionEnumByFullName(String functionType) {
        return ORDER.fullName.equals(functionType) ? ORDER : null;
    }

    public Object getSpecification() {
        return null;
    }

    public FunctionStepEnum[] getSteps() {
        return FunctionStepEnum.values();
    }
}
