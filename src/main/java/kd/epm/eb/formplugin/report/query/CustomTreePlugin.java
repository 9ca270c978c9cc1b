/*
 * Drives a report query page whose left panel is a custom tree of report catalogs
 * (eb_reportcatalog records) for one selected model. Setup picks the model from the message
 * centre, from target data or from the default, then the user can switch models through a lookup
 * list whose close callback resets model caches and rebuilds the tree. Clicks on tree buttons send
 * the cached tree back to the custom control with expand or collapse flags, or swap the sequence
 * of two sibling catalogs. Events raised by the custom control add, edit or delete catalogs after
 * admin-mode and permission checks. The model id, the lock flag, the pending delete ids and the
 * node to select all live in the page cache, so each step between requests reads state back from
 * there.
 */
package kd.epm.eb.formplugin.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.tree.templatecatalog.CustomTreeNode;
import kd.epm.eb.common.tree.templatecatalog.ReportCustomTreeBuilder;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * Extends the shared report query plugin, relying on its cache helpers, model id lookup, cached
 * tree and refreshCustomTree to rebuild the custom control.
 */
public class CustomTreePlugin extends ReportQueryBasePlugin {

	/**
	 * Action id given to the model lookup's CloseCallBack in showModelForm; closedCallBack matches
	 * the same string to route the returned row to modelCallBack.
	 */
	private static final String CALLBACK_MODELCLICK = "modelclick";

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// Every key listed here is delivered to click(); without registration the tree buttons,
		// lock icons and panel switch would raise nothing.
		List<String> clickCtrKeys = new ArrayList<>(Arrays.asList("expand_all", "shrink_all", "expand_current",
				"shrink_current", "btn_up", "btn_down", "modelswitch", "lockicon", "unlockicon"
				, "treepanelswitch"
				));
		// 注册控件单击事件
		this.addClickListeners(clickCtrKeys.toArray(new String[clickCtrKeys.size()]));

		// Toolbar and float menu items arrive in itemClick, which handles modelswitch and
		// btn_refresh.
		addItemClickListeners("tbmain", "floatmenuap");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Sets the inherited checkErrorDisplayed flag to true before any model id is read; the
		// returned id is discarded here.
		alertWarn(true);

		// The model field's filter is set before any branch below runs, so all three ways of
		// opening share it.
		setModelFilter();

		// Passing "unlockicon" gives isLock true, so the page starts with lockicon shown,
		// unlockicon hidden and cache_lockLeftTree set to "1".
		lockunlockLeftTree("unlockicon");
		
		// 从消息中心打开时，使用传入的模型
		String pkIdFromMessCenter = getPkIdFromMessCenter();
		// The first "/" segment of the message centre id is taken as the model id, e.g. "123/456"
		// caches model "123".
		if(StringUtils.isNotEmpty(pkIdFromMessCenter)){
			FormShowParameter formParameter = this.getView().getFormShowParameter();
			formParameter.setAppId("bgm");
			
			String[] pkId= pkIdFromMessCenter.split("/");
			String modelId = pkId[0];
			setCache("KEY_MODEL_ID", modelId);
			
			updateModelLables();
			
			// Returning here skips hiding the scheme controls, so they stay visible when opened
			// from the message centre.
			return;
		}
		
		// 从目标数据打开时，不允许切换模型
		 String tarPkId = getPkIdFromTargetData();
		// Opening from target data hides the model switch and takes the model id from the page,
		// then also returns before the scheme controls are hidden.
		if(StringUtils.isNotEmpty(tarPkId)){
			
			this.getView().setVisible(false, "modelswitch");
			
			String modelId = getFromPageModelId();
			setCache("KEY_MODEL_ID", modelId);
					
			updateModelLables();
		
			return;
		}
		
		// 隐藏方案管理相关控件
		getView().setVisible(false, "templatelistpanelap", "btn_schemesaveas", "selectscheme");
				
