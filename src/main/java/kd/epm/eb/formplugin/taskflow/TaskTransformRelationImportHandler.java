/*
 * Validates imported task transform relation rows before they are kept. init reads the model and
 * org view from the import parameters, and the later hooks depend on both ids. addBillColsInfo
 * hides some detail columns and makes the inflow and outflow numbers required, and
 * beforeBaseDataQuery filters base data lookups to the model. beforeSaveData runs a row check that
 * logs errors and drops failing rows from the map it is given. Rows are checked in the map's
 * iteration order, and the outflow members of each accepted row are remembered so that later rows
 * can be tested against them.
 */
package kd.epm.eb.formplugin.taskflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.poi.ss.usermodel.Workbook;

public class TaskTransformRelationImportHandler extends AbstractBillImportHandler {

    /**
     * Model id from the "model" parameter; it filters base data queries, the business model lookup
     * and the member cache.
     */
    private Long modelId;
    /**
     * Org view id used both for the member existence checks and for the entity read-permission
     * lookup.
     */
    private Long orgViewId;
    /**
     * Key prefixes, not exact keys: any base column whose key starts with one of them is dropped
     * from the column set.
     */
    private List<String> detailHiddenColumns;
    /**
     * Exact column keys that are flagged as must-input.
     */
    private List<String> mustInputColumns;

