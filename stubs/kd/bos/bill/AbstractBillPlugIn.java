// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.bill;

import java.util.EventObject;
import java.util.Map;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public class AbstractBillPlugIn {

    public AbstractBillPlugIn() {
    }

    public void initialize() {
    }

    public IFormView getView() {
        return null;
    }

    public void addClickListeners(String string) {
    }

    public Map getPageCache() {
        return null;
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public IDataModel getModel() {
        return null;
    }

    public void click(EventObject evt) {
    }

    public void pageRelease(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }
}
