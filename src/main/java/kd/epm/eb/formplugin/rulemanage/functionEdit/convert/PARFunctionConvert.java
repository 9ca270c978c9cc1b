/*
 * Converts a parent-style rule function between the editor's token form and a RuleFunction. It
 * uses literal map keys: "dimensionlist" for the dimension, "dimmember" for either a member number
 * or a nested child function's JSON, and "allvals_view_id" / "allvals_view_number" for the
 * member's view. convertToFunction reads the dimension at sub-token index 2 and the member at
 * index 4. convertToFormulaPojo resolves the member again through the model cache to rebuild its
 * token.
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

public class PARFunctionConvert implements IFunctionConvert {

	/**
	 * 将公式模型转换为函数模型
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction((functionFormulaPojo.getToolEnumKeyString() ));
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();
		ruleFunction.setAllVals(allValues);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

		// 取出维度
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		// These keys are plain strings here rather than FunctionItemEnum keys, so the reverse
		// method must use the same literals.
		allValues.put("dimensionlist", dimNumber);
		// 取出成员
		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);

		// When nested, "dimmember" holds the child function's JSON instead of a member number, and
		// "childIsFun" marks which meaning applies.
		if(functionFormulaPojo.getChildFormulaPojo()!=null){
			//如果有嵌套
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,childFormulaPojo);
			allValues.put("childIsFun","true");
			allValues.put("dimmember",SerializationUtils.toJsonString(childFun));
		}else {
			// The member number is stored as it appears on the token, with no range suffix
			// stripped, unlike the list converter.
			String memberNumber = memberFormulaPojo.getNumberString();
			allValues.put("dimmember", memberNumber);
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
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setNewFun(true);
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		// 函数
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);
		// 左括号
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
		// 维度
		Map<String, Object> allValues = ruleFunction.getAllValues();
		String dimNumber = (String)allValues.get("dimensionlist");
		// The dimension must exist in the model cache; a null result fails at getName.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		
		if(allValues.containsKey("childIsFun")){
			//如果有嵌套
			String funStr = (String)allValues.get("dimmember");
			RuleFunction childFun = (RuleFunction) RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			// The child's tokens are inlined, and the child pojo is kept on the parent so a later
			// convertToFunction can detect the nesting.
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		}else {
			// 成员
			String memberNumber = (String)allValues.get("dimmember");
			String viewIdStr = (String)allValues.get("allvals_view_id");
			// The member is looked up in the stored view, so the same number can resolve
			// differently under another view.
			Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			memberFormulaPojo.setViewIdString(viewIdStr);
			// The view number is derived again from the id; the stored "allvals_view_number" is
			// not read here.
			memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper,dimNumber,IDUtils.toLong(viewIdStr)));
			// If the member is no longer found, the token is still added with its type and view
			// but without an id, name or number.
			if (member != null) {
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				memberFormulaPojo.setValueString(member.getName());
				memberFormulaPojo.setNumberString(member.getNumber());
				memberFormulaPojo.setShowNumberString(member.getShowNumber());
			}
			memberFormulaPojo.setTypeString("member");
			subFormulaPojoList.add(memberFormulaPojo);
		}

		// 右括号
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}
}
