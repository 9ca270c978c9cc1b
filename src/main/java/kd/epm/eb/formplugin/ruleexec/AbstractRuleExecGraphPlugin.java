/*
 * Base form plugin for the rule-execution relation graph. It finds the graph's custom control by
 * key and handles a cell click sent from that control. The click's event arguments are parsed as
 * JSON and the cell object is read from them. That cell's id is matched against the CELL-type data
 * tracking items of the RuleExecContext held in the page cache. The matched item's info HTML and
 * current node and cell ids are then sent back to the control as a partial_updates call, so the
 * context must already be cached before any click arrives.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public abstract class AbstractRuleExecGraphPlugin extends AbstractListPlugin implements RuleExecConstant {

    /**
     * 获取自定义控件
     *
     * @return 关系图自定义控件
     */
    public CustomControl getCustomControl() {
        // Every graph call in this class and its subclass goes through the control with this key.
        return this.getView().getControl("customcontrolap");
    }

    /**
     * 单元格事件监听
     *
     * @param customEventArgs 自定义控件事件参数
     */
    public void ruleExecClickCellActionMethod(CustomEventArgs customEventArgs) {
        //获取选择的节点
        JsonNode jsonNode = JsonUtils.readTree(customEventArgs.getEventArgs());
        // The cell sits under a field whose name FrontUtils.getNameString derives from the
        // RelationGraphNodeDataCellPojo class, so the front end has to send it under that same
        // key.
        RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo = JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodeDataCellPojo.class)), RelationGraphNodeDataCellPojo.class);

        //获取缓存上下文
        RuleExecContext ruleExecContext = CacheUtils.get(getPageCache(), RuleExecContext.class);
        // RuleExecGraphPlugin puts this context into the page cache after the form data is
        // created, so a click before that has no items to search.
        List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList = ruleExecContext.getRelationGraphDataTrackingItemPojoList();

        //获取这个数据追踪项
        RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo = LambdaUtils.getTarget(relationGraphDataTrackingItemPojoList, item -> RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString()) && relationGraphNodeDataCellPojo.getIdString().equals(item.getCurrentCellIdString()));

        //创建新的关系图模型对象
        RelationGraphModelPojo relationGraphModelPojo = new RelationGraphModelPojo();

        //更新关系图信息对象表现内容之html字符串
        RelationGraphUtils.updateRelationGraphModelPojoInfoHtmlString(relationGraphModelPojo, relationGraphDataTrackingItemPojo.getInfoHtmlString());

        //设置前端节点聚焦id
        relationGraphModelPojo.setFocusNodeIdString(relationGraphDataTrackingItemPojo.getCurrentNodeIdString());
        // Only the info HTML and these two focus ids are filled in on the otherwise new model
        // before it is sent.
        relationGraphModelPojo.setFocusCellIdString(relationGraphDataTrackingItemPojo.getCurrentCellIdString());

        //发送自定义函数
        RuleJsUtils.invokeCustom(getCustomControl(), "partial_updates", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);

    }
}
