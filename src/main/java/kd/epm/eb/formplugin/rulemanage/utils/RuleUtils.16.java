package kd.epm.eb.formplugin.rulemanage.utils;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.FuzzyMatchingMemberPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.olap.service.LeafFeature;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * Returns "name(number)", or only one part when the other is null, and null when both are
     * null. Example: "Cash" and "1001" give "Cash(1001)".
     */
    public static String formatNameAndNum(String name, String number) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name);
        }
        if (number != null) {
            sb.append('(').append(number).append(')');
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    /**
     * For each row this rebuilds the execution range list first, then picks the value from it; the
     * default depends on that fresh list, so the order of the two steps matters.
     */
    public static void setExecuterangePojoList(ModelPojo modelPojo) {
        if (modelPojo == null) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return;
        }

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo));
            ruleManageRowPojo.setExecuterangeString(defaultExecuterangeString(ruleManageRowPojo));
        }
    }

    /**
     * 获取执行范围 map<valueString, ExecuterangePojo>
     */
    public static Map<String, ExecuterangePojo> getExecuterangePojoMap() {
        // Insertion order is ALL, LEAF, NOTLEAF, and callers that take the first entry depend on
        // it. All three start out enabled.
        Map<String, ExecuterangePojo> executerangePojoMap = new LinkedHashMap<>(3);

        ExecuterangePojo allExecuterangePojo = new ExecuterangePojo();
        allExecuterangePojo.setValueString(LeafFeature.ALL.name());
        allExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(allExecuterangePojo.getValueString(), allExecuterangePojo);

        ExecuterangePojo leafExecuterangePojo = new ExecuterangePojo();
        leafExecuterangePojo.setValueString(LeafFeature.LEAF.name());
        leafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(leafExecuterangePojo.getValueString(), leafExecuterangePojo);

        ExecuterangePojo noleafExecuterangePojo = new ExecuterangePojo();
        noleafExecuterangePojo.setValueString(LeafFeature.NOTLEAF.name());
        noleafExecuterangePojo.setDisabledBoolean(false);
        executerangePojoMap.put(noleafExecuterangePojo.getValueString(), noleafExecuterangePojo);

        return executerangePojoMap;
    }

    /**
     * 获取执行范围默认值
     */
    public static String defaultExecuterangeString(RuleManageRowPojo ruleManageRowPojo) {
        if (ruleManageRowPojo == null) {
            return null;
        }
        List<ExecuterangePojo> executerangePojoList = ruleManageRowPojo.getExecuterangePojoList();
        if (CollectionUtils.isEmpty(executerangePojoList)) {
            return null;
        }
        // 过滤掉禁用的执行范围
        Map<String, ExecuterangePojo> executerangePojoMap = executerangePojoList.stream()
                .filter(executerangePojo -> !Boolean.TRUE.equals(executerangePojo.getDisabledBoolean()))
                .collect(Collectors
                        .toMap(ExecuterangePojo::getValueString, executerangePojo -> executerangePojo,
                                (oldVal, newVal) -> oldVal, LinkedHashMap::new));

        // 当前选择的合法，使用当前的
        if (executerangePojoMap.containsKey(ruleManageRowPojo.getExecuterangeString())) {
            return ruleManageRowPojo.getExecuterangeString();
        }

        // 否则默认使用第一个
        if (MapUtils.isEmpty(executerangePojoMap)) {
            return null;
        }
        // The first enabled range in list order becomes the default.
        return executerangePojoMap.values().iterator().next().getValueString();
    }

    public static List<ExecuterangePojo> getExecuterangePojoList() {
        return new ArrayList<>(getExecuterangePojoMap().values());
    }

    /**
     * The Chinese text is built from the enum's name. English text exists only for the four listed
     * types; any other type leaves en_US unset.
     */
    public static Map<String, Object> getParamMap(ShowTypeEnum showTypeEnum) {
        Map<String, Object> paramMap = new HashMap<>(1);
        Map<String, Object> languageMap = new HashMap<>(5);
        languageMap.put("zh_CN", ResManager.loadResFormat("显示%1", "RuleManagePlugin2_90", "epm-eb-formplugin", new Object[]{showTypeEnum.getName()}));
        if (ShowTypeEnum.NAME == showTypeEnum) {

            languageMap.put("en_US", "Display Name");
        } else if (ShowTypeEnum.NUMBER == showTypeEnum) {

            languageMap.put("en_US", "Display Code");
        } else if (ShowTypeEnum.NUMNAME == showTypeEnum) {

            languageMap.put("en_US", "Display Code Name");
        } else if (ShowTypeEnum.ALL == showTypeEnum) {

            languageMap.put("en_US", "Display All");
        }
        paramMap.put("text", languageMap);
        return paramMap;
    }

    /**
     * 自定义属性值包含的维度成员
     */
    public static void openPropDynamicEntryEntity(IFormView formView, CustomEventArgs customEventArgs) {
        // Reads the row, the range member and the range from the event JSON. The range member must
        // carry its property member, which is read without a null check.
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());

        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);

        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        RuleRangMemberPojo ruleRangMemberPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangMemberPojo.class)), RuleRangMemberPojo.class);
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RuleRangePojo.class)), RuleRangePojo.class);

        RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        // The view is resolved from the row's business model and the range's dimension number. The
        // members are then the ones whose property value matches this range member's number.
        Long viewIdLong = modelCacheHelper.getViewByBusModelAndDimNumber(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleRangePojo.getNumberString());

        List<Member> memberList = MemberPropCache.getMembersByPropValues(modelCacheHelper,
                memberPropCache,
                viewIdLong,
                ruleRangePojo.getNumberString(),
                propRuleRangMemberPojo.getNumberString(),
                ruleRangMemberPojo.getNumberString());

        // The title takes the form "(range-property-value)" followed by a localized suffix.
        List<String> pageTitleStringList = new ArrayList<>(16);
        pageTitleStringList.add("(");
        pageTitleStringList.add(ruleRangePojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(propRuleRangMemberPojo.getNameString());
        pageTitleStringList.add("-");
        pageTitleStringList.add(ruleRangMemberPojo.getNameString());
        pageTitleStringList.add(")");

        // An empty result only shows a tip with the title and opens no page.
        if (CollectionUtils.isEmpty(memberList)) {
            pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员为空。", "RuleManagePlugin3_5", "epm-eb-formplugin"));
            formView.showTipNotification(String.join("", pageTitleStringList));
            return;
        }

        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        pageTitleStringList.add(ResManager.loadKDString("自定义属性值包含的维度成员", "RuleManagePlugin3_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setPageTitleString(String.join("", pageTitleStringList));

        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("number", ResManager.loadKDString("编码", "DimensionCombinationPlugin_3", "epm-eb-formplugin"));
        headerMap.put("name", ResManager.loadKDString("名称", "DimensionCombinationPlugin_4", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setHeaderMap(headerMap);

        List<Map<String, String>> rowMapList = new ArrayList<>(16);
        dynamicEntryEntityPojo.setRowMapList(rowMapList);

        for (Member member : memberList) {
            Map<String, String> rowMap = new LinkedHashMap<>(2);
            rowMap.put("number", member.getNumber());
            rowMap.put("name", member.getName());
            rowMapList.add(rowMap);
        }

        // The page is read-only and offers only a close button.
        dynamicEntryEntityPojo.setOnlyCloseButtonBoolean(true);
        DynamicEntryEntityUtils.openDynamicEntryEntity(formView, dynamicEntryEntityPojo, null);
    }

    public static void selectFuzzyMatchingMember(CustomControl customControl, CustomEventArgs customEventArgs) {
        String eventArgsString = customEventArgs.getEventArgs();
        // A blank payload, or one without a model, returns before the try block, so no update is
        // sent to the front end.
        if (StringUtils.isBlank(eventArgsString)) {
            return;
        }
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        if (modelPojo == null) {
            return;
        }
        try {
            // Clears the fuzzy-matching state first, so even an early return pushes a model with
            // it reset.
            modelPojo.setFuzzyMatchingPojo(null);
            FuzzyMatchingMemberPojo fuzzyMatchingMemberPojo = JsonUtils.readValue(jsonNode.get("fuzzyMatchingMemberPojo"), FuzzyMatchingMemberPojo.class);
            if (fuzzyMatchingMemberPojo == null) {
                return;
            }
            RuleManageRowPojo ruleManageRowPojo = getFocusRuleManageRowPojo(modelPojo);
            if (ruleManageRowPojo == null) {
                return;
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                return;
            }

            // The node UUIDs mark where the user is typing: the replaced range lies after the last
            // computed node and before the next node.
            String lastComputeNodeUuidString = modelPojo.getLastComputeNodeUuidString();
            if (StringUtils.isBlank(lastComputeNodeUuidString)) {
                return;
            }
            Integer lastComputeFormulaPojoIndexInteger = null;
            Integer nextNodeFormulaPojoIndexInteger = null;
            String nextNodeUuidString = modelPojo.getNextNodeUuidString();

            // Without a next node the replaced range runs to the end of the list; this sets the
            // default that the loop below overrides when the UUID matches.
            if (StringUtils.isBlank(nextNodeUuidString)) {
                nextNodeFormulaPojoIndexInteger = formulaPojoList.size() - 1;
            }

            int formulaPojoListSizeInt = formulaPojoList.size();
            for (int i = 0; i < formulaPojoListSizeInt; i++) {
                FormulaPojo itemFormulaPojo = formulaPojoList.get(i);

                if (StringUtils.isNotBlank(lastComputeNodeUuidString) && lastComputeNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    lastComputeFormulaPojoIndexInteger = i;
                }

                if (StringUtils.isNotBlank(nextNodeUuidString) && nextNodeUuidString.equals(itemFormulaPojo.getUuidString())) {
                    nextNodeFormulaPojoIndexInteger = i;
                }
            }

            // Both nodes must be found in the list, with the last computed node not after the next
            // node; otherwise the formula list is left unchanged.
            if (lastComputeFormulaPojoIndexInteger == null || nextNodeFormulaPojoIndexInteger == null || lastComputeFormulaPojoIndexInteger > nextNodeFormulaPojoIndexInteger) {
                return;
            }

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

            BusinessModelServiceHelper.getInstance().getViewId(ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()), ruleManageRowPojo.getDimensionNumberString(), modelCacheHelper.getModelobj().getId());

            // The member is looked up with the view id that came with the fuzzy match, under the
            // focused row's dimension.
            Member member = modelCacheHelper.getMember(ruleManageRowPojo.getDimensionNumberString(),
                    IDUtils.toLong(fuzzyMatchingMemberPojo.getViewIdString()), fuzzyMatchingMemberPojo.getNumberString());

            FormulaPojo newFormulaPojo = new FormulaPojo();

            newFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            newFormulaPojo.setCallbackMethodNameString("showMembRange");
            newFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
            newFormulaPojo.setValueString(member.getName());
            newFormulaPojo.setNumberString(member.getNumber());
            newFormulaPojo.setShowNumberString(member.getShowNumber());
            newFormulaPojo.setTypeString("member");

            List<FormulaPojo> newFormulaPojoList = new ArrayList<>(16);

            // Skips the formulas strictly between the last computed node and the next node; those
            // are the typed text the chosen member replaces. If the two indexes are equal, nothing
            // is skipped.
            for (int i = 0; i < formulaPojoList.size(); i++) {
                if ((i > lastComputeFormulaPojoIndexInteger && i < nextNodeFormulaPojoIndexInteger)) {
                    continue;
                }

                // With no next node, the next index was set to the last element, so that element
                // is also dropped here. Example: a size of 5, a last index of 1 and no next node
                // keep 0 and 1, then the new member, skipping 2, 3 and 4.
                if (StringUtils.isBlank(nextNodeUuidString) && i == nextNodeFormulaPojoIndexInteger) {
                    continue;
                }

                newFormulaPojoList.add(formulaPojoList.get(i));

                // The new member is inserted right after the last computed node, so it takes the
                // place of the skipped range.
                if (i == lastComputeFormulaPojoIndexInteger) {
                    newFormulaPojoList.add(newFormulaPojo);
                }
            }

            // Drops null entries and empty "text" formulas left after the splice; other types are
            // kept even when their value is blank.
            newFormulaPojoList = newFormulaPojoList.stream().filter(formulaPojo -> {
                if (formulaPojo == null) {
                    return false;
                }
                if ("text".equals(formulaPojo.getTypeString())) {
                    return StringUtils.isNotBlank(formulaPojo.getValueString());
                }
                return true;
            }).collect(Collectors.toList());

            ruleManageRowPojo.setFormulaPojoList(newFormulaPojoList);

        } finally {
            RuleJsUtils.invokeCustom(customControl, "updateModelPojo", modelPojo, null);
        }
    }
}
