/*
 * Lets a form plugin choose the organizations a control rule is allotted to, store those
 * allotments, and check before saving that they do not clash with allotments held by other rules
 * of the same business model. An implementing class supplies the business model id and the current
 * selection through the two abstract methods, and each default method reads them again when
 * called. showOrgAllotForm opens the member picker with the selection preloaded, setOrg rewrites
 * one rule's allotment rows, and valideBeforeSave finds other rules sharing an organization, view
 * member or property and compares each with the rules being saved. The comparison goes account
 * member by account member, then through the members of one chosen custom dimension, then through
 * each control dimension, and only rule pairs whose validity periods intersect are compared.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.rulecontrol.ControlRuleAllotOrgPojo;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface AllotOrg {

    /**
     * Builds the picker parameters for the Entity dimension and opens it. The result comes back to
     * the plugin through the close callback keyed "orgSelect", so the plugin's close handler must
     * react to that key. Permission checks are on, the range choice is locked and an empty
     * selection is allowed.
     */
    default void showOrgAllotForm(AbstractFormPlugin plugin) {
        RangeF7Param param = new RangeF7Param();
        param.setEnableView(false);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "orgSelect");
        param.setCloseCallBack(closeCallBack);
        param.setSwitchViewBySelMem(false);
        param.setNeedPermCheck(true);
        param.setBizModelId(getBussModelId());
        param.setOpenProperty(true);
        param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        param.setDefaultRange(RangeEnum.ALL);
        // The offered ranges are fixed to these two codes with ALL as the default, and
        // setLockRangeSelect keeps the user from changing the range.
        param.setUserRange(Lists.newArrayList("10", "50"));
        param.setLockRangeSelect(true);
        param.setMustSelected(false);
        // 选择器带出已有数据
        List<OrgMemberDto> checkedOrg = getCheckedOrg();
        // With nothing checked the picker opens without preselection. Otherwise each checked entry
        // becomes a condition with range code "50", one of the codes offered above, and property
        // entries are marked through setProp so they keep their property nature in the picker.
        if (!checkedOrg.isEmpty()) {
            List<MemberCondition> members = new ArrayList<>(checkedOrg.size());
            for (OrgMemberDto orgMemberDto : checkedOrg) {
                MemberCondition memberCondition = new MemberCondition(orgMemberDto.getId(),
                        orgMemberDto.getNumber(), orgMemberDto.getName(),
                        null, "50");
                if ("property".equals(orgMemberDto.getType())) {
                    memberCondition.setProp(true);
                }
                members.add(memberCondition);
            }
            param.setCon_list(members);
        }
        // Scoped to the Entity system dimension of the plugin's own model.
        CustomF7utils.openCustomF7Range(plugin.getModelId(), SysDimensionEnum.Entity.getNumber(), null, plugin.getView(), param);
    }

    /**
     * Replaces every allotment row of the given rule with one row per checked entry and refreshes
     * the rule's display text. The old rows are deleted first and unconditionally, so an empty
     * selection leaves the rule with no allotments and a null display field. The rule object is
     * only changed in memory here; saving it is left to the caller.
     */
    default void setOrg(DynamicObject dynamicObject) {
        List<OrgMemberDto> checkedOrgs = getCheckedOrg();
        List<DynamicObject> needSaveRecord = new ArrayList<>(16);
        StringBuilder showOrgName = new StringBuilder();
        // Deleting by the rule id before building new rows keeps rows from an earlier selection
        // from remaining beside the new ones.
        DeleteServiceHelper.delete("eb_ocntrolrule_allotorg", new QFilter[]{new QFilter("controlrulemainid", "=", dynamicObject.getLong("id"))});
        // 置空
        dynamicObject.set("showorgrange", null);
        checkedOrgs.forEach(checkedOrg -> {
            DynamicObject orgEntity = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
            orgEntity.set("allottime", TimeServiceHelper.now());
            orgEntity.set("controlrulemainid", dynamicObject.getLong("id"));
            // A property entry stores its id in the property field and leaves both organization
            // fields empty.
            if ("property".equals(checkedOrg.getType())) {
                orgEntity.set("property", checkedOrg.getId());
            } else {
                // Any other entry may be a view member or a plain member. If the id matches a view
                // member, the row stores that view member's memberid as the organization and the
                // id itself as the view member; if nothing matches, the id is stored as the
                // organization. Example: checked id 901 found with memberid 55 gives allotedorg 55
                // and allotedorgview 901.
                Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_viewmember", new QFilter("id", "=", checkedOrg.getId()).toArray());
                if (objectMap != null && objectMap.size() > 0) {
                    Long memberid = objectMap.values().toArray(new DynamicObject[0])[0].getLong("memberid");
                    orgEntity.set("allotedorg", memberid);
                    orgEntity.set("allotedorgview", checkedOrg.getId());
                } else {
                    orgEntity.set("allotedorg", checkedOrg.getId());
                }
            }
            // The entity view is recorded only when the picker reported one.
            if (checkedOrg.getViewId() != null) {
                orgEntity.set("entityview", checkedOrg.getViewId());
            }
            needSaveRecord.add(orgEntity);
            // Names are appended with no separator, so the display text is the plain concatenation
            // of all checked names in list order.
            showOrgName.append(checkedOrg.getName());
        });
        // All new rows are saved in one call after the loop has built them.
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("eb_ocntrolrule_allotorg"), needSaveRecord.toArray());
        // The display field is set only when the joined names are shorter than 600 characters;
        // otherwise it stays null from the reset above. Example: 30 names of 20 characters give
        // exactly 600, which leaves the field empty.
        if (StringUtils.isNotEmpty(showOrgName) && showOrgName.length() < 600) {
            dynamicObject.set("showorgrange", showOrgName.toString());
        }
    }

    /**
     * 校验选中的组织是否已在同一业务模型下的其他控制规则中分配了重叠的控制方式
     */
    default List<String> valideBeforeSave(DynamicObject[] mainDynamics) {
        List<String> errorList = new ArrayList<>(16);
        List<OrgMemberDto> checkedOrgIds = getCheckedOrg();
        // With no checked entries there is nothing to compare, so an empty list is returned before
        // any lookup. An empty returned list means no conflict was found.
        if (CollectionUtils.isEmpty(checkedOrgIds)) {
            return errorList;
        }
        // 获取模型id
        Object model = mainDynamics[0].get("model");
        // The model field may hold either a loaded reference or a bare id, so both shapes are
        // handled. The model is read from the first rule only, so the array must be non-empty and
        // every rule in it must belong to that model.
        Long modelId = 0L;
        if (model instanceof DynamicObject) {
            modelId = ((DynamicObject) model).getLong("id");
        } else {
            modelId = (Long) model;
        }
        // The model cache supplies the Account dimension id, which keys the account entries of
        // each rule's index maps and unconstrained member maps below.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension account = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
        Long accountId = account.getId();
        // 获取控制维度id
        Map<Integer, Long> controlDimMap = ControlRuleHelper.getControlDimMap(modelId,getBussModelId());
        // 获取当前所有控制规则
        List<ControlRuleAllotOrgPojo> newRules = ControlRuleHelper.getControlRuleAllotOrgPojos(mainDynamics, controlDimMap, accountId, modelCache,getBussModelId());
        // Rules saved together are checked against each other only when more than one is passed;
        // any error from that step ends validation before the stored allotments are queried.
        if (mainDynamics.length > 1) {
            errorList.addAll(checkSelf(newRules, modelCache, accountId));
            if (!errorList.isEmpty()) {
                return errorList;
            }
        }
        // Entries are split by type: "org" ids go into the organization list and "property" ids
        // into the property set; entries of any other type take part in neither.
        List<Long> orgIds = checkedOrgIds.stream().filter(k -> "org".equals(k.getType())).map(k -> k.getId()).collect(Collectors.toList());
        Set<Long> propertyIds = checkedOrgIds.stream().filter(k -> "property".equals(k.getType())).map(k -> k.getId()).collect(Collectors.toSet());
        // 由视图成员反查维度成员id
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid", QFBuilder.newQFilter().add("id", "in", orgIds).toArray());
        // The organization filter list holds the memberid of every matching view member followed
        // by the raw checked ids, so stored rows allotted by member or by the same id both match.
        // Example: checked 901 maps to member 55, giving [55, 901].
        List<Long> dimmemberid = dyList.stream().map(member -> member.getLong("memberid")).collect(Collectors.toList());
        dimmemberid.addAll(orgIds);
        // The keys are every property value held by an owner that also holds one of the checked
        // properties, so the search below also catches other properties of the same organizations;
        // the values are used later to name those organizations.
        Map<Long, HashSet<Long>> orgPropretyIdMap = getSameOrgPropretyIds(propertyIds);
        // 查询除本单以外的控制规则的分配组织
        QFilter qFilter = new QFilter("controlrulemainid", "not in", Arrays.stream(mainDynamics).map(k -> k.getLong("id")).collect(Collectors.toSet()));
        // The business-model condition keeps rules of other business models out even when they
        // share an organization.
        qFilter.and(new QFilter("controlrulemainid.bussmodel.id", "=", getBussModelId()));
        // 按组织、视图成员或自定义属性过滤
        QFilter qfOrg = new QFilter("allotedorg.id", "in", dimmemberid).or("allotedorgview.id", "in", orgIds).or("property.id", "in", orgPropretyIdMap.keySet());
        qFilter.and(qfOrg);
        // Each returned map describes one stored allotment row; grouping by controlrulemainid lets
        // the messages list every organization the clashing rule holds.
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qFilter});
        Map<Long, List<Map<String, String>>> docOrgMap = new HashMap<>();
        for (Map<String, String> doc : docs) {
            Long id = IDUtils.toLong(doc.get("controlrulemainid"));
            List<Map<String, String>> ids = docOrgMap.computeIfAbsent(id, k -> new ArrayList<>());
            ids.add(doc);
        }
        // Ids of the clashing rules; their full objects are loaded and turned into rule
        // descriptions with the same control dimensions and account id as the new rules, so both
        // sides compare alike.
        Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid"))).collect(Collectors.toSet());
        // The blank object serves only to supply the entity type for the load call.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");

        // 获取目前数据库内各组合的当前规则，跟当前规则对比
        DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(), dy.getDataEntityType());
        List<ControlRuleAllotOrgPojo> oldRules = ControlRuleHelper.getControlRuleAllotOrgPojos(oldMainObjs, controlDimMap, accountId, modelCache,getBussModelId());
        // 逐一对比当前规则与已分配规则
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Every new rule is compared with every loaded old rule, so n new and m old rules give n×m
        // pairs; pairs whose validity periods do not intersect are skipped before any member
        // comparison.
        for (ControlRuleAllotOrgPojo newRule : newRules) {
            for (ControlRuleAllotOrgPojo oldRule : oldRules) {
                //只需要判断当前要分配的有效期和已经分配的有效期是否存在交集
                if (!ControlRuleHelper.dateOverlap(sdf, newRule.getEffectiveDate(), newRule.getInvalidDate(), oldRule.getEffectiveDate(), oldRule.getInvalidDate())) {
                    continue;
                }
                // oldDocs can be null when no row was grouped under the old rule's id; the message
                // step then takes the branch that reports without organization names.
                List<Map<String, String>> oldDocs = docOrgMap.get(oldRule.getRuleId());
                checkControlRuleAllotOrg(errorList, modelCache, accountId,
                        controlDimMap, propertyIds, orgPropretyIdMap,
                        newRule, oldRule, oldDocs);
            }
        }
        // The same message can arise for several rule pairs or account members, so duplicates are
        // dropped while the order of first occurrence is kept.
        return errorList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Compares one new rule with one old rule, account member by account member. Each index map
     * goes from a dimension id to member ids and, per member, the row positions in getOblMembers;
     * when a rule has no such entry for the Account dimension, its account members come from
     * getNoOblMembers instead. The scratch collections made here are handed down so the helpers
     * can reuse them.
     */
    default void checkControlRuleAllotOrg(List<String> errorList, IModelCacheHelper modelCache, Long accountId,
                                          Map<Integer, Long> controlDimMap, Set<Long> propertyIds,
                                          Map<Long, HashSet<Long>> orgPropretyIdMap,
                                          ControlRuleAllotOrgPojo newRule, ControlRuleAllotOrgPojo oldRule,
                                          List<Map<String, String>> oldDocs) {
        Map<Long, Map<Long, Set<Integer>>> oblIndex = newRule.getOblIndex();
        Map<Long, Map<Long, Set<Integer>>> oldOblIndex = oldRule.getOblIndex();
        Map<Long, Set<Integer>> accountMembersIndexMap = oblIndex == null ? null : oblIndex.get(accountId);
        Map<Long, Set<Integer>> oldAccountMembersIndexMap = oldOblIndex == null ? null : oldOblIndex.get(accountId);
        // 取无约束成员数较多的规则的维度
        Long maxCountNoOblDimId = newRule.getMaxCountNoOblDimId();
        // The old rule's dimension is chosen only when its count is strictly larger, so ties keep
        // the new rule's dimension. Example: new 3 and old 5 choose the old rule's dimension; new
        // 4 and old 4 choose the new rule's.
        if (oldRule.getMaxNoOblDimCount().compareTo(newRule.getMaxNoOblDimCount()) > 0) {
            maxCountNoOblDimId = oldRule.getMaxCountNoOblDimId();
        }
        // Both rules are looked up by that one dimension id, so either map may be null when a rule
        // has no rows for it.
        Map<Long, Set<Integer>> maxUserDefineMembersIndexMap = oblIndex == null ? null : oblIndex.get(maxCountNoOblDimId);
        Map<Long, Set<Integer>> oldMaxUserDefineMembersIndexMap = oldOblIndex == null ? null : oldOblIndex.get(maxCountNoOblDimId);
        // These scratch collections are created once per pair and cleared and refilled by the
        // helpers for each member they compare, so no values carry over between members.
        List<Long[]> retainRuleMembers = new ArrayList<>(16);
        List<Long[]> oldRetainRuleMembers = new ArrayList<>(16);
        Set<Integer> accountIndexSet = new HashSet<>(16);
        Set<Integer> oldAccountIndexSet = new HashSet<>(16);

        // Account ids come from the index keys when present, otherwise from the rule's
        // unconstrained account members; one of the two must exist for each rule.
        Set<Long> accountIds = accountMembersIndexMap == null ? newRule.getNoOblMembers().get(accountId) : accountMembersIndexMap.keySet();
        Set<Long> oldAccountIds = (oldAccountMembersIndexMap == null ? oldRule.getNoOblMembers().get(accountId) : oldAccountMembersIndexMap.keySet());
        // Iterating the smaller set and testing membership in the larger keeps the work bounded by
        // the smaller size, and only account members present in both rules reach the handler.
        // Example: new {1,2} and old {2,3,4} loop over {1,2}, and only 2 is handled.
        if (accountIds.size() < oldAccountIds.size()) {
            for (Long accountMemberId : accountIds) {
                Set<Integer> accountMemberIndexSet = getMemberIndexSet(accountMembersIndexMap, accountMemberId);
                Set<Integer> oldAccountMemberIndexSet = getMemberIndexSet(oldAccountMembersIndexMap, accountMemberId);
                if (!oldAccountIds.contains(accountMemberId)) {
                    continue;
                }
                handleAccountMemberOverControlRule(errorList, modelCache, controlDimMap, propertyIds,
                        orgPropretyIdMap, newRule, oldRule, oldDocs, maxCountNoOblDimId,
                        maxUserDefineMembersIndexMap, oldMaxUserDefineMembersIndexMap,
                        retainRuleMembers, oldRetainRuleMembers, accountIndexSet, oldAccountIndexSet,
                        accountMemberId, accountMemberIndexSet, oldAccountMemberIndexSet);
            }
        } else {
            // On equal sizes the old rule's set is iterated; the resulting intersection is the
            // same.
            for (Long accountMemberId : oldAccountIds) {
                Set<Integer> accountMemberIndexSet = getMemberIndexSet(accountMembersIndexMap, accountMemberId);
                Set<Integer> oldAccountMemberIndexSet = getMemberIndexSet(oldAccountMembersIndexMap, accountMemberId);
                if (!accountIds.contains(accountMemberId)) {
                    continue;
                }
                handleAccountMemberOverControlRule(errorList, modelCache, controlDimMap, propertyIds,
                        orgPropretyIdMap, newRule, oldRule, oldDocs, maxCountNoOblDimId,
                        maxUserDefineMembersIndexMap, oldMaxUserDefineMembersIndexMap,
                        retainRuleMembers, oldRetainRuleMembers, accountIndexSet, oldAccountIndexSet,
                        accountMemberId, accountMemberIndexSet, oldAccountMemberIndexSet);
            }
        }
    }

    /**
     * A missing index map yields null, which the helpers treat as no row restriction for that
     * member.
     */
    default Set<Integer> getMemberIndexSet(Map<Long, Set<Integer>> membersIndexMap, Long memberId) {
        return membersIndexMap == null ? null : membersIndexMap.get(memberId);
    }

    /**
     * Decides whether one shared account member is an overlap and, if so, appends messages. With
     * identical custom dimension compositions the member-level comparison decides; a different
     * number of custom dimensions never overlaps; a different composition with the same count is
     * taken as an overlap without further checks.
     */
    default void handleAccountMemberOverControlRule(List<String> errorList, IModelCacheHelper modelCache,
                                                    Map<Integer, Long> controlDimMap, Set<Long> propertyIds,
                                                    Map<Long, HashSet<Long>> orgPropretyIdMap,
                                                    ControlRuleAllotOrgPojo newRule, ControlRuleAllotOrgPojo oldRule,
                                                    List<Map<String, String>> oldDocs, Long maxCountControlDimId,
                                                    Map<Long, Set<Integer>> maxUserDefineMembersIndexMap,
                                                    Map<Long, Set<Integer>> oldMaxUserDefineMembersIndexMap,
                                                    List<Long[]> retainRuleMembers, List<Long[]> oldRetainRuleMembers,
                                                    Set<Integer> accountIndexSet, Set<Integer> oldAccountIndexSet,
                                                    Long accountMemberId, Set<Integer> accountMemberIndexSet,
                                                    Set<Integer> oldAccountMemberIndexSet) {
        boolean hasOver = true;
        boolean hasSameMember = false;
        if (newRule.getUserDefineDimCompose().equals(oldRule.getUserDefineDimCompose())) {
            hasSameMember = true;
            hasOver = checkControlRuleSameMembers(controlDimMap, maxCountControlDimId,
                    maxUserDefineMembersIndexMap, oldMaxUserDefineMembersIndexMap,
                    newRule, oldRule, retainRuleMembers, oldRetainRuleMembers, accountIndexSet,
                    oldAccountIndexSet, accountMemberIndexSet, oldAccountMemberIndexSet);
        } else if (!newRule.getUserDefineDimCount().equals(oldRule.getUserDefineDimCount())) {
            // 自定义维度个数不同，肯定被校验通过
            hasOver = false;
        }
        if (hasOver) {
            // The account member's name is looked up only after an overlap is found and is used in
            // every message variant.
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberId);
            // With stored allotment rows for the old rule, one message per row is produced naming
            // its organization or property; without them a single message without organization
            // names is added.
            if (CollectionUtils.isNotEmpty(oldDocs)) {
                StringBuilder stringBuilder = new StringBuilder();
                String message;
                // When compositions match, the wording depends on whether the old rule has any
                // custom dimension; otherwise it depends on the new rule's count.
                if (hasSameMember) {
                    if (oldRule.getUserDefineDimCount() > 0) {
                        // 科目：%s,已分配相同科目和自定义维度的成员组合的控制方式
                        message = stringBuilder.append(ResManager.loadResFormat("科目：%1,已分配相同科目和自定义维度的成员组合的控制方式", "AllotOrg_3", "epm-eb-formplugin", accountMember.getName())).toString();
                    } else {
                        // 科目：%s,已分配不带自定义维度成员的控制方式
                        message = stringBuilder.append(ResManager.loadResFormat("科目：%1,已分配不带自定义维度成员的控制方式", "AllotOrg_5", "epm-eb-formplugin", accountMember.getName())).toString();
                    }
                } else {
                    if (newRule.getUserDefineDimCount() > 0) {
                        // 科目：%s,已分配相同科目和不同自定义维度的成员组合的控制方式
                        message = stringBuilder.append(ResManager.loadResFormat("科目：%1,已分配相同科目和不同自定义维度的成员组合的控制方式", "AllotOrg_4", "epm-eb-formplugin", accountMember.getName())).toString();
                    } else {
                        // 科目：%s,已分配不带自定义维度成员的控制方式
                        message = stringBuilder.append(ResManager.loadResFormat("科目：%1,已分配不带自定义维度成员的控制方式", "AllotOrg_5", "epm-eb-formplugin", accountMember.getName())).toString();
                    }
                }
                handleControlRuleAllotOrgErrorList(errorList, propertyIds, orgPropretyIdMap, modelCache, oldDocs, message);
            } else {
                if (hasSameMember) {
                    if (oldRule.getUserDefineDimCount() > 0) {
                        // 科目：%s,存在相同科目和自定义维度的成员组合的控制方式，请检查。
                        errorList.add(ResManager.loadResFormat("科目：%1，存在相同科目和自定义维度的成员组合的控制方式，请检查。", "AllotOrg_8", "epm-eb-formplugin", accountMember.getName()));
                    } else {
                        // 科目：%s,存在不带自定义维度成员的控制方式，请检查。
                        errorList.add(ResManager.loadResFormat("科目：%1，存在不带自定义维度成员的控制方式，请检查。", "AllotOrg_9", "epm-eb-formplugin", accountMember.getName()));
                    }
                } else {
                    // These messages go straight into the list; the de-duplication at the end of
                    // validation turns repeats from several pairs into one entry.
                    if (newRule.getUserDefineDimCount() > 0) {
                        // 科目：%s,存在相同科目和不同自定义维度的成员组合的控制方式，请检查。
                        errorList.add(ResManager.loadResFormat("科目：%1，存在相同科目和不同自定义维度的成员组合的控制方式，请检查。", "AllotOrg_10", "epm-eb-formplugin", accountMember.getName()));
                    } else {
                        // 科目：%s,存在不带自定义维度成员的控制方式，请检查。
                        errorList.add(ResManager.loadResFormat("科目：%1，存在不带自定义维度成员的控制方式，请检查。", "AllotOrg_9", "epm-eb-formplugin", accountMember.getName()));
                    }
                }
            }
        }
    }

    /**
     * Runs only when both rules use the same custom dimension composition and returns true as soon
     * as one member of the chosen custom dimension leads to an overlap. The case depends on which
     * rules have rows for that dimension: both (shared members, rows compared on both sides), one
     * (that rule's members against the other's unconstrained members), or neither (unconstrained
     * members per control dimension only).
     */
    default boolean checkControlRuleSameMembers(Map<Integer, Long> controlDimMap, Long maxCountControlDimId,
                                                Map<Long, Set<Integer>> maxUserDefineMembersIndexMap,
                                                Map<Long, Set<Integer>> oldMaxUserDefineMembersIndexMap,
                                                ControlRuleAllotOrgPojo newRule, ControlRuleAllotOrgPojo oldRule,
                                                List<Long[]> retainRuleMembers, List<Long[]> oldRetainRuleMembers,
                                                Set<Integer> accountIndexSet, Set<Integer> oldAccountIndexSet,
                                                Set<Integer> accountMemberIndexSet, Set<Integer> oldAccountMemberIndexSet) {
        // As with accounts, member ids come from the index keys when present, otherwise from the
        // unconstrained members of that dimension.
        Set<Long> memberIds = maxUserDefineMembersIndexMap == null ? newRule.getNoOblMembers().get(maxCountControlDimId) : maxUserDefineMembersIndexMap.keySet();
        Set<Long> oldMemberIds = oldMaxUserDefineMembersIndexMap == null ? oldRule.getNoOblMembers().get(maxCountControlDimId) : oldMaxUserDefineMembersIndexMap.keySet();
        Collection<Long> controlDimIds = controlDimMap.values();
        boolean hasOverControlDim = false;
        if (maxUserDefineMembersIndexMap != null && oldMaxUserDefineMembersIndexMap != null) {
            // The smaller set is iterated and only shared members are compared; the check at the
            // top of each pass stops once an earlier member found an overlap.
            if (memberIds.size() < oldMemberIds.size()) {
                for (Long userDefineMemberId : memberIds) {
                    if (hasOverControlDim) {
                        break;
                    }
                    Set<Integer> userDefineMemberIndexSet = getMemberIndexSet(maxUserDefineMembersIndexMap, userDefineMemberId);
                    Set<Integer> oldUserDefineMemberIndexSet = getMemberIndexSet(oldMaxUserDefineMembersIndexMap, userDefineMemberId);
                    if (!oldMemberIds.contains(userDefineMemberId)) {
                        continue;
                    }
                    hasOverControlDim = handleUserDefineMemberOverControlRule(newRule, oldRule, retainRuleMembers,
                            oldRetainRuleMembers, accountIndexSet, oldAccountIndexSet, accountMemberIndexSet,
                            oldAccountMemberIndexSet, controlDimIds, userDefineMemberIndexSet, oldUserDefineMemberIndexSet);
                }
            } else {
                for (Long userDefineMemberId : oldMemberIds) {
                    if (hasOverControlDim) {
                        break;
                    }
                    Set<Integer> userDefineMemberIndexSet = getMemberIndexSet(maxUserDefineMembersIndexMap, userDefineMemberId);
                    Set<Integer> oldUserDefineMemberIndexSet = getMemberIndexSet(oldMaxUserDefineMembersIndexMap, userDefineMemberId);
                    if (!memberIds.contains(userDefineMemberId)) {
                        continue;
                    }
                    hasOverControlDim = handleUserDefineMemberOverControlRule(newRule, oldRule, retainRuleMembers,
                            oldRetainRuleMembers, accountIndexSet, oldAccountIndexSet, accountMemberIndexSet,
                            oldAccountMemberIndexSet, controlDimIds, userDefineMemberIndexSet, oldUserDefineMemberIndexSet);
                }
            }
        } else if (maxUserDefineMembersIndexMap != null || oldMaxUserDefineMembersIndexMap != null) {
            if (maxUserDefineMembersIndexMap != null) {
                for (Long userDefineMemberId : memberIds) {
                    Set<Integer> userDefineMemberIndexSet = getMemberIndexSet(maxUserDefineMembersIndexMap, userDefineMemberId);
                    hasOverControlDim = handleHasNewMaxUserDefineControlDim(newRule, oldRule, retainRuleMembers, accountIndexSet, accountMemberIndexSet, controlDimIds, userDefineMemberIndexSet);
                    if (hasOverControlDim) {
                        break;
                    }
                }
            } else {
                for (Long userDefineMemberId : oldMemberIds) {
                    Set<Integer> oldUserDefineMemberIndexSet = getMemberIndexSet(oldMaxUserDefineMembersIndexMap, userDefineMemberId);
                    hasOverControlDim = handleHasOldMaxUserDefineControlDim(newRule, oldRule, oldRetainRuleMembers, oldAccountIndexSet, oldAccountMemberIndexSet, controlDimIds, oldUserDefineMemberIndexSet);
                    if (hasOverControlDim) {
                        break;
                    }
                }
            }
        } else {
            // Neither rule has rows for the chosen dimension, so only the unconstrained members of
            // each control dimension decide.
            hasOverControlDim = handleHasNotMaxUserDefineControlDim(newRule, oldRule, controlDimIds);
        }
        return hasOverControlDim;
    }

    /**
     * Case where only the old rule has rows for the chosen custom dimension. The old rule's rows
     * holding both the account member and the custom member are gathered and tested against the
     * new rule's unconstrained members per control dimension. Returns false when the account
     * member is limited to rows but none of them also holds the custom member.
     */
    default boolean handleHasOldMaxUserDefineControlDim(ControlRuleAllotOrgPojo newRule, ControlRuleAllotOrgPojo oldRule,
                                                        List<Long[]> oldRetainRuleMembers, Set<Integer> oldAccountIndexSet,
                                                        Set<Integer> oldAccountMemberIndexSet, Collection<Long> controlDimIds,
                                                        Set<Integer> oldUserDefineMemberIndexSet) {
        // The shared scratch set is cleared and refilled so values left by an earlier member never
        // affect this one.
        oldAccountIndexSet.clear();
        if (oldAccountMemberIndexSet != null) {
            oldAccountIndexSet.addAll(oldAccountMemberIndexSet);
        }
        oldRetainRuleMembers.clear();
        // A null custom index leaves all account rows in place. Example: account rows {0,2,5} and
        // custom rows {2,5,7} leave {2,5}.
        if (oldUserDefineMemberIndexSet != null) {
            //有交集
            oldAccountIndexSet.retainAll(oldUserDefineMemberIndexSet);
        }
        // Positions beyond the end of the row list are skipped.
        for (Integer index : oldAccountIndexSet) {
            if (oldRule.getOblMembers().size() > index) {
                oldRetainRuleMembers.add(oldRule.getOblMembers().get(index));
            }
        }
        boolean hasOverOtherControlDim = true;
        int loopCount = 0;
        // Continues when the account member has no row restriction or at least one row survived;
        // restricted with no surviving row means the two members never meet in one row, so no
        // overlap.
        if (oldAccountMemberIndexSet == null || !oldRetainRuleMembers.isEmpty()) {
            Set<Long> memberIds = new HashSet<>(16);
            // First pass: each control dimension that both rules list as unconstrained and neither
            // covers with all members must share a member. Example: new {A,B} and old {B,C} share
            // B and go on; new {A} and old {C} share nothing and give false. Dimensions skipped
            // here count as shared.
            for (Long controlDim : controlDimIds) {
                if (newRule.getAllMemberDimIds().contains(controlDim) || oldRule.getAllMemberDimIds().contains(controlDim)
                        || newRule.getNoOblMembers().get(controlDim) == null || oldRule.getNoOblMembers().get(controlDim) == null) {
                    continue;
                }
                memberIds.clear();
                memberIds.addAll(newRule.getNoOblMembers().get(controlDim));
                memberIds.retainAll(oldRule.getNoOblMembers().get(controlDim));
                if (memberIds.isEmpty()) {
                    hasOverOtherControlDim = false;
                    break;
                }
            }
            if (hasOverOtherControlDim) {
                // An empty row list gets one empty placeholder so the row pass still runs once;
                // this is reached only when the account member has no row restriction.
                if (oldRetainRuleMembers.isEmpty()) {
                    oldRetainRuleMembers.add(new Long[]{});
                }
                // Second pass per surviving old row: for each control dimension either rule limits
                // by rows, the old row's member or the old unconstrained members are intersected
                // with the new rule's unconstrained members, unless the new rule covers all
                // members or lists none, which counts as shared.
                for (Long[] oldRuleRuleMember : oldRetainRuleMembers) {
                    for (Long controlDim : controlDimIds) {
                        if (!newRule.getOblDimIndexes().containsKey(controlDim) && !oldRule.getOblDimIndexes().containsKey(controlDim)) {
                            continue;
                        }
                        memberIds.clear();
                        if (oldRule.getOblDimIndexes().containsKey(controlDim)) {
                            memberIds.addAll(Sets.newHashSet(oldRuleRuleMember[oldRule.getOblDimIndexes().get(controlDim)]));
                        } else if (oldRule.getNoOblMembers().get(controlDim) != null) {
                            memberIds.addAll(oldRule.getNoOblMembers().get(controlDim));
                        }
                        if (newRule.getAllMemberDimIds().contains(controlDim) || newRule.getNoOblMembers().get(controlDim) == null) {
                            continue;
                        }
                        memberIds.retainAll(newRule.getNoOblMembers().get(controlDim));
                        if (memberIds.isEmpty()) {
                            hasOverOtherControlDim = false;
                            break;
                        }
                    }
                    // The first row with a dimension lacking a shared member makes the whole
                    // result false, so true needs every surviving row to share a member in every
                    // tested dimension.
                    if (!hasOverOtherControlDim) {
                        break;
                    }
                }
            }
        } else {
            hasOverOtherControlDim = false;
        }
        return hasOverOtherControlDim;
    }

    /**
     * Same steps as the old-side case with the roles swapped: the new rule's rows holding both the
     * account member and the custom member are tested against the old rule's unconstrained
     * members.
     */
    default boolean handleHasNewMaxUserDefineControlDim(ControlRuleAllotOrgPojo newRule, ControlRuleAllotOrgPojo oldRule,
                                                       List<Long[]> retainRuleMembers, Set<Integer> accountIndexSet,
                                                       Set<Integer> accountMemberIndexSet, Collection<Long> controlDimIds,
                                                       Set<Integer> userDefineMemberIndexSet) {
        accountIndexSet.clear();
        if (accountMemberIndexSet != null) {
            accountIndexSet.addAll(accountMemberIndexSet);
        }
        retainRuleMembers.clear();
        if (userDefineMemberIndexSet != null) {
            //有交集
            accountIndexSet.retainAll(userDefineMemberIndexSet);
        }
        for (Integer index : accountIndexSet) {
            if (newRule.getOblMembers().size() > index) {
                retainRuleMembers.add(newRule.getOblMembers().get(index));
            }
        }
        boolean hasOverOtherControlDim = true;
        int loopCount = 0;
        // Continues when the account member has no row restriction or at least one new row holds
        // both members; otherwise the result is false.
        if (accountMemberIndexSet == null || !retainRuleMembers.isEmpty()) {
            Set<Long> memberIds = new HashSet<>(16);
            for (Long controlDim : controlDimIds) {
                if (newRule.getAllMemberDimIds().contains(controlDim) || oldRule.getAllMemberDimIds().contains(controlDim)
                        || newRule.getNoOblMembers().get(controlDim) == null || oldRule.getNoOblMembers().get(controlDim) == null) {
                    continue;
                }
                memberIds.clear();
                memberIds.addAll(newRule.getNoOblMembers().get(controlDim));
                memberIds.retainAll(oldRule.getNoOblMembers().get(controlDim));
                if (memberIds.isEmpty()) {
                    hasOverOtherControlDim = false;
                    break;
                }
            }
            if (hasOverOtherControlDim) {
                if (retainRuleMembers.isEmpty()) {
                    retainRuleMembers.add(new Long[]{});
                }
                for (Long[] ruleMember : retainRuleMembers) {
                    for (Long controlDim : controlDimIds) {
                        if (!newRule.getOblDimIndexes().containsKey(controlDim) && !oldRule.getOblDimIndexes().containsKey(controlDim)) {
                            continue;
                        }
                        memberIds.clear();
                        // The new row supplies its single member for this dimension; without rows
                        // for it, the new rule's unconstrained members are used.
                        if (newRule.getOblDimIndexes().containsKey(controlDim)) {
                            memberIds.add(ruleMember[newRule.getOblDimIndexes().get(controlDim)]);
                        } else if (newRule.getNoOblMembers().get(controlDim) != null) {
                            memberIds.addAll(newRule.getNoOblMembers().get(controlDim));
                        }
                        // When the old rule covers all members of this dimension or lists none,
                        // the new side's members stay unfiltered and count as shared.
                        if (oldRule.getAllMemberDimIds().contains(controlDim) || oldRule.getNoOblMembers().get(controlDim) == null) {
                            continue;
                        }
                        memberIds.retainAll(oldRule.getNoOblMembers().get(controlDim));
                        if (memberIds.isEmpty()) {
                            hasOverOtherControlDim = false;
                            break;
                        }
                    }
                    if (!hasOverOtherControlDim) {
                        break;
                    }
                }
            }
        } else {
            hasOverOtherControlDim = false;
        }
        return hasOverOtherControlDim;
    }

    /**
     * Returns true unless some control dimension, listed as unconstrained by both rules and
     * covered with all members by neither, has disjoint member sets. With no such dimension, for
     * example an empty control dimension map, the result is true.
     */
    default boolean handleHasNotMaxUserDefineControlDim(ControlRuleAllotOrgPojo newRule,
                                                        ControlRuleAllotOrgPojo oldRule,
                                                        Collection<Long> controlDimIds) {
        Set<Long> memberIds = new HashSet<>(16);
        boolean hasOverOtherControlDim = true;
        for (Long controlDim : controlDimIds) {
            if (newRule.getAllMemberDimIds().contains(controlDim) || oldRule.getAllMemberDimIds().contains(controlDim)
                    || newRule.getNoOblMembers().get(controlDim) == null || oldRule.getNoOblMembers().get(controlDim) == null) {
                continue;
            }
            memberIds.clear();
            memberIds.addAll(newRule.getNoOblMembers().get(controlDim));
            memberIds.retainAll(oldRule.getNoOblMembers().get(controlDim));
            if (memberIds.isEmpty()) {
                hasOverOtherControlDim = false;
                break;
            }
        }
        return hasOverOtherControlDim;
    }

    /**
     * Both rules have rows for the chosen custom dimension. Each side's rows holding both the
     * shared account member and this custom member are gathered, then every pairing of a new row
     * with an old row is compared per control dimension.
     */
    default boolean handleUserDefineMemberOverControlRule(ControlRuleAllotOrgPojo newRule,
                                                          ControlRuleAllotOrgPojo oldRule,
                                                          List<Long[]> retainRuleMembers,
                                                          List<Long[]> oldRetainRuleMembers,
                                                          Set<Integer> accountIndexSet,
                                                          Set<Integer> oldAccountIndexSet,
                                                          Set<Integer> accountMemberIndexSet,
                                                          Set<Integer> oldAccountMemberIndexSet,
                                                          Collection<Long> controlDimIds,
                                                          Set<Integer> userDefineMemberIndexSet,
                                                          Set<Integer> oldUserDefineMemberIndexSet) {
        accountIndexSet.clear();
        oldAccountIndexSet.clear();
        if (accountMemberIndexSet != null) {
            accountIndexSet.addAll(accountMemberIndexSet);
        }
        if (oldAccountMemberIndexSet != null) {
            oldAccountIndexSet.addAll(oldAccountMemberIndexSet);
        }
        retainRuleMembers.clear();
        oldRetainRuleMembers.clear();
        if (userDefineMemberIndexSet != null) {
            //有交集
            accountIndexSet.retainAll(userDefineMemberIndexSet);
        }
        if (oldUserDefineMemberIndexSet != null) {
            //有交集
            oldAccountIndexSet.retainAll(oldUserDefineMemberIndexSet);
        }
        for (Integer index : accountIndexSet) {
            if (newRule.getOblMembers().size() > index) {
                retainRuleMembers.add(newRule.getOblMembers().get(index));
            }
        }
        for (Integer index : oldAccountIndexSet) {
            if (oldRule.getOblMembers().size() > index) {
                oldRetainRuleMembers.add(oldRule.getOblMembers().get(index));
            }
        }
        boolean hasOverOtherControlDim = true;
        int loopCount = 0;
        // Either side limited to rows with none surviving gives no overlap, as the else branches
        // set.
        if (accountMemberIndexSet == null || !retainRuleMembers.isEmpty()) {
            if (oldAccountMemberIndexSet == null || !oldRetainRuleMembers.isEmpty()) {
                Set<Long> memberIds = new HashSet<>(16);
                for (Long controlDim : controlDimIds) {
                    if (newRule.getAllMemberDimIds().contains(controlDim) || oldRule.getAllMemberDimIds().contains(controlDim)
                            || newRule.getNoOblMembers().get(controlDim) == null || oldRule.getNoOblMembers().get(controlDim) == null) {
                        continue;
                    }
                    memberIds.clear();
                    memberIds.addAll(newRule.getNoOblMembers().get(controlDim));
                    memberIds.retainAll(oldRule.getNoOblMembers().get(controlDim));
                    if (memberIds.isEmpty()) {
                        hasOverOtherControlDim = false;
                        break;
                    }
                }
                if (hasOverOtherControlDim) {
                    if (retainRuleMembers.isEmpty()) {
                        retainRuleMembers.add(new Long[]{});
                    }
                    if (oldRetainRuleMembers.isEmpty()) {
                        oldRetainRuleMembers.add(new Long[]{});
                    }
                    // With r new and s old rows up to r×s pairings are compared, for example 2 and
                    // 3 rows give 6; the first pairing with a dimension lacking a shared member
                    // ends the whole check as false.
                    for (Long[] ruleMember : retainRuleMembers) {
                        for (Long[] oldRuleRuleMember : oldRetainRuleMembers) {
                            for (Long controlDim : controlDimIds) {
                                if (!newRule.getOblDimIndexes().containsKey(controlDim) && !oldRule.getOblDimIndexes().containsKey(controlDim)) {
                                    continue;
                                }
                                memberIds.clear();
                                if (newRule.getOblDimIndexes().containsKey(controlDim)) {
                                    memberIds.add(ruleMember[newRule.getOblDimIndexes().get(controlDim)]);
                                } else if (newRule.getNoOblMembers().get(controlDim) != null) {
                                    memberIds.addAll(newRule.getNoOblMembers().get(controlDim));
                                }
                                // The old row's member narrows the set; without old rows for this
                                // dimension the old unconstrained members do, unless the old rule
                                // covers all members, in which case the new side's members stand.
                                if (oldRule.getOblDimIndexes().containsKey(controlDim)) {
                                    memberIds.retainAll(Sets.newHashSet(oldRuleRuleMember[oldRule.getOblDimIndexes().get(controlDim)]));
                                } else if (!oldRule.getAllMemberDimIds().contains(controlDim) && oldRule.getNoOblMembers().get(controlDim) != null) {
                                    memberIds.retainAll(oldRule.getNoOblMembers().get(controlDim));
                                }
                                if (memberIds.isEmpty()) {
                                    hasOverOtherControlDim = false;
                                    break;
                                }
                            }
                            if (!hasOverOtherControlDim) {
                                break;
                            }
                        }
                        if (!hasOverOtherControlDim) {
                            break;
                        }
                    }
                }
            } else {
                hasOverOtherControlDim = false;
            }
        } else {
            hasOverOtherControlDim = false;
        }
        return hasOverOtherControlDim;
    }

    /**
     * Adds one message per stored allotment row of the clashing rule, built in layers: the
     * organization or the organizations plus property, then the overlap reason, then a note when
     * the property was reached through a sibling, then a closing request to check.
     */
    default void handleControlRuleAllotOrgErrorList(List<String> errorList, Set<Long> propertyIds,
                                                    Map<Long, HashSet<Long>> orgPropretyIdMap,
                                                    IModelCacheHelper modelcache, List<Map<String, String>> oldDocs,
                                                    String message) {
        for (Map<String, String> doc : oldDocs) {
            String errMessage = "";
            if (doc.get("type") != null && "property".equals(doc.get("type"))) {
                // For a property row, the organization names are those of every owner holding that
                // property value, looked up in the Entity dimension and joined with "、". The row's
                // orgId must be a key of the map from getSameOrgPropretyIds.
                HashSet<Long> orgId = orgPropretyIdMap.get(IDUtils.toLong(doc.get("orgId")));
                String orgName = orgId.stream().map(k -> modelcache.getDimension("Entity").getStructOfMember(k).getName()).collect(Collectors.joining("、"));
                // 组织：%s，自定义属性：%s
                errMessage = ResManager.loadResFormat("组织：%1，自定义属性：%2", "AllotOrg_12", "epm-eb-formplugin", orgName, doc.get("orgName"));
            } else {
                // 组织：%s
                errMessage += ResManager.loadResFormat("组织：%1", "AllotOrg_1", "epm-eb-formplugin", doc.get("orgName"));
            }
            // %s,%s
            errMessage = ResManager.loadResFormat("%1，%2", "AllotOrg_11", "epm-eb-formplugin", errMessage, message);
            // The sibling note is added only for property rows whose property was not itself
            // checked, meaning the row was found through another property of the same
            // organization.
            if (doc.get("type") != null && "property".equals(doc.get("type"))
                    && propertyIds.stream().noneMatch(k -> k.equals(IDUtils.toLong(doc.get("orgId"))))) {
                // 同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式
                errMessage = ResManager.loadResFormat("%1，同一个组织关联的多个自定义属性成员不允许分配相同维度成员的控制方式", "AllotOrg_6", "epm-eb-formplugin", errMessage);
            }
            // %s，请检查
            errMessage = ResManager.loadResFormat("%1，请检查", "AllotOrg_7", "epm-eb-formplugin", errMessage);
            errorList.add(errMessage);
        }
    }

    /**
     * Groups owner ids (fid) from the member property value table by property value, limited to
     * owners holding at least one given property value. Example: owner 10 holds properties 7 and 8
     * and owner 11 holds 7; input {7} gives {7:[10,11], 8:[10]}.
     */
    default Map<Long,HashSet<Long>> getSameOrgPropretyIds(Set<Long> propertyIds) {
        Map<Long,HashSet<Long>> proOrgMap = new HashMap<>(16);
        // Empty or null input returns an empty map without querying, so no SQL with an empty IN
        // list is built.
        if (CollectionUtils.isEmpty(propertyIds)) {
            return proOrgMap;
        }
        StringBuilder sql = new StringBuilder("select fpropertyvalueid,fid from t_eb_memberpropertyvalue where fid in (select fid from t_eb_memberpropertyvalue where fpropertyvalueid in ( ");
        sql.append(StringUtils.join(propertyIds, ","));
        sql.append("))");
        // try-with-resources closes the DataSet even when reading fails.
        try (
                DataSet ds = DB.queryDataSet("dimensionpropertyById", DBRoute.of("epm"), sql.toString(), null)
        ) {
            if (ds != null) {
                // Rows are read one by one; computeIfAbsent files each owner id under its property
                // value, and the set drops repeats.
                for (Row row = null; ds.hasNext(); ) {
                    row = ds.next();
                    Set<Long> orgIds = proOrgMap.computeIfAbsent(row.getLong("fpropertyvalueid"), k -> Sets.newHashSet());
                    orgIds.add(row.getLong("fid"));
                }
            }
        }
        return proOrgMap;
    }

    /**
     * As a default method it returns a new empty list, so the self-check in valideBeforeSave finds
     * nothing unless an implementing class overrides it.
     */
    default List<String> checkSelf(List<ControlRuleAllotOrgPojo> rules, IModelCacheHelper modelCache,Long accountId){
        return Lists.newArrayList();
    }

    /**
     * Called several times during one validation and also by the picker, so it should return the
     * same id each time.
     */
    Long getBussModelId();
    /**
     * Read anew by each method, so every method acts on the selection at the moment it is called.
     * Entries typed "property" are treated as property values; setOrg treats every other entry as
     * an organization or view member, while validation collects only the types "org" and
     * "property".
     */
    List<OrgMemberDto> getCheckedOrg();

}
