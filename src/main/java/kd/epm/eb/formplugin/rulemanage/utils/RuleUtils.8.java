package kd.epm.eb.formplugin.rulemanage.utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.MutexPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.RuleManageQueryOp;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 业务规则提供一个简单的接口，方便其它地方使用业务规则
 */
public class RuleUtils {

    private static final Log log = LogFactory.getLog(RuleUtils.class);
    /**
     * Publishes the given rules. If an edited copy "X.edit" is released while "X" exists, the copy
     * replaces "X" under X's id. Throws KDBizException when the input is empty, unknown, locked,
     * contains same-group rules, is already enabled, or conflicts with an existing number. Returns
     * one change pojo per released rule, mapping the input id to the resulting id.
     */
    public static List<RuleReleaseChangePojo> release(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        // The model and control range are taken from the first id only. All later queries and the
        // graph assume that every rule passed in shares them.
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", ruleIdLongCollection.iterator().next())
                .getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        Map<Long, RuleReleaseChangePojo> ruleReleaseChangePojoMap = new HashMap<>(16);
        //1. 待发布的规则
        //1.1 查询规则列表
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus", "frulebatch"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("待发布的规则为空", "DynamicEntryEntityUtils_7", "epm-eb-formplugin"));
        }
        //1.2 检查并整理待发布的规则
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(ruleIdLongCollection));
        ModelPojo modelPojo = new ModelPojo();
        modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
        // Passing null means the check runs without a form view. The check may throw, and that
        // aborts the release before any data changes.
        checkAndReorganize(null, modelPojo);
        //1.3 判读锁定
        LambdaUtils.run(() -> {
            String mutexMessageString = getMutexMessageString(Lists.newArrayList(ruleIdLongCollection));
            if (StringUtils.isBlank(mutexMessageString)) {
                return;
            }
            throw new KDBizException(mutexMessageString);
        });
        //1.4 检查待发布的规则中是否有同组规则
        List<List<EbBizruleset>> groupEbBizrulesetList = ebBizrulesetList.stream()
                .collect(Collectors.groupingBy(item -> StringUtils.substringBeforeLast(item.getNumberString(), ".edit")))
                .values().stream()
                .filter(item -> item.size() > 1)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(groupEbBizrulesetList)) {
            String messageString = groupEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> itemEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]")))
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中，%1是同组规则。", "DynamicEntryEntityUtils_8", "epm-eb-formplugin", messageString));
        }
        //1.5 过滤出已是发布状态的规则
        List<EbBizruleset> enableEbBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
            String contentString = enableEbBizrulesetList.stream().map(EbBizruleset::getNumberString)
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("待发布的规则中%1已是发布状态", "DynamicEntryEntityUtils_9", "epm-eb-formplugin", contentString));
        }
        //1.6 检查编码重复
        List<EbBizruleset> repetitiveEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fnumber"})
                .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                .whereIn("fnumber", ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet()))
                .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                .toRowList();
        if (CollectionUtils.isNotEmpty(repetitiveEbBizrulesetList)) {
            // Each element re-joins the whole list, so the message repeats the full set of numbers
            // once per duplicate row.
            String contentString = repetitiveEbBizrulesetList.stream()
                    .map(itemEbBizrulesetList -> repetitiveEbBizrulesetList.stream()
                            .map(EbBizruleset::getNumberString)
                            .collect(Collectors.joining(",", "[", "]")))
                    .collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("同一体系的同一业务模型下存在相同编码的规则：%1。", "RuleReleasePlugin_19", "epm-eb-formplugin", contentString));
        }
        //1.7 删除已存在的同组规则
        List<EbBizruleset> needDeleteEbBizrulesetList = LambdaUtils.get(() -> {
            // Maps each number to its counterpart in the same group: "X.edit" gives "X", and "X"
            // gives its edit-suffixed form. This finds the other copy of the pair that already
            // exists.
            Set<String> needDeleteRuleNumberStringSet = ebBizrulesetList.stream()
                    .map(item -> {
                        if (item.getNumberString().endsWith(".edit")) {
                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                        }
                        return addEditSuffixString(item.getNumberString());
                    })
                    .collect(Collectors.toSet());
            // The set can only be empty when ebBizrulesetList is empty, which was rejected
            // earlier.
            if (CollectionUtils.isEmpty(needDeleteRuleNumberStringSet)) {
                return null;
            }
            // Also matches rules whose number equals a number being released, such as an older
            // published copy, so that copy is deleted too. Ids in the release batch are excluded,
            // so the batch never deletes itself.
            List<EbBizruleset> _needDeleteEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{"fid", "fnumber"})
                    .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                    .whereEqual("fbizctrlrangeid", firstEbBizruleset.getBizctrlrangeidLong())
                    .whereIn("fnumber", Sets.union(needDeleteRuleNumberStringSet, ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.toSet())))
                    .whereNotIn("fid", ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()))
                    .toRowList();
            if (CollectionUtils.isEmpty(_needDeleteEbBizrulesetList)) {
                return null;
            }
            Set<Long> _needDeleteRuleIdLongSet = _needDeleteEbBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
            log.info("Delete rule:" + JsonUtils.getJsonString(_needDeleteRuleIdLongSet));
            //删除规则
            deleteRule(firstEbBizruleset.getModelLong(), _needDeleteRuleIdLongSet);
            return _needDeleteEbBizrulesetList;
        });
        //1.8 查询所有规则
        List<RuleDto> prepareRules = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), false, ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toList()));
        prepareRules.forEach(x->x.setStatus(true));
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(firstEbBizruleset.getBizctrlrangeidLong(), true, null);
        ruleDtoList.addAll(prepareRules);

        //1.9 检查发布的规则应用范围是否重叠
        checkScopeOfApplicationOverlap(ruleDtoList, ruleIdLongCollection);
        //1.10 判断需要更新图关系的规则范围
        Set<Long> affectedRuleIdLongSet = ebBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(needDeleteEbBizrulesetList)) {
            affectedRuleIdLongSet.addAll(needDeleteEbBizrulesetList.stream().map(EbBizruleset::getIdLong).collect(Collectors.toSet()));
        }
        //1.11 计算规则图节点
        List<GraphNode> graphNodes = RuleGraphService.getInstance().getGraphNodes(firstEbBizruleset.getBizctrlrangeidLong(), ruleDtoList, affectedRuleIdLongSet, firstEbBizruleset.getModelLong());
        //1.12 在事务中保存图关系，更新规则状态并去掉.edit
        DbUtils.txHandle(() -> {
            RuleGraphService.getInstance().saveSuccessors(firstEbBizruleset.getBizctrlrangeidLong(), graphNodes);
            LambdaUtils.run(() -> {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    RuleReleaseChangePojo ruleReleaseChangePojo = new RuleReleaseChangePojo();
                    ruleReleaseChangePojo.setInputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setInputRuleNumberString(ebBizruleset.getNumberString());
                    ruleReleaseChangePojo.setOutputRuleIdLong(ebBizruleset.getIdLong());
                    ruleReleaseChangePojoMap.put(ruleReleaseChangePojo.getInputRuleIdLong(), ruleReleaseChangePojo);
                    OrmBuilder.clazz(EbBizruleset.class)
                            .setSqlString("fstatus=?,fnumber=?")
                            .param(Lists.newArrayList(EbBizrulesetStatusEnum.ENABLE.getDbStatusString(), StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit")))
                            .whereEqual("fid", ebBizruleset.getIdLong())
                            .update();
                }
                //将修改规则、公式和执行方案指向已存在的规则、公式和执行方案
                if (CollectionUtils.isEmpty(needDeleteEbBizrulesetList)) {
                    return;
                }
                // Only non-".edit" rules can be originals. toMap throws on a duplicate number,
                // which is why the earlier checks reject same-group and same-number rules before
                // this point.
                Map<String, EbBizruleset> ebBizrulesetMap = needDeleteEbBizrulesetList.stream().filter(item -> !item.getNumberString().endsWith(".edit")).collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
                if (MapUtils.isEmpty(ebBizrulesetMap)) {
                    return;
                }
                List<EbBizruleset> editEbBizrulesetList = ebBizrulesetList.stream().filter(item -> item.getNumberString().endsWith(".edit")).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(editEbBizrulesetList)) {
                    return;
                }
                for (EbBizruleset ebBizruleset : editEbBizrulesetList) {
                    EbBizruleset originEbBizruleset = ebBizrulesetMap.get(StringUtils.substringBeforeLast(ebBizruleset.getNumberString(), ".edit"));
                    if (originEbBizruleset == null) {
                        continue;
                    }
                    // Every rule in ebBizrulesetList was put into the map in the loop above, so
                    // this lookup is never null.
                    RuleReleaseChangePojo ruleReleaseChangePojo = ruleReleaseChangePojoMap.get(ebBizruleset.getIdLong());
                    ruleReleaseChangePojo.setOutputRuleIdLong(originEbBizruleset.getIdLong());
                    //更新规则
                    OrmBuilder.clazz(EbBizruleset.class)
                            .setColumnString(new String[]{"fid"})
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fid", ebBizruleset.getIdLong())
                            .update();
                    //更新公式
                    OrmBuilder.clazz(EbBizruleformulaacc.class)
                            .setColumnString(new String[]{"fruleid"})
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fruleid", ebBizruleset.getIdLong())
                            .update();
                    //更新规则方案
                    OrmBuilder.clazz(EbRulefunction.class)
                            .setColumnString(new String[]{"fruleid"})
                            .param(Lists.newArrayList(originEbBizruleset.getIdLong()))
                            .whereEqual("fruleid", ebBizruleset.getIdLong())
                            .update();
                    // Reads the rule under its new id, after the id swap, so member quotes are
                    // saved against the original id.
                    List<RuleManageRowPojo> originRuleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(Lists.newArrayList(originEbBizruleset.getIdLong()));
                    List<MemberQuoteDao> memberQuoteDaoList = getMemberQuoteDaoList(originRuleManageRowPojoList);
                    if (CollectionUtils.isEmpty(memberQuoteDaoList)) {
                        continue;
                    }
                    QuoteSave.get().save(memberQuoteDaoList);
                }
                // The old ".edit" ids no longer exist after the swap. Their quote records and sign
                // data are cleaned up under those ids.
                Set<Long> needDeleteRuleIdLongSet = editEbBizrulesetList.stream().map(item->item.getIdLong()).collect(Collectors.toSet());
                //更新数据
                mainSubUpdateSign(firstEbBizruleset.getModelLong(), needDeleteRuleIdLongSet);
                //删除引用
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRule.getType(), needDeleteRuleIdLongSet});
            });
            //删除规则批次中未发布的规则
            LambdaUtils.run(()->{
                // A null or zero rule batch means the rule belongs to no batch. Only real batches
                // are cleaned.
                List<EbBizruleset> ruleBatchEbBizrulesetList = ebBizrulesetList.stream().filter(item->ObjUtils.notNullOrZero(item.getRulebatchLong())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ruleBatchEbBizrulesetList)) {
                    return;
                }
                Set<Long> ruleBatchIdLongSet = ruleBatchEbBizrulesetList.stream().map(item -> item.getRulebatchLong()).collect(Collectors.toSet());
                for (Long ruleBatchIdLong : ruleBatchIdLongSet) {
                    // After the release, every rule still NOT_ENABLE in the same batch and model
                    // is removed. This includes rules the caller did not pass in.
                    OrmBuilder.clazz(EbBizruleset.class)
                            .whereEqual("fmodel", firstEbBizruleset.getModelLong())
                            .whereEqual("frulebatch", ruleBatchIdLong)
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE)
                            .delete();
                }
            });
        });

        return new ArrayList<>(ruleReleaseChangePojoMap.values());
    }

    /**
     * Sets the given rules back to NOT_ENABLE, deactivates their relations and refreshes execution
     * status. Ids that are not enabled are silently skipped. The call throws only if none of them
     * are enabled.
     */
    public static void cancelRelease(Collection<Long> ruleIdLongCollection) {
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            throw new KDBizException(ResManager.loadKDString("取消发布的规则为空。", "RuleManagePlugin3_26", "epm-eb-formplugin"));
        }
        Long firstRuleIdLong = ruleIdLongCollection.iterator().next();
        EbBizruleset firstEbBizruleset = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fmodel", "fbizctrlrangeid"})
                .whereEqual("fid", firstRuleIdLong).getTarget();
        if (firstEbBizruleset == null) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", firstRuleIdLong));
        }
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field(new String[]{"fid", "fmodel", "fbizctrlrangeid", "fnumber", "fstatus"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadResFormat("找不到ID为%1的规则。", "RuleManagePlugin3_34", "epm-eb-formplugin", StrUtils.join(",", ruleIdLongCollection)));
        }
        //过滤发布状态的规则
        ebBizrulesetList = ebBizrulesetList.stream()
                .filter(item -> EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(item.getStatusString()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("选择的规则为未发布状态。", "RuleManagePlugin3_33", "epm-eb-formplugin"));
        }
        // Only enabled rules are updated and deactivated. The model and range again come from the
        // first id.
        Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> ObjUtils.getLong(item.getIdLong())).collect(Collectors.toSet());
        //更新规则状态
        OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fstatus"})
                .param(ObjUtils.getObjectArray(EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString()))
                .whereIn("fid", enableRuleIdLongSet).update();
        //停用相应激活的规则
        RuleRelationService.getInstance().disableRules(firstEbBizruleset.getBizctrlrangeidLong(), enableRuleIdLongSet);
        //更新相应的执行状态
        RuleCaseService.getInstance().updateStatus(firstEbBizruleset.getModelLong(), firstEbBizruleset.getBizctrlrangeidLong());
    }

    /**
     * Returns null when no other user holds a lock. Otherwise it returns one message per lock,
     * joined with commas.
     */
    public static String getMutexMessageString(List<Long> ruleIdLongList) {
        List<MutexPojo> mutexPojoList = getRuleMutexPojoList(ruleIdLongList);
        if (CollectionUtils.isEmpty(mutexPojoList)) {
            return null;
        }
        RequestContext requestContext = RequestContext.get();
        long currUserIdLong = requestContext.getCurrUserId();
        // The user ids are compared as primitive longs, which assumes getUserIdLong is never null.
        List<MutexPojo> notCurrentUserMutexPojoList = mutexPojoList.stream().filter(item -> currUserIdLong != item.getUserIdLong()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(notCurrentUserMutexPojoList)) {
            return null;
        }
        return notCurrentUserMutexPojoList.stream()
                .map(item -> {
                    return ResManager.loadResFormat("%1正在被%2编辑。", "RuleManagePlugin3_29", "epm-eb-formplugin",item.getParamString(),item.getUserNameString());
                })
                .collect(Collectors.joining(","));
    }

    /**
     *  获取所有正在编辑的规则
     */
    public static List<MutexPojo> getRuleMutexPojoList(List<Long> ruleIdLongList) {
        return LockUtils.getMutexList(
                LockUtils.getPrefixKeyStringList("RULE_MUTEX_KEY_STRING",ruleIdLongList));
    }



}
