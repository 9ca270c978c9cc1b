// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return null;
    }

    public void setVariableValue(String string, Object object) {
    }

    public void merge(OperateOption operateOption) {
    }

    public java.util.Map<String, String> getVariables() {
        return null;
    }

    public String getVariableValue(String... strings) {
        return null;
    }
}
