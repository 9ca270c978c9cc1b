/*
 * Backs a list of execute case ranges in the billlistap control, filtered to the model and
 * business model that the opening form passed as custom parameters. The OK button sends the first
 * selected row's primary key back to the parent form and closes. The delete button asks for
 * confirmation, and the confirm callback then deletes that row from eb_executecaserange. Clicking
 * a hyperlink opens the focused row in a modal eb_executecaserangeview form. The click and confirm
 * handlers both read the selection through getSelectPrimaryKey at the moment they run.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class SelectExecuteCaseRangePlugin extends AbstractListPlugin implements SetFilterListener {
    private static final String BTNDELETE = "btndelete",BTNOK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
        // The same list control is registered as the source of both setFilter and hyperLinkClick,
        // so neither handler fires for this list without these two listener calls.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.addSetFilterListener(this);
        billList.addHyperClickListener(this);
        this.addClickListeners(BTNDELETE,BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The key is read before the button is checked, so any registered click reads the current
        // selection.
        Object selectPrimaryKey = this.getSelectPrimaryKey();
        if (BTNOK.equals(key)) {
            if(selectPrimaryKey == null){
                // With no selection, OK stops with a business exception and the form stays open.
                throw new KDBizException(ResManager.loadKDString("请选择数据。", "DynamicEntryEntityPlugin_1","epm-eb-formplugin",new Object[0]));
            }
            this.getView().returnDataToParent(selectPrimaryKey);
            this.getView().close();
        }else if (BTNDELETE.equals(key)) {
            if(selectPrimaryKey == null){
                // With no selection, delete does nothing and shows no message.
                return;
            }
            // The callback id given here must match the string tested in confirmCallBack, or the
            // deletion never runs.
            this.getView().showConfirm(ResManager.loadKDString("确认删除？", "bizRuleGroupListPlugin_5", "epm-eb-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecaserange", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("deletecaserange".equals(callBackId) && event.getResult().equals(MessageBoxResult.Yes)){
            // The selection is read again when the dialog closes rather than kept from the click,
            // so whichever row is selected at that moment is the one deleted.
            Object selectPrimaryKey = this.getSelectPrimaryKey();
            QFilter qFilter = new QFilter("id","=",selectPrimaryKey);
            DeleteServiceHelper.delete("eb_executecaserange",qFilter.toArray());
            BillList billList = (BillList)this.getControl("billlistap");
            // The selection is cleared before the refresh so the removed row's key is no longer
            // held as selected.
            billList.clearSelection();
            billList.refresh();
        }
    }

    private Object getSelectPrimaryKey() {
        BillList  billList = (BillList)this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows != null && !selectedRows.isEmpty()){
            // Only the first selected row counts; any further selected rows are ignored by both OK
            // and delete.
            return selectedRows.get(0).getPrimaryKeyValue();
        }
        return null;
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        //数据过滤行始化
        QFilter qFilter = new QFilter("model","=",this.getModelId());
        // Both conditions are combined with and: for example, model 1 and business model 2 list
        // only rows where model = 1 and businessmodel = 2.
        qFilter.and("businessmodel","=",this.getBusinessModelId());
        // The condition is added to the list's existing filters and does not replace them.
        event.getQFilters().add(qFilter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
        BillList bl = (BillList)this.getControl("billlistap");
        // The focused row is used here, not the selected rows, so the form opened is for the row
        // that holds the clicked link.
        Object focusRowPkId = bl.getFocusRowPkId();

        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_executecaserangeview");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("pkid", focusRowPkId);
        this.getView().showForm(param);
    }

    private  Object getBusinessModelId(){
        return this.getFormCustomParam("businessmodel");
    }

    @Override
    public Long getModelId(){
        // The custom parameter is cast to Long, so the opener must pass the model id as a Long
        // value or this call throws ClassCastException.
        return (Long)this.getFormCustomParam("model");
    }
}
