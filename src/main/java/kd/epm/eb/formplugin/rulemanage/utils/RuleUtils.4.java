package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.pojo.RuleErrorDataPojo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 业务规则工具类
 */
public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);

    /**
     * 对非None成员使用None(成对规则外加成员无None)占位
     *
     * @param modelIdLong 模型id
     */
    public static void addDimensionNone(Long modelIdLong) {
        //  删除模型的缓存
        ModelCacheContext.removeModel(modelIdLong);
        //  从缓存中获取
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        DatasetServiceHelper.getInstance();
        // The model cache was dropped just above and rebuilt by getOrCreate, so the rule lookups
        // below read current dimensions, views and members rather than stale cached ones.
        try (TXHandle tx = TX.required()) {
            // Any failure, including a failed batch update, logs the error, marks the required
            // transaction for rollback and rethrows it wrapped in IllegalArgumentException, so no
            // partial update is committed.
            try {
                //  删除缓存中业务规则集合
                RuleService.getInstance().deleteRuleFromCacheByModel(modelIdLong);
                //  存放规则中哪些维度要增加None
                List<RuleErrorDataPojo> ruleErrorDataPojoList = new ArrayList<>(16);
                //  查询模型下启用的规则(排除ruletype为1的规则)
                QFilter qFilter = new QFilter("model", "=", modelIdLong).and(new QFilter("status", "=", "1"))
                        .and(new QFilter("ruletype", "!=", "1"));
                //  查询这所有的规则
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, true, null);
                //  遍历规则逐条处理
                for (RuleDto ruleDto : ruleDtoList) {
                    //  获取左边的成员
                    Map<String, Set<String>> leftMemberNumberStringMap = ruleDto.getLeftMembers();
                    //  获取左侧科目维度的成员集合
                    Set<String> leftAccountMemberNumberStringSet = leftMemberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                    //  空跳过
                    if (CollectionUtils.isEmpty(leftAccountMemberNumberStringSet)) continue;
                    //  获取左边第一个成员
                    Member leftAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountMemberNumberStringSet.iterator().next());
                    //  空跳过
                    if (leftAccountMember == null) {
                        // A rule whose first left account number no longer resolves to a member is
                        // skipped entirely; with no dataset, the left dimension set cannot be
                        // built.
                        continue;
                    }
                    //  获取左边数据集的维度编码集合
                    List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
                    //  编码集合
                    Set<String> leftDimensionNumberStringSet = leftDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                    //  获取所有右边的成员
                    Map<String, Map<String, Set<String>>> rightMemberNumberStringMap = ruleDto.getRightMembers();
                    //  遍历所有右边key
                    for (Map.Entry<String, Map<String, Set<String>>> rightEntry : rightMemberNumberStringMap.entrySet()) {
                        //  所有维度key和维度成员的集合
                        Map<String, Set<String>> memberNumberStringMap = rightEntry.getValue();
                        //  获取科目维度的成员集合
                        Set<String> accountMemberNumberStringSet = memberNumberStringMap.get(SysDimensionEnum.Account.getNumber());
                        //  空跳过
                        if (CollectionUtils.isEmpty(accountMemberNumberStringSet)) continue;
                        //  获取科目第一个成员
                        String accountMemberNumberString = accountMemberNumberStringSet.iterator().next();
                        // 获取科目成员
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
                        //  空跳过
                        if (accountMember == null) {
                            // Only the first account number of each right key is used to find that
                            // key's dataset; keys whose account set is empty or unresolved add no
                            // None members.
                            continue;
                        }
                        //  右边科目所属数据集id
                        Long datasetId = accountMember.getDatasetId();
                        //  本数据集下所有视图
                        Map<String, Long> viewsByDataSet = modelCacheHelper.getViewsByDataSet(datasetId);
                        // 获取右边数据集的维度编码集合
                        List<Dimension> rightDimensionList = modelCacheHelper.getDimensionList(datasetId);
                        //  编码集合
                        Set<String> rightDimensionNumberStringSet = rightDimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
                        //计算两个集合的交集(都有的维度编码)
                        Collection<String> intersectionDimensionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, rightDimensionNumberStringSet);
                        //  左集合比交集多出的维度编码
                        Collection<String> leftMoreDimensionNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        //  左集合中有的右集合中没有的时候
                        if (CollectionUtils.isNotEmpty(leftMoreDimensionNumberStringSet)) {
                            //  左集合用法范围内多出来的维度对应的范围集合
                            List<FormulaCondition> leftFormulaConditionList = new ArrayList<>(16);
                            // 遍历左集合多的维度
                            for (String leftMoreDimensionNumberString : leftMoreDimensionNumberStringSet) {
                                //  如果当前维度在维度成员编码集合中存在的话说明业务规则该维度已经填值,不需要设置None
                                if (CollectionUtils.isNotEmpty(leftMemberNumberStringMap.get(leftMoreDimensionNumberString))) continue;
                                // 获取维度
                                Dimension dimension = modelCacheHelper.getDimension(leftMoreDimensionNumberString);
                                //  空跳过
                                if (dimension == null) continue;
                                //  维度可见视图
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                //  维度默认的None成员
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                //  None为null跳过
                                if (member == null) continue;
                                //  需要增加的None成员
                                FormulaCondition formulaCondition = new FormulaCondition();
                                // The left scope condition pins the dimension to its own None
                                // member only (RangeEnum.ONLY), so the rule's use scope covers
                                // exactly that one member on dimensions the left dataset has but
                                // the right dataset lacks.
                                leftFormulaConditionList.add(formulaCondition);
                                formulaCondition.setDimension(dimension.getId());
                                formulaCondition.setDimensionNumber(dimension.getNumber());
                                formulaCondition.setDimShortNumber(dimension.getShortNumber());
                                List<MemberCondition> memberConditionList = new ArrayList<>(1);
                                formulaCondition.setMemberList(memberConditionList);
                                MemberCondition memberCondition = new MemberCondition();
                                memberConditionList.add(memberCondition);
                                memberCondition.setId(member.getId());
                                memberCondition.setNumber(member.getNumber());
                                memberCondition.setName(member.getName());
                                memberCondition.setLongnumber(member.getLongNumber());
                                memberCondition.setRange(RangeEnum.ONLY.getIndex() + "");
                            }
                            //  空跳过
                            if (CollectionUtils.isEmpty(leftFormulaConditionList)) continue;

                            //  业务规则用法范围集合
                            List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ruleDto.getUseScope(), new TypeReference<List<FormulaCondition>>() {
                            });
                            //  每条规则设置一行
                            {
                                //  需要修改的规则数据
                                RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                                // One entry is added per right key that produces left-side
                                // conditions, so the same rule can appear several times; the merge
                                // loop further down keeps one entry per rule id.
                                ruleErrorDataPojoList.add(ruleErrorDataPojo);
                                //  设置规则id和编码
                                ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                                ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                                //  设置需要用法范围的维度
                                formulaConditionList.addAll(leftFormulaConditionList);
                                //  设置修改后的新的用法范围集合
                                ruleErrorDataPojo.setFormulaConditionList(formulaConditionList);
                            }
                        }
                        //  得到对应的右边维度
                        RuleRightItemDto rightRuleRightItemDto = LambdaUtils.getTarget(ruleDto.getRuleRightItemDto(), item -> item.getMemberKey().equals(rightEntry.getKey()));
                        //  为null说明异常直接跳过
                        if (rightRuleRightItemDto == null) continue;
                        //  右边有而左边没有的维度集合(扩展维度)
                        Collection<String> rightMoreDimensionNumberStringSet = CollectionUtils.subtract(rightDimensionNumberStringSet, intersectionDimensionNumberStringSet);
                        //  需要在右边增加的维度None
                        List<FormulaMemberDto> rightMoreFormulaMemberList = new ArrayList<>(16);
                        //  右边的这些扩展维度如果当前key没有使用的情况下需要设置为None
                        if (CollectionUtils.isNotEmpty(rightMoreDimensionNumberStringSet)) {
                            //  遍历维度
                            for (String rightMoreDimensionNumberString : rightMoreDimensionNumberStringSet) {
                                //  当前维度有成员的情况下跳过
                                if (CollectionUtils.isNotEmpty(rightEntry.getValue().get(rightMoreDimensionNumberString))) continue;
                                // 获取维度
                                Dimension dimension = modelCacheHelper.getDimension(rightMoreDimensionNumberString);
                                //  空跳过
                                if (dimension == null) continue;
                                //  维度可见视图
                                Long viewId = viewsByDataSet.get(dimension.getNumber());
                                //  维度默认的None成员
                                Member member = dimension.getMember(viewId, dimension.getShortNumber() + "None");
                                //  None为null跳过
                                if (member == null) continue;
                                //  需要增加的None成员
                                rightMoreFormulaMemberList.add(memberToFormulaMemberDto(member, modelCacheHelper));
                            }
                        }
                        //  右边没有None维度跳过
                        if (CollectionUtils.isEmpty(rightMoreFormulaMemberList)) continue;
                        //  需要修改的规则数据
                        RuleErrorDataPojo ruleErrorDataPojo = new RuleErrorDataPojo();
                        // This entry carries only right-side members; its use scope stays unset so
                        // the merge does not overwrite a scope already recorded for this rule.
                        ruleErrorDataPojoList.add(ruleErrorDataPojo);
                        //  设置规则id和编码
                        ruleErrorDataPojo.setRuleIdLong(ruleDto.getId());
                        ruleErrorDataPojo.setRuleNumberString(ruleDto.getNumber());
                        //  右边业务规则,Key + 维度成员集合
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = new LinkedHashMap<>(1);
                        ruleErrorDataPojo.setFormulaMemberListMap(formulaMemberListMap);
                        //  需要修改的业务规则维度成员集合
                        List<FormulaMemberDto> finalRightMoreFormulaMemberList = new ArrayList<>(rightRuleRightItemDto.getFormulaMemberList());
                        //  添加上None成员
                        if (CollectionUtils.isNotEmpty(rightMoreFormulaMemberList)) finalRightMoreFormulaMemberList.addAll(rightMoreFormulaMemberList);
                        //  设置到业务规则中
                        formulaMemberListMap.put(rightEntry.getKey(), finalRightMoreFormulaMemberList);
                    }
                }
                //  规则没有需要修改的数据,直接跳过
                if (CollectionUtils.isEmpty(ruleErrorDataPojoList)) {
                    // Returning here still leaves the transaction handle to close normally;
                    // nothing has been written yet.
                    return;
                }
                //  规则对应的修改数据集合
                Map<Long, RuleErrorDataPojo> ruleErrorDataPojoMap = new LinkedHashMap<>(16);
                //  按规则合并修改数据
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoList) {
                    //  获取不到放入map中
                    RuleErrorDataPojo itemRuleErrorDataPojo = ruleErrorDataPojoMap.computeIfAbsent(ruleErrorDataPojo.getRuleIdLong(), k -> ruleErrorDataPojo);
                    //  叶子特性
                    LeafFeature leafFeature = ruleErrorDataPojo.getLeafFeature();
                    //  不为空时设置
                    if (leafFeature != null) itemRuleErrorDataPojo.setLeafFeature(leafFeature);
                    //  不为空说明有设置用法范围,那么用这个去更新
                    if (CollectionUtils.isNotEmpty(ruleErrorDataPojo.getFormulaConditionList())) {
                        // When several right keys each extend the use scope, the later list
                        // replaces the earlier one instead of being combined. Each list was parsed
                        // afresh from the rule's original scope, so only the last key's additions
                        // survive.
                        itemRuleErrorDataPojo.setFormulaConditionList(ruleErrorDataPojo.getFormulaConditionList());
                    }
                    //  不为空说明有右边维度成员设置None
                    if (MapUtils.isNotEmpty(ruleErrorDataPojo.getFormulaMemberListMap())) {
                        // Right-side maps from several entries are merged per member key; a
                        // repeated key keeps the later list.
                        Map<String, List<FormulaMemberDto>> formulaMemberListMap = itemRuleErrorDataPojo.getFormulaMemberListMap();
                        if (formulaMemberListMap == null) {
                            itemRuleErrorDataPojo.setFormulaMemberListMap(ruleErrorDataPojo.getFormulaMemberListMap());
                        } else itemRuleErrorDataPojo.getFormulaMemberListMap().putAll(ruleErrorDataPojo.getFormulaMemberListMap());
                    }
                }
                //  ruleMap转化为需要修改的规则
                //  修改用法范围
                DbBatchPojo usescopeDbBatchPojo = new DbBatchPojo();
                // Both batches target the "epm" route and run in one DbUtils.executeBatch call
                // inside the surrounding transaction.
                usescopeDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                usescopeDbBatchPojo.setSqlString("update t_eb_bizruleset set fusescope=? where fid=?");
                usescopeDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                //  右边业务规则需要修改的维度成员集合
                DbBatchPojo bizruleformulaaccDbBatchPojo = new DbBatchPojo();
                bizruleformulaaccDbBatchPojo.setDbRoute(DBRoute.of("epm"));
                bizruleformulaaccDbBatchPojo.setSqlString("update t_eb_bizruleformulaacc set fdimenstionjsonfix=? where fruleid=? and fmemberkey=?");
                bizruleformulaaccDbBatchPojo.setParamArrayList(new ArrayList<>(16));
                //  需要修改的数据集合
                for (RuleErrorDataPojo ruleErrorDataPojo : ruleErrorDataPojoMap.values()) {
                    // Use scope is written as a JSON list of FormulaCondition keyed by rule id;
                    // right members go per (rule id, member key) row of t_eb_bizruleformulaacc.
                    Long ruleIdLong = ruleErrorDataPojo.getRuleIdLong();
                    //  设置用法范围的维度
                    List<FormulaCondition> formulaConditionList = ruleErrorDataPojo.getFormulaConditionList();
                    if (CollectionUtils.isNotEmpty(formulaConditionList)) {
                        usescopeDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(JsonUtils.getJsonString(formulaConditionList), ruleIdLong));
                    }
                    Map<String, List<FormulaMemberDto>> formulaMemberListMap = ruleErrorDataPojo.getFormulaMemberListMap();
                    if (MapUtils.isNotEmpty(formulaMemberListMap)) {
                        for (Map.Entry<String, List<FormulaMemberDto>> formulaMemberListMapEntry : formulaMemberListMap.entrySet()) {
                            bizruleformulaaccDbBatchPojo.getParamArrayList().add(ObjUtils.getObjectArray(SerializationUtils.toJsonString(formulaMemberListMapEntry.getValue()), ruleIdLong,
                                    formulaMemberListMapEntry.getKey()));
                        }
                    }
                }
                //  批量执行
                DbUtils.executeBatch(usescopeDbBatchPojo, bizruleformulaaccDbBatchPojo);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * 校验规则是否放大
     */
    public static void checkRuleEnlarge(IFormView formView, Long modelId) {
        // Same filter as addDimensionNone: enabled rules whose ruletype is not 1.
        QFilter qFilter = new QFilter("model", "=", modelId).and(new QFilter("status", "=", "1"))
                .and(new QFilter("ruletype", "!=", "1"));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(qFilter, false, null);
        if (CollectionUtils.isEmpty(ruleDtoList)) return;

        //获取模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        //存放数据集下的放大错误信息.key:DatasetId, value:错误信息
        Map<Long, List<String>> datasetPartErrorMsgMap = new HashMap<>();
        //循环获取到规则
        for (RuleDto ruleDto : ruleDtoList) {
            //业务规则公式解析成表达式
            IExpress expr = null;
            // A formula that fails to parse stops the whole check with an error notification;
            // later rules are not examined and no result dialog is shown.
            try {
                String formulaString = ruleDto.getFormulaString();
                Parse2RPN parse2RPN = new Parse2RPN(formulaString);
                parse2RPN.parse();
                expr = parse2RPN.getExpr();
            } catch (Exception e) {
                formView.showErrorNotification("parse rule [" + ruleDto.getNumber() + "] error,please check the rule.");
                return;
            }
            //左侧维度及成员编码
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            //from left account member to query its dataset.
            Set<String> leftAccountMembers = leftMembers.get(SysDimensionEnum.Account.getNumber());
            // Throws if a rule has no left account members or the first one is not in the cache;
            // there is no empty or null check here, unlike addDimensionNone.
            String next = leftAccountMembers.iterator().next();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, next);
            //获取数据集下的维度信息
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(accountMember.getDatasetId());
            //数据集下的视图
            Map<String, Long> viewMap = modelCache.getViewsByDataSet(accountMember.getDatasetId());

            // The dimension numbers of the left account's dataset are the reference set the
            // evaluator compares the right side against.
            Set<String> dimNumbers = dimensionMap.keySet();
            //使用应用验证规则是否放大的类
            RuleEnlargeEvaluator evaluator = new RuleEnlargeEvaluator(ruleDto, dimNumbers, modelCache);
            Set<String> notDims = null;
            // The cast assumes the parsed formula is a binary assignment (left = right); any other
            // shape, or an evaluator error, ends the check with a KDBizException.
            try {
                //校验公式右侧,得到放大的维度
                notDims = ((BinaryExpr) expr).getRight().checkRuleEnlarge(evaluator);
            } catch (Exception e) {
                log.error("checkRuleEnlargeError:", e);
                throw new KDBizException(ResManager.loadKDString("校验规则放大倍数出错，请联系管理员。", "RuleUtils_3", "epm-eb-formplugin"));
            }

            if (CollectionUtils.isNotEmpty(notDims)) {
                //放大倍数:左侧已选成员数,未选时取明细成员数,各维度相乘
                BigInteger sum = BigInteger.ONE;
                for (String notDim : notDims) {
                    Set<String> selectMembers = leftMembers.get(notDim);
                    // A dimension with no left selection counts its whole detail range in the
                    // dataset's view instead.
                    if (selectMembers == null) {
                        int detailRange = getDetailRange(modelCache, viewMap, notDim);
                        sum = sum.multiply(BigInteger.valueOf(detailRange));
                        continue;
                    }
                    sum = sum.multiply(BigInteger.valueOf(selectMembers.size()));
                }

                // getDimension is assumed to resolve every reported dimension number; a null here
                // would throw.
                Set<String> notDimNames = notDims.stream().map(dim ->
                        modelCache.getDimension(dim).getName()
                ).collect(Collectors.toSet());

                // Messages are grouped by the rule's own dataset id, kept in rule order within
                // each group.
                List<String> errorMessageStringList = datasetPartErrorMsgMap.computeIfAbsent(ruleDto.getDataSetId(), v -> new LinkedList<>());
                errorMessageStringList.add(ResManager.loadResFormat("%1规则数据放大，放大维度为%2，放大倍数为%3倍。", "RuleErrorInfo_27", "epm-eb-formplugin",
                        ruleDto.getNumber(), notDimNames, sum));
            }
        }

        // Rules that are not enlarged add nothing, so an empty map means a success message and no
        // alert.
        if (MapUtils.isEmpty(datasetPartErrorMsgMap)) {
            formView.showSuccessNotification(ResManager.loadResFormat("不存在数据放大的规则。", "RuleErrorInfo_28", "epm-eb-formplugin"));
            return;
        }

        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        List<String> errorMessageStringList = Lists.newLinkedList();
        for (Map.Entry<Long, List<String>> entry : datasetPartErrorMsgMap.entrySet()) {
            Long datasetId = entry.getKey();
            Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
            errorMessageStringList.add(ResManager.loadResFormat("数据集[%1]的放大规则如下", "RuleErrorInfo_34", "epm-eb-formplugin", dataSet.getName()));
            List<String> errMsg = entry.getValue();
            errorMessageStringList.addAll(errMsg);
            // A blank line separates one dataset's block from the next in the joined alert text.
            errorMessageStringList.add(" ");
        }

        dynamicAlertPojo.setMessageString(String.join("\n", errorMessageStringList));
        //已阅操作
        dynamicAlertPojo.setOperationTypeString("know");
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
    }

    /**
     * 获取规则放大pojo
     */
    public static List<RuleEnlargePojo> getRuleEnlargePojoList(List<RuleDto> ruleDtoList) {
        // Rules for which getRuleEnlargePojo returns null are dropped, so the result can be
        // shorter than the input.
        return ruleDtoList.stream().map(item -> getRuleEnlargePojo(item)).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
