package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Helpers for rule batches: checking release state of rules, counting cells against
 * the allowed maximum, assigning row numbers, and maintaining member references.
 */
public class RuleBatchUtils {

    /**
     * 检查规则是否已发布
     * <p>
     * 1、查到全部规则且均已发布，抛出对应业务异常<br>
     * 2、传入规则id集合为空，则不检查、不报错<br>
     *
     * @param ruleIdLongCollection 规则id
     */
    public static void checkExistReleasedRule(final Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }

        // 查询规则是否存在未发布的
        List<EbBizruleset> ebBizrulesetList = OrmBuilder
                .clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        // The release error is raised only when every id was found; if some ids match no rule, the
        // query returns fewer rows and the check passes silently.
        if (!CollectionUtils.isEmpty(ebBizrulesetList) && ruleIdLongCollection.size() <= ebBizrulesetList.size()) {
            final List<EbBizruleset> notEnableEbBizrulesetList = ebBizrulesetList.stream()
                    .filter(item -> !EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                    .collect(Collectors.toList());
            // One unreleased rule among the selection is enough to pass.
            if (CollectionUtils.isNotEmpty(notEnableEbBizrulesetList)) {
                return;
            }

            throw new KDBizException(ResManager.loadKDString("选择的规则已发布，请选择未发布的规则。", "RuleReleasePlugin_17", "epm-eb-formplugin"));
        }
    }

