/*
 * Converts a date rule function between two forms: the editor's FormulaPojo, whose sub-list holds
 * display tokens, and a RuleFunction, whose parameters sit in a string-keyed value map.
 * convertToFormulaPojo lays the tokens out in this order: the '@name' token, an opening '(' text,
 * at most one parameter token (a date, a nested function or a budget period member) and a closing
 * ')'. convertToFunction reads that list back, skipping its first two entries. A nested function
 * moves between the two forms through RuleJsUtils, as a child pojo on one side and as JSON in the
 * value map on the other.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.variable.VariableDto;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * 日期函数
 */
public class DTFunctionConvert implements IFunctionConvert {

    private static final Log log = LogFactory.getLog(DTFunctionConvert.class);


    @Override
    public IRuleFunction convertToFunction(IModelCacheHelper modelCacheHelper, FormulaPojo functionFormulaPojo) {
        // The tool enum key picks the concrete RuleFunction from the factory; key and show string
        // are copied across unchanged.
        RuleFunction ruleFunction = RuleFunctionFactory.getFunction(functionFormulaPojo.getToolEnumKeyString());
        ruleFunction.setFunctionKey(functionFormulaPojo.getKeyString());
        ruleFunction.setFunctionShowStr(functionFormulaPojo.getValueString());
        Map<String, Object> allValues = new HashMap<>();
        ruleFunction.setAllVals(allValues);
        List<FormulaPojo> subFormulaPojoList = functionFormulaPojo.getSubFormulaPojoList();

        //是否有子函数
        if (functionFormulaPojo.getChildFormulaPojo() != null) {
            // A child pojo takes precedence over the token list. The nested function is converted
            // recursively and stored as JSON, flagged by childIsFun, and no period or date entry
            // is written.
            FormulaPojo childFormulaPojo = functionFormulaPojo.getChildFormulaPojo();
            IRuleFunction childFun = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
            allValues.put("childIsFun", "true");
            allValues.put(FunctionItemEnum.MEMBERFUN.getKey(), SerializationUtils.toJsonString(childFun));
        } else {
            // 设置成员
            StringBuilder memberNumber = new StringBuilder();
            FormulaPojo memberFormulaPojo;
            // Starting at index 2 skips the '@name' token and '(' text that lead the list. The
            // '@name' token is itself indivisible, so without the skip it would be taken as the
            // date value. Each member number is appended with a trailing comma, and a later
            // indivisible entry overwrites an earlier date.
            for (int i = 2; i < subFormulaPojoList.size(); i++) {
                memberFormulaPojo = subFormulaPojoList.get(i);
                if ("member".equals(memberFormulaPojo.getTypeString())) {
                    memberNumber.append(memberFormulaPojo.getNumberString()).append(",");
                } else if ("indivisible".equals(memberFormulaPojo.getTypeString())) {
                    allValues.put(FunctionItemEnum.DATETIME.getKey(), memberFormulaPojo.getValueString());
                }
            }
            // Drops the trailing comma: members P1 and P2 give 'P1,P2,' and then 'P1,P2'. With no
            // member entries, the period key is left out of the map entirely.
            if (memberNumber.length() > 0) {
                memberNumber.setLength(memberNumber.length() - 1);
                allValues.put(FunctionItemEnum.PERIOD.getKey(), memberNumber.toString());
            }

        }

        return ruleFunction;
    }

