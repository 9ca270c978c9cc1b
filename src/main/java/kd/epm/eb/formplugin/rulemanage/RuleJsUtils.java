/*
 * Builds the payloads that the rule editor exchanges with a front-end custom control, and
 * validates a model's rule rows. getEmptyRuleManageRowPojo creates a blank row with Account and
 * Metric scope ranges; its execute-range options depend on whether the Metric Money member
 * aggregates. invokeCustom wraps any payload in an InvokePojo and hands it to the control. When
 * the front method is updateModelPojo, it first bumps the model version and fills missing formula
 * uuids. Conversion methods map between the stored FormulaMemberPojo and the editor's FormulaPojo,
 * and between function formulas and IRuleFunction objects, using converter classes located by
 * reflection. The row-checking methods read members and dimensions from the model cache returned
 * by ModelCacheContext, fill in missing order numbers, and report problems either as
 * KDBizException messages carrying the row number or, for missing views, by triggering a forced
 * upgrade.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.ExecuterangePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.InvokePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.service.LeafFeature;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * js对象帮助类,以及一些其他帮助类
 */
public class RuleJsUtils {

    /**
     * Used only by the two reflective converter methods, to log the underlying exception before it
     * is rethrown as a business exception.
     */
    private static final Log log = LogFactory.getLog(RuleJsUtils.class);

