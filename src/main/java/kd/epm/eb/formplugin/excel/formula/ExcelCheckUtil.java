/*
 * Validates spreadsheet formula parameters and target cells against a model's cached dimension
 * data. Results go into a map keyed by the query key: a null value means the check passed, and a
 * string starting with "Err!" means it failed. checkParams is the shared first stage. It checks
 * the required keys, parses "shortNumber@member" pairs and merges them over the filter dimensions.
 * It then requires the account member to resolve to a dataset whose dimensions match the parsed
 * set. checkCellAllowEntered adds the write-permission and data-entry rules, while checkGetVParam
 * adds only a read-permission check; a per-thread cache of IModelCacheHelper lasts until
 * clearCache.
 */
package kd.epm.eb.formplugin.excel.formula;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.ShowBizRuleUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the per-thread helper cache, so every method is static and reports problems
 * through caller-supplied result maps instead of exceptions.
 */
public class ExcelCheckUtil {

    public static final String MODEL_ID_KEY = "ModelId";
    public static final String DATASET_ID_KEY = "DataSetId";
    public static final String QUERY_KEY = "QueryKey";
    public static final String DIMENSION_MEMBER_KEY = "DimensionMembers";
    public static final String FORMULAS_KEY = "Formulas";
    public static final String FORMULA_DIM_MEMBERS_KEY = "FormulaDimMembers";
    public static final String VALUE_KEY = "Value";

    public static final String[] NOT_ALLOW_EMPTY_PARAM1 = {DIMENSION_MEMBER_KEY, FORMULAS_KEY};
    /**
     * Keys that checkParams requires before any parsing; checkParamValid treats a value whose
     * toString() is empty the same as a missing one.
     */
    public static final String[] NOT_ALLOW_EMPTY_PARAM2 = {MODEL_ID_KEY, QUERY_KEY, FORMULA_DIM_MEMBERS_KEY};

    // 按线程缓存各体系的IModelCacheHelper
    private static ThreadLocal<Map<Long, IModelCacheHelper>> modelCache = new ThreadLocal<>();

    /**
     * Separates dimension entries, so "acc@1001,ent@E01" yields two entries.
     */
    public static final String DIM_SEPARATOR="," ;
    /**
     * Splits one entry into dimension short number and member number; an entry must produce
     * exactly two parts.
     */
    public static final String MEM_SEPARATOR="@" ;
    /**
     * Prefix on every failure message, letting callers tell an error string from the null that
     * marks success.
     */
    public static final String ERROR_PRE="Err!";

    public static final String DimensionNumber="DimensionNumber";

    /**
     * Fills the caller's dimensions map as an output through checkParams, then runs the data-entry
     * rules on it. The returned map holds the query key mapped to null on success, or to the first
     * error found.
     */
    public static Map<String, Object> checkCellAllowEntered(Map<String, Object> params, Map<String, String> dimensions, Map<String, String> filterDimMap){
        Map<String, Object> checkResults = new HashMap<>(16);
        boolean paramFlag = checkParams(params, dimensions, filterDimMap, checkResults);
        if(!paramFlag)
            return checkResults;
        Long modelId = getValueT(params, MODEL_ID_KEY);
        String key = getValueT(params, QUERY_KEY);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String accountNumber = SysDimensionEnum.Account.getNumber();
        // checkParams returned true only after this same account lookup resolved, so the member is
        // expected to be present here.
        Long datasetId = modelCacheHelper.getMember(accountNumber, null, dimensions.get(accountNumber)).getDatasetId();
        boolean isValid = checkDimensionsAllowEntered(checkResults, key, modelCacheHelper, datasetId, dimensions);
        if(!isValid)
            return checkResults;
        checkResults.put(key, null); //{}表示校验通过。
        return checkResults;
    }

