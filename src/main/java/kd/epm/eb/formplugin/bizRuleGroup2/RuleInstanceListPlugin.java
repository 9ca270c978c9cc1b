/*
 * Backs the list of rule execution instances, sorted by id descending. Clicking a row's hyperlink
 * opens the detail list for that instance in a new tab, filtered by logId and given the instance's
 * model id as a custom parameter. Toolbar buttons open the relation graph for one selected
 * instance, retry executing or failed instances of the model, or open the error log list sorted by
 * creation time.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.olap.service.RuleRetryService;

import org.apache.commons.collections4.CollectionUtils;

public class RuleInstanceListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		// Sorting by id descending puts the highest ids first.
		e.setOrderBy("id desc");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		try {
			super.billListHyperLinkClick(args);
			// Default hyperlink handling is cancelled for every column, so any link click opens
			// the detail list.
			args.setCancel(Boolean.TRUE);
			BillList billList = (BillList) getView().getControl("billlistap");
			Object focusRowPkId = billList.getFocusRowPkId();
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_rule_instance");
			// model.id is passed as a string; the detail list reads it back under the key model
			// and forwards it to its scope form.
			String model = dynamicObject.getString("model.id");
			ListShowParameter lsp = new ListShowParameter();
			lsp.setBillFormId("eb_rule_instance_detail");
			lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			lsp.setCustomParam("logId", focusRowPkId);
			lsp.setCustomParam("model", model);
			// The logId filter limits the detail list to rows of this instance.
			List<QFilter> filters = Collections.singletonList(new QFilter("logId", "=", focusRowPkId));
			lsp.getListFilterParameter().setQFilters(filters);
			lsp.setCloseCallBack(new CloseCallBack(this, "log_close"));
			getView().showForm(lsp);
		}catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleInstanceListPlugin#billListHyperLinkClick", e);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Needed so toolbar clicks reach itemClick.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			String itemKeyString = evt.getItemKey();
			switch (itemKeyString) {
				case "relation_graph":
					final BillList billList = (BillList) getControl("billlistap");
					ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
					// Anything other than exactly one selected row shows a tip and stops.
					if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
						getView().showTipNotification(
								ResManager.loadKDString("请选择一条规则执行实例。", "RelationGraphPlugin_2", "epm-eb-formplugin"));
						return;
					}
					Long ruleInstanceIdLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
					RelationGraphService.openRelationGraphByRuleInstanceIdLong(this.getView(), ruleInstanceIdLong);
					break;
				case "recalculate":
					// Without a modelId custom parameter the retry is skipped with no message.
					String modelIdStr = (String) getCustomFormParam("modelId");
					if (StringUtils.isEmpty(modelIdStr)) {
						break;
					}
					Long modelId = Long.parseLong(modelIdStr);
					IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
					// Retry candidates belong to this model and have status EXECUTING or FAIL.
					QFilter qf = new QFilter("model", "=", modelId);
					qf.and("executestatus", "in", Arrays.asList(RuleExecuteLogStatusEnum.EXECUTING.getCode(),
							RuleExecuteLogStatusEnum.FAIL.getCode()));
					BillList billList1 = (BillList) getControl("billlistap");
					ListSelectedRowCollection listSelectedRowCollection1 = billList1.getSelectedRows();
					// Selected rows narrow the retry to those ids regardless of retry count. With
					// nothing selected, only rows whose retrynumber is below 1, such as 0, are
					// retried.
					if(CollectionUtils.isNotEmpty(listSelectedRowCollection1)){
						Set<Object> ids = listSelectedRowCollection1
								.stream()
								.map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
						qf.and("id","in",ids);
					}else {
						qf.and("retrynumber", "<",1);
					}
					RuleRetryService.getInstance().retryErrorCalc(qf,modelCache);
					// The list is refreshed after the retry so changed statuses show. The action
					// is then logged and a success tip is shown.
					billList1.refresh();
					writeLog("recalculate",
							new MultiLangEnumBridge("重新执行", "AbstractMultiReportPlugin_128", "epm-eb-budget"),
							new MultiLangEnumBridge("重新执行成功", "AbstractMultiReportPlugin_130", "epm-eb-budget"));
					getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ExecuteRuleProcessPlugin_1", "epm-eb-formplugin"));
					break;
				case "errorlog":
					// Opens the error log list in a new tab with rows sorted by createtime
					// descending.
					ListShowParameter lsp = new ListShowParameter();
					lsp.setBillFormId("eb_rule_error_log");
					lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					lsp.getListFilterParameter().setOrderBy("createtime desc");
					lsp.setCloseCallBack(new CloseCallBack(this, "error_log_close"));
					getView().showForm(lsp);
				default:
					break;
			}
		}catch (Exception e) {
			CommonServiceHelper.dealException(this, "RuleInstanceListPlugin#itemClick", e);
		}
	}
	@Override
	public boolean isCheckModel(){
		return false;
	}
}
