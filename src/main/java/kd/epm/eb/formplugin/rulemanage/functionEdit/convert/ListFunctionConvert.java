/*
 * Converts a list-style rule function between the editor's token form and a RuleFunction whose
 * allVals map carries the settings. convertToFunction reads the dimension from sub-token index 2,
 * the slot convertToFormulaPojo fills after the function token and "(" text. It then stores either
 * a nested child function as JSON or a Base64-serialized list of member conditions built from
 * every "member" token. convertToFormulaPojo reverses this, writing kept members first and removed
 * members inside a remove wrapper. Both methods rely on the same map keys, including the
 * "childIsFun" marker, so a change to one must be mirrored in the other.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ListFunctionConvert implements IFunctionConvert {

	/**
	 * 将公式模型转换为函数模型
	 */
	@Override
	public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
		// The factory picks the concrete function from the tool enum key; the key and display
		// string are copied unchanged so convertToFormulaPojo can restore them.
		RuleFunction ruleFunction = RuleFunctionFactory.getFunction((functionFormulaPojo.getToolEnumKeyString() ));
		ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
		ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

		Map<String, Object> allValues = new HashMap<>();
		ruleFunction.setAllVals(allValues);

		List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

		// 取出维度
		FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
		// This dimension number is also the lookup scope for every view and member resolved below.
		String dimNumber = dimensionFormulaPojo.getNumberString();
		allValues.put(FunctionItemEnum.DIMENSIONLIST.getKey(), dimNumber);

		// When a child function is nested, the member tokens are ignored entirely and
		// DIMEMBERRANGE holds the child's JSON instead of a member list. The "childIsFun" marker
		// is what the reverse conversion tests for.
		if (functionFormulaPojo.getChildFormulaPojo() != null) {
			// 如果有嵌套
			FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
			IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper,childFormulaPojo);
			allValues.put("childIsFun","true");
			allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(),SerializationUtils.toJsonString(childFun));
		}else {
			// Only "member" tokens survive the filter, so brackets, commas, the dimension token
			// and any remove marker are skipped. Kept and removed members end up in one list, told
			// apart only by removeBoolean.
			List<MemberCondition> memberConditionList = subFormulaPojoList.stream()
					.filter(item->"member".equals(item.getTypeString()))
					.map(item->{
				String memberNumber = item.getNumberString();
				// The member number ends with a range suffix after the last dot: "1001.5" gives
				// range number "5" and member number "1001". A number with no dot gives -1 here,
				// and substring(0, -1) below then throws.
				int lastIndexOfInt = memberNumber.lastIndexOf(".");
				String rangeNumber = memberNumber.substring(lastIndexOfInt+1);
				RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
				String viewNumberString = item.getViewNumberString();
				// The view is resolved per token from its view number within this dimension.
				Long viewIdByNumber = RuleUtils.getViewIdByNumber(modelCacheHelper, dimNumber, viewNumberString);
				// 找出成员
				Member member = modelCacheHelper.getMember(dimNumber, viewIdByNumber, memberNumber.substring(0, lastIndexOfInt));
				// getMember must find the member; a null result fails at getId.
				MemberCondition memberCondition = new MemberCondition();
				memberCondition.setId(IDUtils.toString(member.getId()));
				memberCondition.setName(member.getName());
				memberCondition.setNumber(member.getNumber());
				memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
				// Carrying the remove flag is what lets convertToFormulaPojo split kept members
				// from removed ones later.
				memberCondition.setRemoveBoolean(item.getRemoveBoolean());

				memberCondition.setViewId(IDUtils.toString(viewIdByNumber));
				return memberCondition;
			}).collect(Collectors.toList());

			// The list is stored even when empty, for example when no token is of type "member".
			allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));

			// The first condition's view becomes the function's effective view; views on later
			// conditions are not stored separately here.
			if(CollectionUtils.isNotEmpty(memberConditionList)){
				// 初始化生效版本
				String viewId = memberConditionList.get(0).getViewId();
				allValues.put("allvals_view_id",viewId);
				// The view number is looked up again from the id rather than taken from the token.
				allValues.put("allvals_view_number",RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId)));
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
		// The function token shows "@" plus the function name and carries the callback name that
		// opens the function edit page.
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

		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

		// Only the presence of the key is checked; its value is not read.
		if(allValues.containsKey("childIsFun")){
			//如果有嵌套
			String funStr = (String)allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
			RuleFunction childFun = (RuleFunction) RuleFunctionFactory.fromJsonString(funStr);
			FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
			functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
			// The child's sub-tokens are inlined into this list. The child pojo is also kept
			// through setChildFormulaPojo, which convertToFunction needs in order to rebuild the
			// nesting.
			subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
		} else {
			LambdaUtils.run(()->{
				// 成员
				List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64((String)allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey()));
				// Left holds conditions whose removeBoolean is false or null, and right holds
				// those set to TRUE.
				Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));

				//1、普通成员
				List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
				subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, normalMemberConditionList));

				//2、移除成员
				List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
				// This return only exits the lambda, so the closing bracket below is still added.
				if (CollectionUtils.isEmpty(removeMemberConditionList)) {
					return;
				}
				// With kept member A and removed member B, the tokens read: A's tokens, ",", the
				// remove token, "(", B's tokens, ")". The outer ")" is added afterwards.
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
				subFormulaPojoList.add(RuleJsUtils.getRemoveFormulaPojo());
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
				subFormulaPojoList.addAll(RuleUtils.convertMemberConditionListToFormulaPojoList(modelCacheHelper, dimNumber, removeMemberConditionList));
				subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
			});

		}

		// This closes the bracket opened after the function token.
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
		return functionFormulaPojo;
	}
}
