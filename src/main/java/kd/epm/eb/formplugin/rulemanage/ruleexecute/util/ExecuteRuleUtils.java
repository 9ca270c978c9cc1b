/*
 * Converts member conditions between the F7 picker form and the formula-rule form, renders either
 * form as comma-joined text, checks a rule-execution page before it runs, and counts how many
 * members a rule condition covers in one dimension. Picker conditions become formula conditions
 * through rebuildConditonList and go back through rebuildConditonList2. The counting methods
 * expand each condition through the model cache and the member property cache, then intersect the
 * result with a default member set. checkDomain reports its result through the nested Status
 * class. Every method is static and no state is shared between calls.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 规则执行工具类
 */
public class ExecuteRuleUtils {
    // 将F7的成员条件转换为公式规则的成员条件
    public static List<kd.epm.eb.common.dao.formula.MemberCondition> rebuildConditonList(List<MemberCondition> memberList, String dimNumer) {
        // Copies each F7 condition field by field into a new formula-rule condition and keeps the
        // list order. The variable flag is set only when the number is recognised as a variable of
        // dimNumer. Otherwise the flag keeps the new object's default. A null memberList throws
        // NullPointerException here.
        List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditions = new ArrayList<>(memberList.size());
        for (MemberCondition memberCondition : memberList) {
            kd.epm.eb.common.dao.formula.MemberCondition memberConditionCopy = new kd.epm.eb.common.dao.formula.MemberCondition();
            memberConditionCopy.setNumber(memberCondition.getNumber());
            memberConditionCopy.setName(memberCondition.getName());
            memberConditionCopy.setRange(memberCondition.getRange());
            memberConditionCopy.setLongnumber(memberCondition.getLongnumber());
            memberConditionCopy.setProp(memberCondition.isProp());
            memberConditionCopy.setRemoveBoolean(memberCondition.getRemoveBoolean());
            // The check depends on the dimension number passed in, so the same member number can
            // count as a variable for one dimension and not for another.
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumer)) {
                memberConditionCopy.setVariable(true);
            }
            memberConditions.add(memberConditionCopy);
        }
        return memberConditions;
    }

    // 将公式规则的成员条件转换为F7的成员条件
    public static List<MemberCondition> rebuildConditonList2(List<kd.epm.eb.common.dao.formula.MemberCondition> memberList, String dimNumber) {
        // Works in the opposite direction to rebuildConditonList. It copies the same six fields,
        // applies the same variable rule against dimNumber and keeps the same order.
        List<MemberCondition> memberConditions = new ArrayList<>(memberList.size());
        for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : memberList) {
            MemberCondition memberConditionCopy = new MemberCondition();
            memberConditionCopy.setNumber(memberCondition.getNumber());
            memberConditionCopy.setName(memberCondition.getName());
            memberConditionCopy.setRange(memberCondition.getRange());
            memberConditionCopy.setLongnumber(memberCondition.getLongnumber());
            memberConditionCopy.setProp(memberCondition.isProp());
            memberConditionCopy.setRemoveBoolean(memberCondition.getRemoveBoolean());
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimNumber)) {
                memberConditionCopy.setVariable(true);
            }
            memberConditions.add(memberConditionCopy);
        }
        return memberConditions;
    }

    /**
     * Joins each formula-rule condition's own toString with commas. Two conditions rendering as
     * "a" and "b" give "a,b", and an empty list gives an empty string.
     */
    public static String buildMemberConditionString2(List<kd.epm.eb.common.dao.formula.MemberCondition> conditions) {
        StringBuilder sb = new StringBuilder();
        for (kd.epm.eb.common.dao.formula.MemberCondition condition : conditions) {
            // 公式规则的toString
            sb.append(condition.toString()).append(",");
        }
        // 去掉最后一个逗号
        if (sb.length() > 0) {
            // Drops the one trailing comma added after the last element. The length guard skips
            // this step for an empty list, where there is nothing to trim.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Applies the same comma joining to F7 conditions, but relies on the F7 class's toString
     * rather than the formula-rule one.
     */
    public static String buildMemberConditionString(List<MemberCondition> conditions) {
        StringBuilder sb = new StringBuilder();
        for (MemberCondition condition : conditions) {
            sb.append(condition.toString()).append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 获取业务模型下的维度排序，排除科目维度和指标维度
     * @param modeCache         模型缓存
     * @param bizModelId        业务模型ID
     */
    public static String[] getRightDimSort(IModelCacheHelper modeCache, long bizModelId) {
        // The array is sized two shorter than the list, so the list is expected to hold the
        // account dimension and the metric dimension once each. Every other dimension keeps its
        // model order; five dimensions that include both give an array of three.
        List<Dimension> dimensionList = modeCache.getDimensionListByBusModel(bizModelId);
        // 去掉科目维度和指标维度
        String[] dimSort = new String[dimensionList.size() - 2];
        int index = 0;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            if (!SysDimensionEnum.Account.getNumber().equals(dimNumber) &&
                    !SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                // The index advances only for kept dimensions, so the slots fill contiguously from
                // zero.
                dimSort[index++] = dimNumber;
            }
        }
        return dimSort;
    }


    /**
     * 检查执行规则的内容：执行规则不能为空；
     */
    public static Status checkDomain(ExecutePageDomain pageDomain){
        // The model cache is loaded once and reused to read each selected rule's dataset
        // dimensions.
        long modelId = pageDomain.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        // A null or empty selection is the only case that returns a failing Status. Every other
        // outcome passes.
        if (executeVoList == null || executeVoList.isEmpty()) {
            Status status = new Status(false);
            status.setMessage(ResManager.loadKDString("已选规则为空","ExecuteRuleUtils_2", "epm-eb-formplugin"));
            return status;
        }
        StringBuilder beginsb = new StringBuilder();
        for (ExecuteVo vo : executeVoList) {
            // Dimensions come from each rule's own dataset, so rules on different datasets are
            // checked against different dimension lists.
            List<Dimension> dimensionList = modelCache.getDimensionList(vo.ruleDataSetId());
            List<FormulaCondition> conditionList = vo.getConditionList();
            if (conditionList == null) {
                conditionList = new ArrayList<>(2);
            }
            // Indexes the rule's chosen conditions by dimension number. Collectors.toMap throws
            // IllegalStateException if two conditions share a dimension number.
            Map<String, FormulaCondition> collect = conditionList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v));
            StringBuilder sb = new StringBuilder();
            for (Dimension dimension : dimensionList) {
                // 跳过主维度
                if (dimension.getId().equals(vo.getRuleDto().getMainDimensionId())) {
                    // The main dimension is never reported as missing, whether or not a condition
                    // was chosen for it.
                    continue;
                }
                // 未选择成员的维度
                if (!collect.containsKey(dimension.getNumber())) {
                    // The rule prefix (label, rule number and connector) is written once per rule,
                    // just before its first missing dimension name.
                    if (sb.length() < 1) {
                        sb.append(ResManager.loadKDString("规则：","ExecuteRuleUtils_3", "epm-eb-formplugin"))
                                .append(vo.getRuleDto().getNumber())
                                .append(ResManager.loadKDString("的","ExecuteRuleUtils_5", "epm-eb-formplugin"));
                    }
                    // Each missing dimension name is followed by a comma, and the closing phrase
                    // below replaces the last comma. For example, rule R1 missing Entity and
                    // Version yields the prefix, then "Entity,Version", then the closing phrase.
                    sb.append(dimension.getName()).append(",");
                }
            }
            // Rules with no missing dimensions add nothing to the combined message.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1)
                        .append(ResManager.loadKDString("维度未选择成员。","ExecuteRuleUtils_4", "epm-eb-formplugin"));
                beginsb.append(sb);
            }
        }

        // Unselected dimensions produce a warning rather than a failure. The Status still passes
        // and carries the per-rule text, followed by a notice that all detail members in the
        // rule's scope are used.
        if (beginsb.length() > 0) {
            Status status = new Status(true);
            beginsb.append(ResManager.loadKDString( "默认执行规则适用范围中的所有明细成员，请知悉。","ExecuteRuleUtils_6", "epm-eb-formplugin"));
            status.setMessage(beginsb.toString());
            return status;
        }
        // 检查通过
        return new Status(true);
    }


    /**
     * Counts the distinct member numbers that a list of formula-rule conditions covers in one
     * dimension. Each condition is expanded by one of three paths: a property value, a variable
     * resolved from the budget period values, or a plain member with a range. The resulting
     * numbers are unioned into one set, keeping only leaves when hasAgg is true, and then
     * intersected with defaultMembers if it is not null. For example, expansions {A,B} and {B,C}
     * with defaultMembers {B,C,D} give {A,B,C}, then {B,C}, so the result is 2.
     */
    public static int calcConditionRange2(IModelCacheHelper modelCache,
                                          MemberPropCache memberPropCache,
                                          Map<String, Map<String, Set<String>>> varValues,
                                          Dimension dimension,
                                          List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList,
                                          Set<String> defaultMembers, boolean hasAgg) {
        Long modelId = modelCache.getModelobj().getId();
        Set<String> dimRef = new HashSet<>(16);
        for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : memberConditionList) {
            // The formula-rule condition holds its view id in a form that IDUtils converts to
            // Long, whereas the F7 variant reads it directly as Long.
            Long viewIdLong = IDUtils.toLong(memberCondition.getViewId());
            // 判断当前选择的成员，是否有使用属性
            if (memberCondition.isProp()) {
                // 查询属性值
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimension.getNumber(), memberCondition.getLongnumber());
                // 通过属性值过滤数据
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewIdLong, customPropertyValue);
                // Property conditions select members by the custom property value found from the
                // condition's long number, not by a hierarchy range.
                Stream<Member> stream = propMemberList.stream();
                // With hasAgg, only leaf members count, so aggregate members returned by the
                // property lookup are dropped.
                if (hasAgg) {
                    stream = stream.filter(Member::isLeaf);
                }
                Set<String> memberRef = stream
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            }
            // 判断当前选择的成员，是否是变量
            else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                //bgdim为变量，需要知道bgdim的实际值，根据bgdim的实际值，再通过变量所在维度（如版本）的成员的范围，筛选出实际可用的维度
                // 先判断，varValues是否有值
                if (varValues == null) {
                    // A variable condition needs assigned values, so a null varValues map aborts
                    // the whole count with a business exception.
                    String msg = ResManager.loadKDString("规则中存在未被赋值的变量，请在规则列表中进行赋值","RuleJsUtils_1", "epm-eb-formplugin");
                    throw new KDBizException(msg);
                }else{
                    //再判断维度是否有值
                    Map<String,Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Values must exist under the budget period dimension number specifically,
                    // because that key is the one used to resolve the variable below.
                    if(map == null){
                        String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值","RuleJsUtils_1", "epm-eb-formplugin");
                        throw new KDBizException(msg);
                    }
                }
                String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。","RuleRangeJsAction_1", "epm-eb-formplugin");
                // Resolves the variable to one or more actual member numbers. msg, a template with
                // two placeholders, is passed to the resolver together with the values.
                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues,msg);
                for (String memberNumber : memberNumbers) {
                    String range = memberCondition.getRange();
                    // Each resolved number is expanded with the condition's range inside the
                    // dimension being counted. The range must parse as an int, or
                    // NumberFormatException is thrown.
                    List<Member> member = modelCache.getMember(dimension.getNumber(), viewIdLong, memberNumber, Integer.parseInt(range));
                    Stream<Member> stream = member.stream();
                    if (hasAgg) {
                        stream = stream.filter(Member::isLeaf);
                    }
                    Set<String> memberRef = stream
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            }else {
                String number = memberCondition.getNumber();
                String range = memberCondition.getRange();
                // Plain members are expanded from the member number by the numeric range code
                // through the model cache.
                List<Member> member = modelCache.getMember(dimension.getNumber(), viewIdLong, number, Integer.parseInt(range));
                Stream<Member> stream = member.stream();
                if (hasAgg) {
                    stream = stream.filter(Member::isLeaf);
                }
                Set<String> memberRef = stream
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            }
        }

        if (defaultMembers != null) {
            // A null defaultMembers leaves the union as it is, while an empty set reduces the
            // count to zero.
            dimRef.retainAll(defaultMembers);
        }
        return dimRef.size();
    }


    /**
     * Performs the same counting as calcConditionRange2 for F7 conditions. The only difference is
     * that the view id is read directly as Long from the condition.
     */
    public static int calcConditionRange(IModelCacheHelper modelCache,
                                          MemberPropCache memberPropCache,
                                          Map<String, Map<String, Set<String>>> varValues,
                                          Dimension dimension,
                                          List<MemberCondition> memberConditionList,
                                          Set<String> defaultMembers, boolean hasAgg) {
        Long modelId = modelCache.getModelobj().getId();
        Set<String> dimRef = new HashSet<>(16);
        for (MemberCondition memberCondition : memberConditionList) {
            Long viewId = memberCondition.getViewIdLong();
            // 判断当前选择的成员，是否有使用属性
            if (memberCondition.isProp()) {
                // 查询属性值
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimension.getNumber(), memberCondition.getLongnumber());
                // 通过属性值过滤数据
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                Stream<Member> stream = propMemberList.stream();
                if (hasAgg) {
                    stream = stream.filter(Member::isLeaf);
                }
                Set<String> memberRef = stream
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            }
            // 判断当前选择的成员，是否是变量
            else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimension.getNumber())) {
                //bgdim为变量，需要知道bgdim的实际值，根据bgdim的实际值，再通过变量所在维度（如版本）的成员的范围，筛选出实际可用的维度
                // 先判断，varValues是否有值
                if (varValues == null) {
                    String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值","RuleJsUtils_1", "epm-eb-formplugin");
                    throw new KDBizException(msg);
                }else{
                    //再判断维度是否有值
                    Map<String,Set<String>> map = varValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    if(map == null){
                        String msg = ResManager.loadResFormat("规则中存在未被赋值的变量，请在规则列表中进行赋值","RuleJsUtils_1", "epm-eb-formplugin");
                        throw new KDBizException(msg);
                    }
                }
                String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。","RuleRangeJsAction_1", "epm-eb-formplugin");
                // The variable is resolved against the budget period values in the same way as in
                // calcConditionRange2, and each resolved number is expanded with the condition's
                // range.
                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues,msg);
                for (String memberNumber : memberNumbers) {
                    String range = memberCondition.getRange();
                    List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, memberNumber, Integer.parseInt(range));
                    Stream<Member> stream = member.stream();
                    if (hasAgg) {
                        stream = stream.filter(Member::isLeaf);
                    }
                    Set<String> memberRef = stream
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            }else {
                String number = memberCondition.getNumber();
                String range = memberCondition.getRange();
                List<Member> member = modelCache.getMember(dimension.getNumber(), viewId, number, Integer.parseInt(range));
                Stream<Member> stream = member.stream();
                if (hasAgg) {
                    stream = stream.filter(Member::isLeaf);
                }
                Set<String> memberRef = stream
                        .map(BaseCache::getNumber)
                        .collect(Collectors.toSet());
                dimRef.addAll(memberRef);
            }
        }

        // This intersection is why the caller's default scope caps the count. A member reached by
        // a condition but outside defaultMembers is not counted.
        if (defaultMembers != null) {
            dimRef.retainAll(defaultMembers);
        }
        return dimRef.size();
    }

    /**
     * Counts the leaf members of the dimension under the view the rule maps to it, limited to the
     * rule's left-side members for that dimension when any are recorded. For example, leaves
     * {x,y,z} with left members {y,w} give 1, and with no entry for the dimension the result is 3.
     */
    public static int calcAllDetailMembers(Dimension dimension, RuleDto ruleDto) {
        // 计算规则执行的维度范围
        Set<String> defaultMembers = ruleDto.getLeftMembers().get(dimension.getNumber());
        // 获取当前维度下的所有成员，并过滤出明细成员
        String dimensionNumber = dimension.getNumber();
        // A dimension missing from the rule's view map falls back to view id 0.
        Long viewId = ruleDto.getViewMap().getOrDefault(dimensionNumber, 0L);
        List<Member> allMembers = dimension.getAllMembers(viewId);
        Set<String> collect = allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
        // 未指定范围时按所有明细成员计算
        if (CollectionUtils.isNotEmpty(defaultMembers)) {
            // Unlike the condition counters, an empty set here means no restriction rather than
            // zero members, because CollectionUtils.isNotEmpty treats null and empty alike.
            collect.retainAll(defaultMembers);
        }
        return collect.size();
    }

    /**
     * Result of checkDomain: pass says whether execution may go on, and message holds text to
     * show. The message stays null when nothing was set, as in the plain passing case.
     */
    public static class Status {
        // 是否通过检查
        private boolean pass;
        // 信息
        private String message;
        public Status(boolean pass) {
            this.pass = pass;
        }
        public boolean isPass() {
            return pass;
        }
        public void setPass(boolean pass) {
            this.pass = pass;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

}
