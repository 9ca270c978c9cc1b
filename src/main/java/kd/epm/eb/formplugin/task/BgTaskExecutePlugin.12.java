package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
		BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
		EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {
	/** 报表插件公共逻辑类 */
	private RptPluginCommonLogic rptPluginCommonLogic = null;
	/** 模型id */
	private Long modelId = 0L;
	/**
	 * 左侧树根节点
	 */
	private TreeNode cacheLeftRoot = null;

	/**
	 * 确认回调方法。根据回调标识和用户选择进行保存、提交、关闭等处理。
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();// 获取回调标识
		if ("exit".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// Unsaved, savable data asks a second time with the "confirmexit" id, which goes
				// through the save branch below.
				if (this.isModified() && this.canSaveReport()) {
					this.showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1",
							"epm-eb-formplugin", new Object[0]), "confirmexit");
				} else {
					this.clearAjdustCache();
					this.getView().close();
				}
			}
		} else if ("treeNodeClickCallback".equals(callBackId) || "btncloseCallback".equals(callBackId)
				|| "confirmexit".equals(callBackId) || "saveTipCallback".equals(callBackId)
				|| "tabclose".equals(callBackId) || "rptclose".equals(callBackId)
				|| "saveAdjustActionId".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				// The task's enabled state is checked before any save, so a disabled task never
				// writes report data.
				if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))) {
					// 报错并返回
					getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "BgTaskExecutePlugin_23",
							"epm-eb-formplugin", new Object[0]));
					// Returning here skips the save, the replay and the forwarding below.
					return;
				}
				AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
				// The fixed-report processor is told which callback started the save, so it can
				// repeat the check and completion with that id; repeatConfirmAction later replays
				// the action named in CustomVaule.
				if (reportProcessPlugin instanceof FixReportProcess) {
					((FixReportProcess) reportProcessPlugin).setRepeatConfirmAction(callBackId);
					((FixReportProcess) reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
				}
				// The flag is reset before the save so that prompts raised while saving are
				// treated as a fresh callback.
				this.getView().getPageCache().put("callbackflag", "false");
				boolean saveSuccess = this.getReportProcessPlugin().saveReportData();
				if (saveSuccess) {
					if ("treeNodeClickCallback".equals(callBackId)) {
						treeNodeConfirm();
					} else if ("saveTipCallback".equals(callBackId)) {
						this.handleCommit("commit");
					} else if ("rptclose".equals(callBackId)) {
						this.rptCloseConfirm();
					} else if ("tabclose".equals(callBackId)) {
						this.tabCloseConfirm();
					} else if (!"saveAdjustActionId".equals(callBackId)) {
						this.updateReportStatus();
						getView().close();
					}
				}
			} else if (e.getResult().equals(MessageBoxResult.No)) {
				// Choosing No throws away the edits by clearing the modified flag. The navigation
				// that follows will then not prompt again.
				if (this.isModified()) {
					this.getReportProcessPlugin().setModified(false);
				}
				if ("treeNodeClickCallback".equals(callBackId)) {
					this.fireClickNodeEvent();
				} else if ("saveTipCallback".equals(callBackId)) {
					this.clickRefresh();
				} else if ("rptclose".equals(callBackId)) {
					this.rptCloseConfirm();
				} else if ("tabclose".equals(callBackId)) {
					this.tabCloseConfirm();
				} else {
					this.getView().close();
				}
			} else {
				// 取消保存后，恢复选中节点状态
				if ("treeNodeClickCallback".equals(callBackId)) {
					RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
					rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(),
							this.getPageCache().get("current_node_id"));
					rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(),
							this.getPageCache().get("current_node_id"));
				}
			}
		} else if ("callback_delete_attachement".equals(callBackId)
				|| "callback_delete_cell_attachement".equals(callBackId)) {
			RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
		} else if ("orgcommit".equals(callBackId)) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				doOrgCommit();
			}
			// An early return skips repeatConfirmAction and the forwarding to the report process
			// plugin for org commit.
			return;
		} else if ("sortInfoConfirm".equals(callBackId)) {
			// 排序信息保存确认框
			if (MessageBoxResult.Yes == e.getResult()) {
				this.getView().getPageCache().put("isFromItemClickSave", "true");
				new SaveCommand().execute(this);
			} else {
				// 直接提交
				this.handleCommit("commit");
			}
		}
		// 保存调整金额说明
		if ("saveAdjustActionId".equals(callBackId)) {
			AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(),
					AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
		}
		// 此方法会根据标识CustomVaule重新触发
		repeatConfirmAction(e);
		// Every callback that reaches this point is also passed to the report process plugin.
		this.getReportProcessPlugin().confirmCallBack(e);
	}

	private void tabCloseConfirm() {
		String eventMap = getPageCache().get("eventMap");
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(eventMap)) {
			// The cache holds a serialized map with key, eventName and eventArgs. It replays the
			// tab event that was held back for the save prompt.
			Map<String, String> eventArgs = (Map) ObjectSerialUtil.deSerializedBytes(eventMap);
			CustomEventArgs customEventArgs = new CustomEventArgs(this.getView(), eventArgs.get("key"),
					eventArgs.get("eventName"), eventArgs.get("eventArgs"));
			getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
		}
	}

	/**
	 * 根据标识CustomVaule重新触发对应的确认动作
	 *
	 * @param e 消息框关闭事件
	 */
	private void repeatConfirmAction(MessageBoxClosedEvent e) {
		String repeatConfirmAction = e.getCustomVaule();
		MessageBoxResult messageBoxResult = e.getResult();
		// Only Cancel counts as backing out here. Both Yes and No go ahead with the deferred
		// action, because the save has already been decided by then.
		boolean result = messageBoxResult.getValue() == MessageBoxResult.Cancel.getValue();
		if (StringUtils.isNotEmpty(repeatConfirmAction)) {
			switch (repeatConfirmAction) {
				case "treeNodeClickCallback":
					if (!result) {
						treeNodeConfirm();
					} else {
						// 取消保存后，恢复选中节点状态
						RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
						rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(),
								this.getPageCache().get("current_node_id"));
						rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(),
								this.getPageCache().get("current_node_id"));
					}
					break;
				case "saveTipCallback":
					if (!result) {
						this.getReportProcessPlugin().setModified(false);
						this.handleCommit("commit");
					}
					break;
				case "rptclose":
					if (!result) {
						this.getReportProcessPlugin().setModified(false);
						this.rptCloseConfirm();
					}
					break;
				case "tabclose":
					if (!result) {
						this.getReportProcessPlugin().setModified(false);
						this.tabCloseConfirm();
					}
					break;
				case "btncloseCallback":
				case "confirmexit":
					if (!result) {
						this.updateReportStatus();
						getView().close();
					}
					break;
				default:
					break;
			}
		}
	}

	private void treeNodeConfirm() {
		updateReportStatus();
		// Any tab switch that was waiting on the prompt is applied before the node click fires
		// again, so the new node opens on that tab.
		String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
		if (StringUtils.isNotEmpty(pendingSwitchTabKey)) {
			this.getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
			updateReportTabStatus();
		}
		this.fireClickNodeEvent();
	}


	/**
	 * 属性改变事件。当模型、年份、版本、过滤字段、显示方式变化时进行相应的处理。
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The first change entry is read directly, so this handler expects at least one entry for
		// every property.
		Object ob = e.getChangeSet()[0].getNewValue();
		Object obOld = e.getChangeSet()[0].getOldValue();
		if (e.getProperty().getName().equals("model")) {
			// 获取模型变化后的模型id。如果id为null，将修改前的模型ob赋给model属性
			Long modelId = ob == null ? null : ((DynamicObject) ob).getLong("id");
			// A cleared model is put back to the previous object. If there was no previous model
			// either, modelId stays null and the reset below still runs.
			if (IDUtils.isNull(modelId) && obOld != null) {
				modelId = ((DynamicObject) obOld).getLong("id");
				this.setModelObject(obOld);
			}

			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
			if (obOld != null) {// 清空之前选择模型的用户偏好（年、版本）
				Long oldModelId = ((DynamicObject) obOld).getLong("id");
				UserSelectUtils.clearUserSelectByModel(getView(), oldModelId);
			}
			// Keys are gathered first and removed afterwards, so removal never happens while the
			// cache's key set is being walked.
			Set<String> keys = new HashSet<>(16);
			Set<String> cacheToReserve = Sets.newHashSet(
					"FormShowParameter",//页面参数
					"lockLeftTree",// 左侧节点锁定解锁信息
					"isPageDimsVisible", // 页面维是否可见
					"qFilters",//查询条件
					"isShowExamineReportList",
					"filtercontainerap_cachedFilterValues");
			addStatusTabNeedReserveKey(cacheToReserve);
			getPageCache().getAll().keySet().forEach((key) -> {
				if (!cacheToReserve.contains(key)) {
					keys.add(key);
				}
			});
			keys.forEach((key) -> {
				getPageCache().remove(key);
			});
			this.setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
			this.showExamineReportListPanel(this.isShowExamineReportList());
			this.cacheModelId(modelId);
			this.updateModelLables();
			this.queryYear();
			// Values set between beginInit and endInit do not fire the year and version branches
			// again. updateView is then needed to show them.
			this.getModel().beginInit();
			this.getModel().setValue("year", this.getOrCacheLastYearId(null));
			this.getModel().setValue("version", this.getOrCacheLastVersionIds(null));
			this.getModel().endInit();
			this.getView().updateView("year");
			this.getView().updateView("version");
			this.statusNumberClick("notsubmittednum");
			ReportHelper.setLongNameNumDisVisible(modelId, getView());
			IBgTaskExecutePlugin.hideNoBgmdItem(getView(), modelId, getOnlyBgmd());
		} else if ("year".equals(e.getProperty().getName())) {
			ChangeData[] changeSet = e.getChangeSet();
			Object newValue = changeSet[0].getNewValue();
			Object oldValue = changeSet[0].getOldValue();
			// Clearing version in init mode keeps the version branch from saving a half-reset
			// selection.
			this.getModel().beginInit();
			this.getModel().setValue("version", null);
			this.getModel().endInit();
			this.getView().updateView("version");
			// A cleared year is set back to the old id. That call is made outside init mode, so
			// this handler runs again with a non-null value. It assumes an old year existed.
			if (newValue == null) {
				this.getModel().setValue("year", ((DynamicObject) oldValue).getLong("id"));
			} else {
				this.statusNumberClick("notsubmittednum");
				this.saveUserSelect((DynamicObject) newValue, null, this.getModel().getValue("showtype"));
			}
		} else if ("version".equals(e.getProperty().getName())) {
			this.statusNumberClick("notsubmittednum");
			this.saveUserSelect((DynamicObject) this.getModel().getValue("year"),
					(DynamicObjectCollection) this.getModel().getValue("version"), this.getModel().getValue("showtype"));
		} else if (e.getProperty().getName().startsWith("filter_")) {
			if (ob == null || "".equals(ob)) {
				RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(e.getProperty().getName());
			}
		} else if ("showtype".equals(e.getProperty().getName())) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			this.showTypeChange(newValue);
			this.saveUserSelect((DynamicObject) this.getModel().getValue("year"),
					(DynamicObjectCollection) this.getModel().getValue("version"), newValue);
		}
		// This check runs after every branch above, including model and year, whenever a non-null
		// base data object was chosen for an F7 field.
		if (ob instanceof DynamicObject && ((DynamicObject) ob).getString("id") != null
				&& BgTaskExecuteHelper.isF7Key(e.getProperty().getName())) {
			// F7字段选中值后交给报表公共逻辑处理
			RptPluginCommonLogic.getInstance(this).propertyChanged(e);
		}
	}

	/**
	 * 保存用户选择的关键信息
	 *
	 * @param year     年份
	 * @param version  版本集合
	 * @param showType 显示方式
	 */
	private void saveUserSelect(DynamicObject year, DynamicObjectCollection version, Object showType) {
		// Nothing is stored while no year is selected. Version and show type are optional.
		if (year != null) {
			TaskExecuteUserSelect userSelect = new TaskExecuteUserSelect();
			userSelect.setPeriodId(year.getLong("id"));
			if (showType != null) {
				userSelect.setShowType(showType.toString());
			}
			if (CollectionUtils.isNotEmpty(version)) {
				// A LinkedHashSet keeps the order the user picked and drops repeated version ids.
				LinkedHashSet<Long> versionIds = new LinkedHashSet<>(version.size());
				version.forEach((v) -> versionIds.add(v.getLong("fbasedataid_id")));
				userSelect.setVersionIds(versionIds);
			}
			UserSelectUtils.saveWholeUserSelect(getView(), this.getModelId(), userSelect);
		}
	}

	private void showTypeChange(Object newValue) {
		if (newValue != null) {
			TreeNode focusNode = getLeftFocusNode();
			TreeNode rootNode = getCacheLeftRoot();
			// Without a cached tree there is nothing to relabel, and the tree control is left as
			// it is.
			if (rootNode == null) {
				return;
			}
			this.doShowTypeChange(rootNode.getChildren(), String.valueOf(newValue));
			TreeSearchUtil.clearSearchPageCache(this.getPageCache(),
					new TreeSearchUtil.TreeSearchParam("tasktree", "tasktree"));
			// The root is cached again so that later rebuilds use the relabelled texts.
			this.cacheLeftRoot(rootNode);
			TreeView tree = (TreeView) this.getView().getControl("tasktree");
			// The tree is rebuilt from the root so the changed texts appear, and focus goes back
			// to the node that had it before.
			tree.deleteAllNodes();
			rootNode.setIsOpened(true);
			tree.addNode(rootNode);
			tree.focusNode(focusNode);
		}
	}

	private void doShowTypeChange(List<TreeNode> nodeList, String value) {
		if (CollectionUtils.isEmpty(nodeList)) {
			return;
		}
		nodeList.forEach(node -> {
			// A node id such as "10052" ends in "2", which marks an org leaf. An empty id would
			// make substring throw. The children of a leaf are never visited.
			String nodeType = node.getId().substring(node.getId().length() - 1);//节点id末位表示节点类型，2为组织叶子节点
			if ("2".equals(nodeType)) {
				if (node.getData() != null && node.getData() instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> dataMap = (Map<String, Object>) node.getData();
					String orgName = Objects.toString(dataMap.get("ona"), "");
					if (ShowTypeEnum.NAME.getValue().equals(value)) {
						node.setText(orgName);
					} else {
						String showNumber = Objects.toString(dataMap.get("osn"), "");
						if (ShowTypeEnum.NUMBER.getValue().equals(value)) {
							node.setText(showNumber);
						} else if (ShowTypeEnum.NUMNAME.getValue().equals(value)) {
							// NUMNAME joins number and name with one space, for example "A01
							// Sales". A missing "ona" or "osn" becomes an empty string. Any other
							// show type leaves the text unchanged.
							node.setText(showNumber + " " + orgName);
						}
					}
				}
				return;
			}
			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				doShowTypeChange(node.getChildren(), value);
			}
		});
	}

	/**
	 * 添加关键页面元素,也就是不能被清除的缓存
	 *
	 * @param cacheToReserve 需保留的缓存key集合
	 */
	private void addStatusTabNeedReserveKey(Set<String> cacheToReserve) {
		//页签初始化标识缓存
		String statusTabInitializedCache = "cache_initialize_" + getStatusTabControlKey();
		//页签配置信息缓存
		String statusTabInfoCache = "cache_custom_tab_info_" + getStatusTabControlKey();
		cacheToReserve.add(statusTabInitializedCache);
		cacheToReserve.add(statusTabInfoCache);
	}


	/**
	 * 点击刷新按钮，需要校验是否有数据已编辑未保存
	 */
	@Override
	public void clickRefresh() {
		// A refresh is refused while edits are pending and could be saved. Otherwise the current
		// tree node is clicked again to reload it.
		if (isModified() && canSaveReport()) {
			//先保存
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("请先保存再执行刷新。", "BgTaskExecutePlugin_31",
									"epm-eb-formplugin", new Object[0]));
			return;
		}

		fireCurrTreeNodeClick();
	}

	public void checkPreTask(Set<Long> taskIds, ReportOperationEnum reportOperation, Long entityViewId) {
		String errInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(getModelId(), taskIds, reportOperation,
				getCurrentOrgId(), entityViewId);
		// Any non-empty message from the monitor check aborts the caller's operation with that
		// message.
		if (StringUtils.isNotEmpty(errInfo)) {
			throw new KDBizException(errInfo);
		}
	}

}
