/*
 * Drives the dimension-mapping list page: a left tree of mapping categories for the chosen model,
 * and a bill list showing only the mappings of that model and of the focused category. Tree
 * clicks, search hits and model changes all funnel into refrushBillList, which stores the focused
 * node's parentid and id in the page cache and reloads the list; setFilter then builds the query
 * from the model and focused node. Category add, edit and delete open or confirm against the
 * category form, and their callbacks rebuild the tree and re-click the cached node. Adding a
 * mapping is a two-step form flow that hands the category through the "treeId" cache entry.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.dataintegration.service.DataIntegrationMapService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationQueryService;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeSearchUtil.SearchBtnStatus;
import kd.epm.eb.formplugin.utils.TreeSearchUtil.TreeSearchParam;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * @Description 数据集成插件--维度映射
 */

public class DataIntegrationMapListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener {
	/**
	 * 映射分类树
	 */
	private static final String MAPCATTREE = "mapcattree";
	/**
	 * Close-callback id shared by the add and the edit category forms; closedCallBack answers it
	 * by rebuilding the tree and re-clicking the cached node.
	 */
	public static final String ACTTION_ADD_CAT = "acttion_addCat";
	public static final String ENTRYENTITY = "entryentity";
	public static final String TOOLBARID = "toolbarap";
	public static final String MODELID = "modelid";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The model comes from the user's saved selection first; if none is found the method stops
		// with a tip, so the custom "modelId" below is consulted only when a saved model exists.
		Long modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODELID, false));
		if (IDUtils.isNull(modelId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择体系。", "DataIntegrationMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// A "modelId" passed by the opener overrides the saved selection when it is present.
		Long modelId1 = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
		if (IDUtils.isNotNull(modelId1)) {
			modelId = modelId1;
		}
		this.getModel().setValue(MODELID, modelId);
		this.refreshTree(modelId);
	}

	/**
	 * 刷新左树
	 * 
	 * @param modelId
	 */
	private void refreshTree(Long modelId) {
		// Builds the category tree for the model, opens every branch and clears earlier search
		// state, because cached search hits point at nodes of the old tree.
		TreeNode treeNode = DataIntegrationMapService.getInstance().getMapCatTree(modelId);
		EpmTreeUtils.spreadAllNode(treeNode);
		TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchParam(MAPCATTREE, MAPCATTREE));
		// The serialized tree is cached under the same key as the tree control, which is also the
		// key named in the TreeSearchParam used for searching.
		this.cacheLeftRoot(treeNode);

		TreeView tree = this.getControl(MAPCATTREE);
		tree.deleteAllNodes();
		tree.addNode(treeNode);
		// Focusing the root right away keeps getFocusNode from throwing on the next toolbar or
		// button click.
		tree.focusNode(treeNode);
		tree.setRootVisible(true);

	}

	/**
	 * 将所有含子节点的节点递归设置为展开状态
	 * 
	 * @param leftRoot
	 */
	protected void collapseChild(TreeNode leftRoot) {
		// Despite its name this opens nodes: each node with children is marked open and its
		// children are visited recursively, while leaves are left untouched.
		List<TreeNode> children = leftRoot.getChildren();
		if (children != null && children.size() > 0) {
			leftRoot.setIsOpened(true);
			for (TreeNode child : children) {
				this.collapseChild(child);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_addcat", "btn_editcat", "btn_delcat", "searchbefore", "searchnext");
		// Toolbar clicks are wired only when the view's class is exactly FormView, since equals
		// rejects subclasses.
		if (this.getView().getClass().equals(FormView.class)) {
			this.addItemClickListeners(TOOLBARID);
		}

		TreeView tview = this.getControl(MAPCATTREE);
		tview.addTreeNodeClickListener(this);
		// Two tree listeners are registered: this plugin, which does not override treeNodeClick,
		// and an anonymous one that also refreshes the list, so each node click reloads it for the
		// new focus.
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				refrushBillList();
			}
		});

		BasedataEdit model = this.getControl(MODELID);
		model.addBeforeF7SelectListener(this);

		Search search = this.getControl("searchap");
		search.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				// Only null or empty text gets the tip; the text is lower-cased and trimmed before
				// searching, and the list is then refreshed for whatever node the search focused.
				if (event.getText() != null && !"".equals(event.getText())) {
					TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), getView(), getPageCache(),
							new TreeSearchParam(MAPCATTREE, MAPCATTREE));
					refrushBillList();
				} else {
					getView().showTipNotification(ResManager.loadKDString("输入名称后按回车键。", "DataIntegrationMapListPlugin_1",
							"epm-eb-formplugin", new Object[0]));
				}
			}

		});
	}

	private void cacheLeftRoot(TreeNode rootleft) {
		this.getPageCache().put(MAPCATTREE, SerializationUtils.toJsonString(rootleft));
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// The list always filters by model (0 when none is selected) and adds the category filter
		// only when a node is focused. Example: model 100 with node "2001" focused gives modelid =
		// 100 and mapcat = 2001.
		TreeView treeView = this.getControl(MAPCATTREE);
		String catelogId = treeView.getTreeState().getFocusNodeId();
		QFilter ctIdQf = new QFilter(MODELID, QCP.equals, this.getModelId());
		// Tree node ids are numeric strings here; Long.valueOf would throw on any other text.
		Long catId = StringUtils.isEmpty(catelogId) ? null : Long.valueOf(catelogId);
		if (notEmpty(catId)) {
			ctIdQf.and(new QFilter("mapcat", QCP.equals, catId));
		}

		e.getQFilters().add(ctIdQf);
	}

	/**
	 * 缓存左树选中节点并刷新列表
	 */
	private void refrushBillList() {
		// The focused node's parentid and id are cached so refreshBill, deleteDimensionMap and
		// closedCallBack can later re-click the same node; both entries must be present on the
		// node.
		Map<String, Object> focusNode = this.getFocusNode();
		this.getPageCache().put("parent", focusNode.get("parentid").toString());
		this.getPageCache().put("nodeid", focusNode.get("id").toString());
		BillList billList = this.getControl("billlistap");
		// Selection is cleared before the reload so that rows picked under the previous category
		// do not stay selected.
		billList.clearSelection();
		billList.refresh();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case "btn_addcat":
			showAddCatForm();
			break;
		case "btn_editcat":
			showEditcatForm();
			break;
		case "btn_delcat":
			showDelcatForm();
			break;
		// searchbefore and searchnext move backwards or forwards through the hits stored by the
		// last tree search.
		case "searchbefore":
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchParam(MAPCATTREE, MAPCATTREE, SearchBtnStatus.LEFT));
			break;
		case "searchnext":
			TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
					new TreeSearchParam(MAPCATTREE, MAPCATTREE, SearchBtnStatus.RIGHT));
			break;
		default:
			break;
		}
	}

	/**
	 * 删除树形分类节点
	 */
	private void showDelcatForm() {
		// Deletion only asks for confirmation here; the row is removed in confirmCallBack under
		// "delete_comfirm", after the root, child-category and mapping checks below all pass.
		Map<String, Object> focusNode = this.getFocusNode();
		Long id = Long.valueOf(focusNode.get("id").toString());
		// The root is recognised by id 0 together with the localized root caption; a node with id
		// 0 but other text is not blocked here.
		if (id == 0
				&& ResManager.loadKDString("维度映射分类", "DataIntegrationMapListPlugin_2", "epm-eb-formplugin", new Object[0])
						.equals(focusNode.get("text"))) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点不允许删除。", "DataIntegrationMapListPlugin_3",
					"epm-eb-formplugin", new Object[0]));
			return;
		}
		QFBuilder mapcatQuery = new QFBuilder();
		mapcatQuery.add("parentid", "=", id);
		// A category that still has child categories is refused, so only leaves can be deleted.
		boolean existsParent = QueryServiceHelper.exists("eb_integration_mapcat", mapcatQuery.toArrays());
		if (existsParent) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请删除叶子节点。", "DataIntegrationMapListPlugin_4", "epm-eb-formplugin", new Object[0]));
			return;
		}
		QFBuilder mapQuery = new QFBuilder();
		mapQuery.add("mapcat", "=", id);
		// A leaf that still holds mappings is refused as well.
		boolean exists = QueryServiceHelper.exists("eb_integration_map", mapQuery.toArrays());
		if (exists) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请删除节点下的数据。", "DataIntegrationMapListPlugin_5", "epm-eb-formplugin", new Object[0]));
			return;
		}

		this.getView().showConfirm(
				ResManager.loadKDString("确定删除映射方案分类？", "DataIntegrationMapListPlugin_6", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));

	}

	/**
	 * 修改树形分类节点
	 */
	private void showEditcatForm() {
		Map<String, Object> focusNode = this.getFocusNode();
		Object id = focusNode.get("id");
		// Here the id is compared as the string "0", because tree state holds ids as strings.
		if ("0".equals(id)
				&& ResManager.loadKDString("维度映射分类", "DataIntegrationMapListPlugin_2", "epm-eb-formplugin", new Object[0])
						.equals(focusNode.get("text"))) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点不允许修改。", "DataIntegrationMapListPlugin_7",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
		BaseShowParameter fsp = new BaseShowParameter();
		// Edit mode loads the focused category by its id; "parentid" carries the node's own id,
		// and "sign" marks the form as an edit.
		fsp.setPkId(id);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("eb_integration_mapcat");
		fsp.setStatus(OperationStatus.EDIT);
		fsp.setCustomParam(MODELID, model.getLong("id"));
		fsp.setCustomParam("parentid", id.toString());
		fsp.setCustomParam("sign", "1");// 修改标记
		fsp.setCloseCallBack(new CloseCallBack(this, ACTTION_ADD_CAT));
		this.getView().showForm(fsp);
	}

	/**
	 * 点击工具条事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Closing returns before getFocusNode is called, so the page can close with no node
		// focused; every other item key needs a focused node or an exception is raised.
		if ("btn_close".equals(key)) {
			return;
		}
		Map<String, Object> focusNode = this.getFocusNode();
		switch (key) {
		case "btn_add":
			// 维度映射新增
			openAddDimenMap(focusNode);
			break;
		case "btn_refresh":
			// 刷新列表
			refreshBill();
			break;
		// Mappings that any integration scheme still references are reported by name and deletion
		// stops; only when none is referenced does the "del_data" confirmation appear.
		case "btn_delete":// 删除维度映射
			BillList control = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = control.getSelectedRows();
			if (selectedRows != null && selectedRows.size() > 0) {
				Map<Long, String> idNameMap = new HashMap<>(selectedRows.size());
				// Primary keys of this list are cast to Long; the id-to-name lookup keeps only
				// mappings that still exist.
				List<Long> ids = selectedRows.stream()
						.map(x -> (Long) x.getPrimaryKeyValue())
						.collect(Collectors.toList());
				DynamicObjectCollection query = QueryServiceHelper.query("eb_integration_map", "id,name",
						new QFilter("id", "in", ids).toArray());
				for (DynamicObject _row : query) {
					idNameMap.put(_row.getLong("id"), _row.getString("name"));
				}

				// The result maps each referenced mapping id to the ids of the schemes using it;
				// an empty map means nothing blocks deletion.
				Map<Long, Set<Long>> dimMappingRelInterScheme = DataIntegrationQueryService.getInstance().getDimMappingRelInterScheme(this.getModelId(), idNameMap.keySet());
				if (!dimMappingRelInterScheme.isEmpty()) {
					Set<Long> integrationSchemeIds = new HashSet<>(16);
					dimMappingRelInterScheme.values().forEach(integrationSchemeIds::addAll);
					Map<Long, String> schemeIdNameMap = new HashMap<>(16);
					List<String> mapList = new LinkedList<>();
					QueryServiceHelper.query("eb_integration", "id,name", new QFilter("id","in", integrationSchemeIds).toArray())
							.forEach(obj -> schemeIdNameMap.put(obj.getLong("id"), obj.getString("name")));
					// One message per referenced mapping. Example: mapping "M1" used by schemes 5
					// and 7 named S5 and S7 reads "(M1) … (S5,S7)", and all messages are then
					// joined with commas.
					dimMappingRelInterScheme.forEach((mapId, schemeIds) -> mapList.add(ResManager.loadResFormat("数据集成成员映射方案(%1)被数据采集或者输出方案(%2)引用",
							"MbgDataIntegrationMapDeleteValidator_0",
							"epm-eb-formplugin",
							new Object[]{idNameMap.get(mapId), schemeIds.stream().map(schemeIdNameMap::get).collect(Collectors.joining(","))})));
					this.getView().showTipNotification(StringUtils.join(mapList,','));
					return;
				}
				this.getView().showConfirm(ResManager.loadKDString("确认删除?", "DataIntegrationMapListPlugin_8", "epm-eb-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("del_data", this));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的方案。", "DataIntegrationMapListPlugin_9",
						"epm-eb-formplugin", new Object[0]));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Any answer other than Yes cancels both pending deletions.
		if (MessageBoxResult.Yes != event.getResult()) {
			return;
		}
		String callBackId = event.getCallBackId();
		if ("del_data".equals(callBackId)) {
			// 删除维度映射
			this.deleteDimensionMap();
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataSetListPlugin_6", "epm-eb-formplugin", new Object[0]));
		} else if ("delete_comfirm".equals(callBackId)) {
			// The category delete is limited to the current model and the focused node's id;
			// refreshTree then rebuilds the tree and refocuses the root.
			Map<String, Object> focusNode = this.getFocusNode();
			Object id = focusNode.get("id");
			QFilter ctIdQf = new QFilter(MODELID, QCP.equals, this.getModelId());
			ctIdQf.and(new QFilter("id", "in", Long.valueOf(id.toString())));
			DeleteServiceHelper.delete("eb_integration_mapcat", ctIdQf.toArray());
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataSetListPlugin_6", "epm-eb-formplugin", new Object[0]));
			this.refreshTree(this.getModelId());
		}
	}

	/**
	 * 删除维度映射数据，并且重新选中上次选中的节点
	 */
	private void deleteDimensionMap() {
		// Deletes the selected mappings, but the filter also requires the current model and, when
		// a node is focused, that category, so only rows matching all three are removed.
		TreeView treeView = this.getControl(MAPCATTREE);
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		QFilter ctIdQf = new QFilter(MODELID, QCP.equals, this.getModelId());
		Long capId = Convert.toLong(focusNodeId);
		if (notEmpty(capId)) {
			ctIdQf.and(new QFilter("mapcat", QCP.equals, capId));
		}
		ctIdQf.and(new QFilter("id", "in", primaryKeyValues));
		DeleteServiceHelper.delete("eb_integration_map", ctIdQf.toArray());

		// The member-reference records for the same mapping ids are removed through the budget
		// service, using the integration-mapping resource type.
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[] { MemberQuoteResourceEnum.Integration_Mapping.getType(), IDUtils.toLongs(primaryKeyValues) });

		this.writeLog("delete",
				new MultiLangEnumBridge("删除", "AbstractMultiReportPlugin_60", "epm-eb-budget"),
				new MultiLangEnumBridge("数据集成成员映删除成功", "AbstractMultiReportPlugin_151", "epm-eb-budget"));
		// Re-clicks the node cached by the last list refresh, then reloads the list for it.
		treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
		refrushBillList();
	}

	/*
	 * 刷新列表
	 */
	private void refreshBill() {
		TreeView treeView = this.getControl(MAPCATTREE);
		// Uses the parent and node ids cached by the previous refrushBillList, which then
		// re-caches from the current focus.
		treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
		refrushBillList();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (MODELID.equals(key)) {
			DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
			// Clearing the model yields 0, which is saved as the user's choice and used to rebuild
			// the tree.
			Long modelId = model != null ? model.getLong("id") : 0L;
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			this.refreshTree(modelId);
			this.refreshBill();
		}
	}

	/**
	 * 维度映射新增
	 * 
	 * @param focusNode
	 */
	private void openAddDimenMap(Map<String, Object> focusNode) {
		// The root category cannot hold mappings, so adding is refused when the root is focused.
		if (focusNode.get("id").equals("0") && focusNode.get("text").equals(ResManager.loadKDString("维度映射分类",
				"DataIntegrationMapListPlugin_2", "epm-eb-formplugin", new Object[0]))) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点不允许新增维度映射。", "DataIntegrationMapListPlugin_10",
					"epm-eb-formplugin", new Object[0]));
		} else {
			Long modelid = this.getModelId();
			if (IDUtils.isNull(modelid)) {
				// A missing model is raised as a business exception here, not shown as a tip.
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "DataIntegrationMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
			}
			TreeView treeView = this.getControl(MAPCATTREE);
			String catelogId = treeView.getTreeState().getFocusNodeId();
			if (StringUtils.isEmpty(catelogId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条维度映射分类。", "DataIntegrationMapListPlugin_11", "epm-eb-formplugin", new Object[0]));
				return;
			}
			// The category id is cached under "treeId" so that openMemberMapEditForm can read it
			// when the "dimenMap" callback arrives; it must be set before that callback.
			this.getPageCache().put("treeId", focusNode.get("id").toString());
			EASDataIntegrationUtil.openMemberMapBaseForm(this.getView(), this, null, focusNode.get("id").toString(), modelid,
					BaseFormLockType.NOT);
		}
	}

	/**
	 * 树形界面新增方法
	 */
	private void showAddCatForm() {
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODELID);
				
		// A model id below 1 counts as no model selected.
		if (model == null || model.getLong("id") < 1) {
			throw new KDBizException(
					ResManager.loadKDString("请选择体系。", "DataIntegrationMapListPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
		Map<String, Object> focusNode = this.getFocusNode();
		String parentId = (String) focusNode.get("id");
		QFBuilder builder = new QFBuilder();
		builder.add(MODELID, "=", this.getModelId());
		builder.add("mapcat", QCP.equals, Long.valueOf(parentId));
		// A category that already holds mappings cannot get child categories, which keeps mappings
		// on leaf categories only.
		boolean existData = QueryServiceHelper.exists("eb_integration_map", builder.toArrays());
		if (existData) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据节点下不允许新增分类。", "DataIntegrationMapListPlugin_13",
					"epm-eb-formplugin", new Object[0]));
			return;
		}

		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("eb_integration_mapcat");
		fsp.setStatus(OperationStatus.ADDNEW);
		fsp.setCustomParam(MODELID, model.getLong("id"));
		// The focused node becomes the parent of the new category.
		fsp.setCustomParam("parentid", parentId);
		fsp.setCloseCallBack(new CloseCallBack(this, ACTTION_ADD_CAT));
		this.getView().showForm(fsp);
	}

	/**
	 * 获取左边树形选中的节点
	 * 
	 * @return
	 */
	public Map<String, Object> getFocusNode() {
		TreeView treeView = this.getControl(MAPCATTREE);
		// Every action that needs a category passes through here and is stopped with an exception
		// when no node is focused.
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		if (focusNode == null) {
			throw new KDBizException(
					ResManager.loadKDString("请选择映射分类。", "DataIntegrationMapListPlugin_14", "epm-eb-formplugin", new Object[0]));
		} else {
			return focusNode;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// "dimenMap" returns serialized base info from the first mapping form, the category action
		// id rebuilds the tree, and "dimenMapNew" only reloads the list after the mapping editor
		// closes.
		if ("dimenMap".equals(actionId)) {
			this.openMemberMapEditForm(e.getReturnData());
		} else if (ACTTION_ADD_CAT.equals(actionId)) {
			this.refreshTree(this.getModelId());
			TreeView treeView = this.getControl(MAPCATTREE);
			treeView.treeNodeClick(this.getPageCache().get("parent"), this.getPageCache().get("nodeid"));
			refrushBillList();
		} else if ("dimenMapNew".equals(actionId)) {
			this.refrushBillList();
		}
	}

	public void openMemberMapEditForm(Object backData) {
		// An empty return value means the first form was cancelled, so nothing is opened.
		if (isEmpty(backData)) {
			return;
		}
		DataIntegrationDimMapBaseInfo mapBaseInfo = (DataIntegrationDimMapBaseInfo) ObjectSerialUtil
				.deSerializedBytes((String) backData);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_integration_map");
		formShowParameter.setShowTitle(Boolean.TRUE);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		mapBaseInfo.setModelId(this.getModelId());
		// Reads the "treeId" cached by openAddDimenMap; if that entry is missing, Long.valueOf
		// fails.
		Long mapCatId = Long.valueOf(this.getPageCache().get("treeId"));
		mapBaseInfo.setMapCatId(mapCatId);
		formShowParameter.setCustomParam("MapCatBaseInfo", ObjectSerialUtil.toByteSerialized(mapBaseInfo));
		// The editor opens in a main tab, and closing it triggers the "dimenMapNew" branch of
		// closedCallBack, which reloads the list.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "dimenMapNew"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public Long getModelId() {
		// Returns 0 when no model is selected; callers use that 0 in query filters and in checks.
		DynamicObject model = (DynamicObject) this.getModel().getValue("modelid");
		if (model != null) {
			return model.getLong("id");
		} else {
			return 0L;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// Only the model F7 is filtered: the model filter is applied to the lookup, and its
		// selected rows are set through NewF7Utils.
		if (key.equals(MODELID)) {
			PluginUtils.setModelFilter(e, this.getView());
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			//处理体系过滤项
			NewF7Utils.dealSelectRows(showParameter, e);
		}
	}

}
