/*
 * Saves the rules edited on a rule-management list page. The plugin's page cache supplies the
 * opened rule, a snapshot of the rows as first loaded, and the ids already stored in the database.
 * saveRuleAuditPojo validates the rows and rejects edits that change a rule's left-hand formula or
 * its dimension. It then deletes duplicate ".edit" rules and rules removed from the list, clears
 * their linked records and flags matching rules in sub-models. Only after that does it save the
 * gathered rules, refresh the mutex ids in the cache, log the save and notify the user.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleAuditPojo;
import kd.epm.eb.common.rule.edit.RuleCachePojo;
import kd.epm.eb.common.rule.edit.RuleGatherPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * 业务规则--保存操作
 *
 * */
public class RuleManageSaveOp {

    private static final Log log = LogFactory.getLog(RuleManageSaveOp.class);

    /**
     * Supplies the page cache, the view and writeLog; it is set once by the constructor and never
     * replaced.
     */
    private AbstractListPlugin plugin;

    public RuleManageSaveOp(AbstractListPlugin plugin) {
        this.plugin = plugin;
    }

    public void saveRuleAuditPojo(RuleAuditPojo ruleAuditPojo) {

        // May be null; it is passed to checkAndReorganize and tested again before the mutex update
        // near the end.
        OpenRulePojo openRulePojo = CacheUtils.get(plugin.getPageCache(), OpenRulePojo.class);

        LambdaUtils.run(() -> {
            ModelPojo modelPojo = ruleAuditPojo.getModelPojo();
            // A return here leaves only this lambda, and the later steps of the save still run.
            if (modelPojo == null) {
                return;
            }

            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }

            // 先将序号全部统一设置为null，后续再根据规则顺序设置序号
            ruleManageRowPojoList.forEach(item -> item.setOrderNumberInteger(null));
        });

        // 检查规则row中的公式是否有未写完整或者计算表达式没写
        RuleUtils.checkAndReorganize(openRulePojo, ruleAuditPojo.getModelPojo());

