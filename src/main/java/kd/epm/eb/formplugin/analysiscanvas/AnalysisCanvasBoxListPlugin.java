/*
 * Backs a list dialog of the boxes that belong to one analysis canvas. afterCreateNewData stores
 * the canvas id and the in-use box id from the opener in the page cache, and the later events read
 * them back: setFilter and refreshListData limit the list to that canvas, and afterBindData
 * preselects the in-use box. Toolbar items open a modal edit form to add or modify a box, or
 * delete the selected boxes after a confirmation, and any base box in the selection blocks
 * deletion. The OK button sends the chosen box id back to the opener and closes, and Cancel just
 * closes.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasBoxListPlugin extends AbstractListPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both ids go into the page cache because filtering, preselection, editing and deletion
        // run as separate later events, and each of them reads the ids back from the cache.
        getPageCache().put("canvasId", (String)formShowParameter.getCustomParam("canvasId"));
        getPageCache().put("usedBoxId", (String)formShowParameter.getCustomParam("usedBoxId"));
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection allRow = billList.getCurrentListAllRowCollection();
        for(int i = 0; i< allRow.size(); i++){
            ListSelectedRow row = allRow.get(i);
            // The first row whose primary key equals the in-use box id is selected and the loop
            // stops, so at most one row is preselected; if no row matches, nothing is selected.
            Long usedBoxId = IDUtils.toLong(getPageCache().get("usedBoxId"));
            if (row.getPrimaryKeyValue().equals(usedBoxId)) {
                billList.selectRows(i, true);
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on OK and Cancel go to click, and toolbar items go to itemClick.
        addClickListeners("btn_ok", "btn_cancel");
        addItemClickListeners("toolbarap");
        BillList billList = (BillList)getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    /**
     * Restricts rows to the cached canvas; for a canvas id of 100 the filter is canvasid = 100.
     * setFilter uses it for the first load and refreshListData for reloads, so both show the same
     * set of rows.
     */
    private QFilter getListQFilter() {
        long canvasId = IDUtils.toLong(getPageCache().get("canvasId"));
        QFilter qFilter = new QFilter("canvasid", "=", canvasId);
        return qFilter;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_new":
                // A null id makes openEditPage open the form in add-new mode.
                openEditPage(null);
                break;
            case "btn_del":
                ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AnalysisCanvasBoxListPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                //防线，基准不允许删除
                for (ListSelectedRow selectedRow : selectedRows) {
                    Long id = IDUtils.toLong(selectedRow.getPrimaryKeyValue());
                    AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(id);
                    if (AnalysisCanvasConstants.BoxType.BASE.getValue().equals(canvasBox.getType())) {
                        throw new KDBizException(ResManager.loadKDString("基准沙盘不允许删除。", "AnalysisCanvasBoxListPlugin_7", "epm-eb-formplugin", new Object[0]));
                    }
                }
                // Deletion happens later in confirmCallBack, matched by the callback id
                // confirmDel, and only when the user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "AnalysisCanvasBoxListPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDel", this));
                break;
            case "btn_modify":
                ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
                // Modify needs exactly one selected row; zero rows or several rows only show a
                // tip.
                if (rows.size() != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行要修改的数据。", "AnalysisCanvasBoxListPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Long pkId = IDUtils.toLong(rows.get(0).getPrimaryKeyValue().toString());
                openEditPage(pkId.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // Only the first selected row is used even when several are selected; its id is returned
        // to the opener.
        if ("btn_ok".equals(ctrlKey)) {
            //获取表格中选中的沙盘id
            ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AnalysisCanvasBoxListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Long pkId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
            returnDesignPage(pkId.toString());

        } else if ("btn_cancel".equals(ctrlKey)) {
            getView().close();
        }
    }

    /**
     * Reapplies the canvas filter and the bseq order, clears the old selection and reloads, then
     * selects row 0 so the list keeps a selection after an add, an edit or a delete.
     */
    private void refreshListData() {
        QFilter qFilter = getListQFilter();
        BillList billList = this.getView().getControl("billlistap");
        billList.setFilter(qFilter);
        billList.setOrderBy("bseq asc");
        billList.setClearSelection(true);
        billList.refresh();
        billList.selectRows(0, true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("confirmDel".equals(key)) {
            // Any answer other than Yes leaves the data untouched.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.delData();
            }
        }
    }

    /**
     * Opens the box form modally, in add-new mode for a null or empty id and in edit mode
     * otherwise. For both modes closedCallBack matches the callback id sandboxAddCloseCallback to
     * reload the list when the form closes.
     */
    private void openEditPage(String id) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_box");
        CloseCallBack closeCallBack = new CloseCallBack(this, "sandboxAddCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        String canvasId = getPageCache().get("canvasId");
        if (StringUtils.isNotEmpty(id)) {
            // Editing needs a canvas id; when none was cached, it is read from the stored box.
            // Add-new passes on the cached value as it is.
            if (StringUtils.isEmpty(canvasId)) {
                AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(IDUtils.toLong(id));
                canvasId = String.valueOf(canvasBox.getCanvasId());
            }
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("canvasId", canvasId);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("沙盘修改", "AnalysisCanvasBoxListPlugin_4", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("canvasId", canvasId);
            showParameter.setCaption(ResManager.loadKDString("沙盘新增", "AnalysisCanvasBoxListPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    private void returnDesignPage(String id) {
        // The id is handed to the opener before the dialog closes.
        getView().returnDataToParent(id);
        getView().close();

    }

    private void delData() {
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        // Every selected row is deleted; each one was checked against the base type in
        // itemClick.
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // An empty selection stops here, before any service call, log entry or notification.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        //先删除沙盘数据，再删除有关系的单据内容
        AnalysisCanvasBoxService.getInstance().delete(ids);
        //删除单据内容，需要关联删除数据
        PredictRecordService.getInstance().deleteCanvasRecord(IDUtils.toLong(getPageCache().get("canvasId")), ids);

        /*****************************************************************日志*************************************************/
        String opKey = "delete";
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","AnalysisCanvasBoxListPlugin_8","epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘ID：%1$s删除成功。","AnalysisCanvasBoxListPlugin_6","epm-eb-formplugin");
        // ids.toString() fills the %1$s slot with the whole list, for example [11, 12].
        AnalysisLogService.getInstance().writeOperateLog(getView(), opKey, opName, opDesc, new String[] {ids.toString()});
        /*****************************************************************日志*************************************************/

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisCanvasBoxListPlugin_9", "epm-eb-formplugin", new Object[0]));

        // Reloading also selects the first remaining row.
        refreshListData();
    }


    /**
     * 窗口关闭监听
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The list is reloaded whenever the box form closes, whether or not it saved anything.
        if ("sandboxAddCloseCallback".equals(actionId)) {
            this.refreshListData();
        }
    }

    /**
     * 只显示当前分析画布的沙盘，并按序号排序
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The canvas filter is added to the filters already in the event, not put in their place.
        e.getQFilters().add(this.getListQFilter());
        e.setOrderBy("bseq asc");
    }
}
