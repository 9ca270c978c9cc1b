/*
 * Translates an ACT-style rule between its editor token list (FormulaPojo) and a RuleFunction
 * keyed by allValues. The arguments are a dimension, a single member or a child function, and an
 * integer level. The token layout is @name, "(", dimension, ",", member, ",", level, ")".
 * convertToFunction reads these by fixed positions, and convertToFormulaPojo writes them back in
 * that same order under the same map keys.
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
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

public class ACTFunctionConvert implements IFunctionConvert {

    /**
     * Reads the dimension at index 2, the member at index 4 and the level at size-2, just before
     * the closing bracket.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

        // 函数对象、函数key、函数展示名称
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        // 设置allVals
        Map<String, Object> allValues = new HashMap<>(16);
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

        // 维度
        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
        String dimNumber = dimensionFormulaPojo.getNumberString();
        allValues.put("dimensionlist", dimNumber);

        // 成员组合
        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
        // The token at index 4 is used only when there is no child function; a child function is
        // converted recursively and stored as JSON under "dimmember".
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            // 是子函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put("dimmember", SerializationUtils.toJsonString(childFun));
        } else {
            // 非子函数：就是一个成员，这个成员要带编码和视图
            String memberNumber = memberFormulaPojo.getNumberString();
            // The member number and the view id and view number are copied from the token as they
            // are, with no lookup in the model cache.
            allValues.put("dimmember", memberNumber);
            allValues.put("allvals_view_id", memberFormulaPojo.getViewIdString());
            allValues.put("allvals_view_number", memberFormulaPojo.getViewNumberString());
        }
        // 层级：从后往前推两位，是层级
        FormulaPojo levelFormulaPojo = subFormulaPojoList.get(subFormulaPojoList.size() - 2);
        // The level text is parsed to an integer, e.g. "3" gives 3. convertToFormulaPojo later
        // casts the stored value back as an Integer.
        Integer level = Convert.toInt(levelFormulaPojo.getValueString());
        allValues.put(FunctionItemEnum.LEVEL.getKey(), level);

        return ruleFunction;
    }

    /**
     * Rebuilds the ACT token list from allValues, in the layout convertToFunction reads.
     */
    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {

        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();

        // 函数函数类型-基本函数
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());

        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);

        // @函数
        FormulaPojo indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        // (
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));


        // 第一个函数参数数据-维度选择
        Map<String, Object> allValues = ruleFunction.getAllValues();
        String dimNumber = (String) allValues.get("dimensionlist");
        // The dimension must exist in the model cache, because its name, id and number fill the
        // dimension token.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        FormulaPojo dimensionFormulaPojo = new FormulaPojo();
        dimensionFormulaPojo.setTypeString("indivisible");
        dimensionFormulaPojo.setValueString(dimension.getName());
        dimensionFormulaPojo.setIdString(dimension.getId().toString());
        dimensionFormulaPojo.setNumberString(dimension.getNumber());
        dimensionFormulaPojo.setShowNumberString(dimension.getNumber()); // TODO 展示编码
        subFormulaPojoList.add(dimensionFormulaPojo);

        // ,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // As with the AB converter, only the presence of "childIsFun" chooses the JSON child path.
        if (allValues.containsKey("childIsFun")) {
            //是函数
            String funStr = (String) allValues.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        } else {// 第二个函数数据-成员：就一个成员，这里的成员带编码
            String memberNumber = (String) allValues.get("dimmember");
            String viewIdStr = (String) allValues.get("allvals_view_id");
            // The member is looked up in the stored view. If it is not found, the token gets only
            // a uuid and the "member" type, with no name, number or view.
            Member member = modelCacheHelper.getMember(dimNumber, IDUtils.toLong(viewIdStr), memberNumber);
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            if (member != null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                memberFormulaPojo.setValueString(member.getName());
                memberFormulaPojo.setNumberString(member.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber());
                memberFormulaPojo.setViewIdString(viewIdStr);
                memberFormulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, IDUtils.toLong(viewIdStr)));
            }
            memberFormulaPojo.setTypeString("member");
            subFormulaPojoList.add(memberFormulaPojo);
        }

        // ,
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        // The level was stored as an Integer by convertToFunction and is shown as text in a single
        // indivisible token.
        Integer levelNum = (Integer) allValues.get(FunctionItemEnum.LEVEL.getKey());
        FormulaPojo inDivisibleFormulaPojo = new FormulaPojo();
        inDivisibleFormulaPojo.setTypeString("indivisible");
        inDivisibleFormulaPojo.setValueString(Convert.toStr(levelNum));
        subFormulaPojoList.add(inDivisibleFormulaPojo);

        // 最后一个括号
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        // Unlike the AB converter, no range index or attribute link is set, because
        // convertToFunction reads only fixed positions.
        return functionFormulaPojo;
    }
}
