package kd.epm.eb.formplugin.rulemanage.utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * Tool types not listed here leave the formula's tip text unchanged. Null arguments do
     * nothing.
     */
    public static void setTipString(ToolEnum toolEnum, FormulaPojo formulaPojo) {
        if (toolEnum == null || formulaPojo == null) {
            return;
        }

        if (ToolEnum.PeriodShift == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("PeriodShift(请选择主维度成员，请手工录入整数值或者选择返回数值的函数和主维度成员)",
                    "RuleManagePlugin3_55", "epm-eb-formplugin"));
        } else if (ToolEnum.ABS == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("ABS(请选择主维度成员或手动录入数值)",
                    "RuleManagePlugin3_47", "epm-eb-formplugin"));
        } else if (ToolEnum.AVGRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("AVGRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_48", "epm-eb-formplugin"));
        } else if (ToolEnum.AVGRangeS == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("AVGRangeS(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_49", "epm-eb-formplugin"));
        } else if (ToolEnum.MaxRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("MaxRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_50", "epm-eb-formplugin"));
        } else if (ToolEnum.MinRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("MinRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_51", "epm-eb-formplugin"));
        } else if (ToolEnum.SumRange == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("SumRange(请选择主维度成员,请选择关系函数)",
                    "RuleManagePlugin3_54", "epm-eb-formplugin"));
        } else if (ToolEnum.Max == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("Max(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)",
                    "RuleManagePlugin3_52", "epm-eb-formplugin"));
        } else if (ToolEnum.Min == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("Min(请选择主维度成员或者手工录入数值，请选择主维度成员或者手工录入数值)",
                    "RuleManagePlugin3_53", "epm-eb-formplugin"));
        } else if (ToolEnum.Date == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("Date(请输入日期)",
                    "RuleManagePlugin3_56", "epm-eb-formplugin"));
        }else if (ToolEnum.DateDif == toolEnum) {
            formulaPojo.setTipString(ResManager.loadKDString("DateDif(开始日期，结束日期，D：计算天数；M：计算月数；Y：计算年数)",
                    "RuleManagePlugin3_58", "epm-eb-formplugin"));
        }
    }
    /**
     * 公式编辑器维度成员条件列表转公式各列表
     */
    public static List<FormulaPojo> convertMemberConditionListToFormulaPojoList (IModelCacheHelper modelCacheHelper, String dimensionNumberString, List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList) {
        List<FormulaPojo> subFormulaPojoList = new ArrayList<FormulaPojo>(16);
        int sizeInt =  memberConditionList.size();
        for (int i = 0;i<sizeInt;i++) {
            kd.epm.eb.common.dao.formula.MemberCondition memberCondition = memberConditionList.get(i);
            String viewIdStr = memberCondition.getViewId();
            Member member = modelCacheHelper.getMember(dimensionNumberString,IDUtils.toLong(viewIdStr),memberCondition.getNumber());
            FormulaPojo memberFormulaPojo = new FormulaPojo();
            memberFormulaPojo.setRemoveBoolean(memberCondition.getRemoveBoolean());
            memberFormulaPojo.setUuidString(StrUtils.getSimpleUuidIdString());
            memberFormulaPojo.setViewIdString(viewIdStr);
            memberFormulaPojo.setViewNumberString(getViewNumber(modelCacheHelper,dimensionNumberString,IDUtils.toLong(viewIdStr)));

            // If the member is not found in the cache, the entry is still typed "member" and keeps
            // its view and remove flag, but it gets no id, value or number strings.
            if (member!=null) {
                memberFormulaPojo.setMainMemberIdString(ObjUtils.getString(member.getId()));
                // Value and number strings take the form member plus range suffix, for example
                // "number.rangeNumber". The same suffix number is used for the show number.
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(Convert.toInt(memberCondition.getRange()));
                memberFormulaPojo.setValueString(member.getName() + "." + rangeEnum.getName());
                memberFormulaPojo.setNumberString(member.getNumber() + "." + rangeEnum.getNumber());
                memberFormulaPojo.setShowNumberString(member.getShowNumber() + "." + rangeEnum.getNumber());
            }
            memberFormulaPojo.setTypeString("member");
            // A comma text element separates consecutive members. None is added before the first
            // one.
            if (i != 0) {
                subFormulaPojoList.addAll(RuleJsUtils.getTextFormulaPojoList(","));
            }
            subFormulaPojoList.add(memberFormulaPojo);
        }
        return subFormulaPojoList;
    }


    /**
     * Rewrites the display strings of every YearValue account operand in the model in place,
     * according to the chosen display type.
     */
    public static void handleYearValueDisplayType(String showTypeEnumValueString, ModelPojo modelPojo, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        StringBuilder numberSb = new StringBuilder();
        StringBuilder showNumberSb = new StringBuilder();
        StringBuilder nameSb = new StringBuilder();

        StringBuilder stringBuilder = new StringBuilder();
        List<String> numberList = new ArrayList<>(16);
        List<String> nameList = new ArrayList<>(16);

        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            for (FormulaPojo formulaPojo : formulaPojoList) {
                if ("function".equals(formulaPojo.getTypeString())
                        && RuleFunctionEnum.YearValue.getName().equals(formulaPojo.getToolEnumKeyString())) {
                    // These buffers are shared across every YearValue match in every row, so they
                    // are cleared here. Otherwise text from an earlier function would leak into
                    // this one.
                    numberSb.setLength(0);
                    showNumberSb.setLength(0);
                    nameSb.setLength(0);
                    stringBuilder.setLength(0);
                    numberList.clear();
                    nameList.clear();
                    // Element 2 of a YearValue function's sub-list is the account operand. This
                    // method relies on that position and reads its member and its non-main members
                    // from there.
                    FormulaPojo accountFormPojo = (FormulaPojo) formulaPojo.getSubFormulaPojoList().get(2);
                    String mainDimNumber = accountFormPojo.getMainDimNumber();
                    // When no main dimension is recorded, the Account dimension is assumed.
                    if (mainDimNumber == null) {
                        mainDimNumber = SysDimensionEnum.Account.getNumber();
                    }
                    Member mainMember = modelCacheHelper.getMember(mainDimNumber, IDUtils.toLong(accountFormPojo.getViewIdString()), IDUtils.toLong(accountFormPojo.getMainMemberIdString()));
                    List<FormulaMembPojo> notMainMemberList = accountFormPojo.getNotMainMemberList();
                    numberSb.append(mainMember.getNumber()).append("|");
                    showNumberSb.append(mainMember.getShowNumber()).append("|");
                    nameSb.append(mainMember.getName()).append("|");
                    numberList.add(mainMember.getNumber());
                    nameList.add(mainMember.getName());
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        numberSb.append(formulaMembPojo.getNumberString()).append("|");
                        showNumberSb.append(formulaMembPojo.getShowNumberString()).append("|");
                        nameSb.append(formulaMembPojo.getNameString()).append("|");
                        numberList.add(formulaMembPojo.getNumberString());
                        nameList.add(formulaMembPojo.getNameString());
                    }
                    // Every part was appended with a trailing "|", so one character is cut. For
                    // example, "A|B|" becomes "A|B". The main member is always appended first, so
                    // the buffers are never empty at this point.
                    numberSb.setLength(numberSb.length() - 1);
                    showNumberSb.setLength(showNumberSb.length() - 1);
                    nameSb.setLength(nameSb.length() - 1);
                    // Display types "1" and "2" keep the joined number, show-number and name
                    // strings. Types "3" and "4" blank the numbers and fold them into the value
                    // instead. Any other value leaves the account operand unchanged.
                    switch (showTypeEnumValueString) {
                        case "1":
                        case "2":
                            accountFormPojo.setNumberString(numberSb.toString());
                            accountFormPojo.setShowNumberString(showNumberSb.toString());
                            accountFormPojo.setValueString(nameSb.toString());
                            break;
                        case "3":
                        case "4":
                            accountFormPojo.setNumberString("");
                            accountFormPojo.setShowNumberString("");
                            for (int i = 0; i < nameList.size(); i++) {
                                // nameList and numberList are filled in step, so index i pairs a
                                // name with its own number. For example, names A and B with
                                // numbers a and b give "A(a)|B(b)" after the trailing "|" is cut.
                                stringBuilder.append(nameList.get(i)).append("(").append(numberList.get(i)).append(")").append("|");
                            }
                            stringBuilder.setLength(stringBuilder.length() - 1);
                            accountFormPojo.setValueString(stringBuilder.toString());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * For a YearValue function, stores the dimensions its account and relation operands refer to
     * in the page cache under "selRuleRangeByYv". handleRuleFunctionChangeAddRuleRange reads them
     * from there later.
     */
    public static void handleYearValueSelRuleRangePageCache(IRuleFunction ruleFunction, Long modelId, IPageCache pageCache) {
        if (ruleFunction == null) {
            return;
        }
        if (!RuleFunctionEnum.YearValue.getName().equals(ruleFunction.getFunctionName())) {
            return;
        }
        Map<String, Object> allValues = ruleFunction.getAllValues();
        String accountStr = (String) allValues.get(FunctionItemEnum.ACCOUNT.getKey());
        String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
        List<String> rangeDimNumberList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(accountStr)) {
            FormulaMemberPojo formulaMemberInfo = (FormulaMemberPojo) SerializationUtils.fromJsonString(accountStr,
                    FormulaMemberPojo.class);
            List<DimMemberPojo> refDimMembers = formulaMemberInfo.getRefDimMembers();
            for (int i = 0;i < refDimMembers.size();i++) {
                // The first referenced dimension member is the account itself. Only the dimensions
                // after it become rule ranges.
                if (i == 0) {
                    // 排除科目维
                    continue;
                }
                DimMemberPojo memberPojo = refDimMembers.get(i);
                rangeDimNumberList.add(memberPojo.getDimNumber());
            }
        }

        if (StringUtils.isNotEmpty(relationStr)) {
            RuleFunction relationFun = RuleFunctionFactory.fromJsonString(relationStr);
            Set<String> funSet = new HashSet<>(16);
            funSet.add(relationFun.getFunctionName());
            // The set collects the relation function and all nested function names. A CurrMBR
            // anywhere in that tree means its dimension is not added as a range.
            putInChildFun(funSet, relationFun);
            if (!funSet.contains(RuleFunctionEnum.CurrMBR.getName())) {
                Map<String, Object> relAllValues = relationFun.getAllValues();
                String relDimNumStr = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                rangeDimNumberList.add(relDimNumStr);
            }
        }

        // With no range dimensions, nothing is written and any earlier "selRuleRangeByYv" entry
        // stays in the cache.
        if (CollectionUtils.isEmpty(rangeDimNumberList)) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ruleRangePojoList = getRuleRangePojos(rangeDimNumberList, modelCacheHelper);
        pageCache.put("selRuleRangeByYv", SerializationUtils.serializeToBase64(ruleRangePojoList));
    }

    /**
     * Stores the relation function's dimension as a single rule range under
     * "selRuleRangeByRelation".
     */
    public static void handleRelationSelRuleRangePageCache(IRuleFunction ruleFunction, Long modelId, IPageCache pageCache) {
        if (ruleFunction == null) {
            return;
        }
        if (!RuleFunctionEnum.isRelationFunction(ruleFunction.getFunctionName())) {
            return;
        }
        Map<String, Object> allValues = ruleFunction.getAllValues();
        // Only relation functions that carry "allvals_view_id" contribute a range. Others return
        // without touching the cache.
        if (!allValues.containsKey("allvals_view_id")) {
            return;
        }
        String dimensionNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<RuleRangePojo> ruleRangePojoList = getRuleRangePojos(Collections.singletonList(dimensionNumber), modelCacheHelper);
        pageCache.put("selRuleRangeByRelation", SerializationUtils.serializeToBase64(ruleRangePojoList));
    }

    /**
     * Builds one range entry per dimension that the cache helper returns for the given numbers,
     * copying its id, number and name.
     */
    public static List<RuleRangePojo> getRuleRangePojos(List<String> rangeDimNumberList, IModelCacheHelper modelCacheHelper) {
        String[] rangeDimArr = rangeDimNumberList.toArray(new String[0]);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(rangeDimArr);
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojoList.add(ruleRangePojo);
        }
        return ruleRangePojoList;
    }

    /**
     * Merges the rule ranges cached by the YearValue and relation handlers into the row's range
     * list. Both cache entries are consumed in the process.
     */
    public static void handleRuleFunctionChangeAddRuleRange(RuleManageRowPojo ruleManageRowPojo, IPageCache pageCache) {
        if (ruleManageRowPojo == null) {
            return;
        }
        Set<String> hasIdStringSet = new HashSet<>(16);
        List<RuleRangePojo> allSelRuleRanges = new ArrayList<>(16);

        // The YearValue ranges are read before the relation ranges, so when both name the same
        // dimension id, the YearValue entry is the one kept.
        handleSelRangeByCache(pageCache, hasIdStringSet, allSelRuleRanges, "selRuleRangeByYv");
        handleSelRangeByCache(pageCache, hasIdStringSet, allSelRuleRanges, "selRuleRangeByRelation");

        // When neither cache key held ranges, the row is left as it is.
        if (!CollectionUtils.isNotEmpty(allSelRuleRanges)) {
            return;
        }

        Long dataSetId = getLeftDataSetIdLong(ruleManageRowPojo);
        // If the row's left side has no data set, the data set from "batchLeftDataset" in the page
        // cache is used, when present.
        if (IDUtils.isEmptyLong(dataSetId)) {
            String batchLeftDataset = pageCache.get("batchLeftDataset");
            if (StringUtils.isNotEmpty(batchLeftDataset)) {
                dataSetId = IDUtils.toLong(batchLeftDataset);
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        Set<Long> dimIdSet = dimensionList.stream().map(BaseCache::getId).collect(Collectors.toSet());

        // The row's own range list is modified in place. No copy is returned.
        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
        Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());
        for (RuleRangePojo selRuleRange : allSelRuleRanges) {
            String idString = selRuleRange.getIdString();
            // A cached range is added only if the row does not have it yet and its dimension
            // belongs to the data set. Ranges outside the data set are dropped.
            if (!idStringSet.contains(idString) && dimIdSet.contains(IDUtils.toLong(idString))) {
                ruleRangePojoList.add(selRuleRange);
            }
        }
    }

    private static void handleSelRangeByCache(IPageCache pageCache, Set<String> hasIdStringSet, List<RuleRangePojo> allSelRuleRanges,
                                              String cacheKey) {
        String selRuleRangeStrByRel = pageCache.get(cacheKey);
        if (StringUtils.isNotEmpty(selRuleRangeStrByRel)) {
            List<RuleRangePojo> selRuleRanges = (List<RuleRangePojo>) SerializationUtils.deSerializeFromBase64(
                    selRuleRangeStrByRel);
            for (RuleRangePojo selRuleRange : selRuleRanges) {
                String idString = selRuleRange.getIdString();
                // hasIdStringSet is shared across both cache keys, so a dimension id seen under
                // the first key is skipped under the second.
                if (hasIdStringSet.contains(idString)) {
                    continue;
                }
                hasIdStringSet.add(idString);
                allSelRuleRanges.add(selRuleRange);
            }
            // The entry is removed after it is read, so each cached selection is applied at most
            // once.
            pageCache.remove(cacheKey);
        }
    }
}