		updateModelLables();
		
	}

	/**
	 * Builds the model field's filters: every filter from ModelUtil is combined with an OR on the
	 * current model id, so the current model can be chosen even when the base filters would
	 * exclude it.
	 */
	private void setModelFilter() {
		QFilter filter1 = new QFilter("id", "=", getModelId());

		BasedataEdit basedataEdit = (BasedataEdit) getView().getControl("model");
		// 设置过滤条件
		FormShowParameter formParameter = this.getView().getFormShowParameter();
		formParameter.setAppId("bgm");
		List<QFilter> modelFilters = ModelUtil.getModelFilter(getView());
		List<QFilter> filters = new ArrayList(modelFilters.size());
		for (QFilter filter : modelFilters) {
			filter.or(filter1);
			filters.add(filter);
		}

		basedataEdit.setQFilters(filters);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "modelswitch":
			showModelForm();
			break;
		case "btn_refresh":
			// For a target custom report, refresh also resets scheme state: the load flag is
			// cleared, cacheTargetRefresh is set to "1" and the scheme field is blanked before the
			// tree is rebuilt.
			if(isFromTargetCusReport()) {
				// 刷新方案列表
				clearCache("cache_is_init_load_scheme");

				setCache("cacheTargetRefresh", "1");

				getModel().setValue("selectscheme", "");
				getView().updateView("selectscheme");				
			}

			refreshCustomTree();

			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();
		// Routes closed forms by action id: the model lookup and the catalog edit form each have
		// their own handler, and any other id is ignored.
		switch (key) {
		case CALLBACK_MODELCLICK:// 模型
			modelCallBack(evt);
			break;
		case "catalog_close":
			// 处理报表目录返回
			reportCatalogCallBack(evt);
			break;
		default:
			break;
		}
	}

	private void reportCatalogCallBack(ClosedCallBackEvent evt) {
		// The catalog form returns a list of ids; only the first is used, cached as curNodeId
		// before the tree is rebuilt. A null or empty list leaves the tree untouched.
		List<Long> ids = evt.getReturnData() == null ? null : (ArrayList<Long>) evt.getReturnData();
		if (ids != null && ids.size() > 0) {
			Long nodeid = ids.get(0);
			
			setCache("curNodeId", IDUtils.toString(nodeid));
			refreshCustomTree();
		}
	}

	/**
	 * Handles the model lookup result only when it is a row collection with at least one row and
	 * the chosen model differs from the current one. Picking the same model returns before any
	 * cache or tab is touched.
	 */
	private void modelCallBack(ClosedCallBackEvent evt) {
		if (evt.getReturnData() instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			if (returnData.size() > 0) {
				Long model = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
				Long oldModelId = getModelId();
				if (model.equals(oldModelId)) {// 只处理模型改变的情况
					return;

				}

				setModelLabel(returnData.get(0).getName());

				this.getModel().setValue("model", model);
				setCache("KEY_MODEL_ID", model.toString());
				// The three dimension caches are cleared before the refresh below, so nothing
				// computed for the previous model feeds the rebuilt tree.
				clearCache("cache_f7key_dim_map");
				clearCache("cache_dimcontent_visiable");
				clearCache("cache_alldims");

				// 切换模型之后关闭所有已打开的tab页
				closeAllTab();
				
				refreshCustomTree();

				this.saveUserSelectModel(model);

				ReportHelper.setLongNameNumDisVisible(getModelId(), getView());

			}
		}
	}

	/**
	 * Records the user's chosen model; a null id is skipped so nothing is saved for an empty
	 * selection.
	 */
	private void saveUserSelectModel(Long modelId) {
		if (IDUtils.isNull(modelId)) {
			return;
		}

		UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
	}

	/**
	 * Opens a modal, single-select lookup over epm_model, 960 by 580 pixels, preselecting the
	 * current model when one is set. Its filters are the model field's filters from setModelFilter
	 * plus the default model filters, and the noNeedDefaultQFilter flag is set so those are the
	 * filters applied.
	 */
	private void showModelForm() {
		Long modelId = getModelId();
		
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_listf7");
		listShowParameter.setBillFormId("epm_model");
		listShowParameter.setShowApproved(true);
		listShowParameter.setShowUsed(true);
		listShowParameter.setLookUp(true);
		if(IDUtils.isNotEmptyLong(modelId))
			listShowParameter.setSelectedRow(modelId);
		listShowParameter.setMultiSelect(false);
		listShowParameter.setShowTitle(false);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		listShowParameter.getOpenStyle().setInlineStyleCss(css);
		listShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODELCLICK));
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		qFilterList.addAll(ReportQueryHelper.getDefModelFilter(this.getView()));
		if (listShowParameter.getCustomParams() != null) {
			listShowParameter.getCustomParams().put("noNeedDefaultQFilter", "true");
		}
		listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String itemKey = c.getKey();
		switch (itemKey) {
		case "modelswitch":
			showModelForm();
			break;
		// The four expand and collapse cases build the same payload for the custom control: a list
		// holding only the cached root, the selected id, and one flag. With no cached selection
		// the root id is used, e.g. root "100" gives selectId "100". expandAll acts on the whole
		// tree, expandCurr on the selected node.
		case "expand_all": 	// 展开全部节点
		{
			// 树数据
			CustomTreeNode customTreeNode = getCacheTree();
			if (customTreeNode == null) {
				return;
			}

			// 树选中节点
			String cacheCurrentNode = getCacheCurrentNode();

			CustomControl customControl = this.getControl("customcontrolap");

			List<CustomTreeNode> list = new ArrayList(16);
			if (customTreeNode != null) {
				list.add(customTreeNode);
			}

			Map<String, Object> map = new HashMap(16);
			if (StringUtils.isEmpty(cacheCurrentNode) && customTreeNode != null) {
				cacheCurrentNode = customTreeNode.getId();
			}
			map.put("list", list);
			map.put("selectId", cacheCurrentNode);
			map.put("expandAll", "true");

			customControl.setData(map);
			break;
		}
		case "shrink_all": 	// 折叠全部节点
		{
			CustomTreeNode customTreeNode = getCacheTree();
			if (customTreeNode == null) {
				return;
			}
			String cacheCurrentNode = getCacheCurrentNode();

			CustomControl customControl = this.getControl("customcontrolap");

			List<CustomTreeNode> list = new ArrayList(16);
			if (customTreeNode != null) {
				list.add(customTreeNode);
			}

			Map<String, Object> map = new HashMap(16);
			if (StringUtils.isEmpty(cacheCurrentNode) && customTreeNode != null) {
				cacheCurrentNode = customTreeNode.getId();
			}
			map.put("list", list);
			map.put("selectId", cacheCurrentNode);
			map.put("expandAll", "false");

			customControl.setData(map);
			break;
		}
		case "expand_current": 	// 展开当前节点
		{
			CustomTreeNode customTreeNode = getCacheTree();
			if (customTreeNode == null) {
				return;
			}

			String cacheCurrentNode = getCacheCurrentNode();

			CustomControl customControl = this.getControl("customcontrolap");

			List<CustomTreeNode> list = new ArrayList(16);
			if (customTreeNode != null) {
				list.add(customTreeNode);
			}

			Map<String, Object> map = new HashMap(16);
			if (StringUtils.isEmpty(cacheCurrentNode) && customTreeNode != null) {
				cacheCurrentNode = customTreeNode.getId();
			}
			map.put("list", list);
			map.put("selectId", cacheCurrentNode);
			map.put("expandCurr", "true");

			customControl.setData(map);
			break;
		}
		case "shrink_current": 	// 折叠当前节点
		{
			CustomTreeNode customTreeNode = getCacheTree();
			if (customTreeNode == null) {
				return;
			}
			String cacheCurrentNode = getCacheCurrentNode();

			CustomControl customControl = this.getControl("customcontrolap");

			List<CustomTreeNode> list = new ArrayList(16);
			if (customTreeNode != null) {
				list.add(customTreeNode);
			}

			Map<String, Object> map = new HashMap(16);
			if (StringUtils.isEmpty(cacheCurrentNode) && customTreeNode != null) {
				cacheCurrentNode = customTreeNode.getId();
			}
			map.put("list", list);
			map.put("selectId", cacheCurrentNode);
			map.put("expandCurr", "false");

			customControl.setData(map);
			break;
		}
		case "lockicon":
		case "unlockicon":
			lockunlockLeftTree(itemKey);
			break;
		case "btn_up":
		case "btn_down":
			downAndUpMember(itemKey);
			break;
		case "treepanelswitch": // 左侧树面板缩放
			switchShowLeftPanel(false);
			break;
		default:
			break;
		}
	}

	/*** 上移 下移 ***/
	private void downAndUpMember(String key) {
		// 树数据
		CustomTreeNode cacheTree = getCacheTree();
		if (cacheTree == null) {
			return;
		}

		// 当前选中节点
		String cacheCurrentNode = getCacheCurrentNode();
		// A node must be selected; without one there is nothing to move and a tip is shown.
		if (StringUtils.isEmpty(cacheCurrentNode)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择一个分类节点。", "ReportQueryProcess_15", "epm-eb-formplugin", new Object[0]));
			return;
		}

		CustomTreeNode treeNode = cacheTree.getTreeNode(cacheCurrentNode, 10);
		if (treeNode == null) {
			return;
		}

		// 只有分类节点才能移动操作
		if (!isCatalog(treeNode)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin", new Object[0]));
			return;
		}

		String parentId = treeNode.getParentId();
		CustomTreeNode parent = cacheTree.getTreeNode(parentId, 10);
		if (parent == null) {
			return;
		}

		boolean issuccess = false;
		List<CustomTreeNode> children = parent.getChildren();
		// 只在分类节点之间移动，排除报表节点和维度分类节点
		List<CustomTreeNode> collect = children.stream()
				.filter(x -> !x.getCategory().startsWith("report") && !x.getCategory().equals("dim-category"))
				.collect(Collectors.toList());
		if (parent == null || collect.size() == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("该分类节点的父节点只有一个下级节点，不能上移或下移。", "ReportQueryProcess_17", "epm-eb-formplugin", new Object[0]));
			return;
		} else if (collect.size() == 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("该分类节点的父节点只有一个下级节点，不能上移或下移。", "ReportQueryProcess_17", "epm-eb-formplugin", new Object[0]));
			return;
		}
		List<CustomTreeNode> brothers = new ArrayList<>(collect);

		int index = brothers.indexOf(treeNode);

		// The selected node was not found among the filtered siblings, so nothing is swapped.
		if (index < 0) {
			return;
		}

		if ("btn_up".equals(key) && index == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最顶层，不能上移。", "ReportQueryProcess_16", "epm-eb-formplugin", new Object[0]));
			return;
		}

		if ("btn_down".equals(key) && index == brothers.size() - 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("该分类节点已是当前父节点的最下层，不能下移。", "ReportQueryProcess_18", "epm-eb-formplugin", new Object[0]));
			return;
		}

		CustomTreeNode toswap = null;
		if ("btn_up".equals(key)) {
			toswap = brothers.get(index - 1);
		} else {
			toswap = brothers.get(index + 1);
		}

		swapTemplateCatalog(treeNode, toswap);
		issuccess = true;

		// 更新树
		if (issuccess)
			refreshCustomTree();
	}

	/**
	 * Swaps the stored sequence of two catalogs: both rows are loaded, each receives the other's
	 * sequence, and both are saved in one call. Example: current seq 3 and neighbour seq 2 become
	 * 2 and 3. Ids are compared as strings to tell the two rows apart.
	 */
	private void swapTemplateCatalog(CustomTreeNode curReportCataLogTree, CustomTreeNode toswap) {
		List<Long> ids = Lists.newArrayList(IDUtils.toLong(curReportCataLogTree.getId()),
				IDUtils.toLong(toswap.getId()));

		DynamicObject[] objs = (DynamicObject[]) BusinessDataServiceHelper.load(ids.toArray(),
				(IDataEntityType) ORM.create().newDynamicObject("eb_reportcatalog").getDataEntityType());

		for (DynamicObject obj : objs) {
			if (obj.getString("id").equals(curReportCataLogTree.getId())) {
				obj.set("sequence", toswap.getSeq());
			} else {
				obj.set("sequence", curReportCataLogTree.getSeq());
			}
		}

		SaveServiceHelper.save(objs);
	}


	/*** 上移 下移 END ***/

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * Handles events sent by the custom tree control. init builds the tree; addcategory, remove
	 * and edit first stop when the admin-mode check returns true. Report-public nodes and catalogs
	 * whose long number starts with "root.02_sys" require the public_update permission, while
	 * other nodes need the permission named for the action.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();

		if ("init".equals(eventName)) {

			if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
				return;
			}

			refreshCustomTree();
		}

		else if ("addcategory".equals(eventName)) {

			if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
				return;
			}

			CustomTreeNode customTreeNode = getCustomEventNode(e);
			if (customTreeNode == null) {
				return;
			}

			// 公共分类校验公共维护权限
			if (customTreeNode.getCategory().equals("report-public")
					|| (isCatalog(customTreeNode) && StringUtils.isNotEmpty(customTreeNode.getLongnumber())
							&& customTreeNode.getLongnumber().startsWith("root.02_sys"))) {
				this.checkPermission(this.getView(), "public_update");
			} else {
				this.checkPermission(this.getView(), "btn_saveasinterest");
			}

			newReportCatalog(true, customTreeNode);
		}

		else if ("remove".equals(eventName)) {
			CustomTreeNode customTreeNode = getCustomEventNode(e);
			if (customTreeNode == null) {
				return;
			}

			// remove and edit act only when the node's category is empty or does not start with
			// "report", so clicks on report nodes do nothing here.
			if (!StringUtils.isNotEmpty(customTreeNode.getCategory())
					|| !customTreeNode.getCategory().startsWith("report")) {
				if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
					return;
				}

				// 公共分类校验公共维护权限
				if (customTreeNode.getCategory().equals("report-public")
						|| (isCatalog(customTreeNode) && StringUtils.isNotEmpty(customTreeNode.getLongnumber())
								&& customTreeNode.getLongnumber().startsWith("root.02_sys"))) {
					this.checkPermission(this.getView(), "public_update");
				} else {
					this.checkPermission(this.getView(), "remove");
				}

				deleteReportCatalog(customTreeNode);
			}
		}

		else if ("edit".equals(eventName)) {
			CustomTreeNode customEventNode = getCustomEventNode(e);
			if (customEventNode == null) {
				return;
			}

			if (!StringUtils.isNotEmpty(customEventNode.getCategory())
					|| !customEventNode.getCategory().startsWith("report")) {
				if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
					return;
				}

				// 公共分类校验公共维护权限
				if (customEventNode.getCategory().equals("report-public")
						|| (isCatalog(customEventNode) && StringUtils.isNotEmpty(customEventNode.getLongnumber())
								&& customEventNode.getLongnumber().startsWith("root.02_sys"))) {
					this.checkPermission(this.getView(), "public_update");
				} else {
					this.checkPermission(this.getView(), "edit");
				}

				newReportCatalog(false, customEventNode);
			}
		}
	}

	/**
	 * Checks run in order: an id must be present, the root and non-catalog nodes are refused, the
	 * node numbered "share" is kept, and a catalog still holding reports is refused. Only then are
	 * the ids returned by categoryHasReport stored as JSON in the page cache for the confirm
	 * callback to read.
	 */
	private void deleteReportCatalog(CustomTreeNode customTreeNode) {
		if (StringUtils.isEmpty(customTreeNode.getId())) {
			getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (isRootCatalog(customTreeNode.getId())) {
			getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ReportQueryProcess_12", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// 只针对分类节点处理
		if (!isCatalog(customTreeNode)) {
			getView()
					.showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// 不允许删除我的分享节点
		if (customTreeNode.getNumber().equalsIgnoreCase("share")) {
			getView().showTipNotification(ResManager.loadKDString("我的分享节点不能删除。", "ReportQueryProcess_13", "epm-eb-formplugin", new Object[0]));
			return;
		}

		// 若分类下有报表，需将该分类下报表移动到其他分类后删除该分类
		Map<String, Object> map = ReportCustomTreeBuilder.categoryHasReport(customTreeNode, getModelId(),
				UserUtils.getUserId());
		if ((Boolean) map.get("hasReport")) {
			getView().showTipNotification(ResManager.loadKDString("分类下有报表存在，需将该分类下报表移动到其他分类下后删除该分类。", "ReportQueryProcess_102", "epm-eb-formplugin", new Object[0]));
			return;
		}

		setCache("deleCategory", JSONObject.toJSONString((map.get("categoryId"))));

		getView().showConfirm(ResManager.loadKDString("是否确定删除所选分类？", "ReportQueryProcess_103", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("delete_reportcatalog_comfirm", this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent msgBoxEvt) {
		super.confirmCallBack(msgBoxEvt);

		String callBackId = msgBoxEvt.getCallBackId();

		if (callBackId.equals("delete_reportcatalog_comfirm")) {
			delRptCatalogConfirmCallBack(msgBoxEvt);
		}
	}

	/**
	 * Acts only on Yes. The cached JSON is parsed back into a set and every id in it is deleted
	 * from eb_reportcatalog. The cache entry is then cleared, the tree rebuilt and success shown,
	 * even if the set was empty.
	 */
	private void delRptCatalogConfirmCallBack(MessageBoxClosedEvent mbce) {
		if (mbce.getResult().equals(MessageBoxResult.Yes)) {
			// 要删除的分类id
			String cache = getCache("deleCategory");
			if (StringUtils.isEmpty(cache)) {
				return;
			}

			HashSet<Long> needDeleteCategoryId = JSONObject.parseObject(cache, HashSet.class);
			if (needDeleteCategoryId != null && needDeleteCategoryId.size() > 0) {

				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_reportcatalog"),
						needDeleteCategoryId.toArray());
			}

			clearCache("deleCategory");
			refreshCustomTree();
			getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportQueryProcess_28", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Opens the catalog form to add a child or edit the node. A node with no id and no name counts
	 * as the top level and gets id "0"; a node with no id but a name shows a tip. Example: adding
	 * under id "0" passes parent 0 and opens a new record; editing id "42" opens record 42 in edit
	 * mode. The form's close result comes back through "catalog_close".
	 */
	private void newReportCatalog(boolean isAddNew, CustomTreeNode customTreeNode) {
		String nodeId = customTreeNode.getId();
		String treeNodeStr = customTreeNode.getName();
		if (StringUtils.isEmpty(nodeId)) {
			if (!StringUtils.isEmpty(treeNodeStr)) {
				// 非根节点
				getView().showTipNotification(ResManager.loadKDString("请先选择节点。", "ReportQueryProcess_7", "epm-eb-formplugin", new Object[0]));
				return;
			} else {
				nodeId = "0";
			}
		}

		// 只针对分类节点处理
		if (!isCatalog(customTreeNode)) {
			getView()
					.showTipNotification(ResManager.loadKDString("请选取分类节点操作。", "ReportQueryProcess_8", "epm-eb-formplugin", new Object[0]));
			return;
		}

		if (nodeId == null) {
			return;
		}

		Map<String, Object> params = new HashMap<>(16);
		// 查询参数
		params.put("model", getModelId().toString());

		params.put("user", String.valueOf(getUserId()));

		CloseCallBack closeCallBack = new CloseCallBack(this, "catalog_close");
		// The id is parsed as a long here, so a non-numeric id throws NumberFormatException before
		// any form opens.
		long curNodeId = Long.parseLong(nodeId);

		if (isAddNew) {// 增加
			// 我的分享节点不能作为父节点
			if (customTreeNode != null && customTreeNode.getNumber().equalsIgnoreCase("share")) {
				getView().showTipNotification(ResManager.loadKDString("我的分享节点不能作为父节点。", "ReportQueryProcess_9", "epm-eb-formplugin", new Object[0]));
				return;
			}
			params.put("parent", curNodeId);

			showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, 0);
		} else {// 编辑
			if (isRootCatalog(nodeId)) {
				getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ReportQueryProcess_10", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// 我的分享节点不能编辑
			if (customTreeNode != null && customTreeNode.getNumber().equalsIgnoreCase("share")) {
				getView().showTipNotification(ResManager.loadKDString("我的分享节点不能修改。", "ReportQueryProcess_11", "epm-eb-formplugin", new Object[0]));
				return;
			}

			long id = Long.parseLong(nodeId);
			showTemplateCatalogForm("eb_reportcatalog", params, closeCallBack, ShowType.Modal, id);
		}
	}

	/*
	 * 显示模板目录表单
	 */
	private void showTemplateCatalogForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, long id) {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		if (id != 0) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0) {
			param.setCustomParams(params);
		}
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		getView().showForm(param);
	}

	/**
	 * A node is a root when its parent id is empty or "0". Returns false when no tree is cached or
	 * the id is not found in it.
	 */
	public boolean isRootCatalog(String nodeid) {
		CustomTreeNode root = getCacheTree();
		if (root == null) {
			return false;
		}

		CustomTreeNode treenode = root.getTreeNode(nodeid, 10);

		if (treenode != null
				&& (StringUtils.isEmpty(treenode.getParentId()) || treenode.getParentId().equalsIgnoreCase("0"))) {
			return true;
		}

		return false;
	}
	
	/**
	 * Sets the inherited flag and returns the current model id.
	 */
	private Long alertWarn(boolean isAlert) {
		
		this.checkErrorDisplayed = isAlert;
		
		Long modelId = getModelId();
		return modelId;

	}
	
	/**
	 * The clicked key decides the state: "unlockicon" shows lockicon, hides unlockicon and caches
	 * "1"; any other key does the reverse and caches "0".
	 */
	private void lockunlockLeftTree(String key) {
		Boolean isLock = "unlockicon".equalsIgnoreCase(key);
		this.getView().setVisible(isLock, "lockicon");
		this.getView().setVisible(!isLock, "unlockicon");
		setCache("cache_lockLeftTree", isLock ? "1" : "0");
	}
	
	/**
	 * Looks up the model's name by id and shows it as the model label. Nothing changes when no
	 * model id is set or no epm_model row matches.
	 */
	private void updateModelLables() {
		Long modelId = getModelId();

		if (IDUtils.isNotNull(modelId)) {

			DynamicObject query = QueryServiceHelper.queryOne("epm_model", "name", new QFilter[] { new QFilter("id", "=", modelId) });

			if (query != null) {
				// 控件赋值

				String modelname = query.getString("name");
				this.setModelLabel(modelname);
			}
		}
	}



}
