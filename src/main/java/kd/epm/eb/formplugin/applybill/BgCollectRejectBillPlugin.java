/*
 * Drives the form for a bill that holds budget rows rejected back from a central approval bill, so
 * that they can be adjusted and resubmitted. The rejectiontype field picks one of two modes. For
 * rule-based rejection ("processrejection"), rows and templates come from the inherited audit-bill
 * logic. Otherwise rows are rebuilt from reject logs stored under this bill's own billnumber. On
 * save, beforeFinishSaveData records the adjustments against a workflow node of the source
 * approval bill, rewrites the reject log details, marks the logs handled and stamps the adjust
 * time and user. Those stamps let closing skip the unsaved-change check, and a successful submit
 * hides the edit buttons and, outside rule-based rejection, notifies approvers.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.ShowInfoCreateUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectLogDetail;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillConfig;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgCollectRejectBillPlugin extends BgCollectAuditBillPlugin implements IApAuditBill {
    /**
     * Entry key whose template config supplies the template id, the columns and the column indexes
     * used when rebuilding rows and updating reject logs.
     */
    private final static String ENTRY_ENTITY_NAME = "entryentity1";
    private final static String PROCESSREJECTION = "processrejection";//依规打回

    /**
     * Delegates unchanged to the inherited measure replacement.
     */
    @Override
    protected void replaceMeasureFromOlap(Map<String, List<Object[]>> dataFromDB, BgApplyENtryInfo bgApplyENtryInfo) {
        super.replaceMeasureFromOlap(dataFromDB, bgApplyENtryInfo);
    }

    /**
     * Empty override, so no audit-type base info is set on this form.
     */
    @Override
    public void setAuditTypeBillBaseInfo() {

    }

    /**
     * Empty override, so no audit-specific custom columns are added to the grids.
     */
    @Override
    public void addAuditCustomColumn(ColumnsContext columnsContext) {

    }

    /**
     * Returns null when the bill has no audit path; beforeFinishSaveData then skips the adjustment
     * record, while afterDoOperation dereferences the result.
     */
    @Override
    public CentralAppShowInfo getCentralAppShowInfo() {
        // The audit path holds a CentralAppShowInfo stored as JSON; its plans and reject fields
        // seed the rebuilt show info.
        Object auditpath = this.getModel().getValue("auditpath");
        if (auditpath == null || StringUtils.isEmpty(auditpath.toString())) {
            return null;
        }
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(ENTRY_ENTITY_NAME);
        // The template id stays 0 when entryentity1 has no config, so the show info is then built
        // for the template set {0}.
        long templateID = 0L;
        if (entryTemplateConfig1 != null) {
            templateID = entryTemplateConfig1.getTemplateID();
        }
        Set<Long> templateIds = new HashSet<>(16);
        templateIds.add(templateID);
        CentralAppShowInfo centralAppShowInfo = SerializationUtils.fromJsonString(auditpath.toString(), CentralAppShowInfo.class);
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        // The bill number in the stored path takes precedence; when it is empty, the srcbillnumber
        // field is used to find this model's central approval bill.
        String billNo = centralAppShowInfo.getBillNo();
        filter.and("billno", QCP.equals, StringUtils.isEmpty(billNo) ? this.getSrcBillNumber() : billNo);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill", filter.toArray());
        ApproveBill approveBill = ApproveBillUtil.getInstance().createApproveBill(dynamicObject);
        addLog("applyrejectshowinfo:createShowInfo：approveBill", approveBill);
        addLog("applyrejectshowinfo:createShowInfo：centralAppShowInfo", centralAppShowInfo);
        addLog("applyrejectshowinfo:createShowInfo：templateIds", templateIds);

        // The show info is rebuilt with write permission over the stored plans and the single
        // template id. It is then forced to auditing status and given the reject target bill,
        // reject node name and dimension level from the stored path.
        CentralAppShowInfo showInfo = ShowInfoCreateUtil.getInstance().createShowInfo(approveBill, centralAppShowInfo.getCurPlans(), templateIds
                , DimMembPermType.WRITE);
        addLog("collectrejectshowinfo", showInfo);
        showInfo.setStatus(AppBillStatusEnum.AUDITING.getNumber());//在审批中
        showInfo.setRejectapprovebillno(centralAppShowInfo.getRejectapprovebillno());
        showInfo.setRejectNodeName(centralAppShowInfo.getRejectNodeName());
        showInfo.setAppDimMemLevel(centralAppShowInfo.getAppDimMemLevel());
        setApproveBillConfigs(approveBill, showInfo);
        return showInfo;
    }

    /**
     * Empty override, so no reject text is written onto rows.
     */
    @Override
    protected void setRowRejectTxt(String entityKey, List<Integer> rowNums) {

    }

    /**
     * Inherited field states are applied first; this form's hide, show and disable keys are then
     * layered on top.
     */
    @Override
    protected void setFieldStatus(BillFieldStatus fieldStatus) {
        super.setFieldStatus(fieldStatus);
        fieldStatus.addHideKeys(new String[]{"applydate", "proposer", "auditor", "auditdate"});
        fieldStatus.addShowKeys(new String[]{"approvelevel", "rejectadjtime", "rejectadjuser", "srcbillnumber"});
        fieldStatus.addDisableKeys(new String[]{"srcbillnumber", "attachmentpanelap"});
    }

    /**
     * Returns a new empty list, so this form offers no attachments; setFieldStatus and
     * setButtonStatus also disable the attachment panel.
     */
    @Override
    protected List<Map<String, Object>> setAttachments() {
        return new ArrayList<>(16);
    }


    /**
     * Builds raw rows per entry key. For rule-based rejection the inherited database load is used.
     * Otherwise, every entry whose key does not start with bizentryentity gets rows from the
     * details of reject logs whose template id equals the entry's template id.
     */
    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        Map<String, List<Object[]>> result = new HashMap<>(16);
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        if (isProcessregection()) {
            return getOtherBillDataFromDB(bgApplyENtryInfo);
        }
        List<RejectLog> rejectLogs = getRejectLogs();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityname = templateConfigEntry.getKey();
            if (entityname.startsWith("bizentryentity")) {
                continue;
            }
            EntryTemplateConfig entryValue = templateConfigEntry.getValue();
            long configTemplateId = entryValue.getTemplateID();
            // computeIfAbsent gives every non-biz entry a list even when no log matches, so
            // callers find an empty list rather than a missing key.
            List<Object[]> objects = result.computeIfAbsent(entityname, t -> new ArrayList<>(16));
            for (RejectLog rejectLog : rejectLogs) {
                Long templateId = rejectLog.getTemplateId();
                // The boxed Long is compared by value against the autoboxed config template id.
                if (!templateId.equals(configTemplateId)) {
                    continue;
                }
                List<RejectLogDetail> rejectLogDetails = rejectLog.getRejectLogDetails();
                for (RejectLogDetail rejectLogDetail : rejectLogDetails) {
                    String fmodifyrowdatajsonnew = rejectLogDetail.getFmodifyrowdatajsonnew();
                    String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
                    // The adjusted row JSON is preferred and the originally rejected row is the
                    // fallback; a detail with neither contributes no row.
                    if (StringUtils.isEmpty(fmodifyrowdatajsonnew)) {
                        fmodifyrowdatajsonnew = fmodifyrowdatajson;
                    }
                    if (StringUtils.isEmpty(fmodifyrowdatajsonnew)) {
                        continue;
                    }
                    List<Object> rowData = SerializationUtils.fromJsonString(fmodifyrowdatajsonnew, List.class);
                    objects.add(parseModifyRowData(rowData));
                }
            }
        }
        return result;
    }

    /**
     * Once a save has stamped both rejectadjtime and rejectadjuser, closing no longer asks about
     * unsaved changes; until then the usual check applies.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object rejectadjtime = getModel().getValue("rejectadjtime");
        Object rejectadjuser = getModel().getValue("rejectadjuser");
        e.setCheckDataChange(rejectadjtime == null || rejectadjuser == null);
    }

    /**
     * Bypasses this class's reject-log loading, so rule-based rejection reads its data through the
     * inherited path.
     */
    private Map<String, List<Object[]>> getOtherBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        return super.getBillDataFromDB(bgApplyENtryInfo);
    }

    /**
     * A child bill (parent id neither null nor 0) contributes only its own approval configs and is
     * marked as not main. A main bill collects the configs of its child bills that are already in
     * AUDITED status, so a main bill with no audited children gets an empty list.
     */
    private void setApproveBillConfigs(ApproveBill approveBill, CentralAppShowInfo showInfo) {
        Long parentId = approveBill.getParentId();
        List<ApproveBillConfig> configs = new ArrayList<>(16);
        showInfo.setHasSubChildren(approveBill.isHasSubitems());
        if (parentId != null && parentId != 0L) {
            configs.addAll(approveBill.getApproveconfig());
            showInfo.setMainBill(false);
        } else {
            showInfo.setMainBill(true);
            QFilter filter = new QFilter("parentid", QCP.equals, approveBill.getId());
            filter.and(new QFilter("billstatus", QCP.equals, AppBillStatusEnum.AUDITED.getNumber()));
            List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(filter);
            for (ApproveBill bill : approveBills) {
                configs.addAll(bill.getApproveconfig());
            }
        }
        showInfo.setApproveBillConfigs(configs);
    }


    /**
     * Turns one stored reject row into a positional array for entryentity1. Plain elements keep
     * their list position. Single-entry maps {columnKey: value} go to that column's template
     * index. Template columns missing from the stored row are appended as filler, so columns added
     * later still get a slot.
     */
    private Object[] parseModifyRowData(List<Object> rowDataList) {
        List<BaseColumn> baseColumns = getBaseColumns(ENTRY_ENTITY_NAME);
        List<String> newColKeys = baseColumns.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        Set<String> bigDecimalKeys = RejectBillService.getInstance().getBigDecimalKeys(baseColumns);

        Map<String, Integer> columnIndexMap = getColumnIndexMap(ENTRY_ENTITY_NAME);
        List<Object> rebuildRowDataList = new ArrayList<>(16);
        rebuildRowDataList.addAll(rowDataList);

        //检查列
        for (Object data : rowDataList) {
            // Each map element is identified by its first key only.
            if (!(data instanceof Map)) {
                continue;
            }
            Map<String, Object> dataMap = (Map<String, Object>) data;
            String key = dataMap.keySet().iterator().next();
            newColKeys.remove(key);
            // These prefix removals sit inside the loop, so busplandetail and subtotal-status
            // columns leave the missing list only when the row has at least one map element.
            newColKeys.removeIf(t -> t.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL));
            newColKeys.removeIf(t -> t.startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS));
        }

        // Each remaining missing column is appended as a filler map: 0L for decimal columns and an
        // empty string otherwise. Example: a decimal column amount2 absent from the stored row is
        // appended as {amount2: 0}.
        if (CollectionUtils.isNotEmpty(newColKeys)) {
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

        // The result array is sized by element count, not column count, so every template column
        // index used must be below that size.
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
                if (key.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)) {
                    // Every busplandetail-prefixed key maps to the index of FIELD_BUSPLANDETAIL
                    // with 1 appended, so all such values share one slot and the last one written
                    // stays.
                    integer = columnIndexMap.get(ApplyTemplateUtils.FIELD_BUSPLANDETAIL + 1);
                }
                if (key.startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS)) {
                    // Subtotal-status values and keys with no template index are dropped.
                    continue;
                }
                if (integer == null) {
                    continue;
                }
                if (!bigDecimalKeys.contains(key)) {
                    newResultData[integer] = value;
                    continue;
                }
                // For decimal columns, null or empty values are copied as they are. A value that
                // converts to a positive BigDecimal is stored converted, while zero or negative
                // values keep their stored form. Example: a stored 12.50 becomes BigDecimal 12.50,
                // while 0 or -3 stays unchanged.
                if (value == null || StringUtils.isEmpty(value.toString())) {
                    newResultData[integer] = value;
                } else {
                    BigDecimal bigDecimal = RejectBillService.getInstance().changeValueToBigDecimal(baseColumns, key, value);
                    if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                        newResultData[integer] = bigDecimal;
                    } else {
                        newResultData[integer] = value;
                    }
                }
            }
        }
        return newResultData;
    }

    /**
     * Reject logs are looked up by this bill's own billnumber in the bhbillnumber field, not by
     * the source approval bill number.
     */
    private List<RejectLog> getRejectLogs() {
        String billNumber = (String) this.getValue("billnumber", null);
        QFilter qf = new QFilter("bhbillnumber", QCP.equals, billNumber);
        List<RejectLog> rejectLogs = RejectBillService.getInstance().getRejectLogsByFilter(qf);
        return rejectLogs;
    }

    /**
     * 是否依规打回
     */
    private boolean isProcessregection() {
        String rejectiontype = (String) this.getModel().getValue("rejectiontype");
        if (PROCESSREJECTION.equals(rejectiontype)) {
            return true;
        }
        return false;
    }

    /**
     * Builds one dimension-number map per reject log for the first-row lookups. Rule-based
     * rejection uses the inherited logic; otherwise the result is empty when the bill has no
     * reject logs.
     */
    @Override
    protected List<Map<String, String>> getAllFirstRow(EntryTemplateConfig templateConfig, Map<String, Map<String, Set<Long>>> groupMembsByStats, DetailMembBillData detailMembBillData) {
        List<Map<String, String>> result = new ArrayList<>(16);
        if (isProcessregection()) {
            return super.getAllFirstRow(templateConfig, groupMembsByStats, detailMembBillData);
        }
        List<RejectLog> rejectLogs = getRejectLogs();
        if (CollectionUtils.isEmpty(rejectLogs)) {
            return result;
        }
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
        List<String> dimKeysList = templateConfig.getDimKeysList();//维度列key
        List<BaseColumn> baseColumns = entryColumns.stream().filter(t -> !t.getKey().endsWith("_text")).collect(Collectors.toList());
        for (RejectLog rejectLog : rejectLogs) {
            String dataJson = rejectLog.getDataJson();
            String afterDataJson = rejectLog.getAfterDataJson();
            List<Object> dataList = new ArrayList<>(16);
            // The post-adjustment row JSON takes precedence over the original rejected row; a log
            // with neither adds no map.
            if (StringUtils.isNotEmpty(afterDataJson)) {
                dataList = SerializationUtils.fromJsonString(afterDataJson, List.class);
            } else if (StringUtils.isNotEmpty(dataJson)) {
                dataList = SerializationUtils.fromJsonString(dataJson, List.class);
            }
            if (CollectionUtils.isNotEmpty(dataList)) {
                Map<String, String> map = new HashMap<>(16);
                for (BaseColumn baseColumn : baseColumns) {
                    String key = baseColumn.getKey();
                    String baseEntityId = baseColumn.getBaseEntityId();
                    // Only dimension columns and columns bound to a base entity are resolved.
                    // Member ids that IDUtils treats as empty are skipped, and the rest are
                    // replaced by the member's number, loaded from the column's base entity.
                    if (!dimKeysList.contains(key) && StringUtils.isEmpty(baseEntityId)) {
                        continue;
                    }
                    Object memberValue = RejectBillService.getInstance().getValueFromRowDataArray(dataList.toArray(), key);
                    Long memberId = IDUtils.toLong(memberValue);
                    if (IDUtils.isEmptyLong(memberId)) {
                        continue;
                    }
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(memberId, baseEntityId);
                    map.put(key, dynamicObject.getString("number"));
                }
                // The first element of the stored row becomes the map's rowId.
                map.put("rowId", dataList.get(0).toString());
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Reads the form's id field and converts it to a Long with IDUtils.
     */
    @Override
    public Long getBillId() {
        return IDUtils.toLong(this.getModel().getValue("id"));
    }

    /**
     * Chooses template ids from the bill named by the pkId custom parameter. Outside rule-based
     * rejection the result is that bill's templateid. For rule-based rejection, the central
     * approval bill with the same model and srcbillnumber is checked. A top-level bill without
     * sub-items yields an empty list. A bill with approval configs yields their template ids. A
     * bill without configs falls back to templateid.
     */
    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        List<Long> tempIds = new ArrayList<>(1);
        Long pkId = (Long) formShowParameter.getCustomParam("pkId");
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, "eb_bgapplybill");
        String rejectiontype = dy.getString("rejectiontype");
        if (PROCESSREJECTION.equals(rejectiontype)) {//依规打回 模板id另取
            QFilter filter = new QFilter("model", QCP.equals, dy.getLong("model.id"));
            String billNo = dy.getString("srcbillnumber");
            filter.and("billno", QCP.equals, billNo);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_centralappbill", filter.toArray());
            ApproveBill approveBill = ApproveBillUtil.getInstance().createApproveBill(dynamicObject);
            List<ApproveBillConfig> approveconfig = approveBill.getApproveconfig();
            Long parentId = approveBill.getParentId();
            if ((parentId == null || parentId == 0L) && !approveBill.isHasSubitems()) {// 分支打回但不是隶属于其他单  模板id另取
                return tempIds;
            }
            if (approveconfig != null && !approveconfig.isEmpty()) {
                // Configs with template id 0 or with no matched members are left out; duplicates
                // are kept, so two configs on one template add its id twice.
                List<Long> configtemplateIds = approveconfig.stream().filter(s -> s.getTemplateId() != 0
                        && !s.getMatchMemberIds().isEmpty())
                        .map(s -> s.getTemplateId()).collect(Collectors.toList());
                tempIds.addAll(configtemplateIds);
                return tempIds;
            }
        }
        tempIds.add(dy.getLong("templateid"));
        return tempIds;
    }

    /**
     * Inherited button states are applied first, then this form's hide list is layered on; it
     * removes save, entry editing, import, export and view buttons and keeps submit and close.
     */
    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        super.setButtonStatus(fieldStatus);
        fieldStatus.addHideKeys(new String[]{"save", "savesplit", "unsubmit", "statistics", "btn_stats", "viewrejectlogpanel", "btn_selappbill", "btn_c_view", "btn_viewappbill", "view_workflow", "btn_viewappbill", "btn_selappbill", "org"});
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_export);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_import);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewdata);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_formatset);
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewattachment);

        fieldStatus.addDisableKeys(new String[]{"attachmentpanelap"});
        fieldStatus.addShowKeys(new String[]{"submit", "close"});


        // Rule-based rejection shows save again on top of the hide list above; other reject bills
        // get no save button from this method.
        Object rejectiontype = this.getModel().getValue("rejectiontype");
        if (rejectiontype != null && this.getModel().getValue("rejectiontype").equals(PROCESSREJECTION)) {
            fieldStatus.addShowKeys(new String[]{"save"});
        }
        // Submit is disabled while billstatus is C; this call expects billstatus to be non-null.
        if (this.getModel().getValue("billstatus").equals("C")) {
            fieldStatus.addDisableKeys(new String[]{"submit"});
        }

    }

    /**
     * Runs during save after the inherited processing. If any change records exist, it resolves
     * hidden and column dimension members from the template, flattens all records and stores them
     * as an adjustment record tied to the workflow node named by rejectnode. The reject logs are
     * updated and the reject fields stamped whether or not records exist.
     */
    @Override
    protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
        super.beforeFinishSaveData(saveEventArgs);
        BgApplyENtryInfo eNtryInfo = getEntryInfoFromFormParam();
        Map<String, List<AuditRecordObj>> allAuditRecord = saveEventArgs.getAllChangeRecord();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        if (allAuditRecord.size() > 0) {
            Map<Long, Map<String, Long>> hideDimMap = new HashMap<>(16);
            Map<String, Map<String, Long>> colDimMap = new HashMap<>(16);
            ApplyTemplateUtils.selectDimMembInfoOnTemp(eNtryInfo, hideDimMap, colDimMap, modelCacheHelper);
            List<AuditRecordObj> recordObjs = new ArrayList<>(16);
            // Null when the form has no audit path, in which case no adjustment record is saved
            // below.
            CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
            allAuditRecord.values().forEach(recordObjs::addAll);
            //调整记录节点
            String rejectnode = (String) getModel().getValue("rejectnode");
            String billnumber = (String) getModel().getValue("srcbillnumber");
            String nodenumber = null;
            // The central approval bill is found by srcbillnumber alone. In each of its approval
            // record groups, only the first item's activity name is compared with the reject node.
            DynamicObject buiskey = QueryServiceHelper.queryOne("eb_centralappbill", "id", new QFilter[]{new QFilter("billno", QCP.equals, billnumber)});
            List<IApprovalRecordGroup> approvalRecords = WorkFlowUtil.getApprovalRecords("eb_centralappbill", buiskey.getString("id"), true);
            for (IApprovalRecordGroup approvalRecord : approvalRecords) {
                IApprovalRecordItem iApprovalRecordItem = approvalRecord.getChildren().get(0);
                String activityName = iApprovalRecordItem.getActivityName();
                if (activityName.equals(rejectnode)) {
                    // The node number is the last underscore-separated part of the activity id;
                    // for example, an id ending in _3 gives 3. If several groups match, the last
                    // one wins, and nodenumber stays null if none does.
                    String[] split = iApprovalRecordItem.getActivityId().split("_");
                    nodenumber = split[split.length - 1];
                }
            }
            if (centralAppShowInfo != null) {
                // Adjustments are saved under the source bill number, with the constant "0"
                // argument and this bill's own number as the reject bill.
                ApproveRecordUtil.getInstance().saveAdjustRecord(recordObjs
                        , hideDimMap, colDimMap, centralAppShowInfo.getCurPlans(), centralAppShowInfo.getCurCentralScheme(), getModelId(), getSrcBillNumber(), "0", getBhBillNumber()
                        , nodenumber, rejectnode);
            }
        }
        handleRejectSubmit(saveEventArgs);
    }

    /**
     * Empty override, so audit records are not saved through this path; beforeFinishSaveData
     * writes the change records as adjustment records.
     */
    @Override
    public void saveAuditRecord(BgApplyENtryInfo eNtryInfo, Map<String, List<AuditRecordObj>> allAuditRecord
            , IModelCacheHelper modelCacheHelper, FormShowParameter parameter) {
    }

    /**
     * This reject bill's own number, used as the key of its reject logs and in approver messages;
     * it expects billnumber to be non-null.
     */
    private String getBhBillNumber() {
        return this.getModel().getValue("billnumber").toString();
    }

    /**
     * Hands the source approval bill number, not this bill's own billnumber, to the inherited
     * logic.
     */
    @Override
    public String getBillNumber() {
        return this.getSrcBillNumber();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // Only a successful submit is handled here; other operations and failed submits get just
        // the inherited handling.
        if (StringUtils.equals(operateKey, "submit") && eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
            // Submit, unsubmit and save are hidden after a successful submit; a failed one leaves
            // them for a retry. Approvers are notified outside rule-based rejection.
            this.getView().setVisible(false, new String[]{"submit", "unsubmit", "save"});
            if (!isProcessregection()) {
                String currentEntityKey = getCurrentEntityKey();
                // The selected member scope of the current entry goes to the message service along
                // with the reject target bill and node from the show info. The creator's id is
                // also passed, or 0 when no creator is set.
                List<Map<String, String>> rejectDataList = getSelectedMemberScope(currentEntityKey);

                String bhbillnumber = getBhBillNumber();
                String frombillno = this.getSrcBillNumber();
                CentralAppShowInfo centralAppShowInfo = this.getCentralAppShowInfo();
                String tobillno = centralAppShowInfo.getRejectapprovebillno();
                String rejectNodeName = centralAppShowInfo.getRejectNodeName();
                long modelId = this.getModelId();
                long createrId = 0L;
                DynamicObject creater = (DynamicObject) getModel().getValue("creater");
                if (creater != null) {
                    createrId = creater.getLong("id");
                }
                RejectBillService.getInstance().sendMessageToApproveUsers(bhbillnumber, frombillno, tobillno, modelId, createrId, rejectNodeName, rejectDataList);
            }
            // Resets the change flag after the submit.
            this.getModel().setDataChanged(false);
        }
    }

    private String getSrcBillNumber() {
        return (String) this.getModel().getValue("srcbillnumber");
    }

    /**
     * With an entryentity1 template, the reject log details are rewritten and marked handled.
     * Without one, every log of this bill in the model is only marked handled. In both cases the
     * adjust time, user and proposer are stamped afterwards.
     */
    private void handleRejectSubmit(BillSaveEventArgs eventArgs) {
        //更新打回记录状态 已处理
        //更新打回记录明细

        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(ENTRY_ENTITY_NAME);
        if (templateConfig != null) {
            saveRejectLog(eventArgs);
        } else {
            updateRejectLogStatus(getBhBillNumber(), RejectStatusEnum.handled);
        }
        setRejectBillFieldValue();
    }

    /**
     * Loads every reject log of this model with the given bhbillnumber, sets its status code and
     * saves it; when none are found, an empty array is saved.
     */
    private void updateRejectLogStatus(String bhBillNumber, RejectStatusEnum rejectStatusEnum) {
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("bhbillnumber", QCP.equals, bhBillNumber);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_billrejectlog",
                filter.toArray());

        List<DynamicObject> toUpdateObjs = new ArrayList<>(16);
        if (dynamicObjectMap != null && dynamicObjectMap.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
                DynamicObject value = entry.getValue();
                value.set("rejectstatus", rejectStatusEnum.getCode());
                toUpdateObjs.add(value);
            }
        }
        SaveServiceHelper.save(toUpdateObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Rewrites each reject log of this bill that has original data JSON. Updated rows inside the
     * log's rejected data refresh the matching existing details, and newly saved rows inside it
     * become new details. The log is then marked handled. Logs without data JSON are neither
     * changed nor saved.
     */
    private void saveRejectLog(BillSaveEventArgs eventArgs) {
        EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(ENTRY_ENTITY_NAME);
        List<Object[]> toSaveRowsData = eventArgs.getToSaveRowsData();
        List<List<Object>> toSaveList = toSaveRowsData.stream().map(Arrays::asList).collect(Collectors.toList());
        List<Object[]> toUpdateRowsData = eventArgs.getToUpdateRowsData();
        List<RejectLog> rejectLogs = getRejectLogs();

        List<String> dimKeysList = templateConfig.getDimKeysList();
        Set<String> currencyColumnKeys = templateConfig.getCurrencyColumnKeys();
        List<BaseColumn> baseColumns = getBaseColumns(ENTRY_ENTITY_NAME);

        List<DynamicObject> toUpdateLogs = new ArrayList<>(16);

        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        // Dimension views of the template's dataset, and the rows rebuilt from the cached grid,
        // are computed once and reused for every log.
        Map<String, Long> dimViewMap = iModelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        Map<Integer, Object[]> rowDataList = buildRowDataFromCache(baseColumns);

        for (RejectLog rejectLog : rejectLogs) {
            String dataJson = rejectLog.getDataJson();
            if (StringUtils.isEmpty(dataJson)) {
                continue;
            }
            List<Object> dataJsonList = SerializationUtils.fromJsonString(dataJson, List.class);
            List<RejectLogDetail> rejectLogDetailsOld = rejectLog.getRejectLogDetails();
            List<RejectLogDetail> rejectLogDetailsNew = new ArrayList<>(16);

            for (Object[] updateRow : toUpdateRowsData) {
                Object[] objects = RejectBillService.getInstance().setRowDataToMap(updateRow, baseColumns);
                // Rows outside the scope of this log's rejected data are skipped.
                boolean isChildData = RejectBillService.getInstance().isDataJsonChildData(dataJsonList.toArray(), objects, baseColumns, iModelCacheHelper, dimViewMap);
                if (!isChildData) {
                    continue;
                }
                for (RejectLogDetail rejectLogDetail : rejectLogDetailsOld) {
                    String fmodifyrowdatajson = rejectLogDetail.getFmodifyrowdatajson();
                    List<Object> oldRow = SerializationUtils.fromJsonString(fmodifyrowdatajson, List.class);
                    // An existing detail is updated only when its stored row has the same
                    // dimension values as the updated row. A copy of the stored row takes the
                    // edited column values, so the original JSON stays next to the new one.
                    boolean flag = RejectBillService.getInstance().compareTowRowDataDim(oldRow.toArray(), objects, dimKeysList);
                    if (!flag) {
                        continue;
                    }
                    Object[] newRow = oldRow.toArray();
                    RejectBillService.getInstance().copyColValue(objects, newRow, baseColumns);
                    rejectLogDetail.setFmodifyrowdatajsonnew(SerializationUtils.toJsonString(newRow));
                    rejectLogDetail.setIsUpdate("1");
                    // The fourth element of the raw row is read as the row data type. Only new or
                    // edited non-detail rows also record the matching cached grid row as
                    // after-modify JSON.
                    String dataType = updateRow[3].toString();
                    if (!StringUtils.equals(dataType, EntityRowDataType.NEW_NOTDETAIL.getNumber()) && !StringUtils.equals(dataType, EntityRowDataType.EDIT_NOTDETAIL.getNumber())) {
                        continue;
                    }
                    Object[] objectsValueMap = RejectBillService.getInstance().setRowDataToMap(objects, baseColumns);
                    for (Map.Entry<Integer, Object[]> entry : rowDataList.entrySet()) {
                        Object[] data = entry.getValue();
                        Object[] dataValueMap = RejectBillService.getInstance().setRowDataToMap(data, baseColumns);
                        boolean b = RejectBillService.getInstance().compareTowRowDataDim(objectsValueMap, dataValueMap, dimKeysList);
                        if (b) {
                            // The first cached row with equal dimensions is used.
                            rejectLogDetail.setFaftermodifyrowdatajson(SerializationUtils.toJsonString(dataValueMap));
                            break;
                        }
                    }
                }
            }
            for (List<Object> newRow : toSaveList) {
                RejectLogDetail newDetail = new RejectLogDetail();
                newDetail.setIsUpdate("1");
                Object[] objects = RejectBillService.getInstance().setRowDataToMap(newRow.toArray(), baseColumns);
                boolean isChildData = RejectBillService.getInstance().isDataJsonChildData(dataJsonList.toArray(), objects, baseColumns, iModelCacheHelper, dimViewMap);
                if (!isChildData) {
                    continue;
                }
                // A new row is stored as the modified row. When a cached row has the same
                // dimensions, that row is passed through changeRowMapValueByUnit with the template
                // unit and kept as after-modify JSON; otherwise no after-modify JSON is set.
                newDetail.setFmodifyrowdatajsonnew(SerializationUtils.toJsonString(objects));
                Object[] objectsValueMap = RejectBillService.getInstance().setRowDataToMap(objects, baseColumns);
                for (Map.Entry<Integer, Object[]> entry : rowDataList.entrySet()) {
                    Object[] data = entry.getValue();
                    Object[] dataValueMap = RejectBillService.getInstance().setRowDataToMap(data, baseColumns);
                    boolean b = RejectBillService.getInstance().compareTowRowDataDim(objectsValueMap, dataValueMap, dimKeysList);
                    if (b) {
                        dataValueMap = RejectBillService.getInstance().changeRowMapValueByUnit(dataValueMap,
                                templateConfig.getUnit(), baseColumns, currencyColumnKeys, false);
                        newDetail.setFaftermodifyrowdatajson(SerializationUtils.toJsonString(dataValueMap));
                        break;
                    }
                }
                rejectLogDetailsNew.add(newDetail);
            }

            // New details come first, followed by all old ones, including those this save did not
            // touch.
            rejectLogDetailsNew.addAll(rejectLogDetailsOld);
            rejectLog.setRejectLogDetails(rejectLogDetailsNew);
            rejectLog.setRejectStatus(RejectStatusEnum.handled.getCode());
            toUpdateLogs.add(rejectLog.convertToDynamicObj());
        }
        SaveServiceHelper.save(toUpdateLogs.toArray(new DynamicObject[0]));
    }

    /**
     * Sets proposer to the current user; setFieldStatus hides the field on this form.
     */
    private void updateHandleUser() {
        this.getModel().setValue("proposer", this.getUserId());
    }

    /**
     * Rebuilds row arrays from the cached entryentity1 grid, keyed by row position. Each array
     * holds the columns of fixEntityTableKey first. Then each base column gets one slot for a
     * non-empty list of member ids and one for a non-empty other-data list. Example: if two table
     * keys hold data and the first base column has only member ids, those ids go to index 2.
     */
    private Map<Integer, Object[]> buildRowDataFromCache(List<BaseColumn> baseColumns) {
        Map<Integer, Object[]> rowDataList = new HashMap<>(16);
        ApplyBillEntityNodeData applyBillEntityNodeData = getOrCacheBillEntityNodeData(ENTRY_ENTITY_NAME, null);
        List<ApplyBillEntityData> nodeEntityData = applyBillEntityNodeData.getNodeEntityData();
        int dataLength = ApplyBillConstant.fixEntityTableKey.length + baseColumns.size();
        for (ApplyBillEntityData nodeEntityDatum : nodeEntityData) {
            // The column counter restarts for each node entity datum while rows stay keyed by
            // position. A later datum therefore writes into the same arrays as an earlier one at
            // the same row index.
            int colIndex = 0;
            for (String key : ApplyBillConstant.fixEntityTableKey) {
                List<Object> otherDataOfColumn = nodeEntityDatum.getOtherDataOfColumn(key);
                if (CollectionUtils.isNotEmpty(otherDataOfColumn)) {
                    for (int i = 0; i < otherDataOfColumn.size(); i++) {
                        Object[] data = rowDataList.computeIfAbsent(i, t -> new Object[dataLength]);
                        data[colIndex] = otherDataOfColumn.get(i);
                    }
                    // The counter advances only for columns that hold data, so empty columns take
                    // no slot.
                    colIndex++;
                }
            }
            for (BaseColumn baseColumn : baseColumns) {
                String key = baseColumn.getKey();
                List<EntityCellBaseData> listDataOfColumn = nodeEntityDatum.getListDataOfColumn(key);
                List<Object> otherDataOfColumn = nodeEntityDatum.getOtherDataOfColumn(key);
                if (CollectionUtils.isNotEmpty(listDataOfColumn)) {
                    for (int i = 0; i < listDataOfColumn.size(); i++) {
                        EntityCellBaseData cellBaseData = listDataOfColumn.get(i);
                        Object[] data = rowDataList.computeIfAbsent(i, t -> new Object[dataLength]);
                        Long dimMemberId = cellBaseData.getId();
                        data[colIndex] = dimMemberId;
                    }
                    colIndex++;
                }
                if (CollectionUtils.isNotEmpty(otherDataOfColumn)) {
                    for (int i = 0; i < otherDataOfColumn.size(); i++) {
                        Object[] data = rowDataList.computeIfAbsent(i, t -> new Object[dataLength]);
                        data[colIndex] = otherDataOfColumn.get(i);
                    }
                    colIndex++;
                }
            }
        }

        return rowDataList;
    }

    /**
     * Stamps the adjust time and user that beforeClosed checks, then sets the proposer.
     */
    private void setRejectBillFieldValue() {
        this.getModel().setValue("rejectadjtime", new Date());
        this.getModel().setValue("rejectadjuser", getUserId());
        updateHandleUser();
    }

    /**
     * Returns the entry's template columns without display-text (_text) columns and without
     * columns marked to be ignored in storage.
     */
    private List<BaseColumn> getBaseColumns(String entityName) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
        return entryColumns.stream().filter(t -> !t.getKey().endsWith("_text") && !t.isIgnoreDB()).collect(Collectors.toList());
    }

    /**
     * Map from column key to array index in the entry's template; parseModifyRowData uses it to
     * place stored values.
     */
    private Map<String, Integer> getColumnIndexMap(String entityName) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        return entryTemplateConfig.getColumnIndex();
    }


    /**
     * Button key that marks a split operation key as a member display switch.
     */
    @Override
    protected String getMemberShowTypeNumber() {
        return "btn_changeshow";
    }

    /**
     * Replaces the inherited handling without calling it, so only the three member-show buttons
     * are hidden here.
     */
    @Override
    protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        fieldStatus.addHideKeys(new String[]{"changemembershow0", "changemembershow1", "changemembershow2"});
    }

    /**
     * True only for a key split into exactly two parts whose second part contains btn_changeshow.
     * For example, ["x", "btn_changeshow1"] matches, but a three-part split does not.
     */
    @Override
    protected boolean isChangeShowType(String[] split) {
        return split.length == 2 && split[1].contains(getMemberShowTypeNumber()) ;
    }
}
