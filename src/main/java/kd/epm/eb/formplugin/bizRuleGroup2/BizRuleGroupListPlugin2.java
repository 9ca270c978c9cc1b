/*
 * Drives the business-rule list page: toolbar clicks, confirm prompts, hyperlinks, closed
 * sub-pages and tree-search buttons are each sent through one switch per event handler to the
 * rule, release, batch and quote helpers. Changes to rules (delete, dependency upgrade, old-rule
 * upgrade, cancel release) run inside LockUtils.lock on the key RuleManagePlugin3 class name plus
 * model id, and force_unlock clears that same key. Deletion takes two steps: itemClick checks and
 * asks, then confirmCallBack checks again and deletes. Sub-pages opened here report back through
 * closedCallBack, which refreshes the list or opens a follow-up page. Each handler catches any
 * exception and passes it to CommonServiceHelper.dealException with a tag naming the handler.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListUtils;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The constant interface is implemented so its members can be used here; shared state such as
 * formPlugin, dataModel and the cache and refresh helpers comes from BizRuleGroupList2.
 */
public class BizRuleGroupListPlugin2 extends BizRuleGroupList2 implements RuleGroupListPlugin2Constant {

	private static Log log = LogFactory.getLog(BizRuleGroupListPlugin2.class);

	/**
	 * Assigns formPlugin and dataModel before super.initialize() runs, so both already point at
	 * this plugin and its model during the parent's setup; then binds the rule filter panel to
	 * eb_bizruleset.
	 */
	@Override
	public void initialize() {
		try {
			formPlugin = this;
			dataModel = getModel();
			super.initialize();
			FilterContainer fc;
			fc = this.getControl("filtercontainerule");
			if(fc != null){
				fc.getContext();
				fc.setBillFormId("eb_bizruleset");
				// On each search, the fast-search filters are appended to the panel's own filter
				// list, and the merged list is stored Base64-serialized under "searchFilters" in
				// the page cache before the list reloads, so the reload can read the current
				// conditions from the cache.
				fc.addSearchClickListener(event -> {
					FilterParameter filterParameter = event.getFilterParameter();
					List<QFilter> qFilters = filterParameter.getQFilters();
					List<QFilter> fastQFilters = event.getFastQFilters();
					qFilters.addAll(fastQFilters);
					getPageCache().put("searchFilters", SerializationUtils.serializeToBase64(qFilters));
					refreshBillList();
				});
			}

		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#initialize", e);
		}

	}

