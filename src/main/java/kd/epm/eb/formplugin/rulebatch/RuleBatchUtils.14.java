package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.CheckRangeItemPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that validate batch rule plans and their rule ranges against the model's
 * dimensions and members, and that remove batch rule relations and the rules they created.
 */
public class RuleBatchUtils {


    /**
     * 根据批量方案右等式公式中成员的范围设置情况，并和模板规则中的共性范围中对应维度的成员对比，验证规则会引用到的维度
     *
     * @param ruleBatchPlanPojo 批量规则方案
     */
    public static void checkRange(RuleBatchPlanPojo ruleBatchPlanPojo) {
        RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        Set<String> dimensionNumberStringSet = LambdaUtils.get(() -> {
            Set<String> _dimensionNumberStringSet = getDimensionNumberStringSet(ruleBatchPlanPojo, modelIdLong, ruleManageRowPojo.getDimensionNumberString(), ruleManageRowPojo);
            //需要进行排查规则范围是否为个性范围
            if (!CollectionUtils.isEmpty(_dimensionNumberStringSet)
                    && !CollectionUtils.isEmpty(ruleManageRowPojo.getIndividualRuleRangePojoList())) {

                // Dimensions set as individual ranges are taken out of the missing set. Their
                // members come from each plan row instead of the common range.
                Set<String> individualDimensionNumberStringSet = ruleManageRowPojo.getIndividualRuleRangePojoList().stream()
                        .map(item -> item.getNumberString())
                        .collect(Collectors.toSet());
                return _dimensionNumberStringSet.stream()
                        .filter(item -> !individualDimensionNumberStringSet.contains(item))
                        .collect(Collectors.toSet());
            }
            return _dimensionNumberStringSet;
        });


        // An empty or null set means every referenced dimension is covered, and the method returns
        // without error.
        if (CollectionUtils.isEmpty(dimensionNumberStringSet)) {
            return;
        }

        // Builds a comma-joined list in the form name(number). For example, two missing dimensions
        // produce "Dept(D01),Proj(P01)". Every number here comes from the model's dimension list,
        // and getDimension is expected to resolve it.
        String dimensionString = dimensionNumberStringSet.stream()
                .map(entry -> {
                            Dimension dimension = modelCacheHelper.getDimension(entry);
                            return StrUtils.format("{}({})", dimension.getName(), dimension.getNumber());
                        }
                ).collect(Collectors.joining(","));

        throw new KDBizException(ResManager.loadResFormat("维度“%1”在共性范围未设置维度成员或设置为个性维度，请重新设置。",
                "RuleBatchPlugin_59", "epm-eb-formplugin",
                new Object[]{dimensionString}));

    }

    public static Set<String> getDimensionNumberStringSet(RuleBatchPlanPojo ruleBatchPlanPojo,
                                                          Long modelIdLong, String mainDimensionNumberString,
                                                          RuleManageRowPojo ruleManageRowPojo) {


        // Returns null rather than an empty set when nothing is missing. Callers test the result
        // with isEmpty, which treats both the same.
        List<CheckRangeItemPojo> checkRangeItemPojoList = getCheckRangeItemPojoList(ruleBatchPlanPojo, modelIdLong, mainDimensionNumberString, ruleManageRowPojo);
        if (CollectionUtils.isEmpty(checkRangeItemPojoList)) {
            return null;
        }
        return checkRangeItemPojoList.stream()
                .map(item -> item.getFormulaMembPojo().getDimNumber())
                .collect(Collectors.toSet());
    }

    public static List<CheckRangeItemPojo> getCheckRangeItemPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, Long modelIdLong,
                                                                     String mainDimensionNumberString,
                                                                     RuleManageRowPojo ruleManageRowPojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber().equals(mainDimensionNumberString);

        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        List<CheckRangeItemPojo> checkRangeItemPojoList = new ArrayList(16);

