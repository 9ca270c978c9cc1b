package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {
    /**
     *
     * 获取相对函数中未在适用范围内指定的维度
     *
     *
     */
    private static void checkRelationFuncRangeItem(IModelCacheHelper iModelCacheHelper,
                                                   List<RuleRangePojo> ruleRangePojoList,
                                                   List<CheckRangeItemPojo> checkRangeItemPojoList,
                                                   FormulaPojo formulaPojo,
                                                   List<String> leftDimensionNumberStringList){

        // Collects the outer function name plus every nested function name, so a CurrMBR anywhere
        // in the chain exempts the dimension from the range check.
        IRuleFunction ruleFunction=RuleJsUtils.functionFormulaPojoToRuleFunction(iModelCacheHelper,formulaPojo);

        Set<String> funSet = new HashSet<>(16);

        funSet.add(ruleFunction.getFunctionName());

        putInChildFun(funSet,ruleFunction);
        Map<String,Object> allValues = ruleFunction.getAllValues();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // Reports the function's target dimension only when it belongs to the left account's
        // dataset and no CurrMBR appears in the nesting. If the rule range already has members for
        // that dimension, nothing is added.
        if(!funSet.contains(RuleFunctionEnum.CurrMBR.getName())
                && leftDimensionNumberStringList.contains(dimNumber)){
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->item.getNumberString().equals(dimNumber));
            if(ruleRangePojo!=null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())){
                return;
            } else {
                CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                checkRangeItemPojo.setFormulaPojo(formulaPojo);
                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                // dimNumber must name a dimension known to the model cache, because the returned
                // Dimension is used without a null check.
                Dimension dimension = iModelCacheHelper.getDimension(dimNumber);
                formulaMembPojo.setDimNumber(dimension.getNumber());
                formulaMembPojo.setDimensionNameString(dimension.getName());
                checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                checkRangeItemPojoList.add(checkRangeItemPojo);
            }
        }
    }

    /**
     * Walks nested functions depth-first through the dimmember, dimmemberrange and
     * relation-function slots, adding each child's name. It recurses only while the current level
     * carries the childIsFun key.
     */
    public static void putInChildFun(Set<String> ruleFunSet,IRuleFunction ruleFunction){
        Map<String,Object> allValues = ruleFunction.getAllValues();

        if(allValues.containsKey("childIsFun")){
            String funStr= (String) allValues.get("dimmember");

            if(StringUtils.isNotEmpty(funStr)){
                RuleFunction childFun= RuleFunctionFactory.fromJsonString(funStr);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet,childFun);
            }


            String funStr2= (String) allValues.get("dimmemberrange");

            if(StringUtils.isNotEmpty(funStr2)){
                RuleFunction childFun= RuleFunctionFactory.fromJsonString(funStr2);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet,childFun);
            }

            String funStr3= (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());

            if(StringUtils.isNotEmpty(funStr3)){
                RuleFunction childFun= RuleFunctionFactory.fromJsonString(funStr3);
                ruleFunSet.add(childFun.getFunctionName());
                putInChildFun(ruleFunSet,childFun);
            }


        }


    }

    /**
     * Returns null rather than an empty set when no dimension lacks a range entry, so callers must
     * check for null.
     */
    public static Set<String> getDimensionNumberStringSet(
            Long modelIdLong
            , String mainDimensionNumberString
            , RuleManageRowPojo ruleManageRowPojo){
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(modelIdLong,mainDimensionNumberString,ruleManageRowPojo);
        // An empty result becomes null here, not an empty set.
        if(CollectionUtils.isEmpty(checkRangeItemPojoList)) return null;
        Set<String> dimensionNumberStringSet = checkRangeItemPojoList.stream().map(item->item.getFormulaMembPojo().getDimNumber()).collect(Collectors.toSet());
        return dimensionNumberStringSet;
    }
    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(
            Long modelIdLong
            , String mainDimensionNumberString
            , RuleManageRowPojo ruleManageRowPojo){
        IModelCacheHelper iModelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        String leftAccountMemberNumberString = LambdaUtils.get(() -> {
            if(accountDimensionBoolean){
                List<FormulaPojo> formulaPojoList1 = ruleManageRowPojo.getFormulaPojoList();
                if(CollectionUtils.isEmpty(formulaPojoList1)) return null;
                FormulaPojo formulaPojo1 = formulaPojoList1.get(0);
                if(formulaPojo1 == null) return null;
                return formulaPojo1.getNumberString();
            }
            RuleRangePojo ruleRangePojo1 = LambdaUtils.getTarget(ruleRangePojoList, item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo1 == null) return null;
            RuleRangMemberPojo ruleRangMemberPojo = LambdaUtils.getTarget(ruleRangePojo1.getRuleRangMemberPojoList(), item->item != null);
            if(ruleRangMemberPojo == null) return null;
            return ruleRangMemberPojo.getNumberString();
        });
        Member leftAccountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,leftAccountMemberNumberString);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        List<CheckRangeItemPojo> checkRangeItemPojoList = Lists.newArrayList();
        // Starts at index 2, so the first two formula entries are never checked; entry 0 is read
        // separately as the left-hand account member when the main dimension is Account.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                    && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
            boolean relationFunc = "function".equals(formulaPojo.getTypeString())
                    && RuleFunctionEnum.isRelationFunction(formulaPojo.getToolEnumKeyString());
            boolean isMember = "member".equals(formulaPojo.getTypeString());
            boolean checkFlag = isMember || yearValueFunc || relationFunc;
            if(!checkFlag){ // 只有成员，年初函数，相对函数需校验维度是否存在
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            // 年初函数取第三个子公式的非主维成员
            if(yearValueFunc){
                // For a year-value function only the third sub-formula's non-main members are
                // checked, so the sub-formula list must hold at least three entries or this
                // throws.
                notMainMemberList = formulaPojo.getSubFormulaPojoList().get(2).getNotMainMemberList();
            }
            List<FormulaMembPojo> finalNotMainMemberList = notMainMemberList;
            Member rightAccountMember = LambdaUtils.get(() -> {
                if(accountDimensionBoolean){
                    return iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,formulaPojo.getNumberString());
                }
                if(CollectionUtils.isEmpty(finalNotMainMemberList)) return null;
                FormulaMembPojo formulaMembPojo1 = LambdaUtils.getTarget(finalNotMainMemberList, item->SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if(formulaMembPojo1 == null) return null;
                return iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,formulaMembPojo1.getNumberString());
            });
            // When the right side names no account member of its own, it falls back to the left
            // account, so the two dimension lists match and the intersection is just the left
            // dataset's dimensions.
            if(rightAccountMember == null){
                rightAccountMember = leftAccountMember;
            }
            // leftAccountMember comes from the cache and has no null check; if the left account
            // number is missing or unknown, this dereference fails.
            List<Dimension> leftDimensionList = iModelCacheHelper.getDimensionList(leftAccountMember.getDatasetId());
            List<Dimension> rightDimensionList = iModelCacheHelper.getDimensionList(rightAccountMember.getDatasetId());
            List<String> leftDimensionNumberStringList = leftDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());
            List<String> rightDimensionNumberStringList = rightDimensionList.stream().map(item->item.getNumber()).collect(Collectors.toList());
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList,rightDimensionNumberStringList);
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) continue; //左右两侧的交集维度为空
            // The main dimension and Metric never need a range entry, so they are removed before
            // the per-member check. An empty remainder skips the formula.
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());
            if(CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) continue;//去除主维度和度量后的交集维度为空
            //如果科目明细带维度（notMainMemberList），且
            //非变量>在详细性不一致的维度间交集里全局范围未设定
            if(CollectionUtils.isNotEmpty(notMainMemberList) && (isMember||yearValueFunc)){
                for(FormulaMembPojo formulaMembPojo : notMainMemberList){
                    if(formulaMembPojo == null) continue;
                    if(formulaMembPojo.isVariable()) continue;
                    if(!intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) continue;
                    // A dimension counts as covered only if the rule range lists it with at least
                    // one member. A range entry with an empty member list still gets reported.
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->item.getNumberString().equals(formulaMembPojo.getDimNumber()));
                    if(ruleRangePojo!=null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        continue;
                    }
                    CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                    checkRangeItemPojo.setFormulaPojo(formulaPojo);
                    checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);
                    checkRangeItemPojoList.add(checkRangeItemPojo);
                }
                FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                // A year-value function may wrap a relation function as its child. That child is
                // checked against the left dataset's dimensions just like a top-level relation
                // function.
                if(yearValueFunc && childFormulaPojo!=null){
                    checkRelationFuncRangeItem(
                            iModelCacheHelper
                            , ruleRangePojoList
                            , checkRangeItemPojoList
                            , childFormulaPojo
                            , leftDimensionNumberStringList);
                }
            }
            if(relationFunc){
                checkRelationFuncRangeItem(
                        iModelCacheHelper
                        , ruleRangePojoList
                        , checkRangeItemPojoList
                        , formulaPojo
                        , leftDimensionNumberStringList);
            }
        }
        return checkRangeItemPojoList;
    }


    /**
     * 公式两侧的科目成员维度详细级别不一致时，取左侧科目成员所在模型的其它维度与右侧成员进行交集，导出的全局适用范围维度则需要在另一侧也包含，如不包含则报错提示。
     *
     */
    public static void checkLeftRightAccountDimRange(List<FormulaMemberPojo> formulaMembs,
                                                     List<FormulaCondition> conditions,
                                                     IModelCacheHelper modelCacheHelper,
                                                     RuleManageRowPojo ruleManageRowPojo
    ){
        // With fewer than two members there is no right side to compare against, so nothing is
        // checked.
        if(formulaMembs == null || formulaMembs.size() < 2)
            return;
        FormulaMemberPojo leftMember = formulaMembs.get(0);
        Set<String> rightMembRangeDimNums = new HashSet<>(16);
        // Left-side range dimensions come from the rule's global conditions, while right-side ones
        // come from each right member's own referenced dimensions.
        Set<String> leftMembRangeDimNums = new HashSet<>(conditions.size());
        conditions.forEach(rangeDim -> leftMembRangeDimNums.add(rangeDim.getDimensionNumber()));
        Member leftAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,leftMember.getMainDimMemberId());
        // Caches the dimension maps by dataset id so that right members sharing a dataset trigger
        // only one lookup.
        Map<Long, Map<String, Dimension>> cacheDataSet = new HashMap<>();
        Map<String, Dimension> leftMembAllDims = getRefDims(leftAccountMemb.getDatasetId(),cacheDataSet,modelCacheHelper);
        for(int i = 1; i < formulaMembs.size(); i++){
            FormulaMemberPojo rightMember = formulaMembs.get(i);
            Member rightAccountMemb = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,rightMember.getMainDimMemberId());
            if(null == rightAccountMemb)
                continue;
            // Members in the same dataset share one dimension set and cannot disagree, so only
            // cross-dataset pairs are checked.
            if(leftAccountMemb.getDatasetId().equals(rightAccountMemb.getDatasetId()))
                continue;
            // The right-side set is reused across iterations, so it is cleared before each
            // member's dimensions are added.
            rightMembRangeDimNums.clear();
            rightMember.getRefDimMembers().forEach(memb->rightMembRangeDimNums.add(memb.getDimNumber()));
            Map<String, Dimension> rigthMembAllDims = getRefDims(rightAccountMemb.getDatasetId(), cacheDataSet, modelCacheHelper);
            kd.epm.eb.common.model.Pair<Boolean, Dimension> missDimInfo = checkBizModelDimContain(leftMembRangeDimNums,rightMembRangeDimNums,leftMembAllDims,rigthMembAllDims);
            if(null != missDimInfo){
                // Key true means the missing dimension belongs to the left account's dataset, so
                // the message names the left member; false names the right member.
                if(missDimInfo.getKey()){
                    String error = ResManager.loadResFormat("第%1行规则中，%2的维度%3是右侧科目所在数据集没有的维度，请手动指定适用范围。"
                            , "RuleErrorInfo_48", "epm-eb-formplugin"
                            , ruleManageRowPojo.getOrderNumberInteger()
                            , toStringFormulaMemb(leftMember)
                            , missDimInfo.getValue().getName());
                    throw new KDBizException(error);
                }
                String error = ResManager.loadResFormat("第%1行规则中，%2的维度%3是右侧科目所在数据集没有的维度，请手动指定适用范围。"
                        , "RuleErrorInfo_49", "epm-eb-formplugin"
                        , ruleManageRowPojo.getOrderNumberInteger()
                        , toStringFormulaMemb(rightMember)
                        , missDimInfo.getValue().getName());
                throw new KDBizException(error);
            }
        }
    }

    /**
     * Returns the dataset's dimensions without Account, keeping the cache's order. The expected
     * size is one less than the full map because Account is dropped.
     */
    public static Map<String, Dimension> getRefDims(Long bizModelId,Map<Long,Map<String, Dimension>> cacheDataSet,IModelCacheHelper modelCacheHelper){
        return cacheDataSet.computeIfAbsent(bizModelId,v->{
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(bizModelId);
            Map<String, Dimension> notAccdimensionMap = Maps.newLinkedHashMapWithExpectedSize(dimensionMap.size()-1);
            dimensionMap.forEach((k,dim)->{
                if(!SysDimensionEnum.Account.getNumber().equals(k))
                    notAccdimensionMap.put(k,dim);
            });
            return notAccdimensionMap;
        });
    }

    /**
     * Returns the first dimension that exists on one side only and is not covered by that side's
     * range. Left-side gaps are checked before right-side gaps, and null means both sides are
     * consistent. For example, if the left dataset has Entity and Project, the right has only
     * Entity, and the conditions omit Project, the result is (true, Project).
     */
    public static kd.epm.eb.common.model.Pair<Boolean,Dimension> checkBizModelDimContain(Set<String> leftMembRangeDimNums,Set<String> rightMembRangeDimNums,Map<String, Dimension> leftMembAllDims,Map<String, Dimension> rigthMembAllDims){
        for(Map.Entry<String, Dimension> dim : leftMembAllDims.entrySet()){
            if(!rigthMembAllDims.containsKey(dim.getKey())
                    && !leftMembRangeDimNums.contains(dim.getKey())){ //适用范围不包含此维度
                return new kd.epm.eb.common.model.Pair(true,dim.getValue());
            }
        }
        for(Map.Entry<String, Dimension> dim : rigthMembAllDims.entrySet()){
            if(!leftMembAllDims.containsKey(dim.getKey())
                    && !rightMembRangeDimNums.contains(dim.getKey())){ //适用范围不包含此维度
                return new kd.epm.eb.common.model.Pair(false,dim.getValue());
            }
        }
        return null;
    }

    /**
     *
     * 根据成员举例FormulaMemberPojo转为String
     *
     * 目前仅取科目成员即可。
     */
    public static String toStringFormulaMemb(FormulaMemberPojo formulaMemberInfo) {
        // Only Account-dimension members are printed, as name(number). If several exist they are
        // joined with no separator.
        StringBuilder showVal = new StringBuilder();
        formulaMemberInfo.getRefDimMembers().forEach(dimMemberPojo->{
            String dimNumber = dimMemberPojo.getDimNumber();
            if (null != dimNumber && dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                showVal.append(dimMemberPojo.getName()).append("(").append(dimMemberPojo.getNumber()).append(")");
            }
        });
        // If the member has no Account entry, this throws instead of returning an empty label.
        if(showVal.length() != 0)
            return showVal.toString();
        throw new KDBizException(ResManager.loadKDString("成员信息返回出错。", "RuleManagePlugin2_68", "epm-eb-formplugin"));
    }

    /**
     *
     * 初始化BizRuleSet
     *
     */
    public static DynamicObject getRuleDynamicObj(DynamicObject ruleDynamicObject,Long idLong, Long modelId) {
        // Id, creation date and creator are set only on a new object. Model, modify date and
        // modifier are refreshed on every call.
        if(ruleDynamicObject == null){
            ruleDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
            ruleDynamicObject.set("id",idLong);
            ruleDynamicObject.set("createdate",TimeServiceHelper.now());
            ruleDynamicObject.set("creater", RequestContext.get().getCurrUserId());
        }
        ruleDynamicObject.set("model",modelId);
        ruleDynamicObject.set("modifydate", TimeServiceHelper.now());
        ruleDynamicObject.set("modifier",RequestContext.get().getCurrUserId());

        return ruleDynamicObject;
    }


    public static String getFormulaShowString(List<FormulaPojo> formulaPojoList) {
        StringBuilder stringBuilder=new StringBuilder();
        // Concatenates the value strings with no separator, so the result is the formula text in
        // list order.
        for(FormulaPojo  formulaPojo:formulaPojoList){
            String valueString=formulaPojo.getValueString();
            stringBuilder.append(valueString);
        }
        return stringBuilder.toString();
    }

    /**
     * 规则引用信息初始化
     */
    public static List<MemberQuoteDao> getMemberQuoteDaoList(RuleAuditPojo ruleAuditPojo) {
        // Read-only rows are left out, so only editable rows produce quote records.
        List<RuleManageRowPojo> ruleManageRowPojoList=ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item-> !Boolean.TRUE.equals(item.getReadOnlyBoolean()))
                .collect(Collectors.toList());
        return getMemberQuoteDaoList(ruleManageRowPojoList);
    }
}
