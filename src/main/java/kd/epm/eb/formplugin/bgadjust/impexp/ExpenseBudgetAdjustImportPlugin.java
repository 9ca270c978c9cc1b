/*
 * Imports expense budget adjustment bills from an Excel workbook as a handler in the bill import
 * framework. init captures the model, the bill type and the model's custom dimensions; every later
 * hook reads this state, so init has to run first. addBillColsInfo uses that state to shape the
 * template columns, and beforeBaseDataQuery narrows the base-data lookups used to resolve cell
 * values. afterReadOneBill fills the fields the user never types, such as number, applier, model
 * and row hidden values. beforeSaveData then runs row validation followed by leaf and
 * write-permission checks, dropping each failing bill from the map it is given.
 */
package kd.epm.eb.formplugin.bgadjust.impexp;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillImportHandler;

import org.apache.poi.ss.usermodel.Workbook;

import static kd.epm.eb.common.enums.SysDimensionEnum.Account;
import static kd.epm.eb.common.enums.SysDimensionEnum.ChangeType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Currency;
import static kd.epm.eb.common.enums.SysDimensionEnum.DataType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Entity;
import static kd.epm.eb.common.enums.SysDimensionEnum.Metric;
import static kd.epm.eb.common.enums.SysDimensionEnum.Period;
import static kd.epm.eb.common.enums.SysDimensionEnum.Version;

public class ExpenseBudgetAdjustImportPlugin extends AbstractBillImportHandler {

    /**
     * 头隐藏字段
     */
    private List<String> headHiddenColumns;

    /**
     * 分录隐藏字段
     */
    private List<String> detailHiddenColumns;

    /**
     * 模板必录列
     */
    private List<String> mustInputColumns;

    /**
     * 单据标识
     */
    private String formKey;

    /**
     * 模型ID
     */
    private Long modelId;

    /**
     * 单据类型
     */
    private String billType;

    /**
     * 模型自定义维度
     */
    private Map<String,Dimension> customDimMap;

