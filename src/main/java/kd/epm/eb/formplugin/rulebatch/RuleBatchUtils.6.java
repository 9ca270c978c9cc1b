package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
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
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchUtils {

    /**
     * Collects, per dimension number, every view id met in the template rule and in each plan row,
     * and throws KDBizException as soon as any dimension holds more than one view id. Returns the
     * map when no conflict is found, or an empty map when there is no template or its formula list
     * is empty.
     */
    private static Map<String, Set<Long>> checkDifferentView(RuleBatchPlanPojo ruleBatchPlanPojo) {

        Map<String, Set<Long>> dimViewMap = new HashMap<>(16);

        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if (templateRuleManageRowPojo == null
                || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            return dimViewMap;
        }
        Long modelIdLong = ruleBatchPlanPojo.getModelIdLong();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        String mainDimViewIdStr = templateRuleManageRowPojo.getMainDimViewIdString();
        String dimensionNumberStr = templateRuleManageRowPojo.getDimensionNumberString();

        // 主体维/主体成员所属视图
        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
        Long mainView = IDUtils.toLong(mainDimViewIdStr);
        if (IDUtils.isNotEmptyLong(mainView)) {
            viewIdSet.add(mainView);
        }

        // 当前模板规则对应的共性范围
        List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
        List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
        Set<String> ruleRangeDimSet = new HashSet<>(16);
        // Dimensions of the individual ranges count as having a member range even without members,
        // so functions needing a range accept them; common ranges count only when they have
        // members.
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            ruleRangeDimSet.addAll(individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }
        // 共性范围成员和对应维度的视图
        if (CollectionUtils.isNotEmpty(ruleRangePojoList)) {
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    continue;
                }
                String dimNumberStr = ruleRangePojo.getNumberString();
                ruleRangeDimSet.add(dimNumberStr);
                for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                    // The set is looked up per dimension number, so the same dimension met in the
                    // range, the formula and the plan rows all share one set; a view from any
                    // source conflicts with a different view from any other.
                    viewIdSet = dimViewMap.computeIfAbsent(dimNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    // Checked after every add, so the first member that brings a second view id
                    // stops the whole check; empty or unparsable view ids are never added and so
                    // never cause a conflict.
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNumberStr);
                        throw new KDBizException(ResManager.loadResFormat("规则模板共性范围的%1维度不允许跨视图，请检查。", "RuleBatchPlugin_81", "epm-eb-formplugin", dimension.getName()));
                    }
                }
            }
        }

        // 校验模板规则列表字段
        List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
        // Elements at index 0 and 1 are skipped; scanning starts at index 2, so a list of two or
        // fewer entries adds nothing here and goes straight to the plan rows.
        for (int j = 2; j < formulaPojoList.size(); j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);

            if ("member".equals(formulaPojo.getTypeString())) {
                // 成员维
                viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
                if (IDUtils.isNotEmptyLong(memViewId)) {
                    viewIdSet.add(memViewId);
                }
                if (viewIdSet.size() > 1) {
                    Dimension dimension = modelCacheHelper.getDimension(dimensionNumberStr);
                    throw new KDBizException(ResManager.loadResFormat("规则模板%1成员的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_82", "epm-eb-formplugin", formulaPojo.getValueString(), dimension.getName()));
                }

                // 非主维的其他维
                List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                if (!CollectionUtils.isEmpty(notMainMemberList)) {
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            viewIdSet.add(viewId);
                        }
                        if (viewIdSet.size() > 1) {
                            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                            throw new KDBizException(ResManager.loadResFormat("规则模板%1成员的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_82", "epm-eb-formplugin", formulaMembPojo.getNameString(), dimension.getName()));
                        }
                    }
                }
            } else if ("function".equals(formulaPojo.getTypeString())) {
                // 函数
                String functionName = formulaPojo.getToolEnumKeyString();

                // These four functions carry an account argument; it is read from sub formula
                // index 2, so they must have at least three sub formulas or get throws.
                boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                        || RuleFunctionEnum.RecognitionP.getName().equals(functionName);
                if (hasAccount) {
                    FormulaPojo accFormulaPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);
                    String mainDimNumber = accFormulaPojo.getMainDimNumber();
                    viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                    Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        viewIdSet.add(viewId);
                    }
                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                        throw new KDBizException(ResManager.loadResFormat("规则模板%1函数的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_85", "epm-eb-formplugin", functionName, dimension.getName()));
                    }

                    // 科目的其他维成员
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                            Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
                                viewIdSet.add(formulaMemViewId);
                            }
                            if (viewIdSet.size() > 1) {
                                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                throw new KDBizException(ResManager.loadResFormat("规则模板%1函数的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_85", "epm-eb-formplugin", functionName, dimension.getName()));
                            }
                        }
                    }
                    // 科目作为参数的子函数
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, ruleRangeDimSet, formulaPojo.getChildFormulaPojo());
                } else {
                    // 其他函数
                    checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, ruleRangeDimSet, formulaPojo);
                }
            }
        }


        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        // With no plan rows, only the template is checked.
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return dimViewMap;
        }
        // 各方案的规则，个性设置左式公式和右式公式成员，是否跨视图
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {

            // The rule number only serves to name the rule in the error messages below.
            String ruleNumberStr = ruleBatchPlanRowPojo.getNumberString(); // 规则编码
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
                            viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                            Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                viewIdSet.add(viewId);
                            }
                            if (viewIdSet.size() > 1) {
                                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                throw new KDBizException(ResManager.loadResFormat("个性设置的%1规则左等式适用范围的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_83", "epm-eb-formplugin", ruleNumberStr, dimension.getName()));
                            }
                        }
                    }
                }
            }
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
                                viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                                Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                                if (IDUtils.isNotEmptyLong(viewId)) {
                                    viewIdSet.add(viewId);
                                }
                                if (viewIdSet.size() > 1) {
                                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                    throw new KDBizException(ResManager.loadResFormat("个性设置的%1规则右等式适用范围的%2维度不允许跨视图，请检查。", "RuleBatchPlugin_84", "epm-eb-formplugin", ruleNumberStr, dimension.getName()));
                                }
                            }
                        }
                    }
                }
            }

        }
        return dimViewMap;
    }

    /**
     * 检查函数及其子函数的维度不能跨视图
     */
    private static void checkChildFunctionDifferentView(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Set<String> ruleRangeDimSet,
                                                        FormulaPojo formulaPojo) {
        if (formulaPojo == null) {
            return;
        }

        // Function values are read from the converted rule function; the dimension is stored under
        // the dimension list key and the view under "allvals_view_id".
        IRuleFunction function = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        String functionName = function.getFunctionName();
        Map<String, Object> allValues = function.getAllValues();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());

        // 无维度或无视图的维度无需判断
        if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {
            return;
        }

        // 带共性范围的函数，维度必须在共性范围中指定成员范围
        if (RuleFunctionEnum.isWithScopeSameViewFunction(functionName) && !ruleRangeDimSet.contains(dimNumber)) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("规则模板使用了%1函数，共性范围%2维度必须指定成员范围。", "RuleBatchPlugin_95", "epm-eb-formplugin", functionName, dimension.getName()));
        }

        String viewIdStr = (String) allValues.get("allvals_view_id");
        // Adds to the caller's shared map, so a view here must match views already met in the
        // template range and formula.
        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
        Long viewId = IDUtils.toLong(viewIdStr);
        if (IDUtils.isNotEmptyLong(viewId)) {
            viewIdSet.add(viewId);
        }

        if (viewIdSet.size() > 1) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("规则模板%1函数的关系函数的%2维度视图不允许跨视图，请检查。", "RuleBatchPlugin_86", "epm-eb-formplugin", functionName, dimension.getName()));
        }

        // 检查子函数
        if (formulaPojo.getChildFormulaPojo() != null) {
            // Recurses down the child chain until a null child or a dimension that is skipped;
            // each level adds to the same map.
            checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, ruleRangeDimSet, formulaPojo.getChildFormulaPojo());
        }
    }

}
