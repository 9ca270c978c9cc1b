/*
 * Converts between the editor's token form of a function whose arguments are a dimension and a
 * member, and a stored rule function, in both directions. convertToFunction reads tokens at fixed
 * positions into a string map on the rule function. convertToFormulaPojo reads that map back,
 * resolves names through the model cache and rebuilds the token list. The member argument may
 * instead be a nested function, which is converted recursively and kept as JSON in the map. Both
 * methods must use the same map keys.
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
 * 维度与成员（或嵌套函数）参数的函数转换
 */
public class GNUMFunctionConvert implements IFunctionConvert {

	public GNUMFunctionConvert() {
		super();
	}


	/**
	 * Takes the rule function from the factory by the tool enum key, then fills a new map of
	 * argument strings. Index 2 is the dimension and index 4 the member: name, open bracket,
	 * dimension, comma, member, which holds when each separator is a single token. Index 4 is read
	 * even when a nested function is present, so the list needs at least five tokens.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		// 填充String
		// 获取一个HashMap来保存所有RuleFunction的String
		Map<String, Object> allValues = new HashMap<>();
		ruleFunction.setAllVals(allValues);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);

		FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
		// A nested function takes the member's place. It is converted through RuleJsUtils and
		// serialized to JSON under the member key. The childIsFun marker tells the reverse step to
		// parse it, and no view fields are stored for it.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
			allValues.put("childIsFun", "true");
			allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childFun));
		} else {
			// A plain member keeps its number and the view id and view number it was picked in;
			// the reverse step finds it by dimension, view id and number.
			String memberNumber = memberFormulaPojo.getNumberString();
			allValues.put(FunctionItemEnum.DIMEMBER.getKey(), memberNumber);
			allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
			allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
		}

		return ruleFunction;

	}

	/**
	 * Rebuilds the tokens with a new uuid on each call, so token ids differ after a round trip.
	 * Dimension and member names come from the model cache, not from the map.
	 */
	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		// 函数公式解析
		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setNewFun(true);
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

		// 维度

		String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// 包含嵌套函数
		if (allValues.containsKey("childIsFun")) {
			String funStr = (String)allValues.get(FunctionItemEnum.DIMEMBER.getKey());
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		}else {
			// 主成员
			String memberNumber = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
			String viewIdStr = (String) allValues.get("allvals_view_id");
			// The view id is parsed with IDUtils.toLong for both the lookup and the recomputed
			// view number, so the stored allvals_view_number is not read here.
			Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			memberFormulaPojo.setViewIdString(viewIdStr);
			memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
			// A member that is not found still yields a member token with only its uuid and view
			// fields set.
			if (member != null){ // 不能设置null
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				memberFormulaPojo.setValueString(member.getName());
				memberFormulaPojo.setNumberString(member.getNumber());
				memberFormulaPojo.setShowNumberString(member.getShowNumber());
			}
			memberFormulaPojo.setTypeString("member");
			subFormulaPojoList.add(memberFormulaPojo);
		}

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

}
