package kd.epm.eb.formplugin.rulebatch;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

    /**
     * Builds the export text of a member as "number[range]". When the range string matches no
     * RangeEnum, the ONLY range name is used.
     */
    public static String getMemberPojoExportString(IModelCacheHelper modelCacheHelper, String dimensionNumber, MemberPojo memberPojo) {
        RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, memberPojo.getRangeString());
        String rangeEnumName = RangeEnum.ONLY.getName();
        if(rangeEnum != null) {
            rangeEnumName = rangeEnum.getName();
        }
        // Property members export as "#dimension!longNumber[range]" and skip the member lookup
        // entirely.
        if(Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
            return "#" + dimensionNumber + "!" + memberPojo.getLongMemberNumberString() + "[" + rangeEnumName + "]";
        }
        String showNumber = memberPojo.getMemberNumberString();
        // Falls back to the stored member number when the cache has no member for this dimension,
        // view and number.
        Member member = modelCacheHelper.getMember(dimensionNumber, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
        if(member != null) {
            showNumber = member.getShowNumber();
        }
        return showNumber + "[" + rangeEnumName + "]";
    }

    /**
     * Treats all formulas as one flattened sequence: a formula with no individual dimensions takes
     * one slot (paired with null), otherwise one slot per individual dimension. Example: formulas
     * with [] , [A,B] and [C] give indexes 0→(f1,null), 1→(f2,A), 2→(f2,B), 3→(f3,C); any index
     * past the end, or a negative one, returns null.
     */
    public static Pair<RuleBatchPlanFormulaPojo, String> getRuleBatchPlanFormulaPojoAndDimensionNumberStringPair(List<RuleBatchPlanFormulaPojo> ruleBatchPlanFormulaPojoList, int indexInt) {
        int currentIndexInt = 0;
        for(RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : ruleBatchPlanFormulaPojoList) {
            List<String> individualDimensionNumberStringList = ruleBatchPlanFormulaPojo.getFormulaPojo().getIndividualDimensionNumberStringList();
            if(CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                if(currentIndexInt == indexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, null);
                }
                currentIndexInt++;
                continue;
            }
            for(String individualDimensionNumberString : individualDimensionNumberStringList) {
                if(currentIndexInt == indexInt) {
                    return Pair.of(ruleBatchPlanFormulaPojo, individualDimensionNumberString);
                }
                currentIndexInt++;
            }
        }
        return null;
    }

    /**
     * Passes only when the plan exists and its created flag is exactly TRUE; a null plan or a null
     * flag both raise the "build the form first" error.
     */
    public static void checkCreatedBoolean(RuleBatchPlanPojo ruleBatchPlanPojo) {
        if(ruleBatchPlanPojo != null) {
            if(Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) {
                return;
            }
        }
        throw new KDBizException(ResManager.loadKDString("请先构建表单。", "RuleBatchPlugin_14", "epm-eb-formplugin"));
    }

    @SuppressWarnings("unchecked")
    public static void checkeTmplateRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo, IModelCacheHelper modelCacheHelper) {
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if(templateRuleManageRowPojo == null || CollectionUtils.isEmpty(templateRuleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadKDString("请添加规则模板。", "RuleBatchPlugin_23", "epm-eb-formplugin"));
        }
        FormulaPojo firstFormulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(0);
        if(!"member".equals(firstFormulaPojo.getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查。", "RuleErrorInfo_72", "epm-eb-formplugin", 1));
        }
        List<RuleRangePojo> individualRuleRangePojoList = templateRuleManageRowPojo.getIndividualRuleRangePojoList();
        if(CollectionUtils.isEmpty(individualRuleRangePojoList)) {
            throw new KDBizException(ResManager.loadKDString("请为左等式设置个性范围。", "RuleBatchPlugin_1", "epm-eb-formplugin"));
        }
        // Size checks come before reading item 1 so get(1) cannot go out of bounds on a one-item
        // list.
        if(templateRuleManageRowPojo.getFormulaPojoList().size() == 1) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号。", "RuleBatchPlugin_2", "epm-eb-formplugin"));
        }
        if(templateRuleManageRowPojo.getFormulaPojoList().size() == 2) {
            throw new KDBizException(ResManager.loadKDString("右等式为空。", "RuleBatchPlugin_3", "epm-eb-formplugin"));
        }
        FormulaPojo formulaPojo = templateRuleManageRowPojo.getFormulaPojoList().get(1);
        if(!"text".equals(formulaPojo.getTypeString()) || !formulaPojo.getValueString().equals("=")) {
            throw new KDBizException(ResManager.loadKDString("第二个公式项应为等号。", "RuleBatchPlugin_2", "epm-eb-formplugin"));
        }
        List<RuleRangePojo> ruleRangePojoList = templateRuleManageRowPojo.getRuleRangePojoList();
        LambdaUtils.run(()->{
            // When the template's own dimension is Metric, only the left member is checked: an
            // aggregated metric requires the LEAF execute range. Otherwise Metric must come from
            // the common range (all its members checked the same way) or from the individual
            // range.
            if(SysDimensionEnum.Metric.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                Member leftMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, firstFormulaPojo.getNumberString());
                if(leftMember.hasAgg()) {
                    if(!LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                        throw new KDBizException(ResManager.loadKDString("左等式为聚合类型，适用成员类型只能为仅明细。", "RuleBatchPlugin_35", "epm-eb-formplugin"));
                    }
                }
                return;
            }
            // The common range wins over the individual range: if Metric appears in the common
            // range, the individual range is not consulted.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo != null) {
                if(CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中度量维度未设置维度成员。", "RuleBatchPlugin_18", "epm-eb-formplugin"));
                }
                for(RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleRangMemberPojo.getNumberString());
                    if(member.hasAgg()) {
                        if(!LeafFeature.LEAF.name().equals(templateRuleManageRowPojo.getExecuterangeString())) {
                            throw new KDBizException(ResManager.loadKDString("共性范围中度量的成员为聚合类型，适用成员类型为仅明细。", "RuleBatchPlugin_34", "epm-eb-formplugin"));
                        }
                    }
                }
                return;
            }
            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(individualRuleRangePojoList, item->SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(individualRuleRangePojo != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("度量维度未选择。", "RuleBatchPlugin_19", "epm-eb-formplugin"));
        });
        LambdaUtils.run(()->{
            // A template on the Account dimension needs no account range. Otherwise all
            // common-range account members must resolve to exactly one dataset.
            if(SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                return;
            }
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo != null) {
                if(CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中科目维度未设置维度成员。", "RuleBatchPlugin_21", "epm-eb-formplugin"));
                }
                Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream().map(item->modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, item.getNumberString()).getDatasetId()).collect(Collectors.toSet());
                // Size 0 cannot occur here because the member list was checked non-empty just
                // above, so this rejects accounts spread over several datasets.
                if(dataSetIdLongSet.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("共性范围中的所有科目成员必须属于同一个数据集，请检查。", "RuleBatchPlugin_61", "epm-eb-formplugin"));
                }
                return;
            }
            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(individualRuleRangePojoList, item->SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if(individualRuleRangePojo != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("请选择科目维度。", "RuleBatchPlugin_20", "epm-eb-formplugin"));
        });
        LambdaUtils.run(()->{
            // A dimension may be in either the common or the individual range, never both; the
            // overlapping dimension numbers are listed in the error.
            if(CollectionUtils.isEmpty(ruleRangePojoList)) {
                return;
            }
            if(CollectionUtils.isEmpty(individualRuleRangePojoList)) {
                return;
            }
            Set<String> dimensionNumberStringSet = ruleRangePojoList.stream().map(item->item.getNumberString()).collect(Collectors.toSet());
            Set<String> sameDimensionNumberStringSet = individualRuleRangePojoList.stream().filter(item->dimensionNumberStringSet.contains(item.getNumberString())).map(item->item.getNumberString()).collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(sameDimensionNumberStringSet)) {
                return;
            }
            throw new KDBizException(ResManager.loadResFormat("共性范围与个性范围存在相同的维度：%1。", "RuleBatchPlugin_25", "epm-eb-formplugin", String.join(",", sameDimensionNumberStringSet)));
        });
        // Linked set keeps the order of the common ranges so the error lists dimension names in
        // the order they were configured.
        Set<String> notSelMemRangeSet = new LinkedHashSet<>(16);
        for(RuleRangePojo ruleRangePojo : ruleRangePojoList) {
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if(CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                notSelMemRangeSet.add(ruleRangePojo.getNameString());
            }
        }
        if(CollectionUtils.isNotEmpty(notSelMemRangeSet)) {
            throw new KDBizException(ResManager.loadResFormat("共性范围中%1维度未设置维度成员。", "RuleBatchPlugin_98", "epm-eb-formplugin", StringUtils.join(notSelMemRangeSet, ",")));
        }
        List<FormulaPojo> individualFormulaPojoList = LambdaUtils.getTargetList(templateRuleManageRowPojo.getFormulaPojoList(), (index,formula) -> _lambda$checkeTmplateRuleManageRowPojo$165(index, formula));
        if(CollectionUtils.isEmpty(individualFormulaPojoList)) {
            throw new KDBizException(ResManager.loadKDString("请为右等式设置个性维度。", "RuleBatchPlugin_4", "epm-eb-formplugin"));
        }
        //左等式必填维度须在共性范围设置维度成员或设为个性维度
        LambdaUtils.run(()->{
            Set<String> leftMustHaveDimensionNumberStringSet = leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, templateRuleManageRowPojo);
            if(CollectionUtils.isEmpty(leftMustHaveDimensionNumberStringSet)) {
                return;
            }
            Set<String> realLeftMustHaveDimensionNumberStringSet = LambdaUtils.get(()->{
                Set<String> _realLeftMustHaveDimensionNumberStringSet = new LinkedHashSet<>(16);
                LambdaUtils.run(()->{
                    if(CollectionUtils.isEmpty(ruleRangePojoList)) {
                        return;
                    }
                    for(RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                        if(CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                            _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                        }
                    }
                });
                if(CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
                    for(RuleRangePojo ruleRangePojo : individualRuleRangePojoList) {
                        _realLeftMustHaveDimensionNumberStringSet.add(ruleRangePojo.getNumberString());
                    }
                }
                return _realLeftMustHaveDimensionNumberStringSet;
            });
            List<String> needDimensionNumberStringList = leftMustHaveDimensionNumberStringSet.stream().filter(item->!realLeftMustHaveDimensionNumberStringSet.contains(item)).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(needDimensionNumberStringList)) {
                return;
            }
            // Each missing dimension is shown as "name(number)".
            String dimensionString = needDimensionNumberStringList.stream().map(entry->{
                Dimension dimension = modelCacheHelper.getDimension(entry);
                return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
            }).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("维度“%1”在共性范围未设置维度成员或设置为个性维度，请重新设置。", "RuleBatchPlugin_59", "epm-eb-formplugin", dimensionString));
        });

        // These checks run only after the structural checks above have passed, so they can rely on
        // a well-formed template.
        checkLeafDataset(ruleBatchPlanPojo, templateRuleManageRowPojo, modelCacheHelper);
        checkRuleManageRowPojoLeafDataset(templateRuleManageRowPojo, modelCacheHelper);
        checkScopeOfMember(ruleBatchPlanPojo);
        checkRange(ruleBatchPlanPojo);

        //有视图的个性维度须在左等式适用范围中设置成员
        Set<String> hasViewIndividualRangeSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).filter(numberString->!View.NoViewDimNums.contains(numberString)).collect(Collectors.toSet());
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if(CollectionUtils.isNotEmpty(ruleBatchPlanRowPojoList)) {
            // Each iteration removes from one shared set, so a view dimension covered by an
            // earlier row's left scope is treated as covered for every later row; only a row
            // reached while some dimension is still uncovered raises, and the reported row number
            // is i+1, one-based.
            for(int i = 0; i < ruleBatchPlanRowPojoList.size(); i++) {
                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = ruleBatchPlanRowPojoList.get(i);
                RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                if(leftRuleBatchPlanFormulaPojo == null) {
                    continue;
                }
                List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                if(CollectionUtils.isNotEmpty(ruleBatchPlanScopePojoList)) {
                    Set<String> leftRangeDimSet = ruleBatchPlanScopePojoList.stream().map(RuleBatchPlanScopePojo::getDimensionNumberString).collect(Collectors.toSet());
                    hasViewIndividualRangeSet.removeAll(leftRangeDimSet);
                }
                if(CollectionUtils.isNotEmpty(hasViewIndividualRangeSet)) {
                    Set<String> leftRangeNameHasNotMemSet = new HashSet<>(hasViewIndividualRangeSet.size());
                    for(String dimNum : hasViewIndividualRangeSet) {
                        leftRangeNameHasNotMemSet.add(modelCacheHelper.getDimension(dimNum).getName());
                    }
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式适用范围的“%2”维度未设置维度成员。", "RuleBatchPlugin_99", "epm-eb-formplugin",
                            i+1, StringUtils.join(leftRangeNameHasNotMemSet, ",")));
                }
            }
        }
    }

}
