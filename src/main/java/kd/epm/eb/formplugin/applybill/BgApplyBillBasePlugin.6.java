package kd.epm.eb.formplugin.applybill;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

    protected final static Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
    protected String billType = null;

    /**
     * Every step only adds keys to one BillFieldStatus. Nothing touches the view until
     * handleFieldUpdate, so the set-up steps can run in any order without one overwriting
     * another's view changes.
     */
    private void updateFormStatus() {

        BillFieldStatus fieldStatus = new BillFieldStatus();
        LogHelper logHelper = new LogHelper(getBillNumber(), log);

        setEntryEntityStatus(fieldStatus);
        setFieldDefaultVisible(fieldStatus);
        logHelper.addInfoLog("setFieldDefaultVisible");

        setFieldStatus(fieldStatus);
        logHelper.addInfoLog("setFieldStatus");

        setColumnStatus(fieldStatus);
        logHelper.addInfoLog("setColumnStatus");

        setButtonStatus(fieldStatus);
        logHelper.addInfoLog("setButtonStatus");

        setCellsStatus(fieldStatus);
        logHelper.addInfoLog("setCellsStatus");

        setRowStatus(fieldStatus);
        logHelper.addInfoLog("setRowStatus");

        setOtherControlStatus(fieldStatus);
        logHelper.addInfoLog("setOtherControlStatus");

        checkNotCreator(fieldStatus);
        logHelper.addInfoLog("checkNotCreator");

        // This runs after every other collector so the lock can override what they set. It does
        // nothing in this class.
        setMutexLock(fieldStatus);

        // apply all collected visibility/enable states to the view at once
        handleFieldUpdate(fieldStatus);
        logHelper.addInfoLog("handleFieldUpdate");

        // The cached copy is written after the view update, so it holds every key collected by all
        // the steps above, including the mutex lock step.
        getPageCache().put("fieldStatus", SerializationUtils.toJsonString(fieldStatus));

    }

    /**
     * Subclass hook for the mutex lock state. It does nothing in this class.
     */
    protected void setMutexLock(BillFieldStatus fieldStatus) {

    }

    /**
     * Hide is applied before show and disable before enable, so a key present in both sets of a
     * pair ends up visible or enabled. Empty sets are skipped, so no call is made with an empty
     * key array.
     */
    protected void handleFieldUpdate(BillFieldStatus fieldStatus) {
        IFormView formView = this.getView();

        if (!fieldStatus.getHideKeys().isEmpty()) {
            formView.setVisible(false, fieldStatus.getHideKeys().toArray(new String[fieldStatus.getHideKeys().size()]));
        }

        if (!fieldStatus.getShowKeys().isEmpty()) {
            formView.setVisible(true, fieldStatus.getShowKeys().toArray(new String[fieldStatus.getShowKeys().size()]));

        }

        if (!fieldStatus.getDisableKeys().isEmpty()) {
            formView.setEnable(false, fieldStatus.getDisableKeys().toArray(new String[fieldStatus.getDisableKeys().size()]));

        }

        if (!fieldStatus.getEnableKeys().isEmpty()) {
            formView.setEnable(true, fieldStatus.getEnableKeys().toArray(new String[fieldStatus.getEnableKeys().size()]));

        }

        if (!fieldStatus.getColumnDisableKeys().isEmpty()) {
            // row index -1 disables the whole column
            formView.setEnable(false, -1, fieldStatus.getColumnDisableKeys().toArray(new String[fieldStatus.getColumnDisableKeys().size()]));
        }

        if (!fieldStatus.getDisableRowIndex().isEmpty()) {

            // Rows are locked per entry grid. A key with no matching grid control is skipped, and
            // an empty index list locks nothing but is still logged.
            fieldStatus.getDisableRowIndex().forEach((entryKey, rowIndexs) -> {
                if (!rowIndexs.isEmpty()) {
                    int[] indexs = CommonServiceHelper.changeIntArrays(rowIndexs);
                    EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
                    if (entryGrid != null) {
                        entryGrid.setRowLock(true, indexs);
                    }
                }

                log.info("indexs:" + rowIndexs);
            });

        }

    }

    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{
                "splitdata1",
                "splitdata2",
                "splitdata3",
                "splitdata14",
                "budgetorg",
                "remark", "splitorg",
                "srcbillnumber", "approvelevel",
                "rejectadjtime","rejectadjuser"
        });

    }

    protected void setOtherControlStatus(BillFieldStatus fieldStatus) {

        setCtrlStatusByBillStatus(fieldStatus);
        this.initSetRowRejectTxt();
        this.setPageEnableEditStatus(fieldStatus);

        setCtrlStatusByFormStatus(fieldStatus);
 
    }

    /**
     * The save-entity buttons are hidden in every mode. View mode adds the other hidden and
     * disabled keys below.
     */
    protected void setCtrlStatusByFormStatus(BillFieldStatus fieldStatus){
    	fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
    	
    	if (isView()) {
            // view mode: lock panels and entries, hide editing buttons
            fieldStatus.addDisableKeys(new String[]{"flexpanelap", "attachmentpanelap"});
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_entryentity);
            fieldStatus.addDisableKeys(ApplyBillConstant.entry_bizentryentity);
            fieldStatus.addHideKeys(new String[]{"save", "submit", "unsubmit", "export", "btn_viewappbill"});

            fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);

            fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
            fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
            fieldStatus.addHideKeys(new String[]{"newbizentry", "deletebizentry","btn_bizimport"});
            
        }
    }

    /**
     * Subclass hook for bill-status-based control state. It is empty here.
     */
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {
    }

    protected void setEntryEntityStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(ApplyBillConstant.tab_tabentryentity);

        CentralAppShowInfo centralAppShowInfo = this.getCentralAppShowInfo();
        // With no central approval info, all main entries are shown.
        if (centralAppShowInfo == null) {
            this.defaultShowEntry(fieldStatus);
            return;
        }
        String billType = getBillType();
        log.info("BgApplyBillBasePlugin:billtype:+" + billType + "\u663e\u793a\u9875\u7b7e\uff1a " + SerializationUtils.toJsonString(centralAppShowInfo));
        // Only the two audit bill types filter tabs by approval config. Every other type, and the
        // main bill, shows all main entries.
        if (!ApplyBillType.APPLYAUDIT.getNumber().equals(billType) && !ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)) {
            this.defaultShowEntry(fieldStatus);
            return;
        }
        if (centralAppShowInfo.isMainBill()) {
            this.defaultShowEntry(fieldStatus);
            log.info("BgApplyBillBasePlugin:\u4e3b\u5355\u8fdb\u5165");
            return;
        }
        List<ApproveBillConfig> approveBillConfigs = centralAppShowInfo.getApproveBillConfigs();

        Map<String, EntryTemplateConfig> stringEntryTemplateConfigMap = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

        // sub bill: show only the main entries whose template is part of the approval configs
        for (Map.Entry<String, EntryTemplateConfig> stringEntryTemplateConfigEntry : stringEntryTemplateConfigMap.entrySet()) {
            String entryKey = stringEntryTemplateConfigEntry.getKey();
            EntryTemplateConfig value = stringEntryTemplateConfigEntry.getValue();
            // An entry matches when any approval config has the same template id. Its tab key is
            // "tab" plus the entry key, so entry "entryentity1" shows tab "tabentryentity1".
            // Entries that don't match keep the hidden state set at the start of this method.
            List<ApproveBillConfig> finds = approveBillConfigs.stream().filter(s -> s.getTemplateId().equals(value.getTemplateID())).collect(Collectors.toList());
            if (finds != null && !finds.isEmpty()) {
                if (this.isMainEntry(entryKey)) {
                    log.info("BgApplyBillBasePlugin:defaultShowEntry:\u5b50\u5355\u663e\u793a\u9875\u7b7etab" + entryKey);
                    fieldStatus.addShowKeys(new String[]{"tab" + entryKey});
                }
            }
        }
    }

    private void defaultShowEntry(BillFieldStatus fieldStatus) {
        this.getEntryInfoFromFormParam().getEntryTemplateConfig().keySet().forEach(entryKey -> {
            if (isMainEntry(entryKey)) {
                log.info("BgApplyBillBasePlugin:defaultShowEntry:\u663e\u793a\u9875\u7b7etab" + entryKey);
                fieldStatus.addShowKeys(new String[]{"tab" + entryKey});
                if (!this.isHasEntityData(entryKey)) {
                    fieldStatus.addHideKeys(new String[]{"tab" + entryKey});
                }
            }
        });
    }

    /**
     * Only APPLYAUDIT bills check the entry for rows. For any other bill type the entry counts as
     * having data, so its tab is never added to the hide set here.
     */
    private boolean isHasEntityData(String entryKey) {
        if (!this.getBillType().equals(ApplyBillType.APPLYAUDIT.getNumber())) {
            return true;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        if (entryEntity.size() > 0) {
            return true;
        }
        return false;
    }

    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{
                            "btn_datainit", "savesplit", "btn_c_view", "statistics",
                            "newbizentry", "deletebizentry","btn_bizimport", "showsubtotal", "hidesubtotal" });

        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment);

        setRejectItemHide(fieldStatus);
        setImportButtonHide(fieldStatus);
        setRejectDisable(fieldStatus);
        setMemberShowInfoBtnStatus(fieldStatus);
        setWorkFlowBtnShow(fieldStatus);
    }

    private void setWorkFlowBtnShow(BillFieldStatus fieldStatus) {

        if (isFromApproveList()) {
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            String entityId = parentView.getEntityId();
            IFormView grandparentView = parentView.getParentView();
            if (grandparentView == null){
                return;
            }
            String grandparentViewEntityId = grandparentView.getEntityId();
            // the workflow approval page may be the parent or the grandparent view
            if ("wf_approvalpage_bac".equals(entityId)) {
                this.setBtnStatus(parentView);
            }
            if ("wf_approvalpage_bac".equals(grandparentViewEntityId)) {
                this.setBtnStatus(grandparentView);
            }

            // Workflow transfer buttons are shown only when the parent or grandparent is the
            // approval page.
            if (!"wf_approvalpage_bac".equals(entityId) && !"wf_approvalpage_bac".equals(grandparentViewEntityId)) {
                fieldStatus.addHideKeys(new String[]{"btn_circulation", "btn_transfer", "btn_coordinate", "btn_allowaddsign"});
            }
        } else {
            fieldStatus.addHideKeys(new String[]{"btn_circulation", "btn_transfer", "btn_coordinate", "btn_allowaddsign"});
            String billType = this.getBillType();
            if (ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.COLLECYAUDIT.getNumber().equals(billType)) {
                // Save is hidden while the central approval bill with this id is in the auditing
                // status.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_centralappbill", "billstatus", new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
                if (AppBillStatusEnum.AUDITING.getNumber().equals(dynamicObject.get("billstatus")) ) {
                    fieldStatus.addHideKeys(new String[]{"save"});
                }
            }
        }
    }

    /**
     * This sets visibility on this view directly rather than through fieldStatus, so it takes
     * effect at once. The "control" custom param is a JSON string. When it is absent the map stays
     * empty and the circulation button is hidden.
     */
    protected void setBtnStatus(IFormView view) {

        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Map<String, Object> control = new HashMap<>(16);
        if (customParams.get("control") != null) {
            control = SerializationUtils.fromJsonString((String) customParams.get("control"), Map.class);
        }
        // A missing cache value parses as false, so the coordinate button is hidden unless the
        // approval page stored "true".
        Boolean btncoordinate = Boolean.parseBoolean(view.getPageCache().get("btncoordinate"));
        this.getView().setVisible(btncoordinate, new String[]{"btn_coordinate"});
        Object circulate = control.get("circulate");
        Boolean isCirculate = circulate != null && Boolean.parseBoolean((String) circulate);
        this.getView().setVisible(isCirculate, new String[]{"btn_circulation"});
        hideToolBarItems(view);
    }

    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{"changemembershow0", "changemembershow1", "changemembershow2"});
    }

    /**
     * Viewing the reject log is enabled only when at least one reject log exists for this bill
     * number.
     */
    private void setRejectDisable(BillFieldStatus fieldStatus) {
        List<RejectLog> rejectLogs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber());
        if (CollectionUtils.isEmpty(rejectLogs)) {
            fieldStatus.addDisableKeys(new String[]{"viewrejectlog"});
        } else {
            fieldStatus.addEnableKeys(new String[]{"viewrejectlog"});
        }
    }

    /**
     * Only the VIEW operation status counts as view mode. Edit and add do not.
     */
    private boolean isView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        return status == OperationStatus.VIEW;
    }

    /**
     * Billstatus "C" is treated as submitted. A null value is not.
     */
    protected boolean isSubmited() {
        String billstatus = (String) this.getValue("billstatus", null);
        return "C".equals(billstatus);
    }

    private void setImportButtonHide(BillFieldStatus fieldStatus) {
        if (!isApplyBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        }
    }

    /**
     * The view-reject button is always hidden. Reject-row buttons stay visible only on apply-audit
     * and collect-audit bills.
     */
    private void setRejectItemHide(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{"btn_viewreject"});
        if (!this.isApplyAuditBill() && !isCollectAuditBill()) {
            fieldStatus.addHideKeys(ApplyBillConstant.btns_rejectrow);
        }
    }

    protected void setCellsStatus(BillFieldStatus fieldStatus) {

        this.lockEntryCells();
    }

    /**
     * Subclass hook for row locking through the disable-row index. It is empty here.
     */
    protected void setRowStatus(BillFieldStatus fieldStatus) {

    }

    /**
     * This builds a map from each monitored column key to the columns it updates, and caches both
     * the map and its key list.
     */
    private void addColumnRefListener(BgApplyENtryInfo bgApplyENtryInfo) {

        Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();

        Map<String, List<BaseColumn>> entryconfiginfo = new HashMap<>(16);
        Map<String, List<String>> rowDimonMap = new HashMap<>(16);
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            entryconfiginfo.put(entry.getKey(), entry.getValue().getEntryColumns());

            entry.getValue().getRowDimisionAutoUpdateColumnKeys().keySet();
            Map<String, List<String>> rowDimisionAutoUpdateColumnKeys = entry.getValue().getRowDimisionAutoUpdateColumnKeys();

            // keys joined by "|" map the same columns to each of their parts
            for (Map.Entry<String, List<String>> stringListEntry : rowDimisionAutoUpdateColumnKeys.entrySet()) {
                String key = stringListEntry.getKey();
                List<String> value = stringListEntry.getValue();
                if (key.contains("|")) {
                    String[] split = key.split("\\|");
                    for (String s1 : split) {
                        List<String> strings1 = rowDimonMap.computeIfAbsent(s1, x -> new ArrayList<>(16));
                        strings1.addAll(value);
                    }
                } else {
                    List<String> strings1 = rowDimonMap.computeIfAbsent(key, x -> new ArrayList<>(16));
                    strings1.addAll(value);
                }
            }
        }

        Map<String, List<String>> updateColumnKeyMap = this.getNeedUpdatedColumnKeys(entryconfiginfo);
        List<Map<String, List<String>>> allmaps = new ArrayList<>(16);
        allmaps.add(updateColumnKeyMap);
        allmaps.add(rowDimonMap);
        // When both maps hold the same key their lists are concatenated. The list taken from the
        // first map is extended in place.
        updateColumnKeyMap = allmaps.stream().flatMap(m -> m.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
            a.addAll(b);
            return a;
        }));

        Iterator<String> iterator = updateColumnKeyMap.keySet().iterator();
        List<String> monitorColumnKeyList = new ArrayList<>(16);

        while (iterator.hasNext()) {
            String key = iterator.next();
            monitorColumnKeyList.add(key);
        }
        // cache the monitored columns and the columns they update
        getPageCache().put("monitorColumnKeyList", SerializationUtils.toJsonString(monitorColumnKeyList));
        getPageCache().put("updateColumnKeyMap", SerializationUtils.toJsonString(updateColumnKeyMap));
    }

    /**
     * A rejected row has every main column disabled. Any other row only re-enables the first
     * column whose key starts with the reject status prefix, and leaves the rest as they are.
     */
    protected void lockRejectRow(List<BaseColumn> mainColumn, int rowNum, String rejectStatusTxt) {
        List<String> keys = mainColumn.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        if (RejectStatusEnum.reject.getDesc().equals(rejectStatusTxt)) {
            getView().setEnable(Boolean.FALSE, rowNum, keys.toArray(new String[keys.size()]));
        } else {
            Optional<String> opt = keys.stream().filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
            opt.ifPresent(colKey -> getView().setEnable(Boolean.TRUE, rowNum, new String[]{colKey}));
        }
    }

    /**
     * Fixed row layout: index 0 is the row id, 1 the bill type, 2 the bill number and 3 the data
     * type.
     */
    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType, String billNumber, String dataType) {
        rowVal[0] = rowId;

        rowVal[1] = billType;

        rowVal[2] = billNumber;

        rowVal[3] = dataType;

    }

    /**
     * Indexes 6 and 7, modifier and modify time, are always overwritten. Indexes 4 and 5, creator
     * and create time, are filled only when still null, so existing values survive an update.
     */
    protected void updateModifInfo(List<Object[]> rows, Long userId, Timestamp now) {
        rows.forEach(row -> {
            row[6] = userId;
            row[7] = now;

            if (row[4] == null) {
                row[4] = userId;
            }

            if (row[5] == null) {
                row[5] = now;
            }


        });
    }

    /**
     * Defaults fill only null values, and only for columns found in columnIndex. The fixed slots 0
     * to 3 are written last, so they replace any default that landed at those indexes.
     */
    protected void setDefaultColumnVal(Object[] rowVal, Long rowId, String billType, String billNumber, String dataType, List<BaseColumn> mainColumn, Map<String, Integer> columnIndex) {
        Object val;
        for (BaseColumn column : mainColumn) {
            if (columnIndex.containsKey(column.getKey())) {
                int index = columnIndex.get(column.getKey());

                val = rowVal[index];
                if (val == null) {
                    val = this.setDefaultData(val, column);

                    rowVal[index] = val;
                }
            }
        }
        setDefaultColumnVal(rowVal, rowId, billType, billNumber, dataType);
    }

    /**
     * Subclass hook for filling reject text on rows before edit state is set.
     */
    protected void initSetRowRejectTxt() {

    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    /**
     * The model id comes from the "model" field first, then from the "modelId" custom param. If
     * both are missing, a business exception is thrown.
     */
    @Override
    public Long getModelId() {
        Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            if (modelId == null) {
                throw new KDBizException(ResManager.loadKDString("\u83b7\u53d6\u4f53\u7cfb\u4fe1\u606f\u5931\u8d25\u3002", "BgApplyBillPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
        }
        return modelId;
    }

    /**
     * When opened from a workflow page, the parent's panel is hidden and the change is pushed to
     * the parent view. Every entry from the merged config is registered as a custom control and
     * bound to this plugin's data listener.
     */
    @Override
    public void initialize() {
        super.initialize();
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && this.isFromApproveList()){

            parentView.setVisible(false,new String[] {"flexpanelap6"});
            getView().sendFormAction(parentView);

        }

        BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();

        Map<String, EntryTemplateConfig> entryconfiginfo = bgApplyENtryInfo.mergeAllEntryConfig();

        for (String entrynumber : entryconfiginfo.keySet()) {
            getView().addCustomControls(new String[]{entrynumber});
            EntryGrid grid = (EntryGrid) getView().getControl(entrynumber);
            grid.addDataBindListener(this);
        }
    }

    /**
     * The bill counts as opened from approval when the parent's or grandparent's entity id starts
     * with "wf". Without a parent this is always false.
     */
    protected boolean isFromApproveList() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return false;
        }
        // workflow pages have entity ids starting with "wf"
        String entityId = parentView.getEntityId();

        IFormView grandparentView = parentView.getParentView();
        if (grandparentView == null){
            return entityId.startsWith("wf");
        }
        String grandparentViewEntityId = grandparentView.getEntityId();
        return grandparentViewEntityId.startsWith("wf") || entityId.startsWith("wf");

    }


}
