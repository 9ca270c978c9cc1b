/*
 * Drives a relation graph page that is drawn in a custom control. afterCreateNewData reads the
 * graph model JSON from the show parameters and moves its custom parameter map into the page
 * cache. It then pushes the rest of the model to the control. customEvent maps each front-end
 * event name to an enum value and hands it to a RelationGraphService method. The reset toolbar
 * item relies on that cached map: it clears the model's rule caches, opens a fresh graph from the
 * same show parameter and closes this page. closedCallBack passes the "btnok" dialog result to the
 * dimension-combination callback.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 关系图插件
 */
public class RelationGraphPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RelationGraphPlugin.class);

    /**
     * Key of the toolbar whose clicks reach itemClick; registerListener subscribes to it.
     */
    public static final String toolbarap = "toolbarap";
    public static final String btn_exit = "btn_exit";
    public static final String reset = "reset";
    /**
     * Key of the custom control that renders the graph; getCustomControl looks it up by this key.
     */
    public static final String customcontrolap = "customcontrolap";

    @Override
    public void registerListener(EventObject evt) {
        try {
            super.registerListener(evt);
            // Without this subscription, neither btn_exit nor reset would ever reach itemClick.
            this.addItemClickListeners(toolbarap);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationGraphPlugin#registerListener", e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            // Switching on a null action id throws, and the catch below hands that to
            // dealException like any other failure.
            switch (actionIdString) {
                case "btnok":
                    LambdaUtils.run(() -> {
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        // A dialog that returns no data has nothing to apply, so the graph is left
                        // unchanged.
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        // The returned JSON is read back into a DynamicEntryEntityPojo, and the
                        // service receives both it and this plugin so it can update the page.
                        DynamicEntryEntityPojo dynamicEntryEntityPojo = (DynamicEntryEntityPojo) JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                        RelationGraphService.ruleSelectDimensionCombinationCallback(this, dynamicEntryEntityPojo);
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationGraphPlugin#closedCallBack", e);
        }
    }

    /**
     * 交互事件 item:一般按钮
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case btn_exit: // 返回
                    this.getView().close();
                    break;
                case reset: // 重置泳道

                    // 自定义参数
                    Map<String, String> customParamMap = CacheUtils.get(this.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {
                    });
                    if (MapUtils.isEmpty(customParamMap)) {
                        break;
                    }

                    // 关系图数据追踪
                    RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
                    if (relationGraphDataTrackingPojo == null) {
                        break;
                    }
                    // 模型ID
                    if (!ObjUtils.notNullOrZero(relationGraphDataTrackingPojo.getModelIdLong())) {
                        break;
                    }
                    // 删除模型下的公式缓存
                    RuleService.getInstance().deleteRuleFromCacheByModel(relationGraphDataTrackingPojo.getModelIdLong());
                    // 清除业务模型的规则缓存
                    DynamicObject[] businessmodelDynamicObjectArray = BusinessDataServiceHelper.load("eb_businessmodel", "id", new QFilter("model", "=", relationGraphDataTrackingPojo.getModelIdLong()).toArray());
                    if (ArrayUtils.isNotEmpty(businessmodelDynamicObjectArray)) {
                        for (DynamicObject businessmodelDynamicObject : businessmodelDynamicObjectArray) {
                            RuleCacheService.getInstance().clearCache(businessmodelDynamicObject.getLong("id"));
                        }
                    }
                    // 关系图自定义参数:JSON字符串
                    Object relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
                    RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);

                    // A new graph page is opened before this one closes; closing first would leave
                    // no view to open it from.
                    RelationGraphUtils.openRelationGraph(this.getView(), relationGraphModelPojo);
                    // 关闭页面
                    this.getView().close();
                // The reset case has no break and falls into this empty default.
                default:
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationGraphPlugin#itemClick", e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only KDBizException is caught here, so exceptions of other types propagate out of this
        // method.
        try {

            // 是否调试
            boolean debugBoolean = false;

            if (debugBoolean) {
                RuleJsUtils.invokeCustom(this.getCustomControl(), "eval", JsonUtils.getWithoutNullJsonString(RelationGraphUtils.testRelationGraphModelPojo(this)), null);
                return;
            }

            // 关系图自定义参数:JSON字符串
            Object relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
            // The instanceof test rejects both a missing parameter and a non-string value,
            // throwing a localized business exception that the catch reports.
            if (!(relationGraphModelPojoJsonStringObject instanceof String)) {
                throw new KDBizException(ResManager.loadKDString("请选择传入关系图模型对象。", "RelationGraphPlugin_3", "epm-eb-formplugin", new Object[0]));
            }

            Object analysisContext = this.getView().getFormShowParameter().getCustomParam("AnalysisContext");
            RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);

            // 自定义参数
            Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
            // The custom parameters are kept out of the JSON sent to the control and live only in
            // the page cache, where reset later reads them.
            relationGraphModelPojo.setCustomParamMap(null);
            this.getPageCache().put("CUSTOM_PARAM_MAP", JsonUtils.getJsonString(customParamMap));
            // A missing analysis context is cached as an empty string rather than left absent.
            this.getPageCache().put("ANALYSIS_CONTEXT", analysisContext == null ? "" : analysisContext.toString());

            // The model is sent to the front end with null fields omitted, through the control's
            // "updateModelPojo" call.
            RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
        } catch (KDBizException ex) {
            CommonServiceHelper.dealException(this, "RelationGraphPlugin#afterCreateNewData", ex);
        }
    }

    /***
     * 页面的交互事件
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        try {
            super.customEvent(customEventArgs);

            // 获取事件名称(枚举)
            String eventNameString = customEventArgs.getEventName();
            // Events with a blank name are ignored.
            if (StringUtils.isBlank(eventNameString)) {
                return;
            }
            // For an unknown name EnumUtils.getEnum returns null; the switch then throws, and the
            // catch below reports it.
            RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum = EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, eventNameString);
            switch (relationGraphInteractionTypeEnum) {
                // These six node actions only redraw the graph, so the service needs just the
                // custom control.
                case NODE_PREVIOUS_EXPANDE: // 上游展开
                case NODE_LATER_EXPANDE:    // 下游展开
                case NODE_REMOVE_CURRENT:   // 移除当前及以下节点
                case NODE_HIDE_NO_RELATED_NODES: // 隐藏无关节点
                case NODE_EXPAND_ALL_RELATED_NODES: // 展开所有相关节点
                case NODE_DELETE_CURRENT_NODE: // 移除当前节点
                    RelationGraphService.actionMethod(this.getCustomControl(), customEventArgs, relationGraphInteractionTypeEnum);
                    break;
                // Jumping to a business rule opens another page, so the service receives the view
                // instead.
                case NODE_JUMP_TO_BIZ_RULE: // 业务规则跳转
                    RelationGraphService.bizRuleActionMethod(this.getView(), customEventArgs);
                    break;
                // The data-tracking and dimension actions receive the whole plugin, because they
                // may open dialogs whose "btnok" result comes back through closedCallBack.
                case CLICK_CELL: // 数据追踪:单元格
                    RelationGraphService.clickCellActionMethod(this, customEventArgs);
                    break;
                case DATA_TRACKING_JUMP_TO_REPORT_NUMBER: // 数据追踪:跳转报表编码
                    RelationGraphService.dataTrackingJumpToReportNumberActionMethod(this, customEventArgs);
                    break;
                case RULE_SELECT_DIMENSION_COMBINATION: // 选择维度组合
                    RelationGraphService.ruleSelectDimensionCombinationActionMethod(this, customEventArgs);
                    break;
                case MATCH_REPORT: // 维度匹配成报表
                    RelationGraphService.matchReportActionMethod(this, customEventArgs);
                    break;
                default:
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RelationGraphPlugin#customEvent", e);
        }
    }

    /**
     * Looks up the control by customcontrolap and casts it; both afterCreateNewData and
     * customEvent send their calls through it.
     */
    public CustomControl getCustomControl() {
        return ((CustomControl) (this.getView().getControl(customcontrolap)));
    }

}
