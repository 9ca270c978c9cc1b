// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.CompareSign;

public class GLMapCondition {

    public GLMapCondition() {
    }

    public GlBizFieldType getFieldType() {
        return null;
    }

    public void setLeftB(int leftB) {
    }

    public void setField(String field) {
    }

    public void setFieldType(Object typeByNumber) {
    }

    public void setCompareSign(Object enumValue) {
    }

    public void setMemValues(Object members) {
    }

    public void setRightB(int rightB) {
    }

    public void setConnectSign(String logic) {
    }

    public int getLeftB() {
        return 0;
    }

    public String getField() {
        return null;
    }

    public CompareSign getCompareSign() {
        return null;
    }

    public List<String> getMemValueNames() {
        return null;
    }

    public int getRightB() {
        return 0;
    }

    public String getConnectSign() {
        return null;
    }

    public List<SimpleObject> getMemValues() {
        return null;
    }
}
