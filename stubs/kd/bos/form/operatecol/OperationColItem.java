// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operatecol;

public class OperationColItem {

    public String getOperationKey() {
        return null;
    }

    public void setVisible(boolean visible) {
    }
}
