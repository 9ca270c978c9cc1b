/*
 * Converts between editor tokens for a function with a dimension and a member argument, and a
 * stored rule function. convertToFunction copies the dimension number, member number and view
 * fields from fixed token positions into the function's map under literal keys.
 * convertToFormulaPojo reads those keys, looks up the dimension and member in the model cache and
 * rebuilds the token list. Both methods must use the same literal keys, or the reverse step reads
 * null.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * 与维度成员相关的函数转换
 */
public class ICFunctionConvert implements IFunctionConvert{

    

    /**
     * Token positions are fixed: index 2 is the dimension and index 4 the member, matching the
     * list built below when each bracket or comma is one token. A list shorter than five tokens
     * throws on get. Index 4 is always read as a plain member.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
    	
    	RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        
        //填充String
        // 获取一个HashMap来保存所有RuleFunction的String
        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);
        
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);
        
        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        String memberNumber = memberFormulaPojo.getNumberString();
        allValues.put("dimmember", memberNumber);
        // Only the view id is used by the reverse step for lookup; the view number is stored, but
        // it is recomputed there rather than read.
        allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
        allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        
    	
        return ruleFunction;
    }


	/**
	 * Rebuilds the tokens with a new uuid on each call. The newFun flag is left unset on the
	 * function token.
	 */
	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		// 函数公式解析
		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		// 获取map
		Map<String, Object> allValues = ruleFunction.getAllValues();

		// 第一步：维度
		String dimNumber = (String) allValues.get("dimensionlist");
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		// 第二步：成员
		String memberNumber = (String) allValues.get("dimmember");
		String viewIdStr = (String) allValues.get("allvals_view_id");
        // The stored view id is parsed to a long for both the member lookup and the view number
        // lookup. A member that is not found still yields a member token with only its uuid and
        // view fields set.
        Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
        FormulaPojo memberFormulaPojo = new FormulaPojo();
        memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
        memberFormulaPojo.setViewIdString(viewIdStr);
        memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
		if (member != null){ // 不能设置null
			memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
			memberFormulaPojo.setValueString(member.getName());
			memberFormulaPojo.setNumberString(member.getNumber());
			memberFormulaPojo.setShowNumberString(member.getShowNumber());
		}
        memberFormulaPojo.setTypeString("member");
        subFormulaPojoList.add(memberFormulaPojo);
		// The closing bracket follows the member directly, giving the name, open, dimension,
		// comma, member, close layout that convertToFunction indexes into.
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}
}
