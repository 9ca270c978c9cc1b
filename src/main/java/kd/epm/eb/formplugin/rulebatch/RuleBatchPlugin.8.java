package kd.epm.eb.formplugin.rulebatch;
import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则批量编辑插件
 **/
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {


    // 维度成员分录当前行的维度编码，同时缓存成员编码和视图id
    public String getEntryEntityCurrentDimensionNumber() {
        // Besides returning the dimension number, this stores the row's member number and view id
        // in the page cache, so callers that read those cache keys must call this first.
        int currentDimRowInt = getModel().getEntryCurrentRowIndex("dimmembentity");
        DynamicObject dynamicObject = getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
        getPageCache().put("cache_member_number", dynamicObject.getString("dimmembernum"));
        getPageCache().put("cache_view_id", dynamicObject.getString("dimviewid"));
        return dynamicObject.getString("dimensionnum");
    }

    // 新建新行
    public void buildTable(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo){
        // Marked read-only before it is turned into the formula control's model at the end of this
        // method.
        ruleManageRowPojo.setReadOnlyBoolean(true);
        // 1 重置表头、表格(vue)
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(RuleBatchUtils.getHeadRuleBatchPlanRowPojo(
                ruleBatchPlanPojo.getTemplateRuleManageRowPojo()
        ));
        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
        // The row id and the rule id are drawn separately; only the row id string goes into the
        // selection list.
        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(
                ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        // 初始化为仅有一行规则且该行选中
        ruleBatchPlanPojo.setSelectRowIdStringList(Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(Lists.newArrayList(ruleBatchPlanRowPojo));
        // Built only after the single row and its selection are set on the plan, because the table
        // markup is generated from that plan.
        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(
                RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo, getPageCache()), false
        ));

        // Set before the cache put below so the cached plan carries the created flag.
        ruleBatchPlanPojo.setCreatedBoolean(true);

        // Drops dimension member rows left from the previous plan and returns to the first tab.
        clearDimmembentity();

        // 2 缓存
        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);

        // 3 更新左右两边
        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo",
                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
        // The table is pushed before the formula control, and both use the state already cached
        // above.
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo",
                RuleBatchUtils.getModelPojo(ruleManageRowPojo));
    }

    // 展示方式
    public void showtypeFunction(CustomEventArgs args){
        String eventArgsString = args.getEventArgs();
        if(StringUtils.isBlank(eventArgsString)){
            return;
        }
        // 1 校验
        RuleBatchPageContextPojo contextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
        // The show type comes from the cached page context, not the event payload; an unknown or
        // blank name ends the method without updating.
        ShowTypeEnum showTypeEnum = EnumUtils.getEnum(ShowTypeEnum.class, contextPojo.getShowTypeEnumNameString());
        if(showTypeEnum == null){
            return;
        }
        // 2 获取参数
        ModelPojo model = JsonUtils.readValue(eventArgsString, ModelPojo.class);
        RuleManagePojo ruleManagePojo = model.getRuleManagePojo();
        // A payload without a rule manage object gets an empty one so the show type can still be
        // set.
        if(ruleManagePojo == null){
            ruleManagePojo = new RuleManagePojo();
            model.setRuleManagePojo(ruleManagePojo);
        }
        // 3 设置展示方式
        ruleManagePojo.setShowtypeString(showTypeEnum.name());
        // 4 更新组件
        RuleUtils.handleYearValueDisplayType(showTypeEnum.getValue(), model, getModelId());
        RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", model, null);
    }

    // 公式
    public CustomControl getCustomControl(){
        return getView().getControl("examineformultext");
    }

    // 左边表格
    public CustomControl getRuleBatchCustomControl(){
        return getView().getControl("rulebatch_customcontrolap");
    }

    // 获取模型id
    @Override
    public Long getModelId(){
        // On any failure reading the cache, the exception is handed to dealException and 0 is
        // returned instead of throwing.
        Long returnLong = 0L;
        try{
                returnLong = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class)
                        .getModelIdLong();
        } catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#getModelId", e);
            return returnLong;
        }
        return returnLong;
    }

    // 获取业务模型id
    public Long getBizModelId(){
        // Same rule as getModelId: 0 is returned when the cached plan cannot be read.
        Long returnLong = 0L;
        try{
                returnLong = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class)
                        .getBusinessModelIdLong();
        } catch (Exception e){
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#getBizModelId", e);
            return returnLong;
        }
        return returnLong;
    }

    // 切回首个页签并清空维度成员分录
    public void clearDimmembentity() {
        Tab tab = (Tab) getControl("tabap");
        tab.activeTab("tabpageap");
        this.getModel().deleteEntryData("dimmembentity");
    }

    public String getMainDimNumber() {
        RuleBatchPageContextPojo contextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
        return contextPojo.getDimensionNumberString();
    }

}
