package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchUtils {

    /**
     * @return 是否更新过历史老的规则，如果是，需提示
     */
    public static boolean checkRuleViewNeedUpgrade(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Returns false without dispatching anything when there is no template or it has no
        // formulas, even if batch rows lack views.
        final RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();

        if (templateRuleManageRowPojo == null
                || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            return false;
        }

        boolean needUpdateRule = false;
        final Long modelIdLong = ruleBatchPlanPojo.getModelIdLong();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        //1.主维度对应主视图是否存在
        String mainDimViewIdStr = templateRuleManageRowPojo.getMainDimViewIdString();
        String dimensionNumberStr = templateRuleManageRowPojo.getDimensionNumberString();
        Long mainView = IDUtils.toLong(mainDimViewIdStr);
        // A missing view only counts for dimensions that take views; a blank or unparsable id
        // becomes an empty long and triggers the upgrade.
        if (RuleJsUtils.dimHasView(dimensionNumberStr) && IDUtils.isEmptyLong(mainView)) {
            needUpdateRule = true;
        }
        //2.其他维度是否存在
        final List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                final List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                String dimNumberStr = ruleRangePojo.getNumberString();
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                    if (RuleJsUtils.dimHasView(dimNumberStr) && IDUtils.isEmptyLong(viewId)) {
                        needUpdateRule = true;
                        break;
                    }
                }
            }
        }

        List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            // 跳过前两项公式
            for (int i = 2; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                //成员只需检查是否有视图即可
                if ("member".equals(formulaPojo.getTypeString())) {
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            break;
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    // 2，比较功能项与账户，是否都有视图
                    String functionName = formulaPojo.getToolEnumKeyString();
                    //若是本年类公式
                    if (RuleFunctionEnum.YearValue.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionP.getName().equals(functionName)) {
                        // Only the third sub-formula (index 2) is read for this group of year-type
                        // functions, so it must exist; a shorter sub-list throws
                        // IndexOutOfBoundsException.
                        FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                        if (RuleJsUtils.dimHasView(mainDimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            // This break leaves the whole formula loop, so later formulas are not
                            // checked once this account view is missing; the inner breaks
                            // elsewhere only leave their own member loop.
                            break;
                        }

                        List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                String dimNumber = formulaMembPojo.getDimNumber();
                                Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(formulaMemViewId)) {
                                    needUpdateRule = true;
                                    break;
                                }
                            }

                        }
                        // The flag is threaded through the recursive check, so a true found
                        // earlier is never reset to false.
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, formulaPojo.getChildFormulaPojo(), needUpdateRule);
                    } else {
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, formulaPojo, needUpdateRule);
                    }
                }
            }

        }

        //规则表达式
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            // 自动升级旧规则
            if(needUpdateRule){
                // With no batch rows the upgrade service is still called when the template needs
                // it, before returning; the model id and true are passed positionally and must
                // keep that order.
                DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelIdLong,true});
            }
            return needUpdateRule;
        }

        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
            //1,判断行左侧范围
            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
            if (leftRuleBatchPlanFormulaPojo != null) {
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                if (CollectionUtils.isNotEmpty(ruleBatchPlanScopePojoList)) {
                    for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                        if (CollectionUtils.isEmpty(memberPojoList)) {
                            continue;
                        }
                        String dimNumber = ruleBatchPlanScopePojo.getDimensionNumberString();
                        for (MemberPojo memberPojo : memberPojoList) {
                            Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                            if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                                needUpdateRule = true;
                                break;
                            }
                        }
                    }
                }
            }

            //2,判断行右侧范围
            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
            if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
                for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                    List<RuleBatchPlanScopePojo> rightRuleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                    if (CollectionUtils.isNotEmpty(rightRuleBatchPlanScopePojoList)) {
                        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : rightRuleBatchPlanScopePojoList) {
                            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                            if (CollectionUtils.isEmpty(memberPojoList)) {
                                continue;
                            }
                            String dimNumber = ruleBatchPlanScopePojo.getDimensionNumberString();
                            for (MemberPojo memberPojo : memberPojoList) {
                                Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                                if (RuleJsUtils.dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                                    needUpdateRule = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
        // 自动升级旧规则
        if(needUpdateRule){
            // The old-rule upgrade runs as a side effect of this check, so calling the method
            // twice can dispatch the service twice.
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule", new Object[]{modelIdLong,true});
        }
        return needUpdateRule;
    }

    // 递归判断函数参数的视图是否缺失
    private static boolean checkChildFunctionViewNeedUpgrade(IModelCacheHelper modelCacheHelper, FormulaPojo formulaPojo,
                                                             boolean needUpdateRule) {
        if (formulaPojo == null) {
            return needUpdateRule;
        }

        if (formulaPojo.getChildFormulaPojo() != null) {
            needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, formulaPojo.getChildFormulaPojo(),
                    needUpdateRule);
        } else {
            IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
            // The current-member function carries no view of its own, so it never forces an
            // upgrade.
            if (RuleFunctionEnum.CurrMBR.getName().equals(function.getFunctionName())) {
                return needUpdateRule;
            }
            Map<String, Object> allValues = function.getAllValues();
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {
                return needUpdateRule;
            }
            // 维度不带成员，不需要判断
            if (!allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())
                    && !allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                return needUpdateRule;
            }
            // 视图为空则需升级
            String viewIdStr = (String) allValues.get("allvals_view_id");
            Long viewId = IDUtils.toLong(viewIdStr);
            if (IDUtils.isEmptyLong(viewId)) {
                needUpdateRule = true;
            }
        }

        return needUpdateRule;
    }

    /**
     * 获取规则批量分配公式引用的成员
     */
    public static List<MemberQuoteDao> getRuleBatchPlanFormulaPojoMemberQuoteDaoList(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper, List<EbPeriodvariable> ebPeriodvariableList, Map<String, Long> viewMap, RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo) {
        // Returns null, not an empty list, when there is no formula or no scope, so callers must
        // check for null.
        if (ruleBatchPlanFormulaPojo == null) {
            return null;
        }
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return null;
        }
        List<MemberQuoteDao> memberQuoteDaoList = new ArrayList<>(16);
        //属性使用自定义属性、变量成员计算
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            if (ruleBatchPlanScopePojo == null) {
                continue;
            }
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            // The dimension is looked up per scope; if the number is unknown the lambda below
            // would fail on dimension access.
            Dimension dimension = modelCacheHelper.getDimension(ruleBatchPlanScopePojo.getDimensionNumberString());
            for (MemberPojo memberPojo : memberPojoList) {
                // Each member is processed inside its own LambdaUtils.run, so a member that cannot
                // be resolved is skipped with no reference added.
                LambdaUtils.run(() -> {
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
                        // Property members are matched through the custom property cache by a
                        // rebuilt long number; an unmatched value adds nothing.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimension.getNumber(), RuleUtils.getNewPropertyValueLongNumber(dimension.getNumber(), memberPojo.getLongMemberNumberString()));
                        if (customPropertyValue == null) {
                            return;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), customPropertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                    } else if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        // Variable members match on both dimension id and member number; the first
                        // match is used.
                        EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString()));
                        if (ebPeriodvariable == null) {
                            return;
                        }
                        memberQuoteDaoList.add(new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong()));
                    } else {
                        Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberPojo.getMemberNumberString());
                        if (member == null) {
                            return;
                        }
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimension.getId(), member.getId(), MemberQuoteResourceEnum.RULE_BATCH, ruleBatchPlanPojo.getIdLong());
                        // The view used to find the member is recorded on the reference so the
                        // same member under different views stays distinct.
                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }
                });
            }
        }
        return memberQuoteDaoList;
    }

    /**
     * 保存关联的规则
     */
    public static void updateRuleBatchRelation(Long ruleBatchPlanIdLong, List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return;
        }
        // Row ids are parsed from their string form; duplicate ids collapse in the set, and every
        // listed id is deleted before saving.
        final Set<Long> needUpdateRuleBatchRelationIdLongSet = ruleBatchPlanRowPojoList.stream()
                .map(item -> ObjUtils.getLong(item.getIdString()))
                .collect(Collectors.toSet());
        DeleteServiceHelper.delete("eb_rulebatchrelation", (QFilter[]) CollUtils.getArray(new QFilter[]{
                new QFilter("id", "in", needUpdateRuleBatchRelationIdLongSet)
        }));
        // 注意：ID需使用先前生成的
        DynamicObject[] rulebatchrelationDynamicObjectArray = ruleBatchPlanRowPojoList.stream()
                .map(item -> {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                    dynamicObject.set("id", ObjUtils.getLong(item.getIdString()));
                    dynamicObject.set("rulebatch", ruleBatchPlanIdLong);
                    dynamicObject.set("rule", item.getRuleIdLong());
                    // The whole row is stored as JSON in the scope field, so the relation holds a
                    // full snapshot of the row.
                    dynamicObject.set("scope", JsonUtils.getJsonString(item, false, true));
                    return dynamicObject;
                }).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);
    }

    /**
     * 打开规则批量编辑界面
     */
    public static void open(IFormView currentFormView, OpenRuleBatchPojo openRuleBatchPojo) {
        // A null view or parameter opens nothing and raises no error.
        if (currentFormView == null
                || openRuleBatchPojo == null) {
            return;
        }

        // 校验体系下有无科目维度成员
        LambdaUtils.run(() -> {
            if (ObjUtils.nullOrZero(openRuleBatchPojo.getModelIdLong())) {
                return;
            }
            final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openRuleBatchPojo.getModelIdLong());
            // The account root member is looked up by the dimension's own number with no view.
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, SysDimensionEnum.Account.getNumber());
            if (accountMember == null) {
                return;
            }
            List<Member> accountChildrenMemberList = accountMember.getChildren();
            if (CollectionUtils.isEmpty(accountChildrenMemberList)) {
                throw new KDBizException(ResManager.loadKDString("选择的体系无科目成员。", "RuleManagePlugin2_116", "epm-eb-formplugin"));
            }
        });
        // 显示规则批量界面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_rule_batch_plan");
        formShowParameter.setParentPageId(currentFormView.getPageId());
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The open parameters travel as JSON under the pojo class name, so the opened form must
        // read them back with that same key.
        formShowParameter.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        currentFormView.showForm(formShowParameter);
    }
}
