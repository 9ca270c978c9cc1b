/*
 * Lists the rule batch records of one model and handles the toolbar actions on them.
 * afterCreateNewData reads the model context as JSON from the show parameter's custom params and
 * stores it in the page cache. setFilter, the toolbar handlers and closedCallBack all read that
 * cached context back, so it must be cached before they run. Delete is a two-step flow: itemClick
 * checks the selection and opens a confirmation alert, and the alert's close callback, tagged with
 * the btn_delete action id, does the actual deletion under a per-model lock. Each event handler
 * passes any exception to CommonServiceHelper.dealException instead of rethrowing it.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理规则批量信息列表插件
 */
public class RuleBatchListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleBatchListPlugin.class);

    /**
     * These keys are the toolbar item keys that itemClick switches on; btn_delete is also the
     * action id of the confirmation alert's close callback, which closedCallBack matches.
     */
    public static final String btn_refresh = "btn_refresh";
    public static final String btn_add = "btn_add";
    public static final String btn_copy = "btn_copy";
    public static final String btn_delete = "btn_delete";

    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            // Without this listener on the "toolbarap" toolbar, itemClick would receive no button
            // clicks.
            addItemClickListeners("toolbarap");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#registerListener", ex);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        try {
            // The context is the one cached by afterCreateNewData; if the cache gives back null,
            // the getModelIdLong call below throws and the exception goes to dealException.
            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) CacheUtils.get(super.getPageCache(), RuleBatchListPageContextPojo.class);
            // Only rows whose model field equals the context's model id are listed, with the
            // largest id first.
            e.getQFilters().add(new QFilter("model", "=", ruleBatchListPageContextPojo.getModelIdLong()));
            // The setFilter event's orderBy is set to "id desc", so the highest id is listed
            // first.
            e.setOrderBy("id desc");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#setFilter", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            Map<String, Object> customParamMap = super.getView().getFormShowParameter().getCustomParams();
            // The JSON is stored under the context class's fully qualified name as the key; an
            // opener must use that same key.
            String jsonString = ObjUtils.getString(customParamMap.get(RuleBatchListPageContextPojo.class.getName()));
            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) JsonUtils.readValue(jsonString, RuleBatchListPageContextPojo.class);
            // The context is cached before the refresh so that later events such as setFilter,
            // toolbar clicks and callbacks can read it.
            CacheUtils.put(super.getPageCache(), ruleBatchListPageContextPojo);
            RuleBatchListPlugin.refreshBillList(super.getView(), ruleBatchListPageContextPojo);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancelling the default hyperlink handling means the focused row is opened only
            // through RuleBatchUtils in OPEN mode, using its primary key.
            args.setCancel(Boolean.TRUE);
            BillList billList = (BillList) super.getView().getControl("billlistap");
            RuleBatchUtils.open(super.getView(), new OpenRuleBatchPojo()
                    .setRuleBatchIdLong(ObjUtils.getLong(billList.getFocusRowPkId()))
                    .setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name())
            );
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#billListHyperLinkClick", e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case btn_refresh: //刷新
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) CacheUtils.get(super.getPageCache(), RuleBatchListPageContextPojo.class);
                        RuleBatchListPlugin.refreshBillList(super.getView(), ruleBatchListPageContextPojo);
                    });
                    break;
                case btn_add: //批量新增
                    LambdaUtils.run(() -> {
                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) CacheUtils.get(super.getPageCache(), RuleBatchListPageContextPojo.class);
                        RuleBatchUtils.open(super.getView(), new OpenRuleBatchPojo()
                                .setModelIdLong(ruleBatchListPageContextPojo.getModelIdLong())
                                .setTypeString(OpenRuleBatchPojoTypeEnum.NEW.name())
                        );
                    });
                    break;
                case btn_copy: //复制
                    LambdaUtils.run(() -> {
                        BillList billList = (BillList) super.getView().getControl("billlistap");
                        // Copy needs exactly one selected row; for example, zero rows or two rows
                        // show the tip instead.
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() != 1) {
                            super.getView().showTipNotification(ResManager.loadKDString("请选择一条", "RuleBatchListPlugin_3", "epm-eb-formplugin"));
                        } else {
                            // All the selected keys are mapped, but only the first is used, and
                            // the check above ensures that there is exactly one.
                            List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                            RuleBatchUtils.open(super.getView(), new OpenRuleBatchPojo()
                                    .setRuleBatchIdLong(ruleBatchIdLongList.get(0))
                                    .setTypeString(OpenRuleBatchPojoTypeEnum.COPY.name())
                            );
                        }
                    });
                    break;
                case btn_delete: //删除
                    LambdaUtils.run(() -> {
                        BillList billList = (BillList) super.getView().getControl("billlistap");
                        // Delete needs at least one selected row.
                        if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                            super.getView().showTipNotification(ResManager.loadKDString("请选择至少一条", "RuleBatchListPlugin_2", "epm-eb-formplugin"));
                        } else {
                            RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) CacheUtils.get(super.getPageCache(), RuleBatchListPageContextPojo.class);

                            // The check runs here, before the confirmation is shown, and runs
                            // again in closedCallBack under the lock on the same model id.
                            RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(),
                                    billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList())
                            );

                            // The btn_delete action id routes the alert's result to the btn_delete
                            // case in closedCallBack.
                            openDynamicAlert(super.getView(), new CloseCallBack(this, btn_delete));
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#itemClick", e);
        }
    }

    /**
     * The confirmation alert is 460px wide and 350px high; it is static so any view can open it
     * with its own close callback.
     */
    public static void openDynamicAlert(IFormView formView, CloseCallBack closeCallBack) {
        DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
        dynamicAlertPojo.setStylePojo(new StylePojo().setHeightString("350px").setWidthString("460px"));
        dynamicAlertPojo.setPageTitleString(ResManager.loadKDString("操作确认", "RuleBatchListPlugin_4", "epm-eb-formplugin"));
        dynamicAlertPojo.setTitleString(ResManager.loadKDString("确定是否删除？", "RuleBatchListPlugin_5", "epm-eb-formplugin"));
        DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo, closeCallBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            switch (actionIdString) {
                case btn_delete:
                    LambdaUtils.run(() -> {
                        // Blank return data means there is no confirmation result, so nothing is
                        // deleted.
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        ReturnDataToParentPojo returnDataToParentPojo = (ReturnDataToParentPojo) JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        // Deletion continues only when the returned type is "btnok"; any other
                        // type, or a blank one, returns without changes.
                        if (returnDataToParentPojo == null ||
                                StringUtils.isBlank(returnDataToParentPojo.getTypeString()) ||
                                !"btnok".equals(returnDataToParentPojo.getTypeString())
                        ) {
                            return;
                        }

                        RuleBatchListPageContextPojo ruleBatchListPageContextPojo = (RuleBatchListPageContextPojo) CacheUtils.get(super.getPageCache(), RuleBatchListPageContextPojo.class);

                        // The lock key is RuleManagePlugin3's class name with the model id
                        // appended (for model 1001 it is that name followed by "1001"), so this
                        // delete runs under the same key as any other code that locks that name
                        // for the same model.
                        LockUtils.lock(RuleManagePlugin3.class.getName() + ruleBatchListPageContextPojo.getModelIdLong(), () -> {
                            BillList billList = (BillList) super.getView().getControl("billlistap");
                            // The selection is read again when the callback runs, so the ids
                            // deleted are the ones selected after the alert closes.
                            List<Long> ruleBatchIdLongList = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());

                            RuleBatchUtils.deleteRuleBatchCheck(ruleBatchListPageContextPojo.getModelIdLong(),
                                    ruleBatchIdLongList
                            );

                            // The delete runs only after the repeated check; the member quote
                            // records below are removed after it.
                            RuleBatchUtils.delete(
                                    ruleBatchListPageContextPojo.getModelIdLong(),
                                    ruleBatchIdLongList
                            );

                            // This calls the epm/eb MemberQuoteService "delete" with the rule
                            // batch resource type and the same ids, removing the member references
                            // recorded for these batches.
                            DispatchServiceHelper.invokeBizService("epm", "eb",
                                    "MemberQuoteService", "delete",
                                    new Object[]{
                                            MemberQuoteResourceEnum.RULE_BATCH.getType(),
                                            ruleBatchIdLongList
                                    }
                            );

                            // The refresh also clears the selection, so the deleted rows do not
                            // stay selected.
                            RuleBatchListPlugin.refreshBillList(super.getView(), ruleBatchListPageContextPojo);
                            super.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleBatchListPlugin_1", "epm-eb-formplugin"));
                            writeLog("delete", new MultiLangEnumBridge("删除", "AnalyzeListSet_1", "epm-eb-formplugin")
                                    , new MultiLangEnumBridge("删除成功", "DiffAnalyzeSchemeListPlugin_0", "epm-eb-formplugin")); //记日志
                        });
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleBatchListPlugin#closedCallBack", e);
        }
    }

    /**
     * 刷新单据列表
     */
    public static void refreshBillList(IFormView formView, RuleBatchListPageContextPojo ruleBatchListPageContextPojo) {
        // Any view with a "billlistap" list control can be refreshed this way, not only this
        // plugin's view.
        BillList billList = (BillList) formView.getControl("billlistap");
        // The filter is set again here so that the refresh keeps the model restriction.
        billList.setFilter(new QFilter("model", "=", ruleBatchListPageContextPojo.getModelIdLong()));
        billList.setClearSelection(true);
        billList.refresh();
    }

}