    @Override
    public FormulaPojo convertToFormulaPojo(IModelCacheHelper modelCacheHelper, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        String functionKey = ruleFunction.getFunctionKey();
        FormulaPojo functionFormulaPojo = new FormulaPojo();
        // Each call generates a new id for the function pojo and marks it as a new function.
        functionFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
        functionFormulaPojo.setTypeString("function");
        functionFormulaPojo.setNewFun(true);
        functionFormulaPojo.setToolEnumKeyString(functionName);
        functionFormulaPojo.setKeyString(functionKey);
        functionFormulaPojo.setValueString(ruleFunction.getFunctionShowStr());
        List<FormulaPojo> subFormulaPojoList = new ArrayList<>();
        functionFormulaPojo.setSubFormulaPojoList(subFormulaPojoList);
        FormulaPojo indivisibleFormulaPojo;
        //  函数
        indivisibleFormulaPojo = new FormulaPojo();
        indivisibleFormulaPojo.setTypeString("indivisible");//不支持删除和修改
        indivisibleFormulaPojo.setCallbackMethodNameString("showFunctionEditPage");// 修改回调方法名
        // This leading '@name' token is the entry that convertToFunction skips at index 0.
        indivisibleFormulaPojo.setValueString("@" + functionName);
        subFormulaPojoList.add(indivisibleFormulaPojo);
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList("("));
        Map<String, Object> allValues = ruleFunction.getAllValues();
        // 设置变量
        Map<String, VariableDto> variableMap = ReportVarUtil.queryAllVariable(modelCacheHelper.getModelobj().getId());
        DateFunctionParamEnum[] dfpes = DateFunctionParamEnum.values();
        // 只处理第一个有值的参数
        for (DateFunctionParamEnum dateFunctionParamEnum : dfpes) {
            // Parameters are tried in the enum's declaration order, and the break below ends the
            // loop after the first one with a non-null value. So at most one parameter token is
            // emitted, and with none the list is just '@name', '(' and ')'.
            Object obj = allValues.get(dateFunctionParamEnum.getMemberKey());
            if (obj == null) {
                continue;
            }
            // A date value is emitted verbatim as a single indivisible token.
            if (dateFunctionParamEnum.getKey().equals(DateFunctionParamEnum.Date.getKey())) {
                indivisibleFormulaPojo = new FormulaPojo();
                indivisibleFormulaPojo.setTypeString("indivisible");//不支持删除和修改
                indivisibleFormulaPojo.setValueString(obj.toString());
                subFormulaPojoList.add(indivisibleFormulaPojo);
            } else if (DateFunctionParamEnum.CurrMember.getKey().equals(dateFunctionParamEnum.getKey())) {
                // The current-member value holds a serialized RuleFunction. It is rebuilt and
                // converted recursively, kept as the child pojo, and its tokens are spliced inline
                // so the editor shows the nested call.
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(obj.toString());
                FormulaPojo childFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, childFun);
                functionFormulaPojo.setChildFormulaPojo(childFormulaPojo);
                subFormulaPojoList.addAll(childFormulaPojo.getSubFormulaPojoList());
            } else {
                FormulaPojo memberFormulaPojo = new FormulaPojo();
                memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
                memberFormulaPojo.setTypeString("member");
                // Any other parameter is treated as a budget period member. A variable is looked
                // up under the key '<dimension number>:<value>', and an unknown variable aborts
                // the conversion with a localized business exception.
                if (TemplateVarCommonUtil.checkIsVar(obj.toString(), SysDimensionEnum.BudgetPeriod.getNumber())) {
                    VariableDto dynamicObject = variableMap.get(SysDimensionEnum.BudgetPeriod.getNumber() + ":" + obj);
                    if (dynamicObject == null) {
                        throw new KDBizException(ResManager.loadResFormat("维度“%1”的变量成员“%2”不存在。",
                            "EbExamineEditPlugin_57", "epm-eb-formplugin",new Object[] {SysDimensionEnum.BudgetPeriod.getNumber(),
                                obj.toString() }));
                    }
                    memberFormulaPojo.setMainMemberIdString(String.valueOf(dynamicObject.getId()));
                    memberFormulaPojo.setValueString(dynamicObject.getName());
                    memberFormulaPojo.setNumberString(dynamicObject.getNumber());
                    memberFormulaPojo.setShowNumberString(dynamicObject.getNumber());
                } else {
                    // A plain member is looked up in the budget period dimension without a view.
                    // When it is not found, the token is still added, carrying only its id and
                    // type.
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, obj.toString());
                    if (member != null) {
                        memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                        memberFormulaPojo.setValueString(member.getName());
                        memberFormulaPojo.setNumberString(member.getNumber());
                        memberFormulaPojo.setShowNumberString(member.getShowNumber());
                    }
                }

                subFormulaPojoList.add(memberFormulaPojo);
            }
            break;
        }
        subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(")"));
        return functionFormulaPojo;
    }
}
