// Stand-in, not the real class: operation variables kept in a map.
package kd.bos.dataentity;

public class OperateOption {

    private final java.util.Map<String, String> variables = new java.util.LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, Object value) {
        variables.put(name, value == null ? null : String.valueOf(value));
    }

    public void merge(OperateOption operateOption) {
        if (operateOption != null) {
            variables.putAll(operateOption.variables);
        }
    }

    public java.util.Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String... nameAndDefault) {
        String value = nameAndDefault.length == 0 ? null : variables.get(nameAndDefault[0]);
        return value == null && nameAndDefault.length > 1 ? nameAndDefault[1] : value;
    }
}
