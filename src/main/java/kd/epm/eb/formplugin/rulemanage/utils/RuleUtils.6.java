package kd.epm.eb.formplugin.rulemanage.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * Collects, for each given rule, the dimension members it references through its use scope,
     * its formula account fixed dimensions and its function formulas. It returns null when the id
     * list is empty or no rule matches the model. Otherwise there is one entry per rule found,
     * with unresolvable dimensions or members skipped.
     */
    @Deprecated
    public static List<RuleRefMember> getRuleRefMember(Long modelIdLong, List<Long> ruleIdLongList) {
        if (CollectionUtils.isEmpty(ruleIdLongList)) {
            return null;
        }
        Map<Long, EbBizruleset> ebBizrulesetMap = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fusescope", "fperiodoffset", "fnumber", "fbizctrlrangeid"})
                .where("{} = {} and {} in {}",
                        new Object[]{"fmodel", modelIdLong, "fid", DbUtils.getInValueString(ruleIdLongList)})
                .toLongRowMap("fid");
        if (MapUtils.isEmpty(ebBizrulesetMap)) {
            return null;
        }

        // Formula accounts are grouped by rule id so each rule below can find its own rows. A rule
        // with no rows gets no entry.
        Map<Long, List<EbBizruleformulaacc>> ebBizruleformulaaccMap = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field(new String[]{"fruleid", "fmemberkey", "fdimenstionjsonfix"})
                .whereIn("fruleid", ruleIdLongList)
                .toRowList()
                .stream()
                .collect(Collectors.groupingBy(EbBizruleformulaacc::getRuleidLong));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field(new String[]{"fruleid", "ffunctionkey", "fid", "ffunctionshowstr", "ffunctiontype",
                        "ffunctioninfostr"})
                .whereIn("fruleid", ruleIdLongList)
                .toRowList();

        // Function rows are converted once for all rules, then looked up per rule by rule id.
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionList);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // result
        List<RuleRefMember> ruleRefMemberList = Lists.newArrayListWithExpectedSize(ebBizrulesetMap.size());

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        for (Map.Entry<Long, EbBizruleset> ebBizrulesetEntry : ebBizrulesetMap.entrySet()) {
            // The entry is added before it is filled, so a rule with no resolvable references
            // still appears with an empty map.
            RuleRefMember ruleRefMember = new RuleRefMember(ebBizrulesetEntry.getKey());
            ruleRefMemberList.add(ruleRefMember);

            Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();

            EbBizruleset ebBizruleset = ebBizrulesetEntry.getValue();
            Long bizmodelId = ebBizruleset.getBizctrlrangeidLong();
            Map<String, Long> viewsByBusModel = modelCacheHelper.getViewsByBusModelIncludeBase(bizmodelId);
            
            // 作用域存在的维度和成员
            LambdaUtils.run(() -> {
                String usescopeString = ebBizruleset.getUsescopeString();
                if (StringUtils.isBlank(usescopeString)) {
                    return;
                }

                // The use scope is stored as a JSON list of dimension conditions. A blank or empty
                // list contributes nothing.
                List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
                });
                if (CollectionUtils.isEmpty(formulaConditionList)) {
                    return;
                }
                for (FormulaCondition formulaCondition : formulaConditionList) {
                    Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
                    if (dimension == null) {
                        continue;
                    }
                    List<MemberCondition> memberConditionList = formulaCondition.getMemberList();
                    if (CollectionUtils.isEmpty(memberConditionList)) {
                        continue;
                    }

                    for (MemberCondition memberCondition : memberConditionList) {
                        if (memberCondition.isProp()) {
                            // A property condition expands to every member whose property value
                            // matches the condition's long number. An empty expansion contributes
                            // nothing.
                            Set<String> memberNumberStringSet = MemberPropCache.getMembersByPropValues(memberPropCache, dimension.getNumber(), memberCondition.getLongnumber());
                            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                                continue;
                            }
                            // computeIfAbsent keys only by dimension number, so the view id
                            // recorded is the one from the first condition that creates the entry.
                            // Later conditions on the same dimension add their members but keep
                            // that first view.
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), memberCondition.getViewIdLong()));
                            ruleViewRefMember.getMembers().addAll(memberNumberStringSet);
                        } else {
                            Member member = dimension.getMember(memberCondition.getViewIdLong(), memberCondition.getNumber());
                            if (member == null) {
                                continue;
                            }
                            RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), memberCondition.getViewIdLong()));
                            ruleViewRefMember.getMembers().add(member.getNumber());
                        }
                    }
                }
            });

            // fixed dimension members of the formula accounts
            LambdaUtils.run(() -> {
                List<EbBizruleformulaacc> ebBizruleformulaaccList = ebBizruleformulaaccMap.get(ebBizrulesetEntry.getKey());
                if (CollectionUtils.isEmpty(ebBizruleformulaaccList)) {
                    return;
                }

                for (EbBizruleformulaacc ebBizruleformulaacc : ebBizruleformulaaccList) {
                    String dimenstionjsonfixString = ebBizruleformulaacc.getDimenstionjsonfixString();
                    if (StringUtils.isBlank(dimenstionjsonfixString)) {
                        continue;
                    }

                    // Fixed dimensions are stored as a JSON array of member descriptors on each
                    // formula account row.
                    List<FormulaMemberDto> formulaMemberDtoList = (List<FormulaMemberDto>) JSON.parseArray(dimenstionjsonfixString, FormulaMemberDto.class);
                    if (CollectionUtils.isEmpty(formulaMemberDtoList)) {
                        continue;
                    }

                    for (FormulaMemberDto formulaMemberDto : formulaMemberDtoList) {
                        // Variable members have no fixed member number to resolve, so they are not
                        // recorded as references.
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            continue;
                        }

                        Dimension dimension = modelCacheHelper.getDimension(formulaMemberDto.getDimNumber());
                        if (dimension == null) {
                            continue;
                        }
                        Member member = dimension.getMember(formulaMemberDto.getViewId(), formulaMemberDto.getNumber());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), formulaMemberDto.getViewId()));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    }
                }
            });

            // function formulas
            LambdaUtils.run(() -> {
                if (MapUtils.isEmpty(functionFormulaPojoMap)) {
                    return;
                }
                List<FormulaPojo> formulaPojoList = functionFormulaPojoMap.get(ebBizruleset.getIdLong());
                if (CollectionUtils.isEmpty(formulaPojoList)) {
                    return;
                }
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    // Only tokens of type "function" can reference members. Other token types are
                    // skipped entirely.
                    if (!"function".equals(formulaPojo.getTypeString())) {
                        continue;
                    }

                    // New-style functions report their own member quotes by member id. After that,
                    // the same pojo still goes through the sub-formula checks below.
                    if (formulaPojo.isNewFun()) {
                        IRuleFunction ruleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);

                        List<MemberQuoteDao> funQuoteList = ruleFunction.genFunctionRefQuote(modelIdLong, ebBizruleset.getBizctrlrangeidLong(),ebBizruleset.getIdLong());
                        Map<String, Object> allValues =ruleFunction.getAllValues();
                        if (CollectionUtils.isNotEmpty(funQuoteList)) {
                            for (MemberQuoteDao memberQuoteDao : funQuoteList) {
                                Dimension dimension = modelCacheHelper.getDimension(memberQuoteDao.getDimensionId());
                                if (dimension == null) {
                                    continue;
                                }
                                Set<Long> memberIdLongSet = memberQuoteDao.getMemberIds();
                                if (CollectionUtils.isEmpty(memberIdLongSet)) {
                                    continue;
                                }

                                // The default view comes from the rule's business-model views,
                                // including base views. It is null when the dimension has none
                                // there, and getMember then receives a null view id.
                                Long viewId = viewsByBusModel.get(dimension.getNumber());
                                // A function that carries "allvals_view_id" overrides the view
                                // taken from the business model, so the override applies to every
                                // quoted dimension of that function.
                                if(allValues.containsKey("allvals_view_id")){
                                    viewId = IDUtils.toLong(allValues.get("allvals_view_id"));
                                }

                                for (Long memberIdLong : memberIdLongSet) {
                                    Member member = dimension.getMember(viewId, memberIdLong);
                                    if (member == null) {
                                        continue;
                                    }
                                    // The lambda below needs an effectively final copy, because
                                    // viewId may be reassigned above.
                                    Long finalViewId = viewId;
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), finalViewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        }
                    }

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }

                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // IsChild is read only when it has exactly six sub-formulas. Index 2 must
                        // be the dimension token and index 4 the member token, so any other shape
                        // is skipped.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }

                        // The positions 2 and 4 are fixed by the token layout of the function
                        // expression, not by names. A change to that layout silently yields no
                        // references.
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }

                        Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                        if (dimension == null) {
                            continue;
                        }
                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = dimension.getMember(viewId, memberFormulaPojo.getNumberString());
                        if (member == null) {
                            continue;
                        }
                        RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                        ruleViewRefMember.getMembers().add(member.getNumber());
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // Count needs at least six sub-formulas. Index 2 is the dimension, and
                        // every "member" token from index 4 onward is collected.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }

                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if ("member".equals(memberFormulaPojo.getTypeString())) {
                                String memberNumberString = memberFormulaPojo.getNumberString();
                                if (StringUtils.isBlank(memberNumberString)) {
                                    continue;
                                }
                                // strip the last dot-separated segment from the member number
                                String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                                if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                    continue;
                                }
                                // Worked example: for "A.B.C" the last segment "C" has length 1,
                                // so length 5 - 1 - 1 = 3 leaves "A.B", the number before the
                                // final dot. A number with no dot gives length - length - 1 = -1,
                                // and substring then throws.
                                String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);

                                Dimension dimension = modelCacheHelper.getDimension(dimensionFormulaPojo.getNumberString());
                                if (dimension == null) {
                                    continue;
                                }
                                Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                                Member member = dimension.getMember(viewId, realMemberNumberString);
                                if (member == null) {
                                    continue;
                                }
                                RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), viewId));
                                ruleViewRefMember.getMembers().add(member.getNumber());
                            }
                        }
                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString) ||
                            RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString) ||
                            RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {

                        // Recognition functions name their main members in the account dimension.
                        // Any extra dimensions come through each token's non-main member list.
                        Dimension accountDim = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());

                        // Null entries may appear in the sub-formula list and are ignored.
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }

                            if ("member".equals(subFormulaPojo.getTypeString())) {
                                Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                                // accountDim is used without a null check, so a model without the
                                // account dimension fails here.
                                Member member = accountDim.getMember(viewId, subFormulaPojo.getNumberString());
                                if (member != null) {
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(accountDim.getNumber(), v -> new RuleRefMember.RuleViewRefMember(accountDim.getNumber(), viewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                    member = dimension.getMember(_viewId, formulaMembPojo.getNumberString());
                                    if (member == null) {
                                        continue;
                                    }
                                    RuleRefMember.RuleViewRefMember ruleViewRefMember = refMemberMap.computeIfAbsent(dimension.getNumber(), v -> new RuleRefMember.RuleViewRefMember(dimension.getNumber(), _viewId));
                                    ruleViewRefMember.getMembers().add(member.getNumber());
                                }
                            }
                        }
                    }

                }
            });
        }

        return ruleRefMemberList;
    }

    /**
     * Builds function formula pojos grouped by owning rule id, keeping the order of the input
     * rows. An empty input gives an empty map.
     */
    public static Map<Long, List<FormulaPojo>> getFunctionFormulaPojoMap(Long modelIdLong, List<EbRulefunction> ebRulefunctionList) {
        Map<Long, List<FormulaPojo>> functionFormulaPojoMap = Maps.newHashMap();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for (EbRulefunction ebRulefunction : ebRulefunctionList) {
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                    ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            // The initial capacity is only a sizing hint. Each rule id gets its own list.
            functionFormulaPojoMap.computeIfAbsent(ebRulefunction.getRuleidLong(), item -> new ArrayList<>(16)).add(formulaPojo);
        }
        return functionFormulaPojoMap;
    }

    /**
     * Returns the dataset id of the left-hand account member, or 0 when that member cannot be
     * found in the model.
     */
    public static Long getLeftDataSetIdLong(RuleManageRowPojo ruleManageRowPojo) {
        Long leftDataSet = 0L;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
        // A null view looks the account up without restricting to a view.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, getLeftAccountNumberString(ruleManageRowPojo));
        if (member != null) {
            leftDataSet = member.getDatasetId();
        }
        return leftDataSet;
    }

    /**
     * Finds the account number on the left side. When the row's dimension is the account, it is
     * the first formula token. Otherwise it is the first range member of the account entry in the
     * rule range, or null when there is none.
     */
    public static String getLeftAccountNumberString(RuleManageRowPojo ruleManageRowPojo) {
        // Validation runs before either branch reads from the lists.
        checkLeftAccountMember(ruleManageRowPojo);
        if (SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
            // This assumes the formula list is non-empty when the row dimension is the account.
            return ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString();
        } else {
            return ruleManageRowPojo.getRuleRangePojoList().stream()
                    .filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()))
                    .map(item -> item.getRuleRangMemberPojoList().get(0).getNumberString())
                    .findFirst()
                    .orElse(null);
        }
    }
}
