/*
 * Converts a member-style rule function between the editor's token form and a RuleFunction.
 * Sub-token index 2 holds the dimension and index 4 holds the single argument. convertToFunction
 * stores that argument as literal text under FIXSTRING, as a member serialized to JSON under
 * DIMGROUP, or, when a child function is nested, as the child's JSON under STRINGFUN together with
 * "childIsFun". convertToFormulaPojo rebuilds the tokens by walking MemberFunctionParamEnum in
 * declaration order and writing only the first parameter whose member key has a value.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class MEMFunctionConvert implements IFunctionConvert {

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
		// This dimension number is also used by the main-dimension member conversion in the
		// reverse direction.
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);

		// Index 4 is read before the nested check, so the token list must hold at least five
		// entries even when a child function is present.
		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
		if(functionFormulaPojo.getChildFormulaPojo()!=null){
			//如果有嵌套
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,childFormulaPojo);
			allValues.put("childIsFun","true");
			allValues.put(FunctionItemEnum.STRINGFUN.getKey(),SerializationUtils.toJsonString(childFun));

		}else {
			// A text token keeps its raw value string; any other token type is treated as a member
			// of the main dimension.
			if(memberFormulaPojo.getTypeString().equals("text")) {
				allValues.put(FunctionItemEnum.FIXSTRING.getKey(), memberFormulaPojo.getValueString());
			} else {
				FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper, memberFormulaPojo);

				// The member is kept as JSON so that convertToFormulaPojo can read it back with
				// JsonUtils.readValue.
				allValues.put(FunctionItemEnum.DIMGROUP.getKey(), JsonUtils.getJsonString(accountMemberPojo));
			}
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
		String dimNumber = (String)allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The dimension must exist in the model cache; a null result fails at getName.
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(
				","));

		// 只处理第一个有值的参数
		for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
			Object obj = allValues.get(memberFunctionParamEnum.getMemberKey());
			if(obj == null){
				continue;
			}
			// The branch is chosen by getKey, but the member JSON is always read from the DIMGROUP
			// key of FunctionItemEnum.
			if(memberFunctionParamEnum.getKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getKey())){
				String account = (String)allValues.get(FunctionItemEnum.DIMGROUP.getKey());
				FormulaMemberPojo accountMemberPojo = (FormulaMemberPojo) JsonUtils.readValue(account, FormulaMemberPojo.class);
				FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper, accountMemberPojo);
				// Unlike the function token, which keeps "showFunctionEditPage", the member token
				// carries no callback.
				accountFormulaPojo.setCallbackMethodNameString(null);
				subFormulaPojoList.add(accountFormulaPojo);
			}else if(MemberFunctionParamEnum.BTN_STRINGFUN.getKey().equals(memberFunctionParamEnum.getKey())){
				//递归处理子函数
				String funStr = (String)allValues.get(FunctionItemEnum.STRINGFUN.getKey());
				RuleFunction childFun = (RuleFunction) RuleFunctionFactory.fromJsonString(funStr);
				FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
				functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
				// The child's tokens are inlined after the dimension, and the child pojo is kept
				// so the nesting survives a round trip.
				subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
			}else {
				// 其他情况下
				FormulaPojo taxrateFormulaPojo = new FormulaPojo();
				taxrateFormulaPojo.setTypeString("text");
				// The fallback branch expects FIXSTRING to be set; if it is null, toString throws.
				Object fixString = allValues.get(FunctionItemEnum.FIXSTRING.getKey());
				taxrateFormulaPojo.setValueString(fixString.toString());

				subFormulaPojoList.add(taxrateFormulaPojo);
			}

			// Stopping after the first match ensures the function gets exactly one argument.
			break;
		}

		// 右括号
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}
}