    /**
     * 检查规则是否未发布
     * <p>
     * 1、未查到规则或均未发布，抛出对应业务异常<br>
     * 2、传入规则id集合为空，不检查、不报错<br>
     *
     * @param ruleIdLongCollection 规则id
     */
    public static void checkExistNotReleasedRule(final Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return;
        }
        // 查询规则是否存在已发布的
        List<EbBizruleset> ebBizrulesetList = OrmBuilder
                .clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        // No rule found for any id counts as not released.
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
        }

        final List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        // Passes as soon as one selected rule is released, even if others are not.
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
        }
    }

    /**
     * 单个规则行单元格总数
     *
     * @param ruleManageRowPojo 规则
     * @return 单元格总数
     */
    public static int getOneRowCellTotalInt(final RuleManageRowPojo ruleManageRowPojo) {
        // Four fixed columns plus one cell per range entry. Example: 3 ranges give 7 before any
        // formula cells are added.
        int cellTotalInt = 4 + ruleManageRowPojo.getIndividualRuleRangePojoList().size(); // 4列+范围个数
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        int sizeInt = formulaPojoList.size();
        // The first two formulas add no cells here; only formulas from index 2 on count their
        // dimension numbers, and formulas with no numbers add nothing.
        for (int i = 2; i < sizeInt; i++) { // 跳过前两个公式
            FormulaPojo formulaPojo = formulaPojoList.get(i);
            List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
            if (CollectionUtils.isEmpty(individualDimensionNumberStringList)) {
                continue;
            }
            cellTotalInt += individualDimensionNumberStringList.size();
        }
        return cellTotalInt;
    }

    /**
     * 所有规则行单元格总数
     *
     * @param ruleBatchPlanPojo 规则批
     * @return 单元格总数
     */
    public static int getAllRowCellTotalInt(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
            return 0;
        }
        // Every plan row is assumed to have the same shape as the template row, so the total is
        // the template's cell count times the row count. Example: 10 cells per row and 30 rows
        // gives 300.
        return getOneRowCellTotalInt(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()) * ruleBatchPlanRowPojoList.size();
    }

    /**
     * 获取计划单单元格最大数量
     *
     * @param modelIdLong 规则所属体系
     * @return 最大单元格数量
     */
    public static Long getRuleBatchMaxCellAmountLong(final Long modelIdLong) {
        return ParamQueryServiceHelper.getLong(modelIdLong, ParamEnum.BG023);
    }

    /**
     * 检查规则批最大单元格数量（超过时抛出异常）
     *
     * @param ruleBatchPlanPojo 规则批
     */
    public static void checkRuleBatchMaxCellAmountLong(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        int allRowCellTotalInt = getAllRowCellTotalInt(ruleBatchPlanPojo);
        Long ruleBatchMaxCellAmountLong = getRuleBatchMaxCellAmountLong(ruleBatchPlanPojo.getModelIdLong());
        // The limit is read per model on every call; when more rows are multiplied in, the int
        // total is compared against the Long limit after widening.
        if (allRowCellTotalInt > ruleBatchMaxCellAmountLong) {
            throw new KDBizException(ResManager.loadResFormat("不允许超过最大支持的单元格数：%1。", "RuleBatchPlugin_75",
                    "epm-eb-formplugin", ruleBatchMaxCellAmountLong));
        }
    }

    /**
     * 设置规则编码（和已有规则行冲突，会重新生成一个）
     *
     * @param ruleBatchPlanPojo 规则批
     * @param ruleBatchPlanRowPojo 规则行
     */
    public static void setRuleBatchPlanRowPojoNumberString(final RuleBatchPlanPojo ruleBatchPlanPojo,
                                                           final RuleBatchPlanRowPojo ruleBatchPlanRowPojo) {
        // A number is always generated first; it is replaced only if it collides with a number
        // already held by a plan row.
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        List<RuleBatchPlanRowPojo> remainRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
        if (CollectionUtils.isEmpty(remainRuleBatchPlanRowPojoList)) {
            return;
        }
        final Set<String> numberStringSet = remainRuleBatchPlanRowPojoList.stream()
                .map(RuleBatchPlanRowPojo::getNumberString)
                .collect(Collectors.toSet());
        if (!numberStringSet.contains(ruleBatchPlanRowPojo.getNumberString())) {
            return;
        }

        String autoIncrementRuleNumberString = null;
        // Loops until the generator yields a number not in the set, so it relies on the generator
        // returning a different value on each call.
        do {
            autoIncrementRuleNumberString = RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
        } while (numberStringSet.contains(autoIncrementRuleNumberString));
        ruleBatchPlanRowPojo.setNumberString(autoIncrementRuleNumberString);
    }

    /**
     * 创建模型的规则批成员引用
     *
     * @param modelIdLong 体系id
     */
    public static void createModelMemberReference(final Long modelIdLong) {
        // Rebuilds references for every rule batch in the model; an empty model does nothing.
        Set<Long> ruleBatchIdLongSet = OrmBuilder.clazz(EbRulebatch.class)
                .field("fid")
                .whereEqual("fmodel", modelIdLong).toRowList().stream()
                .map(EbRulebatch::getIdLong)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(ruleBatchIdLongSet)) {
            return;
        }

        for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
            // A failure for one batch is swallowed so the remaining batches are still processed.
            LambdaUtils.run(() -> {
                final RuleBatchPlanPojo ruleBatchPlanPojo = getRuleBatchPlanPojo(ruleBatchIdLong);
                createRuleBatchMemberReference(ruleBatchPlanPojo);
            }, throwable -> LambdaUtils.doNothing());
        }
    }

    /**
     * 创建规则批成员引用
     *
     * @param ruleBatchPlanPojo 规则批
     */
    public static void createRuleBatchMemberReference(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        // 删除已有的来源为规则批的成员引用
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.RULE_BATCH.getType(),
                        Sets.newHashSet(ruleBatchPlanPojo.getIdLong())});

        // Filled from several lambdas, so it must be an effectively final local collection rather
        // than a reassigned variable.
        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        // 模板规则行引用的成员
        LambdaUtils.run(() -> {
            // Template references are re-tagged with the batch as their source so they are stored,
            // and later deleted, together with the row references.
            final List<MemberQuoteDao> ruleTemplateMemberQuoteDaoList = RuleUtils.getMemberQuoteDaoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
            if (CollectionUtils.isEmpty(ruleTemplateMemberQuoteDaoList)) {
                return;
            }
            for (MemberQuoteDao memberQuoteDao : ruleTemplateMemberQuoteDaoList) {
                memberQuoteDao.setResource(MemberQuoteResourceEnum.RULE_BATCH);
                memberQuoteDao.setResourceId(ruleBatchPlanPojo.getIdLong());
            }
            memberQuoteDaoList.addAll(ruleTemplateMemberQuoteDaoList);
        });

        // The period variables, model cache and views are loaded once here and shared by all rows
        // instead of being fetched per formula.
        LambdaUtils.run(() -> {
            final List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                return;
            }

            // 缓存上下文准备
            final List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                    .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                    .whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
                    .toRowList();
            final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            final Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());


            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                // The left and right formulas of a row are handled in separate blocks, so a
                // failure on one side still keeps the other side's references.
                LambdaUtils.run(() -> {
                    final RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                    final List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList =
                            getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper,
                                    ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                    if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                        memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                    }
                });
                LambdaUtils.run(() -> {
                    final List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                    if (CollectionUtils.isEmpty(rightRuleBatchPlanFormulaPojoList)) {
                        return;
                    }

                    for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                        final List<MemberQuoteDao> ruleBatchPlanFormulaPojoMemberQuoteDaoList =
                                getRuleBatchPlanFormulaPojoMemberQuoteDaoList(ruleBatchPlanPojo, modelCacheHelper,
                                        ebPeriodvariableList, viewMap, ruleBatchPlanFormulaPojo);
                        if (CollectionUtils.isNotEmpty(ruleBatchPlanFormulaPojoMemberQuoteDaoList)) {
                            memberQuoteDaoList.addAll(ruleBatchPlanFormulaPojoMemberQuoteDaoList);
                        }
                    }

                });
            }
        });

        // The old batch references were already deleted above; when nothing is collected, the
        // batch ends up with no references.
        if (CollectionUtils.isNotEmpty(memberQuoteDaoList)) {
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                    new Object[]{memberQuoteDaoList});
        }
    }

    /**
     * Blocks cancelling release when a selected rule is unreleased or is used by a rule execution
     * case; it returns quietly when no rows are selected.
     */
    public static void ruleBatchCancelReleaseCheck(final RuleBatchPlanPojo ruleBatchPlanPojo) {
        // The map is keyed by rule id; toMap throws if two selected rows share a rule id.
        Map<Long, RuleBatchPlanRowPojo> ruleBatchPlanRowPojoMap = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                .filter(item -> ruleBatchPlanPojo.getSelectRowIdStringList().contains(item.getIdString()))
                .collect(Collectors.toMap(RuleBatchPlanRowPojo::getRuleIdLong, item -> item));

        if (MapUtils.isEmpty(ruleBatchPlanRowPojoMap)) {
            return;
        }

        // Fails when none of the selected rules is released. Mixed selections pass, and only the
        // released rules are checked below.
        checkExistNotReleasedRule(ruleBatchPlanRowPojoMap.keySet());
        List<EbBizruleset> enableEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fname", "fnumber")
                .whereIn("fid", ruleBatchPlanRowPojoMap.keySet())
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
        if (CollectionUtils.isEmpty(enableEbBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
        }
        List<Long> ruleIdLongList = enableEbBizrulesetList
                .stream()
                .map(EbBizruleset::getIdLong)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return;
        }

        // 规则如被规则执行方案引用，则不允许取消发布，将给用户进行提示。
        QFilter qf = new QFilter("selectruleentity.rulename", "in", ruleIdLongList);
        DynamicObjectCollection ruleCaseList = QueryServiceHelper.query("eb_ruleexeccase",
                "name,number,selectruleentity.rulename", new QFilter[]{qf});
        if (ruleCaseList == null || ruleCaseList.isEmpty()) {
            return;
        }

        // Only one case is kept per rule id, the last one returned, so each rule is reported once.
        Map<Long, DynamicObject> ruleCaseMap = new HashMap<>(16);
        for (DynamicObject ruleCase : ruleCaseList) {
            ruleCaseMap.put(ruleCase.getLong("selectruleentity.rulename"), ruleCase);
        }

        Map<Long, EbBizruleset> ebBizrulesetMap = enableEbBizrulesetList.stream().collect(Collectors.toMap(EbBizruleset::getIdLong, item -> item));
        List<String> messageStringList = new ArrayList<>(16);
        ruleCaseMap.forEach((ruleId, ruleCase1) -> {
            // Every case's rule id comes from the filtered id list, so the lookup finds a released
            // rule.
            EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleId);
            String firstMessageString = ebBizruleset.getNameString() + "(" + ebBizruleset.getNumberString() + ")";
            String secondMessageString = ruleCase1.getString("name") + "(" + ruleCase1.getString("number") + ")";
            messageStringList.add(ResManager.loadResFormat("规则“%1”被规则执行方案“%2”引用，不允许取消发布。", "RuleBatchPlugin_64",
                    "epm-eb-formplugin", firstMessageString, secondMessageString));
        });
        // All conflicts are reported together, one per line, instead of stopping at the first.
        throw new KDBizException(String.join("\n", messageStringList));
    }
}
