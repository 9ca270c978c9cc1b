package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbPeriodvariableGroupTypeEnum;
import kd.epm.eb.common.orm.EbRulebatch;
import kd.epm.eb.common.pojo.ExcelCellPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for importing batch rule plans from spreadsheet rows: parsing left-side member scopes
 * and checking whether batches can be deleted.
 */
public class RuleBatchUtils {


    /** 解析左等式适用范围, 形如 1001[仅自己] */
    private static List<MemberPojo> getMemberPojoList(RuleBatchPlanPojo ruleBatchPlanPojo, List<ExcelCellPojo> errorExcelCellPojoList, IModelCacheHelper modelCacheHelper, List<EbPeriodvariable> ebPeriodvariableList,
                                                      MemberPropCache memberPropCache, int rowInt, int colInt, String dimensionNumberString, Dimension dimension, Long viewId, String viewNumber, Map<String, View> viewMap, String memberStr) {
        if (StringUtils.isBlank(memberStr)) {
            return null;
        }
        String[] memberScopeStringArray = memberStr.split(",");
        if (ArrayUtils.isEmpty(memberScopeStringArray)) {
            return null;
        }

        // The metric dimension accepts exactly one entry. "a,b" yields two parts and is rejected
        // as a whole, with nothing parsed.
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString) && memberScopeStringArray.length != 1) {
            errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                    .setErrorString(ResManager.loadResFormat("左等式适用范围中度量的维度成员最多只有一个", "RuleBatchPlugin_78", "epm-eb-formplugin")));
            return null;
        }

        List<MemberPojo> memberPojoList = new ArrayList<>(16);
        for (String memberScopeString : memberScopeStringArray) {
            //1001[仅自己]
            if (StringUtils.isBlank(memberScopeString)) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            //1001[仅自己]
            int splitIndexInt = memberScopeString.lastIndexOf("[");
            // The last "[" must not be at index 0, so a number comes before it, and it must not be
            // the final character. For "1001[仅自己]" the index is 4, so the number is "1001".
            if (splitIndexInt <= 0 || splitIndexInt + 1 == memberScopeString.length()) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            //1001
            String memberNumberString = memberScopeString.substring(0, splitIndexInt);
            if (StringUtils.isBlank(memberNumberString)) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            //仅自己
            String scopeString = memberScopeString.substring(splitIndexInt + 1,
                    memberScopeString.length() - 1);
            if (StringUtils.isBlank(scopeString)) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }
            RangeEnum rangeEnum = RangeEnum.getRangeByName(scopeString);
            if (rangeEnum == null) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，请检查", "RuleBatchPlugin_46", "epm-eb-formplugin", memberScopeString)));
                continue;
            }


            // An entry starting with "#" is a custom property value and only allows the "仅自己"
            // scope. This check runs before the general scope list so that a more specific message
            // is shown.
            if (memberNumberString.startsWith("#") && RangeEnum.ONLY != rangeEnum) {
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("自定义属性的范围仅限于“仅自己”", "RuleBatchPlugin_68", "epm-eb-formplugin", scopeString)));
                continue;
            }

            // Only these five ranges are accepted on the left side. Any other range known to
            // RangeEnum is rejected here.
            if(!Lists.newArrayList(RangeEnum.ONLY,RangeEnum.ALL_EXCLUDE,RangeEnum.ALL,RangeEnum.ALL_DETAIL,RangeEnum.ALL_NOTDETAIL).contains(rangeEnum)){
                errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                        .setErrorString(ResManager.loadResFormat("%1格式不正确，可选范围有：仅自己、所有下级_不含自己、所有下级_含自己、所有下级_仅明细成员、所有下级_仅非明细成员", "RuleBatchPlugin_65", "epm-eb-formplugin", scopeString)));
                continue;
            }

            MemberPojo memberPojo = new MemberPojo();
            //范围
            memberPojo.setRangeString(rangeEnum.name());
            memberPojo.setMemberNumberString(memberNumberString);

            // The prefix picks the branch: "@" is a period variable, "#" is a custom property, and
            // anything else is a plain member number looked up in the given view.
            if (memberPojo.getMemberNumberString().startsWith("@")) {
                // The variable must belong to this dimension and match the full number, including
                // the "@".
                EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList, item -> {
                    return dimension.getId().equals(item.getDimensionidLong()) && item.getNumberString().equals(memberPojo.getMemberNumberString());
                });
                if (ebPeriodvariable == null) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("变量%1不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }
                // Only year-group variables are allowed on the left side.
                if (!EbPeriodvariableGroupTypeEnum.YEAR.getValueStringList().contains(ebPeriodvariable.getGrouptypeString())) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("%1变量非年变量，左等式只允许导入预算期间的年变量", "RuleBatchPlugin_66", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }

                // A variable that exists in the list but has no resolvable name is still reported
                // as not existing. Note that view fields are never filled for variables.
                memberPojo.setMemberNameString(ReportVarUtil.getVarMemberName(ruleBatchPlanPojo.getModelIdLong(), dimensionNumberString, memberPojo.getMemberNumberString()));
                if (StringUtils.isBlank(memberPojo.getMemberNameString())) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("变量%1不存在", "RuleBatchPlugin_42", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }

                //变量
                memberPojo.setVariableBoolean(true);
                memberPojoList.add(memberPojo);

            } else if (memberPojo.getMemberNumberString().startsWith("#")) {
                memberPojo.setPropBoolean(true);
                //自定义属性
                String propertyValueStr = memberNumberString.substring(1);

                String newPropertyValueLongNumber = RuleUtils.getNewPropertyValueLongNumber(dimensionNumberString, propertyValueStr);
                memberPojo.setLongMemberNumberString(newPropertyValueLongNumber);

                // The account dimension rejects custom properties. The long number is computed
                // first only so the error message can show it.
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("科目在个性范围时，不允许导入自定义属性值：%1", "RuleBatchPlugin_79", "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                    continue;
                } else {
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, memberPojo.getLongMemberNumberString());
                    if (customPropertyValue == null) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("自定义属性“%1”不存在", "RuleBatchPlugin_43", "epm-eb-formplugin", memberPojo.getLongMemberNumberString())));
                        continue;
                    }
                    // The cached property's number and name replace the typed text, and the scope
                    // is forced to ONLY.
                    memberPojo.setRangeString(RangeEnum.ONLY.name());
                    memberPojo.setMemberNumberString(customPropertyValue.getNumber());
                    memberPojo.setMemberNameString(customPropertyValue.getName());
                    // View details are attached only when the view number is present in viewMap;
                    // otherwise they stay unset.
                    if (viewMap != null && viewMap.containsKey(viewNumber)) {
                        View view = viewMap.get(viewNumber);
                        memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                        memberPojo.setViewNumberString(view.getNumber());
                        memberPojo.setViewNameString(view.getName());
                    }
                    memberPojoList.add(memberPojo);
                    continue;
                }
            } else {
                // The member is looked up by its shown number within viewId.
                Member member = modelCacheHelper.getMemberByShowNumber(dimensionNumberString, viewId, memberPojo.getMemberNumberString());
                if (member == null) {
                    errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                            .setErrorString(ResManager.loadResFormat("维度成员“%1”不存在", "RuleBatchPlugin_44", "epm-eb-formplugin", memberPojo.getMemberNumberString())));
                    continue;
                }

                //增加限制 若维度为度量维度，则维度成员应符合数据类型为货币、数值 百分比
                if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                    //currency 货币，nonmonetary 数值，rate 百分比
                    List<String> metricDataTypeEnumIndexStringList = Stream.of(new MetricDataTypeEnum[]{
                            MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE})
                            .map(MetricDataTypeEnum::getIndex)
                            .collect(Collectors.toList());
                    // A metric member without properties, or whose "datatype" is not currency,
                    // nonmonetary or rate, is rejected.
                    Map<String, String> propertieMap = member.getProperties();
                    if (MapUtils.isEmpty(propertieMap)) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员", "RuleBatchPlugin_70", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }
                    if (!metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员", "RuleBatchPlugin_70", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }

                    //范围限制只能是仅自己 RangeEnum.ONLY
                    if (RangeEnum.ONLY != rangeEnum) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("%1格式不正确，度量维度成员仅支持选择“仅自己”", "RuleBatchPlugin_69", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }
                }

                //增加限制 若维度为科目，科目设置里，科目的数据集要与当前批量规则方案左等式中+数据集字段要一致
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                    // For the account dimension, some member across all views of the dimension
                    // must have the plan's dataset and the same number. The dataset ID is compared
                    // on the plan side, so a plan without a dataset throws here.
                    List<Member> memberList = modelCacheHelper.getMembers(null, dimensionNumberString);
                    Member existMember = LambdaUtils.getTarget(memberList, b -> {
                        return ruleBatchPlanPojo.getDatasetIdLong().equals(b.getDatasetId()) &&
                                b.getNumber().equals(memberPojo.getMemberNumberString());
                    });
                    if (existMember == null) {
                        errorExcelCellPojoList.add(new ExcelCellPojo().setRowInteger(rowInt).setColInteger(colInt)
                                .setErrorString(ResManager.loadResFormat("维度成员“%1”所在的数据集与当前批量规则方案的左等式所属数据集不一致", "RuleBatchPlugin_71", "epm-eb-formplugin", memberScopeString)));
                        continue;
                    }
                }

                // The typed number is replaced by the cached member's number, name and ID.
                memberPojo.setMemberNameString(member.getName());
                memberPojo.setMemberNumberString(member.getNumber());
                memberPojo.setMemberIdLong(member.getId());

                if (viewMap != null && viewMap.containsKey(viewNumber)) {
                    View view = viewMap.get(viewNumber);
                    memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                    memberPojo.setViewNumberString(view.getNumber());
                    memberPojo.setViewNameString(view.getName());
                }
                memberPojoList.add(memberPojo);
            }
        }
        return memberPojoList;
    }

    /**
     * Returns only the ID and number of rule sets in ENABLE status that belong to the given model
     * and batch.
     */
    public static List<EbBizruleset> getRuleBatchEnableEbBizrulesetList(Long modelIdLong, Long ruleBatchIdLong) {
        return OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber")
                .whereEqual("fmodel", modelIdLong)
                .whereEqual("frulebatch", ruleBatchIdLong)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList();
    }


    /**
     * Throws if any of the given batches still has an enabled rule set, and otherwise returns
     * normally. The error lists every such batch as "name(number)".
     */
    public static void deleteRuleBatchCheck(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        Set<Long> exitEnableRuleBatchIdLongSet = OrmBuilder.clazz(EbBizruleset.class)
                .field("frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString()).toRowList()
                .stream()
                .map(item -> item.getRulebatchLong())
                .collect(Collectors.toSet());
        // No enabled rule sets means deletion may proceed.
        if(CollectionUtils.isEmpty(exitEnableRuleBatchIdLongSet)){
            return;
        }

        String messageString = OrmBuilder.clazz(EbRulebatch.class)
                .field("fnumber", "fname")
                .whereIn("fid", exitEnableRuleBatchIdLongSet)
                .toRowList()
                .stream()
                .map(item -> item.getNameString() + "(" + item.getNumberString() + ")")
                .collect(Collectors.joining());

        // If none of the referenced batch rows are found, the message is blank and no error is
        // raised.
        if(StringUtils.isBlank(messageString)){
            return;
        }

        throw new KDBizException(ResManager.loadResFormat("批量规则方案“%1”存在已发布的规则，不允许删除。",
                "RuleBatchListPlugin_7", "epm-eb-formplugin", messageString));
    }
}
