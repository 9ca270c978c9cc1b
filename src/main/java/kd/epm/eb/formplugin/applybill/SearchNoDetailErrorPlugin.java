/*
 * Finds the rows of the current template's entry table whose row data type is not detail, and
 * lists those whose numeric measure values do not match the negated sum of their approval
 * adjustment records. Each such row is shown with an extra "_adj" column per measure holding that
 * negated sum. The user can then write the gap between the two columns back as audit data for rows
 * that share one bill, or open the adjustment records of the current row. The search writes
 * dimension cells as "id(name)" text, and both the write-back and the record lookup read the id
 * back by cutting that text at '('. Every action reads the template config from
 * getOrCacheTempConfig(null).
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.ApproveRecordUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AdjustRecordColInfo;
import kd.epm.eb.common.centralapproval.AppAdjustRecord;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;

/**
 * 功能组件-反算时-行数据无明细标识
 */
public class SearchNoDetailErrorPlugin extends SearchRepDataPlugin{

    /**
     * Button keys registered in registerListener and routed in click: buttonap1 opens the
     * adjustment records of the current row, buttonap4 asks for confirmation and then writes back,
     * and buttonap6 runs the mismatch search.
     */
    private static String SEARCH_OLD_ROWDATA_KEY = "buttonap1";
    private static String RELOAD_ADJ_RECORD_KEY = "buttonap4";
    private static String SEARCH_ADJ_RECORD_KEY = "buttonap6";

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are kept and these three buttons are added to them.
        super.registerListener(e);
        this.addClickListeners(SEARCH_OLD_ROWDATA_KEY, RELOAD_ADJ_RECORD_KEY, SEARCH_ADJ_RECORD_KEY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (SEARCH_OLD_ROWDATA_KEY.equals(key)){
            searchAdjRecord();
        } else if (RELOAD_ADJ_RECORD_KEY.equals(key)){
            // Nothing is written here; the write-back runs only from confirmCallBack, and only
            // when the dialog result equals MessageBoxResult.Yes.
            getView().showConfirm(ResManager.loadKDString("仅支持批量反算同一单据的数据行，请检查并确认", "", ""),
                    MessageBoxOptions.OKCancel,new ConfirmCallBackListener("addSubDataToOalp",this));
        } else if (SEARCH_ADJ_RECORD_KEY.equals(key)){
            searchSubDataErrorRowData();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The callback id must match the one given to the confirm dialog in click.
        if ("addSubDataToOalp".equals(callBackId)){
            if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                addSubDataToOalp();
            }
        }
    }

