package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.AssertUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleUtils {

    /**
     * Checks a rule set before it is saved or opened and normalizes its rows in place: blank
     * numbers, missing order numbers, empty ranges and empty formula items are fixed or removed on
     * the passed objects. Any failed rule throws KDBizException with the row's order number in the
     * message.
     */
    public static void checkAndReorganize(OpenRulePojo openRulePojo, ModelPojo modelPojo) {
        LambdaUtils.run(() -> {
            List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
            if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                return;
            }
            final RuleManageRowPojo firstRuleManageRowPojo = ruleManageRowPojoList.get(0);
            // All rows must share the model and business model of the first row. A single row
            // passes without comparison. This block runs before the ignore flag is read, so it
            // cannot be skipped.
            LambdaUtils.run(() -> {
                if (ruleManageRowPojoList.size() == 1) {
                    return;
                }
                final List<RuleManageRowPojo> notSameModelOrBizctrlrangeRuleManageRowPojoList = ruleManageRowPojoList.stream()
                        .filter(item -> !item.getModelIdLongString().equals(firstRuleManageRowPojo.getModelIdLongString())
                                || !item.getBusinessModelIdLongString().equals(firstRuleManageRowPojo.getBusinessModelIdLongString()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(notSameModelOrBizctrlrangeRuleManageRowPojoList)) {
                    return;
                }
                throw new KDBizException(
                        ResManager.loadKDString("规则应来自同一体系的同一业务模型。", "RuleManagePlugin2_118", "epm-eb-formplugin"));
            });
        });
        // When the caller sets the ignore flag, every per-row check below is skipped, along with
        // the closing range alert and view check. Only the same-model check above still applies.
        if (openRulePojo != null && Boolean.TRUE.equals(openRulePojo.getIgnoreCheckResultBoolean())) {
            return;
        }
        List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
        if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            throw new KDBizException(
                    ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
        }
        // The first row's model drives every cache lookup. This is only valid because all rows
        // were checked above to share that model.
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojoList.get(0).getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelIdLong);

        Map<String, Map<String, Set<String>>> varValueMap = ReportVarUtil.getVarValuesByRule(
                ProcessTypeEnum.RULE.getIndex(), modelIdLong);
        boolean intersectionBoolean = (CustomAttributeRelationTypeEnum.intersection
                == KdUtils.getCustomAttributeRelationTypeEnum(modelIdLong));
        for (int i = 0; i < ruleManageRowPojoList.size(); i++) {
            RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(i);
            // A blank number becomes "" so the prefix check further down never calls substring on
            // null. With "", lastIndexOf gives -1, so the prefix taken is empty.
            if (StringUtils.isBlank(ruleManageRowPojo.getNumberString())) {
                ruleManageRowPojo.setNumberString("");
            }
            // A missing, zero or negative order number falls back to the 1-based list position.
            // For example, the third row becomes 3. Every error message for the row uses this
            // value.
            if (ruleManageRowPojo.getOrderNumberInteger() == null || ruleManageRowPojo.getOrderNumberInteger() <= 0) {
                ruleManageRowPojo.setOrderNumberInteger(i + 1);
            }
            AssertUtils.isBlank(ruleManageRowPojo.getNameString(),
                    ResManager.loadResFormat("第%1行规则名称不允许为空。", "RuleErrorInfo_29", "epm-eb-formplugin",
                            ruleManageRowPojo.getOrderNumberInteger()));
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则名称", "RuleErrorInfo_50", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger()), 100, ruleManageRowPojo.getNameString());
            AssertUtils.maxLength(ResManager.loadResFormat("第%1行规则注释", "RuleErrorInfo_51", "epm-eb-formplugin",
                    ruleManageRowPojo.getOrderNumberInteger()), 300, ruleManageRowPojo.getNoteString());
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(
                        ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。", "RuleErrorInfo_58", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
            }
            // Read before the ranges are filtered. It decides the leaf or non-leaf checks near the
            // end of the row.
            final LeafFeature leafFeature = LeafFeature.of(
                    ruleManageRowPojo.getExecuterangeString());
            // Null ranges and ranges with no selected members are dropped. The result is written
            // back to the row, so later lookups through the row only see filled ranges.
            ruleRangePojoList = ruleRangePojoList.stream()
                    .filter(ruleRangePojo -> {
                        return ruleRangePojo != null && CollectionUtils.isNotEmpty(
                                ruleRangePojo.getRuleRangMemberPojoList());
                    })
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ruleRangePojoList)) {
                throw new KDBizException(
                        ResManager.loadResFormat("请为第%1行规则适用范围选择维度成员。", "RuleErrorInfo_58", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
            }
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
            final String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
            // A left side outside the Metric dimension needs a Metric range with members.
            if (!SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString()));
                    if (ruleRangePojo != null
                            && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        return;
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("请为第%1行规则适用范围中“度量”维度选择成员。",
                                    "RuleErrorInfo_56", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                });
            }
            // A left side outside the Account dimension needs an Account range. Later code depends
            // on this: the left account member and the final Remove check both read the first
            // Account range member.
            if (!SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                LambdaUtils.run(() -> {
                    RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                    if (ruleRangePojo != null
                            && !CollectionUtils.isEmpty(ruleRangePojo.getRuleRangMemberPojoList())) {
                        // Selected and removed Account members are merged. Every one of them must
                        // belong to the same dataset. For example, two members in datasets 10 and
                        // 11 give a set of size 2 and are rejected.
                        Set<Long> dataSetIdLongSet = CollUtils.getMergeList(ruleRangePojo.getRuleRangMemberPojoList(),
                                        ruleRangePojo.getRemoveRuleRangMemberPojoList()).stream()
                                .map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                                                item.getNumberString())
                                        .getDatasetId())
                                .collect(Collectors.toSet());
                        if (dataSetIdLongSet.size() != 1) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("请检查第%1行规则适用范围中的所有“科目”成员是否属于同一个数据集。",
                                            "RuleErrorInfo_60", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        return;
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("请在第%1行规则适用范围中选择科目成员。", "RuleErrorInfo_59", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                });
            }
            List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            // Null items and "text" items with a blank value are dropped. Any other type is kept
            // even when its value is blank. The filtered list is written back, and an empty result
            // is rejected.
            formulaPojoList = formulaPojoList.stream()
                    .filter(item -> {
                        if (item == null) {
                            return false;
                        }
                        return !"text".equals(item.getTypeString())
                                || !StringUtils.isBlank(item.getValueString());
                    })
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(formulaPojoList)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先添加规则。", "RuleManagePlugin2_73", "epm-eb-formplugin"));
            }
            ruleManageRowPojo.setFormulaPojoList(formulaPojoList);
            LambdaUtils.run(() -> {
                // Non-blank uuids must be unique across the top-level items and their direct
                // sub-items together. A sub-item that repeats a parent's uuid is rejected. Blank
                // uuids are not checked.
                final Set<String> formulaPojoUuidStringSet = new HashSet<>(16);
                for (FormulaPojo formulaPojo : ruleManageRowPojo.getFormulaPojoList()) {
                    if (StringUtils.isBlank(formulaPojo.getUuidString())) {
                        continue;
                    }
                    if (formulaPojoUuidStringSet.contains(formulaPojo.getUuidString())) {
                        throw new KDBizException(
                                ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122",
                                        "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                    }
                    formulaPojoUuidStringSet.add(formulaPojo.getUuidString());
                    final List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
                    if (CollectionUtils.isEmpty(subFormulaPojoList)) {
                        continue;
                    }
                    for (FormulaPojo subFormulaPojo : subFormulaPojoList) {
                        if (StringUtils.isBlank(subFormulaPojo.getUuidString())) {
                            continue;
                        }
                        if (formulaPojoUuidStringSet.contains(subFormulaPojo.getUuidString())) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("第%1行规则公式项不允许复制。", "RuleManagePlugin2_122",
                                            "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        formulaPojoUuidStringSet.add(subFormulaPojo.getUuidString());
                    }
                }
            });
            // The first item is the left side of the equation. Items from index 1 onward are the
            // right side.
            FormulaPojo firstFormulaPojo = formulaPojoList.get(0);
            if (!"member".equals(firstFormulaPojo.getTypeString())) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39",
                                "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            String numberString = ruleManageRowPojo.getNumberString();
            // The number's prefix is everything up to and including its last colon. For example,
            // "a:b:c" gives "a:b:". That prefix must end with the base number derived from the
            // left item, so a changed left side is detected.
            if (!numberString.substring(0, numberString.lastIndexOf(":") + 1)
                    .endsWith(getBaseNumberWithoutModelNumberString(ruleManageRowPojo, firstFormulaPojo))) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则的左等式不允许修改。", "RuleErrorInfo_61", "epm-eb-formplugin",
                                ruleManageRowPojo.getOrderNumberInteger()));
            }
            // Views of the business model, keyed by dimension number. They are used to resolve the
            // single Metric range member below.
            Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(
                    ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
            Member leftMember = modelCacheHelper.getMember(dimensionNumberString,
                    IDUtils.toLong(firstFormulaPojo.getViewIdString()),
                    firstFormulaPojo.getNumberString());
            if (leftMember == null) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则左等式不为成员类型，请检查", "RuleErrorInfo_39",
                                "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger()));
            }
            final boolean accountDimensionBoolean = SysDimensionEnum.Account.getNumber()
                    .equals(dimensionNumberString);
            // The Account member for the left side. If the left dimension is Account, this is the
            // left member itself. Otherwise it is the first member of the Account range, which the
            // check above guarantees exists.
            final Member leftAccountMember = LambdaUtils.get(() -> {
                if (accountDimensionBoolean) {
                    return leftMember;
                }
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                        ruleRangePojo.getRuleRangMemberPojoList().get(0).getNumberString());
            });
            final int sizeInt = formulaPojoList.size();
            // Starts at 1 so the left side is not treated as a right-side operand.
            for (int j = 1; j < sizeInt; j++) {
                FormulaPojo rightFormulaPojo = formulaPojoList.get(j);
                if ("member".equals(rightFormulaPojo.getTypeString())) {
                    final Member rightFormulaPojoMember = modelCacheHelper.getMember(dimensionNumberString,
                            IDUtils.toLong(rightFormulaPojo.getViewIdString()),
                            rightFormulaPojo.getNumberString());
                    if (rightFormulaPojoMember == null) {
                        throw new KDBizException(
                                ResManager.loadResFormat("第%1行规则右等式 %2(%3) 不存在，请检查。",
                                        "RuleErrorInfo_67", "epm-eb-formplugin",
                                        ruleManageRowPojo.getOrderNumberInteger(),
                                        rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString()));
                    }
                    final List<FormulaMembPojo> notMainMemberList = rightFormulaPojo.getNotMainMemberList();
                    // A right-side member without extra dimension members needs no dataset check.
                    if (CollectionUtils.isEmpty(notMainMemberList)) {
                        continue;
                    }
                    // 右等式有科目成员时取其数据集，否则取左等式科目成员的数据集
                    final Member rightAccountMember = LambdaUtils.get(() -> {
                                if (accountDimensionBoolean) {
                                    return rightFormulaPojoMember;
                                }
                                if (CollectionUtils.isEmpty(notMainMemberList)) {
                                    return null;
                                }
                                FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(notMainMemberList,
                                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                                if (formulaMembPojo == null) {
                                    return null;
                                }
                                return modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                                        formulaMembPojo.getNumberString());
                            }
                    );
                    // The dataset comes from the right side's own Account member when it names
                    // one, and otherwise from the left side's Account member.
                    long datasetIdLong = leftAccountMember.getDatasetId();
                    if (rightAccountMember != null) {
                        datasetIdLong = rightAccountMember.getDatasetId();
                    }
                    Set<String> dimensionNumberStringSet = modelCacheHelper.getDimensionMap(
                            datasetIdLong).keySet();

                    for (FormulaMembPojo rightNotMainFormulaMembPojo : notMainMemberList) {
                        String fmMemberNumber = rightNotMainFormulaMembPojo.getNumberString();
                        // Blank numbers and numbers starting with "@" are not looked up as
                        // members.
                        if (StringUtils.isBlank(fmMemberNumber) || fmMemberNumber.startsWith("@")) {
                            continue;
                        }
                        String rightDimNumber = rightNotMainFormulaMembPojo.getDimNumber();
                        String rightViewIdString = rightNotMainFormulaMembPojo.getViewIdString();
                        if (StringUtils.isBlank(rightDimNumber) || StringUtils.isBlank(
                                rightNotMainFormulaMembPojo.getNumberString())) {
                            continue;
                        }
                        final Member rightNotMainFormulaMembPojoMember = modelCacheHelper.getMember(rightDimNumber,
                                IDUtils.toLong(rightViewIdString),
                                rightNotMainFormulaMembPojo.getNumberString());
                        if (rightNotMainFormulaMembPojoMember == null) {
                            throw new KDBizException(
                                    ResManager.loadResFormat("第%1行规则右等式 %2(%3) 成员范围 %4(%5)"
                                                    + "维度 %6(%7)维度成员 不存在，请检查。", "RuleErrorInfo_68",
                                            "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger(),
                                            rightFormulaPojo.getValueString(), rightFormulaPojo.getNumberString(),
                                            rightNotMainFormulaMembPojo.getDimensionNameString(), rightDimNumber,
                                            rightNotMainFormulaMembPojo.getNameString(),
                                            rightNotMainFormulaMembPojo.getNumberString()));
                        }
                        // The Account dimension is exempt here. Every other dimension named on the
                        // right side must exist in the chosen dataset.
                        if (!SysDimensionEnum.Account.getNumber().equals(rightDimNumber) && !dimensionNumberStringSet.contains(
                                rightDimNumber)) {
                            String rightFormulaPojoString = StrUtils.format("{}({})", rightFormulaPojo.getValueString(),
                                    rightFormulaPojo.getNumberString());
                            String rightNotMainFormulaMembPojoString = StrUtils.format("{}({})",
                                    LambdaUtils.get(() -> {
                                        // A missing dimension shows an empty name in the message
                                        // instead of failing.
                                        final Dimension dimension = modelCacheHelper.getDimension(rightDimNumber);
                                        if (dimension == null) {
                                            return "";
                                        }
                                        return dimension.getName();
                                    }), rightDimNumber);
                            throw new KDBizException(
                                    ResManager.loadResFormat(
                                            "第%1行规则“%2”成员范围中的“%3”维度在当前数据集中不存在，请检查。", "RuleErrorInfo_40",
                                            "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
                                            rightFormulaPojoString, rightNotMainFormulaMembPojoString));
                        }
                    }

                }
            }
            if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                // An aggregated left Metric member may only apply to leaf members.
                if (leftMember.hasAgg() && (LeafFeature.LEAF != leafFeature)) {
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则左等式为聚合类型，适用成员类型只能为“仅明细”。",
                                    "RuleErrorInfo_41", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                }
            } else {
                LambdaUtils.run(() -> {
                    RuleRangePojo metricRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                            (item -> SysDimensionEnum.Metric.getNumber().equals(item.getNumberString())));
                    final List<RuleRangMemberPojo> metricRuleRangMemberPojoList;
                    // No Metric range means there is nothing to check here.
                    if (metricRuleRangePojo == null) {
                        return;
                    }
                    metricRuleRangMemberPojoList = metricRuleRangePojo.getRuleRangMemberPojoList();
                    // Exactly one Metric range member is allowed. Zero or more than one throws.
                    // That member is resolved in the business model's Metric view. If it is
                    // aggregated, the rule must apply to leaf members only.
                    if (metricRuleRangMemberPojoList != null && metricRuleRangMemberPojoList.size() == 1) {
                        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),
                                viewMap.get(SysDimensionEnum.Metric.getNumber()),
                                metricRuleRangMemberPojoList.get(0).getNumberString());
                        if (metricMember.hasAgg() && (LeafFeature.LEAF != leafFeature)) {
                            throw new KDBizException(
                                    ResManager.loadResFormat(
                                            "第%1行规则适用范围中，度量的成员为聚合类型，适用成员类型只能为“仅明细”。",
                                            "RuleErrorInfo_42", "epm-eb-formplugin",
                                            ruleManageRowPojo.getOrderNumberInteger()));
                        }
                        return;
                    }
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则适用范围中度量的维度成员应仅有一个。",
                                    "RuleErrorInfo_66", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                });
            }
            // 适用范围中的维度须存在于左等式科目成员所在的数据集
            List<Dimension> leftDimensionList = modelCacheHelper.getDimensionList(leftAccountMember.getDatasetId())
                    .stream().filter(e -> {
                        return !SysDimensionEnum.Account.getNumber().equals(e.getNumber());
                    }).collect(Collectors.toList());
            Set<String> dimensionNumberStringSet = leftDimensionList.stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                if (!(SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())
                        || dimensionNumberStringSet.contains(ruleRangePojo.getNumberString()))) {
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则的适用范围中%2维度在当前数据集不存在。", "RuleErrorInfo_16",
                                    "epm-eb-formplugin", ruleManageRowPojo.getOrderNumberInteger(),
                                    ruleRangePojo.getNameString()));
                }
            }
            // 数据集中的维度需在适用范围中指定成员
            Set<String> rangeDimNumSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString)
                    .collect(Collectors.toSet());
            Set<String> needRangeDimNameSet = new HashSet<>(dimensionNumberStringSet.size());
            // Every dataset dimension must appear in the range. The exceptions are the left
            // dimension and dimensions listed in View.NoViewDimNums. All missing dimensions are
            // reported together as "name(number)".
            for (String dimNum : dimensionNumberStringSet) {
                // 跳过左等式维度、已在适用范围中的维度和可以忽略视图的维度
                if (dimensionNumberString.equals(dimNum) || rangeDimNumSet.contains(dimNum)
                        || View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                needRangeDimNameSet.add(dimension.getName() + "(" + dimension.getNumber() + ")");
            }
            if (CollectionUtils.isNotEmpty(needRangeDimNameSet)) {
                throw new KDBizException(ResManager.loadResFormat(
                        "第%1行规则的“%2”维度需在适用范围指定对应视图成员，请添加。", "RuleErrorInfo_79", "epm-eb-formplugin",
                        ruleManageRowPojo.getOrderNumberInteger(), StringUtils.join(needRangeDimNameSet, ",")));
            }
            if (LeafFeature.NOTLEAF == leafFeature) {
                // 适用成员为非明细时，左等式或适用维度成员必须包含一个非明细成员
                if (ruleRangePojoList.size() == leftDimensionList.size()
                        && leftMember.isLeaf()) {
                    Boolean includeNotLeafMemberBoolean = LambdaUtils.get(() -> {
                        for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                            Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(
                                    ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap,
                                    viewMap, intersectionBoolean);
                            // Ranges that resolve to no members are skipped and do not count as
                            // containing a non-leaf member.
                            if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                                continue;
                            }
                            for (Member member : ruleRangePojoDelegateMemberSet) {
                                if (member != null && !member.isLeaf()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    });
                    if (!Boolean.TRUE.equals(includeNotLeafMemberBoolean)) {
                        throw new KDBizException(
                                ResManager.loadResFormat(
                                        "第%1行规则适用成员类型为“仅非明细”。左等式或适用范围成员必须包含非明细成员。",
                                        "RuleErrorInfo_44", "epm-eb-formplugin",
                                        ruleManageRowPojo.getOrderNumberInteger()));
                    }
                }
            } else if (LeafFeature.LEAF == leafFeature) {
                // 适用成员为明细时，左等式必须为明细成员
                if (!leftMember.isLeaf()) {
                    throw new KDBizException(
                            ResManager.loadResFormat("第%1行规则适用成员类型为“仅明细”，左等式只能为明细成员。",
                                    "RuleErrorInfo_45", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger()));
                }
                // 适用成员为明细时，适用范围各维度须含明细成员
                LambdaUtils.run(() -> {
                    for (RuleRangePojo ruleRangePojo : ruleManageRowPojo.getRuleRangePojoList()) {
                        Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(
                                ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap,
                                viewMap, intersectionBoolean);
                        if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                            continue;
                        }
                        // Each range that resolves to members must include at least one leaf
                        // member. A range that resolves to nothing is skipped.
                        final Member leafMember = LambdaUtils.getTarget(ruleRangePojoDelegateMemberSet, (item) -> {
                            return item != null && item.isLeaf();
                        });
                        if (leafMember == null) {
                            throw new KDBizException(ResManager.loadResFormat(
                                    "第%1行规则适用成员类型为“仅明细”，适用范围成员只能为明细成员。错误项：%2。",
                                    "RuleErrorInfo_46", "epm-eb-formplugin",
                                    ruleManageRowPojo.getOrderNumberInteger(),
                                    ruleRangePojo.getNameString()));
                        }
                    }
                });
            }
            // 适用范围中“科目”成员不能Remove后都取空
            LambdaUtils.run(() -> {
                // This check is skipped when the left dimension is Account, or when there is no
                // Account range.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    return;
                }
                RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(),
                        (item) -> SysDimensionEnum.Account.getNumber().equals(item.getNumberString()));
                if (ruleRangePojo == null) {
                    return;
                }
                Set<Member> ruleRangePojoDelegateMemberSet = getRuleRangePojoDelegateMemberSet(
                        ruleManageRowPojo, ruleRangePojo, modelCacheHelper, memberPropCache, varValueMap,
                        viewMap, intersectionBoolean);
                // Removing members must not leave the Account range empty.
                if (CollectionUtils.isEmpty(ruleRangePojoDelegateMemberSet)) {
                    throw new KDBizException(ResManager.loadResFormat(
                            "第%1行规则适用范围中‘科目’维度下维度成员经Remove后为空，请重新选择",
                            "RuleErrorInfo_63", "epm-eb-formplugin",
                            ruleManageRowPojo.getOrderNumberInteger()));
                }
            });
        }
        // These cross-row checks run only after every row has passed and been normalized.
        RuleJsUtils.checkScopeOfMember(modelPojo, modelCacheHelper);

        RuleJsUtils.checkYearValueDimContainLeftDataSet(modelPojo);
        RuleJsUtils.checkYearValueDimContainLeftDataSet(modelPojo);
        RuleJsUtils.checkDifferentDataSetFunc(modelPojo);
        // Range problems are collected into an alert rather than thrown immediately. A non-null
        // alert stops the method before the view check.
        DynamicAlertPojo dynamicAlertPojo = checkRange(modelPojo);
        LambdaUtils.run(() -> {
            if (dynamicAlertPojo == null) {
                return;
            }
            if (openRulePojo != null && BooleanUtils.isTrue(openRulePojo.getIgnoreCheckResultBoolean())) {
                return;
            }
            throw new DynamicAlertException(dynamicAlertPojo);
        });
        // Runs last, only when no range alert was raised.
        RuleJsUtils.checkDifferentView(modelPojo);
    }
}
