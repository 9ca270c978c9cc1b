/*
 * Shows the RPA sheet mappings of one integration as a list, filtered by the integrationId show
 * parameter and sorted by seqnum. Every toolbar click first passes checkIsSelectData (the
 * integration still exists and rows are selected where needed) and checkRpaIntegrationStatus (an
 * enabled integration blocks editing actions). The click then opens the sheet-mapping modal, opens
 * a cell-mapping tab, switches effect status, refreshes, or asks to confirm a delete. Deletion
 * runs only in confirmCallBack after the user answers Yes. The model id is stored in the page
 * cache when the page is created and read back by getModelId when opening child forms.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rpa.JoinCheerExcelService;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationAttachmentDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * RPA表格映射列表界面
 */
public class RpaSheetMappingListPlugin extends AbstractListPlugin {
    private static final String BTN_MAPPING = "btn_mapping";
    private static final String BTN_CELLMAPPING = "btn_cellmapping";
    private static final String BTN_BATCHMAPPING = "btn_batchmapping";
    private static final String BTN_ENABLE="btn_enable";
    private static final String BTN_DISENABLE="btn_disenable";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "close";
    private static final String BTN_DELETE = "btn_delete";
    private static final String SHEET_NAMES = "sheetNames";
    /**
     * Action ids that closedCallBack compares against; only the sheet-mapping one causes a
     * refresh.
     */
    private static final String CLOSE_SHEET_MAPPING_CALLBACK = "close_sheet_mapping_callback";
    private static final String CLOSE_CELL_MAPPING_CALLBACK = "close_cell_mapping_callback";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("KEY_MODEL_ID");
        // Kept in the page cache so that getModelId can read it on later requests.
        this.getPageCache().put("model", String.valueOf(modelId));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    /**
     * Selection is cleared before reloading so that ids from the old selection are not carried
     * over; filter and order match setFilter.
     */
    private void refreshBillList() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.setFilter(getFilter());
        billList.setOrderBy("seqnum");
        billList.refresh();
    }

    private QFilter getFilter(){
        Long rpaIntegrationId = getRpaIntegrationId();
        return new QFilter("rpainte","=",rpaIntegrationId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added on every list load, so only the mappings of this integration ever appear.
        e.getQFilters().add(getFilter());
        e.setOrderBy("seqnum");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        final ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
        // Both guards throw KDBizException to abort the click; checkRpaIntegrationStatus returns
        // false only when the integration status is not found, and then the list is just
        // refreshed.
        checkIsSelectData(itemKey, selectedRows);
        if(!checkRpaIntegrationStatus(itemKey)){
            refreshBillList();
            return;
        }
        // Primary keys are turned into Long through their string form; the list is empty for
        // actions that allow no selection.
        final List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        switch(itemKey){
            case BTN_MAPPING:
                openSheetMapping();
                break;
            case BTN_CELLMAPPING:
                // Cell mapping needs exactly one row; an empty selection was already rejected by
                // checkIsSelectData, so ids.get(0) exists here.
                if(ids.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","RpaSheetMappingListPlugin_4", "epm-eb-formplugin"));
                    return;
                }
                openCellMapping(ids.get(0));
                break;
            case BTN_ENABLE:
            case BTN_DISENABLE:
                // Enable and disable share one branch; for example, btn_disenable maps to
                // NONEFFECTIVE before changeEnable runs.
                RpaConstants.EffectStatus status = BTN_ENABLE.equals(itemKey) ? RpaConstants.EffectStatus.EFFECTIVE
                        : RpaConstants.EffectStatus.NONEFFECTIVE;
                changeEnable(ids, status);
                refreshBillList();
                break;
            case BTN_REFRESH:
                refreshBillList();
                break;
            case BTN_DELETE:
                DynamicObjectCollection dynamicObjects = RpaIntegrationSheetDao.getInstance().queryStatus(ids);
                // Deletion is refused if any selected row's effectstatus equals the ENABLE value,
                // or if an RPA robot references the rows. Only then is the confirm dialog shown;
                // the delete itself happens in confirmCallBack under "confirm_del".
                if(dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.ENABLE.getValue().equals(dynamicObject.getString("effectstatus")))){
                    throw new KDBizException(ResManager.loadKDString("映射已生效，不允许删除。",
                            "RpaSheetMappingListPlugin_19", "epm-eb-formplugin"));
                }
                if(RpaIntegrationSheetDao.getInstance().queryTemplateRef(getRpaIntegrationId(), ids)){
                    throw new KDBizException(ResManager.loadKDString("存在数据被RPA机器人引用，无法删除。",
                            "RpaSheetMappingListPlugin_18","epm-eb-formplugin"));
                }
                this.getView().showConfirm(ResManager.loadKDString("确定删除所选记录？", "RpaSheetMappingListPlugin_9",
                        "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_del", this));
                break;
            default:

        }
    }

    /**
     * 弹框关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent ccbe) {
        super.closedCallBack(ccbe);
        // Closing the cell-mapping tab does not refresh the list.
        if(CLOSE_SHEET_MAPPING_CALLBACK.equals(ccbe.getActionId())){
            refreshBillList();
        }
    }

    /**
     * 确定回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        int result = mbce.getResult().getValue();
        // Ids are read again from the selection at confirm time rather than reused from itemClick.
        // The list refreshes after any Yes answer with a non-empty selection.
        if (MessageBoxResult.Yes.getValue() == result) {
            final ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
            List<Long> selectedIds = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(selectedIds)) {
                return;
            }
            if ("confirm_del".equals(callBackId)) {
                deleteRpaIntegrationSheet(selectedIds);
            }
            refreshBillList();
        }
    }

    /**
     * Loads the sheet mapping, checks that its template model can be built, and then opens the
     * cell-mapping form in a new main tab.
     */
    private void openCellMapping(Long id){
        //获取sheet映射详情
        DynamicObject sheetMapping = RpaIntegrationSheetDao.getInstance().loadSingle(id);
        if(null == sheetMapping){
            throw new KDBizException(ResManager.loadKDString("该条记录已不存在，请刷新页面。", "RpaSheetMappingListPlugin_21", "epm-eb-formplugin"));
        }
        long templateId = sheetMapping.getLong("template_id");
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        if (pair == null || pair.getLeft() == null){
            throw new KDBizException(ResManager.loadKDString("报表模板不存在，请检查。", "RpaSheetMappingListPlugin_22", "epm-eb-formplugin"));
        }

        // The page id is built from this list's page id and the mapping id, for example page "p1"
        // and id 5 give "eb_rpa_cellmapping_p1_5". The same mapping from the same list always gets
        // the same id.
        String pageId = "eb_rpa_cellmapping_" + this.getView().getPageId() + "_" + id;

        //打开单元格映射界面
        String sheetName=sheetMapping.getString("sheetname");
        String pageTitle = ResManager.loadResFormat("单元格映射-%1", "RpaSheetMappingListPlugin_25", "epm-eb-formplugin", new Object[]{sheetName});
        boolean isZipExport = RpaIntegrationDao.getInstance().queryIsZipExport(getRpaIntegrationId());
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CELL_MAPPING_CALLBACK);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("eb_rpa_cellmapping");
        formShowParameter.setCaption(pageTitle);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("integrationId", getRpaIntegrationId());
        formShowParameter.setCustomParam("sheetMappingId", id);
        // The flag is passed as a string, "true" or "false".
        formShowParameter.setCustomParam("isZipExport", String.valueOf(isZipExport));
        formShowParameter.setCustomParam("sheetName", sheetName);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Reads the sheet names from the integration's Excel attachment and opens the modal edit form.
     * It supplies the integrationId, sheetNames, bizmodel and KEY_MODEL_ID parameters that
     * RpaIntegrationSheetEditPlugin reads; bizmodel is forwarded from this list's own parameters.
     */
    private void openSheetMapping(){
        Long integrationId = getRpaIntegrationId();
        String fileUrl = RpaIntegrationAttachmentDao.getInstance().getExcelFileUrl(integrationId);
        List<String> sheetNames = JoinCheerExcelService.getInstance().getSheetNameList(fileUrl);
        boolean isZipExport = RpaIntegrationDao.getInstance().queryIsZipExport(integrationId);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_SHEET_MAPPING_CALLBACK);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("eb_rpa_sheetmapping_edit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("integrationId", integrationId);
        formShowParameter.setCustomParam(SHEET_NAMES, sheetNames);
        formShowParameter.setCustomParam("isZipExport", String.valueOf(isZipExport));
        formShowParameter.setCustomParam("bizmodel",this.getView().getFormShowParameter().getCustomParam("bizmodel"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }

    private void deleteRpaIntegrationSheet(List<Long> ids){
        RpaIntegrationSheetDao.getInstance().delete(ids);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "RpaSheetMappingListPlugin_23", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA表格映射ID“%1$s”已删除。","RpaSheetMappingListPlugin_24", "epm-eb-formplugin");
        // The ids list's string form is converted into the arguments for the %1$s placeholder of
        // the log text.
        writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(),null,"delete",opName,opDesc, ObjUtils.getStringArray(ids.toString()));
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaSheetMappingListPlugin_20", "epm-eb-formplugin"));
    }

    private void changeEnable(List<Long> ids,RpaConstants.EffectStatus status){
        // A false result means not every row could be updated, and the user is told that unmapped
        // rows cannot be made effective. On success both branches show the same message; they
        // differ only in the operation name and the "enable"/"disable" log key.
        boolean isAllSuccess = RpaIntegrationSheetDao.getInstance().updateEffectStatus(ids,status);
        if (isAllSuccess) {
            if (RpaConstants.EffectStatus.EFFECTIVE == status) {
                String opDescString=ResManager.loadKDString("生效状态修改成功。", "RpaSheetMappingListPlugin_11", "epm-eb-formplugin");
                MultiLangEnumBridge opName = new MultiLangEnumBridge("生效", "RpaSheetMappingListPlugin_16", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("生效状态修改成功。","RpaSheetMappingListPlugin_11", "epm-eb-formplugin");
                writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(),null,"enable",opName,opDesc,null);
                getView().showSuccessNotification(opDescString);
            } else {
                String opDescString=ResManager.loadKDString("生效状态修改成功。", "RpaSheetMappingListPlugin_11", "epm-eb-formplugin");
                MultiLangEnumBridge opName = new MultiLangEnumBridge("失效", "RpaSheetMappingListPlugin_17", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("生效状态修改成功。","RpaSheetMappingListPlugin_11", "epm-eb-formplugin");
                writeLogWithEntityNumber(getView().getModel().getDataEntityType().getName(),null,"disable",opName,opDesc,null);
                getView().showSuccessNotification(opDescString);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("未映射的数据不允许修改为生效状态。", "RpaSheetMappingListPlugin_14", "epm-eb-formplugin"));
        }
    }
    private void checkIsSelectData(String itemKey, ListSelectedRowCollection selectedRows) {
        // Close skips the existence check; for every other button a deleted integration stops the
        // action.
        if (!BTN_CLOSE.equals(itemKey) && !RpaIntegrationDao.getInstance().checkRpaIntegrationExisted(getRpaIntegrationId())) {
            throw new KDBizException(ResManager.loadKDString("表格映射的RPA集成方案已删除，请退出。",
                    "RpaSheetMappingListPlugin_5", "epm-eb-formplugin"));
        }
        // A selection is required for every action except mapping, refresh and close.
        if (selectedRows.isEmpty() && !BTN_MAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey)  && !BTN_CLOSE.equals(itemKey)) {
            throw new KDBizException(ResManager.loadKDString("请选择要操作的行。","RpaSheetMappingListPlugin_3", "epm-eb-formplugin"));
        }
    }

    private boolean checkRpaIntegrationStatus(String itemKey){
        RpaConstants.Status status = RpaIntegrationDao.getInstance().queryRpaIntegrationStatus(getRpaIntegrationId());
        if (status == null) {
            return false;
        }
        // For example, when the integration is ENABLE, btn_delete throws here while btn_refresh
        // passes.
        if (status == RpaConstants.Status.ENABLE && !BTN_CELLMAPPING.equals(itemKey) && !BTN_REFRESH.equals(itemKey)  && !BTN_CLOSE.equals(itemKey)) {
            throw new KDBizException(ResManager.loadKDString("方案已启用，请禁用后重试。",
                    "RpaSheetMappingListPlugin_2", "epm-eb-formplugin"));
        }
        return true;
    }

    private Long getRpaIntegrationId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("integrationId"));
    }

    @Override
    public Long getModelId() {
        // Read from the page cache filled in afterCreateNewData rather than from the show
        // parameter.
        return IDUtils.toLong(this.getPageCache().get("model"));
    }
}
