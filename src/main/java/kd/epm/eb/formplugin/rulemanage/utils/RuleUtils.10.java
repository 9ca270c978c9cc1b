package kd.epm.eb.formplugin.rulemanage.utils;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RuleUtils {
    

    /**
     * Returns one auto-increment number per base number, in input order, such that no resulting
     * base-plus-number code already exists in the model. Throws when the model id is empty or the
     * list is null or empty.
     */
    public static List<Long> getSkipExistNumberRuleAutoIncrementNumberLongList(Long modelIdLong, List<String> ruleBaseNumberStringList) {
        if (IDUtils.isEmptyLong(modelIdLong) || CollectionUtils.isEmpty(ruleBaseNumberStringList)) {
            throw new KDBizException(ResManager.loadResFormat("业务规则自增序号获取失败。", "RuleErrorInfo_30", "epm-eb-formplugin"));
        }
        int ruleBaseNumberStringListSizeInt = ruleBaseNumberStringList.size();
        List<Long> ruleAutoIncrementNumberLongList = getRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringListSizeInt);
        List<String> ruleNumberStringList = new ArrayList<>(ruleBaseNumberStringListSizeInt);

        for (int i = 0; i < ruleBaseNumberStringListSizeInt; i++) {
            // The rule number is the base number followed directly by the sequence value, matching
            // the colon-terminated form built by getBaseNumberString.
            ruleNumberStringList.add(ruleBaseNumberStringList.get(i) + ruleAutoIncrementNumberLongList.get(i));
        }

        QFilter qFilter1 = new QFilter("model", "=", modelIdLong);
        QFilter qFilter2 = new QFilter("number", "in", ruleNumberStringList);
        boolean existBoolean = QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{qFilter1, qFilter2});
        // When any generated number already exists for the model, 100 numbers are drawn and thrown
        // away before recursing, so the next attempt starts past the clash; the recursion repeats
        // this until no number in the batch is taken.
        if (existBoolean) {
            // skip ahead and retry when a generated number is already taken
            getRuleAutoIncrementNumberLongList(modelIdLong, 100);
            ruleAutoIncrementNumberLongList = getSkipExistNumberRuleAutoIncrementNumberLongList(modelIdLong, ruleBaseNumberStringList);
        }
        return ruleAutoIncrementNumberLongList;
    }

    /**
     * 获取规则编码的基础编码（后接自增序号）
     * 子模型：模型编码:维度编码:公式编码:
     * 非子模型：维度编码:公式编码:
     */
    public static String getBaseNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        String baseNumberString = getBaseNumberWithoutModelNumberString(ruleManageRowPojo, formulaPojo);
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());

        // Sub-models prefix the model number so that rule codes stay distinct across models.
        if (getSubModelBoolean(modelIdLong)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
            return (modelCacheHelper.getModelobj().getNumber() + ":" + baseNumberString);
        }

        return baseNumberString;
    }

    /**
     * 获取规则编码的基础编码，不包含模型编码
     * 维度编码:公式编码:
     */
    public static String getBaseNumberWithoutModelNumberString(RuleManageRowPojo ruleManageRowPojo, FormulaPojo formulaPojo) {
        return (ruleManageRowPojo.getDimensionNumberString() + ":" + formulaPojo.getNumberString() + ":");
    }

    /**
     * Builds the member references made by each rule's scope of application. Returns null, not an
     * empty list, when the input is null or empty.
     */
    public static List<MemberQuoteDao> getScopeOfApplicationMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        // The model of the first row is used for every row, so all rows must belong to the same
        // model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Period variables are loaded once for the whole model and reused for every row instead of
        // queried per member.
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();

            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                continue;
            }
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {

                // The included and the removed member lists are both scanned, so a member excluded
                // from the range still counts as referenced by the rule.
                for (List<RuleRangMemberPojo> ruleRangMemberPojoList : Lists.newArrayList(ruleRangePojo.getRuleRangMemberPojoList(), ruleRangePojo.getRemoveRuleRangMemberPojoList())) {
                    if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                        continue;
                    }
                    // The dimension is looked up once per range list; a range number not in the
                    // dimension map leaves this null and any member in that list then fails on
                    // dimension.getId().
                    Dimension dimension = dimensionMap.get(ruleRangePojo.getNumberString());
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        // Property members are recorded as attribute-value quotes via the property
                        // cache and skip the ordinary member lookup below; a missing property
                        // value throws.
                        if (Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean())) {
                            RuleRangMemberPojo propRuleRangMemberPojo = ruleRangMemberPojo.getPropRuleRangMemberPojo();
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(ruleRangePojo.getNumberString(), propRuleRangMemberPojo.getNumberString(), ruleRangMemberPojo.getNumberString());
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), propertyValue.getId(), MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            continue;
                        } else if (Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())) {
                            Long dimensionIdLong = dimension.getId();
                            for (EbPeriodvariable ebPeriodvariable : ebPeriodvariableList) {
                                if (!dimensionIdLong.equals(ebPeriodvariable.getDimensionidLong())) {
                                    continue;
                                }
                                // Loops over all period variables of the rule's dimension; a
                                // variable is added for each matching number, and nothing stops
                                // the same variable from being added twice if numbers repeat.
                                if (ebPeriodvariable.getNumberString().equals(ruleRangMemberPojo.getNumberString())) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                } else if ("@BaseY".equals(ebPeriodvariable.getNumberString())) {
                                    memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            dimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                                }
                            }
                            continue;
                        }

                        // Ordinary members are resolved within the chosen view; members not found
                        // in the cache are silently left out.
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, ruleRangMemberPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            // The view id is registered against the member id for this quote
                            // before the quote is added, so later lookups can tell which view the
                            // reference came from.
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    }
                }

            }
        }

        return memberQuoteDaoList;
    }

    /**
     * Builds the member references made by each rule's formula parts: plain members, non-main
     * members and variables, and members used inside function arguments. Returns null when the
     * input is null or empty.
     */
    public static List<MemberQuoteDao> getFormulaMemberQuoteDaoList(List<RuleManageRowPojo> ruleManageRowPojoList) {
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }

        List<MemberQuoteDao> memberQuoteDaoList = new LinkedList<>();
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        List<EbPeriodvariable> ebPeriodvariableList = OrmBuilder.clazz(EbPeriodvariable.class).field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype").whereEqual("fmodelid", modelIdLong).toRowList();

        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
            Dimension mainDimension = dimensionMap.get(ruleManageRowPojo.getDimensionNumberString());
            // Rows whose main dimension is not in the model are skipped entirely, including all of
            // their formulas.
            if (mainDimension == null) {
                continue;
            }
            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
            modelCacheHelper.getViewsByBusModel(businessModelIdLong);
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();

            if (CollectionUtils.isEmpty(formulaPojoList)) {
                continue;
            }

            Long ruleIdLong = ObjUtils.getLong(ruleManageRowPojo.getIdString());
            for (FormulaPojo formulaPojo : formulaPojoList) {
                // Parts with no type cannot be classified and are ignored.
                if (formulaPojo == null || StringUtils.isBlank(formulaPojo.getTypeString())) {
                    continue;
                }

                if ("member".equals(formulaPojo.getTypeString())) {

                    Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                    Member member = modelCacheHelper.getMember(mainDimension.getNumber(), viewId, formulaPojo.getNumberString());
                    if (member != null) {
                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                mainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                        memberQuoteDaoList.add(memberQuoteDao);
                    }

                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                        // Entries without a numeric member id are skipped before the dimension
                        // lookup, so text-only references never produce a quote.
                        if (formulaMembPojo == null || !NumberUtils.isCreatable(formulaMembPojo.getMemberIdString())) {
                            continue;
                        }
                        Dimension notMainDimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                        if (notMainDimension == null) {
                            continue;
                        }
                        if (Boolean.TRUE.equals(formulaMembPojo.isVariable())) {
                            Long dimensionIdLong = notMainDimension.getId();
                            // Only the first variable matching both dimension and number is used;
                            // when none matches, no quote is added.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> dimensionIdLong.equals(item.getDimensionidLong()) && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                continue;
                            }
                            memberQuoteDaoList.add(new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), ebPeriodvariable.getIdLong(), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.BizRule, ruleIdLong));
                            continue;
                        }

                        Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                        member = modelCacheHelper.getMember(notMainDimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    notMainDimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    }

                } else if ("function".equals(formulaPojo.getTypeString())) {

                    // New-style functions report their own references; the classic argument
                    // parsing below still runs for them afterwards.
                    if (formulaPojo.isNewFun()) {
                        IRuleFunction iRuleFunction = RuleJsUtils.functionFormulaPojoToRuleFunction(modelCacheHelper, formulaPojo);
                        List<MemberQuoteDao> funQuoteList = iRuleFunction.genFunctionRefQuote(modelIdLong, businessModelIdLong, ruleIdLong);
                        if (funQuoteList != null) {
                            memberQuoteDaoList.addAll(funQuoteList);
                        }
                    }

                    List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    String toolEnumKeyString = formulaPojo.getToolEnumKeyString();
                    if (RuleFunctionEnum.IsChild.name().equals(toolEnumKeyString)) {
                        // IsChild is read positionally: only lists of exactly six parts are
                        // handled, with the dimension at index 2 and the member at index 4; any
                        // other size is skipped.
                        if (subFormulaPojoList.size() != 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }
                        FormulaPojo memberFormulaPojo = subFormulaPojoList.get(4);
                        if (!"member".equals(memberFormulaPojo.getTypeString())) {
                            continue;
                        }
                        // No null check is made here, so a dimension number not found in the model
                        // throws when the member is looked up.
                        Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());

                        Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());
                        Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberFormulaPojo.getNumberString());
                        if (member != null) {
                            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                    dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                            memberQuoteDaoList.add(memberQuoteDao);
                        }
                    } else if (RuleFunctionEnum.Count.name().equals(toolEnumKeyString)) {
                        // Count needs at least six parts; index 2 holds the dimension and every
                        // part from index 4 onward that is a member is treated as a range-suffixed
                        // member number.
                        if (subFormulaPojoList.size() < 6) {
                            continue;
                        }
                        FormulaPojo dimensionFormulaPojo = subFormulaPojoList.get(2);
                        if (!"indivisible".equals(dimensionFormulaPojo.getTypeString())) {
                            continue;
                        }

                        for (int i = 4; i < subFormulaPojoList.size(); i++) {
                            FormulaPojo memberFormulaPojo = subFormulaPojoList.get(i);
                            if (!"member".equals(memberFormulaPojo.getTypeString())) {
                                continue;
                            }
                            String memberNumberString = memberFormulaPojo.getNumberString();
                            if (StringUtils.isBlank(memberNumberString)) {
                                continue;
                            }
                            // strip the trailing ".range" suffix to get the member number
                            String[] memberNumberRangeStringArray = memberNumberString.split("\\.");
                            if (ArrayUtils.isEmpty(memberNumberRangeStringArray)) {
                                continue;
                            }
                            // Drops the last dot-separated segment and its dot, e.g. "A.B.all" has
                            // length 7 and last segment "all" of length 3, so 7 - 3 - 1 = 4 keeps
                            // "A.B". A number with no dot gives a one-element array and a length
                            // of -1, which throws.
                            String realMemberNumberString = memberNumberString.substring(0, memberNumberString.length() - memberNumberRangeStringArray[memberNumberRangeStringArray.length - 1].length() - 1);

                            Dimension dimension = dimensionMap.get(dimensionFormulaPojo.getNumberString());
                            Long viewId = IDUtils.toLong(memberFormulaPojo.getViewIdString());

                            Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, realMemberNumberString);
                            if (member != null) {
                                MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                        dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                memberQuoteDaoList.add(memberQuoteDao);
                            }
                        }

                    } else if (RuleFunctionEnum.RecognitionP.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionPC.name().equals(toolEnumKeyString)
                            || RuleFunctionEnum.RecognitionSP.name().equals(toolEnumKeyString)) {
                        // The Recognition functions resolve their member arguments against the
                        // Account dimension, and their non-main members against each member's own
                        // dimension.
                        Dimension accountDim = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                        for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                            if (subFormulaPojo == null) {
                                continue;
                            }
                            if ("member".equals(subFormulaPojo.getTypeString())) {

                                Long viewId = IDUtils.toLong(subFormulaPojo.getViewIdString());
                                Member member = modelCacheHelper.getMember(accountDim.getNumber(), viewId, subFormulaPojo.getNumberString());
                                if (member != null) {
                                    MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                            accountDim.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                    RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
                                    memberQuoteDaoList.add(memberQuoteDao);
                                }

                                List<FormulaMembPojo> notMainMemberList = subFormulaPojo.getNotMainMemberList();
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    continue;
                                }
                                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                                    Dimension dimension = dimensionMap.get(formulaMembPojo.getDimNumber());
                                    if (dimension == null) {
                                        continue;
                                    }
                                    Long _viewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                                    member = modelCacheHelper.getMember(dimension.getNumber(), _viewId, formulaMembPojo.getNumberString());
                                    if (member != null) {
                                        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelIdLong, businessModelIdLong,
                                                dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleIdLong);
                                        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), _viewId, memberQuoteDao);
                                        memberQuoteDaoList.add(memberQuoteDao);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return memberQuoteDaoList;
    }

}
