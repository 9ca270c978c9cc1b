// Stand-in, not the real class: operation variables kept in a map.
package kd.bos.dataentity;

public class OperateOption {

    private final java.util.Map<String, String> variables = new java.util.LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String string, Object object) {
        variables.put(string, object == null ? null : String.valueOf(object));
    }

    public void merge(OperateOption operateOption) {
        if (operateOption != null) {
            variables.putAll(operateOption.variables);
        }
    }

    public java.util.Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String... strings) {
        String value = strings.length == 0 ? null : variables.get(strings[0]);
        return value == null && strings.length > 1 ? strings[1] : value;
    }
}
