/*
 * Lists the comparison schemes of one analysis canvas and runs new, edit, copy, delete and refresh
 * on them from the toolbar. The canvas id arrives as the "canvasId" show parameter, is cached in
 * the page cache by afterCreateNewData, and getCanvasId reads the cache first and falls back to
 * the parameter. Every list load is limited to rows whose "canvas" equals that id, through both
 * the set-filter listener and refreshBillList. New and edit open the "eb_analysiscanvas_cmp" form
 * in a new main tab with a close callback, so closing it refreshes this list. Delete goes through
 * a confirmation whose callback deletes, refreshes, logs and notifies.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCompareService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;

public class AnalysisCanvasCompareListPlugin extends AbstractListPlugin {
    /**
     * Action id of the close callback attached in openComparePage; closedCallBack compares against
     * it.
     */
    private static final String ENTITY_CLOSE_CALLBACK = "entityCloseCallback";
    /**
     * Id of the delete confirmation; confirmCallBack acts only when the closed dialog carries this
     * id.
     */
    private static final String DELETE_COMPARE_CONFIRM = "deleteCompareConfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Adds the canvas filter to each query the list issues, so rows of other canvases stay
        // hidden even on loads not started by refreshBillList.
        billList.addSetFilterListener(setFilterEvent -> {
            setFilterEvent.getQFilters().add(getQFilter());
        });
        // Routes row hyperlink clicks to hyperLinkClick below, which opens the clicked scheme for
        // editing.
        billList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The cast assumes the click came from the bill list registered above; the row key is
        // turned into a Long before opening.
        Object pkId = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
        this.openComparePage(IDUtils.toLong(pkId));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the list's own hyperlink handling, leaving openComparePage from hyperLinkClick
        // as the action taken for the click.
        args.setCancel(true);
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取参数
        Long canvasId = (Long)this.getView().getFormShowParameter().getCustomParam("canvasId");
        // The page cache holds strings, so the id is stored as text and getCanvasId turns it back
        // into a Long on later requests.
        this.getPageCache().put("canvasId", canvasId.toString());
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The selection is read once for all buttons; the check methods throw KDBizException on a
        // wrong count, which stops the action before get(0) is reached.
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        switch (key) {
            // 新增
            case "btn_new":{
                openComparePage(null);
                break;
            }
            // 修改
            case "btn_modify":{
                // Exactly one row must be selected, since only the first row's key is opened.
                checkIsSelectOneDataModify(selectedRows);
                this.openComparePage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            }
            // 复制
            case "btn_copy":{
                checkIsSelectOneData(selectedRows);
                copyData(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            }
            // 删除
            case "btn_del":{
                // Nothing is deleted here; deletion waits for confirmCallBack, which reads the
                // selection again at that time.
                checkIsSelectData(selectedRows);
                this.getView().showConfirm(ResManager.loadKDString("确认删除数据？", "AnalysisCanvasCompareListPlugin_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_COMPARE_CONFIRM, this));
                break;
            }
            // 刷新
            case "btn_refresh":{
                this.refreshBillList();
                break;
            }
            default:
                break;
        }
    }
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String key = closedCallBackEvent.getActionId();
        // Only this action id refreshes the list. Pages opened by openComparePage register
        // it, so closing them refreshes the list.
        if (ENTITY_CLOSE_CALLBACK.equals(key)) {
            this.refreshBillList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // 删除
        if (callBackId.equals(DELETE_COMPARE_CONFIRM) && e.getResult().equals(MessageBoxResult.Yes)) {
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            // Each primary key goes through toString and IDUtils.toLong before being passed to the
            // delete service.
            List<Long> ids = (List)selectedRows.stream().map(v -> {
                return IDUtils.toLong(v.getPrimaryKeyValue().toString());
            }).collect(Collectors.toList());
            // 删除方案
            AnalysisCanvasCompareService.getInstance().delete((List)ids);
            this.refreshBillList();
            // 打印日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "OperationLogUtil_1201", "epm-eb-common");
            MultiLangEnumBridge opDescription = new MultiLangEnumBridge("沙盘比较方案ID：%1$s已删除。", "AnalysisCanvasCompareListPlugin_3", "epm-eb-formplugin");
            // All deleted ids go into one log entry as the list's text form, for example "[101,
            // 102]".
            OperationLogUtil.log(this.getBizAppId(), "eb_analysiscanvas_cmp", null, "delete", opName, opDescription, new String[]{ids.toString()});
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalysisCanvasCompareListPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    // 刷新列表
    private void refreshBillList() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        // Clears the selection so no row stays selected from the load before a delete or copy.
        billList.setClearSelection(true);
        // Uses the same canvas filter as the set-filter listener, and sorts rows by id.
        billList.setFilter(getQFilter());
        billList.setOrderBy("id");
        billList.refresh();
    }

    private QFilter getQFilter() {
        return new QFilter("canvas", "=", getCanvasId());
    }

    /**
     * 打开页面
     */
    private void openComparePage(Long pkId) {
        // Builds the show parameter shared by new and edit; the close callback makes
        // closedCallBack refresh the list when the tab closes.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_analysiscanvas_cmp");
        showParameter.setCloseCallBack(new CloseCallBack(this, ENTITY_CLOSE_CALLBACK));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        // A non-empty id opens that record in edit mode and also passes it as the "id" custom
        // parameter; null, as sent by btn_new, opens an empty add-new form.
        if (IDUtils.isNotEmptyLong(pkId)) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", pkId);
            showParameter.setCaption(ResManager.loadKDString("修改沙盘模拟比较方案", "AnalysisCanvasCompareListPlugin_5", "epm-eb-formplugin", new Object[0]));
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCaption(ResManager.loadKDString("新增沙盘模拟比较方案", "AnalysisCanvasCompareListPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
        // The canvas id is passed in both modes so the opened form knows which canvas the scheme
        // belongs to.
        showParameter.setCustomParam("canvasId", this.getCanvasId());
        this.getView().showForm(showParameter);
    }

    /**
     * 复制方案
     */
    private void copyData(Long id) {
        // The copy is made first; log, notification and refresh follow so the new row shows in the
        // list.
        AnalysisCanvasCompareService.getInstance().copy(id);
        // 打印日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("复制", "AnalysisCanvasCompareListPlugin_9", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘比较方案ID：%1$s已复制。", "AnalysisCanvasCompareListPlugin_10", "epm-eb-formplugin");
        this.writeLogWithEntityNumber("eb_analysiscanvas_cmp", null, "copy", opName, opDesc, new String[]{Convert.toStr(id)});
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalysisCanvasCompareListPlugin_11", "epm-eb-formplugin", new Object[0]));
        // 刷新列表
        this.refreshBillList();
    }

    /**
     * 需要选择一行
     * @param selectedRows
     */
    private void checkIsSelectOneDataModify(ListSelectedRowCollection selectedRows) {
        // size != 1 rejects both an empty selection and a multi-row selection.
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一个需要修改的方案。", "AnalysisCanvasCompareListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 需要选择一行
     * @param selectedRows
     */
    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        // Same one-row rule as the modify check, with a copy-specific message.
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一个需要复制的方案。", "AnalysisCanvasCompareListPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 需要选择数据
     * @param selectedRows
     */
    private void checkIsSelectData(ListSelectedRowCollection selectedRows) {
        // The id list is built only to test for emptiness; any selected row passes.
        List<Long> ids = (List)selectedRows.stream().map(v -> {
            return IDUtils.toLong(v.getPrimaryKeyValue().toString());
        }).collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择要删除的方案。", "AnalysisCanvasCompareListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    private Long getCanvasId() {
        // Cache first, parameter second: before afterCreateNewData has cached the id, the cache
        // holds nothing and the show parameter supplies it.
        Long canvasId = IDUtils.toLong(this.getPageCache().get("canvasId"));
        if (IDUtils.isEmptyLong(canvasId)) {
            canvasId = (Long)this.getView().getFormShowParameter().getCustomParam("canvasId");
        }
        return canvasId;
    }
}
