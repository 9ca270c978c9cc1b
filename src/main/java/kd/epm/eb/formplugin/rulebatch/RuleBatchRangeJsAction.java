/*
 * Handles the custom-control events that edit the applicable range of rules in a batch rule plan:
 * which dimensions a rule row is limited by, which members of each dimension are included or
 * excluded, and the row's separate "individual" dimension list. Each handler parses the event's
 * JSON, which holds the whole model pojo and the clicked row, range or member pojos. It edits the
 * matching rule row inside that model pojo and pushes the whole model back to the control with
 * "updateModelPojo". Dialogs work in two steps. showDimForRuleRow and showRangeDimMembForm store
 * the event arguments in the page cache and then open a list or F7. The close handlers
 * rangeDimForRuleRow and backRangeDimMember read that cache back, so they only work after the
 * matching opener has run on the same page. The RuleBatchPlanPojo cached in the page supplies the
 * plan's model and dataset ids.
 */
package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.action.RuleRangeJsAction;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance is bound to one plugin and one custom event, read through the inherited args.
 * Every handler rebuilds its pojos from that event's JSON, so an instance carries no rule state
 * between calls except what is stored in the page cache.
 */
public class RuleBatchRangeJsAction extends RuleBatchJsAction {

    public RuleBatchRangeJsAction(RuleBatchPlugin plugin, CustomEventArgs args) {
        super(plugin, args);
    }

    public void showDimForRuleRow() {
        String eventArgsString = args.getEventArgs();

        // Both values are cached because the list dialog closes in a later request.
        // rangeDimForRuleRow reads them to find the rule row again and to choose which list it
        // appends to, then removes them.
        getPageCache().put("eventNameString", args.getEventName());
        getPageCache().put("eventArgsString", eventArgsString);

        // The batch plan pojo comes from the page cache, not from the event; its model and dataset
        // ids decide which dimensions can be offered.
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        // Without a model pojo there is no row to edit, so no dialog is opened and no tip is
        // shown.
        if(modelPojo == null){
            return;
        }

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        if(ruleManageRowPojo == null){
            return;
        }
        // Range dimensions depend on the left side, so the first formula entry must be a member.
        // Otherwise a tip asks the user to add left-side members and nothing opens.
        if(CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList()) || !"member".equals(ruleManageRowPojo.getFormulaPojoList().get(0).getTypeString())){
            getView().showTipNotification(ResManager.loadKDString("请添加左式成员。","RuleManagePlugin2_81","epm-eb-formplugin",new Object[0]));
            return;
        }

        // The leaf dataset check on the left members runs before any dimension list is built, so a
        // row failing it never reaches the dialog.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // 校验左式成员的数据集
        RuleBatchUtils.checkRuleManageRowPojoLeafDataset(ruleManageRowPojo,  modelCacheHelper);

