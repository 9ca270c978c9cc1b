package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleBatchUtils {

    /**
     * Does nothing for a null or empty id list. The model id is only passed through to the
     * per-batch relation delete.
     */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (CollectionUtils.isEmpty(ruleBatchIdLongList)) {
            return;
        }
        //删除关联关系
        for (Long ruleBatchIdLong : ruleBatchIdLongList) {
            // Relations are removed one batch at a time before the batch rows themselves, so no
            // relation row is left pointing at a deleted batch.
            deleteRuleBatchRelationByRuleBatch(modelIdLong, ruleBatchIdLong);
        }
        //删除规则批
        DeleteServiceHelper.delete("eb_rulebatch", (QFilter[]) CollUtils.getArray(
                new QFilter[]{new QFilter("id", "in", ruleBatchIdLongList)}));
    }

    /**
     * 获取规则批下有效的规则
     *
     * @param modelIdLong
     * @param ruleBatchIdLongList
     * @return
     */
    public static List<EbBizruleset> getEnableEbBizrulesetList(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        // Only rules whose status equals the ENABLE database value are returned. Rules in other
        // states under the same batches are left out.
        return OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{
                        "fid"
                        , "fnumber"
                        , "frulebatch"
                })
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .toRowList();
    }

    /**
     * 根据规则批ID获取规则批数据
     *
     * @param ruleBatchIdLong
     * @return
     */
    public static RuleBatchPlanPojo getRuleBatchPlanPojo(Long ruleBatchIdLong) {
        //规则批数据
        RuleBatchPlanPojo ruleBatchPlanPojo = new RuleBatchPlanPojo();
        ruleBatchPlanPojo.setIdLong(ruleBatchIdLong);
        // When the batch row is missing, this returns an empty EbRulebatch instead of null, so the
        // following getters run on a blank entity.
        EbRulebatch ebRulebatch = getEbRulebatch(ruleBatchIdLong);
        ruleBatchPlanPojo.setModelIdLong(ebRulebatch.getModelLong());
        ruleBatchPlanPojo.setBusinessModelIdLong(ebRulebatch.getBizctrlrangeLong());
        ruleBatchPlanPojo.setDatasetIdLong(ebRulebatch.getDatasetLong());
        ruleBatchPlanPojo.setNameString(ebRulebatch.getLocaleNameString());
        ruleBatchPlanPojo.setNumberString(ebRulebatch.getNumberString());

        //读取页面模板
        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(
                JsonUtils.readValue(
                        ebRulebatch.getRuletemplateString()
                        , RuleManageRowPojo.class)
        );
        //规则批关联数据
        List<EbRulebatchrelation> ebRulebatchrelationList = OrmBuilder.clazz(EbRulebatchrelation.class)
                .fieldAll()
                .whereEqual("frulebatch", ruleBatchIdLong)
                .toRowList();
        //规则不存在
        if (CollectionUtils.isEmpty(ebRulebatchrelationList)) {
            // A batch with no relation rows comes back with only header fields and the template.
            // The head row, the row list and the released id list stay unset.
            return ruleBatchPlanPojo;
        }

        //增加非平面化的数据
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

        //readValue
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ebRulebatchrelationList.stream()
                .map(item -> {
                    // Each relation's scope JSON is the row body. Id and rule id are then
                    // overwritten from the relation columns, so the stored JSON values for them do
                    // not count.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils.readValue(item.getScopeString(), RuleBatchPlanRowPojo.class);
                    ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(item.getIdLong()));
                    ruleBatchPlanRowPojo.setRuleIdLong(item.getRuleLong());

                    //没有规则时，从新设置规则ID
                    if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                        //新增
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                    }

                    // Every row starts disabled. Only rows whose rule is found and enabled are
                    // switched on further down.
                    ruleBatchPlanRowPojo.setEnableBoolean(false);
                    return ruleBatchPlanRowPojo;
                }).collect(Collectors.toList());

        LambdaUtils.run(() -> {
            // Rule ids that are null or zero were already given generated ids above, so this set
            // normally covers every row. Generated ids will simply not be found in the query.
            Set<Long> ruleIdLongSet = ruleBatchPlanRowPojoList.stream()
                    .map(item -> item.getRuleIdLong())
                    .filter(item -> ObjUtils.notNullOrZero(item))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return;
            }

            //获取规则
            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                    .field(new String[]{
                            "fid"
                            , "fstatus"
                    })
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereIn("fid", ruleIdLongSet)
                    .toLongRowMap("fid");
            // When none of the rule ids exist in the model, the released id list is left null
            // rather than empty.
            if (MapUtils.isEmpty(ebBizrulesetMap)) {
                return;
            }
            //有效的规则
            ruleBatchPlanPojo.setReleaseRuleIdLongList(new ArrayList<>(16));
            //设置已经执行的
            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
                if (ObjUtils.nullOrZero(ruleBatchPlanRowPojo.getRuleIdLong())) {
                    continue;
                }

                EbBizruleset ebBizruleset = ebBizrulesetMap.get(ruleBatchPlanRowPojo.getRuleIdLong());
                if (ebBizruleset == null) {
                    continue;
                }
                // A rule that exists but is not in the ENABLE status stays disabled and is not
                // added to the released list.
                if (!EbBizrulesetStatusEnum.ENABLE.getDbStatusString().equals(ebBizruleset.getStatusString())) {
                    continue;
                }
                ruleBatchPlanRowPojo.setEnableBoolean(true);
                ruleBatchPlanPojo.getReleaseRuleIdLongList().add(ebBizruleset.getIdLong());
            }
        });

        //排序
        List<RuleBatchPlanRowPojo> sortRleBatchPlanRowPojoList = ruleBatchPlanRowPojoList.stream()
                .sorted(Comparator.comparing(item -> item.getRuleIdLong()))
                .collect(Collectors.toList());
        //规则
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(sortRleBatchPlanRowPojoList);
        // Rows are sorted by rule id, so order follows id value, not relation order. Newly
        // generated ids usually sort after stored ones.
        return ruleBatchPlanPojo;
    }

    /**
     * 获取规则批实体数据
     *
     * @param ruleBatchIdLong
     * @return
     */
    private static EbRulebatch getEbRulebatch(Long ruleBatchIdLong) {
        EbRulebatch ebRulebatch = OrmBuilder.clazz(EbRulebatch.class)
                .field(new String[]{
                        "fmodel"
                        , "fbizctrlrange"
                        , "fdataset"
                        , "fnumber"
                        , "fname"
                        , "fruletemplate"
                        , "fruleview"
                })
                .whereEqual("fid", ruleBatchIdLong)
                .getTarget();
        //规则批名称
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ruleBatchIdLong, "eb_rulebatch");
        // The localized name is only set when both the ORM row and the cached business object
        // exist. Otherwise the name stays unset.
        if (ebRulebatch == null || dynamicObject == null) {
            if (ebRulebatch == null) {
                ebRulebatch = new EbRulebatch();
            }
        } else {
            // The name comes from the cached business object because the ORM query reads fname
            // only as a plain column.
            ebRulebatch.setLocaleNameString((OrmLocaleValue) dynamicObject.getLocaleString("name"));
        }
        return ebRulebatch;
    }

    /**
     * 获取平面数据
     *
     * @param ruleBatchPlanPojo
     * @param needRuleIdLongList
     * @return
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<Long> needRuleIdLongList) {
        // A null or empty filter list means all rows. Otherwise only rows whose rule id is in the
        // list are kept.
        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = LambdaUtils.get(() -> {
            if (CollectionUtils.isEmpty(needRuleIdLongList)) {
                return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
            }
            return ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                    .filter(item -> needRuleIdLongList.contains(item.getRuleIdLong()))
                    .collect(Collectors.toList());
        });

        //模型缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        //自定义维度的缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(16);
        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : ruleBatchPlanRowPojoList) {
            // Each row starts from a deep clone of the template, so changes to one row never leak
            // into the template or into other rows.
            RuleManageRowPojo ruleManageRowPojo = JsonUtils.deepClone(ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
            ruleManageRowPojoList.add(ruleManageRowPojo);

            //更新基本信息
            ruleManageRowPojo.setIdString(ObjUtils.getString(ruleBatchPlanRowPojo.getRuleIdLong()));
            ruleManageRowPojo.setNameString(ruleBatchPlanRowPojo.getNameString());
            ruleManageRowPojo.setNumberString(ruleBatchPlanRowPojo.getNumberString());
            // A null enable flag counts as false.
            ruleManageRowPojo.setEnableBoolean(Boolean.TRUE.equals(ruleBatchPlanRowPojo.getEnableBoolean()));
            ruleManageRowPojo.setNoteString(ruleBatchPlanRowPojo.getNoteString());
            // The batch id is stored on every flat row so it can be linked back to this batch.
            ruleManageRowPojo.setRuleBatchIdString(ObjUtils.getString(ruleBatchPlanPojo.getIdLong()));
            //规则批页面，平面行不是只读的
            ruleManageRowPojo.setReadOnlyBoolean(false);

            //更新应用范围信息
            updateApplicationScope(modelCacheHelper, memberPropCache, ruleBatchPlanRowPojo, ruleManageRowPojo);

            //更新成员共享信息
            updateMemberScope(modelCacheHelper, ruleBatchPlanRowPojo, ruleManageRowPojo);
        }

        return ruleManageRowPojoList;
    }

    /**
     * 更新应用范围信息
     *
     * @param memberPropCache
     * @param ruleBatchPlanRowPojo
     * @param ruleManageRowPojo
     */
    public static void updateApplicationScope(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo) {
        //应用范围
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        // Rows without a left formula, or with an empty scope list, keep whatever ranges the
        // template clone already had.
        if (leftRuleBatchPlanFormulaPojo == null) {
            return;
        }

        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
        if (CollectionUtils.isEmpty(ruleBatchPlanScopePojoList)) {
            return;
        }

        // New ranges are appended to the ranges cloned from the template, not used in place of
        // them.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        if (ruleRangePojoList == null) {
            ruleRangePojoList = new ArrayList<>(16);
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        }

        for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {
            List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
            // A scope with no members adds no range entry at all.
            if (CollectionUtils.isEmpty(memberPojoList)) {
                continue;
            }
            String dimensionNumberString = ruleBatchPlanScopePojo.getDimensionNumberString();

            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojoList.add(ruleRangePojo);
            ruleRangePojo.setNumberString(dimensionNumberString);

            // The dimension must exist in the model cache, because its name and id are read
            // without a null check.
            Dimension dimension = modelCacheHelper.getDimension(ruleRangePojo.getNumberString());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));

            //是否移除
            Pair<List<MemberPojo>, List<MemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberPojoList, item -> Boolean.TRUE.equals(item.getRemoveBoolean()));
            //没有移除的
            List<MemberPojo> normalMemberPojoList = matchedAndNotMatchedListPair.getRight();
            if (CollectionUtils.isNotEmpty(normalMemberPojoList)) {
                ruleRangePojo.setRuleRangMemberPojoList(normalMemberPojoList.stream().map(item -> getRuleRangMemberPojo(modelCacheHelper, memberPropCache, dimensionNumberString, item)).collect(Collectors.toList()));
            }
            //减少的
            List<MemberPojo> needRemoveMemberPojoList = matchedAndNotMatchedListPair.getLeft();
            if (CollectionUtils.isNotEmpty(needRemoveMemberPojoList)) {
                ruleRangePojo.setRemoveRuleRangMemberPojoList(needRemoveMemberPojoList.stream().map(item -> getRuleRangMemberPojo(modelCacheHelper, memberPropCache, dimensionNumberString, item)).collect(Collectors.toList()));
            }
        }
    }

    /**
     * 规则批页面的成员信息转换为规则成员信息
     *
     * @param memberPojo
     * @param dimensionNumberString
     * @return
     */
    private static RuleRangMemberPojo getRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimensionNumberString, MemberPojo memberPojo) {
        //特殊成员显示
        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setVariable(true);
            ruleRangMemberPojo.setNameString(memberPojo.getMemberNameString());
            ruleRangMemberPojo.setNumberString(memberPojo.getMemberNumberString());
            //显示编码
            ruleRangMemberPojo.setShowNumberString(memberPojo.getMemberNumberString());
            ruleRangMemberPojo.setRangEnumNumberString(memberPojo.getRangeString());
            // The range string must match a RangeEnum value, because its name and index are read
            // without a null check.
            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            // The scope string is the enum's index written as text, not the range number string.
            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
            return ruleRangMemberPojo;
        }

        //属性成员显示
        if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setPropBoolean(true);
            ruleRangMemberPojo.setNameString(memberPojo.getMemberNameString());
            ruleRangMemberPojo.setNumberString(memberPojo.getMemberNumberString());
            //显示编码
            ruleRangMemberPojo.setShowNumberString(memberPojo.getMemberNumberString());
            ruleRangMemberPojo.setRangEnumNumberString(memberPojo.getRangeString());
            RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
            ruleRangMemberPojo.setViewIdString(memberPojo.getViewIdString());
            ruleRangMemberPojo.setViewNumberString(memberPojo.getViewNumberString());
            ruleRangMemberPojo.setViewNameString(memberPojo.getViewNameString());

            //转化维度
            LambdaUtils.run(() -> {
                // If no property value or property is found, the member is still returned, just
                // without the nested property entry.
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, RuleUtils.getNewPropertyValueLongNumber(dimensionNumberString, memberPojo.getLongMemberNumberString()));
                if (customPropertyValue == null) {
                    return;
                }
                CustomProperty customProperty = customPropertyValue.getProp();
                if (customProperty == null) {
                    return;
                }

                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                //显示编码
                propRuleRangMemberPojo.setShowNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setNameString(customProperty.getName());
                propRuleRangMemberPojo.setViewIdString(memberPojo.getViewIdString());
                propRuleRangMemberPojo.setViewNumberString(memberPojo.getViewNumberString());
                propRuleRangMemberPojo.setViewNameString(memberPojo.getViewNameString());
                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
            });
            return ruleRangMemberPojo;
        }
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        // Ordinary members are looked up by dimension, view id and number. A member that is not
        // found would fail on the next line.
        Member member = modelCacheHelper.getMember(dimensionNumberString, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNumberString(member.getNumber());
        //显示编码
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        ruleRangMemberPojo.setNameString(member.getName());
        //是否是叶子节点
        ruleRangMemberPojo.setLeafBoolean(member.isLeaf());
        ruleRangMemberPojo.setRangEnumNumberString(memberPojo.getRangeString());
        ruleRangMemberPojo.setViewIdString(memberPojo.getViewIdString());
        ruleRangMemberPojo.setViewNumberString(memberPojo.getViewNumberString());
        ruleRangMemberPojo.setViewNameString(memberPojo.getViewNameString());
        RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, ruleRangMemberPojo.getRangEnumNumberString());
        ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
        ruleRangMemberPojo.setScopeString(ObjUtils.getString(rangeEnum.getIndex()));
        return ruleRangMemberPojo;
    }

}
