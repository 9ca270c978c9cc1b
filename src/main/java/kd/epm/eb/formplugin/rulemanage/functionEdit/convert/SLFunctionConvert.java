/*
 * Converts between a rule function that takes one dimension and a single member of it, and the
 * flat token list the formula editor shows. convertToFunction reads the dimension at index 2 and
 * the member at index 4 into a key/value map on a RuleFunction. convertToFormulaPojo rebuilds the
 * layout function, "(", dimension, ",", member, ")" from that map, with names taken from the model
 * cache. A nested function may replace the member; it is converted recursively through RuleJsUtils
 * and stored as JSON. Both methods rely on the map keys dimensionlist, dimmember, childIsFun and
 * the allvals_view entries.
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
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class SLFunctionConvert implements IFunctionConvert {

    /**
     * Reads the tokens by position, so the list must hold at least five items, even when a nested
     * function replaces the member.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);

        // Fetched before the branch, so get(4) runs in the nested case too, where the token is not
        // used.
        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        // The child is converted to a RuleFunction recursively and kept as JSON under dimmember.
        // childIsFun tells convertToFormulaPojo to parse it back rather than look up a member.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {  //嵌套函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

            allValues.put("childIsFun", "true");
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        } else {
            // Only the member's number and its view id and number are stored. The name and id are
            // looked up again from the cache when the tokens are rebuilt.
            String memberNumber = memberFormulaPojo.getNumberString();
            allValues.put("dimmember", memberNumber);
            allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
            allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        }

        return ruleFunction;
    }

    /**
     * Rebuilds tokens from the map. The dimension named by dimensionlist must exist in the model
     * cache, since its fields are read without a null check.
     */
    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {

        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        //1
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        // The leading token shows @ plus the function name, and its callback opens the function
        // edit page.
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        //2
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllValues();
        //3
        String dimNumber = (String) allValues.get("dimensionlist");
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
        subFormulaPojoList.add(dimensionFormulaPojo);
        //4
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // Only the presence of the key matters, not its value.
        if (allValues.containsKey("childIsFun")) {  //嵌套函数
            String funStr = (String) allValues.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);

            // Child tokens go inline after the dimension's comma. The child is also set as
            // childFormulaPojo, which convertToFunction checks to detect nesting.
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String memberNumber = (String) allValues.get("dimmember");
            String viewIdStr = (String) allValues.get("allvals_view_id");
            // The member is resolved by dimension, stored view id and number, all as written by
            // convertToFunction.
            Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
            //5
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(viewIdStr);
            memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
            // If the member is not found, the token keeps only its uuid, view fields and type, so
            // it has no number or name to show.
            if (member != null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setValueString(member.getName());
                memberFormulaPojo.setNumberString(member.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber());
            }

            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
        }

        //6
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

        return functionFormulaPojo;
    }
}
