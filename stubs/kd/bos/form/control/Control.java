// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;

public class Control {

    public Control() {
    }

    public String getKey() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void setView(Object view) {
    }

    public void setModel(Object model) {
    }

    public Object setDraggable(boolean flag) {
        return null;
    }
}
