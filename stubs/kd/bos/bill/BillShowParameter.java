// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.bill;

import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;

public class BillShowParameter {

    public BillShowParameter() {
    }

    public OpenStyle getOpenStyle() {
        return null;
    }

    public void setStatus(Object object) {
    }

    public void setFormId(String string) {
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
    }

    public void setPkId(Object longValue) {
    }

    public Object getStatus() {
        return null;
    }

    public Object getFormId() {
        return null;
    }

    public Object getPkId() {
        return null;
    }

    public int getBillStatusValue() {
        return 0;
    }

    public void setCustomParam(String string, Object value) {
    }

    public void setShowTitle(boolean flag) {
    }
}
