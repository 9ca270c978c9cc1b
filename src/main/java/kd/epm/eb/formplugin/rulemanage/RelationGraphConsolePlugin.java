/*
 * A console form plugin for maintenance tasks on rule relation graphs, rule sets and models,
 * driven by toolbar clicks and one field change. registerListener subscribes six toolbars, so
 * their items reach itemClick. itemClick switches on the item key and runs the matching action,
 * reading its inputs from form fields (model2, biz_model, mul_model, bizrule, the text area).
 * Every action except exit runs inside LambdaUtils.run, and any exception that escapes the switch
 * goes to CommonServiceHelper.dealException. Changing the model field reloads the business-model
 * combo that the graph-by-model action reads.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphDataPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.unitupdate.UpdateUtils;
import kd.epm.eb.formplugin.unitupdate.pojo.UpdateItemPojo;
import kd.epm.eb.formplugin.unitupdate.pojo.UpdatePojo;
import kd.epm.eb.formplugin.unitupdate.unitdata.UnitDataUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state. Every action reads its inputs from the form model at click time, so
 * actions can run in any order.
 */
public class RelationGraphConsolePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RelationGraphConsolePlugin.class);

    /**
     * Keys of the form, toolbars, items and fields. The values must match the keys in the form
     * layout, or the switch cases and getValue calls will never match.
     */
    public static final String eb_relation_graph_console = "eb_relation_graph_console";
    public static final String toolbarap = "toolbarap";
    public static final String by_string_advcontoolbarap = "by_string_advcontoolbarap";
    public static final String by_model_advcontoolbarap = "by_model_advcontoolbarap";
    public static final String btn_exit = "btn_exit";
    public static final String by_string_textareafield = "by_string_textareafield";
    public static final String by_string_advconbaritemap = "by_string_advconbaritemap";
    /**
     * model only feeds the business-model combo in propertyChanged. model2 is the single-model
     * input for the report-process actions and the error check.
     */
    public static final String model = "model";
    public static final String model2 = "model2";
    public static final String by_model_advconbaritemap = "by_model_advconbaritemap";
    public static final String biz_model = "biz_model";

    /**
     * Toolbar and items that read or clear the cached report-process list of the model in model2,
     * plus the field the JSON is written into.
     */
    public static final String report_process_json_map = "report_process_json_map";
    public static final String get_report_process_json = "get_report_process_json";
    public static final String clear_report_process_json = "clear_report_process_json";
    public static final String report_process_json = "report_process_json";

    public static final String check_error_rule = "check_error_rule";

    /**
     * Item keys for model and rule maintenance. bizrule is the multi-select field of rules used by
     * disable_rule and delete_rule.
     */
    public static final String viewmemberupgrade = "viewmemberupgrade";
    public static final String disable_rule = "disable_rule";
    public static final String delete_rule = "delete_rule";
    public static final String bizrule = "bizrule";

    public static final String rule_advcontoolbarap = "rule_advcontoolbarap";

    /**
     * Multi-select field of models, read by both view-member upgrade actions.
     */
    public static final String mul_model = "mul_model";

    public static final String mul_model_json_map = "mul_model_json_map";

    public static final String asyncviewmemberupgrade = "asyncviewmemberupgrade";

    /**
     * Update the models returned by UnitDataUtils.getUnitModelIdLongSet, either synchronously or
     * with the async flag set.
     */
    public static final String unit_model_update = "unit_model_update";
    public static final String async_unit_model_update = "async_unit_model_update";

    /**
     * Calls super first, then subscribes each toolbar. An item on a toolbar missing from this list
     * never reaches itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners(toolbarap);
        addItemClickListeners(by_string_advcontoolbarap);
        addItemClickListeners(by_model_advcontoolbarap);
        addItemClickListeners(report_process_json_map);
        addItemClickListeners(rule_advcontoolbarap);
        addItemClickListeners(mul_model_json_map);
    }

    /**
     * Each case validates its own inputs and throws KDBizException with a localized message when
     * one is missing. Success is shown as a notification.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();

            // Keys with no case fall to default and do nothing.
            switch (itemKeyString) {
                // Reads the cached report-process list for the model id, serializes it with
                // JsonUtils and writes the result into the report_process_json field for
                // inspection.
                case get_report_process_json: {
                    LambdaUtils.run(() -> {
                        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model2);
                        // Every model2-based action needs a selected model before it touches the
                        // cache or the database.
                        if (modelDynamicObject == null) {
                            throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                        }

                        List<ReportProcessPojo> reportProcessPojoList = RelationGraphService.getReportProcessPojoListFromCache(modelDynamicObject.getLong("id"));
                        this.getModel().setValue(report_process_json, JsonUtils.getJsonString(reportProcessPojoList, true));

                        this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                    });
                }
                break;
                case clear_report_process_json: {
                    LambdaUtils.run(() -> {
                        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model2);
                        if (modelDynamicObject == null) {
                            throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                        }

                        // Only drops the cached list for this model id. The report_process_json
                        // field keeps whatever was shown before.
                        RelationGraphService.clearReportProcessPojoListFromCache(modelDynamicObject.getLong("id"));
                        this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                    });
                }
                break;
                case btn_exit: {
                    // Not wrapped in LambdaUtils.run, since closing the view needs no input
                    // checks.
                    this.getView().close();
                }
                break;
                case by_string_advconbaritemap: {
                    LambdaUtils.run(() -> {
                        String graphString = (String) getModel().getValue(by_string_textareafield);
                        // Blank text ends the action quietly, with no message.
                        if (StringUtils.isBlank(graphString)) {
                            return;
                        }

                        // Builds graph data by parsing the pasted graph log text, then opens the
                        // graph view with it.
                        RelationGraphDataPojo relationGraphDataPojo = RelationGraphUtils.getRelationGraphDataPojoByGraphLogString(graphString);
                        RelationGraphUtils.openRelationGraph(getView(), relationGraphDataPojo);
                    });
                }
                break;
                case by_model_advconbaritemap: {
                    LambdaUtils.run(() -> {

                        // This inner catch takes every Throwable, including the missing-selection
                        // exception below, and shows it as a tip notification and writes it to the
                        // log. So failures here never reach dealException.
                        try {
                            String bizModelIdString = (String) getModel().getValue(biz_model);
                            if (StringUtils.isBlank(bizModelIdString)) {
                                throw new KDBizException(ResManager.loadKDString("请选择业务管控范围。", "RelationGraphConsolePlugin_1", "epm-eb-formplugin"));
                            }

                            // The combo stores the business-model id as a string (filled in
                            // propertyChanged), so it is converted to Long before the graph
                            // lookup.
                            Long bizModelIdLong = ObjUtils.getLong(bizModelIdString);
                            // Gets the rule DAG of the business model from RuleGraphService and
                            // converts its nodes and edges into graph data for display.
                            MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(bizModelIdLong);
                            RelationGraphDataPojo relationGraphDataPojo = RelationGraphService.getRelationGraphDataPojo(graph);
                            RelationGraphUtils.openRelationGraph(getView(), relationGraphDataPojo);
                        } catch (Throwable throwable) {
                            this.getView().showTipNotification(ThrowableUtils.getMessageString(throwable));
                            log.error(throwable);
                        }
                    });
                }
                break;
                case check_error_rule: {
                    LambdaUtils.run(() -> {

                        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue(model2);
                        if (modelDynamicObject == null) {
                            throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                        }

                        // Loads only id, number, status and control-range id of every rule set in
                        // the model. This is enough to label each problem row.
                        long modelIdLong = modelDynamicObject.getLong("id");
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                .field(new String[]{"fid", "fnumber", "fstatus", "fbizctrlrangeid"})
                                .whereEqual("fmodel", modelIdLong)
                                .toRowList();

                        // Collects one line per problem, across all rule sets, for one combined
                        // report at the end.
                        List<String> errorMessageStringList = new LinkedList<>();
                        List<Long> tempRuleIdLongList = new LinkedList<>();
                        for (EbBizruleset ebBizruleset : ebBizrulesetList) {

                            // The list is cleared and refilled each pass, so both lookups below
                            // query exactly one rule id.
                            tempRuleIdLongList.clear();
                            tempRuleIdLongList.add(ebBizruleset.getIdLong());

                            try {
                                // First check: the rule-management row query must return the rule.
                                // An empty result adds a VIEW line, and an exception adds a
                                // VIEW_ERROR line with the throwable text instead of stopping the
                                // loop.
                                List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(tempRuleIdLongList);
                                if (CollectionUtils.isEmpty(ruleManageRowPojoList)) {
                                    // Six space-separated parts: tag, id, number, status,
                                    // control-range id, reason. For example, rule set 101 with
                                    // number R1 and a missing row gives "VIEW 101 R1 <status>
                                    // <range> Not exist".
                                    errorMessageStringList.add(
                                            StrUtils.format("{} {} {} {} {} {}",
                                                    "VIEW",
                                                    ebBizruleset.getIdLong(),
                                                    ebBizruleset.getNumberString(),
                                                    ebBizruleset.getStatusString(),
                                                    ebBizruleset.getBizctrlrangeidLong(),
                                                    "Not exist"
                                            )
                                    );
                                }
                            } catch (Throwable throwable) {
                                errorMessageStringList.add(
                                        StrUtils.format("{} {} {} {} {} {}",
                                                "VIEW_ERROR",
                                                ebBizruleset.getIdLong(),
                                                ebBizruleset.getNumberString(),
                                                ebBizruleset.getStatusString(),
                                                ebBizruleset.getBizctrlrangeidLong(),
                                                throwable
                                        )
                                );
                            }

                            // Second check, in its own try, so a failure in the first check does
                            // not skip it. RuleService must also list the rule by id; the two
                            // nulls leave its other filters unset.
                            try {
                                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, null, tempRuleIdLongList);
                                if (CollectionUtils.isEmpty(ruleDtoList)) {
                                    errorMessageStringList.add(
                                            StrUtils.format("{} {} {} {} {} {}",
                                                    "GRAPH",
                                                    ebBizruleset.getIdLong(),
                                                    ebBizruleset.getNumberString(),
                                                    ebBizruleset.getStatusString(),
                                                    ebBizruleset.getBizctrlrangeidLong(),
                                                    "Not exist"
                                            )
                                    );
                                }
                            } catch (Throwable throwable) {
                                errorMessageStringList.add(
                                        StrUtils.format("{} {} {} {} {} {}",
                                                "GRAPH_ERROR",
                                                ebBizruleset.getIdLong(),
                                                ebBizruleset.getNumberString(),
                                                ebBizruleset.getStatusString(),
                                                ebBizruleset.getBizctrlrangeidLong(),
                                                throwable
                                        )
                                );
                            }
                        }

                        // A model with no rule sets, or with all of them passing both checks,
                        // reports success and returns here.
                        if (CollectionUtils.isEmpty(errorMessageStringList)) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("未发现异常数据", "RelationGraphConsolePlugin_3", "epm-eb-formplugin"));
                            return;
                        }

                        // All problems are sent back as one exception whose message embeds the
                        // JSON array of lines. So a rule set failing both checks shows up twice.
                        throw new KDBizException(
                                ResManager.loadResFormat(
                                        "异常数据：%1",
                                        "RelationGraphConsolePlugin_4",
                                        "epm-eb-formplugin",
                                        JsonUtils.getJsonString(errorMessageStringList)
                                )
                        );
                    });
                }
                break;
                case viewmemberupgrade: {
                    LambdaUtils.run(() -> {
                        // Each entry of the multi-select collection holds the chosen model under
                        // fbasedataid, so the ids are taken from there.
                        DynamicObjectCollection modelDynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(mul_model);
                        if (modelDynamicObjectCollection == null || modelDynamicObjectCollection.isEmpty()) {
                            throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                        } else {
                            List<Long> modelIdLongList = modelDynamicObjectCollection.stream()
                                    .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());

                            // Passes the view along with the ids, so the service can work on it
                            // while it upgrades view members model by model.
                            ViewMemberUpgradeService.viewMemberUpgradeByPage(modelIdLongList, this.getView());

                            this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                        }
                    });
                }
                break;
                case asyncviewmemberupgrade: {
                    LambdaUtils.run(() -> {
                        DynamicObjectCollection modelDynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(mul_model);
                        if (modelDynamicObjectCollection == null || modelDynamicObjectCollection.isEmpty()) {
                            throw new KDBizException(ResManager.loadKDString("请选择体系", "RelationGraphConsolePlugin_2", "epm-eb-formplugin"));
                        } else {
                            List<Long> modelIdLongList = modelDynamicObjectCollection.stream()
                                    .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());

                            // Wraps each selected model id in its own UpdateItemPojo and hands the
                            // batch to UpdateUtils.update. The async flag is not set on this pojo.
                            UpdatePojo updatePojo = new UpdatePojo();
                            List<UpdateItemPojo> updateItemPojoList = new LinkedList<>();
                            updatePojo.setUpdateItemPojoList(updateItemPojoList);
                            for (Long modelIdLong : modelIdLongList) {
                                UpdateItemPojo updateItemPojo = new UpdateItemPojo();
                                updateItemPojo.setModelIdLong(modelIdLong);
                                updateItemPojoList.add(updateItemPojo);
                            }
                            UpdateUtils.update(updatePojo);

                            this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                        }
                    });
                }
                break;
                case unit_model_update: {
                    LambdaUtils.run(() -> {
                        // Models come from UnitDataUtils rather than from the form, so no
                        // selection is needed. An empty set still calls update with an empty item
                        // list.
                        Set<Long> modelIdLongSet = UnitDataUtils.getUnitModelIdLongSet();

                        UpdatePojo updatePojo = new UpdatePojo();
                        List<UpdateItemPojo> updateItemPojoList = new LinkedList<>();
                        updatePojo.setUpdateItemPojoList(updateItemPojoList);
                        for (Long modelIdLong : modelIdLongSet) {
                            UpdateItemPojo updateItemPojo = new UpdateItemPojo();
                            updateItemPojo.setModelIdLong(modelIdLong);
                            updateItemPojoList.add(updateItemPojo);
                        }
                        UpdateUtils.update(updatePojo);

                        this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                    });
                }
                break;
                case async_unit_model_update: {
                    LambdaUtils.run(() -> {
                        Set<Long> modelIdLongSet = UnitDataUtils.getUnitModelIdLongSet();

                        UpdatePojo updatePojo = new UpdatePojo();
                        // The only branch that sets the async flag. Apart from that it builds the
                        // same item-per-model batch as unit_model_update.
                        updatePojo.setAsyncBoolean(true);
                        List<UpdateItemPojo> updateItemPojoList = new LinkedList<>();
                        updatePojo.setUpdateItemPojoList(updateItemPojoList);
                        for (Long modelIdLong : modelIdLongSet) {
                            UpdateItemPojo updateItemPojo = new UpdateItemPojo();
                            updateItemPojo.setModelIdLong(modelIdLong);
                            updateItemPojoList.add(updateItemPojo);
                        }
                        UpdateUtils.update(updatePojo);

                        this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                    });
                }
                break;
                case disable_rule: {
                    LambdaUtils.run(() -> {
                        // The rule multi-select is read the same way as mul_model, with the rule
                        // id under fbasedataid of each entry.
                        DynamicObjectCollection ruleDynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(bizrule);
                        if (ruleDynamicObjectCollection == null || ruleDynamicObjectCollection.isEmpty()) {
                            throw new KDBizException("Please select.");
                        } else {
                            List<Long> ruldIdLongList = ruleDynamicObjectCollection.stream()
                                    .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());

                            // Calls RuleUtils.cancelRelease on the selected rule ids, with no
                            // check of their current status first.
                            RuleUtils.cancelRelease(ruldIdLongList);

                            this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                        }
                    });
                }
                break;
                case delete_rule: {
                    LambdaUtils.run(() -> {
                        DynamicObjectCollection ruleDynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(bizrule);
                        if (ruleDynamicObjectCollection == null || ruleDynamicObjectCollection.isEmpty()) {
                            throw new KDBizException("Please select.");
                        } else {
                            List<Long> ruleIdLongList = ruleDynamicObjectCollection.stream()
                                    .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                                    .collect(Collectors.toList());

                            // Reads the status of every selected rule. If any of them reports
                            // true, the whole deletion is refused and nothing is removed. For
                            // example, selecting three rules where one has status true deletes
                            // none of them.
                            DynamicObjectCollection query = QueryServiceHelper.query("eb_bizruleset", "id,status", new QFilter[]{new QFilter("id", "in", ruleIdLongList)});
                            if (query.stream().anyMatch(e -> e.getBoolean("status"))) {
                                throw new KDBizException(ResManager.loadKDString("所选规则有已发布的规则，请先禁用对应规则再删除。", "RelationGraphConsolePlugin_6", "epm-eb-formplugin"));
                            }

                            // The set drops duplicate ids before they are handed to
                            // RuleUtils.deleteRule.
                            Set<Long> ruldIdLongSet = new HashSet<>(ruleIdLongList);

                            RuleUtils.deleteRule(ruldIdLongSet);

                            this.getView().showSuccessNotification(ResManager.loadKDString("成功", "RelationGraphConsolePlugin_5", "epm-eb-formplugin"));
                        }
                    });
                }
                break;

                default:
                    break;
            }
        } catch (Exception e) {
            // The label passed in names the method, so failures from any branch are tagged with
            // where they came from.
            CommonServiceHelper.dealException(this, "RelationGraphConsolePlugin#itemClick", e);
        }
    }

    /**
     * Only a change of the model field is handled. Other properties fall through to default.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String nameString = e.getProperty().getName();
            switch (nameString) {
                case model: {
                    DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue(model);
                    // The new model's id selects which business models are offered next.
                    Long modelIdLong = modelDynamicObject.getLong("id");

                    List<ComboItem> comboItemList = new ArrayList<>(16);
                    // Each business model becomes one combo item, with its name as the label and
                    // its id string as the value. The graph-by-model action later parses that
                    // value back to Long.
                    Map<Object, DynamicObject> busModelsByModelIdMap = BusinessModelServiceHelper.getInstance().getBusModelsByModelId(modelIdLong);
                    for (DynamicObject busModelObjByDataset : busModelsByModelIdMap.values()) {
                        comboItemList.add(new ComboItem(new LocaleString(busModelObjByDataset.getString("name")), busModelObjByDataset.getString("id")));
                    }
                    ComboEdit comboEdit = (ComboEdit) this.getControl(biz_model);
                    comboEdit.setComboItems(comboItemList);
                    // Preselects the first item so the graph action has a value right away. If the
                    // model has no business models, the combo is emptied but biz_model keeps its
                    // previous value.
                    if (comboItemList.size() > 0) {
                        getModel().setValue(biz_model, comboItemList.get(0).getValue());
                    }
                }
                break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any exception here, such as one from the business-model lookup, goes to the shared
            // handler instead of reaching the framework.
            CommonServiceHelper.dealException(this, "RelationGraphConsolePlugin#propertyChanged", ex);
        }
    }

}
