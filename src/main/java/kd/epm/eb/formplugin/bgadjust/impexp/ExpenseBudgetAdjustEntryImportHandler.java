/*
 * Customizes the import of expense budget adjustment detail rows for one model and bill type. init
 * reads the model id and bill type, builds the lists of hidden and mandatory column names, and
 * loads the model's custom dimensions. addBillColsInfo then uses that state to mark, retitle and
 * drop columns. Before base-data lookups, model filters are added to each query. Before saving,
 * each row is validated, the first failure per row is logged, and failed rows are removed from the
 * map that is saved afterwards, with format checks run before model-cache member lookups.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Workbook;

public class ExpenseBudgetAdjustEntryImportHandler extends AbstractBillImportHandler {
    /**
     * Entries are matched as key prefixes in addBillColsInfo, so "groupnum" drops any column key
     * that starts with it.
     */
    private List<String> detailHiddenColumns;     //隐藏columnName 需要小写
    private List<String> mustInputColumns;        //必填的columnName 需要小写
    private Long modelId;
    private String billType;
    /**
     * Custom dimensions of the model, keyed by entry field key: a column belongs to a dimension
     * when its key starts with that key plus a dot, and each entry is checked on every row during
     * validation.
     */
    private Map<String, Dimension> customDimMap;

    @Override
    public void init(IFormView formview, Map<String, Object> data, String entityKey) {
        super.init(formview, data, entityKey);
        this.modelId = (Long) data.get("model");
        this.billType = (String) data.get("billtype");
        detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getMustInputColumns();

        // 单据类型为1时隐藏调剂组号
        if ("1".equals(billType)) {
            detailHiddenColumns.add("groupnum");
        }

        // 隐藏动态自定义维度对应的字段
        customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);
        // Slots customdim1 to customdim6 are handled, and those beyond the model's dimension count
        // are hidden, so 2 custom dimensions hide customdim3 through customdim6 while 6 or more
        // hide none.
        int maxCustomDimSize = customDimMap.size();
        for (int i = maxCustomDimSize + 1; i < 7; i++) {
            detailHiddenColumns.add("customdim"+i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        super.addBillColsInfo(colConfig);
        // The whole entry group is marked mandatory before the per-column flags are set.
        colConfig.setMustInput(true);

        Map<String, ExcelCol> detailColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
        while (detailIterator.hasNext()) {
            Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
            String key = excelColEntry.getKey();
            ExcelCol excelCol = excelColEntry.getValue();
            if (mustInputColumns.contains(key)) {
                excelCol.setMustInput(true);
            }
            // 特殊处理调剂组号列
            if ("groupnum".equals(key) && !"1".equals(billType)) {
                // For bill types other than "1" the column is renamed and made mandatory; for type
                // "1" it is in the hidden list and removed below.
                excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                excelCol.setMustInput(true);
            }

            // 修改自定义维度 title 及 非组合查询
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey()+".";
                Dimension customDim = customDimEntry.getValue();
                // For example, key "customdim1.number" matches dimension key "customdim1" through
                // the "customdim1." prefix and takes the dimension's name as its title, and a
                // matching column is cast to BaseDataCol to turn off combined query.
                if (key.startsWith(customDimKey)) {
                    BaseDataCol col = (BaseDataCol)excelCol;
                    col.setTitle(customDim.getName());
                    col.setCombineQ(false);
                }
            }

            // Hidden columns are matched by prefix and removed through the iterator, which avoids
            // a ConcurrentModificationException; the changes above have already been applied to a
            // column that is removed here.
            for (String column : detailHiddenColumns) {
                if (key.startsWith(column)) {
                    detailIterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qfList, String groupKey, String colKey) {
        super.beforeBaseDataQuery(qfList, groupKey, colKey);
        // Both helpers add filters to qfList using the group key and model id, and the second one
        // also uses the column key.
        AdjustImpExpUtil.setBaseDataQuery(qfList,groupKey,modelId);
        AdjustImpExpUtil.setEBQueryFilter(qfList,groupKey,colKey,modelId);
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> dyMap, Workbook workbook, Map<String, Object> data) {
        super.beforeSaveData(dyMap, workbook, data);
        // Failed rows are removed from dyMap here, so whatever saves dyMap afterwards sees only
        // rows that passed.
        checkBillDetailColumn(dyMap);        // 校验明细行数据
    }

    // 校验明细行数据，移除校验不通过的行
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        // Failed sequence numbers are collected and removed after the loop, because removing from
        // billMap while iterating its entry set would break the iteration.
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billDetail = billEntry.getValue();
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // The integer part is the text before the first dot of the plain string, so a minus
            // sign counts: "-1234567890123.5" gives "-1234567890123", which has 14 characters and
            // is rejected.
            String intStr = adjustData.toPlainString().split("\\.")[0];
            if (intStr.length() > 13) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail,
                    ResManager.loadKDString("调整金额整数部分不允许超过13位。", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // Scale counts trailing zeros too, so 1.005 and 1.000 both have scale 3 and fail,
            // while 1.10 passes.
            if (adjustData.scale() > 2) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail,
                    ResManager.loadKDString("调整金额最多保留2位小数。", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 校验调剂组号，最大长度为10
            String groupNum = billDetail.getString("groupnum");
            if (groupNum.length() > 10) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail,
                    ResManager.loadKDString("调剂组号最大长度为10。", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[0]));
                continue;
            }
            // 校验调剂组号只能包含数值和字母
            groupNum = groupNum.replaceAll("[a-zA-Z0-9]+","");
            // Anything left after the ASCII letters and digits are stripped fails, so "A-1"
            // becomes "-" and is rejected, while "AB12" becomes empty and passes.
            if (StringUtils.isNotEmpty(groupNum)) {
                errorBillSeqs.add(billSeq);
                addErrorLog(billDetail, ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                continue;
            }

            // 校验自定义维度是否为空，及成员是否为明细节点
            boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
            if (isEmpty) {
                continue;
            }
            checkMemberIsLeaf(billDetail, billSeq, errorBillSeqs, modelCacheHelper);
        }
        errorBillSeqs.forEach(billMap::remove);
    }

    private void checkMemberIsLeaf(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet, IModelCacheHelper modelCacheHelper) {
        String entityNumber = billDetail.getString("entity.number");
        String accountNumber = billDetail.getString("account.number");
        // Members are looked up in the model cache by dimension number and member number with a
        // null second argument; the entity is checked first, then the account, then each custom
        // dimension, and the first non-leaf stops the checks.
        Member entityMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), null, entityNumber);
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);

        if (!entityMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail, ResManager.loadResFormat("组织的成员编码“%1”无权限或非明细节点。", "OverallBudgetAdjustImportPlugin_9", "epm-eb-formplugin", new Object[] {entityNumber}));
            return;
        }

        // 判断科目层级
        if (!accountMember.isLeaf()) {
            errorBillSeqSet.add(billSeq);
            addErrorLog(billDetail,  ResManager.loadResFormat("无科目的成员编码“%1”的权限，或为非明细节点。", "OverallBudgetAdjustImportPlugin_10", "epm-eb-formplugin", new Object[]{accountNumber}));
            return;
        }
        // 判断自定义维度层级
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDimension = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // This is reached only after isRowCustomDimEmpty found every custom dimension object
            // present on the row.
            String customDimNumber = customDimObj.getString("number");
            Member member = modelCacheHelper.getMember(customDimension.getNumber(), null, customDimNumber);
            if (!member.isLeaf()) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。", "OverallBudgetAdjustImportPlugin_12", "epm-eb-formplugin", new Object[] {customDimension.getName(), customDimNumber}));
                return;
            }
        }
    }

    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            // Only the first empty custom dimension is logged, and then the row is marked failed
            // and the loop stops.
            if (customDimObj == null) {
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail, ResManager.loadResFormat("%1编码不能为空。", "OverallBudgetAdjustImportPlugin_13", "epm-eb-formplugin", new Object[] {customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }
}
