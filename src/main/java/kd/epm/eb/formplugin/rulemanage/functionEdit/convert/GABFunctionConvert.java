/*
 * Converts a GAB rule function, which takes a dimension, a member of that dimension and a member
 * property. It moves the function between the editor's FormulaPojo token list and a RuleFunction
 * value map. convertToFormulaPojo emits '@name', '(', the dimension, ',', the member or a nested
 * function's tokens, ',', the property and ')'. convertToFunction reads the dimension and member
 * back by fixed positions and the property from the second-to-last entry, so both methods depend
 * on this layout. The view id stored with a member lets it be resolved again in the same view.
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
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

/**
 * gab函数
 */
public class GABFunctionConvert implements IFunctionConvert {


    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {


        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>(16);
        ruleFunction.setAllVals(allValues);
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        //维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        // Index 2 is the dimension token, after '@name' at 0 and '(' at 1. Its number names the
        // dimension used for both the member and the property.
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);

        FormulaPojo memberFormulaPojo;
        // Index 4 follows the ',' at 3. It is read only when there is no child pojo; with a child,
        // the child's tokens start here instead.
        memberFormulaPojo = subFormulaPojoList.get(4);

        // A child pojo means the member was given as a nested function. It is converted
        // recursively and stored as JSON under dimmember with childIsFun set, in place of a member
        // number and view.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        } else {
            String memberNumber = memberFormulaPojo.getNumberString();
            allValues.put("dimmember", memberNumber);
            // The view id is what convertToFormulaPojo later uses to look the member up in the
            // same view. The stored view number is not read back there; it is recomputed from the
            // id.
            allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
            allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        }

        // 取值.
        memberFormulaPojo = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
        // The property is the second-to-last entry, just before ')', however many tokens the
        // member part takes. For example, with a plain member the list has 8 entries and index 6
        // is the property.
        allValues.put("attribute", memberFormulaPojo.getNumberString());

        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        // Each call generates a new id for the function pojo and marks it as a new function.
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);

        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        FormulaPojo indivisibleFormulaPojo;
        // gab 函数
        indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");//不支持删除和修改
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");// 修改回调方法名
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
        Map<String, Object> allValues = ruleFunction.getAllValues();
        //  维度
        String dimNumber = (String) allValues.get("dimensionlist");
        // The dimension is resolved from the model cache, and its name, id and number fill the
        // token that convertToFunction reads back at index 2.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
        FormulaPojo memberFormulaPojo;
        // 子函数
        if (allValues.containsKey("childIsFun")) {
            // Only the presence of childIsFun is checked, not its value. In that case dimmember
            // holds a serialized RuleFunction, which is rebuilt, converted recursively and spliced
            // inline, and the pojo is kept as the child for the reverse conversion.
            String funStr = (String) allValues.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String memberNumber = (String) allValues.get("dimmember");
            String viewIdStr = (String) allValues.get("allvals_view_id");
            // The stored view id selects the view for the member lookup, and the view number is
            // derived again from that id. A member that is not found still yields a member token
            // carrying only its id, view and type.
            Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
            memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(viewIdStr);
            memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper,dimNumber, IDUtils.toLong(viewIdStr)));
            if (member != null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setValueString(member.getName());
                memberFormulaPojo.setNumberString(member.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber());
            }
            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
        }

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // 取值
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        // The attribute number is resolved against the model's member property cache for this
        // dimension. The property's name is shown, and its number is what convertToFunction reads
        // back from the second-to-last entry.
        String attribute = (String) allValues.get("attribute");
        CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber(), property.getNumber()));


        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));


        return functionFormulaPojo;
    }


}
