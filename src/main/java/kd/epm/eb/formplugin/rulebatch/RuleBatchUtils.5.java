package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.orm.EbRulebatchrelation;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RuleBatchUtils {

    // 截取 范围， Range
    private static String getShowValueString(
                                             IModelCacheHelper modelCacheHelper,
                                             Map<String, RangeEnum> rangeEnumMap,
                                             RuleRangePojo individualRuleRangePojo,
                                             MemberPojo memberPojo) {
        /*
        第一种：属性
        第二种：变量
        第三种：成员
         */

        // 显示成员名称
        // 第一种：属性
        if (Boolean.TRUE.equals(memberPojo.getPropBoolean())) {
            RangeEnum rangeEnum = rangeEnumMap.get(memberPojo.getRangeString());
            return memberPojo.getMemberNameString() + "." + rangeEnum.getName();
        }

        // 第二种：变量
        RangeEnum rangeEnum = rangeEnumMap.get(memberPojo.getRangeString());
        if (Boolean.TRUE.equals(memberPojo.getVariableBoolean())) {
            return memberPojo.getMemberNameString() + "." + rangeEnum.getName();
        }

        // 其余成员
        Member member = modelCacheHelper.getMember(individualRuleRangePojo.getNumberString(), IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
        return member.getName() + "." + rangeEnum.getName();
    }

    // F7成员 转化成 MemberPojo
    public static List<MemberPojo> getMemberPojoList(
                                                     Object returnData,
                                                     String dimensionNumberString,
                                                     IModelCacheHelper modelCacheHelper,
                                                     MemberPropCache memberPropCache,
                                                     Long businessModelIdLong) {

        // This maps the numeric scope stored on each F7 row to its RangeEnum. The map is keyed by
        // getIndex, while the pojo stores the enum name.
        Map<Integer, RangeEnum> rangeEnumMap =
                Arrays.stream(RangeEnum.values())
                        .collect(Collectors.toMap(RangeEnum::getIndex, rangeEnum -> rangeEnum));

        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);

        // 度量成员获取方式特殊一些
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));

            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, memberidLong);
            // 度量维度只支持选择“货币”，“数值”，“百分比”类型的成员
            List<String> metricDataTypeEnumIndexStringList = Stream.of(
                            MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                    .map(MetricDataTypeEnum::getIndex)
                    .collect(Collectors.toList());

            Map<String, String> propertieMap = member.getProperties();

            // A metric member with no properties, or with a datatype other than currency,
            // non-monetary or rate, is rejected with a business error.
            if (MapUtils.isEmpty(propertieMap)
                    || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。", "RuleErrorInfo_17", "epm-eb-formplugin"));
            }
            MemberPojo memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(member.getNumber());
            memberPojo.setMemberNameString(member.getName());
            // A metric member always gets the ONLY range, whatever was picked in the F7.
            memberPojo.setRangeString(RangeEnum.ONLY.name());
            return Lists.newArrayList(memberPojo);
        }

        DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection) returnData;

        // An empty or null collection gives an empty list, not null.
        List<MemberPojo> memberPojoList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(memberDynamicObjectCollection)) {
            return memberPojoList;
        }

        for (DynamicObject memberDynamicObject : memberDynamicObjectCollection) {
            MemberPojo memberPojo = new MemberPojo();
            memberPojo.setMemberNumberString(memberDynamicObject.getString("number"));
            memberPojo.setMemberNameString(memberDynamicObject.getString("name"));

            // 视图设置
            String viewIdStr = memberDynamicObject.getString("viewid");
            // The view id string is stored even when the dimension has no matching view. In that
            // case the view name and number stay unset.
            View view = dimension.getView(IDUtils.toLong(viewIdStr));
            if (view != null) {
                memberPojo.setViewNameString(view.getName());
                memberPojo.setViewNumberString(view.getNumber());
            }
            memberPojo.setViewIdString(viewIdStr);

            // 范围
            RangeEnum rangeEnum = rangeEnumMap.get(memberDynamicObject.getInt("scope"));
            memberPojo.setRangeString(rangeEnum.name());

            // 类型：成员或属性
            String typeString = memberDynamicObject.getString("type");
            // 属性
            if (RangeF7PropertyCataEnum.Property.getIndex().equals(typeString)) {
                memberPojo.setPropBoolean(true);

                // For a property row, mid holds the property value id. Rows whose value or owning
                // property cannot be found in the cache are skipped and left out of the result.
                long propValueIdLong = memberDynamicObject.getLong("mid");
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimensionNumberString, propValueIdLong);
                if (customPropertyValue == null) {
                    continue;
                }

                CustomProperty customProperty = customPropertyValue.getProp();
                if (customProperty == null) {
                    continue;
                }

                // A property row is forced to the ONLY range, overriding the scope read above. Its
                // long number joins the property number and the member number with "!", for
                // example P01!V01.
                memberPojo.setRangeString(RangeEnum.ONLY.name());
                memberPojo.setLongMemberNumberString(String.join("!", customProperty.getNumber(), memberPojo.getMemberNumberString()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberPojo.getMemberNumberString(), dimensionNumberString)) {
                // 变量，写入mid
                memberPojo.setMemberIdLong(ObjUtils.getLong(memberDynamicObject.getString("mid")));
                memberPojo.setVariableBoolean(true);
            }

            // The exclude flag from the F7 marks the member as removed from the range.
            memberPojo.setRemoveBoolean(KdUtils.getBoolean(memberDynamicObject.getString("exclude")));
            memberPojoList.add(memberPojo);
        }
        return memberPojoList;
    }

    // 保存 规则计划
    public static void save(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // The four checks run before anything is written. If any of them throws, the batch, its
        // relations and its references stay as they were.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
        checkRuleBatchPlanPojo(ruleBatchPlanPojo);
        // The dimension-to-view map from the view check is reused below to build the ruleview
        // value.
        Map<String, Set<Long>> dimViewMap = checkDifferentView(ruleBatchPlanPojo);
        checkHasViewDimRuleRange(ruleBatchPlanPojo, modelCacheHelper);

        LambdaUtils.run(() -> {
            Date nowDate = TimeServiceHelper.now();
            long currUserIdLong = RequestContext.get().getCurrUserId();

            DynamicObject rulebatchDynamicObject = LambdaUtils.get(() -> {

                // The batch is reloaded when a row with this id already exists, so the creator and
                // create date set on first save are kept. Only a new batch gets them at the next
                // step.
                Boolean hasIdBoolean =
                        null != (OrmBuilder.clazz(EbRulebatch.class)
                                .field("fid")
                                .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                                .getTarget());

                if (hasIdBoolean) {
                    return BusinessDataServiceHelper.loadSingle(ruleBatchPlanPojo.getIdLong(), EntityMetadataCache.getDataEntityType("eb_rulebatch"));
                }

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatch");
                dynamicObject.set("id", ruleBatchPlanPojo.getIdLong());
                dynamicObject.set("createdate", nowDate);
                dynamicObject.set("creater", currUserIdLong);
                return dynamicObject;
            });

            rulebatchDynamicObject.set("modifydate", nowDate);
            rulebatchDynamicObject.set("modifier", currUserIdLong);

            rulebatchDynamicObject.set("model", ruleBatchPlanPojo.getModelIdLong());
            rulebatchDynamicObject.set("bizctrlrange", ruleBatchPlanPojo.getBusinessModelIdLong());
            rulebatchDynamicObject.set("dataset", ruleBatchPlanPojo.getDatasetIdLong());

            String numberString = ruleBatchPlanPojo.getNumberString();
            rulebatchDynamicObject.set("number", numberString);
            rulebatchDynamicObject.set("name", ruleBatchPlanPojo.getNameString());
            rulebatchDynamicObject.set("ruletemplate", JsonUtils.getJsonString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), false, true));


            // 设定ruleview值
            Map<String, String> ruleView = RuleUtils.getRuleViewMap(modelCacheHelper, dimViewMap);

            // ruleview is written only when the map has entries, so an empty map leaves any stored
            // value unchanged.
            if (!ruleView.isEmpty()) {
                rulebatchDynamicObject.set("ruleview", JsonUtils.getJsonString(ruleView));
            }

            SaveServiceHelper.save(CollUtils.getArray(rulebatchDynamicObject));
        });

        LambdaUtils.run(() -> {
            // 删除 原有 计划
            DeleteServiceHelper.delete("eb_rulebatchrelation", CollUtils.getArray(new QFilter("rulebatch", "=", ruleBatchPlanPojo.getIdLong())));

            // When the plan has no rows, the batch ends up with no relations, because the delete
            // above has already run.
            if (CollectionUtils.isEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                return;
            }

            Map<Long, EbRulebatchrelation> ebRulebatchrelationMap = OrmBuilder.clazz(EbRulebatchrelation.class)
                    .field("fid")
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");

            Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fid", "fstatus")
                    .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                    .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .toLongRowMap("fid");

            DynamicObject[] rulebatchrelationDynamicObjectArray =
                    ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream()
                            .map(item -> {

                                DynamicObject dynamicObject = LambdaUtils.get(() -> {
                                    Long idLong = ObjUtils.getLong(item.getIdString());
                                    // A relation is loaded only when its id is non-zero and the id
                                    // is found in the lookup map. Otherwise a new object is
                                    // created with the given id, which may be null or zero.
                                    if (ObjUtils.notNullOrZero(idLong) && ebRulebatchrelationMap.containsKey(idLong)) {
                                        return BusinessDataServiceHelper.loadSingle(idLong, EntityMetadataCache.getDataEntityType("eb_rulebatchrelation"));
                                    }

                                    DynamicObject _dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_rulebatchrelation");
                                    _dynamicObject.set("id", idLong);
                                    return _dynamicObject;
                                });

                                dynamicObject.set("rulebatch", ruleBatchPlanPojo.getIdLong());

                                // The rule column is set only when the rule id belongs to a rule
                                // set row of this model and this batch. Any other rule id leaves
                                // the column unset instead of pointing at a rule outside the
                                // batch.
                                if (ebBizrulesetMap.containsKey(item.getRuleIdLong())) {
                                    dynamicObject.set("rule", item.getRuleIdLong());
                                }

                                // The row is serialized to JSON and read back as a tree so that
                                // idString and ruleIdLong can be removed. Those two values are
                                // already stored in the id and rule columns, so the scope column
                                // keeps only the range data.
                                ObjectNode objectNode = (ObjectNode) JsonUtils.readTree(JsonUtils.getJsonString(item, false, true));
                                objectNode.remove("idString");
                                objectNode.remove("ruleIdLong");


                                dynamicObject.set("scope", objectNode.toString());
                                return dynamicObject;
                            })
                            .toArray(DynamicObject[]::new);

            SaveServiceHelper.save(rulebatchrelationDynamicObjectArray);


            // 删除规则
            LambdaUtils.run(() -> {
                // These are the rule ids still referenced by the plan rows. If the set is empty,
                // no rules are deleted.
                Set<Long> ruleIdLongSet = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                        .stream().map(item -> item.getRuleIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                    return;
                }

                Set<Long> extraRuleIdLongSet = OrmBuilder.clazz(EbRulebatch.class)
                        .field("fid")
                        .whereEqual("fid", ruleBatchPlanPojo.getIdLong())
                        .whereNotIn("fid", ruleIdLongSet)
                        .toRowList()
                        .stream().map(item -> item.getIdLong())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isEmpty(extraRuleIdLongSet)) {
                    return;
                }
                RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), extraRuleIdLongSet);
            });

        });

        // 创建引用
        createRuleBatchMemberReference(ruleBatchPlanPojo);
    }

}
