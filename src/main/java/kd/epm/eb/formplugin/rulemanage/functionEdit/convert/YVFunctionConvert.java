/*
 * Converts between a rule function and the flat token list the formula editor shows; the function
 * takes an account member, a year offset, a specified period and an optional nested function.
 * convertToFunction reads the account, offset and period tokens at indexes 2, 4 and 6 into a
 * key/value map on a RuleFunction. convertToFormulaPojo rebuilds the layout function, "(",
 * account, ",", offset, ",", period, ",", then any nested tokens and ")". The account travels as
 * JSON of a FormulaMemberPojo, the period as a PeriodEnum key, and a nested function as JSON under
 * the RELATIONFUN key.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public class YVFunctionConvert implements IFunctionConvert {
    private static final Log log = LogFactory.getLog(YVFunctionConvert.class);

    /**
     * Needs at least seven tokens. Unlike the dimension-member converters, the nested function is
     * stored alongside the other arguments instead of replacing one of them.
     */
    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {

        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());

        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);

        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();
        FormulaPojo accountFormulaPojo = subFormulaPojoList.get(2);
        // The account token is turned into a FormulaMemberPojo against the main dimension, and
        // that object is what gets stored as JSON below.
        FormulaMemberPojo accountMemberPojo = RuleJsUtils.toFormulaMemberPojoByMainDim(modelCacheHelper,accountFormulaPojo);

        FormulaPojo yearOffsetFormulaPojo = subFormulaPojoList.get(4);
        FormulaPojo specifiedPeriodFormulaPojo = subFormulaPojoList.get(6);

        if (functionFormulaPojo.getChildFormulaPojo() != null) {  //嵌套函数
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);

            // childIsFun is written here, but convertToFormulaPojo decides nesting by whether the
            // RELATIONFUN entry is non-empty.
            allValues.put("childIsFun", "true");
            allValues.put(FunctionItemEnum.RELATIONFUN.getKey(), SerializationUtils.toJsonString(childFun));
        }
        // The offset is kept as its display text. The period is kept as its number, which is the
        // key PeriodEnum resolves when the tokens are rebuilt.
        allValues.put("yearoffset", yearOffsetFormulaPojo.getValueString());
        allValues.put("specifiedperiod", specifiedPeriodFormulaPojo.getNumberString());
        allValues.put("account", JsonUtils.getJsonString(accountMemberPojo));
        return ruleFunction;
    }

    /**
     * Rebuilds tokens from the map. yearoffset must be present, since toString is called on it,
     * and specifiedperiod must map to a PeriodEnum whose name is read.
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
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);

        //2
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));

        Map<String, Object> allValues = ruleFunction.getAllValues();
        String account = (String)allValues.get("account");
        FormulaMemberPojo accountMemberPojo = (FormulaMemberPojo)JsonUtils.readValue(account,FormulaMemberPojo.class);
        FormulaPojo accountFormulaPojo = RuleJsUtils.toFormulaPojoByMainDim(modelCacheHelper,accountMemberPojo);
        // the account item gets no callback of its own
        accountFormulaPojo.setCallbackMethodNameString(null);
        subFormulaPojoList.add(accountFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        FormulaPojo taxrateFormulaPojo = new FormulaPojo();
        taxrateFormulaPojo.setTypeString("indivisible");
        Object yearoffset = allValues.get("yearoffset");
        // The offset token carries only the stored text, with no id or number.
        taxrateFormulaPojo.setValueString(yearoffset.toString());
        subFormulaPojoList.add(taxrateFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        FormulaPojo periodFormulaPojo = new FormulaPojo();
        periodFormulaPojo.setTypeString("indivisible");
        String specifiedperiod = (String) allValues.get("specifiedperiod");
        // The enum key becomes both the number and the show number, and the enum's name is the
        // visible text.
        PeriodEnum periodEnum = PeriodEnum.getEnumByKey(specifiedperiod);
        periodFormulaPojo.setValueString(periodEnum.getName());
        periodFormulaPojo.setNumberString(specifiedperiod);
        periodFormulaPojo.setShowNumberString(specifiedperiod);
        subFormulaPojoList.add(periodFormulaPojo);

        // This comma is added whether or not a nested function follows it.
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));

        String funStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());

        // Nesting is judged by the RELATIONFUN entry being non-empty. The child's tokens are
        // spliced inline, and the child is also set as childFormulaPojo for convertToFunction.
        if (StringUtils.isNotEmpty(funStr)) {  //嵌套函数
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
            functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);

            subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
        }

        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }
}
