/*
 * Converts between a rule function that takes one dimension and a comma-separated list of its
 * members, and the flat token list the formula editor shows. convertToFunction reads the tokens by
 * position into a key/value map on a RuleFunction: the dimension at index 2 and the members from
 * index 4. convertToFormulaPojo rebuilds the same token layout from that map, using the model
 * cache for names. A nested function can take the place of the members; both directions convert it
 * recursively through RuleJsUtils and keep it as JSON. Both methods rely on the map keys
 * dimensionlist, dimmember, childIsFun and the allvals_view entries.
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

public class REFunctionConvert implements IFunctionConvert {

    /**
     * Needs at least three tokens, and when there is no nested function it also needs at least one
     * member token from index 4 on.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        // Index 2 matches the layout convertToFormulaPojo builds: function token, "(", dimension,
        // then "," and the arguments.
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);

        // A child function replaces the member list. It is converted to a RuleFunction recursively
        // and stored as JSON, and childIsFun marks that dimmember must be parsed back as a
        // function rather than as member numbers.
        if (functionFormulaPojo.getChildFormulaPojo() != null) {  //嵌套函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

            allValues.put("childIsFun", "true");
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        } else {
            StringBuilder memberNumber = new StringBuilder();
            // Only tokens of type member are kept, so the comma text tokens between them are
            // skipped. The view id and number are overwritten for each member, so the last
            // member's view is the one stored.
            for (int i = 4; i < subFormulaPojoList.size(); i++) {
                FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                if ("member".equals(memberFormulaPojo.getTypeString())) {
                    memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
                    allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
                    allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
                }
            }
            // Drops the trailing comma, so members A and B give "A,B," and then "A,B". With no
            // member token the builder is empty, and setLength(-1) throws
            // StringIndexOutOfBoundsException.
            memberNumber.setLength(memberNumber.length() - 1);
            allValues.put("dimmember", memberNumber.toString());
        }

        return ruleFunction;
    }

    /**
     * Rebuilds editor tokens from the stored map. The dimension named by dimensionlist must exist
     * in the model cache, since its name and id are read without a null check.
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

        // Only the presence of childIsFun is checked; its value is not read.
        if (allValues.containsKey("childIsFun")) {  //嵌套函数
            String funStr = (String) allValues.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);

            // The child's own tokens are spliced inline after the dimension's comma. The child is
            // also set as childFormulaPojo, which convertToFunction checks to detect nesting.
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {
            String memberNumbers = (String) allValues.get("dimmember");
            String viewIdStr = (String) allValues.get("allvals_view_id");
            // dimmember holds the comma-joined numbers written by convertToFunction. For example,
            // "A,B" gives two member tokens, both resolved in the one stored view.
            String[] memberNumberList = memberNumbers.split(",");
            //5 可能有多个
            for (String memberNumber : memberNumberList) {
                Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
                FormulaPojo memberFormulaPojo = new FormulaPojo();
                memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
                memberFormulaPojo.setViewIdString(viewIdStr);
                memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
                // A member missing from the cache still yields a token, but it holds only its
                // uuid, view fields and type.
                if (member != null) {
                    memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                    memberFormulaPojo.setValueString(member.getName());
                    memberFormulaPojo.setNumberString(member.getNumber());
                    memberFormulaPojo.setShowNumberString(member.getShowNumber());
                }
                memberFormulaPojo.setTypeString("member");
                subFormulaPojoList.add(memberFormulaPojo);
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            // Removes the final list item so the tokens do not end with the comma added after the
            // last member.
            subFormulaPojoList.remove(subFormulaPojoList.size() - 1);
        }

        //6
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }
}