    /**
     * Reads the model id from the params key "model" and the bill type from "billtype" through
     * Long and String casts, so those entries must hold these types. The entity key is kept as the
     * form key that the code-rule service later uses.
     */
    @Override
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        super.init(formview, params, entityKey);
        formKey = entityKey;
        modelId = (Long)params.get("model");
        billType = (String) params.get("billtype");
        //初始化字段
        headHiddenColumns = AdjustImpExpUtil.getHeadHiddenColumns();
        detailHiddenColumns = AdjustImpExpUtil.getDetailHiddenColumns();
        mustInputColumns = AdjustImpExpUtil.getMustInputColumns();
        // For bill type "1" the group-number column is hidden outright; for other types
        // addBillColsInfo instead makes it mandatory with a fixed title.
        if("1".equals(billType)){
            detailHiddenColumns.add("groupnum");
        }
        //处理自定义维度字段
        customDimMap = AdjustImpExpUtil.getCustomDimsByModel(modelId);
        //数量
        int maxCustomDimSize = customDimMap.size();
        //隐藏自定义维字段
        for (int i = maxCustomDimSize + 1; i < 7 ; i++) {
            // Custom dimension fields run from customdim1 to customdim6, and those past the
            // model's count are hidden. Example: a model with 2 custom dimensions hides customdim3
            // through customdim6, while a model with 6 or more hides none. The names are appended
            // to the list the utility returned.
            detailHiddenColumns.add("customdim" + i);
        }
    }

    @Override
    public void addBillColsInfo(BillColGroup colConfig) {
        //整理排除字段
        super.addBillColsInfo(colConfig);
        // Head columns are dropped by prefix match through the iterator's own remove, which keeps
        // the iteration valid; a hidden name therefore also removes every column whose key starts
        // with it.
        Map<String, ExcelCol> headColumnMap = colConfig.getBaseCols();
        Iterator<Map.Entry<String, ExcelCol>> headIterator = headColumnMap.entrySet().iterator();
        while (headIterator.hasNext()){
            Map.Entry<String, ExcelCol> headEntry = headIterator.next();
            String fieldKey = headEntry.getKey();
            for (String column : headHiddenColumns) {
                if(fieldKey.startsWith(column)){
                    headIterator.remove();
                    break;
                }
            }
        }
        //处理分录
        Map<String, BillColGroup> childMap = colConfig.getChildEntrys();
        Iterator<Map.Entry<String, BillColGroup>> childIterator = childMap.entrySet().iterator();
        while (childIterator.hasNext()){
            Map.Entry<String, BillColGroup> childEntry = childIterator.next();
            String fieldKey = childEntry.getKey();
            //排除内部用的字段
            if("entryentity".equals(fieldKey)){
                childIterator.remove();
                continue;
            }
            //调整费用分录信息
            if("adjdetailentity".equals(fieldKey)){
                BillColGroup billColGroup = childEntry.getValue();
                //设置分录必录
                billColGroup.setMustInput(true);
                Map<String, ExcelCol> detailColumnMap = billColGroup.getBaseCols();
                //处理明细
                Iterator<Map.Entry<String, ExcelCol>> detailIterator = detailColumnMap.entrySet().iterator();
                while (detailIterator.hasNext()){
                    Map.Entry<String, ExcelCol> excelColEntry = detailIterator.next();
                    String key = excelColEntry.getKey();
                    ExcelCol excelCol = excelColEntry.getValue();
                    //设置必填
                    if(mustInputColumns.contains(key)){
                        excelCol.setMustInput(true);
                    }
                    //调剂组号列
                    if("groupnum".equals(key) && !"1".equals(billType)){
                        //固定名字:调剂组号
                        excelCol.setTitle(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin"));
                        //设置必填
                        excelCol.setMustInput(true);
                    }
                    //自定义维度列特殊处理
                    for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                        // A column belongs to a custom dimension when its key begins with that
                        // dimension's field key followed by a dot; such columns take the
                        // dimension's name as title and are cast to BaseDataCol, so they must be
                        // base-data columns.
                        String customDimKey = customDimEntry.getKey() + ".";
                        Dimension customDim = customDimEntry.getValue();
                        if(key.startsWith(customDimKey)){
                            //使用维度名称作为列标题
                            BaseDataCol col = (BaseDataCol) excelCol;
                            col.setTitle(customDim.getName());
                            //设置不需要全名，只需要编码列
                            col.setCombineQ(false);
                        }
                    }
                    //排除字段
                    for (String column : detailHiddenColumns) {
                        // Hiding runs after the title and must-input flags are set, so a hidden
                        // column is removed whatever flags it received; break is needed because
                        // the entry is already gone after the first matching prefix.
                        if(key.startsWith(column)){
                            detailIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
        // The framework's own filters are added first, then model-based filters for this base-data
        // type and the extra filters keyed by column, all into the same list.
        super.beforeBaseDataQuery(qFilterList, baseDataKey, colKey);
        //为基础资料根据维度添加过滤值
        AdjustImpExpUtil.setBaseDataQuery(qFilterList, baseDataKey, modelId);
        //额外的过滤条件
        AdjustImpExpUtil.setEBQueryFilter(qFilterList, baseDataKey, colKey, modelId);
    }

    @Override
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
        // The checks run in this order and each removes failing bills from billObjs, so the
        // permission check only sees bills that passed the row checks and relies on the multperiod
        // entries the row check adds.
        super.beforeSaveData(billObjs, book, args);
        //头必录字段校验
        checkBillHeaderColumn(billObjs);
        //行必录、长度判断字段校验
        checkBillDetailColumn(billObjs);
        //数据权限校验
        checkMemberPerm(billObjs);
    }

    @Override
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        // The framework's log entry is written first; the utility then records a business
        // operation log for the bills passed in as saved.
        super.addOpLog(entityKey, sussSize, errorSize, savedBillobjs, logInfo);
        //记录业务操作日志
        AdjustImpExpUtil.saveOperateLog(savedBillobjs, logInfo);
    }

    @Override
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
        // Fills the head and row fields the template hides, since they cannot be entered in the
        // sheet.
        super.afterReadOneBill(billSeq, billObj);
        //设置头隐藏字段值
        setBillHeadHiddenColumnValue(billObj);
        //设置行隐藏字段值
        setBillDetailHiddenColumnValue(billObj);
    }

    /**
     * 设置头隐藏字段值
     */
    private void setBillHeadHiddenColumnValue(DynamicObject billObj){
        //单据编号
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // A bill number is requested per bill from the code-rule service, using the form key
        // captured in init and the bill object itself.
        String billNumber = service.getNumber(formKey, billObj, null);
        //申请人
        Long userId = UserUtils.getUserId();
        //根据用户获取人员信息
        Map<String, String> userInfo = AdjustImpExpUtil.getUserInfo(userId);
        // The applier is always the current user, and company, department and position come from
        // that user's info map, so each imported bill is attributed to the importing user; status
        // is set to "A" and the apply date to the current time.
        billObj.set("billno", billNumber);
        billObj.set("applier", userId);
        billObj.set("company", userInfo.get("company"));
        billObj.set("department", userInfo.get("department"));
        billObj.set("position", userInfo.get("position"));
        billObj.set("billstatus", "A");
        billObj.set("billtype", this.billType);
        billObj.set("applydate", new Date());
        billObj.set("model", this.modelId);
        // Data type and change type are looked up by fixed member numbers in the model, which
        // costs two queries for every bill read.
        billObj.set("datatype",getDataType(modelId));
        billObj.set("changetype",getChangeType(modelId));
    }

    /**
     * 设置行隐藏字段值
     */
    private void setBillDetailHiddenColumnValue(DynamicObject billObj){
        // Row hidden fields are filled by the shared utility from the model id, the custom
        // dimension map and the field name "period".
        DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
        //给分录隐藏字段赋值
        AdjustImpExpUtil.setHiddenEntryData(billDetails, this.modelId, this.customDimMap, "period", null);
    }

    private void checkBillHeaderColumn(Map<Integer, DynamicObject> billMap) {
    }

    private void checkMemberPerm( Map<Integer, DynamicObject> billObjs){
        // Every bill is checked, and each bill without permission is recorded here.
        Set<Integer> errorBillSeqs = new HashSet<>(billObjs.size());
        // hasPermForDimMember records the failing sequence and its message itself, so the loop
        // only has to visit every bill.
        for (Map.Entry<Integer, DynamicObject> billEntry : billObjs.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            boolean hasPerm = hasPermForDimMember( billObj, billSeq, errorBillSeqs);
            if(!hasPerm){
                //如果有错误，需要删除单据，直接返回错误
                continue;
            }
        }
        // Removal waits until the loop ends because removing from billObjs while iterating its
        // entry set could break the iteration.
        errorBillSeqs.forEach(billObjs::remove);
    }

    /**
     * Validates each bill's rows and, as a side effect, gathers the distinct row periods into the
     * bill's multperiod collection. Checking stops at the first failing row, whose error is logged
     * on that row; later rows are neither checked nor added to multperiod.
     */
    private void checkBillDetailColumn(Map<Integer, DynamicObject> billMap) {
        Set<Integer> errorBillSeqs = new HashSet<>(billMap.size());
        for (Map.Entry<Integer, DynamicObject> billEntry : billMap.entrySet()) {
            Integer billSeq = billEntry.getKey();
            DynamicObject billObj = billEntry.getValue();
            //根据期间成员过滤
            List<Long> periodIds = new ArrayList<>(16);
            //多期间
            DynamicObjectCollection budgetPeriods = billObj.getDynamicObjectCollection("multperiod");
            //行分录
            DynamicObjectCollection billDetails = billObj.getDynamicObjectCollection("adjdetailentity");
            //行自定义维集合
            Set<String> rowCustomDimSet = new HashSet<>(billDetails.size());
            for (DynamicObject billDetail : billDetails) {
                //汇总行期间成员到多期间
                Long periodId = billDetail.getLong("period.id");
                // Distinct periods are tracked in a list, so two rows with the same period add
                // only one multperiod entry, which references the period id through
                // fbasedataid_id.
                if(!periodIds.contains(periodId)){
                    periodIds.add(periodId);
                    DynamicObject period = budgetPeriods.addNew();
                    period.set("fbasedataid_id", periodId);
                }

                //校验调剂金额：整数最多13位，小数最多2位
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                // Integer digits are counted on the plain string before the dot, so an exponent
                // form never appears; a minus sign counts as a character, e.g. -12.5 gives "-12",
                // length 3.
                String intStr = adjustData.toPlainString().split("\\.")[0];
                if(intStr.length() > 13){
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail,ResManager.loadKDString("调整金额整数部分不允许超过13位。", "OverallBudgetAdjustImportPlugin_23", "epm-eb-formplugin", new Object[]{}));
                    break;
                }
                // Scale counts the written decimal places including trailing zeros: 3.10 has scale
                // 2 and passes, while 3.100 has scale 3 and fails.
                if(adjustData.scale() > 2){
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail,ResManager.loadKDString("调整金额最多保留2位小数。", "OverallBudgetAdjustImportPlugin_16", "epm-eb-formplugin", new Object[]{}));
                    break;
                }
                //调剂组号
                String groupNum = billDetail.getString("groupnum");
                // Length is checked before content: an 11-character group number fails here, and
                // an empty one passes both checks.
                if(groupNum.length() > 10){
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail,ResManager.loadKDString("调剂组号最大长度为10。", "OverallBudgetAdjustImportPlugin_24", "epm-eb-formplugin", new Object[]{}));
                    break;
                }
                // Removing every run of ASCII letters and digits leaves only other characters, so
                // any remainder is an error: "A1-2" leaves "-" and fails.
                groupNum = groupNum.replaceAll("[a-zA-Z0-9]+", "");
                if(StringUtils.isNotEmpty(groupNum)){
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail,ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[]{}));
                    break;
                }
                //行自定义维必录校验
                boolean isEmpty = isRowCustomDimEmpty(billDetail, billSeq, errorBillSeqs);
                // isRowCustomDimEmpty has already recorded the sequence and the message, so only
                // the break is left to do here.
                if(isEmpty){
                    break;
                }
                //判断行自定义维是否相同
                boolean isSame = isRowCustomDimSame(billDetail, rowCustomDimSet);
                // rowCustomDimSet is created per bill, so a repeated combination is rejected only
                // inside one bill; the same combination in two bills is allowed.
                if(isSame){
                    errorBillSeqs.add(billSeq);
                    addErrorLog(billDetail,ResManager.loadKDString("单据分录存在相同的维度组合，请重新设置。", "OverallBudgetAdjustImportPlugin_3", "epm-eb-formplugin", new Object[]{}));
                    break;
                }
            }
            // Only the distinct periods gathered before any break are counted: 19 pass, 20 or more
            // fail, and the error is logged on the bill rather than on a row.
            if(periodIds.size() >= 20){
                errorBillSeqs.add(billSeq);
                addErrorLog(billObj,ResManager.loadKDString("请选择20个以内的期间成员。", "OverallBudgetAdjustImportPlugin_4", "epm-eb-formplugin", new Object[]{}));
            }
        }
        errorBillSeqs.forEach(billMap::remove);
    }

    /**
     * 校验维度成员是否为明细节点以及当前用户是否有写入权限
     */
    private boolean hasPermForDimMember(DynamicObject dataEntity, Integer billSeq, Set<Integer> errorBillSeqSet) {
        // 授权控制维度
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(e -> e.getNumber()).collect(Collectors.toList());
        // 当前用户
        Long userId = UserUtils.getUserId();
        //模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // definedDim keeps non-preset dimensions in the model's dimension order, and position i
        // stands for the row field customdim(i+1); the custom-dimension checks below depend on
        // that numbering. permControlDim keeps the permission-controlled dimensions, also in model
        // order.
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        List<String> headCheckLeaf = Arrays.asList("Year", "Version", "Currency");

        for (Dimension dimension : dimensionList) {
            if(!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if(permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }

        DynamicObjectCollection adjdetailentity = dataEntity.getDynamicObjectCollection("adjdetailentity");
        for (DynamicObject detail : adjdetailentity) {
            DynamicObject entity = detail.getDynamicObject(Entity.getNumber().toLowerCase());
            DynamicObject account = detail.getDynamicObject(Account.getNumber().toLowerCase());
            // Entity and account leaf checks run only when both are set on the row; members are
            // looked up in the model cache by dimension number and id.
            if(entity != null && account != null){
                Member entityMember = modelCacheHelper.getMember(Entity.getNumber(), 0l, entity.getLong("id"));
                Member accountMember = modelCacheHelper.getMember(Account.getNumber(), 0l, account.getLong("id"));
                // 提示 %1的成员编码“%2”为非明细节点。
                if(!entityMember.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{Entity.getNumber(),entityMember.getNumber()}));
                    return false;
                }
                if(!accountMember.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{Account.getNumber(),accountMember.getNumber()}));
                    return false;
                }
            }

            DynamicObject dyObj = null;
            // Example: with definedDim [X, Y], the field customdim2 is looked up as a member of Y;
            // empty custom fields are skipped.
            for (int i = 1; i <= definedDim.size(); i++) {
                dyObj = detail.getDynamicObject("customdim" + i);
                if(dyObj != null){
                    Member member = modelCacheHelper.getMember(definedDim.get(i-1), 0l, dyObj.getLong("id"));
                    if(!member.isLeaf()){
                        errorBillSeqSet.add(billSeq);
                        addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{definedDim.get(i-1),member.getNumber()}));
                        return false;
                    }
                }
            }
        }

        // Header leaf checks use the literal dimension numbers Year, Version and Currency, reading
        // each from the header field named by the lower-cased number.
        DynamicObject headObj = null;
        // 头部只校验年、版本、币种
        for (String dim : headCheckLeaf) {
            headObj = dataEntity.getDynamicObject(dim.toLowerCase());
            if(headObj != null){
                Member member = modelCacheHelper.getMember(dim, 0l, headObj.getLong("id"));
                if(!member.isLeaf()){
                    errorBillSeqSet.add(billSeq);
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{dim,member.getNumber()}));
                    return false;
                }
            }
        }

        // multperiod was filled by checkBillDetailColumn, which runs earlier in beforeSaveData, so
        // these are the distinct periods of the bill's rows.
        DynamicObjectCollection multperiod = dataEntity.getDynamicObjectCollection("multperiod");
        for (DynamicObject dynamicObject : multperiod) {
            Member member = modelCacheHelper.getMember(Period.getNumber(), 0l, dynamicObject.getLong("fbasedataid_id"));
            if(!member.isLeaf()){
                errorBillSeqSet.add(billSeq);
                addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”为非明细节点。","OverallBudgetAdjustImportPlugin_12","epm-eb-formplugin",new Object[]{Period.getNumber(),member.getNumber()}));
                return false;
            }
        }

        // One write-permission checker over the controlled dimensions is built per call and reused
        // for every row below.
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, 0L, permControlDim, userId, DimMembPermType.WRITE);

        // Row-level checking is needed once any permission-controlled dimension lives on the rows:
        // Entity, Account, Metric, or any non-system dimension. Otherwise one header-only check covers the
        // whole bill.
        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            if(Entity.getNumber().equals(dimNum)
                    || Account.getNumber().equals(dimNum)
                    || Metric.getNumber().equals(dimNum)
                    || SysDimensionEnum.getEnumByNumber(dimNum) == null){
                includeDetail = true;
                break;
            }
        }
        // Only these four system dimensions are taken from the header in the permission checks;
        // any other preset dimension, such as the period, is left out of the member group.
        Set<String> headNeedCheck = Sets.newHashSet(
                Version.getNumber(),
                Currency.getNumber(),
                DataType.getNumber(),
                ChangeType.getNumber());
        if(includeDetail){
            for (DynamicObject detail : adjdetailentity) {
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder dimensionStr = new StringBuilder();
                Map<String, MemberItem> memberGroup1 = new HashMap<>(permControlDim.size());
                for(String dimNum:permControlDim){
                    DynamicObject dyObj = null;
                    if(SysDimensionEnum.getEnumByNumber(dimNum) != null){
                        // Metric is read from the row here, and its presence alone switches on
                        // row-level checking above.
                        if(Entity.getNumber().equals(dimNum) || Account.getNumber().equals(dimNum) || Metric.getNumber().equals(dimNum)){
                            // 科目，实体，指标采用明细数据
                            dyObj = detail.getDynamicObject(dimNum.toLowerCase());
                        }else if(headNeedCheck.contains(dimNum)) { // 其他系统维度采用单头数据
                            dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                        }

                    }else{
                        // 自定义维采用明细数据
                        int index = definedDim.indexOf(dimNum) + 1;
                        // indexOf gives the model-order position, so a controlled custom dimension
                        // that is third among the non-preset ones is read from customdim3.
                        dyObj = detail.getDynamicObject("customdim"+index);
                    }
                    // Only dimensions with a value enter the member group and the message; names
                    // and numbers are comma-joined and the trailing comma trimmed, so two
                    // dimensions give "D1,D2" with numbers "M1,M2".
                    if(dyObj != null){
                        MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                        dimensionStr.append(dimNum).append(",");
                        stringBuilder.append(dyObj.getString("number")).append(",");
                        memberGroup1.put(dimNum, memberItem);
                    }
                }
                // Each row is checked on its own, and the first row without write permission fails
                // the whole bill.
                boolean check = permChecker.check(memberGroup1);
                if(!check){
                    errorBillSeqSet.add(billSeq);
                    //%1的成员编码“%2”中存在无权的成员
                    addErrorLog(dataEntity,ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员","BaseEbAdjustBillEditPlugin_42","epm-eb-formplugin",new Object[]{dimensionStr.substring(0,dimensionStr.length()-1),stringBuilder.substring(0,stringBuilder.length()-1)}));
                    return false;
                }
            }
        }else{
            // With no row-level dimension under control, one check on the header values covers the
            // bill.
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder dimensionStr = new StringBuilder();
            Map<String, MemberItem> memberGroup1 = new HashMap<>(permControlDim.size());
            for(String dimNum:permControlDim){
                if(!headNeedCheck.contains(dimNum)){
                    continue;
                }
                DynamicObject dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                if(dyObj != null){
                    MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                    dimensionStr.append(dimNum).append(",");
                    stringBuilder.append(dyObj.getString("number")).append(",");
                    memberGroup1.put(dimNum, memberItem);
                }
            }
            boolean check = permChecker.check(memberGroup1);
            if(!check){
                errorBillSeqSet.add(billSeq);
                //%1的成员编码“%2”中存在无权的成员
                addErrorLog(dataEntity,
                        ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员","OverallBudgetAdjustImportPlugin_25","epm-eb-formplugin",
                                new Object[]{dimensionStr.substring(0,dimensionStr.length()-1),stringBuilder.substring(0,stringBuilder.length()-1)}));
                return false;
            }
        }
        return true;
    }

    /**
     * Every model custom dimension is required on each row; the first missing one logs a "code
     * cannot be empty" message with the dimension's name, records the bill and stops.
     */
    private boolean isRowCustomDimEmpty(DynamicObject billDetail, Integer billSeq, Set<Integer> errorBillSeqSet) {
        boolean isEmpty = false;
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            Dimension customDim = customDimEntry.getValue();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if(customDimObj == null){
                //必填提示： %1编码不能为空
                errorBillSeqSet.add(billSeq);
                addErrorLog(billDetail,ResManager.loadResFormat("%1编码不能为空。",
                        "OverallBudgetAdjustImportPlugin_13",
                        "epm-eb-formplugin",
                        new Object[]{customDim.getName()}));
                isEmpty = true;
                break;
            }
        }
        return isEmpty;
    }

    private boolean isRowCustomDimSame(DynamicObject billDetail, Set<String> rowCustomDimSet) {
        boolean isSame = false;
        //期间+实体+科目+自定义维度
        StringBuilder rowCustomDims = new StringBuilder();
        //期间成员
        String periodNumber = billDetail.getString("period.number");
        //实体
        String entityNumber = billDetail.getString("entity.number");
        //科目
        String accountNumber = billDetail.getString("account.number");
        // The key joins the period, entity and account numbers and each present custom dimension
        // number with "!!", e.g. "P1!!E1!!A1!!C1".
        rowCustomDims.append(periodNumber)
                .append("!!")
                .append(entityNumber)
                .append("!!")
                .append(accountNumber);
        for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
            String customDimKey = customDimEntry.getKey();
            DynamicObject customDimObj = billDetail.getDynamicObject(customDimKey);
            if(customDimObj != null){
                rowCustomDims.append("!!").append(customDimObj.getString("number"));
            }
        }
        //检查是否已经存在相同的值
        if(StringUtils.isNotEmpty(rowCustomDims.toString())){
            // A key is stored on first sight; seeing it again returns true so the caller logs the
            // duplicate.
            if(rowCustomDimSet.contains(rowCustomDims.toString())){
                //重复提示：单据分录存在相同的维度组合，请重新设置
                isSame = true;
            } else {
                rowCustomDimSet.add(rowCustomDims.toString());
            }
        }
        return isSame;
    }
    /**
     * Returns, as a string, the id of the data type member numbered Budget in the given model;
     * setBillHeadHiddenColumnValue stores it as the bill's datatype.
     */
    public String getDataType(Long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=","Budget"));
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qFilter.toArray());

        return memberObj.getString("id");
    }

    /**
     * Returns, as a string, the id of the change type member numbered CurrentPeriod in the given
     * model; setBillHeadHiddenColumnValue stores it as the bill's changetype.
     */
    public String getChangeType(Long modelId){
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=","CurrentPeriod"));
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qFilter.toArray());

        return memberObj.getString("id");
    }

}
