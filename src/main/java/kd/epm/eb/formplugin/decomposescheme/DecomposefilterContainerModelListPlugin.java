package kd.epm.eb.formplugin.decomposescheme;

import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class DecomposefilterContainerModelListPlugin {

    public Object bizctrlrangeFilterKey;

    public DecomposefilterContainerModelListPlugin() {
    }

    public void initialize() {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public BillList getBillListControl() {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public Object getBizAppId() {
        return null;
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public BillList getControl(String string) {
        return null;
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public Long getModelId() {
        return null;
    }

    public Map getPageCache() {
        return null;
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    protected String getModelIDFilterKey() {
        return null;
    }

    protected String getModelCacheKey() {
        return null;
    }

    protected String getModelFilterKey() {
        return null;
    }
}
