package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.SelectionPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 规则相关工具方法
 *
 */
public class RuleUtils {

    /**
     * 模糊匹配
     * @param customControl 控件
     * @param customEventArgs 参数
     */
    public static void fuzzyMatching(CustomControl customControl, CustomEventArgs customEventArgs) {

        // A blank payload returns before anything is parsed, and nothing is sent back to the
        // client.
        String eventArgsString = customEventArgs.getEventArgs();
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        // If the model or focused row cannot be read, the method returns without the finally block
        // running, so the client is not updated.
        if (modelPojo == null) {
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
        if (ruleManageRowPojo == null) {
            return;
        }

        SelectionPojo selectionPojo = modelPojo.getSelectionPojo();
        // Selection height, top and left are needed to position the popup. If any is missing, the
        // method returns before the try block and sends no update.
        if (selectionPojo == null
                || selectionPojo.getClientHeightInteger() == null
                || selectionPojo.getActualTopInteger() == null
                || selectionPojo.getActualLeftInteger() == null) {
            return;
        }

        try {

            // The popup object is attached before any early return, so a caret with no text to
            // match still shows an empty popup at the selection position.
            FuzzyMatchingPojo fuzzyMatchingPojo = new FuzzyMatchingPojo();
            fuzzyMatchingPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            fuzzyMatchingPojo.setShowBoolean(true);
            fuzzyMatchingPojo.setStylePojo(RuleFuzzyMatchingUtils.getStylePojo(selectionPojo));
            modelPojo.setFuzzyMatchingPojo(fuzzyMatchingPojo);

            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            String nextNodeUuidString = modelPojo.getNextNodeUuidString();
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            // With no next node, the segment runs to the end of the formula list. A non-null index
            // is set here only so the null check below passes. The subList call uses size() in
            // that case, not this index.
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);
                if (StringUtils.isNotBlank(lastComputeNodeUuidString)
                        && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }
                if (StringUtils.isNotBlank(nextNodeUuidString)
                        && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }

            // Both indexes are needed, and the last computed node must not come after the next
            // node. Otherwise there is no text segment between them and no matching happens.
            if (lastComputeFormulaPojoIndexInteger == null
                    || nextNodeFormulaPojoIndexInteger == null
                    || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }

            List<FormulaPojo> fuzzyMatchingFormulaPojoList;
            if (StringUtils.isBlank(nextNodeUuidString)) {
                // The bounds exclude the last computed node itself. For a list of 5 with last
                // computed at index 1 and no next node, the segment is indices 2..4.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, formulaPojoList.size());
            } else {
                // The end bound is exclusive, so the next node is left out. With last at 1 and
                // next at 4, the segment is indices 2..3. If last and next are adjacent or the
                // same, the segment is empty.
                fuzzyMatchingFormulaPojoList = formulaPojoList.subList(lastComputeFormulaPojoIndexInteger + 1, nextNodeFormulaPojoIndexInteger);
            }

            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }

            // Only non-null "text" tokens with non-blank values count toward the search text.
            // Other token types in the segment are dropped, not treated as separators.
            fuzzyMatchingFormulaPojoList = fuzzyMatchingFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }

                if (!"text".equals(formulaPojo.getTypeString())) {
                    return false;
                }

