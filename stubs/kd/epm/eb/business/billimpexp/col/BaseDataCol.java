// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.billimpexp.col;

public class BaseDataCol extends ExcelCol {

    public void setTitle(Object name) {
    }

    public void setCombineQ(boolean flag) {
    }

    public String getEntityKey() {
        return null;
    }

    public boolean isCombineQ() {
        return false;
    }

    public String getNumberProp() {
        return null;
    }

    public String getKey() {
        return null;
    }
}
