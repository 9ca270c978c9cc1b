/*
 * List view of data-deletion records whose toolbar "resubmit" button resubmits one selected
 * record. It loads that record and checks three things in order: the current user must be the
 * submitter, the approval status must be SUBMIT, and the record must not be flagged as read. If
 * all three hold, it stamps the modifier and the current time, sets the status to RESUBMIT and
 * saves. Any failed check shows a tip and changes nothing.
 */
package kd.epm.eb.formplugin.datadelete;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.datadelete.DataDeleteApproveStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 数据删除日志
 */
public class DataDeleteLogListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item key that itemClick routes to resubmit.
     */
    private static final String BTN_RESUBMIT  = "resubmit";
    /**
     * Entity number used to load the selected record by its primary key.
     */
    private static final String FORM_DATA_DELETE = "eb_datadelete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the "toolbarap" toolbar reach itemClick only after this registration.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the resubmit key is handled here; every other toolbar item is left to the base
        // class.
        switch (itemKey){
            case BTN_RESUBMIT:
                resubmit();
                break;
            default:
                break;
        }
    }

    private void resubmit(){
        // getSelectPkId throws unless exactly one row is selected, so the checks below always run
        // against a single record.
        DynamicObject datadelete = BusinessDataServiceHelper.loadSingle(getSelectPkId(), FORM_DATA_DELETE);
        Long submitter = datadelete.getLong("submitter_id");
        Long userId = UserUtils.getUserId();
        // Only the user stored as submitter may resubmit; anyone else gets a tip and the method
        // returns.
        if (!IDUtils.equals(userId, submitter)){
            getView().showTipNotification(ResManager.loadKDString("非提交人不可执行该操作。","DataDelete_17", "epm-eb-formplugin"));
            return;
        }
        String approveStatus = datadelete.getString("approveStatus");
        // Any status other than SUBMIT is rejected, and the tip names that status, for example the
        // resubmit state itself.
        if (!StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.SUBMIT.getNumber())){
            getView().showTipNotification(ResManager.loadResFormat("当前状态为%1，不可进行此操作。","DataDelete_5", "epm-eb-formplugin",
                    DataDeleteApproveStatusEnum.getNameByNumber(approveStatus)));
            return;
        }
        // A record already marked read cannot be resubmitted even while its status is SUBMIT.
        if (datadelete.getBoolean("read")){
            getView().showTipNotification(ResManager.loadResFormat("当前状态为已读，不可进行此操作。","DataDelete_18", "epm-eb-formplugin"));
            return;
        }
        // One timestamp is taken so the modify date and the approve date are identical.
        Date date = TimeServiceHelper.now();
        datadelete.set("modifier",userId);
        datadelete.set("modifydate",date);
        datadelete.set("approvedate",date);
        datadelete.set("approvestatus",DataDeleteApproveStatusEnum.RESUBMIT.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{datadelete});
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。","DataDelete_7","epm-eb-formplugin"));
    }

    private Long getSelectPkId(){
        IListView listview =  (IListView)this.getView();
        ListSelectedRowCollection list = listview.getSelectedRows();
        // Zero or several selected rows both raise a business exception that is shown to the user.
        if (list.size()!=1){
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "DecomposeSchemePlugin_5",
                    "epm-eb-formplugin"));
        }
        // The cast assumes the list's primary key values are Long.
        return (Long)list.get(0).getPrimaryKeyValue();
    }

}
