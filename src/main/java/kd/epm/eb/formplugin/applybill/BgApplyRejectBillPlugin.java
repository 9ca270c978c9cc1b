/*
 * Drives a form for handling a rejected apply bill: it fills the main entry from this bill's
 * stored reject-log rows, writes the edited rows back into those logs on save and marks them
 * handled. getBillDataFromDB reads each reject log detail whose template matches an entry,
 * preferring the edited row JSON over the original. parseModifyRowData turns each stored list of
 * single-key maps into a row array laid out by the entry's column index. On save,
 * beforeFinishSaveData records adjustments against the show info and then calls
 * handleRejectSubmit, which updates the logs and stamps the reject adjust fields. After a
 * successful submit, afterDoOperation asks the reject service to message approve users.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgApplyRejectBillPlugin extends BgApplyAuditBillPlugin implements IApAuditBill {

    /**
     * Entry whose template config gives the template ID for the show info, and the column list and
     * index used to rebuild stored reject rows; handleRejectSubmit and saveRejectLog name the same
     * entry by its literal key.
     */
    private static final String ENTRY_ENTITY_NAME = "entryentity1";

    @Override
    protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {
        super.replaceMeasureFromOlap(dataFromDB, bgApplyENtryInfo);
    }

    /**
     * Left empty, so no extra columns are added to the audit columns context for this bill.
     */
    @Override
    public void addAuditCustomColumn(ColumnsContext columnsContext) {

    }

    /**
     * Returns null when auditpath is empty. Otherwise it parses that JSON into a show info and
     * loads this model's central approval bill by the stored bill number, or by srcbillnumber when
     * the stored one is empty. ShowInfoCreateUtil then builds a fresh show info with write
     * permission over the stored current plans and the entry's template. Each call repeats the
     * parse and the load.
     */
    @Override
    public CentralAppShowInfo getCentralAppShowInfo() {
        Object auditpath = this.getModel().getValue("auditpath");
        if (auditpath == null || StringUtils.isEmpty(auditpath.toString())) {
            return null;
        }
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(ENTRY_ENTITY_NAME);
        // Stays 0 when entryentity1 has no template config, and that 0 is still placed in the
        // template set.
        long templateID = 0L;
        if (entryTemplateConfig1 != null) {
            templateID = entryTemplateConfig1.getTemplateID();
        }
        Set<Long> templateIds = new HashSet<>(16);
        templateIds.add(templateID);
        CentralAppShowInfo centralAppShowInfo = (CentralAppShowInfo) SerializationUtils.fromJsonString(auditpath.toString(), CentralAppShowInfo.class);
        QFilter filter = new QFilter("model", "=", this.getModelId());
        String billNo = centralAppShowInfo.getBillNo();
        filter.and("billno", "=", StringUtils.isEmpty(billNo) ? this.getSrcBillNumber() : billNo);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill", filter.toArray());

        ApproveBill approveBill =  ApproveBillUtil.getInstance().createApproveBill(dynamicObject);
        // Logs the bill, the parsed show info and the template set under applyrejectshowinfo keys,
        // then the built result.
        addLog("applyrejectshowinfo:createShowInfo：approveBill",approveBill);
        addLog("applyrejectshowinfo:createShowInfo：centralAppShowInfo",centralAppShowInfo);
        addLog("applyrejectshowinfo:createShowInfo：templateIds",templateIds);
        CentralAppShowInfo showInfo = ShowInfoCreateUtil.getInstance().createShowInfo(approveBill,centralAppShowInfo.getCurPlans(),templateIds,DimMembPermType.WRITE);
        addLog("applyrejectshowinfo",showInfo);
        // The rebuilt show info is set to auditing status, and the reject approve bill number,
        // reject node name and member level are taken from the stored JSON rather than from the
        // rebuilt object.
        showInfo.setStatus(AppBillStatusEnum.AUDITING.getNumber());
        showInfo.setRejectapprovebillno(centralAppShowInfo.getRejectapprovebillno());
        showInfo.setRejectNodeName(centralAppShowInfo.getRejectNodeName());
        showInfo.setAppDimMemLevel(centralAppShowInfo.getAppDimMemLevel());
        return showInfo;
    }

    @Override
    public void setAuditTypeBillBaseInfo() {

    }

    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        super.setFieldStatus(fieldStatus);
        fieldStatus.addHideKeys("applydate", "proposer", "auditor", "auditdate");
        fieldStatus.addShowKeys("approvelevel", "rejectadjtime", "rejectadjuser","srcbillnumber");
        fieldStatus.addDisableKeys("srcbillnumber","attachmentpanelap");

    }

    /**
     * Maps the report bill numbers in the show info to this model's apply bill IDs; the result
     * feeds the detail-entry branch of getBillDataFromDB.
     */
    private Set<Long> getApplyBillIdFromSrcBill() {
        Set<Long> result = new HashSet<>(16);
        // Reads the report bill numbers from the audit path's show info; without an audit path
        // (no show info) the result is an empty set.
        CentralAppShowInfo centralAppShowInfo = this.getCentralAppShowInfo();
        if (centralAppShowInfo == null) {
            return result;
        }
        Set<String> reportBillNos = centralAppShowInfo.getReportBillNos();
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter.and("billnumber", "in", reportBillNos);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_bgapplybill", "id", filter.toArray());
        if (dynamicObjects == null){
            return result;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    @Override
    protected List<Map<String, Object>> setAttachments() {
        return new ArrayList<>(16);
    }

    /**
     * Builds row data per entry key. Detail entries, whose keys start with bizentryentity, are
     * read from an apply bill found through the source bill. Every other entry gets one row per
     * detail of each reject log whose template ID equals the entry's template ID. An entry with no
     * matching logs still ends up with an empty list.
     */
    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {

        Map<String, List<Object[]>> result = new HashMap<>(16);
        Map<String, List<Object[]>> rs = new HashMap<>(16);
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        // Loaded once for this bill's number and reused for every entry.
        List<RejectLog> rejectLogs = getRejectLogs();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityname = templateConfigEntry.getKey();
            EntryTemplateConfig entryValue = templateConfigEntry.getValue();
            List<BaseColumn> entryColumns = entryValue.getEntryColumns();
            String entryTable = entryValue.getEntryTable();
            //明细单的时候特殊处理
            if (entityname.startsWith("bizentryentity")){
                // Takes the first apply bill ID, in set iteration order, whose entry table returns
                // rows for these columns; IDs after it are not read.
                Set<Long> applyBillIdFromSrcBill = getApplyBillIdFromSrcBill();
                for (Long aLong : applyBillIdFromSrcBill) {
                    List<Object[]> entityData = ApplyTemplateUtils.getEntityData(entryTable,aLong,entryColumns);
                    if (CollectionUtils.isEmpty(entityData)){
                        continue;
                    }
                    rs.put(entityname,entityData);
                    break;
                }
                continue;
            }
            long configTemplateId = entryValue.getTemplateID();
            List<Object[]> objects = result.computeIfAbsent(entityname, t -> new ArrayList<>(16));
            for (RejectLog rejectLog : rejectLogs) {
                Long templateId = rejectLog.getTemplateId();
                if (!templateId.equals(configTemplateId)){
                    continue;
                }
                List<RejectLogDetail> rejectLogDetails = rejectLog.getRejectLogDetails();
                for (RejectLogDetail rejectLogDetail : rejectLogDetails) {
                    String fmodifyrowdatajsonnew = rejectLogDetail.getFmodifyrowdatajsonnew();
                    String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
                    // Prefers the edited row JSON written by saveRejectLog and falls back to the
                    // row as originally rejected; a detail with neither is skipped.
                    if (StringUtils.isEmpty(fmodifyrowdatajsonnew)){
                        fmodifyrowdatajsonnew = fmodifyrowdatajson;
                    }
                    if (StringUtils.isEmpty(fmodifyrowdatajsonnew)){
                        continue;
                    }
                    List<Object> rowData = (List<Object>) SerializationUtils.fromJsonString(fmodifyrowdatajsonnew, List.class);
                    // Every row is rebuilt against entryentity1's columns, whichever entry it is
                    // added to.
                    objects.add(parseModifyRowData(rowData));
                }
            }
        }

        // Copies the accumulated lists into the returned map, which already holds any detail
        // entries placed there directly.
        for (Map.Entry<String, List<Object[]>> entry : result.entrySet()) {
            rs.put(entry.getKey(),new ArrayList<>(entry.getValue()));
        }
        return rs;
    }

    /**
     * Turns one stored row into an array laid out by entryentity1's column index. A single-key map
     * element {columnKey: value} goes to that column's position, and any other element keeps its
     * list position. Columns of the entry that the row lacks are appended with a default, so a row
     * stored without some column still carries a value for it.
     */
    private Object[] parseModifyRowData(List<Object> rowDataList) {
        List<BaseColumn> baseColumns = getBaseColumns(ENTRY_ENTITY_NAME);
        List<String> newColKeys = baseColumns.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        Set<String> bigDecimalKeys = RejectBillService.getInstance().getBigDecimalKeys(baseColumns);
        Map<String, Integer> columnIndexMap = getColumnIndexMap(ENTRY_ENTITY_NAME);
        List<Object> rebuildRowDataList = new ArrayList<>(16);
        rebuildRowDataList.addAll(rowDataList);
        // Each map names a column present in the row, which removes it from the missing list;
        // plan-detail and subtotal-status keys are dropped from that list too, but only when the
        // row holds at least one map.
        for (Object data : rowDataList) {
            if (!(data instanceof Map)) {
                continue;
            }
            Map<String, Object> dataMap = (Map<String, Object>) data;
            String key = dataMap.keySet().iterator().next();
            newColKeys.remove(key);
            newColKeys.removeIf(t -> t.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL));
            newColKeys.removeIf(t -> t.startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS));
        }
        //将剩余的列插入到rebuildRowDataList
        if (CollectionUtils.isNotEmpty(newColKeys)) {
            // Example: if the entry has columns a, b and c and the row holds maps for a and c, a
            // map for b is appended holding 0L when b is a decimal column, or an empty string
            // otherwise.
            for (String newColKey : newColKeys) {
                Map<String, Object> map = new HashMap<>(16);
                for (BaseColumn baseColumn : baseColumns) {
                    if (StringUtils.equals(baseColumn.getKey(), newColKey)) {
                        if (RejectBillService.getInstance().isBigDecimalCol(baseColumn)) {
                            map.put(newColKey, 0L);
                        } else {
                            map.put(newColKey, "");
                        }
                        rebuildRowDataList.add(map);
                        break;
                    }
                }
            }
        }
        // The array is sized by the element count, so every column index the maps resolve to must
        // be smaller than that count.
        Object[] newResultData = new Object[rebuildRowDataList.size()];
        for (int i = 0; i < rebuildRowDataList.size(); i++) {
            Object data = rebuildRowDataList.get(i);
            if (!(data instanceof Map)) {
                newResultData[i] = data;
            } else {
                Map<String, Object> dataMap = (Map<String, Object>) data;
                String key = dataMap.keySet().iterator().next();
                Object value = dataMap.values().iterator().next();
                Integer integer = columnIndexMap.get(key);
                // Any plan-detail key, whatever its suffix, is written to the position of the
                // plan-detail key ending in 1.
                if (key.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)){
                    integer = columnIndexMap.get(ApplyTemplateUtils.FIELD_BUSPLANDETAIL + 1);
                }

                // Subtotal-status values are dropped and never written into the array.
                if (!key.startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS)) {
                    if (!bigDecimalKeys.contains(key)) {
                        newResultData[integer] = value;
                    } else {
                        if (value == null || StringUtils.isEmpty(value.toString())) {
                            newResultData[integer] = value;
                        } else {
                            BigDecimal bigDecimal = RejectBillService.getInstance().changeValueToBigDecimal(baseColumns, key, value);
                            // A decimal value that the reject service converts to a positive
                            // number is stored as that BigDecimal; one converting to zero or less,
                            // such as an appended 0L, keeps its original object, as do null and
                            // empty values.
                            if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                                newResultData[integer] = bigDecimal;
                            } else {
                                newResultData[integer] = value;
                            }
                        }
                    }
                }

            }
        }
        return newResultData;
    }

    /**
     * Reject logs are linked through bhbillnumber, which holds this bill's own number rather than
     * the source bill's.
     */
    private List<RejectLog> getRejectLogs(){
        String billNumber = (String) this.getValue("billnumber", null);
        QFilter qf = new QFilter("bhbillnumber", "=", billNumber);
        return RejectBillService.getInstance().getRejectLogsByFilter(qf);
    }

    @Override
    public Long getBillId() {
        return IDUtils.toLong(this.getModel().getValue("id"));
    }

    /**
     * The pkId custom parameter must be a Long naming an existing apply bill; that bill's single
     * template ID is returned.
     */
    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        List<Long> tempIds = new ArrayList<>(1);
        Long pkId = (Long) formShowParameter.getCustomParam("pkId");
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, "eb_bgapplybill");
        tempIds.add(dy.getLong("templateid"));
        return tempIds;
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys("save", "savesplit", "unsubmit", "statistics", "btn_stats",
                "viewrejectlogpanel","btn_selappbill","btn_c_view","btn_viewappbill","view_workflow","btn_viewappbill",
                "btn_selappbill","org");
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_export);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_formatset);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment);

        fieldStatus.addDisableKeys("attachmentpanelap");
        fieldStatus.addShowKeys("submit", "close");
        if (this.getModel().getValue("billstatus").equals("C")) {
            fieldStatus.addDisableKeys("submit");
        }
    }

    @Override
    protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
        super.beforeFinishSaveData(saveEventArgs);
        BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
        Map<String, List<AuditRecordObj>> allAuditRecord = saveEventArgs.getAllChangeRecord();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        // Adjustment records are written only when the save produced change records and the bill
        // has an audit path. The reject
        // handling below runs either way.
        if (allAuditRecord.size() > 0) {
            Map<Long, Map<String, Long>> hideDimMap = new HashMap<>(16);
            Map<String, Map<String, Long>> colDimMap = new HashMap<>(16);
            // Fills the two maps passed in with the template's hidden and column dimension
            // members, which are then handed to saveAdjustRecord along with the flattened change
            // records.
            ApplyTemplateUtils.selectDimMembInfoOnTemp(eNtryInfo, hideDimMap, colDimMap, modelCacheHelper);
            List<AuditRecordObj> recordObjs = new ArrayList<>(16);
            CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
            allAuditRecord.values().forEach(recordObjs::addAll);
            if (centralAppShowInfo != null) {
                // Records are tied to the source bill number and this bill's own number, with the
                // current plans and scheme from the show info.
                ApproveRecordUtil.getInstance().saveAdjustRecord(recordObjs, hideDimMap, colDimMap, centralAppShowInfo.getCurPlans(),
                        centralAppShowInfo.getCurCentralScheme(), this.getModelId(), this.getSrcBillNumber(),
                        "0", this.getBhBillNumber(), "", "");
            }
        }

        handleRejectSubmit(saveEventArgs);

    }

    @Override
    public void saveAuditRecord(BgApplyENtryInfo eNtryInfo, Map<String, List<AuditRecordObj>> allAuditRecord, IModelCacheHelper modelCacheHelper, FormShowParameter parameter) {

    }

    /**
     * This bill's own number, the key reject logs are stored under; the field must be non-null.
     */
    private String getBhBillNumber() {
        return this.getModel().getValue("billnumber").toString();
    }

    @Override
    public String getBillNumber() {
        return getSrcBillNumber();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, "submit")) {
            // The buttons are hidden, the approvers messaged and the data-changed flag cleared
            // only after a successful submit; a failed one leaves the bill as it was for a retry.
            if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
                getView().setVisible(false, "submit", "unsubmit", "save");
                String currentEntityKey = getCurrentEntityKey();
                List<Map<String, String>> rejectDataList = getSelectedMemberScope(currentEntityKey);
                String bhbillnumber = getBhBillNumber();
                String frombillno = getSrcBillNumber();
                CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
                // The form must have an audit path here, since the show info supplies the reject
                // approve bill number used as the target bill and the reject node name.
                String tobillno = centralAppShowInfo.getRejectapprovebillno();
                String rejectNodeName = centralAppShowInfo.getRejectNodeName();
                long modelId = this.getModelId();
                // Stays 0 when the bill has no creator.
                long createrId = 0L;
                DynamicObject creater = (DynamicObject)this.getModel().getValue("creater");
                if (creater != null){
                    createrId    = creater.getLong("id");
                }
                RejectBillService.getInstance().sendMessageToApproveUsers(bhbillnumber,frombillno,tobillno,modelId,createrId,rejectNodeName,rejectDataList);
                this.getModel().setDataChanged(false);
            }
        }
    }

    private String getSrcBillNumber() {
        return (String) this.getModel().getValue("srcbillnumber");
    }

    /**
     * When entryentity1 has a template config, log details are updated from the current rows,
     * which also marks each log with data JSON as handled; otherwise every reject log of this bill
     * is only flagged handled. Either way the reject adjust fields are stamped and the save button
     * hidden.
     */
    private void handleRejectSubmit(BillSaveEventArgs eventArgs) {
        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get("entryentity1");
        if (templateConfig != null){
            saveRejectLog(eventArgs);
        } else {
            updateRejectLogStatus(getBhBillNumber(),RejectStatusEnum.handled);
        }
        setRejectBillFieldValue();
        getView().setVisible(false,"save");
    }

    /**
     * Sets the given status on each reject log of this model with a matching bhbillnumber and
     * saves them in one call; with no matches an empty array is passed to save.
     */
    private void updateRejectLogStatus(String bhBillNumber,RejectStatusEnum rejectStatusEnum){
        QFilter filter = new QFilter("model","=",this.getModelId());
        filter.and("bhbillnumber","=",bhBillNumber);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_billrejectlog", filter.toArray());
        List<DynamicObject> toUpdateObjs = new ArrayList<>(16);
        if (dynamicObjectMap != null && dynamicObjectMap.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
                DynamicObject value = entry.getValue();
                value.set("rejectstatus",rejectStatusEnum.getCode());
                toUpdateObjs.add(value);
            }
        }
        SaveServiceHelper.save(toUpdateObjs.toArray(new DynamicObject[0]));
    }

    @Override
    protected void getDataForSelectRows(String entityKey, int[] selectRows, int valLength, List<BaseColumn> main_columns,
                                        EntryTemplateConfig entryTemplateConfig, Set<String> currencyColumnKeys,
                                        BigDecimal unitData, List<Object[]> result) {

        int rowCount = this.getModel().getEntryRowCount(entityKey);
        selectRows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            selectRows[i] = i;
        }
        super.getDataForSelectRows(entityKey, selectRows, valLength, main_columns, entryTemplateConfig, currencyColumnKeys, unitData, result);

    }

    /**
     * Writes the current entryentity1 rows back into this bill's reject logs. Each row is first
     * checked against a log's data JSON scope, then matched to details whose original row has the
     * same values on the template's dimension keys. A matched detail receives a copy of its
     * original row, overwritten with the current row's column values, as its new JSON and is
     * flagged as updated.
     */
    private void saveRejectLog(BillSaveEventArgs eventArgs) {

        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get("entryentity1");
        List<RejectLog> rejectLogs = getRejectLogs();
        List<String> dimKeysList = templateConfig.getDimKeysList();

        String unit = templateConfig.getUnit();
        Set<String> currencyColumnKeys = templateConfig.getCurrencyColumnKeys();
        List<BaseColumn> baseColumns = getBaseColumns("entryentity1");
        List<DynamicObject> toUpdateLogs = new ArrayList<>(16);
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        Map<String, Long> dimViewMap = iModelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        List<Object[]> toUpdateRowsDataCache = getDataForSelectRows("entryentity1");
        List<Object[]> toUpdateRowsData = new ArrayList<>(16);
        // Rows are converted using the template unit and currency column keys before they are
        // compared and stored.
        for (Object[] toUpdateRowsDatum : toUpdateRowsDataCache) {
            Object[] objects = RejectBillService.getInstance().changeRowMapValueByUnit(toUpdateRowsDatum, unit, baseColumns, currencyColumnKeys, false);
            toUpdateRowsData.add(objects);
        }
        for (RejectLog rejectLog : rejectLogs) {
            String dataJson = rejectLog.getDataJson();
            // A log without data JSON is skipped entirely: it is neither updated nor marked
            // handled nor saved.
            if (StringUtils.isEmpty(dataJson)) {
                continue;
            }
            List<Object> dataJsonList = (List<Object>) SerializationUtils.fromJsonString(dataJson, List.class);
            List<RejectLogDetail> rejectLogDetailsOld = rejectLog.getRejectLogDetails();
            List<RejectLogDetail> rejectLogDetailsNew = new ArrayList<>(16);
            for (Object[] updateRow : toUpdateRowsData) {
               // Puts the row into column-map form so it can be tested against the log's scope and
               // compared with stored rows.
               Object[] objects =  RejectBillService.getInstance().setRowDataToMap(updateRow,baseColumns);
                boolean isChildData =  RejectBillService.getInstance().isDataJsonChildData(dataJsonList.toArray(),objects,baseColumns,iModelCacheHelper,dimViewMap);
                if (!isChildData){
                    continue;
                }
                for (RejectLogDetail rejectLogDetail : rejectLogDetailsOld) {
                    String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
                    // Each detail must hold its original row JSON, since it is parsed without an
                    // empty check.
                    List<Object> oldRow = (List<Object>) SerializationUtils.fromJsonString(fmodifyrowdatajson, List.class);
                    boolean flag = RejectBillService.getInstance().compareTowRowDataDim(oldRow.toArray(),objects,dimKeysList);
                    if (!flag){
                        continue;
                    }
                    // Starting from the original row keeps its layout, and only the columns
                    // copyColValue writes change; getBillDataFromDB later reads this new JSON in
                    // preference to the original.
                    Object[] newRow = oldRow.toArray();
                    RejectBillService.getInstance().copyColValue(objects,newRow,baseColumns);
                    rejectLogDetail.setFmodifyrowdatajsonnew(SerializationUtils.toJsonString(newRow));
                    rejectLogDetail.setIsUpdate("1");
                }
            }
            // The details are the same objects changed above, placed in a new list; the log is
            // marked handled even when no row matched it.
            rejectLogDetailsNew.addAll(rejectLogDetailsOld);
            rejectLog.setRejectLogDetails(rejectLogDetailsNew);
            rejectLog.setRejectStatus(RejectStatusEnum.handled.getCode());
            toUpdateLogs.add(rejectLog.convertToDynamicObj());
        }
        // All logs are saved together in one call after the loop.
        SaveServiceHelper.save(toUpdateLogs.toArray(new DynamicObject[0]));
    }

    private void updateHandleUser() {
        this.getModel().setValue("proposer",getUserId());
    }


    /**
     * Stamps the reject adjust time with the current time, sets the adjusting user and the
     * proposer to the current user, and rewrites creater with its own ID; creater must already be
     * set.
     */
    private void setRejectBillFieldValue() {
        this.getModel().setValue("rejectadjtime",new Date());
        this.getModel().setValue("rejectadjuser",getUserId());
        updateHandleUser();
        this.getModel().setValue("creater", ((DynamicObject)this.getModel().getValue("creater")).getLong("id"));
    }

    /**
     * Entry columns without a _text key suffix and not flagged isIgnoreDB, the set used to rebuild
     * and compare stored rows; the entity must have a template config.
     */
    private List<BaseColumn> getBaseColumns(String entityName) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        return entryColumns.stream().filter(t ->!t.getKey().endsWith("_text") && !t.isIgnoreDB()).collect(Collectors.toList());
    }
    /**
     * Column key to position in the row array, used by parseModifyRowData to place each value.
     */
    private Map<String, Integer> getColumnIndexMap(String entityName) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        return entryTemplateConfig.getColumnIndex();
    }

    @Override
    protected String getMemberShowTypeNumber(){
        return "btn_changeshow";
    }

    /**
     * Hides the three changemembershow buttons for this bill.
     */
    @Override
    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys("changemembershow0","changemembershow1","changemembershow2");
    }

    @Override
    protected boolean isChangeShowType(String[] split){
        return split.length==2 && split[1].contains(this.getMemberShowTypeNumber());
    }

    @Override
    protected String getInitMemberShowType(String[] split){
        return split[1];
    }

    @Override
    protected boolean isCacheMemberShowType(){
        return true;
    }

}
