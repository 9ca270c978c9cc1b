// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity;

public class OperateOptionPrivate {

    public OperateOptionPrivate() {
    }

    public void setVariableValue(String name, String operateKey) {
    }
}
