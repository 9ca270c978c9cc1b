/*
 * Converts a GNAME rule function, which takes a dimension and a member of that dimension. It moves
 * the function between the editor's FormulaPojo token list and a RuleFunction value map keyed by
 * FunctionItemEnum entries. convertToFormulaPojo emits '@name', '(', the dimension token, ',', the
 * member token or a nested function's tokens, and ')'. convertToFunction reads the dimension at
 * index 2 and the member at index 4, or converts the child pojo when one is set, so both methods
 * rely on this fixed layout. A member's view id and view number travel with it so the member can
 * be resolved in the same view.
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
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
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
 * gname函数
 */
public class GNAMEFunctionConvert implements IFunctionConvert {


    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        //维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        // Index 2 is the dimension token, after the '@name' token and the '(' text written by
        // convertToFormulaPojo.
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);

        FormulaPojo memberFormulaPojo;
        // Index 4 comes after the ',' at index 3. It is read only in the non-child branch, because
        // with a child the child's tokens occupy this position.
        memberFormulaPojo = subFormulaPojoList.get(4);

        // A child pojo means the member was given as a nested function. It is converted
        // recursively and stored as JSON under the member key with childIsFun set, instead of a
        // member number and view.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childFun));
        } else {
            String memberNumber = memberFormulaPojo.getNumberString();
            allValues.put(FunctionItemEnum.DIMEMBER.getKey(), memberNumber);
            // The view id is what convertToFormulaPojo uses to find the member in the same view.
            // The view number is not read back there; it is recomputed from the id.
            allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
            allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        }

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
        //  函数
        indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");//不支持删除和修改
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");// 修改回调方法名
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllValues();
        //  维度
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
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

        // 成员
        FormulaPojo memberFormulaPojo;
        // 子函数
        if (allValues.containsKey("childIsFun")) {
            // Only the presence of childIsFun is checked, not its value. The member key then holds
            // a serialized RuleFunction, which is rebuilt, converted recursively and spliced
            // inline, and the pojo is kept as the child for the reverse conversion.
            String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
            String viewIdStr = (String) allValues.get("allvals_view_id");
            // The stored view id selects the view for the member lookup, and the view number is
            // derived again from that id. A member that is not found still yields a member token
            // carrying only its id, view and type.
            Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
            memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(viewIdStr);
            memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
            if (member != null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setValueString(member.getName());
                memberFormulaPojo.setNumberString(member.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber());
            }
            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
        }

        // The closing ')' follows the member directly. With a plain member and single-entry text
        // tokens, the list has six entries, indices 0 to 5.
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }


}
