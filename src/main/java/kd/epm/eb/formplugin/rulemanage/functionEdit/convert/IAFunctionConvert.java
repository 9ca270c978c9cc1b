/*
 * Converts between the editor's tokens for a function whose arguments are a dimension, a member
 * property and a property value, and a stored rule function. convertToFunction saves the
 * dimension, property and value numbers into the function's map. convertToFormulaPojo reads them
 * back, resolves display names through the model cache and the model's member property cache, and
 * rebuilds the tokens between brackets and commas.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * 与属性相关的函数转换
 */
public class IAFunctionConvert implements IFunctionConvert {
	

	public IAFunctionConvert() {
		super();
	}

	/**
	 * The dimension is read at index 2, but the property and value are counted from the end, past
	 * the closing bracket and the comma before the value. With eight tokens (name, open,
	 * dimension, comma, property, comma, value, close), size minus 4 gives index 4 and size minus
	 * 2 gives index 6.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
		
		// 填充String
		// 获取一个HashMap来保存所有RuleFunction的String
		Map<String, Object> allValues = new HashMap<>(16);
		ruleFunction.setAllVals(allValues);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);
		
		FormulaPojo attribute = subFormulaPojoList.get(subFormulaPojoList.size() - 4);
		allValues.put(FunctionItemEnum.ATTRIBUTE.getKey(), attribute.getNumberString());
		
		FormulaPojo attributeVal = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
		allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), attributeVal.getNumberString());
		
		return ruleFunction;
	}

	/**
	 * Rebuilds the tokens with a new uuid on each call. Names come from the caches, so only the
	 * numbers stored in the map pass between the two methods.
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
	
		// 第一步：维度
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
		
		// 第二步：属性
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
		String attribute = (String) allValues.get(FunctionItemEnum.ATTRIBUTE.getKey());
		CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
		List<FormulaPojo> propertyTextFormulaPojoList = RuleJsUtils.getTextFormulaPojoList(property.getName(), property.getNumber(),property.getNumber());
		subFormulaPojoList.addAll(propertyTextFormulaPojoList);
	
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
	
		// 第三步：属性值
		String attributeVal = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
		// The value is looked up under the same dimension and property. Both branches pass the
		// property number as the third argument, so the value token is always tied to its
		// property.
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
		
		// When the value is not found, the stored value number is shown and kept as the value token.
		if(propertyValue != null){
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(propertyValue.getName(), propertyValue.getNumber(), property.getNumber()));
		} else {
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(attributeVal, attributeVal, property.getNumber()));
		}
	
		// The closing bracket comes right after the value token, which is why convertToFunction
		// finds the value at size minus 2 and the property at size minus 4.
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}
}
