/*
 * Form plugin for the rule-execution relation graph view. When the form's data is created, it
 * reads the graph model as a JSON string from the show parameters and removes the model's custom
 * param map. It caches the RuleExecContext found in that map in the page cache and sends the rest
 * of the model to the custom control with updateModelPojo. Later control events are dispatched by
 * name. Node expansion and jumps to a business rule go to RelationGraphService, while cell clicks
 * go to the inherited handler, which relies on the context cached here. Toolbar buttons either
 * close the view or reopen the graph from the same starting model.
 */
package kd.epm.eb.formplugin.ruleexec;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * kd.epm.eb.formplugin.ruleexec.RuleExecGraphPlugin
 * 说明： 规则执行，关系图
 *
 */
public class RuleExecGraphPlugin extends AbstractRuleExecGraphPlugin {

    private static final Log log = LogFactory.getLog(RuleExecGraphPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick below gets no clicks from the toolbar with this
        // key.
        this.addItemClickListeners("toolbarap");
    }


    /**
     * 工具栏点击事件监听
     *
     * @param evt click事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "btn_exit":
                    this.getView().close();
                    break;
                case "reset":
                    // Reset rebuilds the graph from the model JSON still held in the show
                    // parameters rather than from the current view state.
                    Object relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
                    RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);
                    RuleExecGraphUtils.openRelationGraph(getView(), relationGraphModelPojo);
                    // The new graph view is opened first and only then is this one closed, so the
                    // reopened graph takes its place.
                    this.getView().close();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure, including model JSON that cannot be read, is handed to dealException
            // with this method's tag instead of being thrown to the framework.
            CommonServiceHelper.dealException(this, "RuleExecGraphPlugin#itemClick", e);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            //开关，用于调试
            boolean debugBoolean = false;
            if (debugBoolean) {//调试
                RuleJsUtils.invokeCustom(getCustomControl(), "eval", JsonUtils.getWithoutNullJsonString(RelationGraphUtils.testRelationGraphModelPojo(this)), null);
            } else {
                //获取关系图模型对象
                Object relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
                // A missing parameter gives null, which also fails this check, so the form reports
                // an error instead of drawing an empty graph.
                if (!(relationGraphModelPojoJsonStringObject instanceof String)) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f20\u5165\u5173\u7cfb\u56fe\u6a21\u578b\u5bf9\u8c61\u3002", "RuleCase_22", "epm-eb-formplugin"));
                }
                RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);

                //获取自定义参数
                Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
                // The map is removed from the model before it is sent, so the context kept in it
                // stays in the page cache and is not passed to the control.
                relationGraphModelPojo.setCustomParamMap(null);

                //读取规则执行上下文
                String ruleExecContextJsonString = customParamMap.get(RuleExecContext.class.getName());
                RuleExecContext ruleExecContext = JsonUtils.readValue(ruleExecContextJsonString, RuleExecContext.class);

                //缓存上下文
                CacheUtils.put(getPageCache(), ruleExecContext);

                //面板更新
                RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);

            }
        } catch (Exception ex) {
            // Errors from parsing, caching or the control call all end here with this method's
            // tag.
            CommonServiceHelper.dealException(this, "RuleExecGraphPlugin#afterCreateNewData", ex);
        }
    }

    /**
     * 自定义控件的自定义事件监听
     *
     * @param customEventArgs 自定义事件参数
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        try {
            String eventNameString = customEventArgs.getEventName();
            // An event with a blank name is ignored.
            if (StringUtils.isBlank(eventNameString)) return;
            // EnumUtils.getEnum matches only an exact constant name and returns null otherwise, so
            // a lower-case spelling of a known name also gives null.
            RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum = EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, eventNameString);
            //未知事件不处理
            if (relationGraphInteractionTypeEnum == null) return;
            switch (relationGraphInteractionTypeEnum) {
                // Both expansion directions share one handler, which receives the enum value to
                // tell them apart.
                case NODE_PREVIOUS_EXPANDE:
                case NODE_LATER_EXPANDE:
                    RelationGraphService.actionMethod(getCustomControl(), customEventArgs, relationGraphInteractionTypeEnum);
                    break;
                case NODE_JUMP_TO_BIZ_RULE:
                    RelationGraphService.bizRuleActionMethod(getView(), customEventArgs);
                    break;
                // Cell clicks use the base-class handler, which looks up the context cached in
                // afterCreateNewData.
                case RULE_EXEC_CLICK_CELL:
                    ruleExecClickCellActionMethod(customEventArgs);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception from any handler is passed to dealException with this method's tag
            // instead of leaving customEvent.
            CommonServiceHelper.dealException(this, "RuleExecGraphPlugin#customEvent", e);
        }
    }

}