	/**
	 * Sends each toolbar item key to its action. A null key makes the String switch throw
	 * NullPointerException, which the catch passes to dealException like any other failure.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			String key = evt.getItemKey();
			BillList billList = (BillList)this.getControl("billlistap");
			getPageCache().get("KEY_MODEL_ID");
			switch (key){
				case "bar_add":
					LambdaUtils.run(() ->{
						OpenRulePojo openRulePojo = new OpenRulePojo();
						openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
						openRulePojo.setModelIdLong(this.getModelId());
						openRulePojo.setBusinessModelIdLong(this.getBizModelId());
						RuleUtils.openRule(getView(),openRulePojo);
					});
					break;
				// Opens every selected rule in EDIT mode. Unlike add and copy, the model and
				// business-model ids are not set on the pojo, only the rule id list.
				case "bar_edit":
					LambdaUtils.run(() -> {
						ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
						if(listSelectedRowCollection == null || listSelectedRowCollection.size() == 0){
							this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
							return;
						}
						// Each selected row's primary key is turned into a Long;
						// checkRuleBatchRule is called on these ids before the editor opens.
						List<Long> ruleIdLongList = listSelectedRowCollection.stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
						RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
						OpenRulePojo openRulePojo = new OpenRulePojo();
						openRulePojo.setRuleIdLongList(ruleIdLongList);
						openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
						RuleUtils.openRule(getView(),openRulePojo);
					});

					break;
				// Runs all pre-checks before the confirm box appears: a selection exists, the rule
				// batch check, no selected rule is published (ENABLE status), and no selected rule
				// is referenced elsewhere. The deletion itself happens in confirmCallBack.
				case "bar_delete":
					LambdaUtils.run(() ->{
						if(billList.getSelectedRows()==null||billList.getSelectedRows().size()==0){
							this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleGroupListPlugin2_4", "epm-eb-formplugin", new Object[0]));
							return;
						}
						Set<java.lang.Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
						RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
						List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
								.field("fnumber")
								.whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
								.whereIn("fid",ruleIdLongSet).toRowList();
						// Published rules stop the whole delete. Their numbers are joined by
						// commas, so published rules R1 and R2 give "R1,R2" in the message, and
						// the thrown KDBizException reaches dealException.
						if(CollectionUtils.isNotEmpty(ebBizrulesetList)){
							String cententString = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.joining(","));
							throw new KDBizException(ResManager.loadResFormat("发布状态的规则“%1”无法直接删除。", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin"
									, new Object[]{cententString}));
						}
						// The quote check runs over the full id set with member type RULE; if any
						// reference is found, the details from check.getMsg() are shown and no
						// confirm box opens.
						CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), 0l,ruleIdLongSet, MemberTypeEnum.RULE);
						QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
						if(check.isHasQuote() ){
							this.getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除", "DimDeleteAction_1", "epm-eb-formplugin", new Object[0]),
									check.getMsg() , MessageTypes.Default);

							return;
						}
						// The callback id "deletebizrule_comfirm" must match the case in
						// confirmCallBack exactly, spelling included, or the confirmed delete
						// never runs.
						this.getView().showConfirm(ResManager.loadKDString("确认删除？", "BizRuleGroupListPlugin2_5", "epm-eb-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener("deletebizrule_comfirm",this));
					});
					break;
				case "bar_refresh":
					//主动去请求下数据
					resetFilter();
					break;
				// Dependency update runs under the model-wide lock; the log entry is written after
				// the lock call returns.
				case "bar_updaterule":
					LockUtils.lock(RuleManagePlugin3.class.getName()+this.getModelId(),() -> {
						updateRules();
					});

					writeLog("update", new MultiLangEnumBridge("升级规则依赖", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin")
							, new MultiLangEnumBridge("规则依赖升级成功。", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin"));
					break;
				// The three upgrade steps share one try, so a failure in updateOld skips
				// fixErrorData and createMemberReference. Any Throwable is held and rethrown as
				// KDBizException only when checkExistErrorBoolean returns false; when it returns
				// true, the held failure is not rethrown.
				case "bar_updateold":
					LockUtils.lock(RuleManagePlugin3.class.getName()+this.getModelId(),() -> {
						Throwable throwable = null;
						try {
							updateOld();
							RuleUtils.fixErrorData(this.getModelId());
							RuleUtils.createMemberReference(this.getModelId());
						}catch (Throwable e){
							throwable = e;

						}
						if(!RuleUtils.checkExistErrorBoolean(this.getModelId(),this.getView()) && throwable!=null){
							throw new KDBizException(throwable.getMessage());
						}

					});
					writeLog("update", new MultiLangEnumBridge("升级旧规则", "BizRuleGroupListPlugin2_53", "epm-eb-formplugin")
							, new MultiLangEnumBridge("升级旧规则成功", "BizRuleGroupListPlugin2_55", "epm-eb-formplugin"));
					break;
				case "bar_graphlog":
					showGraphLog();
					break;
				case "bar_executecase2":
					executeCase();
					break;
				case "bar_executecaseold":
					executeCaseOld();
					break;
				case "bar_executeinstance":
					showInstanLog();
					break;
				case "relation_graph":
					//依赖分析
					LambdaUtils.run(() -> {
						ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
						// Exactly one row must be selected, because the dependency graph is opened
						// for a single rule id.
						if(CollectionUtils.isEmpty(listSelectedRowCollection)
								|| listSelectedRowCollection.size() != 1){
							this.getView().showTipNotification(ResManager.loadKDString("请选择一条业务规则。", "RelationGraphPlugin_1", "epm-eb-formplugin", new Object[0]));
							return;
						}
						RelationGraphService.openRelationGraphByRuleIdLong(this.getView(),ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue()));
					});
					break;
				// Clears the lock key used by delete, upgrade and cancel-release, so a lock left
				// on this model can be released by hand.
				case "force_unlock" :
					//强制解锁
					LockUtils.forceUnlock(RuleManagePlugin3.class.getName()+this.getModelId());
					break;
				case "variable_set" :
					showVariableSetFrom();
					break;
				case "check_ruleenlarge":
					//检查规则依赖完整性
					RuleUtils.checkRuleEnlarge(this.getView(),this.getModelId());
					break;
				// Opens the release page for the selected rules. Its result comes back to
				// closedCallBack under the action id
				// RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING.
				case "btn_release":
					//发布
					LambdaUtils.run(() ->{
						BillList ruleBillList = (BillList)this.getControl("billlistap");
						if(ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0){
							this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
							return;
						}
						List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
						RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
						RuleReleaseUtils.openRuleReleasePlugin(this.getView(),ruleIdLongList,new CloseCallBack(this,"RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
					});
					break;
				// The empty-selection check runs outside the lock; the ids are read and checked
				// again inside it, then the list is refreshed after the release is cancelled and
				// logged.
				case "btn_cancel_release":
					//取消发布
					LambdaUtils.run(() -> {
						BillList ruleBillList = (BillList)this.getControl("billlistap");
						if(ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0){
							this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
							return;
						}
						LockUtils.lock(RuleManagePlugin3.class.getName()+this.getModelId(),() -> {
							List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
							RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
							RuleUtils.cancelRelease(ruleIdLongList);
							writeLog("cancel",
									new MultiLangEnumBridge("取消发布","RuleReleasePlugin_15","epm-eb-formplugin"),
									new MultiLangEnumBridge("取消发布成功","RuleReleasePlugin_16","epm-eb-formplugin")
							);
							this.getView().showTipNotification(ResManager.loadKDString("取消发布成功", "RuleManagePlugin3_23", "epm-eb-formplugin", new Object[0]));
							refreshAll();
						});
					});
					break;
				// Opens the selected rules in COPY mode, with the current model and business model
				// passed so the copies belong to them.
				case "btn_copy_rule":
					//复制规则
					LambdaUtils.run(() -> {
						BillList ruleBillList = (BillList)this.getControl("billlistap");
						if(ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0){
							this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
							return;
						}
						List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
						RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
						OpenRulePojo openRulePojo = new OpenRulePojo();
						openRulePojo.setTypeString(OpenRulePojoTypeEnum.COPY.name());
						openRulePojo.setRuleIdLongList(ruleIdLongList);
						openRulePojo.setModelIdLong(this.getModelId());
						openRulePojo.setBusinessModelIdLong(this.getBizModelId());
						RuleUtils.openRule(getView(),openRulePojo);
					});
					break;
				// Clears mutex links for the selected rules in the current model;
				// checkRuleBatchRule is not called here.
				case "remove_mutex":
					//清除互斥关系
					LambdaUtils.run(() -> {
						BillList ruleBillList = (BillList)this.getControl("billlistap");
						if(ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0){
							this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
							return;
						}
						List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
						RuleUtils.removeRuleMutexPojoList(this.getModelId(),ruleIdLongList);
						this.getView().showSuccessNotification(ResManager.loadKDString("清除成功", "RuleManagePlugin3_38", "epm-eb-formplugin", new Object[0]));
					});
					break;
				// The close action id "rule_batch" has no case of its own in closedCallBack, so
				// closing the rule batch list goes to the default branch, which clears the tree
				// cache and refreshes.
				case "rule_batch":
					//规则集
					LambdaUtils.run(() -> {
						RuleBatchListPageContextPojo ruleBatchListPageContextPojo = new RuleBatchListPageContextPojo();
						ruleBatchListPageContextPojo.setModelIdLong(this.getModelId());
						RuleBatchListUtils.open(getView(),ruleBatchListPageContextPojo,new CloseCallBack(this,"rule_batch"));
					});
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#itemClick", e);

		}

	}

	/**
	 * Handles answers to confirm boxes opened by this page; only the delete prompt looks at the
	 * button that was pressed.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		try {
			super.confirmCallBack(mbce);
			String callBackId = mbce.getCallBackId();
			switch (callBackId){
				case "deletebizrule_comfirm" :
					// A selection of zero rows ends the delete with a tip inside the lock.
					if(mbce.getResult().equals(MessageBoxResult.Yes)){
						LockUtils.lock(RuleManagePlugin3.class.getName()+this.getModelId(),() -> {
							BillList billList = (BillList)this.getControl("billlistap");
							// The selection and published-status checks are repeated under the
							// lock because rows or statuses can change while the confirm box is
							// open. A rule published meanwhile still blocks the delete.
							Set<java.lang.Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
							if(CollectionUtils.isEmpty(ruleIdLongSet)){
								this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条业务规则。", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
								return;
							}
							RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
							List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
									.field("fnumber")
									.whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
									.whereIn("fid",ruleIdLongSet).toRowList();
							if(CollectionUtils.isNotEmpty(ebBizrulesetList)){
								String cententString = ebBizrulesetList.stream().map(item->item.getNumberString()).collect(Collectors.joining(","));
								throw new KDBizException(ResManager.loadResFormat("发布状态的规则“%1”无法直接删除。", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin"
										, new Object[]{cententString}));
							}
							// Deletes, logs, then refreshAll reloads the list and trees so removed
							// rules leave the view.
							RuleUtils.deleteRule(this.getModelId(),ruleIdLongSet);
							writeLog("delete", new MultiLangEnumBridge("删除", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin")
									, new MultiLangEnumBridge("业务规则删除成功。", "BizRuleGroupListPlugin2_32", "epm-eb-formplugin"));

							refreshAll();
							this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "RuleManagePlugin2_101", "epm-eb-formplugin", new Object[0]));
						});
					}
					break;
				// refresh_comfirm needs no answer check; either button refreshes everything.
				case "refresh_comfirm" :
					refreshAll();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#confirmCallBack", e);

		}

	}

	/**
	 * Opens the rule or rule batch behind a clicked link in the list.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		try {
			super.hyperLinkClick(hyperLinkClickEvent);
			String fieldName =  hyperLinkClickEvent.getFieldName();
			switch (fieldName){
				// rule_number and number both open the rules from getSelectRuleIdAndName; no open
				// type is set on the pojo, only the model id and rule ids.
				case "rule_number":
				case "number":
					LambdaUtils.run(() -> {
						BillList list = (BillList) hyperLinkClickEvent.getSource();
						Map<Long,String> ruleMap = getSelectRuleIdAndName(list);
						OpenRulePojo openRulePojo = new OpenRulePojo();
						openRulePojo.setModelIdLong(this.getModelId());
						openRulePojo.setRuleIdLongList(new ArrayList<>(ruleMap.keySet()));
						RuleUtils.openRule(this.getView(),openRulePojo);
					});
					break;
				case "rulebatch_number":
					//打开规则集
					LambdaUtils.run(() -> {
						// Reads the clicked row's key, then loads that rule's batch and model ids
						// so the rule batch opens under the rule's own model.
						Long primaryKeyLong = ObjUtils.getLong((((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId()));
						EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
								.field("frulebatch","fmodel")
								.whereEqual("fid",primaryKeyLong)
								.getTarget();
						// If the rule no longer exists, the list is refreshed so the stale row
						// goes away and nothing is opened.
						if(ebBizruleset==null){
							refreshAll();
							return;
						}
						OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
						openRuleBatchPojo.setModelIdLong(ebBizruleset.getModelLong());
						openRuleBatchPojo.setRuleBatchIdLong(ebBizruleset.getRulebatchLong());
						openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name());
						RuleBatchUtils.open(this.getView(),openRuleBatchPojo);
					});
					break;
				default:
					break;
			}
		}catch (Exception e){
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#hyperLinkClick", e);
		}
	}

	/**
	 * Reacts when a sub-page closes. Any action id without its own case clears the tree cache and
	 * refreshes everything.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		try {
			super.closedCallBack(evt);
			String actionId = evt.getActionId();
			switch (actionId) {
				case "eb_bizruleset":
					refreshAll();
					break;
				// Only a non-empty ListSelectedRowCollection is used; the first row's key becomes
				// the new business model. Long.parseLong throws NumberFormatException on a
				// non-numeric key, and the catch passes that to dealException.
				case "bizmodelclick":
					if (evt.getReturnData() instanceof ListSelectedRowCollection) {
						ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
						if (returnData.size() > 0) {
							String bizModelId = returnData.get(0).getPrimaryKeyValue().toString();
							this.getModel().setValue("bizmodel", bizModelId);
							UserSelectUtils.saveUserSelectBusinessModelId(this.getView(),getModelId(),Long.parseLong(bizModelId));
							// The new id is written to the field, the saved user choice and the
							// page cache before labels and trees are rebuilt, so the refresh reads
							// the new model.
							setBizModelCache(bizModelId);
							updateBizModelLabels();
							clearTreeCache();
							refreshAll();
							//业务模型变更 清空 页面 缓存
							CacheUtils.put(this.getPageCache(),new BizRuleGroupListContext());
						}
					}
					break;
				// The release page returns JSON for a ReturnDataToParentPojo. Blank data or a
				// missing type string means the page closed without a result, and nothing happens.
				case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING":
					//发布页面回调打开规则执行用例页面
					LambdaUtils.run(() -> {
						String jsonString = ObjUtils.getString(evt.getReturnData());
						if(StringUtils.isBlank(jsonString)){
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if(returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())){
							return;
						}
						switch (returnDataToParentPojo.getTypeString()){
							case "btn_release":
								LambdaUtils.run(() -> {
									clearTreeCache();
									refreshAll();
								});
								break;
							// After refreshing, paramString is read as an ExecuteRuleCasePojo and
							// the rule execution case page opens with it, so release and execute
							// follow each other in one step.
							case "btn_release_and_execute" :
								LambdaUtils.run(() -> {
									clearTreeCache();
									refreshAll();
									ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
									ExecuteRuleCaseUtils.open(this.getView(),executeRuleCasePojo,null);
								});
								break;
							default:
								break;
						}
					});
					break;
				// Only the type string "btnok" counts as a finished batch edit; any other result
				// leaves the view unchanged.
				case "btn_batch_modify" :
					//批量修改
					LambdaUtils.run(() -> {
						String jsonString = ObjUtils.getString(evt.getReturnData());
						if(StringUtils.isBlank(jsonString)){
							return;
						}
						ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
						if(returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())){
							return;
						}
						if("btnok".equals(returnDataToParentPojo.getTypeString())){
							LambdaUtils.run(() -> {
								this.getView().showSuccessNotification(ResManager.loadKDString("批量修改成功", "RuleBatchModifyPlugin_8", "epm-eb-formplugin", new Object[0]));
								clearTreeCache();
								refreshAll();
							});
						}
					});
					break;
				default:
					clearTreeCache();
					refreshAll();
					break;
			}
		}catch (Exception e){
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#closedCallBack", e);
		}
	}

	/**
	 * Control keys are lowercased before the switch, so every case label has to be written in
	 * lowercase.
	 */
	@Override
	public void click(EventObject evt) {
		try {
			Control c = (Control) evt.getSource();
			switch (c.getKey().toLowerCase()){
				case "bizmodelselect":
					this.showBizModelForm();
					break;
				// The depend buttons move left or right through search hits in the dependency
				// catalog tree, using the default tree parameters.
				case "searchbeforedepend":
					TreeSearchUtil.getLeftOrRight(getPageCache(),getView(), new TreeSearchUtil.TreeSearchParam(this.getControlNameString("bizrulecatalog", "depend"),
							TreeSearchUtil.SearchBtnStatus.LEFT));
					break;
				case "searchnextdepend":
					TreeSearchUtil.getLeftOrRight(getPageCache(),getView(), new TreeSearchUtil.TreeSearchParam(this.getControlNameString("bizrulecatalog", "depend"),
							TreeSearchUtil.SearchBtnStatus.RIGHT));
					break;
				// The data buttons move through search hits in the data catalog, naming
				// "treelistdata1" and "data" on the search parameter in place of the defaults used
				// by the depend buttons.
				case "searchbeforedata":
					TreeSearchUtil.TreeSearchParam treeSearchParam = new TreeSearchUtil.TreeSearchParam(this.getControlNameString("bizrulecatalog", "data"), "treelistdata1",
							"data", TreeSearchUtil.SearchBtnStatus.LEFT);
					TreeSearchUtil.getLeftOrRight(this.getPageCache(),this.getView(),treeSearchParam);
					break;
				case "searchnextdata":
					TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam(this.getControlNameString("bizrulecatalog", "data"), "treelistdata1",
							"data", TreeSearchUtil.SearchBtnStatus.RIGHT);
					TreeSearchUtil.getLeftOrRight(this.getPageCache(),this.getView(),treeSearchParam1);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			CommonServiceHelper.dealException(this, "BizRuleGroupListPlugin2#click", e);
		}
	}
}
