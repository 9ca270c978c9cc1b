/*
 * Loads stored budget business rules and turns them into the row objects the rule editor works
 * with. getRuleManageRowPojoList reads rule headers, formula member rows, function rows and the
 * model's period variables in bulk. It then builds each row through getRuleManageRowPojo, on the
 * calling thread or in a pool when more than 50 ids are requested, and sorts the rows by id. Each
 * row combines dimension options, the applicable range (getRuleRangePojoList, then
 * getRuleRangMemberPojoList) and a tokenized formula: the stored string is split at "=", and its
 * right-side member tokens are filled from objects built by getFormulaPojoMap and
 * getFunctionFormulaPojoMap. getEditRuleManageRowPojoList pairs each formal rule with its edit
 * counterpart. Dimension, member and view lookups go through the model cache obtained from
 * ModelCacheContext.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>描述：读取业务规则<p>
 **/
public class RuleManageQueryOp {

    /**
     * Logger used only by the catch-all branch of getRuleManageRowPojoList.
     */
    private static final Log log = LogFactory.getLog(RuleManageQueryOp.class);

    /**
     * 根据规则id读取规则对象
     *
     * @param ruleIdLongCollection 规则id集合
     * @return 规则对象
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(Collection<Long> ruleIdLongCollection) {
        // The whole load runs inside one try, so any exception, including one raised inside a
        // worker thread, reaches the caller as a KDBizException.
        try {
            if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
                // A null or empty id collection yields null rather than an empty list, and so do
                // ids that match no stored rule, so callers must test for null.
                return null;
            }
            //获取规则
            List<EbBizruleset> ebBizrulesetList = getEbBizrulesets(ruleIdLongCollection);
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return null;
            }
            // Formula member rows and function rows for all requested rules are read with one
            // query each and shared by every row build. getRuleManageRowPojo filters them by rule
            // id, so the number of queries does not grow with the number of rules.
            List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                    .field(new String[]{"fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid"})
                    .whereIn("fruleid", ruleIdLongCollection)
                    .toRowList();
            //获取函数
            List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                    .field(new String[]{"fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr"})
                    .whereIn("fruleid", ruleIdLongCollection)
                    .toRowList();
            int ruleSizeInt = ruleIdLongCollection.size();
            List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(ruleSizeInt);
            // Each RangeEnum is keyed by its index rendered as text, because stored member
            // conditions keep their scope in that form; a scope of "2" resolves to the RangeEnum
            // whose getIndex() is 2.
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values())
                    .collect(Collectors.toMap(rangeEnum -> String.valueOf(rangeEnum.getIndex()), rangeEnum -> rangeEnum));
            // Period variables are loaded only for the model of the first returned rule and handed
            // to every row, so every row in the batch is matched against this model's variables.
            Long modelIdLong = ebBizrulesetList.get(0).getModelLong();
            List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                    .field(new String[]{"fid", "fnumber", "fname", "fdimensionid", "fmodelid", "fgrouptype"})
                    .whereEqual("fmodelid", modelIdLong)
                    .toRowList();
            // Up to 50 requested ids are converted on the calling thread; larger batches submit
            // one task per found rule to the common pool. With 50 ids the loop runs serially; with
            // 51 ids, 51 futures are created if all rules exist.
            if (ruleSizeInt <= 50) {//串行转换数据
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    ruleManageRowPojoList.add(
                            getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList, ebPeriodvariableList));
                }
            } else {
                List<Future<RuleManageRowPojo>> futureList = new ArrayList<>(ruleSizeInt);
                // The caller's trace id is captured once and set on each worker's request context,
                // so log output written during parallel conversion carries the request's trace.
                String traceId = RequestContext.getOrCreate().getTraceId();
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    futureList.add(EpmThreadPools.CommPools.submit(() -> {
                        RequestContext.getOrCreate().setTraceId(traceId);
                        return getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList, ebPeriodvariableList);
                    }));
                }
                // Futures are joined in submission order and get blocks until each row is built.
                // An exception inside a task arrives wrapped in ExecutionException, so it reaches
                // the generic catch below even when the task threw a KDBizException.
                for (Future<RuleManageRowPojo> ruleManageRowPojoFuture : futureList) {
                    ruleManageRowPojoList.add(ruleManageRowPojoFuture.get());
                }
            }
            // Rows come back ascending by numeric rule id, whichever branch built them. Comparing
            // as Long puts id 9 before id 10, which string order would not.
            return ruleManageRowPojoList.stream().sorted(Comparator.comparing((item) -> ObjUtils.getLong(item.getIdString()))).collect(Collectors.toList());
        } catch (KDBizException exception) {
            throw exception;
        } catch (Exception exception) {
            log.error("获取规则对象出错：", exception);
            throw new KDBizException(ResManager.loadKDString("获取规则对象出错，请联系管理员。",
                    "RuleManageQueryOp_11", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reads the header columns that getRuleManageRowPojo consumes, one row per existing id; ids
     * without a row are simply absent from the result.
     */
    private static List<EbBizruleset> getEbBizrulesets(Collection<Long> ruleIdLongCollection) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fdescription", "fstatus", "fperiodoffset", "fexecuterange", "fusescope", "fformulastring", "fgroupid", "fnumber", "fname",
                        "fmaindimensionid", "fbizctrlrangeid", "fmodel", "fruleview"})
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        return ebBizrulesetList;
    }

    /**
     * 根据规则实体组装规则对象
     *
     * @param ebBizruleset               规则实体
     * @param rangeEnumMap               适用类型枚举
     * @param ebBizruleformulaaccList    公式成员
     * @param ebRulefunctionList         规则函数
     * @param ebPeriodvariableList       期间变量
     * @return 规则对象
     */
    public static RuleManageRowPojo getRuleManageRowPojo(EbBizruleset ebBizruleset, Map<String, RangeEnum> rangeEnumMap, List<EbBizruleformulaacc> ebBizruleformulaaccList, List<EbRulefunction> ebRulefunctionList, List<EbPeriodvariable> ebPeriodvariableList) {

        RuleManageRowPojo ruleManageRowPojo;

        // Order matters in the steps below. The id must be set before the formula filters that
        // compare against getIdString, and the main dimension number must be set before the view
        // lookup that follows the formula build.
        ruleManageRowPojo = new RuleManageRowPojo();
        //规则ID
        ruleManageRowPojo.setIdString(ObjUtils.getString(ebBizruleset.getIdLong()));
        //number
        ruleManageRowPojo.setNumberString(ebBizruleset.getNumberString());
        //type
        if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString()) && ruleManageRowPojo.getNumberString().endsWith(".edit")) {
            // A number ending in ".edit" marks the row as an edit-type rule; for other numbers the
            // type is not set here.
            ruleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
        }
        //名称
        ruleManageRowPojo.setNameString(ebBizruleset.getNameString());
        //业务模型id
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBizruleset.getBizctrlrangeidLong()));
        //模型id
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ebBizruleset.getModelLong()));
        //业务模型名称
        DynamicObject businessModelDynamicObject = BusinessModelServiceHelper.getInstance().getBusinessModel(ebBizruleset.getBizctrlrangeidLong());
        // When the business model cannot be found, the name stays unset and the row is still
        // built.
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }
        //组装维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebBizruleset.getModelLong());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(ebBizruleset.getBizctrlrangeidLong());
        // Dimension choices are the dimensions of the rule's business model, minus the budget
        // period dimension. Each option shows the dimension name and carries the dimension number
        // as its value.
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                })
                .collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);
        // The stored main dimension id is resolved through the model cache. Its number becomes
        // both the rule's dimension and the initially selected dimension.
        Dimension mainDimension = modelCacheHelper.getDimension(ebBizruleset.getMaindimensionidLong());
        ruleManageRowPojo.setDimensionNumberString(mainDimension.getNumber());
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());
        //备注
        ruleManageRowPojo.setNoteString(ebBizruleset.getDescriptionString());
        //启用
        ruleManageRowPojo.setEnableBoolean(KdUtils.getBoolean(ebBizruleset.getStatusString()));
        //执行范围
        ruleManageRowPojo.setExecuterangeString(ebBizruleset.getExecuterangeString());
        //期间偏移
        Map<String, Long> periodOffsetsMap = null;
        // The period offset JSON maps formula member keys to period variable ids, which
        // getFormulaPojoMap uses to replace a budget period member with a variable. An empty
        // string leaves the map null, which that method treats as having no offsets.
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }
        //适用范围
        ruleManageRowPojo.setRuleRangePojoList(getRuleRangePojoList(modelCacheHelper, ebBizruleset, rangeEnumMap));
        //执行范围
        ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo, ruleManageRowPojo.getExecuterangeString()));
        //组装公式
        if (StringUtils.isNotBlank(ebBizruleset.getFormulastringString())) {
            // Only this rule's member rows and function rows are kept, keyed by member key and by
            // function key. Collectors.toMap throws IllegalStateException when two rows of one
            // rule share a key, and the caller turns that into the generic load error.
            Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getMemberkeyString()), LambdaUtils.selfFunction()));
            Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getFunctionkeyString()), LambdaUtils.selfFunction()));
            ruleManageRowPojo.setFormulaPojoList(getFormulaPojoList(ebBizruleset.getFormulastringString(), ebBizruleset.getModelLong(), periodOffsetsMap, ebBizruleformulaaccMap, ebRulefunctionMap, ebBizruleset.getBizctrlrangeidLong(), ebPeriodvariableList));
            // Index 0 of the formula list is always the left-hand member, so the rule's main view
            // is taken from the target member. Its view number is then resolved against the main
            // dimension.
            String viewIdString = ruleManageRowPojo.getFormulaPojoList().get(0).getViewIdString();

            String mainDimNumber = ruleManageRowPojo.getDimensionNumberString();

            ruleManageRowPojo.setMainDimViewIdString(viewIdString);
            ruleManageRowPojo.setMainDimViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, IDUtils.toLong(viewIdString)));
        }
        // Marks the row as loaded from storage, as distinct from a row created in the editor.
        ruleManageRowPojo.setSavedInDbBoolean(true);
        //根据公式组装计算顺序
        RuleUtils.sortFormulaPojo(ruleManageRowPojo, null);

        return ruleManageRowPojo;
    }

    /**
     * 根据规则ID，读取一组规则对象
     *
     * @param ruleIdLongList 规则ID
     * @return 规则对象
     */
    public static List<RuleManageRowPojo> getEditRuleManageRowPojoList(List<Long> ruleIdLongList) {
        //根据规则组获取所有规则对象
        List<EbBizruleset> ebBizrulesetList = RuleUtils.getEditGroupEbBizrulesetList(ruleIdLongList);
        // The given ids are first widened by RuleUtils.getEditGroupEbBizrulesetList to whole rule
        // groups, so the formal and edit rules of a group load together.
        if (ebBizrulesetList == null || CollectionUtils.isEmpty(ebBizrulesetList)) {
            return null;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = getRuleManageRowPojoList(ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toList()));
        if (ruleManageRowPojoList == null || CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        //组装
        //判断规则是否有编辑规则，有则添加，无则在启用时生成
        Map<String, RuleManageRowPojo> ruleManageRowPojoMap = ruleManageRowPojoList.stream().collect(Collectors.toMap(item -> {
            return item.getNumberString();
        }, item -> item));
        List<RuleManageRowPojo> sortRuleManageRowPojoList = new ArrayList<>(ruleManageRowPojoList.size());

        // The output keeps the id order of the loaded rows but places each edit row directly after
        // its formal rule. Take formal rules R1 with a stored edit row, R2 enabled with none, and
        // R3 disabled with none: the result is R1, its stored edit row, R2, a clone of R2 marked
        // as edit, then R3.
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            //编辑类规则，不进行处理
            if (ruleManageRowPojo.getNumberString().endsWith(".edit")) {
                // Edit rows are never appended on their own; they enter only through the lookup
                // below. An edit row whose formal rule is not among the loaded rows is therefore
                // left out.
                continue;
            }
            sortRuleManageRowPojoList.add(ruleManageRowPojo);
            //正式类规则，获取对应编辑类规则
            RuleManageRowPojo editRuleManageRowPojo = ruleManageRowPojoMap.get(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            if (editRuleManageRowPojo != null) {
                sortRuleManageRowPojoList.add(editRuleManageRowPojo);
                continue;
            } else if (!Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {//不启用的情况下
                // A formal rule that is not enabled and has no stored edit row gets no edit row; a
                // null enable flag counts as not enabled.
                continue;
            }
            // An enabled rule without a stored edit row gets one built from a deep clone, so
            // editing it does not alter the formal row. Only the type and number are changed here;
            // the number gets the suffix from RuleUtils.addEditSuffixString.
            editRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(ruleManageRowPojo);
            editRuleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
            editRuleManageRowPojo.setNumberString(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            sortRuleManageRowPojoList.add(editRuleManageRowPojo);
        }
        return sortRuleManageRowPojoList;

    }

    /**
     * Loads the formula of a single rule by id. It reads the header, its member and function rows
     * and the model's period variables, then delegates to the string-based overload. Unlike the
     * batch path, a missing rule raises a business exception instead of returning null.
     */
    public static List<FormulaPojo> getFormulaPojoList(Long ruleIdLong) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fbizctrlrangeid", "fperiodoffset", "fformulastring", "fmodel"})
                .whereEqual("fid", ruleIdLong)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。",
                    "RelationGraphPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        // The header is fetched by primary key, so the first row is the rule.
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        Map<String, Long> periodOffsetsMap = null;
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }
        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field(new String[]{"fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid"})
                .whereEqual("fruleid", ruleIdLong)
                .toRowList();
        Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getMemberkeyString(), LambdaUtils.selfFunction()));
        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field(new String[]{"fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr"})
                .whereEqual("fruleid", ruleIdLong)
                .toRowList();
        Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getFunctionkeyString(), LambdaUtils.selfFunction()));
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class)
                .field(new String[]{"fid", "fnumber", "fname", "fdimensionid", "fmodelid", "fgrouptype"})
                .whereEqual("fmodelid", ebBizruleset.getModelLong())
                .toRowList();
        return getFormulaPojoList(ebBizruleset.getFormulastringString(), ebBizruleset.getModelLong(), periodOffsetsMap, ebBizruleformulaaccMap, ebRulefunctionMap, ebBizruleset.getBizctrlrangeidLong(), ebPeriodvariableList);
    }

    /**
     * Builds the display token list of a stored formula. The left member object comes first,
     * followed by the right side split into text, function and member tokens, with each member
     * token filled from this rule's member or function objects. A blank formula returns null.
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Long modelIdLong, Map<String, Long> periodOffsetsMap, Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap, Map<String, EbRulefunction> ebRulefunctionMap, Long businessModelIdLong, List<EbPeriodvariable> ebPeriodvariableList) {
        //组装公式
        if (StringUtils.isBlank(formulastringString)) {
            return null;
        }


        //公式对象
        Map<String, FormulaPojo> formulaPojoMap = getFormulaPojoMap(modelIdLong, periodOffsetsMap, ebBizruleformulaaccMap, businessModelIdLong, ebPeriodvariableList);

        //函数公式对象
        Map<String, FormulaPojo> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionMap);

        // The text is normalized by StrUtils.getDbcString, then every "MBR:[", every "]" and every
        // space is removed, leaving bare member keys. After normalization, "MBR:[a1] = MBR:[b1] +
        // MBR:[c1]" becomes "a1=b1+c1".
        String simpleFformulastringString = StrUtils.getDbcString(formulastringString)
                .replaceAll("MBR:\\[", "")
                .replaceAll("]", "")
                .replaceAll(" ", "");

        // StringUtils.split treats "=" as a separator and drops empty pieces, so element 0 is the
        // text before the first "="; "a1=b1+c1" gives ["a1", "b1+c1"].
        List<String> simpleFformulastringSplitStringList = Arrays.asList(StringUtils.split(simpleFformulastringString, "="));

        String leftString = simpleFformulastringSplitStringList.get(0);

        // The left key is removed from the set used to tokenize the right side. If the same key
        // also occurs on the right, it comes out as plain text characters, not as a member token.
        Set<String> fmemberkeyStringSet = ebBizruleformulaaccMap.keySet().stream().filter(keyString -> {
            return !keyString.equals(leftString);
        }).collect(Collectors.toSet());

        //将函数加入
        fmemberkeyStringSet.addAll(functionFormulaPojoMap.keySet());

        List<FormulaPojo> formulaPojoList = new LinkedList<>();
        //添加左侧公式对象
        FormulaPojo leftFormulaPojo = formulaPojoMap.get(leftString);
        // The left object always sits at index 0, which getRuleManageRowPojo relies on when it
        // reads the main view.
        formulaPojoList.add(leftFormulaPojo);

        LambdaUtils.run(() -> {
            if (simpleFformulastringSplitStringList.size() > 1) {
                //生成右侧公式对象，成员项复制到对应的公式对象
                String rightString = simpleFformulastringString.substring(leftString.length());
                if (StringUtils.isBlank(rightString)) {
                    return;
                }
                // Tokenizing "=b1+c1" with keys {b1, c1} yields the text token "=", member b1, the
                // text token "+" and member c1.
                List<FormulaPojo> rightFormulaPojoList = getFormulaPojoList(rightString, fmemberkeyStringSet);
                for (FormulaPojo rightFormulaPojo : rightFormulaPojoList) {
                    // Text tokens and function-prefix tokens keep the values set during parsing;
                    // only member tokens receive stored details.
                    if (!"member".equals(rightFormulaPojo.getTypeString())) {
                        continue;
                    }
                    // A matched key is looked up first among member formulas, then among function
                    // formulas. The found object's fields are copied into the parsed token that
                    // the list keeps (copyProperties takes the target first).
                    FormulaPojo targetFormulaPojo = formulaPojoMap.get(rightFormulaPojo.getKeyString());
                    if (targetFormulaPojo == null) {
                        targetFormulaPojo = functionFormulaPojoMap.get(rightFormulaPojo.getKeyString());
                    }
                    BeanCopyUtils.copyProperties(rightFormulaPojo, targetFormulaPojo);
                }
                // Right-side tokens follow the left object in the order they appear in the text.
                formulaPojoList.addAll(rightFormulaPojoList);
            }
        });

        return formulaPojoList;
    }

    /**
     * Splits formula text into tokens by scanning character positions. A member key starting at a
     * position takes precedence over a function prefix there, and every other character becomes a
     * one-character text token. Blank text gives an empty list.
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Set<String> fmemberkeyStringSet) {
        if (StringUtils.isBlank(formulastringString)) {
            return new LinkedList<>();
        }
        List<FormulaPojo> formulaPojoList = new LinkedList<>();
        // Function prefixes are "@", the tool name and "(", so only that opening part forms one
        // token. Arguments and the closing parenthesis are tokenized as ordinary text and members.
        Set<String> toolEnumStringSet = Stream.of(ToolEnum.AVGRange, ToolEnum.AVGRangeS,
                        ToolEnum.Max, ToolEnum.MaxRange, ToolEnum.Min, ToolEnum.MinRange, ToolEnum.Date, ToolEnum.SumRange,
                        ToolEnum.PeriodShift, ToolEnum.Month, ToolEnum.Year, ToolEnum.DateDif, ToolEnum.Month)
                .map(item -> {
                    return "@" + item.getName() + "(";
                }).collect(Collectors.toSet());
        // Both maps relate a start position in the text to the key or prefix found there, which
        // lets the loop test each index with a map lookup.
        Map<Integer, String> functionStringMap = StrUtils.getIndexStringMap(formulastringString, toolEnumStringSet);
        Map<Integer, String> indexStringMap = StrUtils.getIndexStringMap(formulastringString, fmemberkeyStringSet);

        // split("") yields one element per character here, so the loop visits character indexes,
        // while the body advances i to skip over matched keys.
        for (int i = 0; i < formulastringString.split("").length; i++) {
            if (MapUtils.isNotEmpty(indexStringMap) && indexStringMap.containsKey(i)) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setKeyString(indexStringMap.get(i));
                formulaPojo.setTypeString("member");
                // Jumps to the last character of the key, so the loop increment lands just past
                // it. For "=b1+c1", key "b1" at index 1 sets i to 2, and the next pass reads "+"
                // at index 3.
                i = i + formulaPojo.getKeyString().length() - 1;
            } else if (MapUtils.isNotEmpty(functionStringMap) && functionStringMap.containsKey(i)) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("other");
                formulaPojo.setValueString(functionStringMap.get(i));
                // Skips the whole prefix in the same way, so its characters are not emitted again
                // as text.
                i = i + formulaPojo.getValueString().length() - 1;
                LambdaUtils.run(() -> {
                    if (StringUtils.isBlank(formulaPojo.getValueString())) {
                        return;
                    }
                    String valueString = formulaPojo.getValueString();
                    // The enum name is the prefix without its leading "@" and trailing "(":
                    // "@Max(" gives "Max", and RuleUtils.setTipString then attaches that tool's
                    // tip to the token.
                    ToolEnum toolEnum = EnumUtils.getEnum(ToolEnum.class, valueString.substring(1, valueString.length() - 1));
                    RuleUtils.setTipString(toolEnum, formulaPojo);
                });
            } else {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("text");
                // Operators, digits, parentheses and any unmatched character each become their own
                // text token.
                formulaPojo.setValueString(formulastringString.substring(i, i + 1));
            }
        }
        return formulaPojoList;

    }

    /**
     * Builds one member formula object per formula member row, keyed by member key. Each row's
     * JSON holds a list of member entries. Entry 0 is the main member shown in the formula, and
     * later entries are fixed members of other dimensions; budget period entries among them may be
     * replaced by period variables.
     */
    public static Map<String, FormulaPojo> getFormulaPojoMap(Long modelIdLong, Map<String, Long> periodOffsetsMap, Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap, Long businessModelIdLong, List<EbPeriodvariable> ebPeriodvariableList) {
        Map<String, FormulaPojo> formulaPojoMap = new LinkedHashMap<>(10);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Period variables are indexed by id for the offset lookup further down; duplicate ids
        // would make toMap throw.
        Map<Long, EbPeriodvariable> ebPeriodvariableMap = ebPeriodvariableList.stream().collect(Collectors.toMap(item -> item.getIdLong(), item -> item));
        Map<String, Long> viewMap = LambdaUtils.get(() -> {
            if (ObjUtils.nullOrZero(businessModelIdLong)) {
                return Collections.emptyMap();
            } else {
                return modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            }
        });


        for (Map.Entry<String, EbBizruleformulaacc> entry : ebBizruleformulaaccMap.entrySet()) {
            FormulaPojo formulaPojo = new FormulaPojo();
            EbBizruleformulaacc ebBizruleformulaacc = entry.getValue();


            //id
            formulaPojo.setIdString(ObjUtils.getString(ebBizruleformulaacc.getPkidLong()));
            //主成员id
            formulaPojo.setMainMemberIdString(ObjUtils.getString(ebBizruleformulaacc.getMemberidLong()));
            //类型
            formulaPojo.setTypeString("member");
            formulaPojo.setCallbackMethodNameString("showMembRange");

            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            LambdaUtils.run(() -> {
                // Name and number come from the stored JSON first, and the show number falls back
                // to the number when it is empty. When the entry has a dimension number and the
                // member still exists in the cache, the displayed name is replaced by the cached
                // name.
                FormulaMemberDto mainFormulaMemberDto = formulaMemberDtoList.get(0);
                //显示值
                formulaPojo.setValueString(mainFormulaMemberDto.getName());
                //编码
                String number1 = mainFormulaMemberDto.getNumber();
                formulaPojo.setNumberString(number1);
                String showNumber1 = mainFormulaMemberDto.getShowNumber();
                if (StringUtils.isNotEmpty(showNumber1)) {
                    formulaPojo.setShowNumberString(showNumber1);
                } else {
                    formulaPojo.setShowNumberString(number1);
                }
                Long mainViewId = mainFormulaMemberDto.getViewId();
                // View id and view number are set only for a non-empty view id, and the number is
                // resolved against the main member's dimension.
                if (IDUtils.isNotEmptyLong(mainViewId)) {
                    formulaPojo.setViewIdString(IDUtils.toString(mainViewId));
                    formulaPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, mainFormulaMemberDto.getDimNumber(), mainViewId));
                }
                //显示值
                if (StringUtils.isBlank(mainFormulaMemberDto.getDimNumber())) {
                    return;
                }
                Member member = modelCacheHelper.getMember(mainFormulaMemberDto.getDimNumber(), mainViewId, formulaPojo.getNumberString());
                if (member == null) {
                    return;
                }
                formulaPojo.setValueString(member.getName());
            });

            // With only one entry there are no other dimension members, and the not-main list is
            // left unset.
            if (formulaMemberDtoList.size() <= 1) {
                //只有主成员，不进行处理
            } else {
                List<FormulaMembPojo> notMainMemberList = new LinkedList<>();
                for (int i = 1; i < formulaMemberDtoList.size(); i++) {
                    FormulaMemberDto formulaMemberDto = formulaMemberDtoList.get(i);

                    FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
                    String dimensionNumberString = formulaMemberDto.getDimNumber();
                    formulaMembPojo.setDimNumber(dimensionNumberString);
                    formulaMembPojo.setMemberIdString(ObjUtils.getString(formulaMemberDto.getId()));
                    String number = formulaMemberDto.getNumber();
                    formulaMembPojo.setNumberString(number);
                    String showNumber = formulaMemberDto.getShowNumber();
                    if (StringUtils.isNotEmpty(showNumber)) {
                        formulaMembPojo.setShowNumberString(showNumber);
                    } else {
                        formulaMembPojo.setShowNumberString(number);
                    }
                    formulaMembPojo.setNameString(formulaMemberDto.getName());
                    // A null variable flag counts as false.
                    formulaMembPojo.setVariable(Boolean.TRUE.equals(formulaMemberDto.getVariable()));
                    Long viewId = formulaMemberDto.getViewId();

                    if (IDUtils.isNotEmptyLong(viewId)) {
                        formulaMembPojo.setViewIdString(IDUtils.toString(viewId));
                        formulaMembPojo.setViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimensionNumberString, viewId));
                    }

                    // The dimension name comes from the cache; a blank or unknown dimension number
                    // leaves it unset.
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
                    // Variable entries keep their stored name. For other entries, the cached
                    // member found by number replaces the name when it exists.
                    LambdaUtils.run(() -> {
                        //显示名称
                        //变量值
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            return;
                        }
                        Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId, number);
                        if (member == null) {
                            return;
                        }
                        formulaMembPojo.setNameString(member.getName());
                    });
                    // Budget period entries pass through three cases in order. A blank number is
                    // first recovered from the member id. A period offset stored under this member
                    // key then turns the entry into that period variable and ends the processing.
                    // Otherwise, a variable of this dimension with the same number causes the same
                    // replacement.
                    LambdaUtils.run(() -> {
                        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            return;
                        }
                        //期间维度
                        LambdaUtils.run(() -> {
                            //情况一：非变量值的情况
                            if (StringUtils.isNotBlank(formulaMembPojo.getNumberString())) {
                                return;
                            } else if (ObjUtils.nullOrZero(formulaMemberDto.getId()) || Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                                return;
                            }
                            // This is reached only when the number is blank and the id is non-zero
                            // and not a variable. Number, show number and name are then taken from
                            // the cached member with that id.
                            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId, formulaMemberDto.getId());
                            if (member == null) {
                                return;
                            }
                            formulaMembPojo.setNumberString(member.getNumber());
                            formulaMembPojo.setShowNumberString(member.getShowNumber());
                            formulaMembPojo.setNameString(member.getName());
                        });

                        // A number beginning with "@" marks the entry as a variable even when the
                        // stored flag was false.
                        if (StringUtils.isNotBlank(formulaMembPojo.getNumberString()) && formulaMembPojo.getNumberString().startsWith("@")) {
                            formulaMembPojo.setVariable(true);
                        }
                        EbPeriodvariable targetEbPeriodvariable = LambdaUtils.get(() -> {
                            //情况二：根据期间偏移获取变量
                            if (MapUtils.isEmpty(periodOffsetsMap) || !periodOffsetsMap.containsKey(entry.getKey())) {
                                return null;
                            }
                            // The offset value is a period variable id. A zero value or an unknown
                            // id falls through to the number match below. For offsets {"k1": 100}
                            // on member key "k1", the variable with id 100 replaces the entry and
                            // the member id becomes "100".
                            Long ebPeriodvariableIdLong = periodOffsetsMap.get(entry.getKey());
                            if (ObjUtils.nullOrZero(ebPeriodvariableIdLong)) {
                                return null;
                            }
                            EbPeriodvariable ebPeriodvariable = ebPeriodvariableMap.get(ebPeriodvariableIdLong);
                            if (ebPeriodvariable == null) {
                                return null;
                            }
                            // A variable without a name shows its number instead.
                            String nameString = StringUtils.isBlank(ebPeriodvariable.getNameString()) ? ebPeriodvariable.getNumberString() : ebPeriodvariable.getNameString();
                            formulaMembPojo.setNameString(nameString);
                            formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setShowNumberString(ebPeriodvariable.getNumberString());
                            //实体id改为变量id
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariableIdLong));
                            formulaMembPojo.setVariable(true);
                            return ebPeriodvariable;
                        });
                        // A match by offset skips the match by number.
                        if (targetEbPeriodvariable != null) {
                            return;
                        }
                        LambdaUtils.run(() -> {
                            //情况三：根据编码解析，需要进行维度判断
                            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                            if (dimension == null) {
                                return;
                            }
                            // The match needs both the dimension id and the exact number, so a
                            // variable with the same number in another dimension is ignored.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                return;
                            }

                            formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                            String nameString = StringUtils.isBlank(ebPeriodvariable.getNameString()) ? ebPeriodvariable.getNumberString() : ebPeriodvariable.getNameString();
                            formulaMembPojo.setNameString(nameString);
                            formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setShowNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setVariable(true);
                        });

                    });
                    notMainMemberList.add(formulaMembPojo);
                }
                formulaPojo.setNotMainMemberList(notMainMemberList);
            }
            // The key is the member key, which lets the tokenizer's member tokens find this
            // object.
            formulaPojo.setKeyString(entry.getKey());
            formulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return formulaPojoMap;
    }

    /**
     * 方法描述：根据规则函数组装函数公式对象
     *
     * @param modelIdLong         模型id
     * @param ebRulefunctionMap   规则函数
     * @return java.util.Map<java.lang.String, kd.epm.eb.common.rule.edit.FormulaPojo>
     */
    private static Map<String, FormulaPojo> getFunctionFormulaPojoMap(Long modelIdLong, Map<String, EbRulefunction> ebRulefunctionMap) {


        // Builds one function formula object per stored rule function. RuleFunctionFactory creates
        // the function from its key, info string and type, the rule id and display text are
        // attached, and RuleJsUtils converts it for the editor. Map keys stay the function keys
        // used as tokens in the formula text.
        Map<String, FormulaPojo> functionFormulaPojoMap = new LinkedHashMap<>(ebRulefunctionMap.size());

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (Map.Entry<String, EbRulefunction> entry : ebRulefunctionMap.entrySet()) {
            EbRulefunction ebRulefunction = entry.getValue();
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(), ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            functionFormulaPojoMap.put(entry.getKey(), formulaPojo);
        }

        return functionFormulaPojoMap;
    }


    /**
     * 方法描述：获取适用范围
     *
     * @param modelCacheHelper 模型缓存
     * @param ebBizruleset     规则对象
     * @param rangeEnumMap     适用类型枚举
     * @return java.util.List<kd.epm.eb.common.rule.edit.RuleRangePojo>
     */
    public static List<RuleRangePojo> getRuleRangePojoList(IModelCacheHelper modelCacheHelper, EbBizruleset ebBizruleset, Map<String, RangeEnum> rangeEnumMap) {
        // Blank range JSON or an empty parsed list gives an empty list rather than null.
        if (StringUtils.isBlank(ebBizruleset.getUsescopeString())) {
            return new LinkedList<>();
        }
        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(ebBizruleset.getUsescopeString(), new TypeReference<List<FormulaCondition>>() {
        });

        if (CollectionUtils.isEmpty(formulaConditionList)) {
            return new LinkedList<>();
        }

        List<RuleRangePojo> ruleRangePojoList = new LinkedList<>();

        // The view map and the member property cache are fetched once per rule and reused for
        // every condition.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ebBizruleset.getBizctrlrangeidLong());
        //获取模型缓存数据
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        for (FormulaCondition formulaCondition : formulaConditionList) {
            // Conditions naming a dimension the model does not know are skipped, so the result can
            // hold fewer entries than the stored JSON.
            Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
            if (dimension == null) {
                continue;
            }

            RuleRangePojo ruleRangePojo = new RuleRangePojo();

            // The entry is added before its members are filled. A dimension whose members all fail
            // to resolve still appears, carrying only its name, id and number.
            ruleRangePojoList.add(ruleRangePojo);

            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(formulaCondition.getDimensionNumber());
            //将移除单独绘制
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(formulaCondition.getMemberList(), item -> Boolean.TRUE.equals(item.getRemoveBoolean()));

            // Members whose removeBoolean is TRUE go to the removed list and all others go to the
            // normal list. Each list is converted separately and set only when the result is
            // non-empty.
            LambdaUtils.run(() -> {
                //移除规则范围
                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getLeft();
                if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                    return;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = getRuleRangMemberPojoList(removeMemberConditionList, rangeEnumMap, modelCacheHelper, memberPropCache, viewMap, dimension.getNumber());
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                ruleRangePojo.setRemoveRuleRangMemberPojoList(ruleRangMemberPojoList);
            });
            LambdaUtils.run(() -> {
                //容错处理，若不存在正常范围，则跳过
                List<MemberCondition> memberConditionList = matchedAndNotMatchedListPair.getRight();
                if (CollectionUtils.isEmpty(memberConditionList)) {
                    return;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = getRuleRangMemberPojoList(memberConditionList, rangeEnumMap, modelCacheHelper, memberPropCache, viewMap, dimension.getNumber());
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            });

            //添加必选标志
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                // Account and Metric ranges are flagged as necessary.
                ruleRangePojo.setNecessaryBoolean(true);
            }

        }
        return ruleRangePojoList;
    }

    /**
     * 方法描述：根据MemberCondition获取适用范围
     *
     * @param memberConditionList   范围卡片
     * @param rangeEnumMap          适用类型枚举
     * @param modelCacheHelper      模型缓存
     * @param memberPropCache       属性缓存
     * @param viewMap               视图缓存
     * @param dimensionNumberString 维度编码
     * @return java.util.List<kd.epm.eb.common.rule.edit.RuleRangMemberPojo>
     */
    public static List<RuleRangMemberPojo> getRuleRangMemberPojoList(List<MemberCondition> memberConditionList, Map<String, RangeEnum> rangeEnumMap, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Map<String, Long> viewMap, String dimensionNumberString) {
        // Converts one dimension's member conditions into range members through three cases:
        // property value, period variable by number, or ordinary member. A condition whose
        // property value, variable or member cannot be found is left out of the result.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = new LinkedList<>();
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        // i records whether a view name and number have been taken from the dimension yet: it
        // starts at 1 and becomes 2 after the first assignment. If the first condition's member is
        // missing, it is skipped before the call, so the second condition takes the view details.
        // In the property branch the call comes before the value lookup, so a property condition
        // skipped later still uses up the assignment.
        int i = 1;
        for (MemberCondition memberCondition : memberConditionList) {
            Long viewId = memberCondition.getViewIdLong();
            // Every entry first gets its view id and a view number from RuleUtils; the first-view
            // step below may overwrite the number and add the name.
            String viewNumber = RuleUtils.getViewNumberByViewId(dimension, viewId);

            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(viewId));
            ruleRangMemberPojo.setViewNumberString(viewNumber);
            //属性成员
            if (memberCondition.isProp()) {
                ruleRangMemberPojo.setPropBoolean(true);
                //自定义属性
                Long propValueIdLong = memberCondition.getId();
                ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                ruleRangMemberPojo.setNameString(memberCondition.getName());
                ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setShowNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                //第一个视图信息
                i = setFirstMemberRangeViewNameNumber(dimension, i, viewId, ruleRangMemberPojo);


                // The condition's long number locates the custom property value in the property
                // cache. When it is found, the entry's id becomes that value's id and the owning
                // property is attached as a nested entry.
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, memberCondition.getLongnumber());
                if (customPropertyValue == null) {
                    continue;
                }
                CustomProperty customProperty = customPropertyValue.getProp();
                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setShowNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setNameString(customProperty.getName());
                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                //自定义属性值
                ruleRangMemberPojo.setIdString(ObjUtils.getString(customPropertyValue.getId()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                // For a number that TemplateVarCommonUtil reports as a variable, the row is read
                // from eb_periodvariable by model id and number; when no row exists, the condition
                // is skipped.
                QFilter[] qFilters = new QFilter("model", "=", modelCacheHelper.getModelobj().getId())
                        .and("number", "=", memberCondition.getNumber()).toArray();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable",
                        "id,name,number", qFilters);
                if (dynamicObject == null) {
                    continue;
                }
                ruleRangMemberPojo.setIdString(dynamicObject.getString("id"));
                ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setShowNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setNameString(dynamicObject.getString("name"));
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                ruleRangMemberPojo.setVariable(true);
            } else {
                // Ordinary members are resolved by dimension, view and number, and the id, name,
                // number and show number come from the cached member.
                Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberCondition.getNumber());
                if (member == null) {
                    continue;
                }
                //第一个视图信息
                i = setFirstMemberRangeViewNameNumber(dimension, i, viewId, ruleRangMemberPojo);

                ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                ruleRangMemberPojo.setNameString(member.getName());
                ruleRangMemberPojo.setNumberString(member.getNumber());
                ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
            }
            // The scope text selects the RangeEnum by its index text, as keyed in
            // getRuleManageRowPojoList, and that enum's number and name are copied to the entry.
            RangeEnum rangeEnum = rangeEnumMap.get(ruleRangMemberPojo.getScopeString());
            ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }
        return ruleRangMemberPojoList;
    }

    /**
     * 方法描述：设置第一个视图信息
     *
     * @param dimension          维度缓存
     * @param i                  是否是第一个
     * @param viewId             视图id
     * @param ruleRangMemberPojo ruleRangMemberPojo
     * @return int
     */
    private static int setFirstMemberRangeViewNameNumber(Dimension dimension, int i, Long viewId, RuleRangMemberPojo ruleRangMemberPojo) {
        //第一个视图信息
        if (IDUtils.isNotEmptyLong(viewId) && i == 1) {
            // When the dimension has no view with this id, the entry is unchanged and i stays 1,
            // so a later condition can still receive the view details.
            View view = dimension.getView(viewId);
            if (view != null) {
                ruleRangMemberPojo.setViewNumberString(view.getNumber());
                ruleRangMemberPojo.setViewNameString(view.getName());
                //第一个视图赋值完成，i变为2，不再重新赋值
                i++;
            }
        }
        // Because i is passed by value, the caller must store the returned value back into its
        // counter for the change to take effect.
        return i;
    }


}