        // 如果是编辑规则，不能修改其左等式和所属维度
        LambdaUtils.run(() -> {
            // The cached snapshot holds the rows as they were when the page opened; without it
            // there is nothing to compare and the edit checks are skipped.
            ModelPojo originModelPojo = CacheUtils.get(plugin.getPageCache(), ModelPojo.class);
            if (originModelPojo == null) {
                return;
            }

            // Collectors.toMap throws IllegalStateException on duplicate keys, so the original row
            // ids must be unique.
            Map<String, RuleManageRowPojo> ruleManageRowPojoMap = originModelPojo.getRuleManageRowPojoList().stream()
                    .collect(Collectors.toMap(item -> item.getIdString(), item -> item));

            // The model is taken from the first original row, which requires that list to be
            // non-empty and assumes all rows share one model.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(originModelPojo.getRuleManageRowPojoList().get(0).getModelIdLongString()));
            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
                RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
                if (!EbBizrulesetTypeEnum.EDIT.name().equals(ruleManageRowPojo.getTypeString())) {
                    continue;
                }

                RuleManageRowPojo originRuleManageRowPojo = ruleManageRowPojoMap.get(ruleManageRowPojo.getIdString());
                if (originRuleManageRowPojo == null) {
                    continue;
                }

                // The 1-based position is set only on EDIT rows that have an original, for use in
                // the error messages below; the third row, for example, reports as row 3.
                ruleManageRowPojo.setOrderNumberInteger(i + 1);

                // The first formula of a row is compared by its number, and a mismatch aborts the
                // whole save before anything is deleted.
                FormulaPojo originFirstFormulaPojo = originRuleManageRowPojo.getFormulaPojoList().get(0);
                FormulaPojo firstFormulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
                if (!originFirstFormulaPojo.getNumberString().equals(firstFormulaPojo.getNumberString())) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的左等式不允许修改，原左等式为%2。", "RuleManagePlugin2_112", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(),StrUtils.format("{}({})", originFirstFormulaPojo.getValueString(), originFirstFormulaPojo.getNumberString())}));
                }

                // The check applies only when the original dimension is non-blank, so a rule that
                // had no dimension may gain one.
                if (StringUtils.isNotBlank(originRuleManageRowPojo.getDimensionNumberString()) && !originRuleManageRowPojo.getDimensionNumberString().equals(ruleManageRowPojo.getDimensionNumberString())) {
                    Dimension dimension = modelCacheHelper.getDimension(originRuleManageRowPojo.getDimensionNumberString());
                    // The message shows the original dimension's name and number, read from the
                    // model cache.
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的规则所属维度不允许修改，原左等式为%2。", "RuleManagePlugin2_113", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger(),StrUtils.format("{}({})", dimension.getName(), dimension.getNumber())}));
                }
            }
        });

        // 编号以.edit结尾的规则只允许存在一个，需要将数据库中其他同编号的规则删除
        List<RuleManageRowPojo> editRuleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item -> item.getNumberString().endsWith(".edit"))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(editRuleManageRowPojoList)) {
            // The model and business-range ids of the first ".edit" row are used for every ".edit"
            // row.
            Long modelIdLong = ObjUtils.getLong(editRuleManageRowPojoList.get(0).getModelIdLongString());
            Long businessModelIdLong = ObjUtils.getLong(editRuleManageRowPojoList.get(0).getBusinessModelIdLongString());
            Set<Long> needDeleteRuleIdLongSet = new LinkedHashSet<>(16);
            for (RuleManageRowPojo ruleManageRowPojo : editRuleManageRowPojoList) {
                // This finds other stored rules with the same number in the same model and range,
                // excluding the row's own id.
                List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                        .field(new String[]{"fid", "fnumber"})
                        .whereEqual("fmodel", modelIdLong)
                        .whereEqual("fbizctrlrangeid", businessModelIdLong)
                        .whereEqual("fnumber", ruleManageRowPojo.getNumberString())
                        .whereNotEqual("fid", ObjUtils.getLong(ruleManageRowPojo.getIdString()))
                        .toRowList();
                if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                    continue;
                }

                // The set merges matches from all rows, so an id found by several rows is deleted
                // only once.
                needDeleteRuleIdLongSet.addAll(ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet()));
            }

            // A single delete call covers every duplicate collected above.
            RuleUtils.deleteRule(modelIdLong, needDeleteRuleIdLongSet);
        }

        // 汇总需要保存的业务规则
        RuleGatherPojo ruleGatherPojo = RuleUtils.getRuleGatherPojo(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList());

        // 如果被删除了，则将其对应的规则进行删除
        LambdaUtils.run(() -> {

            // 查找已保存但本次被移除的业务规则，并进行删除
            RuleCachePojo ruleCachePojo = CacheUtils.get(plugin.getPageCache(), RuleCachePojo.class);
            if (ruleCachePojo == null) {
                return;
            }

            Set<Long> savedInDbRuleIdLongSet = ruleCachePojo.getSavedInDbRuleIdLongSet();
            if (CollectionUtils.isEmpty(savedInDbRuleIdLongSet)) {
                return;
            }

            Set<Long> ruleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                    .map(ruleManageRowPojo -> ObjUtils.getLong(ruleManageRowPojo.getIdString()))
                    .collect(Collectors.toSet());
            // These are the ids saved before minus the ids present now; saved {1,2,3} with current
            // {2,3,4} gives {1}.
            Set<Long> needDeleteRuleIdLongSet = new HashSet<>(CollectionUtils.subtract(savedInDbRuleIdLongSet, ruleIdLongSet));
            // Before deleting, the numbers of the removed rules are looked up, and sub-model rules
            // with those numbers get sign "2".
            if (CollectionUtils.isNotEmpty(needDeleteRuleIdLongSet) && ruleAuditPojo.getModelPojo() != null && CollectionUtils.isNotEmpty(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())){
                QFilter qFilter = new QFilter("id", "in",  needDeleteRuleIdLongSet);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_bizruleset", "number", qFilter.toArray());
                Set<String> numbers = new HashSet<>(16);
                dynamicObjects.forEach(e -> numbers.add(e.getString("number")));
                updateMainSubSign("2",IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()),numbers);
            }

            // The deletion uses the model id stored in the cache, not one taken from the current
            // rows.
            RuleUtils.deleteRule(ruleCachePojo.getModelIdLong(), needDeleteRuleIdLongSet);

        });


        // 先删除规则的关联记录，再保存
        Set<Long> ruleIdLongSet = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                .filter(item -> !Boolean.TRUE.equals(item.getReadOnlyBoolean()))
                .map(ruleManageRowPojo -> Long.valueOf(ruleManageRowPojo.getIdString()))
                .collect(Collectors.toSet());
        // Account and function links of non-read-only rules are removed here so that the save
        // below writes them afresh; read-only rules keep theirs.
        DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
        DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));

        if (ruleAuditPojo.getModelPojo() != null && CollectionUtils.isNotEmpty(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList())) {
            List<RuleManageRowPojo> ruleManageRowPojoList = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList();
            Set<String> numbers = new HashSet<>(16);
            ruleManageRowPojoList.forEach(e ->{
                numbers.add(e.getNumberString());
            });
            // Every current rule number is flagged "3" in the sub-models, with the model id taken
            // from the first row.
            updateMainSubSign("3",IDUtils.toLong(ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().get(0).getModelIdLongString()),numbers);
        }

        // Saving comes after every deletion, so duplicates or removed rules are never stored
        // alongside the new versions.
        RuleUtils.saveRuleGatherPojo(ruleGatherPojo);

        LambdaUtils.run(() -> {

            // A read-only open skips the mutex update; a null openRulePojo does not.
            if (openRulePojo != null) {

                // 如果是只读，则不需要对互斥规则参数进行处理
                if (Boolean.TRUE.equals(openRulePojo.getReadonlyBoolean())) {
                    return;
                }

            }

            // 每次保存，更新缓存参数
            RuleCachePojo ruleCachePojo = CacheUtils.get(plugin.getPageCache(), RuleCachePojo.class);
            if (ruleCachePojo == null) {
                return;
            }

            // 保存互斥规则信息
            Map<Long, String> ruleIdAndNumberMap = ruleAuditPojo.getModelPojo().getRuleManageRowPojoList().stream()
                    .collect(Collectors.toMap(item -> ObjUtils.getLong(item.getIdString()), item -> item.getNumberString()));
            RuleUtils.setRuleMutexPojoList(ruleIdAndNumberMap);

            // 将保存的规则id添加到互斥规则id集合中
            Set<Long> mutexRuleIdLongSet = ruleCachePojo.getMutexRuleIdLongSet();
            if (mutexRuleIdLongSet == null) {
                mutexRuleIdLongSet = new LinkedHashSet<>(16);
                ruleCachePojo.setMutexRuleIdLongSet(mutexRuleIdLongSet);
            }
            // The saved ids are added to the cached set, which is created first if absent.
            mutexRuleIdLongSet.addAll(ruleIdAndNumberMap.keySet());
            // The pojo is written back so that later saves on this page see the grown set.
            CacheUtils.put(plugin.getPageCache(), ruleCachePojo);
        });

        // 记录日志
        plugin.writeLog("save", new MultiLangEnumBridge("业务规则—", "RuleManagePlugin2_6", "epm-eb-formplugin"),
                new MultiLangEnumBridge("保存成功", "RuleManagePlugin2_75", "epm-eb-formplugin"));
        plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleManagePlugin2_75", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Finds the ids of rules with the given numbers in every sub-model of modelId and passes them
     * to updateSubSign with the sign. It does nothing when the model has no sub-models or when no
     * rule matches.
     */
    private void updateMainSubSign(String sign, Long modelId, Set<String> numbers) {
        BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
        Set<Long> allSubIds = instance.getAllSubIds(modelId);
        if (CollectionUtils.isNotEmpty(allSubIds)) {
            QFilter qFilter = new QFilter("number", "in",  numbers).and("model","in",allSubIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_bizruleset", "id", qFilter.toArray());
            Set<Long> ids = new HashSet<>(16);
            dynamicObjects.forEach(e -> ids.add(e.getLong("id")));
            if (CollectionUtils.isNotEmpty(ids)) {
                instance.updateSubSign("eb_bizruleset",sign,ids);
            }
        }
    }

}