                return StringUtils.isNotBlank(formulaPojo.getValueString());
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fuzzyMatchingFormulaPojoList)) {
                return;
            }

            // The remaining text tokens are concatenated with no delimiter. For example, "ab" and
            // "c" give the search string "abc".
            String fuzzyMatchingString = fuzzyMatchingFormulaPojoList.stream().map(FormulaPojo::getValueString).collect(Collectors.joining(""));
            if (StringUtils.isBlank(fuzzyMatchingString)) {
                return;
            }

            Long bizModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Long viewIdLong = IDUtils.toLong(ruleManageRowPojo.getMainDimViewIdString());
            List<Member> memberList = modelCacheHelper.getMembers(viewIdLong, ruleManageRowPojo.getDimensionNumberString());

            List<Long> dataSetIdLongList = null;
            // For the Account dimension, members are limited to datasets of the row's business
            // model. For other dimensions the list stays null and no dataset filter applies.
            if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            }

            List<Member> matchMemberList = new ArrayList<>(16);
            for (Member member : memberList) {

                if (dataSetIdLongList != null && !dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }

                // This is a case-sensitive substring match on number or name. A member matching
                // both is still added only once.
                if (member.getNumber().contains(fuzzyMatchingString) || member.getName().contains(fuzzyMatchingString)) {
                    matchMemberList.add(member);
                }
            }

            // Metric members are kept only if their "datatype" property is one of the three listed
            // data types. Members with no properties are dropped.
            if (SysDimensionEnum.Metric.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                List<String> metricDataTypeEnumIndexStringList = Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE)
                        .map(MetricDataTypeEnum::getIndex)
                        .collect(Collectors.toList());
                matchMemberList = matchMemberList.stream()
                        .filter(member -> {
                            Map<String, String> propertieMap = member.getProperties();
                            return MapUtils.isNotEmpty(propertieMap)
                                    && metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"));
                        })
                        .collect(Collectors.toList());
            }

            if (CollectionUtils.isEmpty(matchMemberList)) {
                return;
            }

            List<FuzzyMatchingMemberPojo> fuzzyMatchingMemberPojoList = new ArrayList<>(10);
            for (Member member : matchMemberList) {
                FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = new FuzzyMatchingMemberPojo();
                fuzzyMatchingMemberPojoList.add(fuzzyMatchingMemberPojo);
                fuzzyMatchingMemberPojo.setNumberString(member.getNumber());
                fuzzyMatchingMemberPojo.setShowNumberString(member.getShowNumber());
                fuzzyMatchingMemberPojo.setNameString(member.getName());
                fuzzyMatchingMemberPojo.setViewIdString(ruleManageRowPojo.getMainDimViewIdString());
                fuzzyMatchingMemberPojo.setViewNumberString(ruleManageRowPojo.getMainDimViewNumberString());
            }

            // The first match becomes the default choice. This is safe because an empty match list
            // returned earlier.
            fuzzyMatchingMemberPojoList.get(0).setDefalutBoolean(true);
            fuzzyMatchingPojo.setFuzzyMatchingMemberPojoList(fuzzyMatchingMemberPojoList);
        } finally {
            // Runs on every exit once modelPojo is parsed, including early returns and exceptions,
            // so the client always gets the updated model. When the try block was entered, that
            // model carries a visible fuzzy-matching popup, even with no candidates.
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }

    }

    /**
     * 获取匹配转换的成员范围
     *
     * @param ruleRangePojo 范围维度
     * @param ruleRangMemberPojoList 范围成员
     * @param modelCacheHelper 缓存器
     * @param viewMap 视图
     * @return 匹配成员范围
     */
    public static List<MemberCondition> getMemberConditionList(RuleRangePojo ruleRangePojo,
                                                               List<RuleRangMemberPojo> ruleRangMemberPojoList,
                                                               IModelCacheHelper modelCacheHelper,
                                                               Map<String, Long> viewMap) {
        // Returns null, not an empty list, when no range members are given. Callers must check for
        // null.
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }

        List<MemberCondition> memberConditionList = new ArrayList<>(16);
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
            MemberCondition memberCondition = new MemberCondition();

            Long viewId = ObjUtils.getLong(ruleRangMemberPojo.getViewIdString());
            String viewNumber = ruleRangMemberPojo.getViewNumberString();

            // Property members take their long number as "<property number>!<member number>", are
            // flagged as prop, and carry the view.
            if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                memberCondition.setLongnumber(propRuleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
                memberCondition.setProp(true);
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                memberCondition.setId(Convert.toLong(ruleRangMemberPojo.getIdString()));
                memberCondition.setName(ruleRangMemberPojo.getNameString());
                memberCondition.setNumber(ruleRangMemberPojo.getNumberString());
                memberCondition.setLongnumber(ruleRangMemberPojo.getNumberString() + "!" + memberCondition.getNumber());
            } else {
                // Plain members are resolved through the model cache by dimension, view and
                // number. Their id, name and long number come from the cache entry, not from the
                // pojo.
                Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), IDUtils.toLong(ruleRangMemberPojo.getViewIdString()), ruleRangMemberPojo.getNumberString());
                memberCondition.setId(member.getId());
                memberCondition.setName(member.getName());
                memberCondition.setNumber(member.getNumber());
                memberCondition.setLongnumber(member.getLongNumber());
                memberCondition.setViewIdLong(viewId);
                memberCondition.setViewNumber(viewNumber);
            }
            // The scope string is copied as-is for all three kinds of member.
            memberCondition.setRange(ruleRangMemberPojo.getScopeString());

            memberConditionList.add(memberCondition);
        }
        return memberConditionList;
    }

    /**
     * 根据规则范围维度获取去重之后的成员集合
     *
     * @param ruleManageRowPojo 规则配置行
     * @param ruleRangePojo 规则范围
     * @return 规则范围维度成员集合
     */
    public static Set<Member> getRuleRangePojoDelegateMemberSet(RuleManageRowPojo ruleManageRowPojo,
                                                                RuleRangePojo ruleRangePojo,
                                                                IModelCacheHelper modelCacheHelper,
                                                                MemberPropCache memberPropCache,
                                                                Map<String, Map<String, Set<String>>> varValueMap,
                                                                Map<String, Long> viewMap,
                                                                Boolean intersectionBoolean) {
        Set<Member> normalMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, ruleRangePojo.getRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
        // A null or empty include set is returned unchanged, so callers may get null here.
        if (normalMemberSet == null || CollectionUtils.isEmpty(normalMemberSet)) {
            return normalMemberSet;
        }

        if (CollectionUtils.isEmpty(ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
            return normalMemberSet;
        }

        // The remove list is resolved with the same intersection flag as the include list.
        Set<Member> removeMemberSet = getRuleRangMemberPojoListDelegateMemberSet(ruleManageRowPojo, ruleRangePojo, ruleRangePojo.getRemoveRuleRangMemberPojoList(), modelCacheHelper, memberPropCache, varValueMap, viewMap, intersectionBoolean);
        if (removeMemberSet == null || CollectionUtils.isEmpty(removeMemberSet)) {
            return normalMemberSet;
        }

        // Exclusion compares member numbers, not object identity. Any included member whose number
        // appears in the remove set is dropped.
        Set<String> memberNumberStringSet = removeMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
        return normalMemberSet.stream()
                .filter(item -> !memberNumberStringSet.contains(item.getNumber()))
                .collect(Collectors.toSet());
    }

    /**
     * 根据规则范围成员获取去重之后的成员集合
     *
     * @param ruleManageRowPojo 规则配置行
     * @param ruleRangePojo 规则范围
     * @param ruleRangMemberPojoList 规则范围成员POJO
     * @return 规则范围维度成员集合
     */
    public static Set<Member> getRuleRangMemberPojoListDelegateMemberSet(
            RuleManageRowPojo ruleManageRowPojo,
            RuleRangePojo ruleRangePojo,
            List<RuleRangMemberPojo> ruleRangMemberPojoList,
            IModelCacheHelper modelCacheHelper,
            MemberPropCache memberPropCache,
            Map<String, Map<String, Set<String>>> varValueMap,
            Map<String, Long> viewMap,
            Boolean intersectionBoolean) {

        // Returns null, not an empty set, for an empty or null input list.
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // Left holds non-property members, both plain and variable. Right holds members chosen by
        // a custom property value.
        Pair<List<RuleRangMemberPojo>, List<RuleRangMemberPojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                ruleRangMemberPojoList, item -> !Boolean.TRUE.equals(item.getPropBoolean())
        );

        List<RuleRangMemberPojo> normalRuleRangMemberPojoList = matchedAndNotMatchedListPair.getLeft();
        Set<Member> normalMemberSet = normalRuleRangMemberPojoList.stream()
                .map(item -> {
                    Long viewId = IDUtils.toLong(item.getViewIdString());
                    if (Boolean.TRUE.equals(item.getVariable())) {
                        String messageString = ruleManageRowPojo.getNumberString();
                        if(StringUtils.isBlank(messageString)){
                            messageString = "";
                        }
                        // The message is loaded as a template with its %1$s and %2$s placeholders
                        // unfilled. The row number string computed above is overwritten and never
                        // used in it.
                        messageString = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。",
                                "RuleRangeJsAction_1", "epm-eb-formplugin");
                        // Variables are expanded to concrete member numbers using varValueMap.
                        // Each number is then resolved with the item's scope.
                        Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(modelIdLong, item.getNumberString(),
                                ruleRangePojo.getNumberString(), varValueMap, messageString);
                        return memberNumberStringSet.stream()
                                .map(memberNumberString -> modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, memberNumberString, Integer.parseInt(item.getScopeString())))
                                .flatMap(Collection::stream).collect(Collectors.toSet());
                    }
                    return modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewId, item.getNumberString(), Integer.parseInt(item.getScopeString()));
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        List<RuleRangMemberPojo> propRuleRangMemberPojoList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(propRuleRangMemberPojoList)) {
            return normalMemberSet;
        }

        Set<Member> propMemberSet = propRuleRangMemberPojoList.stream()
                .map(item -> {
                    Long viewIdLong = IDUtils.toLong(item.getViewIdString());
                    List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, viewIdLong, ruleRangePojo.getNumberString(), item.getPropRuleRangMemberPojo().getNumberString(), item.getNumberString());
                    if (CollectionUtils.isEmpty(propMemberList)) {
                        // A property value that matches no member is treated as a configuration
                        // error for that row, not as an empty contribution.
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则适用范围中“%2”维度的“%3”自定义属性至少选择一个成员。",
                                "RuleErrorInfo_47", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger(), ruleRangePojo.getNameString(), item.getPropRuleRangMemberPojo().getNameString() + "." + item.getNameString()));
                    }
                    return propMemberList;
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // When only property members are given, their union is returned no matter what the
        // intersection flag is.
        if (CollectionUtils.isEmpty(normalRuleRangMemberPojoList)) {
            return propMemberSet;
        }

        // With the intersection flag, plain members are kept only if their number also appears
        // among property matches. Otherwise the two sets are merged.
        if (Boolean.TRUE.equals(intersectionBoolean)) {
            Set<String> memberNumberStringSet = propMemberSet.stream().map(item -> item.getNumber()).collect(Collectors.toSet());
            return normalMemberSet.stream().filter(item -> memberNumberStringSet.contains(item.getNumber())).collect(Collectors.toSet());
        }

        normalMemberSet.addAll(propMemberSet);
        return normalMemberSet;
    }

}