    /**
     * Must run before the other hooks, because they read modelId, orgViewId and the two column
     * lists set here.
     */
    @Override
    public void init(IFormView formView, Map<String, Object> params, String entityKey) {
        super.init(formView, params, entityKey);
        this.modelId = IDUtils.toLong(params.get("model"));
        this.orgViewId = IDUtils.toLong(params.get("orgViewId"));
        this.detailHiddenColumns = new ArrayList<>(2);
        detailHiddenColumns.add("showname");
        detailHiddenColumns.add("modifier");
        detailHiddenColumns.add("modifydate");
        this.mustInputColumns = new ArrayList<>(2);
        mustInputColumns.add("taskinput.number");
        mustInputColumns.add("taskoutput.number");
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        // An explicit iterator is used so that columns can be removed while the map is walked;
        // removing through the map itself would break the iteration.
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        while (detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            if (mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }
            for (String column : detailHiddenColumns) {
                if (key.startsWith(column)) {
                    detailIterator.remove();
                    // Stop after the first matching prefix, since the entry is already removed and
                    // a second remove on the iterator would throw.
                    break;
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        // Restricts every base data lookup made during import to the current model, so numbers are
        // resolved only among that model's records.
        qFilterList.add(new QFilter("model", "=", modelId));
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        super.beforeSaveData(billObjs, book, args);
        // Runs after the base class hook; rows that fail are removed from billObjs, so only
        // passing rows remain for saving.
        checkTaskTransRelation(billObjs);
    }

    /**
     * Checks each row in order: both lists present, every member found in the org view, outflow
     * members not shared with an earlier accepted row, and, for users without model management
     * rights, read permission on every member. Each failure is logged on the row and its sequence
     * is recorded; most failures skip the rest of the checks for that row.
     */
    private void checkTaskTransRelation(Map<Integer, DynamicObject> billObjs) {

        //检查是否有任务流出信息交叉
        boolean isModelManage = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        // Stays empty for model managers, who skip the permission checks below.
        Set<Long> permOrgIds = new HashSet<>(16);
        if (!isModelManage) {
            // Read-permitted entity member ids under this org view and the business model found by
            // getBizModelId; a null result is treated as no permission.
            Set<Long> permIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, getBizModelId(), orgViewId, true);
            if (permIds != null) {
                permOrgIds.addAll(permIds);
            }
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // Sequences of failed rows, collected here and removed only after the loop so that
        // billObjs is not changed while it is being iterated.
        Set<Integer> errorBillSeqs = new HashSet<>(billObjs.size());
        // Outflow member ids of each accepted row, keyed by row sequence; later rows are compared
        // against these.
        Map<Integer, Set<Long>> rowOrgIdMap = new HashMap<>(16);
        for (Map.Entry<Integer, DynamicObject> billEntry : billObjs.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject rowObj = billEntry.getValue();

            DynamicObjectCollection inputOrgList = rowObj.getDynamicObjectCollection("taskinput");
            if (CollectionUtils.isEmpty(inputOrgList)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(rowObj, ResManager.loadKDString("任务流入信息不能为空。", "TaskTransformRelationImportHandler_2", "epm-eb-formplugin"));
                continue;
            }
            DynamicObjectCollection outputOrgList = rowObj.getDynamicObjectCollection("taskoutput");
            if (CollectionUtils.isEmpty(outputOrgList)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(rowObj, ResManager.loadKDString("任务流出信息不能为空。", "TaskTransformRelationImportHandler_3", "epm-eb-formplugin"));
                continue;
            }

            //任务流入维度成员验证
            Set<String> inputOrgNumbers = new HashSet<>(16);
            Map<Long, String> inputOrgMap = new HashMap<>(16);
            for (DynamicObject inputOrg : inputOrgList) {
                // An id not found in the model cache under orgViewId is reported by its number,
                // and all missing numbers of the row go into one message.
                Long orgId = inputOrg.getLong("fbasedataid.id");
                String orgNumber = inputOrg.getString("fbasedataid.number");
                Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
                if (orgMember == null) {
                    inputOrgNumbers.add(orgNumber);
                }
                inputOrgMap.put(orgId, orgNumber);
            }
            if (CollectionUtils.isNotEmpty(inputOrgNumbers)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(rowObj, ResManager.loadResFormat("任务流入信息的维度%1不存在。", "TaskTransformRelationImportHandler_4", "epm-eb-formplugin", String.join(";", inputOrgNumbers)));
                continue;
            }

            //任务流出维度成员验证
            Set<String> outputOrgNumbers = new HashSet<>(16);
            Set<Long> outputOrgIds = new HashSet<>(16);
            Map<Long, String> outputOrgMap = new HashMap<>(16);
            for (DynamicObject outputOrg : outputOrgList) {
                Long orgId = outputOrg.getLong("fbasedataid.id");
                String orgNumber = outputOrg.getString("fbasedataid.number");
                Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
                if (orgMember == null) {
                    outputOrgNumbers.add(orgNumber);
                }
                outputOrgIds.add(orgId);
                outputOrgMap.put(orgId, orgNumber);
            }
            if (CollectionUtils.isNotEmpty(outputOrgNumbers)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(rowObj, ResManager.loadResFormat("任务流出信息的维度%1不存在。", "TaskTransformRelationImportHandler_5", "epm-eb-formplugin", String.join(";", outputOrgNumbers)));
                continue;
            }

            // No continue here, so an overlap with several earlier rows logs one message per row,
            // and the permission checks still run. Example: row 2 outputs {A, B} and row 3 outputs
            // {B, C} share B, so row 3 is logged against row 2 and dropped; row 4 with {C} then
            // passes, because row 3 was never registered.
            for (Map.Entry<Integer, Set<Long>> entry : rowOrgIdMap.entrySet()) {
                int row = entry.getKey();
                Set<Long> rowOrgIds = entry.getValue();
                Set<Long> intersection = rowOrgIds.stream().filter(item -> outputOrgIds.contains(item)).collect(Collectors.toSet());
                if (!intersection.isEmpty()) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(rowObj, ResManager.loadResFormat("第%1行和第%2行的任务流出信息（维度成员）不能存在交叉关系，请调整。", "TaskTransformRelationImportHandler_6", "epm-eb-formplugin", row, billSeq));
                }
            }

            if (!isModelManage) {
                // With no readable entity members at all, every row fails here for a user who is
                // not a model manager.
                if (permOrgIds.isEmpty()) {
                    errorBillSeqs.add(billSeq);
                    addErrorLog(rowObj, ResManager.loadResFormat("没有组织成员读取权限。", "TaskTransformRelationImportHandler_7", "epm-eb-formplugin"));
                    continue;
                }
                // Inflow ids outside the permitted set; their numbers are reported together, and
                // the outflow check is skipped for this row.
                Set<Long> inputIds = inputOrgMap.keySet().stream().filter(id -> !permOrgIds.contains(id)).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(inputIds)) {
                    Set<String> errorOrgNumbers = new HashSet<>(16);
                    for (Long id : inputIds) {
                        errorOrgNumbers.add(inputOrgMap.get(id));
                    }
                    errorBillSeqs.add(billSeq);
                    addErrorLog(rowObj, ResManager.loadResFormat("没有任务流入信息%1的读取权限。", "TaskTransformRelationImportHandler_8", "epm-eb-formplugin", String.join(";", errorOrgNumbers)));
                    continue;
                }
                Set<Long> outputIds = outputOrgMap.keySet().stream().filter(id -> !permOrgIds.contains(id)).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(outputIds)) {
                    Set<String> errorOrgNumbers = new HashSet<>(16);
                    for (Long id : outputIds) {
                        errorOrgNumbers.add(outputOrgMap.get(id));
                    }
                    errorBillSeqs.add(billSeq);
                    addErrorLog(rowObj, ResManager.loadResFormat("没有任务流出信息%1的读取权限。", "TaskTransformRelationImportHandler_9", "epm-eb-formplugin", String.join(";", errorOrgNumbers)));
                    continue;
                }

            }
            // Reached only by rows with no earlier error except an outflow overlap; an
            // overlapping row is not registered, as it is removed at the end.
            if (!errorBillSeqs.contains(billSeq)) {
                rowOrgIdMap.put(billSeq, outputOrgIds);
            }
        }
        errorBillSeqs.forEach(billObjs::remove);
    }

    /**
     * Finds the business model with number "AunnalBudget" in the current model and returns its id,
     * or 0 when there is none; the id only feeds the permission lookup.
     */
    private Long getBizModelId() {
        Long bizModelId = 0L;
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", "AunnalBudget");

        DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", qFilter.toArray());
        if (bizModel != null) {
            bizModelId = bizModel.getLong("id");
        }
        return bizModelId;
    }

}