        int sizeInt = formulaPojoList.size();
        // 跳过前两个公式项，只检查其后的公式项
        for (int j = 2; j < sizeInt; j++) {
            FormulaPojo formulaPojo = formulaPojoList.get(j);
            //不是成员
            if (!"member".equals(formulaPojo.getTypeString())) {
                continue;
            }
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (CollectionUtils.isEmpty(notMainMemberList)) {
                continue;
            }
            // When the rule's main dimension is Account, the formula item's own number is looked
            // up as an account member. Otherwise the account comes from the item's non-main
            // members. The result is null when no account member is given.
            Member rightAccountMember = LambdaUtils.get(() -> {
                if (accountDimensionBoolean) {
                    return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaPojo.getNumberString());
                }
                if (CollectionUtils.isEmpty(notMainMemberList)) {
                    return null;
                }
                FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList, item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                if (formulaMembPojo == null) {
                    return null;
                }
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMembPojo.getNumberString());
            });

            // The right side defaults to the plan's dataset. A resolved account member switches it
            // to that member's dataset, so a formula can pull from a different dataset than the
            // left side.
            Long rightDatasetIdLong = ruleBatchPlanPojo.getDatasetIdLong();
            if (rightAccountMember != null) {
                rightDatasetIdLong = rightAccountMember.getDatasetId();
            }
            List<String> leftDimensionNumberStringList = modelCacheHelper.getDimensionList(ruleBatchPlanPojo.getDatasetIdLong()).stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());

            List<String> rightDimensionNumberStringList = modelCacheHelper.getDimensionList(rightDatasetIdLong).stream()
                    .map(item -> item.getNumber())
                    .collect(Collectors.toList());
            // Only dimensions present in both the plan's dataset and the right-hand dataset need a
            // common-range setting. If the datasets share no dimension, the formula item is
            // skipped.
            Collection<String> intersectionDimensionNumberStringCollection = CollectionUtils.intersection(leftDimensionNumberStringList, rightDimensionNumberStringList);
            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }
            // The main dimension and Metric are removed from the shared set, so they are never
            // reported as missing. Removing from the intersection result leaves the two dimension
            // lists unchanged.
            intersectionDimensionNumberStringCollection.remove(mainDimensionNumberString);
            intersectionDimensionNumberStringCollection.remove(SysDimensionEnum.Metric.getNumber());

            if (CollectionUtils.isEmpty(intersectionDimensionNumberStringCollection)) {
                continue;
            }

            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                // Null entries and variable members are skipped, along with dimensions outside the
                // shared set. A variable is not checked against the common range.
                if (formulaMembPojo == null
                        || formulaMembPojo.isVariable()
                        || !intersectionDimensionNumberStringCollection.contains(formulaMembPojo.getDimNumber())) {
                    continue;
                }
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        item -> item.getNumberString().equals(formulaMembPojo.getDimNumber()));

                // A dimension passes when the template's common range has an entry for it with at
                // least one member. An entry with an empty member list counts the same as no
                // entry.
                if (ruleRangePojo != null && CollectionUtils.isNotEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                    continue;
                }
                CheckRangeItemPojo checkRangeItemPojo = new CheckRangeItemPojo();
                checkRangeItemPojo.setFormulaPojo(formulaPojo);
                checkRangeItemPojo.setFormulaMembPojo(formulaMembPojo);

                // One check item is added per offending member. Duplicate dimensions across
                // formula items are collapsed later into a set.
                checkRangeItemPojoList.add(checkRangeItemPojo);
            }

        }
        return checkRangeItemPojoList;
    }

    /**
     * The rules are handled before the relation rows, because the rule ids are read from those
     * rows. Relation ids with no stored row end the method without deleting anything.
     */
    public static void deleteRuleBatchRelation(Long modelIdLong, List<Long> ruleBatchRelationIdList) {
        if (CollectionUtils.isEmpty(ruleBatchRelationIdList)) {
            return;
        }
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid", "frule")
                .whereIn("fid", ruleBatchRelationIdList).toRowList();
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            return;
        }
        //取消相关的规则，并删除规则
        LambdaUtils.run(() -> {
            // Relations whose rule id is null or zero are ignored. The set also collapses
            // relations that point at the same rule.
            Set<Long> ruleIdLongSet = ebRulebatchrelationList.stream()
                    .filter(item -> ObjUtils.notNullOrZero(item.getRuleLong()))
                    .map(item -> item.getRuleLong())
                    .collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }

            // The query is restricted to the given model, so rule ids belonging to another model
            // are neither cancelled nor deleted.
            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereIn("fid", ruleIdLongSet)
                    .toRowList();

            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                    .collect(Collectors.toList());

            // Enabled rules have their release cancelled first, then every matched id is passed to
            // deleteRule regardless of status.
            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toList());
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });
        // The relation rows are deleted even when no rule was found or deleted.
        DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(new QFilter("id", "in", ruleBatchRelationIdList)));
    }


    /**
     * Rules are found through their own batch field rather than through relations, so rules
     * created by the batch are removed even if a relation row is gone. The relations are then
     * deleted through deleteRuleBatchRelation, which looks up their rule ids again.
     */
    public static void deleteRuleBatchRelationByRuleBatch(Long modelIdLong, Long ruleBatchIdLong) {
        // A null or zero batch id does nothing.
        if (ObjUtils.nullOrZero(ruleBatchIdLong)) {
            return;
        }
        //取消相关的规则，并删除规则
        LambdaUtils.run(() -> {

            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fnumber", "fstatus")
                    .whereEqual("fmodel", modelIdLong)
                    .whereEqual("frulebatch", ruleBatchIdLong)
                    .toRowList();

            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return;
            }

            List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                    .collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                List<Long> ruleIdLongList = enableEbBizrulesetList.stream()
                        .map(item -> item.getIdLong())
                        .collect(Collectors.toList());
                RuleUtils.cancelRelease(ruleIdLongList);
            }

            Set<Long> ruleIdLongSet = ebBizrulesetList.stream()
                    .map(item -> item.getIdLong())
                    .collect(Collectors.toSet());
            RuleUtils.deleteRule(modelIdLong, ruleIdLongSet);
        });


        List<Long> ruleBatchRelationIdList = OrmBuilder.clazz(EbRulebatchrelation.class).field("fid")
                .whereEqual("frulebatch", ruleBatchIdLong)
                .toRowList()
                .stream()
                .map(item -> item.getIdLong())
                .collect(Collectors.toList());
        deleteRuleBatchRelation(modelIdLong, ruleBatchRelationIdList);
    }

    /**
     * Blocks a rule-level operation when any of the given rules was produced by a batch plan. All
     * such rule numbers are listed in one message.
     */
    public static void checkRuleBatchRule(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();

        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return;
        }

        // A batch id of null or zero marks a rule that was not created by a batch.
        List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> ObjUtils.notNullOrZero(item.getRulebatchLong()))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
            return;
        }

        String messageString = ruleBatchEbBizrulesetList.stream()
                .map(item -> item.getNumberString())
                .collect(Collectors.joining(","));
        throw new KDBizException(ResManager.loadResFormat("%1为批量规则方案生成的规则，请到批量规则方案中处理。",
                "RuleBatchPlugin_24", "epm-eb-formplugin",
                new Object[]{messageString}));
    }


    /**
     * A null plan or a null template passes without checks. For the name, only null is rejected
     * here.
     */
    public static void checkRuleBatchPlanPojo(RuleBatchPlanPojo ruleBatchPlanPojo) {
        if (ruleBatchPlanPojo == null) {
            return;
        }
        if (ruleBatchPlanPojo.getNameString() == null) {
            throw new KDBizException(ResManager.loadKDString("批量规则方案名称不允许为空。",
                    "RuleBatchPlugin_52", "epm-eb-formplugin"));
        }
        RuleManageRowPojo templateRuleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();
        if (templateRuleManageRowPojo == null) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        /**
         * 校验左等式是否仍然存在
         */
        LambdaUtils.run(() -> {
            // The left-side check applies only when the template's main dimension is Account and
            // its first formula item is a member.
            if (!SysDimensionEnum.Account.getNumber().equals(templateRuleManageRowPojo.getDimensionNumberString())) {
                return;
            }

            List<FormulaPojo> formulaPojoList = templateRuleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                return;
            }
            // The left member is resolved with the view id stored on the formula item, not with a
            // null view as in the range checks.
            Member member = modelCacheHelper.getMember(templateRuleManageRowPojo.getDimensionNumberString(),
                    IDUtils.toLong(firstFormulaPojo.getViewIdString()), firstFormulaPojo.getNumberString());
            if (member != null) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("左等式在当前数据集不存在。",
                    "RuleBatchPlugin_27", "epm-eb-formplugin"));
        });


        /***
         * 校验共性范围的适用范围是否仍然存在成员
         */
        LambdaUtils.run(() -> {
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                return;
            }

            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                // Property-based and variable members are skipped because they are not looked up
                // as stored account members.
                if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean()) || Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());

                // The first account member found in the model ends the common-range check. Only
                // members before it are validated.
                if (member != null) {
                    return;
                }
                String messageString = ruleRangMemberPojo.getNameString();
                if (StringUtils.isBlank(messageString)) {
                    messageString = ruleRangMemberPojo.getNumberString();
                }
                throw new KDBizException(ResManager.loadResFormat("规则模板适用范围中科目维度%1在当前数据集下不存在。",
                        "RuleBatchPlugin_30", "epm-eb-formplugin",
                        new Object[]{messageString}));
            }
        });


        /**
         * 校验个性范围的左等式是否仍然存在成员
         */

        LambdaUtils.run(() -> {
            // This check runs only when Account is an individual range. In that case the left
            // side's account members come from each plan row's own scope.
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(templateRuleManageRowPojo.getIndividualRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null) {
                return;
            }
            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                if (leftRuleBatchPlanFormulaPojo == null) {
                    continue;
                }
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getDimensionNumberString()));
                // A row with no Account scope, or an empty one, ends the whole check instead of
                // moving to the next row.
                if (ruleBatchPlanScopePojo == null || CollectionUtils.isEmpty(ruleBatchPlanScopePojo.getMemberPojoList())) {
                    return;
                }

                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                    if (Boolean.TRUE.equals(memberPojo.getPropBoolean()) || Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberPojo.getMemberNumberString());
                    // As in the common-range check, the first existing member ends the check for
                    // all rows.
                    if (member != null) {
                        return;
                    }
                    String messageString = memberPojo.getMemberNameString();
                    if (StringUtils.isBlank(messageString)) {
                        messageString = memberPojo.getMemberNumberString();
                    }
                    // The message names the plan row and the member. When the member name is
                    // blank, the member number is shown instead.
                    throw new KDBizException(ResManager.loadResFormat("规则“%1”的左等式适用范围中，科目维度的“%2”在当前数据集下不存在。",
                            "RuleBatchPlugin_28", "epm-eb-formplugin",
                            new Object[]{ruleBatchPlanRowPojo.getNumberString(), messageString}));
                }

            }
        });
    }
}