    /**
     * Runs in a fixed order: required keys, model id, parsing, account resolution, member
     * existence, and dimension-set consistency. Each later step needs the earlier one's output,
     * and the first failure returns false with its message recorded. out_dimensions keeps whatever
     * was parsed even when a later step fails.
     */
    private static boolean checkParams(Map<String, Object> formula, Map<String, String> out_dimensions, Map<String, String> filterDimMap, Map<String, Object> out_CheckResults) {
        // 检验参数。
        boolean paramValid = checkParamValid(out_CheckResults, formula, NOT_ALLOW_EMPTY_PARAM2);
        if(!paramValid)
            return false;
        String accountNumber = SysDimensionEnum.Account.getNumber();
        Long modelId= getValueT(formula, MODEL_ID_KEY);
        String key = getValueT(formula, QUERY_KEY);
        // Pre-seeds the success marker so any later returnCheckResults call simply overwrites it
        // with an error.
        out_CheckResults.put(key, null); //{}表示校验通过。
        // checkModelIsExist returns true when the id is null, meaning the check failed and a
        // message was already written.
        if(checkModelIsExist(out_CheckResults, modelId, key)) return false;
        // 加载查询的维度成员值。
        String dimensionStr = getValueT(formula, FORMULA_DIM_MEMBERS_KEY);
        // Parsing format errors are written into the results but do not stop this method; later
        // checks run on the entries that did parse.
        out_dimensions.putAll(loadDimensionMap(modelId, dimensionStr, filterDimMap, key, out_CheckResults));
        // 根据account范围设置的成员，然后验证维度成员是否存在当前查询数据集中。
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String accountMemberStr = out_dimensions.get(accountNumber);
        // A blank account, or the literal dimension name "ACCOUNT" in any case, counts as no
        // account member being chosen.
        if((!StringUtils.isEmpty(accountMemberStr) && (!accountMemberStr.equalsIgnoreCase("ACCOUNT")))){
            Member accountMember = modelCacheHelper.getMember(accountNumber, null, accountMemberStr);
            if(null == accountMember){
                returnCheckResults(out_CheckResults, key, String.format(ResManager.loadKDString("参数[%1$s]的成员[%2$s]不存在。", "ExcelCheckUtil_15", "epm-eb-formplugin"), accountNumber, accountMemberStr));
                return false;
            }
            Long datasetId = accountMember.getDatasetId();
            // The account member's dataset defines which business model the other members are
            // resolved against.
            paramValid = checkDimenMemberParam(out_CheckResults, key, out_dimensions, modelCacheHelper, datasetId);
            if(!paramValid) return false;
            paramValid = checkDimensionConsistent(out_CheckResults, key, out_dimensions, modelCacheHelper, datasetId);
            if(!paramValid) return false;
        }else{
            returnCheckResults(out_CheckResults, key, ResManager.loadKDString("没有设置科目或者科目找不到对应的数据集。", "ExcelCheckUtil_1", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    public static boolean checkModelIsExist(Map<String, Object> checkResults, Long modelId, String key) {
        if(IDUtils.isNull(modelId)) {
            returnCheckResults(checkResults, key, ResManager.loadKDString("体系不能为空。", "ApprovePlanListPlugin_36", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Walks every dimension entry and stops at the first empty or unresolvable member, so only one
     * message is reported. Because the map is a HashMap, which bad entry is reported first is not
     * fixed.
     */
    private static boolean checkDimenMemberParam(Map<String, Object> checkResults, String queryKey, Map<String, String> dimensions,
                                                 IModelCacheHelper modelCacheHelper, Long datasetId) {
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetId);
        Iterator<Map.Entry<String, String>> iterator = dimensions.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> entry = iterator.next();
            String dimenNumber = entry.getKey();
            String dimenMember = entry.getValue();
            if(StringUtils.isEmpty(dimenMember)){
                returnCheckResults(checkResults, queryKey, String.format(ResManager.loadKDString("参数[%1$s]的成员不能为空。", "ExcelCheckUtil_14", "epm-eb-formplugin"), dimenNumber));
                return false;
            }
            Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimenNumber, dimenMember);
            if(null == member){
                returnCheckResults(checkResults,queryKey,String.format(ResManager.loadKDString("参数[%1$s]的成员[%2$s]不存在。", "ExcelCheckUtil_15", "epm-eb-formplugin"), dimenNumber, dimenMember));
                return false;
            }
        }

        return true;
    }

    /**
     * 将公式中的维度成员字符串解析为维度与成员的映射，并删除数据集中不存在的维度。
     * @param modelId
     * @param dimensionStr
     * @param filterDimMap
     * @param key
     * @param checkResults
     * @return
     */
    public static Map<String, String> loadDimensionMap(Long modelId, String dimensionStr, Map<String, String> filterDimMap, String key, Map<String, Object> checkResults) {
        // Uses the thread-cached helper rather than asking ModelCacheContext each time.
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
        // 加载字符串化的维度。
        Map<String, String> dimensionMap = new HashMap<>(20);
        // Filter dimensions go in first so the formula's own entries override them on the same
        // dimension; for example, filter Entity=E1 plus formula Entity=E2 gives E2.
        if (filterDimMap != null && filterDimMap.size() > 0) {
            dimensionMap.putAll(filterDimMap);
        }
        dimensionMap.putAll(loadDimensionMapByShortNumberStr(modelCacheHelper, dimensionStr, key, checkResults));
        String accountMember = dimensionMap.get(SysDimensionEnum.Account.getNumber());
        // With no account member, or one that cannot be resolved, the map is returned unpruned;
        // checkParams then reports the account problem.
        if (accountMember == null) {
            return dimensionMap;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMember);
        if (member == null) {
            return dimensionMap;
        }
        // 删除数据集中不存在的维度。
        Long datasetId = member.getDatasetId();
        // Drops dimensions that the account's dataset does not use, such as filter dimensions from
        // another dataset. Without this, checkDimensionConsistent would see too many dimensions.
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        Set<String> dimenSet = Stream.of(dimensionNums).collect(Collectors.toSet());

        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            if (!dimenSet.contains(dimenKey)) {
                iterator.remove();
            }
        }
        return dimensionMap;
    }

    /**
     * Lazily creates this thread's map and stores it back only when a new model entry is added.
     * Entries stay until clearCache runs on the same thread, so a pooled thread keeps helpers
     * between requests otherwise.
     */
    public static IModelCacheHelper getModelCacheHelper(Long modelId) {
        Map<Long, IModelCacheHelper> cacheHelperMap = modelCache.get();
        if (cacheHelperMap == null) {
            cacheHelperMap = new HashMap<>(16);
        }
        IModelCacheHelper modelCacheHelper = cacheHelperMap.get(modelId);
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            cacheHelperMap.put(modelId, modelCacheHelper);
            modelCache.set(cacheHelperMap);
        }
        return modelCacheHelper;
    }

    /**
     * Removes only the calling thread's map; other threads' caches are untouched.
     */
    public static void clearCache() {
        modelCache.remove();
    }

    /**
     * 根据字符串化的维度成员，将字符串中维度的名称换成缓存中的名称。
     *
     * @param modelCacheHelper
     * @param dimensionStr
     * @param queryKey
     * @param checkResults
     * @return
     */
    public static Map<String, String> loadDimensionMapByShortNumberStr(IModelCacheHelper modelCacheHelper, String dimensionStr, String queryKey, Map<String, Object> checkResults) {
        // dimensionStr must be non-null. Short numbers are matched case-insensitively, so
        // "ACC@1001" and "acc@1001" both map the Account dimension's number to "1001". A malformed
        // entry such as "acc" or "acc@" records an error and parsing continues, with the last
        // error message winning.
        Map<String, String> dimensionMap = new HashMap<>(30);
        Map<String, String> dimensionShortNumberMap = loadDimensionShortNumberMap(modelCacheHelper);
        String[] split = dimensionStr.split(DIM_SEPARATOR);
        // An input made only of separators, such as ",", splits to an empty array and gives an
        // empty map.
        if(split.length==0)return dimensionMap;
        for (String dimAndMemStr : split) {
            String[] dimAndMemArr = dimAndMemStr.split(MEM_SEPARATOR);
            if (dimAndMemArr.length != 2) {
                returnCheckResults(checkResults, queryKey, String.format(ResManager.loadKDString("参数中的[%1$s]格式不正确。", "ExcelCheckUtil_16","epm-eb-formplugin"), dimAndMemStr));
            } else {
                // A short number unknown to the model produces a null key in the map.
                String dimen = dimensionShortNumberMap.get(dimAndMemArr[0].toLowerCase(Locale.ENGLISH));
                String member = dimAndMemArr[1];
                dimensionMap.put(dimen, member);
            }
        }
        return dimensionMap;
    }

    /**
     * Builds a map from lowercased short number to dimension number, skipping null entries. Short
     * numbers that differ only in case collapse so the last one wins. The capacity of size*1.75+1
     * keeps the map below HashMap's default 0.75 load factor, avoiding a resize.
     */
    private static Map<String, String> loadDimensionShortNumberMap(IModelCacheHelper modelCacheHelper) {
        // 获取维度集合
        List<Dimension> dimensionList = modelCacheHelper.getDimensions().entrySet().stream()
                .filter(entry -> entry != null && entry.getValue() != null)
                .map(entry -> entry.getValue())
                .collect(Collectors.toList());
        // 转为map
        Map<String, String> resultMap = new HashMap<>((int) (dimensionList.size() * 1.75 + 1));
        for (Dimension dimension : dimensionList) {
            resultMap.put(dimension.getShortNumber().toLowerCase(Locale.ENGLISH), dimension.getNumber());
        }
        return resultMap;
    }

    /**
     * Applies the data-entry rules in a fixed order and returns false at the first one that blocks
     * input, recording its message. Permission runs first, so a user without write access sees
     * that message rather than one about locks or rules.
     */
    private static boolean checkDimensionsAllowEntered(Map<String, Object> checkResults, String key, IModelCacheHelper modelCacheHelper, Long datasetId, Map<String, String> dimensions) {
        Long modelId = modelCacheHelper.getModelobj().getId();
        long busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        // 校验用户是否拥有所有维度下的数据录入权限
        boolean flag = checkDimPermNotOk(checkResults, key, dimensions, modelId, busModelId, DimMembPermType.WRITE);
        if (flag) {
            return false;
        }
        // 单元格处于非明细维度(在所有维度中不存在为非明细维度,一个维度成员不为明细维度即返回false)
        flag = cellIsLeafByDataset(dimensions, modelCacheHelper, datasetId, key, checkResults);
        if (!flag) {
            return false;
        }

        Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
        // 校验是否被锁定(根据体系,业务模型,和当前成员组合查询看是否被锁定)
        flag=CommonCheckUtil.checkDataLock(modelId,bizModelId,dimensions);
        if(flag) {
            returnCheckResults(checkResults, key,ResManager.loadKDString("当前维度组合已被数据锁定，不允许手工录入数据。", "ExcelCheckUtil_7", "epm-eb-business"));
            return  false;
        }
        // 是否在滚动预算之前
        flag=CommonCheckUtil.checkRollBudget(modelId,dimensions);
        if(flag) {
            returnCheckResults(checkResults, key,ResManager.loadKDString("数据类型滚动预算滚动期间以前的数据，不允许手工录入数据。", "ExcelCheckUtil_8", "epm-eb-formplugin"));
            return  false;
        }
        // 数据类型是否为占压
        flag=CommonCheckUtil.checkChangeType(dimensions);
        if(flag) {
            returnCheckResults(checkResults, key,ResManager.loadKDString("占用、执行下，不允许手工录入数据。", "ExcelCheckUtil_9", "epm-eb-formplugin"));
            return  false;
        }
        // 是否是自动抵消线索
        flag = CommonCheckUtil.checkAuditTrailUse(modelCacheHelper,dimensions,AuditTrailUseEnum.AUTO_OFFSET);
        if(flag) {
            returnCheckResults(checkResults, key,ResManager.loadKDString("自动抵消线索，不允许手工录入数据。", "ExcelCheckUtil_10", "epm-eb-formplugin"));
            return false;
        }
        // 是否存在业务规则
        flag =ShowBizRuleUtils.getReportShowBizRuleBo(dimensions,modelId,null) !=null;;
        if(flag) {
            returnCheckResults(checkResults, key,ResManager.loadKDString("业务规则计算出来的维度组合，不允许手工录入数据。", "ExcelCheckUtil_11", "epm-eb-formplugin"));
            return  false;
        }
        // 是否是调整线索
        flag = CommonCheckUtil.checkAuditTrailUse(modelCacheHelper,dimensions,AuditTrailUseEnum.DECOMPOSE);
        if(flag){
            returnCheckResults(checkResults, key, ResManager.loadKDString("审批调整线索下，不允许手工录入数据。", "ExcelCheckUtil_12", "epm-eb-formplugin"));
            return false;
        }


        // 维度中是否包含虚拟节点
        flag = containVirtualMember(dimensions, modelCacheHelper, busModelId);
        if(flag){
            returnCheckResults(checkResults, key, ResManager.loadKDString("含有虚拟节点，不允许手工录入数据。", "ExcelCheckUtil_13", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * A member that cannot be resolved under the business model is treated the same as an
     * invisible source member, so either one blocks entry.
     */
    private static boolean containVirtualMember(Map<String, String> dimensions, IModelCacheHelper modelCacheHelper, long busModelId) {
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            Member memberByAnyView = modelCacheHelper.getMemberByAnyView(Long.valueOf(busModelId), entry.getKey(), entry.getValue());
            if (memberByAnyView == null || MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(memberByAnyView.getSource())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when permission is missing, after writing the error. Each dimension's permitted
     * member numbers are loaded once. View members are looked up with their own view id, while
     * other members use view 0. A null set means the dimension is unrestricted. Every dimension
     * whose member is not permitted adds one message, and the LinkedHashSet keeps insertion order
     * while dropping duplicates before the messages are joined with commas.
     */
    private static boolean checkDimPermNotOk(Map<String, Object> checkResults, String key, Map<String, String> dimensions, long modelId, long busModelId, DimMembPermType dimMembPermType) {
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(32);
        Set<String> tags = new LinkedHashSet<>();
        // 按维度缓存有权限的成员编码
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<String, String> entry : dimensions.entrySet()) {
            // 若果权限里面不包含该维度，添加进权限里面
            if (!permissionMap.containsKey(entry.getKey())) {
                // 视图成员按其视图取权限，否则按默认视图取权限
                Member memberByAnyView = orCreate.getMemberByAnyView(busModelId, entry.getKey(), entry.getValue());
                Set<String> permMembers;
                if (memberByAnyView instanceof ViewMember) {
                    Long viewId = ((ViewMember) memberByAnyView).getViewId();
                    permMembers = DimMembPermHelper.getPermMembNumbers(entry.getKey(), modelId, busModelId, viewId, dimMembPermType, true);
                } else {
                    permMembers = DimMembPermHelper.getPermMembNumbers(entry.getKey(), modelId, busModelId, 0L, dimMembPermType, true);
                }
                // The permitted numbers are copied into a HashSet so each membership test is a
                // hash lookup.
                if (permMembers != null) {
                    permissionMap.put(entry.getKey(),new HashSet<>( permMembers));
                } else {
                    permissionMap.put(entry.getKey(), null);
                }
            }
            // 权限集合为null表示不做限制
            // 权限集合不包含当前成员时记录无权限提示
            Set<String> permissions = permissionMap.get(entry.getKey());
            if (permissions != null && !permissions.contains(entry.getValue())) {
                tags.add(String.format(ResManager.loadKDString("当前用户没有(%1$s)维度的成员写入权限", "ExcelCheckUtil_17", "epm-eb-formplugin"), entry.getKey()));
            }
        }
        if (tags.size() > 0) {
            returnCheckResults(checkResults, key, StringUtils.join(tags, ','));
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first resolved member that is not a leaf, naming its dimension and
     * member number in the message. Members that cannot be resolved are skipped here and left to
     * the virtual-member check.
     */
    public static boolean cellIsLeafByDataset(Map<String, String> allDimNum, IModelCacheHelper iModelCacheHelper, Long datasetId, String key, Map<String, Object> checkResults) {
        Long busModelByDataSet = iModelCacheHelper.getBusModelByDataSet(datasetId);
        for (Map.Entry<String, String> entry : allDimNum.entrySet()) {
            Member member = iModelCacheHelper.getMemberByAnyView(busModelByDataSet, entry.getKey(), entry.getValue());
            if (member != null) {
                if (!member.isLeaf()) {
                    returnCheckResults(checkResults, key, ResManager.loadResFormat("维度“%1”成员“%2”为非明细维度成员，不允许手工录入数据。", "ExcelCheckUtil_6", "epm-eb-formplugin",
                            member.getDimension().getNumber(), member.getNumber()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * First compares dimension counts against the dataset. If they differ, the message lists the
     * dataset dimensions missing from the parameters, using display names where the dimension is
     * found and falling back to numbers. If the counts match, any parameter dimension outside the
     * dataset is reported instead. For example, with a dataset of five dimensions and four
     * parameters, the name of the fifth is reported.
     */
    private static boolean checkDimensionConsistent(Map<String, Object> checkResults, String key, Map<String, String> dimensions, IModelCacheHelper modelCacheHelper, Long datasetId) {
        // 判断维度个数
        String[] dimensionNums = modelCacheHelper.getDimensionNums(datasetId);
        Set<String> paramDimens = dimensions.entrySet().stream().map(entry -> entry.getKey()).collect(Collectors.toSet());
        if (dimensionNums == null || paramDimens.size() != dimensionNums.length) {
            Set<String> dimensionSet = Stream.of(dimensionNums).filter(dimen -> !paramDimens.contains(dimen)).map((String dimensionNumber) -> {
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
                if(dimension==null)return dimensionNumber;
                else return dimension.getName();
            }).collect(Collectors.toSet());
            String join = String.join(",", dimensionSet);
            returnCheckResults(checkResults, key, String.format(ResManager.loadKDString("缺少维度[%1$s]信息。", "ExcelCheckUtil_4", "epm-eb-formplugin"), join));
            return false;
        }
        // 判断维度一致性。
        Set<String> dimenSet = new HashSet<>(Arrays.asList(dimensionNums));
        for (String paramDimen : paramDimens) {
            if (!dimenSet.contains(paramDimen)) {
                returnCheckResults(checkResults, key, String.format(ResManager.loadKDString("参数维度成员与实际业务规则对应的维度成员不一致。请注意差异维度“%s”。", "ExcelCheckUtil_5", "epm-eb-formplugin"), paramDimen));
                return false;
            }
        }
        return true;
    }

    /**
     * Fails on the first listed key that is missing or has an empty string form. The error is
     * keyed by params.toString() because the query key itself may be one of the missing values.
     */
    public static boolean checkParamValid(Map<String, Object> checkResults, Map<String, Object> params, String[] paramKeys) {
        for (String paramKey : paramKeys) {
            Object obj = params.get(paramKey);
            if (obj == null || StringUtils.isEmpty(obj.toString())) {
                returnCheckResults(checkResults, params.toString(), String.format(ResManager.loadKDString("参数“%1$s”不能为空。", "ExcelCheckUtil_0", "epm-eb-formplugin"), paramKey));
                return false;
            }
        }
        return true;
    }

    /**
     * Stores "Err!" directly followed by the message under the key, replacing any earlier value,
     * so the last error written is the one callers see.
     */
    private static void returnCheckResults(Map<String, Object> checkResults, String key, String msg, String... format) {
        String errMsg = String.format(msg, format);
        checkResults.put(key, StringUtils.join(new String[]{ERROR_PRE, errMsg}));
    }

    /**
     * The cast is unchecked, so a value of the wrong type raises ClassCastException at the
     * caller's assignment rather than here; for example, ModelId must hold a Long.
     */
    public static <T> T getValueT(Map<String, Object> param, String key) {
        Object obj = param.get(key);
        if (obj == null) {
            return null;
        } else {
            return (T) obj;
        }
    }

    /**
     * Shares checkParams with the cell-entry path but then checks only read permission, not the
     * data-entry rules. out_dimensions is left filled for the caller to use when fetching values.
     */
    public static Map<String, Object> checkGetVParam(Map<String, Object> formula, Map<String, String> filterDimMap, Map<String, String> out_dimensions) {
        Map<String, Object> checkResults = new HashMap<>(16);
        //检验getV 参数
        if (!checkParams(formula, out_dimensions, filterDimMap, checkResults)) {
            return checkResults;
        }

        // 检验成员权限：公式取值需要
        Long modelId = getValueT(formula, MODEL_ID_KEY);
        String key = getValueT(formula, QUERY_KEY);
        String accountNumber = SysDimensionEnum.Account.getNumber();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long datasetId = modelCacheHelper.getMember(accountNumber, null, out_dimensions.get(accountNumber)).getDatasetId();
        // The boolean result is not needed here; on failure the permission message is already
        // written into checkResults under the query key.
        checkDimPermNotOk(checkResults, key, out_dimensions, modelId, modelCacheHelper.getBusModelByDataSet(datasetId), DimMembPermType.READ);
        return checkResults;
    }
}