        // Collects the numbers of the dimensions the row already ranges over, so the dialog cannot
        // offer them twice.
        Set<String> selectedDimensionNumberStringSet = new HashSet<>(16);
        if(CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())){
            selectedDimensionNumberStringSet.addAll(ruleManageRowPojo.getRuleRangePojoList().stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }
        //全量可用维度
        Set<String> canUsedDimNumberStringSet = new HashSet<>(16);
        // When the row itself is on the Account dimension, the offered dimensions are those linked
        // to the first left-formula account member, looked up by its number through
        // listDimensionByAccountId.
        if(SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())){
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,ruleManageRowPojo.getFormulaPojoList().get(0).getNumberString());
            canUsedDimNumberStringSet.addAll(DatasetServiceHelper.getInstance().listDimensionByAccountId(member.getId(),ruleBatchPlanPojo.getModelIdLong()).stream().map(item -> item.getNumber()).collect(Collectors.toSet()));
        } else{
            // The row's own dimension counts as selected here, so it is removed from the offer
            // below. The Account dimension is added explicitly because the dataset dimension list
            // is not relied on to contain it.
            selectedDimensionNumberStringSet.add(ruleManageRowPojo.getDimensionNumberString());
            //数据集下的维度
            List<Dimension> dimensionList = DatasetServiceHelper.getInstance().listDimensionByDatasetId(ruleBatchPlanPojo.getDatasetIdLong());
            canUsedDimNumberStringSet.add(SysDimensionEnum.Account.getNumber());
            canUsedDimNumberStringSet.addAll(dimensionList.stream().map(item -> item.getNumber()).collect(Collectors.toSet()));
        }
        // Example: dataset dimensions Entity, Period and Metric, plus Account added above. The row
        // is on Entity and already ranges over Period, so selected is {Period, Entity} and the
        // offer is {Account, Metric}.
        canUsedDimNumberStringSet.removeAll(selectedDimensionNumberStringSet);

        // Dimensions already in the individual list are removed too, so this dialog never offers a
        // dimension that sits in either list.
        LambdaUtils.run(() -> {
            List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
            if (CollectionUtils.isEmpty(individualRuleRangePojoList)) {
                return;
            }
            for (RuleRangePojo ruleRangePojo : individualRuleRangePojoList) {
                canUsedDimNumberStringSet.remove(ruleRangePojo.getNumberString());
            }
        });

        // The dimension list is limited to the plan's model and to the dimension numbers left in
        // the allowed set.
        QFBuilder qfBuilder = new QFBuilder("model", "=", ruleBatchPlanPojo.getModelIdLong());
        qfBuilder.add("number","in",canUsedDimNumberStringSet);
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("epm_dimension",true);
        // The callback id follows the triggering event. rangeDimForRuleRow itself tells the two
        // cases apart by the event name cached above, not by the callback id.
        if("add_individual_dimension".equals(args.getEventName())){
            listShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "add_individual_dimension"));
        } else{
            listShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "rangeDimForRuleRow"));
        }
        listShowParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        getView().showForm(listShowParameter);
    }

    public void deleteRuleRangMember() {
        // Removes one included member from one range of the focused rule row, matched by id, then
        // pushes the updated model.
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        // The row is resolved by the id of the row the client sent, inside the model pojo from the
        // same event, and the range is resolved within that row by range id.
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        // Every member carrying the clicked id is dropped; the others keep their order. The
        // range's exclude list is left as it is.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList().stream().filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString())).collect(Collectors.toList());
        ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);

        // The Metric member decides the execute-range options (backRangeDimMember picks an
        // aggregate list when the metric member has aggregation). Removing one resets the list to
        // the plain options and recomputes the default execute range.
        if(SysDimensionEnum.Metric.getNumber().equals(currentRuleRangePojo.getNumberString())){
            ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
            ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
        }

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    public void deleteRuleRangPojo() {
        // Deletes a dimension from either the individual list or the range list of a rule row.
        // Dimensions that must stay on the row (Metric, Account, or any in
        // leftMustHaveDimensionNumberStringSet) are moved into the other list rather than dropped.
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        // The model cache is taken from the row's own model id, because it is used to rebuild the
        // dimension pojos added below.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));

        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),RuleBatchPlanPojo.class);
        // The event name chooses the direction: deleting from the individual list, or (any other
        // name) deleting from the range list.
        if ("deleteIndividualRuleRangePojo".equals(args.getEventName())) {
            RuleRangePojo individualRuleRangePojo = JsonUtils.readValue(jsonNode.get("individualRuleRangePojo"),RuleRangePojo.class);
            if(null == individualRuleRangePojo){
                return;
            }
            // Entries are matched by dimension number, not id, so every individual entry for that
            // dimension is removed.
            List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList().stream().filter(itemRuleRangePojo -> !individualRuleRangePojo.getNumberString().equals(itemRuleRangePojo.getNumberString())).collect(Collectors.toList());
            ruleManageRowPojo.setIndividualRuleRangePojoList(individualRuleRangePojoList);

            Set<String> leftMustHaveDimensionNumberStringSet = RuleBatchUtils.leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, ruleManageRowPojo);
            // Example: deleting Metric from the individual list always re-adds it to the range
            // list. Deleting Entity re-adds it only when Entity is in the left must-have set;
            // otherwise it simply disappears.
            if(StringUtils.equalsAny(individualRuleRangePojo.getNumberString(),SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Account.getNumber())
                    || ( CollectionUtils.isNotEmpty(leftMustHaveDimensionNumberStringSet)
                    && leftMustHaveDimensionNumberStringSet.contains(individualRuleRangePojo.getNumberString())) ){
                List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                if(null == ruleRangePojoList){
                    // A missing range list is created and attached to the row first, so the add
                    // below lands on the row.
                    ruleRangePojoList = new ArrayList<>(1);
                    ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                }

                // The re-added range is rebuilt from the model cache dimension and starts with no
                // members, except for the Metric case below.
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(individualRuleRangePojo.getNumberString());
                RuleRangePojo ruleRangePojo = new RuleRangePojo();
                ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                ruleRangePojo.setNameString(dimension.getName());
                ruleRangePojo.setNumberString(dimension.getNumber());
                ruleRangePojoList.add(ruleRangePojo);
                if(SysDimensionEnum.Metric.getNumber().equals(individualRuleRangePojo.getNumberString())){
                    // For Metric, the range is seeded with the single member returned for the
                    // row's business model; if that call returns null, the range stays empty.
                    RuleRangMemberPojo monkeyRuleRangMemberPojo = RuleJsUtils.getMetricMonkeyRuleRangMemberPojo(modelCacheHelper, ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString()));
                    if(null != monkeyRuleRangMemberPojo){
                        ruleRangePojo.setRuleRangMemberPojoList(Collections.singletonList(monkeyRuleRangMemberPojo));
                    }
                }
            }
        } else {
            RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"),RuleRangePojo.class);
            if(null == currentRuleRangePojo){
                return;
            }
            // Removal from the range list also matches by dimension number and keeps the other
            // ranges in order.
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream().filter(itemRuleRangePojo -> !currentRuleRangePojo.getNumberString().equals(itemRuleRangePojo.getNumberString())).collect(Collectors.toList());
            ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);

            LambdaUtils.run(() -> {
                // When the cached plan has plan rows, the deleted range dimension is not copied
                // into the individual list; it is only removed.
                if (null != ruleBatchPlanPojo && CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                    return;
                }
                Set<String> leftMustHaveDimensionNumberStringSet = RuleBatchUtils.leftMustHaveDimensionNumberStringSet(ruleBatchPlanPojo, ruleManageRowPojo);
                // This returns, so nothing moves, unless the dimension is Metric or Account or is
                // in the left must-have set. For example, removing Period when the must-have set
                // lacks it ends here.
                if (!StringUtils.equalsAny(currentRuleRangePojo.getNumberString(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Account.getNumber())
                        && (CollectionUtils.isEmpty(leftMustHaveDimensionNumberStringSet)
                        || !leftMustHaveDimensionNumberStringSet.contains(currentRuleRangePojo.getNumberString()))) {
                    return;
                }

                // 补充单独内容中的范围成员
                List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
                // The individual list may be absent on a new row, so it is created and attached
                // before the duplicate check.
                if (null == individualRuleRangePojoList) {
                    individualRuleRangePojoList = new ArrayList<>(16);
                    ruleManageRowPojo.setIndividualRuleRangePojoList(individualRuleRangePojoList);
                }
                RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(individualRuleRangePojoList,
                        item -> currentRuleRangePojo.getNumberString().equals(item.getNumberString()));
                // If the individual list already holds this dimension, nothing is added, which
                // keeps one entry per dimension number.
                if (individualRuleRangePojo!= null) {
                    return;
                }
                // The individual entry is rebuilt from the model cache dimension with no members,
                // unlike the Metric seeding used when moving the other way.
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(currentRuleRangePojo.getNumberString());
                RuleRangePojo ruleRangePojo = new RuleRangePojo();
                ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                ruleRangePojo.setNameString(dimension.getName());
                ruleRangePojo.setNumberString(dimension.getNumber());
                individualRuleRangePojoList.add(ruleRangePojo);
            });
        }
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    public void showRangeDimMembForm() {
        // Opens the member picker for one range dimension. Only the arguments are cached here, and
        // backRangeDimMember reads them when the picker closes.
        String eventArgsString = args.getEventArgs();
        getPageCache().put("eventArgsString", eventArgsString);
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        if (ruleManageRowPojo == null) {
            return;
        }
        RuleRangePojo ruleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        if (ruleRangePojo == null) {
            return;
        }
        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),RuleBatchPlanPojo.class);
        Long businessModelId = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
        // This is the default view for the dimension under the plan model and the row's business
        // model. It is replaced below by the view stored on the range's first member, if that
        // member has one.
        Long viewIdLong = RuleJsUtils.getViewId(ruleBatchPlanPojo.getModelIdLong(), businessModelId,
                ruleRangePojo.getNumberString());

        RangeF7Param rangeF7Param = new RangeF7Param();
        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
        rangeF7Param.setCloseCallBack(new CloseCallBack(getPlugin(), "backRangeDimMember"));
        // Limits the account picker to the plan's dataset, so range accounts are chosen from the
        // same dataset as the plan.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());

        if (SysDimensionEnum.Account.getNumber().equals(ruleRangePojo.getNumberString())) {
            rangeF7Param.setqFilters(Lists.newArrayList(new QFilter("dataset", "=", ruleBatchPlanPojo.getDatasetIdLong())));
        }

        rangeF7Param.setOpenProperty(true);

        // Included and excluded members are merged, so both kinds are pre-filled as conditions in
        // the picker.
        List<RuleRangMemberPojo> ruleRangMemberPojoList = CollUtils.getMergeList(ruleRangePojo.getRuleRangMemberPojoList(), ruleRangePojo.getRemoveRuleRangMemberPojoList());
        if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
            for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                // A null view id is normalised to "0" because Collectors.groupingBy rejects a null
                // key. This also writes "0" back into the pojos of the merged list.
                if (ruleRangMemberPojo.getViewIdString() == null) {
                    ruleRangMemberPojo.setViewIdString("0");
                    ruleRangMemberPojo.setViewNumberString("");
                }
            }

            Map<String, List<RuleRangMemberPojo>> grpRuleRangeMemMap = ruleRangMemberPojoList.stream().collect(Collectors.groupingBy(r -> r.getViewIdString()));
            // Only members sharing the first member's view are pre-filled. Example: view ids "0",
            // "0", "88" give two conditions, and those under "88" are not shown. An empty view id
            // string keeps the view from getViewId.
            String viewIdStr = ruleRangMemberPojoList.get(0).getViewIdString();
            if (StringUtils.isNotEmpty(viewIdStr)) {
                viewIdLong = IDUtils.toLong(viewIdStr);
            }
            List<RuleRangMemberPojo> tempRuleRangMemberPojoList = grpRuleRangeMemMap.get(viewIdStr);

            List<MemberCondition> conList = new ArrayList<>(16);
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            // The tempRuleRangMemberPojoList group is never null because the view id it is keyed
            // by comes from the same list.
            for (RuleRangMemberPojo ruleRangMemberPojo : tempRuleRangMemberPojoList) {
                MemberCondition memberCondition = new MemberCondition(ruleRangMemberPojo.getNumberString(),
                        ruleRangMemberPojo.getNameString(), "", ruleRangMemberPojo.getScopeString());
                boolean propBoolean = Boolean.TRUE.equals(ruleRangMemberPojo.getPropBoolean());
                memberCondition.setProp(propBoolean);
                // A property-based member is found by the long number
                // "propertyNumber!memberNumber" in the member property cache. A plain member is
                // found by number in the chosen view. When neither lookup finds anything, the
                // condition keeps no id.
                if (propBoolean) {
                    memberCondition.setLongnumber(ruleRangMemberPojo.getPropRuleRangMemberPojo().getNumberString() + "!" + memberCondition.getNumber());
                    CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, ruleRangePojo.getNumberString(), memberCondition.getLongnumber());
                    if (customPropertyValue != null) {
                        memberCondition.setId(ObjUtils.getString(customPropertyValue.getId()));
                    }
                } else {
                    Member member = modelCacheHelper.getMember(ruleRangePojo.getNumberString(), viewIdLong, memberCondition.getNumber());
                    if (member != null) {
                        memberCondition.setId(IDUtils.toString(member.getId()));
                    }
                }
                memberCondition.setVariable(Boolean.TRUE.equals(ruleRangMemberPojo.getVariable())); // 默认false，非空时，跟随
                conList.add(memberCondition);
            }
            rangeF7Param.setCon_list(conList);
        }

        LambdaUtils.run(() -> {
            // The excluded members' ids are passed to the picker separately, so they are marked as
            // excluded rather than only pre-filled.
            List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList();
            if (CollectionUtils.isEmpty(removeRuleRangMemberPojoList)) {
                return;
            }
            Set<Long> memberIdLongSet = removeRuleRangMemberPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
            rangeF7Param.setExcludeMemberIds(memberIdLongSet);
        });

        // The budget period picker allows several variables, such as relative periods, in addition
        // to fixed members.
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(ruleRangePojo.getNumberString())){
            //期间
            rangeF7Param.setIsNeedVar("isNeedVar");
            rangeF7Param.setMultiVariable(true);
        }

        // Metric does not use the range picker. It opens a single-select, leaf-only member F7 for
        // the row's business model, without permission checks, that returns selected rows instead
        // of member objects.
        if(SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo.getNumberString())){
            MemberF7Parameter f7Param = NewF7Utils.singleF7(ruleBatchPlanPojo.getModelIdLong(),
                    NewF7Utils.getDimension(ruleBatchPlanPojo.getModelIdLong(), SysDimensionEnum.Metric.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(businessModelId);
            f7Param.setOnlySelLeaf(true);
            f7Param.setVerifyPermission(false);

            List<RuleRangMemberPojo> metricRuleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
            // Only the range's first metric member is pre-selected, which matches the single
            // member that backRangeDimMember writes for Metric.
            if(CollectionUtils.isNotEmpty(metricRuleRangMemberPojoList)){
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(),null, metricRuleRangMemberPojoList.get(0).getNumberString());
                if(null != member){
                    f7Param.setSelectIds(Collections.singleton(member.getId()));
                }
            }

            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(getPlugin(), "backRangeDimMember"));
        } else{
            LambdaUtils.run(() -> {
                // Dimensions listed in View.NoViewDimNums get no business model and no view
                // switching in the picker.
                if (View.NoViewDimNums.contains(ruleRangePojo.getNumberString())) {
                    return;
                }
                rangeF7Param.setBizModelId(businessModelId);
                rangeF7Param.setEnableView(true);
            });
            //添加是否显示排除框
            rangeF7Param.setShowExclude(true);

            CustomF7utils.openCustomF7Range(ruleBatchPlanPojo.getModelIdLong(), ruleRangePojo.getNumberString(),
                    viewIdLong, this.getView(), rangeF7Param);
        }
    }

    /**
     * 选择维度后，写入规则行的范围维度
     * @param listSelectedRowCollection
     */
    public void rangeDimForRuleRow(ListSelectedRowCollection listSelectedRowCollection) {

        // Reads what showDimForRuleRow cached and clears it at once, so a later close cannot reuse
        // stale arguments.
        String eventArgsString = getPageCache().get("eventArgsString");
        String eventNameString = getPageCache().get("eventNameString");
        getPageCache().remove("eventArgsString");
        getPageCache().remove("eventNameString");

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        // The model pushed back at the end is the one cached when the list opened, with the
        // selected dimensions appended to its focused row.
        RuleManageRowPojo targetRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(ruleManageRowPojo.getIdString(),modelPojo);
        if(targetRuleManageRowPojo == null){
            return;
        }

        // The cached event name, not the callback id, decides whether the chosen dimensions go to
        // the individual list or to the range list.
        if("add_individual_dimension".equals(eventNameString)){
            List<RuleRangePojo> individualRuleRangePojoList = targetRuleManageRowPojo.getIndividualRuleRangePojoList();
            if(null == individualRuleRangePojoList){
                individualRuleRangePojoList = new ArrayList<>(16);
                targetRuleManageRowPojo.setIndividualRuleRangePojoList(individualRuleRangePojoList);
            }
            // Dimensions already in the list are skipped by id. Example: the list holds id 10 and
            // the user picks 10 and 11, so only 11 is appended. New entries start with no members.
            Set<String> idStringSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());

            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                String idString = ObjUtils.getString(listSelectedRow.getPrimaryKeyValue());
                if (idStringSet.contains(idString)) {
                    continue;
                }
                RuleRangePojo ruleRangePojo = new RuleRangePojo();
                ruleRangePojo.setIdString(idString);
                ruleRangePojo.setNumberString(listSelectedRow.getNumber());
                ruleRangePojo.setNameString(listSelectedRow.getName());
                individualRuleRangePojoList.add(ruleRangePojo);
            }
        } else {
            // Same steps as the individual branch, applied to the range list.
            List<RuleRangePojo> ruleRangePojoList = targetRuleManageRowPojo.getRuleRangePojoList();
            if(null == ruleRangePojoList){
                ruleRangePojoList = new ArrayList<>(16);
                targetRuleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
            }
            Set<String> idStringSet = ruleRangePojoList.stream().map(RuleRangePojo::getIdString).collect(Collectors.toSet());

            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                String idString = ObjUtils.getString(listSelectedRow.getPrimaryKeyValue());
                if (idStringSet.contains(idString)) {
                    continue;
                }
                RuleRangePojo ruleRangePojo = new RuleRangePojo();
                ruleRangePojo.setIdString(idString);
                ruleRangePojo.setNumberString(listSelectedRow.getNumber());
                ruleRangePojo.setNameString(listSelectedRow.getName());
                ruleRangePojoList.add(ruleRangePojo);
            }
        }

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    public void backRangeDimMember(ClosedCallBackEvent closedCallBackEvent) {

        Object returnData = closedCallBackEvent.getReturnData();
        // A cancelled or empty picker returns no data and leaves the row untouched.
        if(ObjectUtils.isEmpty(returnData)){
            return;
        }
        // The cached arguments are read but not removed, so the picker can be reopened and closed
        // again for the same range.
        String eventArgsString = getPageCache().get("eventArgsString");
        if(StringUtils.isBlank(eventArgsString)){
            return;
        }

        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);

        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        if(null == ruleManageRowPojo){
            return;
        }

        // 更新选择的范围成员

        List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList().stream().filter(ruleRangePojo ->  currentRuleRangePojo.getIdString().equals(ruleRangePojo.getIdString())).collect(Collectors.toList());
        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        RuleRangePojo ruleRangePojo = ruleRangePojoList.get(0);

        String currDimNumber = currentRuleRangePojo.getNumberString();
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(currDimNumber);
        // Every dimension except Metric returns a DynamicObjectCollection from the range picker;
        // Metric returns list rows from the single-select F7.
        if(!SysDimensionEnum.Metric.getNumber().equals(currDimNumber)){
            DynamicObjectCollection memberDynamicObjectCollection = (DynamicObjectCollection)returnData;
            // The view defaults to 0. The first returned row whose type has a "viewid" property
            // sets it for all members.
            Long viewId=0L;
            for (DynamicObject dynamicObject : memberDynamicObjectCollection) {
                if (dynamicObject.getDynamicObjectType().getProperties().containsKey("viewid")) {
                    viewId = dynamicObject.getLong("viewid");
                    break;
                }
            }
            // Rows whose exclude flag is true (the left side of the pair, matched by the
            // predicate) become the remove list, and the rest become the included list. Both lists
            // are fully replaced, not merged.
            Pair<List<DynamicObject>, List<DynamicObject>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberDynamicObjectCollection,
                            item -> KdUtils.getBoolean(item.getString("exclude")));

            ruleRangePojo.setRuleRangMemberPojoList(RuleRangeJsAction.getRuleRangMemberPojoList(ruleManageRowPojo,ruleRangePojo,matchedAndNotMatchedListPair.getRight(),false,viewId));
            ruleRangePojo.setRemoveRuleRangMemberPojoList(RuleRangeJsAction.getRuleRangMemberPojoList(ruleManageRowPojo,ruleRangePojo,matchedAndNotMatchedListPair.getLeft(),true,viewId));
            // A zero view id means no view was chosen, so the first member's view is only set when
            // a real view came back.
            if(IDUtils.isNotEmptyLong(viewId)){
                RuleUtils.setFirstRuleRangeMemberView(dimension, ruleRangePojo.getRuleRangMemberPojoList());
            }
        }else {
            ListSelectedRowCollection listSelectedRowCollection=(ListSelectedRowCollection)returnData;
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            // Only the first selected row is used, and its "memberid" value is looked up in the
            // model's Metric dimension.
            Long memberidLong = Convert.toLong(listSelectedRow.getDataMap().get("memberid"));
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, memberidLong);

            List<String> metricDataTypeEnumIndexStringList = Stream.of(new MetricDataTypeEnum[]{MetricDataTypeEnum.CURRENCY,MetricDataTypeEnum.NONMONETARY,MetricDataTypeEnum.RATE}).
                    map(MetricDataTypeEnum::getIndex).collect(Collectors.toList());
            Map<String, String> propertieMap = member.getProperties();
            // Checked before the range is changed, so a metric member of any other data type
            // throws and leaves both the pojos and the control as they were.
            if (MapUtils.isEmpty(propertieMap) || !metricDataTypeEnumIndexStringList.contains(propertieMap.get("datatype"))) {
                throw new KDBizException(ResManager.loadKDString("度量维度仅支持选择“货币”、“数值”、“百分比”类型的成员。",
                        "RuleErrorInfo_17","epm-eb-formplugin",new Object[0]));
            }

            // The Metric range always holds exactly one member with scope ONLY; any earlier metric
            // member is discarded.
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>();
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);

            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
            ruleRangMemberPojo.setNumberString(member.getNumber());
            ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
            ruleRangMemberPojo.setNameString(member.getName());
            RangeEnum onlyRangeEnum = RangeEnum.ONLY;
            ruleRangMemberPojo.setScopeString(String.valueOf(onlyRangeEnum.getIndex()));
            ruleRangMemberPojo.setRangEnumNumberString(onlyRangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(onlyRangeEnum.getName());

            // A metric member with aggregation gets the aggregate execute-range options. The
            // default is computed only after the list is set, so it is picked from the new
            // options.
            if(member.hasAgg()){
                ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getAggExecuterangePojoList());
            } else{
                ruleManageRowPojo.setExecuterangePojoList(RuleUtils.getExecuterangePojoList());
            }
            ruleManageRowPojo.setExecuterangeString(RuleUtils.defaultExecuterangeString(ruleManageRowPojo));
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }
        if(SysDimensionEnum.Account.getNumber().equals(currDimNumber) ){
            // 改变左式可用维度
            Long leftAccountId = RuleJsUtils.getLeftAccountId(ruleManageRowPojo,modelCacheHelper);
            if(null != leftAccountId){
                List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
                List<Dimension> dims = DatasetServiceHelper.getInstance().listDimensionByAccountId(leftAccountId,modelIdLong);
                Set<String> dimSet = dims.stream().map(Dimension::getNumber).collect(Collectors.toSet());
                dimSet.add(SysDimensionEnum.Account.getNumber());

                // Only member-type formulas that already have an Account non-main entry are
                // trimmed. Example: entries Account, Entity and Product with account dimensions
                // {Entity} keep Account and Entity and drop Product.
                for (FormulaPojo formulaPojo : formulaPojoList) {
                    if(!"member".equals(formulaPojo.getTypeString())){
                        continue;
                    }
                    FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(),
                            item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber()));
                    if (formulaMembPojo == null) {
                        continue;
                    }
                    List<FormulaMembPojo> collect = formulaPojo.getNotMainMemberList().stream().filter(item -> dimSet.contains(item.getDimNumber())).collect(Collectors.toList());
                    formulaPojo.setNotMainMemberList(collect);
                }
            }
            LambdaUtils.run(() -> {
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                // All range accounts must share one dataset. Example: accounts in datasets 5 and 7
                // give a set of size 2 and an error. The exception stops the method before the
                // model is pushed to the control.
                Set<Long> dataSetIdLongSet = ruleRangePojo.getRuleRangMemberPojoList().stream().map(item -> modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),null,item.getNumberString()).getDatasetId()).collect(Collectors.toSet());
                if(dataSetIdLongSet.size() != 1){
                    String messageString = LambdaUtils.get(() -> {
                        // Names the rule in the message by its order number when that number is
                        // positive, else by its rule number, else with an empty label.
                        if(ruleManageRowPojo.getOrderNumberInteger() != null && ruleManageRowPojo.getOrderNumberInteger() > 0){
                            return ResManager.loadResFormat("第%1行", "RuleManagePlugin3_39", "epm-eb-formplugin", new Object[]{ruleManageRowPojo.getOrderNumberInteger()});
                        } else if(StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())){
                            return ruleManageRowPojo.getNumberString();
                        } else{
                            return "";
                        }
                    });
                    throw new KDBizException(ResManager.loadResFormat("请检查规则“%1”适用范围中的所有科目成员是否属于同一数据集。",
                            "RuleManagePlugin3_40", "epm-eb-formplugin", new Object[]{messageString}));
                }
            });
        }
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 从排除项中删除单个成员
     */
    public void deleteRemoveRuleRangMember() {
        // Drops every excluded member with the clicked id from the range's remove list. The
        // included list is left as it is, so the member simply stops being excluded.
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        RuleRangMemberPojo currentRuleRangMemberPojo = JsonUtils.readValue(jsonNode.get("ruleRangMemberPojo"), RuleRangMemberPojo.class);
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        // The range is resolved by id within the focused row of the model pojo sent with the
        // event.
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        List<RuleRangMemberPojo> removeRuleRangMemberPojoList = ruleRangePojo.getRemoveRuleRangMemberPojoList().stream().filter(ruleRangMemberPojo -> !currentRuleRangMemberPojo.getIdString().equals(ruleRangMemberPojo.getIdString())).collect(Collectors.toList());
        ruleRangePojo.setRemoveRuleRangMemberPojoList(removeRuleRangMemberPojoList);

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

    /**
     * 点击了规则上的清空排除项
     */
    public void deleteRemoveRuleRangMemberPojoList() {
        // Clears the whole exclude list of one range by setting it to null rather than to an empty
        // list.
        String eventArgsString = args.getEventArgs();
        JsonNode jsonNode = JsonUtils.readTree(eventArgsString);
        RuleManageRowPojo currentRuleManageRowPojo = JsonUtils.readValue(jsonNode.get("ruleManageRowPojo"), RuleManageRowPojo.class);
        RuleRangePojo currentRuleRangePojo = JsonUtils.readValue(jsonNode.get("ruleRangePojo"), RuleRangePojo.class);
        // Without a range pojo in the event, the method returns before pushing anything.
        if(null == currentRuleRangePojo){
            return;
        }
        ModelPojo modelPojo = JsonUtils.readValue(jsonNode.get("modelPojo"), ModelPojo.class);

        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(currentRuleManageRowPojo.getIdString(), modelPojo);
        RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getRuleRangePojoList(), item -> currentRuleRangePojo.getIdString().equals(item.getIdString()));

        // If the range is not found on the row, the model is still pushed back, unchanged.
        if(null != ruleRangePojo){
            ruleRangePojo.setRemoveRuleRangMemberPojoList(null);
        }

        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
    }

}
