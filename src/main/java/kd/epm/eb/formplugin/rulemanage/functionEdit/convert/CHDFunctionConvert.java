/*
 * Converts a rule function whose arguments are one dimension followed by either a nested function
 * or a list of members, in both directions, between the rule editor's flat token list
 * (FormulaPojo) and a RuleFunction whose settings live in a string-keyed map. convertToFormulaPojo
 * lays the tokens out as function name, opening bracket, dimension, comma, argument, closing
 * bracket. convertToFunction reads them back by those fixed positions. Both sides share the map
 * keys "dimensionlist", "dimmember", "childIsFun", "allvals_view_id" and "allvals_view_number", so
 * a key renamed on one side must be renamed on the other.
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

/**
 * HD函数转换器
 *
 */
public class CHDFunctionConvert implements IFunctionConvert {


	/**
	 * Reads by position: index 2 is taken as the dimension and arguments are scanned from index 4.
	 * This holds only while the opening bracket and the comma each take one token, as in the list
	 * convertToFormulaPojo builds.
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		//所有变量
		Map<String, Object> allValues = new HashMap<>();
		ruleFunction.setAllVals(allValues);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
		//第三个是维度list
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		String dimNumber = dimensionFormulaPojo.getNumberString();
		// Only the dimension number is kept; convertToFormulaPojo fetches its name and id again
		// from the model cache.
		allValues.put("dimensionlist", dimNumber);

		//是否有子函数，有则序列化子函数，否则记录成员编码
		if (functionFormulaPojo.getChildFormulaPojo() != null){
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,childFormulaPojo);
			// With a nested function, "dimmember" holds that function as JSON instead of member
			// numbers. Reading back only checks that "childIsFun" is present, not its value.
			allValues.put("childIsFun","true");
			allValues.put("dimmember", SerializationUtils.toJsonString(childFun));

		}else {

			//else里面是多个成员
			StringBuilder memberNumber = new StringBuilder();
			// The type check skips text tokens between members, such as commas. Members A and B
			// give "A,B," and the trailing comma is then cut to "A,B". At least one member token
			// is needed, since with none the buffer is empty and setLength(-1) throws.
			for (int i = 4; i < subFormulaPojoList.size(); i++){
				FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
				if ("member".equals(memberFormulaPojo.getTypeString())){
					memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
					//每一个都设置一遍
					allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString() );
					// Each member overwrites the view, so the last member's view wins; reading
					// back resolves every member number in this one view.
					allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
				}
			}
			//去掉结尾逗号
			memberNumber.setLength(memberNumber.length() - 1);
			allValues.put("dimmember", memberNumber.toString());

		}


		return ruleFunction;
	}

	/**
	 * Rebuilds the editor tokens from the stored map. The dimension named by "dimensionlist" must
	 * exist in the model cache, as its name and id are read with no null check.
	 */
	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		//函数的FormulaPojo - F1
		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setNewFun(true);
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

		//函数的所有子公式
		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

		//不可拆分 - HD 函数名
		FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
		indivisibleFormulaPojo.setTypeString("indivisible");
		indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
		indivisibleFormulaPojo.setValueString("@" + functionName);
		subFormulaPojoList.add(indivisibleFormulaPojo);

		//文本 - (
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

		Map<String, Object> allValues = ruleFunction.getAllValues();
		String dimNumber = (String)allValues.get("dimensionlist");
		Dimension dimension = modelCacheHelper.getDimension(dimNumber);

		//不可拆分 - 维度
		FormulaPojo dimensionFormulaPojo = new FormulaPojo();
		dimensionFormulaPojo.setTypeString("indivisible");
		dimensionFormulaPojo.setValueString(dimension.getName());
		dimensionFormulaPojo.setIdString(dimension.getId().toString());
		dimensionFormulaPojo.setNumberString(dimension.getNumber());
		dimensionFormulaPojo.setShowNumberString(dimension.getNumber());
		subFormulaPojoList.add(dimensionFormulaPojo);

		//文本 - ,
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		//判断是否含有子函数
		if (allValues.containsKey("childIsFun")){
			//如果含有子函数的话
			String funStr = (String)allValues.get("dimmember");
			RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper,childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			// The nested function's tokens are spliced into this list right after the comma, while
			// the nested pojo itself is also kept as the child.
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());

		}else {

			String memberNumbers = (String)allValues.get("dimmember");
			String viewIdStr = (String)allValues.get("allvals_view_id");
			Long viewId = IDUtils.toLong(viewIdStr);
			String[] memberNumberList = memberNumbers.split(",");
			for (String memberNumber : memberNumberList){

				// A number not found in the view still yields a member token carrying only the
				// view and a fresh UUID, so it stays in the editor instead of being dropped.
				Member member = modelCacheHelper.getMember(dimNumber,viewId,memberNumber);
				//成员的FormulaPojo - M1
				FormulaPojo memberFormulaPojo = new FormulaPojo();
				memberFormulaPojo.setViewIdString(viewIdStr);
				memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));
				memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
				// 成员存在时填充成员信息
				if (member != null) {
					memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
					memberFormulaPojo.setValueString(member.getName());
					memberFormulaPojo.setNumberString(member.getNumber());
					memberFormulaPojo.setShowNumberString(member.getShowNumber());
				}
				memberFormulaPojo.setTypeString("member");
				// Each member is followed by a comma. The removal after the loop drops the last of
				// them, which assumes the comma text is a single token.
				subFormulaPojoList.add(memberFormulaPojo);


				//文本 - ,
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
			}
			//去掉最后一个逗号
			subFormulaPojoList.remove(subFormulaPojoList.size() -1);

		}


		//文本 - )
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

}