    /**
     * 反算
     */
    private void addSubDataToOalp() {
        // Builds one AuditRecordObj per selected row and saves them together, so the selection
        // must be non-empty and every row must come from the same bill.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要反算的行", "", ""));
            return;
        }
        EntryTemplateConfig templateConfig = getOrCacheTempConfig(null);
        // Only measure columns of number or integer field type take part, the same filter the
        // search uses.
        List<BaseColumn> metricCol = templateConfig.getEntryColumns().stream().filter(col -> isNumMetricCol(col)).collect(Collectors.toList());
        String billNumber = null;
        Map<String, String> columnMapDimNum = templateConfig.selectColumnMapDimNum();
        List<AuditRecordObj> toSaveOlapData = new ArrayList<>(16);
        // 处理每一个选中行
        for (int index : selectRows) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", index);
            String number = rowObj.getString("fbillnumber");
            // The first row fixes the bill number; any later row from another bill aborts the
            // whole batch before anything is saved.
            if (billNumber == null) {
                billNumber = number;
            } else if (!billNumber.equals(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持批量处理同一单据的行记录", "", ""));
                return;
            }
            AuditRecordObj recordObj = new AuditRecordObj();
            // Each record is flagged as neither new nor detail and carries the template's dataset
            // and template ids.
            recordObj.setNew(false);
            recordObj.setDetail(false);
            recordObj.setDataSetId(templateConfig.getDatasetId());
            recordObj.setTemplateId(templateConfig.getTemplateID());
            // 设置维度信息
            Map<String, Long> rowDimGroup = new HashMap<>(16);
            for (String dimKey : templateConfig.getDimKeysList()) {
                String dimIdStr = rowObj.getString(dimKey);
                // Dimension cells hold "id(name)" text as written by the search, so "1024(Sales)"
                // yields 1024; a cell without '(' makes indexOf return -1 and substring throw.
                dimIdStr = dimIdStr.substring(0, dimIdStr.indexOf('('));
                String dimNum = columnMapDimNum.get(dimKey);
                // The map is keyed by dimension number, resolved from the column key through
                // selectColumnMapDimNum.
                rowDimGroup.put(dimNum, Long.valueOf(dimIdStr));
            }
            recordObj.setRowDimGroup(rowDimGroup);
            // 对比调整合计和行数据
            for (BaseColumn column : metricCol) {
                String cKey = "f" + column.getKey();
                String adjKey = "f" + column.getKey() + "_adj";
                String adjDataStr = rowObj.getString(adjKey);
                String subDataStr = rowObj.getString(cKey);
                // 判断原始数据和提交数据是否一致
                BigDecimal adjData = StringUtils.isEmpty(adjDataStr) ? BigDecimal.ZERO : new BigDecimal(adjDataStr);
                BigDecimal subData = StringUtils.isEmpty(subDataStr) ? BigDecimal.ZERO : new BigDecimal(subDataStr);
                if (adjData.compareTo(subData) == 0) {
                    continue;
                }
                AdjustRecordColInfo adjustInfo = new AdjustRecordColInfo();
                adjustInfo.setKey(column.getKey());
                adjustInfo.setAdjust(subData.subtract(adjData));
                adjustInfo.setPreAdjust(adjData);
                adjustInfo.setAfterAdjust(subData);
                recordObj.getChangeDataInfos().add(adjustInfo);
            }
            // Rows with no differing column are dropped; if every row is dropped, saveOlapData
            // does nothing and no success message appears.
            if (!recordObj.getChangeDataInfos().isEmpty()) {
                toSaveOlapData.add(recordObj);
            }
        }
        saveOlapData(toSaveOlapData, billNumber,templateConfig);
    }

    /**
     * Builds the context the shared save routine needs for the single template: the audit trail
     * column config, a rebuilt template config, the bill's show info and the bill's current source
     * data.
     */
    private void saveOlapData(List<AuditRecordObj> toSaveOlapData, String billNumber,EntryTemplateConfig templateConfig) {
        if (!toSaveOlapData.isEmpty()) {
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            // A bill number containing "-HZ-" is handled as a collect bill; any other number is
            // handled as an approve bill, and this choice also selects which config is loaded.
            FormTypeEnum billFormType = billNumber.contains("-HZ-") ? FormTypeEnum.COLLECT : FormTypeEnum.APPROVE;
            Set<Long> templateIds = new HashSet<>(16);
            templateIds.add(templateConfig.getTemplateID());
            Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(templateIds, billFormType);
            Map<Long, EntryTemplateConfig> allTempConfig = ApplyBillPluginUitl.buildTempConfig(templateIds, billFormType, modelCacheHelper, new HashMap<>());
            // 显示信息，有用到模板id
            Map<String, EntryTemplateConfig> allTempConfigOnNumber = new HashMap<>(16);
            // The data helpers below take configs keyed by template number, so the rebuilt config
            // is re-keyed from template id to number.
            allTempConfigOnNumber.put(templateConfig.getNumber(), allTempConfig.get(templateConfig.getTemplateID()));
            CentralAppShowInfo showInfo = null;
            if (billFormType == FormTypeEnum.APPROVE) {
                ApproveBill approveBill = ApproveBillUtil.getInstance().getApproveBill(new QFilter("billno", "=", billNumber));
                showInfo = CentralAppBillService.getInstance().createShowInfo(approveBill);
            } else {
                // Collect bills build their show info from the bill entity, its collecting org,
                // the business model of the template's dataset, its selected approval bills and
                // its apply scheme.
                DynamicObject billObj = BusinessDataServiceHelper.loadSingleFromCache("eb_bgapplybill", new QFilter[]{new QFilter("billnumber", "=", billNumber)});
                Long collectOrgId = billObj.getLong("collectorg.id");
                String selappbills = billObj.getString("selappbills");
                Long bizCtrlRangeId = DatasetServiceHelper.getBusModelIdByDataset(templateConfig.getDatasetId());
                // selappbills is stored as JSON; an empty string gives an empty set rather than a
                // parse.
                Set<Long> selAppBills = StringUtil.isEmptyString(selappbills) ? new HashSet<>(16) : SerializationUtils.fromJsonString(selappbills, HashSet.class);
                showInfo = CentralAppBillService.getInstance().getCenAppInfosByEntity(billObj, collectOrgId, new ArrayList<>(templateIds), getModelId(),
                        bizCtrlRangeId, true, selAppBills, billObj.getLong("applyscheme.id"), true);
            }
            // 取得当前模板的数据
            showInfo.getTemplates().clear();
            showInfo.getTemplates().add(templateConfig.getTemplateID());
            Map<String, List<Object[]>> allData = BgApplyBillUtils.getInstance().getAuditBillData(showInfo, billNumber, allTempConfigOnNumber, false);
            Map<Long, DetailMembBillData> allSourceData = ApplyBillPluginUitl.buildSourceData(allData, allTempConfigOnNumber, modelCacheHelper);
            // Every lookup uses the current template id, because each map was built for that one
            // template.
            ApplyBillPluginUitl.saveAuditBillOlapData(toSaveOlapData, allTempConfig.get(templateConfig.getTemplateID()),
                    allSourceData.get(templateConfig.getTemplateID()), modelCacheHelper, auditTrailAllCfg.get(templateConfig.getTemplateID()));
            this.getView().showSuccessNotification(ResManager.loadKDString("反算成功", "", ""));
        }
    }

    /**
     * Three other toolbar buttons are hidden once data is bound; only the buttons handled here
     * remain visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, new String[]{"buttonap2", "buttonap5","buttonap"});
    }

    @Override
    protected void addCustomCol(List<BaseColumn> main_collect, List<Pair<String, String>> colConfig) {
        // Adds an "f<key>_adj" column, titled "<measure title>_调整合计", after each measure column.
        // These columns do not exist in the table: getSql leaves them out and the search fills
        // them.
        for (BaseColumn column : main_collect) {
            if (column instanceof MeasureColumn) {
                String key = "f" + column.getKey() + "_adj";
                String title = ResManager.loadResFormat("%1_调整合计", "SearchNoDetailErrorPlugin_0", "epm-eb-formplugin", column.getTitle());
                colConfig.add(new Pair<>(key, title));
            }
        }
    }

    /**
     * 查询数据明细无明细标识数据行
     */
    private void searchSubDataErrorRowData() {
        // Reads the whole entry table, keeps non-detail rows, compares each one with its merged
        // adjustment records and shows only rows that have at least one differing measure.
        EntryTemplateConfig tempConfig = getOrCacheTempConfig(null);
        String table = tempConfig.getEntryTable();
        List<Pair<String, String>> colConfig = this.getOrCacheColConfig(null);
        IDataModel dataModel = this.getModel();
        // The grid is cleared first, so an empty result leaves it empty.
        dataModel.deleteEntryData("entryentity");
        String sql = getSql(table, colConfig);
        List<Object[]> rowDatas = new ArrayList<>(16);
        List<String> dimColKeys = tempConfig.getDimKeysList();
        List<String> rowDimNums = tempConfig.getRowDimNums();
        Map<String, Integer> colIndex = createColIndex(colConfig);
        ApplyBillAggHelper helper = ApplyBillAggHelper.getInstance();
        Map<String, Set<Long>> rowDimMembIds = new HashMap<>(16);
        try(DataSet dataSet = DB.queryDataSet("fillEntryData", new DBRoute("epm"), sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] rowVal = new Object[colConfig.size()];
                for (int i = 0; i < colConfig.size(); i++) {
                    String key = colConfig.get(i).getKey();
                    // "_adj" slots stay null here and are filled later from the mismatch map.
                    if (!key.endsWith("_adj")) {
                        rowVal[i] = row.get(key);
                    }
                }
                String dataType = helper.getRowDataType(rowVal);
                // 只要非明细类型的数据
                if (!StringUtils.isEmpty(dataType) && !EntityRowDataType.isDetailData(dataType)) {
                    // 查询当前行数据的维度信息
                    int[] seq = {0};
                    dimColKeys.forEach(dimCol -> {
                        Long membId = row.getLong(dimCol);
                        String dimNum = rowDimNums.get(seq[0]++);
                        // Member ids are collected per dimension as sets, so repeated ids are
                        // queried once.
                        Set<Long> membIds = rowDimMembIds.computeIfAbsent(dimNum, key -> new HashSet<>(16));
                        membIds.add(membId);
                    });
                    rowDatas.add(rowVal);
                }
            }
        }
        // 如果当前为空直接退出
        if (rowDatas.isEmpty()) {
            return;
        }
        // 批量查询审批流的调整数据
        ApproveRecordUtil recordUtil = ApproveRecordUtil.getInstance();
        // Adjustment records are fetched in one call for all member ids gathered, rather than row
        // by row.
        List<AppAdjustRecord> adjustRecords = recordUtil.getAppAdjustRecords(rowDimMembIds, tempConfig.getTemplateID(), tempConfig.getDatasetId(), getModelId(), null);
        // 封装后的调整数据
        Map<Long, EntryTemplateConfig> templateConfigMap = new HashMap<>(16);
        templateConfigMap.put(tempConfig.getTemplateID(), tempConfig);
        Map<Long, Map<String, Map<String, Object>>> mergeAdjustRecord = ApplyBillPluginUitl.mergeAdjustRecord(adjustRecords, templateConfigMap);
        // computeIfAbsent gives an empty map when the template has no records, so every row then
        // takes the null branch below.
        Map<String, Map<String, Object>> totalAdjRecord = mergeAdjustRecord.computeIfAbsent(tempConfig.getTemplateID(), key -> new HashMap<>(16));
        List<BaseColumn> metricCol = tempConfig.getEntryColumns().stream().filter(col -> isNumMetricCol(col)).collect(Collectors.toList());
        // 反算后得到的采集值
        Map<Long, Map<String, Object>> allNoMatchVals = new HashMap<>(16);
        // 判断调整记录是否为当前需要参与反算的数据
        for (Iterator<Object[]> iterator = rowDatas.iterator(); iterator.hasNext(); ) {
            Object[] rowVals = iterator.next();
            String dimMembStr = BgApplyBillUtils.getInstance().seletRowDimMembIds(rowVals, dimColKeys, colIndex);
            Map<String, Object> adjVals = totalAdjRecord.get(dimMembStr);
            // A row with no adjustment record is not removed, so it is still shown, with empty
            // adjustment columns.
            if (adjVals == null) {
                continue;
            }
            Map<String, Object> noMatchCol = new HashMap<>(16);
            for (BaseColumn column : metricCol) {
                String fKey = "f" + column.getKey();
                String cKey = column.getKey();
                // The expected value is the negated adjustment sum. For example, an adjustment of
                // 30 gives -30; a row value of -30 matches, while a row value of 0 stores -30. A
                // missing adjustment expects 0, and compareTo ignores scale, so 1.0 equals 1.00.
                if (column.getFieldtype() == FieldTypeEnum.NumberField){
                    BigDecimal rowVal = (BigDecimal) rowVals[colIndex.get(fKey)];
                    BigDecimal adjVal = (BigDecimal) adjVals.get(cKey);
                    if (adjVal == null){
                        adjVal = BigDecimal.ZERO;
                    } else{
                        adjVal = BigDecimal.ZERO.subtract(adjVal);
                    }
                    if (rowVal.compareTo(adjVal) != 0){
                        noMatchCol.put(fKey, adjVal);
                    }
                } else {
                    // The other branch covers integer fields, the only remaining type allowed by
                    // isNumMetricCol.
                    Integer rowVal = (Integer) rowVals[colIndex.get(fKey)];
                    Integer adjVal = (Integer)adjVals.get(cKey);
                    if (adjVal == null){
                        adjVal = 0;
                    } else{
                        adjVal = -adjVal;
                    }
                    if (!rowVal.equals(adjVal)){
                        noMatchCol.put(fKey, adjVal);
                    }
                }
            }
            // 反算后值与填报数据不一致的记录，确保填报数据一致不必再显示
            if (!noMatchCol.isEmpty()){
                allNoMatchVals.put(helper.getRowId(rowVals), noMatchCol);
            } else {
                iterator.remove();
            }
        }
        if (rowDatas.size() > 0) {
            // Member names are loaded per dimension number for the ids gathered during the scan.
            Map<String, Map<Long, String>> idMapNames = selectDimMembNames(rowDimMembIds);
            dataModel.batchCreateNewEntryRow("entryentity", rowDatas.size());
            // rowCount follows rowDatas order, which matches the rows created in one batch just
            // above.
            int rowCount = 0;
            Map<String, String> colMapDimNum = tempConfig.selectColumnMapDimNum();
            // 封装数据
            for (Object[] rowVal : rowDatas) {
                Long rowId = helper.getRowId(rowVal);
                Map<String, Object> noMatchVal = allNoMatchVals.get(rowId);
                for(int i = 0; i < colConfig.size(); i++) {
                    String key = colConfig.get(i).getKey();
                    if (key.endsWith("_adj")) {
                        if (noMatchVal != null) {
                            // Mismatch values are keyed by "f<key>", so the "_adj" suffix is
                            // stripped to find the value for "f<key>_adj".
                            Object adjVal = noMatchVal.get(key.replace("_adj", ""));
                            if (adjVal != null) {
                                dataModel.setValue(key, adjVal, rowCount);
                            }
                        }
                        continue;
                    }
                    String rowDimNum = colMapDimNum.get(key);
                    Map<Long, String> names = idMapNames.get(rowDimNum);
                    // Only dimension columns have a name map; they are written as "id(name)",
                    // which the write-back and the record lookup parse back. Other columns get the
                    // raw value.
                    if (names != null) {
                        Long id = (Long)rowVal[i];
                        String name = names.get(id);
                        dataModel.setValue(key, id + "(" + name + ")", rowCount);
                    } else {
                        dataModel.setValue(key, rowVal[i], rowCount);
                    }
                }
                rowCount++;
            }
        }
    }

    /**
     * 判断当前列是否为数值类型（金额或整数）的指标列
     */
    private boolean isNumMetricCol(BaseColumn column) {
        return column instanceof MeasureColumn && (column.getFieldtype() == FieldTypeEnum.NumberField || column.getFieldtype() == FieldTypeEnum.IntField);

    }

    @Override
    protected  String getSql(String table, List<Pair<String, String>> colConfig) {
        // For example, keys fa, fb and fa_adj give "select fa,fb from t"; the last comma is
        // removed after the loop.
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        colConfig.forEach(p -> {
            if (!p.getKey().endsWith("_adj"))
                sb.append(p.getKey()).append(',');
        });
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" from ").append(table);
        return sb.toString();
    }

    /**
     * 点击行查询调整记录
     */
    public void searchAdjRecord() {
        // A value below zero means no current row, and nothing is opened.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if(currentRowIndex < 0) {
            return;
        }
        DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        EntryTemplateConfig tempConfig = getOrCacheTempConfig(null);
        Map<String, String> dims = new HashMap<>(16);
        Map<String, String> columnMapDimNum = tempConfig.selectColumnMapDimNum();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (String dimKey : tempConfig.getDimKeysList()) {
            String dimIdStr = rowObj.getString(dimKey);
            // The id is cut from the "id(name)" cell text, then resolved in the model cache by
            // dimension number, so the page receives member numbers rather than ids.
            dimIdStr = dimIdStr.substring(0, dimIdStr.indexOf('('));
            String dimNum = columnMapDimNum.get(dimKey);
            Member member = modelCacheHelper.getMember(dimNum, null, Long.valueOf(dimIdStr));
            dims.put(columnMapDimNum.get(dimKey), member.getNumber());
        }
        // The page is opened in adjust mode for the apply audit bill type, limited to the current
        // template, dataset and model.
        FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage("", null, dims,
                tempConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.APPLYAUDIT, tempConfig.getDatasetId(), this.getModelId());
        this.getView().showForm(adjustShowPage);
    }
}
