package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.CustomPropertyPojo;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.DynamicEditUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin for editing a batch rule plan. The plan (RuleBatchPlanPojo), the page context and
 * the template ModelPojo live in the page cache between requests. Each handler reads them from the
 * cache, changes them and writes them back.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    /**
     * Dispatches the named events sent by the page's custom controls. A blank event name does
     * nothing. Any exception that escapes a handler goes to CommonServiceHelper.dealException
     * rather than out of the method.
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        try {
            super.customEvent(customEventArgs);

            // 事件名称
            String eventNameString = customEventArgs.getEventName();
            if (StringUtils.isBlank(eventNameString)) {
                return;
            }

            // 事件派发
            switch (eventNameString) {

                case "showDimForRuleRow":
                    new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow();
                    break;
                case "deleteRuleRangMember":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangMember();
                    break;
                case "deleteRuleRangPojo":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo();
                    break;
                case "deleteRemoveRuleRangMember":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMember();
                    break;
                case "deleteRemoveRuleRangMemberPojoList":
                    new RuleBatchRangeJsAction(this, customEventArgs).deleteRemoveRuleRangMemberPojoList();
                    break;
                case "showRangeDimMembForm":
                    new RuleBatchRangeJsAction(this, customEventArgs).showRangeDimMembForm();
                    break;
                case "showMembRange":
                    new RuleBatchTextJsAction(this, customEventArgs).showMembRange();
                    break;
                case "clearMemberRange":
                    new RuleBatchTextJsAction(this, customEventArgs).clearMemberRange();
                    break;
                case "frontCallEndDealDimMemberClick":
                    new RuleBatchTextJsAction(this, customEventArgs).frontCallEndDealDimMemberClick();
                    break;
                case "frontCallEndUpdateFormulaOrFunction":
                    new RuleBatchTextJsAction(this, customEventArgs).frontCallEndUpdateFormulaOrFunction();
                    break;
                case "entryEntityRowChangeUpdate":
                    new RuleBatchTextJsAction(this, customEventArgs).entryEntityRowChangeUpdate();
                    break;
                case "showFunctionNewPage":
                    new RuleBatchTextJsAction(this, customEventArgs).showFunctionNewPage();
                    break;
                case "showFunctionEditPage":
                    new RuleBatchTextJsAction(this, customEventArgs).showFunctionEditPage();
                    break;
                case "functionChangeUpdate":
                    // The dataset id has to be in the page cache under "batchLeftDataset" before
                    // functionChangeUpdate runs. It is looked up by the left dataset number within
                    // this model. Nothing is cached when no left dataset is chosen.
                    Object leftDataset = getModel().getValue("leftdataset");
                    if (leftDataset != null) {
                        IPageCache pageCache = getPageCache();
                        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class).field(new String[]{"fid"}).whereEqual("fmodel", this.getModelId()).whereEqual("fnumber", leftDataset.toString()).getTarget();
                        pageCache.put("batchLeftDataset", IDUtils.toString(ebDataset.getIdLong()));
                    }
                    new RuleBatchTextJsAction(this, customEventArgs).functionChangeUpdate();
                    break;
                // This is the first half of a two-step save. The model is cached here, then the
                // rule batch control is asked to call back with
                // "ruleBatchCustomControlSaveModelPojo". That callback reads this cached ModelPojo
                // and does the actual save.
                case "saveModelPojo":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        CacheUtils.put(this.getPageCache(), modelPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        EventPojo eventPojo = new EventPojo();
                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        eventExtraPojo.setMethodNameString("save_rule_batch_model_pojo");
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));
                        commonComponentModelPojo.setEventPojo(eventPojo);
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "saveModelPojo", commonComponentModelPojo, "ruleBatchCustomControlSaveModelPojo");
                    });
                    break;
                case "showtypeFunction":
                    this.showtypeFunction(customEventArgs);
                    break;
                case "fuzzyMatching":
                    RuleUtils.fuzzyMatching(this.getCustomControl(), customEventArgs);
                    break;
                case "selectFuzzyMatchingMember":
                    RuleUtils.selectFuzzyMatchingMember(this.getCustomControl(), customEventArgs);
                    break;
                case "clickRuleRangMemberPojo":
                    RuleUtils.openPropDynamicEntryEntity(this.getView(), customEventArgs);
                    break;
                // Reached only as the callback of "dimmember", which has cached
                // "dimensionNumberString" and the model. The view defaults to 0 and is replaced by
                // "cache_view_id" when that holds a non-empty id.
                case "selectMember":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        String dimensionNumberString = pageCache.get("dimensionNumberString");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                        Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelIdLong, NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                        f7Param.setVerifyPermission(false);
                        f7Param.setBusModelId(businessModelIdLong);
                        String memberNumber = pageCache.get("cache_member_number");
                        String viewIdStr = pageCache.get("cache_view_id");
                        Long viewIdLong = 0L;
                        Long cacheViewId = IDUtils.toLong(viewIdStr);
                        if (IDUtils.isNotEmptyLong(cacheViewId)) {
                            viewIdLong = cacheViewId;
                        }
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                            LambdaUtils.run(() -> {
                                // The account F7 is held to the plan's own dataset when the plan
                                // has released rules or was created from a template. Otherwise it
                                // offers the business model's datasets.
                                if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()) //有启用规则
                                        || Boolean.TRUE.equals(ruleBatchPlanPojo.getCreatedBoolean())) { //规则方案根据模板创建的
                                    f7Param.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                                } else {
                                    List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelIdLong);
                                    // When the rule is not on the account dimension, only datasets
                                    // that are both in the business model and linked to the rule's
                                    // dimension are offered. An empty intersection leaves the F7
                                    // with no datasets.
                                    if (!SysDimensionEnum.Account.getNumber().equals(ruleManageRowPojo.getDimensionNumberString())) {
                                        //非科目维度取与目标维度关联的数据集
                                        Dimension dimension = modelCacheHelper.getDimension(ruleManageRowPojo.getDimensionNumberString());
                                        Set<Long> dimIdDataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                                        f7Param.setDatasetIds(new ArrayList<>(CollectionUtils.intersection(dataSetIdLongList, dimIdDataSetIdLongSet)));
                                    } else {
                                        f7Param.setDatasetIds(dataSetIdLongList);
                                    }
                                }
                            });

                        } else {
                            // Budget period members can also be picked as variables (variable type
                            // 1).
                            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                                f7Param.setShowVariable(true);
                                f7Param.setVariableType(1);
                            }
                            //查视图
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                            // A view id from the cache takes precedence. Otherwise the business
                            // model's view for this dimension is used, which may be null when the
                            // dimension has no view there.
                            if (IDUtils.isEmptyLong(viewIdLong)) {
                                viewIdLong = viewsByBusModelMap.get(dimensionNumberString);
                            }
                            f7Param.setViewId(viewIdLong);
                            f7Param.setEnableView(true);
                        }
                        // The member from "cache_member_number" is preselected when it exists in
                        // the chosen view. In the account branch the view id stays 0 unless the
                        // cache held one.
                        Member selMember = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberNumber);
                        if (selMember != null) {
                            f7Param.setSelectIds(Collections.singleton(selMember.getId()));
                        }
                        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "selectMember"));
                    });
                    break;
                // Stores the model and the current dimension, then asks the control to save and
                // call back with "selectMember". That is where the member F7 is opened, using
                // these cached values.
                case "dimmember":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = this.getEntryEntityCurrentDimensionNumber();
                        if (StringUtils.isBlank(dimensionNumberString)) {
                            return;
                        }

                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        IPageCache pageCache = this.getPageCache();
                        pageCache.put("modelPojo", JsonUtils.getJsonString(modelPojo));
                        pageCache.put("dimensionNumberString", dimensionNumberString);

                        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "selectMember");
                    });
                    break;
                // Same preparation as "dimmember". Passing null to dealSelectMemberReturnData
                // clears the members instead of opening the F7.
                case "dealRangeDimMembClean":
                    LambdaUtils.run(() -> {
                        String dimensionNumberString = this.getEntryEntityCurrentDimensionNumber();
                        if (StringUtils.isBlank(dimensionNumberString)) {
                            return;
                        }
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        IPageCache pageCache = this.getPageCache();
                        pageCache.put("modelPojo", JsonUtils.getJsonString(modelPojo));
                        pageCache.put("dimensionNumberString", dimensionNumberString);
                        this.dealSelectMemberReturnData(null); //调用清空成员
                    });
                    break;
                case "add_individual_dimension":
                    LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).showDimForRuleRow());
                    break;
                case "deleteIndividualRuleRangePojo":
                    LambdaUtils.run(() -> new RuleBatchRangeJsAction(this, customEventArgs).deleteRuleRangPojo());
                    break;
                // The event args are parked under "customEventArgs" because the user's answer
                // comes back through the "belongdimension" confirm listener, not through this
                // event.
                case "belongdimension":
                    LambdaUtils.run(() -> {
                        this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换维度会清空当前的公式，是否继续？"
                                , "RuleManagePlugin2_89", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("belongdimension", this));
                    });
                    break;
                // Toggles a dimension as an individual dimension of the current formula. A
                // dimension may have either fixed members in the formula or be individual, never
                // both.
                case "checkboxfield":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("dimmembentity");
                        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
                        String dimensionNumberString = dynamicObject.getString("dimensionnum");
                        boolean individualDimensionBoolean = dynamicObject.getBoolean("checkboxfield");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        String currentFormulaPojoUuidString = CacheUtils.get(pageCache, "currentFormulaPojo");
                        // The current formula is found by the uuid cached under
                        // "currentFormulaPojo".
                        FormulaPojo formulaPojo = LambdaUtils.getTarget(ruleManageRowPojo.getFormulaPojoList(), item -> currentFormulaPojoUuidString.equals(item.getUuidString()));
                        List<String> individualDimensionNumberStringList = formulaPojo.getIndividualDimensionNumberStringList();
                        if (individualDimensionNumberStringList == null) {
                            individualDimensionNumberStringList = new ArrayList<>(1);
                        }
                        boolean continueBoolean = LambdaUtils.get(() -> {
                            if (!individualDimensionBoolean) {
                                return true;
                            }
                            // If the formula already has a non-main member for this dimension, the
                            // checkbox is reset and the toggle is abandoned. For the account
                            // dimension without such a member, a tip about datasets is shown but
                            // the toggle still goes ahead.
                            FormulaMembPojo formulaMembPojo = LambdaUtils.getTarget(formulaPojo.getNotMainMemberList(), item -> dimensionNumberString.equals(item.getDimNumber()));
                            if (formulaMembPojo == null) {
                                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                    this.getView().showTipNotification(ResManager.loadKDString("科目为个性维度时，仅允许选择与左等式成员为同一数据集的科目。", "RuleBatchPlugin_62", "epm-eb-formplugin"));
                                }
                                return true;
                            }
                            // The marker is cached before the checkbox is reset. setValue raises a
                            // property change of its own, and this key flags that change as one
                            // made by code.
                            CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
                            this.getModel().setValue("checkboxfield", null, currentDimRowInt);
                            this.getView().showTipNotification(ResManager.loadKDString("维度成员和个性维度仅允许二选一。", "RuleBatchPlugin_15", "epm-eb-formplugin"));
                            return false;
                        });
                        if (!continueBoolean) {
                            return;
                        }
                        // Checking adds the dimension if it is not yet listed. Unchecking removes
                        // it.
                        if (individualDimensionBoolean && !individualDimensionNumberStringList.contains(dimensionNumberString)) {
                            individualDimensionNumberStringList.add(dimensionNumberString);
                        } else {
                            individualDimensionNumberStringList.remove(dimensionNumberString);
                        }
                        formulaPojo.setIndividualDimensionNumberStringList(individualDimensionNumberStringList);

                        //若范围中没有该维度，则新增
                        LambdaUtils.run(() -> {
                            if (!individualDimensionBoolean) {
                                return;
                            }
                            if (dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
                                return;
                            }
                            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
                            RuleRangePojo ruleRangePojo = LambdaUtils.getTarget(ruleRangePojoList, item -> dimensionNumberString.equals(item.getNumberString()));
                            if (ruleRangePojo != null) {
                                return;
                            }
                            RuleRangePojo individualRuleRangePojo = LambdaUtils.getTarget(ruleManageRowPojo.getIndividualRuleRangePojoList(), item -> dimensionNumberString.equals(item.getNumberString()));
                            if (individualRuleRangePojo != null) {
                                return;
                            }
                            if (ruleRangePojoList == null) {
                                ruleRangePojoList = new ArrayList<>(16);
                                ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
                            }

                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
                            Set<String> canUsedDimensionNumberStringSet = RuleBatchUtils.getCanUsedDimensionNumberStringSet(ruleBatchPlanPojo.getDatasetIdLong());
                            if (!CollectionUtils.isNotEmpty(canUsedDimensionNumberStringSet)) {
                                return;
                            }
                            if (!canUsedDimensionNumberStringSet.contains(dimensionNumberString)) {
                                return;
                            }
                            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                            RuleRangePojo newRuleRangePojo = new RuleRangePojo();
                            ruleRangePojoList.add(newRuleRangePojo);
                            newRuleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
                            newRuleRangePojo.setNumberString(dimension.getNumber());
                            newRuleRangePojo.setNameString(dimension.getName());
                        });
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);
                    });
                    break;
                // Copies the focused row into the plan as its template, stamps it with the page's
                // execute range and validates it. The plan is cached before any table is built.
                case "build_table":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(ruleManageRowPojo);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                        ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

                        // If the plan already has rows, the user must confirm first, because
                        // rebuilding clears all individual settings. The actual build then happens
                        // in the "build_table_confirm" close callback.
                        if (CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList())) {
                            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                            dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                            dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
                            dynamicAlertPojo.setTitleString(ResManager.loadKDString("是否重新构建表单？", "RuleBatchListPlugin_8", "epm-eb-formplugin"));
                            dynamicAlertPojo.setMessageString(ResManager.loadKDString("已构建表单，再次构建，所有已设置的个性设置内容将会被清空，是否要继续操作？", "RuleBatchListPlugin_11", "epm-eb-formplugin"));
                            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo, new CloseCallBack(this, "build_table_confirm"));
                            return;
                        }
                        this.buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
                    });
                    break;
                // Appends one empty rule row and makes the new row the only selection. The row id
                // and the rule id come from two separate global ids, so they differ for added
                // rows.
                case "btn_rule_batch_add_rule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        ruleBatchPlanPojo.setSelectAllBoolean(false);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                        if (ruleBatchPlanRowPojoList == null) {
                            ruleBatchPlanRowPojoList = new ArrayList<>(1);
                            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(ruleBatchPlanRowPojoList);
                        }
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
                        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
                        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                        RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo, ruleBatchPlanRowPojo);
                        ruleBatchPlanRowPojoList.add(ruleBatchPlanRowPojo);
                        // The cell limit is checked after the new row is appended, so the new row
                        // counts toward it.
                        RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;
                // Every selected row is deep-copied and appended after all existing rows. The
                // copies get a fresh rule id, a row id equal to that rule id, a new number, and
                // are disabled.
                case "btn_rule_batch_copy_rule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        // Unlike adding, this checks the cell limit before the copies are
                        // appended.
                        RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        ruleBatchPlanPojo.setSelectAllBoolean(false);
                        List<RuleBatchPlanRowPojo> deepCloneRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()
                                .stream()
                                .filter(item -> idStringList.contains(item.getIdString()))
                                .map(item -> {
                                    RuleBatchPlanRowPojo deepCloneRuleBatchPlanRowPojo = JsonUtils.deepClone(item);
                                    deepCloneRuleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
                                    deepCloneRuleBatchPlanRowPojo.setIdString(ObjUtils.getString(deepCloneRuleBatchPlanRowPojo.getRuleIdLong()));
                                    deepCloneRuleBatchPlanRowPojo.setEnableBoolean(false);
                                    RuleBatchUtils.setRuleBatchPlanRowPojoNumberString(ruleBatchPlanPojo, deepCloneRuleBatchPlanRowPojo);
                                    return deepCloneRuleBatchPlanRowPojo;
                                }).collect(Collectors.toList());
                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(deepCloneRuleBatchPlanRowPojoList);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;
                // Deletion is refused as a whole if any selected rule is enabled in this model.
                // The message lists the offending rule numbers joined by commas, for example
                // "R01,R02".
                case "btn_rule_batch_deleterule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        Pair<List<RuleBatchPlanRowPojo>, List<RuleBatchPlanRowPojo>> matchedAndNotMatchedListPair
                                = LambdaUtils.getMatchedAndNotMatchedListPair(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item -> idStringList.contains(item.getIdString()));
                        Set<Long> ruleIdLongSet = matchedAndNotMatchedListPair.getLeft().stream().map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                        //检查是否已发布
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field("fid", "fnumber")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereIn("fid", ruleIdLongSet)
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                .toRowList();
                        if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                            String messageString = ebBizrulesetList.stream()
                                    .map(item -> item.getNumberString())
                                    .collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("规则“%1”已发布，不允许删除，请取消发布。", "RuleBatchPlugin_36", "epm-eb-formplugin", messageString));
                        }
                        // Relations are deleted by row id, not by rule id. Only then is the row
                        // list cut down to the unselected rows.
                        List<Long> ruleBatchRelationIdList = matchedAndNotMatchedListPair.getLeft().stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toList());
                        DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelation(ruleBatchPlanPojo.getModelIdLong(), ruleBatchRelationIdList));
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(matchedAndNotMatchedListPair.getRight());
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));

                    });
                    break;
                // Clears one scope cell. On the left side this drops every scope entry of the
                // cell's dimension. On the right side it does the same within the formula whose
                // uuid matches the cell.
                case "delete_rule_batch_cell_content":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        // RULE_BATCH_CELL_POJO_MAP maps cell ids from the rendered table to their
                        // cell description, and the event carries the clicked cell id. The map
                        // must come from the table currently shown.
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        switch (ruleBatchCellPojo.getTypeString()) {
                            case "rule_batch_rule_left_scope":
                                LambdaUtils.run(() -> {
                                    CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item ->
                                            ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList =
                                            ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList()
                                                    .stream()
                                                    .filter(item -> !ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString()))
                                                    .collect(Collectors.toList());
                                    ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                    CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                                    RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                                });
                                break;
                            case "rule_batch_rule_right_scope":
                                LambdaUtils.run(() -> {
                                    CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                            item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                    List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                                    RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList,
                                            item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                                    ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream()
                                            .filter(item -> !ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString()))
                                            .collect(Collectors.toList());
                                    ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                                    CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                                    RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                                });

                                break;
                            default:
                                break;
                        }
                    });
                    break;
                // Handles a click on a table cell. The clicked cell is cached first, so the close
                // callback "edit_rule_batch_cell" knows which cell and row it belongs to.
                case "edit_rule_batch_cell":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(pageCache, "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                        // The select-all cell flips the flag. Turning it off clears the selection.
                        // Turning it on selects every row id, and with no rows it leaves the
                        // selection as it was.
                        if ("select_all".equals(ruleBatchCellPojo.getTypeString())) {
                            ruleBatchPlanPojo.setSelectAllBoolean(!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean()));
                            LambdaUtils.run(() -> {
                                if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getSelectAllBoolean())) {
                                    ruleBatchPlanPojo.setSelectRowIdStringList(null);
                                    return;
                                }
                                List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                                if (CollectionUtils.isEmpty(ruleBatchPlanRowPojoList)) {
                                    return;
                                }
                                List<String> rowIdStringList = ruleBatchPlanRowPojoList.stream().map(item -> item.getIdString()).collect(Collectors.toList());
                                ruleBatchPlanPojo.setSelectRowIdStringList(rowIdStringList);
                            });

                            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                            RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                    JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                            return;
                        }
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(),
                                item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                        // Clicking a rule number caches that row and asks the control to save the
                        // model and call back "preview_or_open_batch_rule".
                        if ("rule_batch_rule_info_number".equals(ruleBatchCellPojo.getTypeString())) {
                            CacheUtils.put(this.getPageCache(), ruleBatchPlanRowPojo);
                            RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "preview_or_open_batch_rule");
                            return;
                        }
                        if ("rule_batch_rule_info_name".equals(ruleBatchCellPojo.getTypeString())) {
                            DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                            dynamicEditPojo.setParamString(ruleBatchCellPojo.getTypeString());
                            dynamicEditPojo.setTitleString(ResManager.loadKDString("名称", "RuleBatchUtils_5", "epm-eb-formplugin"));
                            if (ruleBatchPlanRowPojo != null) {
                                dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNameString());
                            }
                            // Names are limited to 50 characters and notes to 300.
                            dynamicEditPojo.setMaxLenthInteger(50);
                            DynamicEditUtils.open(this.getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        if ("rule_batch_rule_info_note".equals(ruleBatchCellPojo.getTypeString())) {
                            DynamicEditPojo dynamicEditPojo = new DynamicEditPojo();
                            dynamicEditPojo.setParamString(ruleBatchCellPojo.getTypeString());
                            dynamicEditPojo.setTitleString(ResManager.loadKDString("注释", "RuleBatchUtils_7", "epm-eb-formplugin"));
                            if (ruleBatchPlanRowPojo != null) {
                                dynamicEditPojo.setMessageString(ruleBatchPlanRowPojo.getNoteString());
                            }
                            dynamicEditPojo.setMaxLenthInteger(300);
                            DynamicEditUtils.open(this.getView(), dynamicEditPojo, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        // The right-hand scope uses a single-select member F7. The first member
                        // already in the scope is preselected, and its view replaces the
                        // business-model view.
                        if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
                            String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                            RuleManageRowPojo ruleManageRowPojo = ruleBatchPlanPojo.getTemplateRuleManageRowPojo();

                            Long modelIdLong = ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString());
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
                            Long businessModelIdLong = ObjUtils.getLong(ruleManageRowPojo.getBusinessModelIdLongString());
                            MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(modelIdLong, NewF7Utils.getDimension(modelIdLong, dimensionNumberString), ListSelectedRow.class.getName());
                            memberF7Parameter.setBusModelId(businessModelIdLong);
                            Map<String, Long> viewsByBusModelMap = modelCacheHelper.getViewsByBusModel(businessModelIdLong);
                            Long viewIdLong = viewsByBusModelMap.get(dimensionNumberString);

                            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                            if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
                                RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList,
                                        item -> ruleBatchCellPojo.getFormulaPojoUuidString().equals(item.getFormulaPojo().getUuidString()));
                                if (ruleBatchPlanFormulaPojo != null) {
                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                                    RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanScopePojoList,
                                            item -> dimensionNumberString.equals(item.getDimensionNumberString()));
                                    if (ruleBatchPlanScopePojo != null) {
                                        List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                                        if (CollectionUtils.isNotEmpty(memberPojoList)) {
                                            MemberPojo memberPojo = memberPojoList.get(0);
                                            viewIdLong = IDUtils.toLong(memberPojo.getViewIdString());
                                            Member member = modelCacheHelper.getMember(dimensionNumberString, viewIdLong, memberPojo.getMemberNumberString());
                                            if (member != null) {
                                                memberF7Parameter.setSelectIds(Collections.singleton(member.getId()));
                                            }
                                        }
                                    }
                                }
                            }
                            // For the account dimension the F7 is limited to the plan's dataset,
                            // and no view is set.
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                memberF7Parameter.setDatasetIds(Lists.newArrayList(ruleBatchPlanPojo.getDatasetIdLong()));
                            } else {
                                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                                    memberF7Parameter.setShowVariable(true);
                                    memberF7Parameter.setVariableType(1);
                                }
                                memberF7Parameter.setViewId(viewIdLong);
                            }
                            memberF7Parameter.setVerifyPermission(false);
                            memberF7Parameter.setEnableView(true);
                            NewF7Utils.openF7(this.getView(), memberF7Parameter, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        //1.度量
                        String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                        Long businessModelIdLong = ruleBatchPlanPojo.getBusinessModelIdLong();
                        // The metric dimension allows only leaf members. The first left-scope
                        // metric member is preselected using the business model's metric view.
                        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumberString)) {
                            MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(ruleBatchPlanPojo.getModelIdLong(),
                                    NewF7Utils.getDimension(ruleBatchPlanPojo.getModelIdLong(), SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
                            memberF7Parameter.setBusModelId(businessModelIdLong);
                            memberF7Parameter.setOnlySelLeaf(true);
                            memberF7Parameter.setVerifyPermission(false);
                            LambdaUtils.run(() -> {
                                if(ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo()==null) {
                                    return;
                                }
                                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList(), 
                                    item -> item.getDimensionNumberString().equals(dimensionNumberString));
                                if(ruleBatchPlanScopePojo==null) {
                                    return;
                                }
                                List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                                if(CollectionUtils.isEmpty(memberPojoList)) {
                                    return;
                                }
                                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                                Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
                                Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), viewMap.get(SysDimensionEnum.Metric.getNumber()), memberPojoList.get(0).getMemberNumberString());
                                if(member!=null) {
                                    memberF7Parameter.setSelectIds(Collections.singleton(member.getId()));
                                }
                            });
                            NewF7Utils.openF7(this.getView(), memberF7Parameter, new CloseCallBack(this, "edit_rule_batch_cell"));
                            return;
                        }
                        //2.其它
                        Long viewIdLong = RuleJsUtils.getViewId(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong(), dimensionNumberString);
                        RangeF7Param rangeF7Param = new RangeF7Param();
                        rangeF7Param.setRangeType(F7RangeTypeEnum.MINI);
                        rangeF7Param.setBizModelId(businessModelIdLong);
                        rangeF7Param.setCloseCallBack(new CloseCallBack(this, "edit_rule_batch_cell"));
                        LambdaUtils.run(() -> {
                            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumberString)) {
                                rangeF7Param.setqFilters(Lists.newArrayList(new QFilter("dataset", "=", ruleBatchPlanPojo.getDatasetIdLong())));
                            } else {
                                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                                Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                                Set<Long> dataSetIdLongSet = DatasetServiceHelper.getInstance().queryDataSetsByDimId(dimension.getId());
                                List<Long> dataSetIdByBizModelIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(ruleBatchPlanPojo.getBusinessModelIdLong());
                                dataSetIdLongSet.retainAll(dataSetIdByBizModelIdLongList);
                                rangeF7Param.setqFilters(Lists.newArrayList(new QFilter("dataset", "in", dataSetIdLongSet)));
                            }
                        });
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        rangeF7Param.setOpenProperty(dimension.hasCustomProperty());
                        // Budget period allows several variables in the range.
                        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            rangeF7Param.setIsNeedVar("isNeedVar");
                            rangeF7Param.setMultiVariable(true);
                        }
                        LambdaUtils.run(() -> {
                            if (View.NoViewDimNums.contains(dimensionNumberString)) {
                                return;
                            }
                            rangeF7Param.setEnableView(true);
                        });
                        //返填左等式范围成员
                        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                        if (leftRuleBatchPlanFormulaPojo != null) {
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = LambdaUtils.getTarget(leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList(), item -> dimensionNumberString.equals(item.getDimensionNumberString()));
                            if (ruleBatchPlanScopePojo != null) {
                                List<MemberPojo> memberPojoList = ruleBatchPlanScopePojo.getMemberPojoList();
                                if (CollectionUtils.isNotEmpty(memberPojoList)) {
                                    List<MemberCondition> memberConditionList = new ArrayList<>(16);
                                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                                    // Period variables are keyed as dimension id + "!" + number,
                                    // for example 1001!CurrentPeriod. Collectors.toMap throws
                                    // IllegalStateException if two variables in the model share
                                    // that key.
                                    Map<String, EbPeriodvariable> ebPeriodvariableMap = OrmBuilder.clazz(EbPeriodvariable.class)
                                            .field("fid", "fnumber", "fdimensionid", "fmodelid", "fgrouptype")
                                            .whereEqual("fmodelid", ruleBatchPlanPojo.getModelIdLong())
                                            .toRowList()
                                            .stream()
                                            .collect(Collectors.toMap(item -> item.getDimensionidLong() + "!" + item.getNumberString(), item -> item));
                                    Set<Long> memberIdLongSet = new LinkedHashSet<>();
                                    for (MemberPojo memberPojo : memberPojoList) {
                                        // Each stored member becomes a condition so the range F7
                                        // opens with the left scope filled in. Members flagged as
                                        // removed also go into the exclude set, which keeps them
                                        // in their original order.
                                        RangeEnum rangeEnum = EnumUtils.getEnum(RangeEnum.class, memberPojo.getRangeString());
                                        MemberCondition memberCondition = new MemberCondition(memberPojo.getMemberNumberString(), memberPojo.getMemberNameString(), "", ObjUtils.getString(rangeEnum.getIndex()));
                                        memberCondition.setProp(Boolean.TRUE.equals(memberPojo.getPropBoolean()));
                                        memberCondition.setVariable(Boolean.TRUE.equals(memberPojo.getVariableBoolean()));
                                        if (memberCondition.isProp()) {
                                            CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString,
                                                    RuleUtils.getNewPropertyValueLongNumber(dimensionNumberString, memberPojo.getLongMemberNumberString()));
                                            // For a property value the long number is property
                                            // number + "!" + value number. Property P1 with value
                                            // V1 gives "P1!V1".
                                            memberCondition.setLongnumber(customPropertyValue.getProp().getNumber() + "!" + customPropertyValue.getNumber());
                                            memberCondition.setId(IDUtils.toString(customPropertyValue.getId()));
                                            if (Boolean.TRUE.equals(memberPojo.getRemoveBoolean())) {
                                                memberIdLongSet.add(customPropertyValue.getId());
                                            }
                                        } else if (memberCondition.isVariable()) {
                                            // A variable that no longer exists keeps its condition
                                            // but gets no id.
                                            EbPeriodvariable ebPeriodvariable = ebPeriodvariableMap.get(dimension.getId() + "!" + memberCondition.getNumber());
                                            if (ebPeriodvariable != null) {
                                                memberCondition.setId(IDUtils.toString(ebPeriodvariable.getIdLong()));
                                                if (Boolean.TRUE.equals(memberPojo.getRemoveBoolean())) {
                                                    memberIdLongSet.add(ebPeriodvariable.getIdLong());
                                                }
                                            }
                                        } else {
                                            Member member = modelCacheHelper.getMember(dimensionNumberString, IDUtils.toLong(memberPojo.getViewIdString()), memberPojo.getMemberNumberString());
                                            if (member != null) {
                                                memberCondition.setId(IDUtils.toString(member.getId()));
                                                if (Boolean.TRUE.equals(memberPojo.getRemoveBoolean())) {
                                                    memberIdLongSet.add(member.getId());
                                                }
                                            }
                                        }
                                        memberConditionList.add(memberCondition);
                                    }
                                    // When the left scope has members, the F7 opens in the view of
                                    // its first member instead of the business-model view.
                                    viewIdLong = IDUtils.toLong(memberPojoList.get(0).getViewIdString());
                                    rangeF7Param.setCon_list(memberConditionList);
                                    if (CollectionUtils.isNotEmpty(memberIdLongSet)) {
                                        rangeF7Param.setExcludeMemberIds(memberIdLongSet);
                                    }
                                }
                            }
                        }
                        rangeF7Param.setShowExclude(true);
                        CustomF7utils.openCustomF7Range(ruleBatchPlanPojo.getModelIdLong(), dimensionNumberString, viewIdLong, this.getView(), rangeF7Param);
                    });
                    break;
                // The second half of the save started by "saveModelPojo". The template is always
                // the first row of the cached model. The name is taken from the form, and the plan
                // is saved in one transaction.
                case "ruleBatchCustomControlSaveModelPojo":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = CacheUtils.get(pageCache, ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                        ruleBatchPlanPojo.setNameString(name);
                        DbUtils.txHandle(() -> RuleBatchUtils.save(ruleBatchPlanPojo));
                        this.writeLog("save", new MultiLangEnumBridge("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget"),
                                new MultiLangEnumBridge("保存成功", "RuleBatchPlugin_5", "epm-eb-formplugin"));
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "RuleBatchPlugin_5", "epm-eb-formplugin"));
                    });
                    break;
                // The args are kept for the "leftdataset" confirm listener. A yes clears the
                // current formula.
                case "leftdataset":
                    LambdaUtils.run(() -> {
                        this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换左等式所属数据集会清空当前的公式，是否继续？", "RuleBatchPlugin_29", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("leftdataset", this));
                    });
                    break;
                // Applies the page's execute range to the focused template and validates it. On
                // any failure the execute range is rolled back and the cached plan is left
                // unchanged.
                case "executerange":
                    LambdaUtils.run(() -> {
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                        templateRuleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                        Throwable throwable = null;
                        try {
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                            RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
                        } catch (Throwable e) {
                            throwable = e;
                        }
                        if (throwable != null) {
                            rollbackExecuterange(this.getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                            this.getView().showErrorNotification(throwable.getMessage());
                            return;
                        }
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo);
                    });
                    break;
                // Validates the selected rows and confirms that none of their rules is released
                // yet. The selection goes into the page context, because the save callback
                // "btn_rule_batch_release_rule_template" reads it from there.
                case "btn_rule_batch_release":
                    LambdaUtils.run(() -> {
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo, idStringList);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                        ruleBatchPageContextPojo.setSelectRowIdStringList(idStringList);
                        // Rule ids are collected in plan row order, not in selection order.
                        List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(item -> ruleBatchPageContextPojo.getSelectRowIdStringList().contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(Collectors.toList());
                        RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_rule_batch_release_rule_template");
                    });
                    break;
                // The save callback of the release button. The template is replaced by the first
                // row the control sent back and is validated before anything is written.
                case "btn_rule_batch_release_rule_template":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                        CacheUtils.put(pageCache, ruleBatchPlanPojo);
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        RuleBatchUtils.checkeTmplateRuleManageRowPojo(ruleBatchPlanPojo, modelCacheHelper);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(pageCache, RuleBatchPageContextPojo.class);
                        // Releasing runs under a lock keyed on RuleManagePlugin3's class name plus
                        // the model id. Anything else that builds the same key for this model is
                        // serialized with this block, so keep the key text identical if either
                        // side changes.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(), () -> {
                            List<Long> ruleIdLongList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(item -> ruleBatchPageContextPojo.getSelectRowIdStringList().contains(item.getIdString())).map(item -> item.getRuleIdLong()).collect(Collectors.toList());

                            // Order numbers are 1-based positions in the plan's full row list, not
                            // in the selection. With rows A, B and C where only C is selected, C
                            // gets order number 3.
                            Map<Long, Integer> ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                            int sizeInt = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().size();
                            for (int i = 0; i < sizeInt; i++) {
                                ruleBatchPlanRowPojoMap.put(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().get(i).getRuleIdLong(), i + 1);
                            }

                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils.getRuleManageRowPojoList(ruleBatchPlanPojo, ruleIdLongList);

                            // Every rule being released must have a name. One blank name aborts
                            // the whole release before anything is deleted or saved.
                            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                                ruleManageRowPojo.setReadOnlyBoolean(false);
                                if (StringUtils.isBlank(ruleManageRowPojo.getNameString())) {
                                    throw new KDBizException(ResManager.loadKDString("规则信息中的名称未设置。", "RuleBatchPlugin_6", "epm-eb-formplugin"));
                                }
                                // The rule's id string is looked up against the rule id, not the
                                // row id. A rule whose id is not in the map gets a null order
                                // number.
                                ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                                ruleManageRowPojo.setExecuterangeString(ruleBatchPageContextPojo.getExecuterangeString());
                            }

                            // The old account and function entries of these rules are deleted
                            // before the rules are saved again, so a resave does not add to the
                            // entries left from an earlier save.
                            Boolean successBoolean = (Boolean) KdUtils.dealCustomException(this.getView(), () -> {
                                Set<Long> ruleIdLongSet = ruleManageRowPojoList.stream().map(item -> ObjUtils.getLong(item.getIdString())).collect(Collectors.toSet());
                                DeleteServiceHelper.delete("eb_bizrulesetacc", CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                DeleteServiceHelper.delete("eb_rulefunctionsentity", CollUtils.getArray(new QFilter("ruleid", "in", ruleIdLongSet)));
                                RuleUtils.saveRuleManageRowPojoList(ruleManageRowPojoList);
                                return true;
                            });
                            // If the wrapped block does not return TRUE, the release stops here.
                            // The plan is not saved and the release page is not opened.
                            if (!Boolean.TRUE.equals(successBoolean)) {
                                return;
                            }

                            // This check repeats the one made when the button was pressed. It now
                            // runs after the rules are saved and while the lock is held, so a
                            // release that landed in between is still caught.
                            RuleBatchUtils.checkExistReleasedRule(ruleIdLongList);
                            ruleBatchPlanPojo.setSelectRowIdStringList(ruleBatchPageContextPojo.getSelectRowIdStringList());
                            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                            ruleBatchPlanPojo.setNameString(name);
                            DbUtils.txHandle(() -> RuleBatchUtils.save(ruleBatchPlanPojo));
                            this.writeLog("save", new MultiLangEnumBridge("保存", "AbstractMultiReportPlugin_77", "epm-eb-budget"),
                                    new MultiLangEnumBridge("保存成功", "BizRuleGroupList_2", "epm-eb-formplugin"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("批量规则方案保存成功。", "RuleBatchPlugin_50", "epm-eb-formplugin"));

                            // The page context keeps the ids of the rules being released. The
                            // release page gets the whole plan as JSON, with the type RULE_BATCH,
                            // and answers through the named close callback.
                            ruleBatchPageContextPojo.setReleaseRuleIdLongList(ruleIdLongList);
                            CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                            RuleReleasePojo ruleReleasePojo = RuleReleaseUtils.getRuleReleasePojo(ruleIdLongList);
                            ruleReleasePojo.setTypeString("RULE_BATCH");
                            ruleReleasePojo.setParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                            RuleReleaseUtils.openRuleReleasePlugin(this.getView(), ruleReleasePojo, new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                        });
                    });
                    break;
                // Checks the selection, then asks the control to save and call back
                // "btn_batch_cancel_release_template". The selection is kept on the plan.
                case "btn_batch_cancel_release":
                    LambdaUtils.run(() -> {
                        List<String> idStringList = RuleBatchUtils.getSelectRowIdStringList(customEventArgs);
                        if (CollectionUtils.isEmpty(idStringList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "RuleBatchPlugin_31", "epm-eb-formplugin"));
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ruleBatchPlanPojo.setSelectRowIdStringList(idStringList);
                        RuleBatchUtils.ruleBatchCancelReleaseCheck(ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "saveModelPojo", null, "btn_batch_cancel_release_template");
                    });
                    break;
                case "btn_batch_cancel_release_template":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);

                        // Cancelling a release takes the same per-model lock as releasing, so the
                        // two cannot interleave for one model.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(), () -> {
                            List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().stream().filter(item -> ruleBatchPlanPojo.getSelectRowIdStringList().contains(item.getIdString())).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(filterRuleBatchPlanRowPojoList)) {
                                return;
                            }
                            Set<Long> ruleIdLongSet = filterRuleBatchPlanRowPojoList.stream().map(item -> item.getRuleIdLong()).collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                return;
                            }
                            // The chosen rules must all be released. If none of them is enabled in
                            // the database, the user is told to pick released rules.
                            RuleBatchUtils.checkExistNotReleasedRule(ruleIdLongSet);
                            List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                    .field("fid")
                                    .whereIn("fid", ruleIdLongSet)
                                    .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                    .toRowList();
                            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                                throw new KDBizException(ResManager.loadKDString("选择的规则未发布，请选择已发布的规则。", "RuleReleasePlugin_18", "epm-eb-formplugin"));
                            }
                            Set<Long> enableRuleIdLongSet = ebBizrulesetList.stream().map(item -> item.getIdLong()).collect(Collectors.toSet());
                            // Release is cancelled first and then the rules are deleted. Only ids
                            // that were found enabled are touched, even if more rows were
                            // selected.
                            RuleUtils.cancelRelease(enableRuleIdLongSet);
                            RuleUtils.deleteRule(ruleBatchPlanPojo.getModelIdLong(), enableRuleIdLongSet);

                            // The cancelled ids are dropped from the plan's released list. The
                            // plan is cached again before the table is rebuilt from it.
                            List<Long> releaseRuleIdLongList = ruleBatchPlanPojo.getReleaseRuleIdLongList().stream().filter(item -> !enableRuleIdLongSet.contains(item)).collect(Collectors.toList());
                            ruleBatchPlanPojo.setReleaseRuleIdLongList(releaseRuleIdLongList);
                            for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
                                ruleBatchPlanRowPojo.setEnableBoolean(false);
                            }
                            CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                            // The template fields unlock only when no released rule is left in the
                            // plan. While any rule stays released, the template stays read-only.
                            if (CollectionUtils.isEmpty(releaseRuleIdLongList)) {
                                this.getView().setEnable(true, "belongdimension", "leftdataset", "executerange", "maindimview");
                                this.getView().setEnable(true, "build_table", "re_edit_rule_template");
                                // The list is empty on this path, so this always sets the flag to
                                // false.
                                ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
                                modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
                                BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(),
                                        ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString(),
                                        this.getPageCache());

                                modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                                RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                            }
                            //编辑字段清空，刷新分录
                            clearDimmembentity();

                            // Relation rows that pointed at the deleted rules keep their row but
                            // have the rule reference cleared.
                            QFilter qFilter = new QFilter("rule", "in", enableRuleIdLongSet);
                            DynamicObject[] batchRelationRules = BusinessDataServiceHelper.load("eb_rulebatchrelation", 
                                                                                                                                                        "rule", 
                                                                                                                                                        qFilter.toArray());
                            if(batchRelationRules != null && batchRelationRules.length > 0) {
                                for(DynamicObject batchRelationRule : batchRelationRules) {
                                    batchRelationRule.set("rule", null);
                                }
                                SaveServiceHelper.save(batchRelationRules);
                            }
                            
                            this.writeLog("cancelPublish", new MultiLangEnumBridge("取消发布", "AnalysisCanvasListPlugin_18", "epm-eb-formplugin"),
                                    new MultiLangEnumBridge("取消发布成功", "RuleBatchPlugin_33", "epm-eb-formplugin"));
                            this.getView().showSuccessNotification(ResManager.loadKDString("取消发布成功", "RuleBatchPlugin_33", "epm-eb-formplugin"));
                            RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                    JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                        });
                    });
                    break;
                // Re-editing the template is refused while any rule of this plan is enabled.
                // Otherwise the user confirms, because individual settings will be cleared.
                case "re_edit_rule_template":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        List<EbBizruleset> enableEbBizrulesetList = RuleBatchUtils.getEnableEbBizrulesetList(ruleBatchPlanPojo.getModelIdLong(), Lists.newArrayList(ruleBatchPlanPojo.getIdLong()));
                        if (CollectionUtils.isNotEmpty(enableEbBizrulesetList)) {
                            throw new KDBizException(ResManager.loadKDString("批量规则方案存在已发布的规则，不允许重新编辑规则模板。", "RuleBatchPlugin_56", "epm-eb-formplugin"));
                        }
                        pageCache.put("customEventArgs", customEventArgs.getEventArgs());
                        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
                        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
                        dynamicAlertPojo.setTitleString(ResManager.loadKDString("是否重新编辑规则模板？", "RuleBatchPlugin_38", "epm-eb-formplugin"));
                        dynamicAlertPojo.setMessageString(ResManager.loadKDString("重新编辑规则模板后，所有已设置的个性设置内容将会被清空，请确认是否要继续操作？", "RuleBatchPlugin_37", "epm-eb-formplugin"));
                        DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo, new CloseCallBack(this, "re_edit_rule_template"));
                    });
                    break;
                // A rule that is not released is built from the plan and opened as an editable
                // preview. A released rule is opened read-only by its id.
                case "preview_or_open_batch_rule":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgs.getEventArgs(), ModelPojo.class);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(modelPojo.getRuleManageRowPojoList().get(0));

                        CacheUtils.put(pageCache, ruleBatchPlanPojo);
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = CacheUtils.get(pageCache, RuleBatchPlanRowPojo.class);
                        Long ruleIdLong = ruleBatchPlanRowPojo.getRuleIdLong();
                        EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("fid")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereEqual("fid", ruleIdLong)
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                .getTarget();
                        if (ebBizruleset == null) {//未发布
                            RuleBatchUtils.checkRuleBatchPlanPojoLeftScope(ruleBatchPlanPojo, Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
                            List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList = ruleBatchPlanPojo.getRuleBatchPlanRowPojoList();
                            Map<Long, Integer> ruleBatchPlanRowPojoMap = LambdaUtils.get(() -> {
                                Map<Long, Integer> _ruleBatchPlanRowPojoMap = new LinkedHashMap<>(16);
                                int sizeInt = ruleBatchPlanRowPojoList.size();
                                for (int i = 0; i < sizeInt; i++) {
                                    _ruleBatchPlanRowPojoMap.put(ruleBatchPlanRowPojoList.get(i).getRuleIdLong(), i + 1);
                                }
                                return _ruleBatchPlanRowPojoMap;
                            });

                            List<RuleManageRowPojo> ruleManageRowPojoList = RuleBatchUtils.getRuleManageRowPojoList(ruleBatchPlanPojo, Lists.newArrayList(ruleIdLong));
                            modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
                            for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
                                // The order number is the rule's 1-based position in the plan row
                                // list.
                                ruleManageRowPojo.setOrderNumberInteger(ruleBatchPlanRowPojoMap.get(ObjUtils.getLong(ruleManageRowPojo.getIdString())));
                            }

                            // If checkAndReorganize does not return TRUE, the preview is not
                            // opened.
                            Boolean successBoolean = (Boolean) KdUtils.dealCustomException(this.getView(), () -> {
                                RuleUtils.checkAndReorganize(null, modelPojo);
                                return true;
                            });
                            if (!Boolean.TRUE.equals(successBoolean)) {
                                return;
                            }
                            LambdaUtils.forEach(ruleManageRowPojoList, (i, item) -> item.setReadOnlyBoolean(false));

                            OpenRulePojo openRulePojo = new OpenRulePojo();
                            openRulePojo.setTypeString(OpenRulePojoTypeEnum.PREVIEW.name());
                            openRulePojo.setPreviewModelPojo(modelPojo);
                            RuleUtils.openRule(this.getView(), openRulePojo);
                        } else {
                            OpenRulePojo openRulePojo = new OpenRulePojo();
                            openRulePojo.singleRuleIdLong(ruleIdLong);
                            openRulePojo.setReadonlyBoolean(true);
                            RuleUtils.openRule(this.getView(), openRulePojo);
                        }
                    });
                    break;
                // Acts only when the page's dimension is the account dimension. With no template,
                // an empty account template is created. Otherwise the template keeps everything
                // except its formulas.
                case "clearFormulaPojoList":
                    LambdaUtils.run(() -> {
                        IPageCache pageCache = this.getPageCache();
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(pageCache, RuleBatchPlanPojo.class);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(pageCache, RuleBatchPageContextPojo.class);
                        if (!SysDimensionEnum.Account.getNumber().equals(ruleBatchPageContextPojo.getDimensionNumberString())) {
                            return;
                        }
                        if (ruleBatchPlanPojo.getTemplateRuleManageRowPojo() == null) {
                            ruleBatchPlanPojo.setTemplateRuleManageRowPojo(RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, SysDimensionEnum.Account.getNumber()));
                        } else {
                            ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setFormulaPojoList(null);
                        }

                        // The dimension-member entries are deleted before the tree is rebuilt from
                        // the template.
                        this.getModel().deleteEntryData("dimmembentity");
                        initDimMemberTree(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                    });
                    break;
                // The args are kept for the "changeMainDimensionView" confirm listener, because
                // switching the view clears the formula.
                case "changeMainDimensionView":
                    LambdaUtils.run(() -> {
                        this.getPageCache().put("customEventArgs", customEventArgs.getEventArgs());
                        this.getView().showConfirm(ResManager.loadKDString("切换规则所属维度的视图会清空当前的公式，是否继续？"
                                , "RuleManagePlugin2_130", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeMainDimensionView", this));
                    });
                    break;
                // Removes one member, matched by member number, from the left scope of the cell's
                // dimension.
                case "delete_rule_batch_cell_item_content":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        switch (ruleBatchCellPojo.getTypeString()) {
                            case "rule_batch_rule_normal_member":
                            case "rule_batch_rule_need_remove_member":
                                LambdaUtils.run(() -> {
                                    CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item ->
                                            ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                                    Pair<List<RuleBatchPlanScopePojo>, List<RuleBatchPlanScopePojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                                            ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList(),
                                            item -> ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString())
                                    );
                                    List<RuleBatchPlanScopePojo> deleteNormalMemberRuleBatchPlanScopePojoList = matchedAndNotMatchedListPair.getLeft();

                                    List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(matchedAndNotMatchedListPair.getRight());
                                    // Only the first scope entry of the dimension survives, and it
                                    // moves to the end of the list. Any further entries of the
                                    // same dimension are dropped. If no member is left, the whole
                                    // entry is removed.
                                    RuleBatchPlanScopePojo deleteNormalMemberRuleBatchPlanScopePojo = deleteNormalMemberRuleBatchPlanScopePojoList.get(0);
                                    List<MemberPojo> memberPojoList = deleteNormalMemberRuleBatchPlanScopePojoList.get(0).getMemberPojoList().stream()
                                            .filter(item -> !ruleBatchCellPojo.getMemberPojo().getMemberNumberString().equals(item.getMemberNumberString()))
                                            .collect(Collectors.toList());
                                    if (CollectionUtils.isNotEmpty(memberPojoList)) {
                                        deleteNormalMemberRuleBatchPlanScopePojo.setMemberPojoList(memberPojoList);
                                        ruleBatchPlanScopePojoList.add(deleteNormalMemberRuleBatchPlanScopePojo);
                                    }
                                    ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);

                                    CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                                    RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                                });
                                break;
                            default:
                                break;
                        }
                    });
                    break;
                // Opens the member box for a property value. It fails with the long number in the
                // message when the value is not found in the model's property cache.
                case "rule_batch_rule_click_prop":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        CustomPropertyPojo customPropertyPojo = new CustomPropertyPojo();
                        MemberPojo memberPojo = ruleBatchCellPojo.getMemberPojo();
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, ruleBatchCellPojo.getDimensionNumberString(), memberPojo.getLongMemberNumberString());
                        if (customPropertyValue == null) {
                            throw new KDBizException(ResManager.loadResFormat("自定义属性“%1”不存在", "RuleBatchPlugin_43", "epm-eb-formplugin", memberPojo.getLongMemberNumberString()));
                        }
                        Dimension dimension = modelCacheHelper.getDimension(ruleBatchCellPojo.getDimensionNumberString());
                        customPropertyPojo.setDimensionNameString(dimension.getName());
                        customPropertyPojo.setDimensionNumberString(dimension.getNumber());
                        CustomProperty customProperty = customPropertyValue.getProp();
                        customPropertyPojo.setCustomPropertyNameString(customProperty.getName());
                        customPropertyPojo.setCustomPropertyNumberString(customProperty.getNumber());
                        customPropertyPojo.setCustomPropertyValueNameString(customPropertyValue.getName());
                        customPropertyPojo.setCustomPropertyValueNumberString(customPropertyValue.getNumber());

                        RuleUtils.openCustomPropertyMemberBox(this.getView(), modelCacheHelper, memberPropCache, IDUtils.toLong(memberPojo.getViewIdString()), customPropertyPojo);

                    });
                    break;
                // Keeps only the members without the remove flag. A scope left empty is dropped,
                // and the kept one moves to the end of the list.
                case "rule_batch_rule_clear_remove":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchUtils.setWidthAndHeight(ruleBatchPlanPojo, customEventArgs);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
                        EventExtraPojo eventExtraPojo = JsonUtils.readValue(jsonNode.get("eventExtraPojo"), EventExtraPojo.class);
                        Map<String, RuleBatchCellPojo> ruleBatchCellPojoMap = CacheUtils.get(this.getPageCache(), "RULE_BATCH_CELL_POJO_MAP",
                                new TypeReference<Map<String, RuleBatchCellPojo>>() {
                                });
                        RuleBatchCellPojo ruleBatchCellPojo = ruleBatchCellPojoMap.get(eventExtraPojo.getIdString());

                        CacheUtils.put(this.getPageCache(), ruleBatchCellPojo);
                        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item ->
                                ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                        Pair<List<RuleBatchPlanScopePojo>, List<RuleBatchPlanScopePojo>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(
                                ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList(),
                                item -> ruleBatchCellPojo.getDimensionNumberString().equals(item.getDimensionNumberString())
                        );
                        List<RuleBatchPlanScopePojo> deleteNormalMemberRuleBatchPlanScopePojoList = matchedAndNotMatchedListPair.getLeft();

                        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(matchedAndNotMatchedListPair.getRight());
                        RuleBatchPlanScopePojo deleteNormalMemberRuleBatchPlanScopePojo = deleteNormalMemberRuleBatchPlanScopePojoList.get(0);
                        List<MemberPojo> memberPojoList = deleteNormalMemberRuleBatchPlanScopePojoList.get(0).getMemberPojoList().stream()
                                .filter(item -> !Boolean.TRUE.equals(item.getRemoveBoolean()))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(memberPojoList)) {
                            deleteNormalMemberRuleBatchPlanScopePojo.setMemberPojoList(memberPojoList);
                            ruleBatchPlanScopePojoList.add(deleteNormalMemberRuleBatchPlanScopePojo);
                        }
                        ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);

                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, this.getPageCache()), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo",
                                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#customEvent", ex);
        }
    }
}
