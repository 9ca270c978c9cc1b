package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);

    public static void checkLeftAccountMember(RuleManageRowPojo ruleManageRowPojo) {
        String messageString = LambdaUtils.get(() -> {
            // The row label prefers a positive order number, then the rule number, and falls back
            // to an empty label.
            if (ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0) {
                return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger());
            }
            if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())) {
                return ruleManageRowPojo.getNumberString();
            }
            return "";
        });
        if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请填写%1规则。",
                    "RuleManagePlugin3_21", "epm-eb-formplugin", messageString));
        }
        // The left side of the formula, the first entry, must be a member reference.
        if (!"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())) {
            throw new KDBizException(ResManager.loadResFormat("%1规则左等式不为成员类型，请检查。",
                    "RuleManagePlugin3_62", "epm-eb-formplugin", messageString));
        }
        LambdaUtils.run(() -> {
            // When the rule's own dimension is Account, the dataset check does not apply.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                return;
            }

            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
            if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream()
                    .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            null, item.getNumberString()).getDatasetId())
                    .collect(Collectors.toSet());
            // All Account members in the scope must map to exactly one dataset. Two datasets fail
            // this check, and so does an empty mapping.
            if (dataSetIdLongSet.size() != 1) {
                throw new KDBizException(ResManager.loadResFormat("请检查规则“%1”适用范围中的所有科目成员是否属于同一数据集。", "RuleManagePlugin3_40", "epm-eb-formplugin", messageString));
            }
        });
    }

    /**
     * @param ruleDtoList 用于比对的全部业务规则列表
     */
    public static void checkScopeOfApplicationOverlap(List<RuleDto> ruleDtoList, Collection<Long> modRuleIds) {
        // An empty or null modRuleIds means every rule in the list is checked.
        List<RuleDto> modDtoList = ruleDtoList;
        // 部分修改只校验修改部分是否冲突
        if (CollectionUtils.isNotEmpty(modRuleIds)) {
            modDtoList = ruleDtoList.stream().filter(e -> modRuleIds.contains(e.getId())).collect(Collectors.toList());
        }
        // 多线程执行，每3条规则一组分批执行
        List<List<RuleDto>> pageList = Lists.partition(modDtoList, 3);
        for (List<RuleDto> sub : pageList) {
            // 错误信息
            ConcurrentHashSet<String> errorMsg = new ConcurrentHashSet<>(16);
            // The latch count equals the batch size, which is at most 3, because each submitted
            // task counts down exactly once.
            CountDownLatch latch = new CountDownLatch(sub.size());
            for (RuleDto ruleDto : sub) {
                EpmThreadPools.RULE_HANDLE_POOL.execute(() -> {
                    // Pool threads are reused, so the dimension check flag for this rule's model
                    // is set on every task.
                    EpmThreadLocalUtils.setDimNoCheckVersion(ruleDto.getModelId());
                    try {
                        // 该条规则的左成员，按维度分组
                        Map<String, Set<String>> leftDimensionAndMemberSetNumberStringMap = ruleDto.getLeftMembers();
                        if (MapUtils.isEmpty(leftDimensionAndMemberSetNumberStringMap)) {
                            return;
                        }
                        Set<String> ruleAuditPojoNumberStringSet = leftDimensionAndMemberSetNumberStringMap.keySet();
                        // 其它规则
                        for (RuleDto previousRuleDto: ruleDtoList) {
                            if (ruleDto.getId().equals(previousRuleDto.getId())) {
                                continue;
                            }
                            // 两个可以完美互斥,忽略
                            if ((kd.epm.eb.algo.olap.LeafFeature.LEAF == ruleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == previousRuleDto.getLeafFeature())
                                    || (kd.epm.eb.algo.olap.LeafFeature.LEAF == previousRuleDto.getLeafFeature() && kd.epm.eb.algo.olap.LeafFeature.NOTLEAF == ruleDto.getLeafFeature())) {
                                continue;
                            }

                            Map<String, Set<String>> previousLeftDimensionAndMemberSetNumberStringMap = previousRuleDto.getLeftMembers();
                            if (MapUtils.isEmpty(previousLeftDimensionAndMemberSetNumberStringMap)) {
                                continue;
                            }
                            // 存在相同维度
                            Collection<String> ruleAuditPojoNumberStringIntersectionSet = ruleAuditPojoNumberStringSet.stream()
                                    .filter(previousLeftDimensionAndMemberSetNumberStringMap.keySet()::contains)
                                    .collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(ruleAuditPojoNumberStringIntersectionSet)) {
                                continue;
                            }
                            boolean existEmptyMemberNumberStringIntersectionSet = false;
                            for (String ruleAuditPojoNumberString : ruleAuditPojoNumberStringIntersectionSet) {
                                Set<String> memberNumberStringSet = leftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);
                                Set<String> previousMemberNumberStringSet = previousLeftDimensionAndMemberSetNumberStringMap.get(ruleAuditPojoNumberString);

                                if (CollectionUtils.isEmpty(memberNumberStringSet)
                                        || CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                                    continue;
                                }
                                if (memberNumberStringSet.stream().noneMatch(previousMemberNumberStringSet::contains)) {
                                    existEmptyMemberNumberStringIntersectionSet = true;
                                    break;
                                }
                            }
                            // Two rules overlap unless at least one shared dimension has disjoint
                            // member sets. A shared dimension where either side is empty does not
                            // separate them. For example, Account {A1,A2} against {A2} and Entity
                            // {E1} against {E2} do not conflict because Entity separates them,
                            // while Account alone with {A1,A2} against {A2} does conflict.
                            if (!existEmptyMemberNumberStringIntersectionSet) {
                                throw new KDBizException(ResManager.loadResFormat("请检查%1与%2规则的适用范围是否重复。", "RuleErrorInfo_32",
                                        "epm-eb-formplugin", ruleDto.getNumber(), previousRuleDto.getNumber()));
                            }
                        }
                    } catch (Exception e) {
                        log.error("业务规则处理后继出错", e);
                        errorMsg.add(e.getMessage());
                    } finally {
                        // The countdown runs in finally so the latch is released on every path,
                        // including the early returns, and await cannot hang.
                        latch.countDown();
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business", new Object[0]));
            }
            // Messages are appended with no separator, and the set gives them no fixed order.
            if (!errorMsg.isEmpty()) {
                StringBuffer msgString = new StringBuffer();
                for (String msg : errorMsg) {
                    msgString.append(msg);
                }
                throw new KDBizException(ResManager.loadResFormat(msgString.toString(), "RuleGraphService_42", "epm-eb-business", new Object[0]));
            }
        }
    }

    /**
     * The copy is a new, unsaved rule. It gets a fresh id, no number or type, is disabled, and is
     * not marked read-only, so saving it cannot overwrite the source rule.
     */
    public static RuleManageRowPojo getDeepCloneRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(ruleManageRowPojo);
        deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
        deepCloneRuleManageRowPojo.setEnableBoolean(false);
        deepCloneRuleManageRowPojo.setNumberString(null);
        deepCloneRuleManageRowPojo.setSavedInDbBoolean(false);
        deepCloneRuleManageRowPojo.setTypeString(null);

        List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            // Formula and sub-formula uuids are regenerated so the copy shares no uuid with the
            // source. Only two levels are renamed.
            for (FormulaPojo formulaPojo : formulaPojoList) {
                formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());

                List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                    continue;
                }
                for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                    subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
                }
            }
        }

        return deepCloneRuleManageRowPojo;
    }

    /**
     * A blank number gives null, not ".edit". For example, "R01" becomes "R01.edit".
     */
    public static String addEditSuffixString(String numberString) {
        if (StringUtils.isBlank(numberString)) {
            return null;
        }

        return numberString + ".edit";
    }

    /**
     * Returns the requested rules plus each one's edit counterpart. The edit counterpart of "R01"
     * is "R01.edit", and that of "R01.edit" is "R01". It throws when none of the ids exist.
     */
    public static List<EbBizruleset> getEditGroupEbBizrulesetList(List<Long> ruleIdLongList) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus"}).whereIn("fid", ruleIdLongList)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则“%1”不存在。", "RuleManagePlugin3_9", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongList)));

        }

        LambdaUtils.run(() -> {
            Set<String> numberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return item.getNumberString().substring(0, item.getNumberString().length() - ".edit".length());
                        }

                        return addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(numberStringSet)) {
                return;
            }

            // The counterpart lookup uses the model and control range of the first row only, so
            // all ids are expected to share them.
            EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
            List<EbBizruleset> extraEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fnumber", "fstatus"})
                    .whereEqual("fmodel", ebBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", ebBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", numberStringSet)
                    .toRowList();
            if (CollectionUtils.isEmpty(extraEbBizrulesetList)) {
                return;
            }

            // This mutates the list returned by the first query, so the result holds the original
            // rows followed by the counterpart rows.
            ebBizrulesetList.addAll(extraEbBizrulesetList);
        });

        return ebBizrulesetList;
    }

    /**
     * An empty set returns here, so neither the sub-model sign update nor the deletes run.
     */
    public static void deleteRule(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        if (CollectionUtils.isEmpty(needDeleteRuleIdLongSet)) {
            return;
        }

        // Sub-model signs are updated before the rule rows are deleted.
        mainSubUpdateSign(modelIdLong, needDeleteRuleIdLongSet);
        deleteRule(needDeleteRuleIdLongSet);
    }

    /**
     * The account and function rows keyed by ruleid are removed before the rule rows themselves.
     * Member references are then cleared for both the rule and the rule list resource types.
     */
    public static void deleteRule(Set<Long> needDeleteRuleIdLongSet) {
        DeleteServiceHelper.delete("eb_bizrulesetacc", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}
        ));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("ruleid", "in", needDeleteRuleIdLongSet)}
        ));
        DeleteServiceHelper.delete("eb_bizruleset", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("id", "in", needDeleteRuleIdLongSet)}
        ));
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.BizRuleList.getType(), needDeleteRuleIdLongSet});
    }

    public static void mainSubUpdateSign(Long modelIdLong, Set<Long> needDeleteRuleIdLongSet) {
        // Nothing happens without a model id, without rule ids, or when the model has no
        // sub-models.
        if (modelIdLong != null && CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet)) {
            Set<Long> allSubIds = BgmdMainSubControlHelper.getInstance().getAllSubIds(modelIdLong);
            if (CollectionUtils.isNotEmpty(allSubIds)) {
                Set<Long> allSubDataIds = BgmdMainSubControlHelper.getInstance().getDataIdsByIds("eb_bizruleset", needDeleteRuleIdLongSet, allSubIds);
                if (CollectionUtils.isNotEmpty(allSubDataIds)) {
                    // Matching copies in sub-models are marked with sign "2".
                    BgmdMainSubControlHelper.getInstance().updateSubSign("eb_bizruleset", "2", allSubDataIds);
                }
            }
        }
    }
}
