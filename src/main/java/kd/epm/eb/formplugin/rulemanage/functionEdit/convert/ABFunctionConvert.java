/*
 * Translates an ABFunction-style rule between its editor form, a FormulaPojo holding a flat list
 * of tokens, and a RuleFunction whose allValues map keys each argument. convertToFunction reads
 * arguments from fixed token positions: the dimension, the member conditions or a child function,
 * the attribute, and the attribute value or a child function. convertToFormulaPojo rebuilds the
 * list from the map in the order @name, "(", dimension, ",", members, ",", attribute, ",", value,
 * ")". It also records where the member tokens end and which token holds the attribute, so that
 * the reading side does not have to work them out from positions. The two methods must agree on
 * the map keys and the token layout.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ABFunctionConvert implements IFunctionConvert {

    /**
     * Builds the RuleFunction from a token list. The dimension is expected at index 2 and member
     * tokens from index 4. The attribute and its value are taken counting back from the end of the
     * list.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

        // 函数对象、函数key、函数展示名称
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        // 设置allVals
        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // 维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        // Index 2 follows the @name token at 0 and the opening bracket at 1. The dimension number
        // read here is also used below for every member and view lookup.
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);
        // A child function in the member slot is converted recursively and stored as JSON. The
        // "childIsFun" flag tells convertToFormulaPojo to parse that JSON instead of Base64 member
        // conditions.
        if (functionFormulaPojo.getChildFormulaPojo() != null) { // 成员：是子函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put("dimmemberrange", SerializationUtils.toJsonString(childFun));

        } else {
            // 成员：非子函数
            List<MemberCondition> memberConditionList = new ArrayList<>();
            // The default end of the member range is size-3. In a list such as
            // @,(,dim,",",m1,m2,",",attr,",",val,")" of size 11, the loop covers indexes 4 to 7.
            // That range also holds the comma and attribute tokens, but the "member" type check
            // skips them.
            int dimMemberRangeIndex = subFormulaPojoList.size() - 3;
            // 成员条件上一次的结束点（如果是新旧混合的，则要以新的为准）
            if (functionFormulaPojo.getDimMemberRangeIndex() != null) {
                // The end index recorded by convertToFormulaPojo takes precedence, so the member
                // range stops exactly where the member tokens stopped.
                dimMemberRangeIndex = functionFormulaPojo.getDimMemberRangeIndex();
            }
            for (int i = 4; i < dimMemberRangeIndex; i++) {
                FormulaPojo formulaPojo = subFormulaPojoList.get(i);
                if ("member".equals(formulaPojo.getTypeString())) {
                    String memberAndRange = formulaPojo.getNumberString();
                    // The token number is memberNumber.rangeNumber, split at the last dot so
                    // member numbers that contain dots stay whole. For example, "A.B.x" gives
                    // member "A.B" and range number "x".
                    int lastIndexOfInt = memberAndRange.lastIndexOf(".");
                    String rangeNumber = memberAndRange.substring(lastIndexOfInt + 1);
                    RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
                    String viewNumberString = formulaPojo.getViewNumberString();
                    // Each member token resolves its own view from its view number before the
                    // member is looked up in that view.
                    Long viewIdByNumber = RuleUtils.getViewIdByNumber(modelCacheHelper, dimNumber, viewNumberString);
                    Member member = modelCacheHelper.getMember(dimNumber, viewIdByNumber, memberAndRange.substring(0, lastIndexOfInt));
                    MemberCondition memberCondition = new MemberCondition();
                    memberCondition.setId(IDUtils.toString(member.getId()));
                    memberCondition.setName(member.getName());
                    memberCondition.setNumber(member.getNumber());
                    memberCondition.setViewId(IDUtils.toString(viewIdByNumber));
                    // The range is stored as the enum index in text form. The remove flag is
                    // copied so the member can be shown as excluded again.
                    memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
                    memberCondition.setRemoveBoolean(formulaPojo.getRemoveBoolean());
                    memberConditionList.add(memberCondition);
                }
            }
            // The list is stored Base64-serialized even when empty. convertToFormulaPojo
            // deserializes it from the same key.
            allValues.put("dimmemberrange", SerializationUtils.serializeToBase64(memberConditionList));
            // The view of the first condition becomes the function-level view. It is written only
            // when at least one member token was found.
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                String viewId = memberConditionList.get(0).getViewId();
                allValues.put("allvals_view_id", viewId);
                allValues.put("allvals_view_number",
                        RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId)));
            }
        }

        // 属性值
        FormulaPojo attribute = functionFormulaPojo.getAttributePojo();
        // The attribute token recorded by convertToFormulaPojo is preferred. Otherwise it is taken
        // at size-4, e.g. index 7 in a list of 11.
        if (attribute == null) {
            attribute = subFormulaPojoList.get(subFormulaPojoList.size() - 4);
        }
        allValues.put("attribute", attribute.getNumberString());

        // A child function in the value slot is converted recursively and stored as JSON under the
        // attribute-value key, flagged with "childIsFunByAttributeVal".
        if (functionFormulaPojo.getChildFormulaPojoByAttributeVal() != null) {
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojoByAttributeVal();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFunByAttributeVal", "true");
            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childFun));
        } else {
            // A plain value is the token just before the closing bracket.
            FormulaPojo attributeVal = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), attributeVal.getNumberString());
        }

        return ruleFunction;
    }

    /**
     * Rebuilds the editor tokens from allValues, the inverse of convertToFunction. Each call gets
     * a new uuid and is marked as a new-style function.
     */
    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {

        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        // 函数函数类型-基本函数
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        // @函数
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        // The leading "@name" token opens the function edit page through its callback.
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        // (
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        // 第一个函数参数数据-维度选择
        Map<String, Object> allValues = ruleFunction.getAllValues();
        // The dimension must exist in the model cache, because its name, id and number fill the
        // dimension token.
        String dimNumber = (String) allValues.get("dimensionlist");
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber()); // TODO 展示编码
        subFormulaPojoList.add(dimensionFormulaPojo);

        // ,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // Only the presence of the flag is checked, not its value.
        if (allValues.containsKey("childIsFun")) { //是函数
            String funStr = (String) allValues.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            // The child's tokens are spliced inline, and the child pojo is kept so that
            // convertToFunction can rebuild the child directly.
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());

        } else {// 第二个函数数据-取值范围
            // Conditions with removeBoolean TRUE form the excluded group. A null or false flag
            // counts as a normal member.
            LambdaUtils.run(() -> {
                String memberNumber = (String) allValues.get("dimmemberrange");
                List<MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(memberNumber);

                // 区分成员条件
                Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
                List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
                subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, normalMemberConditionList));
                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();//排除成员集合
                if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                    // This return only leaves the lambda, so the code after it keeps running.
                    return;
                }
                // Excluded members are appended as ", remove-token ( ... )" after the normal ones.
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
                subFormulaPojoList.add(RuleJsUtils.getRemoveFormulaPojo());
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
                subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, removeMemberConditionList));
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
            });

        }
        // Records how many tokens precede the comma that closes the member argument.
        // convertToFunction uses it as the member loop bound.
        functionFormulaPojo.setDimMemberRangeIndex(subFormulaPojoList.size());
        // ,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        // The property cache is keyed by the model id. The attribute must be found in it, because
        // its name and number are used below.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        String attribute = (String) allValues.get("attribute");
        CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
        // 第三个函数数据-取值属性
        List<FormulaPojo> propertyTextFormulaPojoList = RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber(), property.getNumber());
        subFormulaPojoList.addAll(propertyTextFormulaPojoList);
        // The first property token is saved as the attribute token, so convertToFunction can read
        // it without relying on its position.
        functionFormulaPojo.setAttributePojo(propertyTextFormulaPojoList.get(0));

        // 第四个函数数据-属性值
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // This mirrors the member-slot branch, using the attribute-value key and its own flag.
        if (allValues.containsKey("childIsFunByAttributeVal")) {//是函数
            String funStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojoByAttributeVal(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String attributeval = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeval);
            // When the stored value no longer exists in the property cache, the stored value
            // number is shown and kept as the value token.
            if (propertyValue != null) {
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(propertyValue.getName(), propertyValue.getNumber(), property.getNumber()));
            } else {
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(attributeval, attributeval, property.getNumber()));
            }
        }

        // 最后一个括号
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        // The returned pojo carries the token list together with the child, attribute and
        // range-index links that convertToFunction reads.
        return functionFormulaPojo;
    }
}
