/*
 * Converts a rule function taking one dimension and a list of members, each with a range, in both
 * directions, between the rule editor's token list and a RuleFunction. In the editor each member
 * appears as "<member number>.<range number>". convertToFunction splits off the range and stores
 * the members under "dimmemberrange" as a Base64-serialized list of MemberCondition.
 * convertToFormulaPojo deserializes that list and appends the range suffix again. Both directions
 * rely on the fixed layout of name, opening bracket, dimension, comma, members, closing bracket.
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
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * T函数转换器
 *
 */
public class CTFunctionConvert implements IFunctionConvert {


	/**
	 * Member tokens are scanned from index 4, past the name, bracket, dimension and comma. Tokens
	 * of other types and member tokens with no number are skipped.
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
		allValues.put("dimensionlist", dimNumber);

		//多个成员
		List<MemberCondition> memberConditionList = new ArrayList<>();
		for (int i = 4; i < subFormulaPojoList.size(); i++){
			FormulaPojo formulaPojo = subFormulaPojoList.get(i);
			if ("member".equals(formulaPojo.getTypeString()) && formulaPojo.getNumberString() != null){
				String memberNumber = formulaPojo.getNumberString();
				String[] split = memberNumber.split("\\.");
				// The range is the text after the last dot: for "<number>.<range>" the split gives
				// two parts and the last one is the range number. The member itself is found by id
				// below, so the number prefix is not used.
				String rangeNumber = split[split.length - 1];
				RangeEnum rangeEnum = RangeEnum.getRangeByNumber(rangeNumber);
				String viewNumberString = formulaPojo.getViewNumberString();
				// The view travels in the token as a number and is turned back into an id, both
				// for the lookup and for the stored condition.
				Long viewIdByNumber = RuleUtils.getViewIdByNumber(modelCacheHelper, dimNumber, viewNumberString);
				// The member is looked up by main member id, not by number, because the number
				// carries the range suffix. A member missing from the cache when the formula was
				// shown has no number and is skipped above; one gone since then fails on
				// member.getId().
				Member member = modelCacheHelper.getMember(dimNumber, viewIdByNumber, Convert.toLong(formulaPojo.getMainMemberIdString()));
				MemberCondition memberCondition = new MemberCondition();
				memberCondition.setId(IDUtils.toString(member.getId()));
				memberCondition.setName(member.getName());
				memberCondition.setNumber(member.getNumber());
				// The condition keeps the member's own number without the suffix. The range is
				// kept as the enum's index in string form, which convertToFormulaPojo turns back
				// with getRangeByVal.
				memberCondition.setRange(Convert.toStr(rangeEnum.getIndex()));
				memberCondition.setViewId(IDUtils.toString(viewIdByNumber));
				memberConditionList.add(memberCondition);

			}
		}
		// The list is stored even when empty, so "dimmemberrange" is present after every
		// conversion. The view keys are set only when there is at least one member, and then from
		// the first member's view.
		allValues.put("dimmemberrange", SerializationUtils.serializeToBase64(memberConditionList));
		if (CollectionUtils.isNotEmpty(memberConditionList)) {
			String viewId = memberConditionList.get(0).getViewId();
			allValues.put("allvals_view_id",viewId);
			allValues.put("allvals_view_number",RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewId)));
		}

		return ruleFunction;
	}

	/**
	 * Rebuilds the editor tokens. The dimension named by "dimensionlist" must exist in the model
	 * cache, as its name and id are read with no null check. "dimmemberrange" must hold a Base64
	 * list as written by convertToFunction.
	 */
	@Override
	public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
		String functionName = ruleFunction.getFunctionName();
		String functionKey = ruleFunction.getFunctionKey();

		//函数的FormulaPojo - F1
		FormulaPojo functionFormulaPojo = new FormulaPojo();
		functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
		functionFormulaPojo.setTypeString("function");
		functionFormulaPojo.setToolEnumKeyString(functionName);
		functionFormulaPojo.setKeyString(functionKey);
		functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

		//函数的所有子公式
		List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
		functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
		//不可拆分 - T 函数名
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

		String memberNumber = (String)allValues.get("dimmemberrange");
		List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
		for (MemberCondition memberCondition : memberConditionList){
			String viewIdStr = memberCondition.getViewId();
			// Here the member is found by its plain number within the stored view, whereas
			// convertToFunction looks it up by main member id.
			Member member = modelCacheHelper.getMember(dimNumber,IDUtils.toLong(viewIdStr),memberCondition.getNumber());
			//成员的FormulaPojo - M1
			FormulaPojo memberFormulaPojo = new FormulaPojo();
			memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
			memberFormulaPojo.setViewIdString(viewIdStr);
			memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
			// 成员存在时填充成员信息
			if (member != null) {
				RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
				memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
				memberFormulaPojo.setValueString(member.getName() + "." + rangeEnum.getName());
				// The suffix rebuilds the "<number>.<range>" form that convertToFunction splits. A
				// member not found gets no number and is skipped on the next read-back.
				memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
				memberFormulaPojo.setShowNumberString(member.getShowNumber() + "." + rangeEnum.getNumber());
			}
			memberFormulaPojo.setTypeString("member");
			// After the loop the last token, a trailing comma, is removed, assuming the comma is a
			// single token. With an empty list that removal takes the comma after the dimension
			// instead, leaving name, bracket, dimension and closing bracket.
			subFormulaPojoList.add(memberFormulaPojo);

			//文本 - ,
			subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
		}

		//去掉最后一个逗号
		subFormulaPojoList.remove(subFormulaPojoList.size() -1);

		//文本 - )
		subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));

		return functionFormulaPojo;
	}

}