    /**
     * 获取空规则行
     */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(Long modelIdLong
            , long bizCtrlRangeIdLong, String currentDimNumberString ) {
        // One cache instance serves the Account and Metric dimension lookups and the
        // business-model dimension list below, so all three read the same model.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        // Each new row gets a fresh global id, stored as a string because every id on these
        // front-end objects is kept as text.
        ruleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        // A new row starts disabled and editable; checks elsewhere in this class skip rows whose
        // read-only flag is TRUE, so this row is validated.
        ruleManageRowPojo.setEnableBoolean(false);
        ruleManageRowPojo.setReadOnlyBoolean(false);
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(modelIdLong));
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(bizCtrlRangeIdLong));
        // The business model name is only filled when the lookup returns an object; otherwise the
        // name stays unset and the row still carries the business model id.
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(bizCtrlRangeIdLong);
        if(businessModelDynamicObject != null){
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        ruleManageRowPojo.setDimensionNumberString(currentDimNumberString);
        // The selected dimension starts equal to the row's own dimension, so the front end opens
        // on the dimension the row was created for.
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

        // Account is a required scope range unless it is the row's own dimension. For example, a
        // row created for Account gets only the Metric range, while a row for Entity gets both
        // Account and Metric.
        if(!SysDimensionEnum.Account.getNumber().equals(currentDimNumberString)){
            Dimension accountDimension = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(accountDimension.getId().toString());
            ruleRangePojo.setNameString(accountDimension.getName());
            ruleRangePojo.setNumberString(accountDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
        }
        // Metric is likewise required unless it is the row's dimension. Here the range is also
        // pre-filled with the business model's Money metric member when one can be resolved.
        if(!SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)){
            Dimension metricDimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(metricDimension.getId().toString());
            ruleRangePojo.setNameString(metricDimension.getName());
            ruleRangePojo.setNumberString(metricDimension.getNumber());
            ruleRangePojo.setNecessaryBoolean(true);
            ruleRangePojoList.add(ruleRangePojo);
            RuleRangMemberPojo monkeyRuleRangMemberPojo =
                    RuleJsUtils.getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, bizCtrlRangeIdLong);
            // A null result (no business model id, no Metric dimension or no Money member) leaves
            // the Metric range without members, and the standard execute ranges are used further
            // down.
            if(monkeyRuleRangMemberPojo != null){
                ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
                //判断是否是聚合指标，如果是聚合指标，禁用全部和非明细执行范围
                if(Boolean.TRUE.equals(monkeyRuleRangMemberPojo.getHasAggBoolean())){
                    ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
                }
            }
        }
        // This fallback must come after the aggregate check above, so that the restricted list for
        // an aggregating Money member is not overwritten.
        if(CollectionUtils.isEmpty(ruleManageRowPojo.getExecuterangePojoList())){
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
        }
        // The default execute range is derived from the option list that was just set, which is
        // why it is computed only after that list is final.
        ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        ruleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));

        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeIdLong);
        // The dimension dropdown lists every dimension of the business model except BudgetPeriod,
        // labelled with the dimension name and valued with its number.
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                }).collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);

        return ruleManageRowPojo;
    }

    /**
     * Returns a scope member for the Metric dimension's Money member, looked up in the view that
     * the business model uses for Metric. It returns null when the cache or business model id is
     * missing, the id is 0, the model has no Metric dimension, or that view holds no Money member.
     */
    public static RuleRangMemberPojo getMetricMonkeyRuleRangMemberPojo(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeIdLong){
        if(modelCacheHelper == null || bizCtrlRangeIdLong == null ||  bizCtrlRangeIdLong == 0L){
            return null;
        }
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        if (dimension == null) {
            return null;
        }

        Long viewIdLong = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizCtrlRangeIdLong, dimension.getNumber());
        // The member is looked up by the Money enum constant's name as member number, inside the
        // business model's own Metric view rather than the default view.
        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewIdLong, PreMetricEnum.Money.name());
        if (member == null) {
            return null;
        }
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        // The ONLY range is used, so the rule covers the Money member itself; the scope string is
        // the enum's index written as text, and the number and name come from the same enum.
        RangeEnum onlyRangeEnum = RangeEnum.ONLY;
        ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());
        // The aggregate flag travels with the scope member, so callers can restrict execute ranges
        // without a second cache lookup.
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        return ruleRangMemberPojo;
    }

    /**
     * 获取聚合指标的执行范围列表，全部和非明细不可选
     */
    public static List<ExecuterangePojo> getAggExecuterangePojoList(){
        // Takes the standard execute-range map and disables the ALL and NOT-LEAF entries, so a
        // rule whose metric aggregates can only choose the remaining ranges. The returned list
        // follows the map's iteration order.
        Map<String, ExecuterangePojo> executerangePojoMap = RuleUtils.getExecuterangePojoMap();
        executerangePojoMap.get(LeafFeature.ALL.name()).setDisabledBoolean(true);
        executerangePojoMap.get(LeafFeature.NOTLEAF.name()).setDisabledBoolean(true);
        return new ArrayList<>(executerangePojoMap.values());
    }

    /**
     * Produces the "=" text token used between the left and right sides of a rule formula.
     */
    public static FormulaPojo getEqualsFormulaPojo(){
        FormulaPojo equalFormulaPojo = new FormulaPojo();
        equalFormulaPojo.setTypeString("text");
        equalFormulaPojo.setValueString("=");
        return equalFormulaPojo;
    }

    /**
     * Overload without a key; the control call is sent with a null key.
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString
            , Object endToFrontObject, String callbackEndMethodNameString) {
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, callbackEndMethodNameString);
    }

    /**
     * Overload without a key and without a backend callback method, for calls that expect no
     * reply.
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String frontMethodNameString
            , Object endToFrontObject) {
        return invokeCustom(customControl, null, frontMethodNameString, endToFrontObject, null);
    }

    /**
     * Only an updateModelPojo call carrying a ModelPojo is changed before sending. Its version
     * string is read as a long, a null result counts as 0, and one is added: "4" becomes "5", and
     * an absent version becomes "1".
     */
    public static InvokePojo invokeCustom(CustomControl customControl, String keyString, String frontMethodNameString
            , Object endToFrontObject, String callbackEndMethodNameString) {
        //更新规则时，给规则对象的版本号+1
        if("updateModelPojo".equals(frontMethodNameString) && endToFrontObject instanceof ModelPojo){
            ModelPojo modelPojo = (ModelPojo)endToFrontObject;
            Long versionLong = ObjUtils.getLong(modelPojo.getVersionString());
            if (versionLong == null){
                versionLong = 0L;
            }
            modelPojo.setVersionString(ObjUtils.getString(versionLong + 1));
            //给规则中的公式的uuid赋值
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            // Each row's top-level formula list is passed to the recursive uuid filler; rows with
            // a null or empty formula list are handled there by returning early.
            if(CollectionUtils.isNotEmpty(ruleManageRowPojoList)){
                for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                    RuleJsUtils.setFormulaPojoUuidString(ruleManageRowPojo.getFormulaPojoList());
                }
            }
        }
        // Every call gets a new uuid, so the front end can tell separate invocations apart even
        // when they carry the same method and data. The same InvokePojo passed to setData is
        // returned to the caller.
        InvokePojo invokePojo = new InvokePojo();
        invokePojo.setUuidString(StrUtils.getUuidIdWithDataString());
        invokePojo.setKeyString(keyString);
        invokePojo.setFrontMethodNameString(frontMethodNameString);
        invokePojo.setEndToFrontObject(endToFrontObject);
        invokePojo.setCallbackEndMethodNameString(callbackEndMethodNameString);
        customControl.setData(invokePojo);
        return invokePojo;
    }

    /**
     * Assigns a simple uuid to every formula whose uuid is blank, then recurses into that
     * formula's sub-formulas. A formula that already has a uuid is skipped together with its
     * sub-formulas, so nested formulas are only visited below formulas that were just given one.
     */
    public static void setFormulaPojoUuidString(Collection<FormulaPojo> formulaPojoCollection){
        if(CollectionUtils.isEmpty(formulaPojoCollection)){
            return;
        }
        for (FormulaPojo formulaPojo : formulaPojoCollection) {
            if(StringUtils.isNotBlank(formulaPojo.getUuidString())){
                continue;
            }
            formulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            RuleJsUtils.setFormulaPojoUuidString(formulaPojo.getSubFormulaPojoList());
        }
    }

    /**
     * Delegates to the business model service; the argument order there is business model id,
     * dimension number, model id, not the order of this method's parameters.
     */
    public static Long getViewId(Long modelId, Long bizCtrlRangeId, String dimNumber) {
        return BusinessModelServiceHelper.getInstance().getViewId(bizCtrlRangeId, dimNumber, modelId);
    }

    /**
     * 获取文本公式列表
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String valueString) {
        // A blank input (null, empty or whitespace only) yields an empty, mutable list rather than
        // null.
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(valueString)) {
            return formulaPojoList;
        }
        // Splitting on the empty pattern yields one string per character, so each character
        // becomes its own text token. For example, "a+1" gives three tokens: "a", "+", "1".
        for (String itemString : valueString.split("")) {
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(itemString);

            formulaPojoList.add(formulaPojo);
        }
        return formulaPojoList;
    }

    /**
     * 获取带编码的文本公式列表
     */
    public static List<FormulaPojo> getTextFormulaPojoList(String name,String number,String showNumber) {
        // Unlike the single-argument version, this keeps the whole name as one text token and
        // attaches the number and show number. A blank name becomes an empty value, and the list
        // always holds exactly one entry.
        List<FormulaPojo> formulaPojoList = new ArrayList<>(10);
        if (StringUtils.isBlank(name)) {
            name = "";
        }
            FormulaPojo formulaPojo = new FormulaPojo();
            formulaPojo.setTypeString("text");
            formulaPojo.setValueString(name);
            formulaPojo.setNumberString(number);
            formulaPojo.setShowNumberString(showNumber);

            formulaPojoList.add(formulaPojo);
        return formulaPojoList;
    }

    /**
     * 获取移除公式
     */
    public static FormulaPojo getRemoveFormulaPojo() {
        // The Remove token is typed "indivisible" and styled red, so the editor shows it as one
        // block that cannot be edited character by character.
        FormulaPojo formulaPojo = new FormulaPojo();
        formulaPojo.setTypeString("indivisible");
        formulaPojo.setValueString("Remove");
        StylePojo stylePojo = new StylePojo();
        stylePojo.setColorString("red");
        formulaPojo.setStylePojo(stylePojo);
        return formulaPojo;
    }

    /**
     * 根据规则的指标成员是否为聚合指标获取执行范围列表
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo) {
        // Delegates with no explicit execute range, so the option list is decided solely by
        // whether the row's metric member aggregates.
        return getExecuterangePojoList(ruleManageRowPojo, null);
    }

    /**
     * 根据规则的指标成员是否为聚合指标获取执行范围列表
     */
    public static List<ExecuterangePojo> getExecuterangePojoList(RuleManageRowPojo ruleManageRowPojo, String executerangeString) {
        // With an explicit execute range, any value other than LEAF returns the standard list at
        // once. LEAF falls through to the one-argument version, which then looks at the metric
        // member. For example, "ALL" returns the standard list, while "LEAF" for an aggregating
        // metric returns the list with ALL and NOT-LEAF disabled.
        if (StringUtils.isNotBlank(executerangeString)) {
            if (!LeafFeature.LEAF.name().equals(executerangeString)) {
                return RuleUtils.getExecuterangePojoList();
            }
            return RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo);
        }

        // The metric member is read according to the row's own dimension. When no metric member is
        // set, there is nothing to restrict, so the standard list is returned.
        String metricDimMemberNumberString = RuleJsUtils.getMetricDimMemberNumberString(ruleManageRowPojo, ruleManageRowPojo.getDimensionNumberString());
        if (StringUtils.isBlank(metricDimMemberNumberString)) {
            return RuleUtils.getExecuterangePojoList();
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

        String metricDimnumber = SysDimensionEnum.Metric.getNumber();
        // The member is looked up by number with a null view id, so the model cache resolves it
        // without restricting to a particular Metric view.
        Member member = modelCache.getMember(metricDimnumber, null, metricDimMemberNumberString);
        if (member != null && member.hasAgg()) {
            return RuleJsUtils.getAggExecuterangePojoList();
        }
        return RuleUtils.getExecuterangePojoList();
    }

    /**
     * 获取指标维度成员编码
     */
    public static String getMetricDimMemberNumberString(RuleManageRowPojo ruleManageRowPojo, String currentDimNumberString){
        // For a Metric row, the metric member is the first formula entry, and only when that entry
        // is typed "member"; otherwise null. For other rows, it is the first member of the Metric
        // scope range, or null when that range is absent or empty.
        if(SysDimensionEnum.Metric.getNumber().equals(currentDimNumberString)){
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if(CollectionUtils.isEmpty(formulaPojoList)){
                return null;
            }
            FormulaPojo formulaPojo = formulaPojoList.get(0);
            if(formulaPojo != null && "member".equals(formulaPojo.getTypeString())){
                return formulaPojo.getNumberString();
            }
            return null;
        }else{
            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                    item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
            if(ruleRangePojo == null){
                return null;
            }
            List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
                return null;
            }
            return ruleRangMemberPojoList.get(0).getNumberString();
        }
    }

    /**
     * 函数对象类转为公式保存到规则公式中
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache,
                                                                IRuleFunction ruleFunction){
        // The converter class name is built from the function enum's short name plus
        // "FunctionConvert" in the functionEdit.convert package. That class must have a public
        // no-argument constructor and a public convertToFormulaPojo(IModelCacheHelper,
        // IRuleFunction) method. Any failure in loading, creating or invoking it is logged and
        // rethrown as a KDBizException naming the function.
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);

        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo",IModelCacheHelper.class,IRuleFunction.class);
            Object result = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo)result;
        } catch (Exception e) {
            log.error("convertToFormulaPojo:",e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。","RuleJsUtils_3"
                    ,  "epm-eb-formplugin",functionEunm.getName()));
        }
    }

    /**
     * 获取spf内保存的内容中的函数，转为函数对象
     */
    public static IRuleFunction functionFormulaPojoToRuleFunction(IModelCacheHelper modelCache, FormulaPojo formulaPojo) {
        // The reverse conversion. The function is identified by the formula's tool-enum key, and
        // the converter is found by the same naming rule. Its convertToFunction(IModelCacheHelper,
        // FormulaPojo) method must return an IRuleFunction; any failure becomes the same
        // KDBizException.
        String functionName = formulaPojo.getToolEnumKeyString();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFunction", IModelCacheHelper.class,FormulaPojo.class);
            Object result = method.invoke(instance, modelCache, formulaPojo);
            return (IRuleFunction)result;
        } catch (Exception e) {
            log.error("convertToFunctionError:",e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。","RuleJsUtils_3"
                    ,  "epm-eb-formplugin",functionEunm.getName()));
        }

    }

    /**
     * Turns a stored member combination into an editor "member" token whose main member is the
     * Account member. The Account reference fills the token's id, main member id, name, number,
     * show number and view. Every other referenced dimension becomes a non-main entry carrying its
     * own view. If several Account references exist, the last one wins.
     */
    public static FormulaPojo toFormulaPojo(final IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());//FormulaMember转FormulaPojo需生成uuid
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");
        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);
        for (DimMemberPojo refDimMember : accountMemberPojo.getRefDimMembers()) {
            Long viewId = refDimMember.getViewId();
            String dimNumber = refDimMember.getDimNumber();
            // Each reference is resolved in its own view, so the same member number can map to
            // different members under different views of one dimension.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());
            String viewIdStr = IDUtils.toString(viewId);
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                accountFormulaPojo.setValueString(member.getName());
                accountFormulaPojo.setNumberString(member.getNumber());
                accountFormulaPojo.setShowNumberString(member.getShowNumber());
                accountFormulaPojo.setViewIdString(viewIdStr);//主科目视图ID
                accountFormulaPojo.setViewNumberString(viewNumber);
            } else {
                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setMemberIdString(member.getId().toString());
                formulaMembPojo.setDimNumber(dimNumber);
                formulaMembPojo.setNumberString(member.getNumber());
                formulaMembPojo.setShowNumberString(member.getShowNumber());
                formulaMembPojo.setNameString(member.getName());
                formulaMembPojo.setViewIdString(viewIdStr);
                formulaMembPojo.setViewNumberString(viewNumber);
                // The dimension display name is filled only when the non-main entry has a
                // dimension number and the cache knows that dimension; otherwise the entry keeps
                // no dimension name.
                LambdaUtils.run(() -> {
                    if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                        return;
                    }
                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                    if (dimension == null) {
                        return;
                    }
                    formulaMembPojo.setDimensionNameString(dimension.getName());
                });
                notMainMemberList.add(formulaMembPojo);
            }
        }
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        accountFormulaPojo.setTypeString("member");
        return accountFormulaPojo;
    }

    /**
     * A variant for combinations whose main dimension need not be Account. The main dimension is
     * the first reference's dimension, and the main member is the reference whose id equals the
     * stored main member id. The token's view is the stored main view, and its id is newly
     * generated.
     */
    public static FormulaPojo toFormulaPojoByMainDim(final IModelCacheHelper modelCacheHelper, FormulaMemberPojo accountMemberPojo) {
        FormulaPojo accountFormulaPojo = new FormulaPojo();
        accountFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());//FormulaMember转FormulaPojo需生成uuid
        accountFormulaPojo.setKeyString(accountMemberPojo.getMemberKey());
        accountFormulaPojo.setCallbackMethodNameString("showMembRange");

        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // The reference list must not be empty; its first entry fixes the main dimension for the
        // whole token.
        String mainDimNumber = refDimMembers.get(0).getDimNumber();
        accountFormulaPojo.setMainDimNumber(mainDimNumber);
        Long mainViewId = accountMemberPojo.getMainViewId();
        String viewIdStr = IDUtils.toString(mainViewId);
        accountFormulaPojo.setViewIdString(viewIdStr);
        String mainViewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, mainViewId);
        accountFormulaPojo.setViewNumberString(mainViewNumber);

        List<FormulaMembPojo> notMainMemberList = new ArrayList<>(16);

        StringBuilder nameSb = new StringBuilder();
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();

        // Both the main and the non-main branch append name, number and show number followed by
        // "|", so the token's display text lists every referenced member in list order. Only
        // non-main members are also kept as separate entries.
        for (DimMemberPojo refDimMember : refDimMembers) {
            Long viewId = refDimMember.getViewId();
            String dimNumber = refDimMember.getDimNumber();
            String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, refDimMember.getNumber());

            if (accountMemberPojo.getMainDimMemberId().equals(member.getId())) {
                accountFormulaPojo.setIdString(Convert.toStr(DBServiceHelper.genGlobalLongId()));
                accountFormulaPojo.setMainMemberIdString(member.getId().toString());
                // This show number is provisional: it is replaced later by the joined show-number
                // text of all members.
                accountFormulaPojo.setShowNumberString(member.getShowNumber());//存取号码

                nameSb.append(member.getName()).append("|");
                numberSb.append(member.getNumber()).append("|");
                showNumberSb.append(member.getShowNumber()).append("|");
            } else {
                FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                formulaMembPojo.setMemberIdString(member.getId().toString());
                formulaMembPojo.setDimNumber(dimNumber);
                formulaMembPojo.setNumberString(member.getNumber());
                formulaMembPojo.setShowNumberString(member.getShowNumber());
                formulaMembPojo.setNameString(member.getName());
                formulaMembPojo.setViewIdString(IDUtils.toString(viewId));
                formulaMembPojo.setViewNumberString(viewNumber);

                nameSb.append(member.getName()).append("|");
                numberSb.append(member.getNumber()).append("|");
                showNumberSb.append(member.getShowNumber()).append("|");

                LambdaUtils.run(() -> {
                    if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                        return;
                    }
                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                    if (dimension == null) {
                        return;
                    }
                    formulaMembPojo.setDimensionNameString(dimension.getName());
                });
                notMainMemberList.add(formulaMembPojo);
            }
        }

        // Drops the trailing "|" left by the last member. Every iteration appends, and the list
        // has at least one entry. For example, members named Cash and East give "Cash|East|",
        // trimmed to "Cash|East".
        nameSb.setLength(nameSb.length() - 1);
        numberSb.setLength(numberSb.length() - 1);
        showNumberSb.setLength(showNumberSb.length() - 1);

        accountFormulaPojo.setValueString(nameSb.toString());
        accountFormulaPojo.setNumberString(numberSb.toString());
        accountFormulaPojo.setShowNumberString(showNumberSb.toString());
        accountFormulaPojo.setNotMainMemberList(notMainMemberList);
        accountFormulaPojo.setTypeString("member");

        return accountFormulaPojo;
    }

    /**
     * Converts an Account-main editor token back to a stored combination. The Account member is
     * looked up by the token's number, with no view, and placed first in the reference list. Each
     * non-main entry is then resolved by member id within the view named by the entry's view
     * number.
     */
    public static FormulaMemberPojo toFormulaMemberPojo(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo) {
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());

        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);

        // 获取成员ID
        String mainMemberNumber = accountFormulaPojo.getNumberString();
        // The main member is found by number in the Account dimension without a view, so the
        // token's number must name an existing Account member.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, mainMemberNumber);
        accountMemberPojo.setMainDimMemberId(accountMember.getId());

        DimMemberPojo accountDimMemberPojo = new DimMemberPojo();
        accountDimMemberPojo.setDimNumber(SysDimensionEnum.Account.getNumber());
        accountDimMemberPojo.setDimShortNumber(SysDimensionEnum.Account.getShortNumber());
        accountDimMemberPojo.setId(accountMember.getId());
        accountDimMemberPojo.setNumber(accountMember.getNumber());
        accountDimMemberPojo.setLongNumber(accountMember.getLongNumber());
        accountDimMemberPojo.setName(accountMember.getName());
        refDimMembers.add(accountDimMemberPojo);

        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        // 其他维度
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            final String dimNumber = formulaMembPojo.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            String viewNumberString = formulaMembPojo.getViewNumberString();
            Long viewId = RuleUtils.getViewIdByNumber(modelCacheHelper, dimNumber, viewNumberString);
            // Non-main members are resolved by their stored member id, not by number, inside the
            // view recovered from the view number.
            Member member = modelCacheHelper.getMember(dimNumber, viewId, Convert.toLong(formulaMembPojo.getMemberIdString()));

            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(dimNumber);
            dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            dimMemberPojo.setViewId(viewId);
            dimMemberPojo.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewId));

            refDimMembers.add(dimMemberPojo);
        }

        return accountMemberPojo;
    }

    /**
     * Reverse of toFormulaPojoByMainDim. The main dimension is taken from the token, defaulting to
     * Account when empty; the main view is recovered from the view number; the main member comes
     * from the stored main member id. Non-main members are resolved by number within their own
     * views.
     */
    public static FormulaMemberPojo toFormulaMemberPojoByMainDim(IModelCacheHelper modelCacheHelper, FormulaPojo accountFormulaPojo) {
        FormulaMemberPojo accountMemberPojo = new FormulaMemberPojo();
        accountMemberPojo.setMemberKey(accountFormulaPojo.getKeyString());

        List<DimMemberPojo> refDimMembers = new ArrayList<>(10);
        accountMemberPojo.setRefDimMembers(refDimMembers);

        // 获取成员ID
        String mainDimNumber = accountFormulaPojo.getMainDimNumber();
        if (StringUtils.isEmpty(mainDimNumber)) {
            // 缺省为科目维度
            mainDimNumber = SysDimensionEnum.Account.getNumber();
        }
        String viewNumberString = accountFormulaPojo.getViewNumberString();
        Long viewId = RuleUtils.getViewIdByNumber(modelCacheHelper, mainDimNumber, viewNumberString);
        accountMemberPojo.setMainViewId(viewId);
        String viewNumber = RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, viewId);
        accountMemberPojo.setMainViewNumber(viewNumber);

        //主成员
        Long mainMemId = IDUtils.toLong(accountFormulaPojo.getMainMemberIdString());
        // Tokens saved before main member ids were recorded cannot be converted, so the user is
        // told to upgrade old rules from the rule list first.
        if (IDUtils.isEmptyLong(mainMemId)) {
            throw new KDBizException(ResManager.loadKDString("YearValue函数无维度组合主成员id，请先在规则列表升级旧规则", "RuleJsUtils_2",
                    "epm-eb-formplugin"));
        }
        Member mainMember = modelCacheHelper.getMember(mainDimNumber, viewId, mainMemId);

        accountMemberPojo.setMainDimMemberId(mainMember.getId());

        DimMemberPojo mainDimMemberPojo = new DimMemberPojo();
        mainDimMemberPojo.setDimNumber(mainDimNumber);
        Dimension mainDim = modelCacheHelper.getDimension(mainDimNumber);
        mainDimMemberPojo.setDimShortNumber(mainDim.getShortNumber());
        mainDimMemberPojo.setId(mainMember.getId());
        mainDimMemberPojo.setNumber(mainMember.getNumber());
        mainDimMemberPojo.setLongNumber(mainMember.getLongNumber());
        mainDimMemberPojo.setName(mainMember.getName());
        mainDimMemberPojo.setViewId(viewId);
        mainDimMemberPojo.setViewNumber(viewNumber);
        refDimMembers.add(mainDimMemberPojo);

        List<FormulaMembPojo> notMainMemberList = accountFormulaPojo.getNotMainMemberList();
        // 其他维度
        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
            String viewNumberStrNotMain = formulaMembPojo.getViewNumberString();
            String dimNumber = formulaMembPojo.getDimNumber();
            Long viewIdNotMain = RuleUtils.getViewIdByNumber(modelCacheHelper, dimNumber, viewNumberStrNotMain);
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // Here non-main members are resolved by number, unlike toFormulaMemberPojo, which
            // resolves them by id.
            Member member = modelCacheHelper.getMember(dimNumber, viewIdNotMain, formulaMembPojo.getNumberString());

            DimMemberPojo dimMemberPojo = new DimMemberPojo();
            dimMemberPojo.setDimNumber(dimNumber);
            dimMemberPojo.setDimShortNumber(dimension.getShortNumber());
            dimMemberPojo.setId(member.getId());
            dimMemberPojo.setNumber(member.getNumber());
            dimMemberPojo.setLongNumber(member.getLongNumber());
            dimMemberPojo.setName(member.getName());
            dimMemberPojo.setViewId(viewIdNotMain);
            dimMemberPojo.setViewNumber(RuleUtils.getViewNumber(modelCacheHelper, dimNumber, viewIdNotMain));

            refDimMembers.add(dimMemberPojo);
        }

        return accountMemberPojo;
    }

    /**
     * @return 适用范围中的科目成员属于同一个数据集时返回首个科目成员ID，否则返回null
     */
    public static Long getLeftAccountId(RuleManageRowPojo currentRowPojo, IModelCacheHelper iModelCacheHelper) {
        // Returns the first Account scope member's id when every Account scope member belongs to
        // the same dataset. For example, members in datasets 10 and 10 return the first member's
        // id, while 10 and 20 return null. A member whose dataset id is null leaves the reference
        // unset, so the next member becomes the reference.
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(), item -> item != null
                && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        if (ruleRangePojo == null) {
            return null;
        }
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
        if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
            return null;
        }
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
            Member accountMember = iModelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());
            Long itemDatasetIdLong = accountMember.getDatasetId();
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else {
                if (!datasetIdLong.equals(itemDatasetIdLong)) {
                    return null;
                }
            }
        }
        return accountMemberIdLong;
    }

    /**
     * 检查当前行规则的适用范围是否含有科目成员，如果有，判断科目成员是否属于同一个数据集
     *
     * @return 返回科目成员ID
     */
    public static Long checkCurrentRowsRangeHasAccountMember(ModelPojo modelPojo, final RuleManageRowPojo currentRowPojo, final IModelCacheHelper modelCacheHelper) {
        // The row's position is found by matching its id against the model's rows; a row that is
        // not in the model returns null without any check. The one-based position is what the
        // error messages report.
        Integer targetIndexInteger = LambdaUtils.getTargetIndexInteger(modelPojo.getRuleManageRowPojoList(), item -> item != null
                && !(currentRowPojo == null) && currentRowPojo.getIdString().equals(item.getIdString()));
        if (targetIndexInteger == null) {
            return null;
        }
        Integer orderNumberInteger = targetIndexInteger + 1;
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(currentRowPojo.getRuleRangePojoList(), item -> item != null
                && SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
        // A row without Account scope members cannot be checked for a common dataset, so this is
        // reported as an error instead of returning null, as getLeftAccountId does.
        if (ruleRangePojo == null || CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
            throw new KDBizException(ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。", "RuleErrorInfo_37"
                    , "epm-eb-formplugin", orderNumberInteger));
        }
        Long datasetIdLong = null;
        Long accountMemberIdLong = null;
        // The first member fixes the dataset, and every later member must match it. For example,
        // members in datasets 10, 10 and 20 fail on the third member.
        for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangePojo.getRuleRangMemberPojoList()) {
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, ruleRangMemberPojo.getNumberString());
            Long itemDatasetIdLong = accountMember.getDatasetId();
            if (datasetIdLong == null) {
                datasetIdLong = itemDatasetIdLong;
                accountMemberIdLong = accountMember.getId();
            } else {
                if (!datasetIdLong.equals(itemDatasetIdLong)) {
                    //适用范围内的科目成员不属于同一个数据集
                    throw new KDBizException(ResManager.loadResFormat("请检查第%1行规则适用范围中的所有科目成员是否属于同一个数据集。",
                            "RuleErrorInfo_38", "epm-eb-formplugin",
                            orderNumberInteger));
                }
            }
        }
        return accountMemberIdLong;
    }

    /**
     * For every editable row with a right-hand side, compares the dataset of the left Account
     * member with the dataset of each right-hand member or YearValue function. When the datasets
     * differ, dimensions that exist on only one side must be pinned: right-only dimensions in the
     * member's own combination, left-only dimensions in the row's scope ranges.
     */
    public static void checkScopeOfMember(ModelPojo modelPojo, IModelCacheHelper modelCache) {
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            // A missing or non-positive order number is replaced by the one-based list position,
            // so error messages and later checks see a usable row number.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            // Rows with two or fewer formula entries have no right-hand side, so the scan below
            // starts at index 2.
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                continue;
            }

            final String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            Member mainAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);

            // The left side's dimension set is the left Account member's dataset dimensions minus
            // Account itself. Account is compared separately, through datasets.
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(mainAccountMember.getDatasetId());
            Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
            dimensionMap.forEach((k,v)->{
                if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                    leftDimensionMap.put(k, v);
                }
            });

            Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();
            final Long leftMemberDatasetIdLong = mainAccountMember.getDatasetId();

            //循环公式，寻找成员或YearValue函数
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);
                boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                        && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
                if (!("member".equals(formulaPojo.getTypeString()) || yearValueFunc)) {
                    continue;
                }

                // The right Account member is the formula's own number when the row dimension is
                // Account. Otherwise it is the Account entry among the non-main members, or null
                // when the combination has none.
                String rightAccountMemberNumberString = LambdaUtils.get(()->{
                    if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                        return formulaPojo.getNumberString(); //主维度，直接获取主维度数值
                    } else{//从notMainMember自行获取科目
                        FormulaMembPojo accountFormulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), item ->
                                item != null && SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                        if (accountFormulaMembPojo == null) {
                            return null;
                        }
                        return accountFormulaMembPojo.getNumberString();
                    }
                });

                // For YearValue, the Account member comes from the function's third sub-formula.
                // It is found either among that sub-formula's non-main members or by its main
                // member id when the row dimension is Account, and it replaces the value found
                // above.
                if (yearValueFunc) {
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                        List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                rightAccountMemberNumberString = formulaMembPojo.getNumberString();
                                break;
                            }
                        }
                    }else{
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(),
                                null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                        if (member != null) {
                            rightAccountMemberNumberString = member.getNumber();
                        }
                    }
                }

                // Entries with no resolvable Account member are skipped; they cannot be attributed
                // to a dataset.
                if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                    continue;
                }
                Member rightAccountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountMemberNumberString);
                if(rightAccountMember == null){
                    continue;
                }
                final Long notMainMemberDatasetIdLong = rightAccountMember.getDatasetId();
                //不一致，检查
                if (!leftMemberDatasetIdLong.equals(notMainMemberDatasetIdLong)) {
                    Map<String, Dimension> rdimensionMap = modelCache.getDimensionMap(rightAccountMember.getDatasetId());
                    Map<String, Dimension> notMainDimensionMap = new HashMap<>(16);
                    rdimensionMap.forEach((k,v)->{
                        if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                            notMainDimensionMap.put(k, v);
                        }
                    });

                    Set<String> notMainDimensionNumberStringSet = notMainDimensionMap.keySet();
                    Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, notMainDimensionNumberStringSet);
                    // The right-only check is skipped for YearValue functions; only plain member
                    // tokens must name members for dimensions their dataset adds.
                    if (!yearValueFunc && notMainDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
                        Collection<String> subtractNumberStringSet = CollectionUtils.subtract(notMainDimensionNumberStringSet, intersectionNumberStringSet);
                        Map<String, FormulaMembPojo> subtractFormulaMembPojoMap = LambdaUtils.get(()->{
                            if (CollectionUtils.isEmpty(formulaPojo.getNotMainMemberList())) {
                                return Collections.emptyMap();
                            }
                            // If two non-main entries share a dimension number, Collectors.toMap
                            // throws IllegalStateException.
                            return formulaPojo.getNotMainMemberList().stream()
                                    .filter(notMainFormulaMembPojo -> notMainFormulaMembPojo != null && subtractNumberStringSet.contains(notMainFormulaMembPojo.getDimNumber()))
                                    .collect(Collectors.toMap(FormulaMembPojo::getDimNumber, notMainFormulaMembPojo -> notMainFormulaMembPojo));
                        });
                        //右式数据集多出的维度未在成员中全部指定时报错
                        if(subtractNumberStringSet.size() != subtractFormulaMembPojoMap.size()){
                            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractFormulaMembPojoMap.keySet());
                            // The message lists the unset dimensions as "name(number)", sorted and
                            // joined by commas, so the text is stable across runs.
                            String dimensionString = notMainDimensionMap.entrySet().stream()
                                    .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                                    .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                    .sorted()
                                    .collect(Collectors.joining(","));
                            final String formulaPojoString = StrUtils.format("{}({})", formulaPojo.getValueString(), formulaPojo.getNumberString());
                            throw new KDBizException(ResManager.loadResFormat("请设置第%1行规则中右等式“%2”的成员范围为“%3”。",
                                    "RuleErrorInfo_54", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger(), formulaPojoString, dimensionString
                            ));
                        }
                    }
                    // Applies to members and YearValue alike. Left-only dimensions count as
                    // covered only when the row has a scope range for them with at least one
                    // member.
                    if (leftDimensionNumberStringSet.size() > intersectionNumberStringSet.size()) {
                        Collection<String> subtractNumberStringSet = CollectionUtils.subtract(leftDimensionNumberStringSet, intersectionNumberStringSet);
                        Map<String, RuleRangePojo> subtractRuleRangePojoMap = ruleManageRowPojo.getRuleRangePojoList().stream()
                                .filter(item -> item != null
                                        && subtractNumberStringSet.contains(item.getNumberString())
                                        && CollectionUtils.isNotEmpty(item.getRuleRangMemberPojoList()))
                                .collect(Collectors.toMap(RuleRangePojo::getNumberString, item -> item));
                        if(subtractRuleRangePojoMap.size() != subtractNumberStringSet.size()){
                            //差集维度在规则适用范围中无成员值，报错
                            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, subtractRuleRangePojoMap.keySet());
                            String dimensionString = leftDimensionMap.entrySet().stream()
                                    .filter(entry -> unsetDimensionNumberStringSet.contains(entry.getKey()))
                                    .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                    .sorted()
                                    .collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("请设置第%1行规则的适用范围为%2。",
                                    "RuleErrorInfo_55", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger(), dimensionString
                            ));
                        }
                    }
                }
            }
        }

    }


    /**
     * 校验所有行规则中，YearValue函数的维度，是否属于左式数据集
     */
    public static void checkYearValueDimContainLeftDataSet(ModelPojo modelPojo) {
        // Row 0's model id selects the model cache, so the model must contain at least one row,
        // and all rows are taken to belong to that model.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                continue;
            }

            final String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);

            Map<String, Dimension> mainDimensionMap = modelCacheHelper.getDimensionMap(mainAccountMember.getDatasetId());

            Map<String, Dimension> leftDimensionMap = new HashMap<>(16);
            mainDimensionMap.forEach((k,v)->{
                if (!SysDimensionEnum.Account.getNumber().equals(k)) {
                    leftDimensionMap.put(k, v);
                }
            });


            Set<String> leftDimensionNumberStringSet = leftDimensionMap.keySet();

            //循环公式，寻找有YearValue
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);

                boolean yearValueFunc = "function".equals(formulaPojo.getTypeString())
                        && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString());
                // Only YearValue functions are checked here. When no Account member can be
                // resolved from the third sub-formula, the function works on dimensions alone and
                // is checked below.
                if (yearValueFunc) {
                    String rightAccountMemberNumberString = "";
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                    if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                rightAccountMemberNumberString = formulaMembPojo.getNumberString();
                                break;
                            }
                        }
                    }else{
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                                null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                        if (member != null) {
                            rightAccountMemberNumberString = member.getNumber();
                        }
                    }
                    // For a pure-dimension YearValue whose main dimension is not Account, the main
                    // dimension, its non-main dimensions and a nested child function's dimension
                    // must all belong to the left dataset. For example, left {Entity, Period} and
                    // selected {Entity, Channel} fail on Channel.
                    if (StringUtils.isBlank(rightAccountMemberNumberString)) { //纯维度函数
                        Set<String> selYVDimNumberSet = new HashSet<>(16);
                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        if (!SysDimensionEnum.Account.getNumber().equals(mainDimNumber)) {
                            selYVDimNumberSet.add(mainDimNumber);
                            if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                                selYVDimNumberSet.addAll(notMainMemberList.stream().map(FormulaMembPojo::getDimNumber).collect(Collectors.toSet()));
                            }

                            FormulaPojo childFormulaPojo = formulaPojo.getChildFormulaPojo();
                            if (childFormulaPojo != null) { //有嵌套函数
                                // The nested function is rebuilt through its reflective converter,
                                // and its dimension is read from the DIMENSIONLIST value.
                                IRuleFunction childFun = functionFormulaPojoToRuleFunction(modelCacheHelper, childFormulaPojo);
                                Map<String, Object> allValues = childFun.getAllValues();
                                String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                                selYVDimNumberSet.add(dimNumber);
                            }

                            Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftDimensionNumberStringSet, selYVDimNumberSet);
                            if (selYVDimNumberSet.size() > intersectionNumberStringSet.size()) {
                                Collection<String> subtractNumberStringSet = CollectionUtils.subtract(selYVDimNumberSet, intersectionNumberStringSet);
                                // Dimension names for the message are fetched in one call for all
                                // offending dimension numbers.
                                Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(subtractNumberStringSet.toArray(new String[0]));
                                String dimensionString = dimensionMap.entrySet().stream()
                                        .filter(entry -> subtractNumberStringSet.contains(entry.getKey()))
                                        .map(entry -> StrUtils.format("{}({})", entry.getValue().getName(), entry.getValue().getNumber()))
                                        .sorted()
                                        .collect(Collectors.joining(","));
                                final String formulaPojoString = StrUtils.format("{}", formulaPojo.getValueString());
                                throw new KDBizException(ResManager.loadResFormat("第%1行规则中右等式“%2”设置了左式数据集不存在的维度“%3”，请检查。",
                                        "RuleErrorInfo_69", "epm-eb-formplugin",
                                        ruleManageRowPojo.getOrderNumberInteger(), formulaPojoString, dimensionString));
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 校验YearValue函数引用不同数据集时：
     * 1.若选择全部或非明细，YearValue函数不能跨数据集
     * 2.若成员使用了非年的期间变量（期间偏移），YearValue函数不能跨数据集
     */
    public static void checkDifferentDataSetFunc(ModelPojo modelPojo){
        // Period variables for the whole model are read once, before the row loop, and then
        // matched by dimension id and number for each BudgetPeriod variable member.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();

        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo == null || Boolean.TRUE.equals(ruleManageRowPojo.getReadOnlyBoolean())) {
                continue;
            }
            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
            if (orderNumberInteger == null || orderNumberInteger <= 0) {
                orderNumberInteger = i + 1;
                ruleManageRowPojo.setOrderNumberInteger(orderNumberInteger);
            }
            // The row's execute range, parsed once, decides whether a cross-dataset YearValue is
            // allowed.
            LeafFeature leafFeature = LeafFeature.of(ruleManageRowPojo.getExecuterangeString());

            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList) || formulaPojoList.size() <= 2) {
                continue;
            }

            //左等式数据集
            final String leftAccountNumberString = RuleUtils.getLeftAccountNumberString(ruleManageRowPojo);
            Member mainAccountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNumberString);
            Long leftDatasetId = mainAccountMember.getDatasetId();

            Map<String, Long> periodOffset = new HashMap<>(16);
            boolean hasDiffDataSet = false;

            //循环公式，寻找有YearValue
            String yearValueName = RuleFunctionEnum.YearValue.getName();
            // Unlike the other checks, this loop visits every formula entry from index 0, so
            // left-side members also contribute period offsets.
            for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                String typeString = formulaPojo.getTypeString();
                if ("member".equals(typeString)) {
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            // Only BudgetPeriod non-main members flagged as variables can be
                            // period offsets. A variable whose group type is in the YEAR list is
                            // not counted; any other matched variable is.
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber())
                                    && formulaMembPojo.isVariable()) {

                                LambdaUtils.run(()->{

                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {return;}

                                    //非年的期间变量视为期间偏移
                                    EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item ->
                                            dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                                    if (ebPeriodvariable == null) {return;}
                                    if (EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) { //是年
                                        return;
                                    }
                                    // Keyed by the formula's key. Only whether the map is empty is
                                    // used below.
                                    periodOffset.put(formulaPojo.getKeyString(), ebPeriodvariable.getIdLong());
                                });
                            }
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())
                        && yearValueName.equals(formulaPojo.getToolEnumKeyString())) {
                    String rightAccountMemberNumberString = "";

                    // As in the other checks, the YearValue function's Account combination sits in
                    // its third sub-formula.
                    FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                    List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();

                    if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            if (SysDimensionEnum.Account.getNumber().equals(formulaMembPojo.getDimNumber())) {
                                rightAccountMemberNumberString = formulaMembPojo.getNumberString();
                                break;
                            }
                        }
                    }else{
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                                null, IDUtils.toLong(accFormulaPojo.getMainMemberIdString()));
                        if (member != null) {
                            rightAccountMemberNumberString = member.getNumber();
                        }
                    }

                    if (StringUtils.isBlank(rightAccountMemberNumberString)) {
                        continue;
                    }
                    Member rightMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, rightAccountMemberNumberString);
                    Long rightDatasetId = rightMember.getDatasetId();
                    // Once a YearValue with a different dataset is seen, the flag stays true for
                    // the rest of the row; later functions do not reset it.
                    if (!hasDiffDataSet) {//不一致
                        if (!IDUtils.equals(leftDatasetId, rightDatasetId)) {
                            hasDiffDataSet = true;
                        }
                    }
                }
            }
            // Example: a row with execute range ALL whose YearValue reads an Account member from
            // another dataset is rejected; the same row with LEAF passes this check but still
            // fails the next one if it has a period offset.
            if (hasDiffDataSet && (LeafFeature.NOTLEAF == leafFeature || LeafFeature.ALL == leafFeature)) { // 全部 是非明细的处理
                throw new KDBizException(ResManager.loadResFormat("第%1行都适用或仅非明细的规则%2函数不允许跨数据集。",
                        "RuleErrorInfo_70", "epm-eb-formplugin",
                        orderNumberInteger, yearValueName));
            }

            if (hasDiffDataSet && !periodOffset.isEmpty()) {//期间偏移时不允许跨数据集
                throw new KDBizException(ResManager.loadResFormat("第%1行期间偏移的规则%2函数不允许跨数据集。",
                        "RuleErrorInfo_71", "epm-eb-formplugin",
                        orderNumberInteger, yearValueName));
            }
        }
    }

    /**
     * 校验单个规则中同一维度是否混用不同视图，并设置规则的维度视图
     */
    public static void checkDifferentView(ModelPojo modelPojo) {
        // Checks, row by row, that each dimension uses at most one view across the row's main
        // dimension, scope ranges, member tokens and function combinations. It then stores the
        // dimension-to-view mapping on the row. Views are collected per row, so different rows may
        // use different views of the same dimension.
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return;
        }
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        //维度-视图，校验同一个维度是否存在多个视图
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            // A fresh map for each row; empty view ids are never added, so members without a view
            // do not count as a second view.
            Map<String, Set<Long>> dimViewMap = new HashMap<>(16);
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
            String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
            String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();

            // The row's main dimension starts with the row's main view, when one is set.
            Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
            Long mainView = IDUtils.toLong(mainDimViewIdStr);
            if (IDUtils.isNotEmptyLong(mainView)) {
                viewIdSet.add(mainView);
            }

            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            // Holds only dimensions whose scope range has members; functions with a scope later
            // require their dimension to be in this set.
            Set<String> ruleRangeDimSet = new HashSet<>(16);
            if(CollectionUtils.isNotEmpty(ruleRangePojoList)){
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList){
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
                        continue;
                    }
                    String dimNumberStr = ruleRangePojo.getNumberString();
                    ruleRangeDimSet.add(dimNumberStr);
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList){
                        viewIdSet = dimViewMap.computeIfAbsent(dimNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            viewIdSet.add(viewId);
                        }
                        // The check runs after each addition. For example, Entity scope members in
                        // views 101 and 102 fail as soon as 102 is added.
                        if (viewIdSet.size() > 1) {
                            Dimension dimension = modelCacheHelper.getDimension(dimNumberStr);
                            throw new KDBizException(ResManager.loadResFormat(
                                    "第%1行规则适用范围的%2维度不允许跨视图，请检查。",
                                    "RuleErrorInfo_73", "epm-eb-formplugin",
                                    orderNumberInteger, dimension.getName()));
                        }
                    }
                }
            }


            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);

                if ("member".equals(formulaPojo.getTypeString())) {
                    // A member token's own view is counted under the row's dimension, because the
                    // token's main member belongs to that dimension.
                    viewIdSet = dimViewMap.computeIfAbsent(dimensionNumberStr, k -> Sets.newHashSetWithExpectedSize(16));
                    Long memViewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    if (IDUtils.isNotEmptyLong(memViewId)) {
                        viewIdSet.add(memViewId);
                    }

                    if (viewIdSet.size() > 1) {
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberStr);
                        throw new KDBizException(ResManager.loadResFormat(
                                "第%1行规则的%2成员%3维度不允许跨视图，请检查。"
                                , "RuleErrorInfo_74", "epm-eb-formplugin",
                                orderNumberInteger, formulaPojo.getValueString(), dimension.getName()));

                    }
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList))
                    {continue;}
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            viewIdSet.add(viewId);
                        }
                        if (viewIdSet.size() > 1) {
                            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2成员%3维度不允许跨视图，请检查。", "RuleErrorInfo_74", "epm-eb-formplugin",
                                    orderNumberInteger, formulaMembPojo.getNameString(), dimension.getName()
                            ));
                        }
                    }

                } else if ("function".equals(formulaPojo.getTypeString())) {
                    String functionName = formulaPojo.getToolEnumKeyString();
                    // These four functions carry a member combination in their third sub-formula,
                    // checked like a member token; other functions carry only dimension
                    // references, handled by the recursive helper.
                    boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionP.getName().equals(functionName);
                    if (hasAccount) {
                        FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        viewIdSet = dimViewMap.computeIfAbsent(mainDimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                        Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            viewIdSet.add(viewId);
                        }
                        if (viewIdSet.size() > 1) {
                            Dimension dimension = modelCacheHelper.getDimension(mainDimNumber);
                            throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75"
                                    , "epm-eb-formplugin",
                                    orderNumberInteger, functionName, dimension.getName()));
                        }

                        List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                String dimNumber = formulaMembPojo.getDimNumber();
                                viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
                                Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                if (IDUtils.isNotEmptyLong(formulaMemViewId)) {
                                    viewIdSet.add(formulaMemViewId);
                                }
                                if (viewIdSet.size() > 1) {
                                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                                    throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_75"
                                            , "epm-eb-formplugin",
                                            orderNumberInteger, functionName, dimension.getName()));
                                }
                            }
                        }
                        //递归校验
                        checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo());

                    } else{//无科目函数，只考虑顶层和嵌套函数涉及的视图
                        checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo);
                    }
                }

            }
            //设置当前规则的维度视图
            Map<String, String> ruleView = RuleUtils.getRuleViewMap(modelCacheHelper, dimViewMap);
            if(!ruleView.isEmpty()) {
                ruleManageRowPojo.setRuleView(ruleView);
            }
        }

    }

    /**
     * Validates one function and then its nested child, recursively. The function is rebuilt
     * through its converter, and its dimension is read from the DIMENSIONLIST value. Blank
     * dimensions and dimensions without views are skipped. A scoped function's dimension must have
     * scope members. The function's view, read from "allvals_view_id", must agree with the views
     * already collected for that dimension.
     */
    private static void checkChildFunctionDifferentView(IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> dimViewMap, Integer orderNumberInteger,
                                                        Set<String> ruleRangeDimSet, FormulaPojo formulaPojo) {
        if(formulaPojo == null){return;}
        IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
        String functionName = function.getFunctionName();
        Map<String, Object> allValues = function.getAllValues();
        String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {//不需要视图的维度
            return;
        }
        //有Scope的函数，适用范围必须指定特定的维度
        if(RuleFunctionEnum.isWithScopeSameViewFunction(functionName) && !ruleRangeDimSet.contains(dimNumber)){
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("第%1行规则使用了%2函数，适用范围%3维度必须指定成员范围。",
                    "RuleErrorInfo_77", "epm-eb-formplugin",
                    orderNumberInteger, functionName, dimension.getName()));
        }
        String viewIdStr = (String)allValues.get("allvals_view_id");

        Set<Long> viewIdSet = dimViewMap.computeIfAbsent(dimNumber, k -> Sets.newHashSetWithExpectedSize(16));
        Long viewId = IDUtils.toLong(viewIdStr);
        if (IDUtils.isNotEmptyLong(viewId)) {
            viewIdSet.add(viewId);
        }
        if (viewIdSet.size() > 1) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            throw new KDBizException(ResManager.loadResFormat("第%1行规则的%2函数的关系函数%3维度不允许跨视图，请检查。", "RuleErrorInfo_76"
                    , "epm-eb-formplugin",
                    orderNumberInteger, functionName, dimension.getName()));
        }

        //递归校验
        if(formulaPojo.getChildFormulaPojo() != null){
            checkChildFunctionDifferentView(modelCacheHelper, dimViewMap, orderNumberInteger, ruleRangeDimSet, formulaPojo.getChildFormulaPojo());
        }
    }

    /**
     * Returns true when any view-capable dimension reference in a row lacks a view id, and in that
     * case also asks the "UpdateOldRuleService" business service to upgrade the model's old rules.
     * Calling it therefore has a side effect whenever it returns true. Order numbers are filled
     * along the way.
     */
    public static boolean checkRuleViewNeedUpgrade(ModelPojo modelPojo) {
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if(CollectionUtils.isEmpty(ruleManageRowPojoList)){
            return false;
        }
        boolean needUpdateRule = false;
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            Integer orderNumberInteger = ruleManageRowPojo.getOrderNumberInteger();
            String mainDimViewIdStr = ruleManageRowPojo.getMainDimViewIdString();
            String dimensionNumberStr = ruleManageRowPojo.getDimensionNumberString();
            Long mainView = IDUtils.toLong(mainDimViewIdStr);
            // A main dimension without a view ends the row loop at once, so later rows are not
            // inspected.
            if (dimHasView(dimensionNumberStr) && IDUtils.isEmptyLong(mainView)) {
                needUpdateRule = true;
                break;
            }
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if(CollectionUtils.isNotEmpty(ruleRangePojoList)){
                for (RuleRangePojo ruleRangePojo : ruleRangePojoList){
                    List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                    if(CollectionUtils.isEmpty(ruleRangMemberPojoList)){
                        continue;
                    }
                    String dimNumberStr = ruleRangePojo.getNumberString();
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList){
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        if (dimHasView(dimNumberStr) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            // This break leaves only the member loop; later scope ranges and
                            // formulas are still scanned, but the flag cannot return to false.
                            break;
                        }
                    }
                }
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            for (int j = 2; j < formulaPojoList.size(); j++) {
                FormulaPojo formulaPojo = formulaPojoList.get(j);
                if ("member".equals(formulaPojo.getTypeString())) {
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)){continue;}
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        String dimNumber = formulaMembPojo.getDimNumber();
                        Long viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        if (dimHasView(dimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            break;
                        }
                    }
                } else if ("function".equals(formulaPojo.getTypeString())) {
                    String functionName = formulaPojo.getToolEnumKeyString();
                    boolean hasAccount = RuleFunctionEnum.YearValue.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionSP.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionPC.getName().equals(functionName)
                            || RuleFunctionEnum.RecognitionP.getName().equals(functionName);
                    if (hasAccount) {
                        FormulaPojo accFormulaPojo = formulaPojo.getSubFormulaPojoList().get(2);
                        String mainDimNumber = accFormulaPojo.getMainDimNumber();
                        Long viewId = IDUtils.toLong(accFormulaPojo.getViewIdString());
                        if (dimHasView(mainDimNumber) && IDUtils.isEmptyLong(viewId)) {
                            needUpdateRule = true;
                            break;
                        }
                        List<FormulaMembPojo> notMainMemberList = accFormulaPojo.getNotMainMemberList();
                        if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                String dimNumber = formulaMembPojo.getDimNumber();
                                Long formulaMemViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                if (dimHasView(dimNumber) && IDUtils.isEmptyLong(formulaMemViewId)) {
                                    needUpdateRule = true;
                                    break;
                                }
                            }
                        }
                        //递归校验
                        needUpdateRule = checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo.getChildFormulaPojo(), needUpdateRule);

                    } else {//无科目函数，只考虑顶层和嵌套函数涉及的视图
                       needUpdateRule =  checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger,formulaPojo, needUpdateRule);
                    }
                }
            }
        }
        // The model id and true are passed to the service, so every old rule of the model is
        // upgraded, not just the rows found here.
        if(needUpdateRule){
            //强制升级
            DispatchServiceHelper.invokeBizService("epm", "eb", "UpdateOldRuleService", "autoUpdateOldRule",
                    new Object[]{modelIdLong, true});
        }
        return needUpdateRule;
    }

    /**
     * Walks down the nested-function chain and inspects only the innermost function. CurrMBR,
     * blank dimensions, dimensions without views, and functions with neither a member nor a
     * member-range value leave the flag unchanged; otherwise a missing "allvals_view_id" sets it
     * to true.
     */
    private static boolean checkChildFunctionViewNeedUpgrade(IModelCacheHelper modelCacheHelper, Integer orderNumberInteger, FormulaPojo formulaPojo, boolean needUpdateRule) {
        if(formulaPojo == null){return needUpdateRule;}
        //递归校验
        if (formulaPojo.getChildFormulaPojo() != null) {
            needUpdateRule =  checkChildFunctionViewNeedUpgrade(modelCacheHelper, orderNumberInteger, formulaPojo.getChildFormulaPojo(), needUpdateRule);
        }else{
            IRuleFunction function = functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
            String functionName = function.getFunctionName();
            if (RuleFunctionEnum.CurrMBR.getName().equals(functionName)) {
                return needUpdateRule;
            }
            Map<String, Object> allValues = function.getAllValues();
            String dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (StringUtils.isBlank(dimNumber) || View.NoViewDimNums.contains(dimNumber)) {//不需要视图的维度
                return needUpdateRule;
            }
            if(!allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())
                    && !allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                return needUpdateRule;
            }
            String viewIdStr = (String)allValues.get("allvals_view_id");
            Long viewId = IDUtils.toLong(viewIdStr);
            if (IDUtils.isEmptyLong(viewId)) {
                needUpdateRule =  true;
            }

        }
        return needUpdateRule;
    }

    /**
     * 维度是否可以设置视图
     */
    public static boolean dimHasView(String dimensionNumber){
        if(StringUtils.isBlank(dimensionNumber)){
            return false;
        }
        return !View.NoViewDimNums.contains(dimensionNumber);
    }
}
