/*
 * Form plugin for an approval type that maintains its central-merge relations. Whether the
 * relation tab is visible follows the central-split checkbox and the selected business model. The
 * tab shows a tree built from the enabled central relation range of that business model. The tree
 * is stored as JSON in the page cache and is reused by the select, clear, expand and collapse
 * buttons. The add button turns the checked leaf nodes into entry rows, and the remove button
 * deletes the selected rows. Both record a "hasChanged" flag in the cache, and the label of
 * checked leaves is kept current through the tree check listener.
 */
package kd.epm.eb.formplugin.approveType;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

public class ApprovalTypeCentralPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {

	// 控制显示的属性
	private static final String CB_CENTRAL_SPLIT = "cb_centralsplit";
	private static final String TAB_CENTRAL_RELATION = "tab_centralrelation";
	private static final String TREE_VIEW = "treeview_centralorg";

	// 按钮控件
	private static final String BTN_ADD = "btn_add1";
	private static final String BTN_REMOVE = "btn_remove1";
	// 树形按钮控件
	private static final String BTN_SELECT_ALL = "select_all_temp1";
	private static final String BTN_CLEAR_ALL = "clear_all_temp1";
	private static final String BTN_EXPAND = "expand_all_temp1";
	private static final String BTN_COLLAPSE = "shrink_all_temp1";

	private static final String ENTRY_ENTITY = "entryentity_relation";
	/**
	 * This holds the same string as TREE_VIEW, so getCacheTree reads the page-cache key that
	 * setTreeCache writes.
	 */
	private static final String TREE_NODE_CACHE = "treeview_centralorg";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_ADD, BTN_REMOVE, BTN_SELECT_ALL, BTN_CLEAR_ALL, BTN_EXPAND, BTN_COLLAPSE);
		TreeView customTree = this.getControl(TREE_VIEW);
		// Registers this plugin so that treeNodeCheck recounts the selected leaves each time a
		// node is checked or unchecked.
		customTree.addTreeNodeCheckListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long pkId = getPkId();
		Long modelId = (Long) this.getValue("model", "id");
		Long bizModelId = (Long) this.getValue("bizmodel", "id");
		// With no pk id the record is new. Only tab visibility is set and nothing is loaded.
		// Budget models also lose the central relation tab.
		if (IDUtils.isNull(pkId)) {
			if (IDUtils.isNull(bizModelId)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "tabap1" });
			}
			// 预算模型上，隐藏页签
			if (ModelUtil.isBGModel(modelId)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { TAB_CENTRAL_RELATION });
			}
			return;
		}
		// 初始化树节点
		DynamicObject approveType = BusinessDataServiceHelper.loadSingle(pkId, "eb_approvaltypeentity");
		this.getModel().setValue(CB_CENTRAL_SPLIT, approveType.getBoolean("centralsplit"));

		Boolean isOn = (Boolean) this.getValue(CB_CENTRAL_SPLIT, null);
		if (IDUtils.isNull(bizModelId)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "tabap1" });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { "tabap1" });
			if (isOn) {
				this.getView().setVisible(Boolean.TRUE, new String[] { TAB_CENTRAL_RELATION });
				// The tree is built only when a business model is set and central split is on.
				// Otherwise the label counts are left untouched.
				this.initTree(bizModelId);
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { TAB_CENTRAL_RELATION });
			}
		}

		// 初始化分录数据
		DynamicObjectCollection centralRelationColl = approveType.getDynamicObjectCollection(ENTRY_ENTITY);
		if (CollectionUtils.isEmpty(centralRelationColl)) {
			return;
		}
		Set<Long> centralSchemaIds = new HashSet<>(centralRelationColl.size());
		for (DynamicObject centralRelation : centralRelationColl) {
			Long centralSchemaId = centralRelation.getLong("centralschema.id");
			centralSchemaIds.add(centralSchemaId);
		}
		// Central organization names are looked up in one batch for all stored schemas, so each
		// row below reads its name from the map instead of querying.
		Map<Long, String> centralOrgMap = ApproveTypeUtils.getInstance().getCentralOrgMap(modelId, centralSchemaIds);
		// 重新填充新数据
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, centralRelationColl.size());
		for (int i = 0; i < centralRelationColl.size(); i++) {
			DynamicObject selectedRow = centralRelationColl.get(i);
			Long schemaId = selectedRow.getLong("centralschema.id");
			boolean isValid = selectedRow.getBoolean("validstatus");
			this.getModel().setValue("budgetorg", selectedRow.getLong("budgetorg.id"), i);
			this.getModel().setValue("centralschema", schemaId, i);
			this.getModel().setValue("centralorg", centralOrgMap.get(schemaId), i);
			this.getModel().setValue("validstatus", isValid ? "1" : "0", i);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();

		// 界面设置：中央合并
		if (CB_CENTRAL_SPLIT.equals(keyName)) {
			Boolean isOn = (Boolean) this.getValue(CB_CENTRAL_SPLIT, null);
			if (isOn) {
				// 开启中央合并 情况，中央合并页签显示
				this.getView().setVisible(Boolean.TRUE, new String[] { TAB_CENTRAL_RELATION });
				Long bizModelId = (Long) this.getValue("bizmodel", "id");
				if (IDUtils.isNotNull(bizModelId)) {
					this.getView().setVisible(Boolean.TRUE, new String[] { "tabap1" });
					// Switches to the relation tab so that the tree loaded below is visible right
					// away.
					Tab tab = this.getControl("tabap1");
					tab.activeTab(TAB_CENTRAL_RELATION);
					// 加载中央合并的树节点
					this.initTree(bizModelId);

				} else {
					this.getView().setVisible(Boolean.FALSE, new String[] { "tabap1" });
				}
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { TAB_CENTRAL_RELATION });
			}
		} // 切换业务模型变化时
		else if ("bizmodel".equals(keyName)) {
			Long bizModelId = (Long) this.getValue("bizmodel", "id");
			if (IDUtils.isNull(bizModelId)) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "tabap1" });
				return;
			}
			this.getView().setVisible(Boolean.TRUE, new String[] { "tabap1" });
			Boolean isOn = (Boolean) this.getValue(CB_CENTRAL_SPLIT, null);
			if (isOn) {
				this.getView().setVisible(Boolean.TRUE, new String[] { TAB_CENTRAL_RELATION });

				// 切换到其他业务模型，取消所有已选项
				this.unselectAllNodes();
				getPageCache().remove(TREE_VIEW);
				this.getModel().deleteEntryData(ENTRY_ENTITY);

				// 重新加载树
				this.initTree(bizModelId);

			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { TAB_CENTRAL_RELATION });
				// Dropping the cached tree here means that turning central split back on later
				// rebuilds the tree for the current business model.
				getPageCache().remove(TREE_VIEW);
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_ADD.equals(key)) {
			this.addCentralSchema();
		} // 移除
		else if (BTN_REMOVE.equals(key)) {
			EntryGrid entrygrid = this.getView().getControl(ENTRY_ENTITY);
			int[] selectRows = entrygrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择要移除的记录。", "ApprovalTypeRelationPlugin_2",
								"epm-eb-formplugin", new Object[0]));
				return;
			}
			// Removing rows marks the form as changed. The length check below always holds at this
			// point, because an empty selection returned above.
			this.getModel().deleteEntryRows(ENTRY_ENTITY, selectRows);
			if (selectRows.length != 0) {
				this.setChanged(true);
			}
		} else if (BTN_SELECT_ALL.equals(key)) {
			this.selectAllNodes();
		} else if (BTN_CLEAR_ALL.equals(key)) {
			this.unselectAllNodes();
		} else if (BTN_EXPAND.equals(key)) {
			// Expand and collapse walk the cached tree, not the control, so they do nothing when
			// no tree has been cached yet.
			TreeNode root = this.getCacheTree();
			this.expandOrCollapseNodes(root, true);
		} else if (BTN_COLLAPSE.equals(key)) {
			TreeNode root = this.getCacheTree();
			this.expandOrCollapseNodes(root, false);
		}
	}

	/**
	 * 功能描述：获取中央合并分录行中已选中的集合
	 */
	private List<Long> getCentralSchemaIds() {
		// Returns the central schema id of every current entry row, in row order. addCentralSchema
		// uses it to avoid adding a schema twice.
		DynamicObjectCollection rightColl = this.getModel().getEntryEntity(ENTRY_ENTITY);
		List<Long> centralSchemaIds = new ArrayList<>(rightColl.size());
		for (DynamicObject rightData : rightColl) {
			Long schemaId = rightData.getLong("centralschema.id");
			centralSchemaIds.add(schemaId);
		}
		return centralSchemaIds;
	}

	private void initTree(Long bizModelId) {
		// A cached tree is reused as it is. The range query runs only when the cache is empty,
		// which is after a business model change or on first load.
		TreeNode root = getCacheTree();
		if (root == null) {
			root = new TreeNode();
			root.setId("0"); // 根节点id
			root.setParentid(""); // 根节点无父节点
			root.setText(ResManager.loadKDString("全部", "CentralRelationSettingPlugin_32",
					"epm-eb-formplugin", new Object[0]));

			// 查询中央合并方案
			QFilter qFilter = new QFilter("bizmodel", "=", bizModelId);
			qFilter.and(new QFilter("status", "=", true));
			DynamicObject rangeObj = BusinessDataServiceHelper.loadSingleFromCache("eb_centralrelrange",
					qFilter.toArray());
			if (rangeObj != null) {
				TreeNode centralTreeNode = CentralRelationService.getInstance().buildTreeNode(rangeObj, false, true, false);
				if (centralTreeNode != null) {
					root.addChild(centralTreeNode);
				}
			}
			setTreeCache(root);
		}
		TreeView tree = (TreeView) this.getView().getControl(TREE_VIEW);
		tree.addNode(root);
		tree.updateNode(root);
		tree.expand(root.getId());

		List<TreeNode> treeNodeList = root.getChildren();
		Label label = this.getControl("label_org_all");
		if (CollectionUtils.isEmpty(treeNodeList)) {
			label.setText("0");
			return;
		}
		// 中央合并方案不会有并列，这里就取第一个树节点
		Map<String, String> data = (Map<String, String>) treeNodeList.get(0).getData();
		String totalCounts = data.get("leafCounts");
		label.setText(totalCounts);
	}

	private void setTreeCache(TreeNode root) {
		getPageCache().put(TREE_VIEW, SerializationUtils.toJsonString(root));
	}

	private TreeNode getCacheTree() {
		String treeNodeCache = getPageCache().get(TREE_NODE_CACHE);
		if (StringUtils.isEmpty(treeNodeCache)) {
			return null;
		}
		return SerializationUtils.fromJsonString(treeNodeCache, TreeNode.class);
	}

	private void selectAllNodes() {
		TreeNode treeNode = getCacheTree();
		if (treeNode == null) {
			return;
		}
		TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
		// Only the root and its direct children are checked explicitly. The selected label is set
		// to the first child's "leafCounts", so it agrees with initTree's total.
		treeView.checkNode(treeNode);
		List<TreeNode> treeNodes = treeNode.getChildren();
		if (CollectionUtils.isNotEmpty(treeNodes)) {
			treeView.checkNodes(treeNodes);
			// 中央合并方案不会有并列，这里就取第一个树节点
			Map<String, String> data = (Map<String, String>) treeNodes.get(0).getData();
			String totalCounts = data.get("leafCounts");
			Label label = this.getControl("label_org_selected");
			label.setText(totalCounts);
		}

	}

	private void unselectAllNodes() {
		TreeNode treeNode = getCacheTree();
		if (treeNode == null) {
			return;
		}
		TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
		// Unchecks the root and its direct children by id and resets the selected label to "0".
		// Nothing happens when no tree is cached.
		treeView.uncheckNode(treeNode.getId());
		List<TreeNode> treeNodes = treeNode.getChildren();
		if (CollectionUtils.isNotEmpty(treeNodes)) {
			List<String> nodeIds = treeNodes.stream().map(child -> child.getId()).collect(Collectors.toList());
			treeView.uncheckNodes(nodeIds);
			Label label = this.getControl("label_org_selected");
			label.setText("0");
		}
	}

	/**
	 * Depth-first recursion over the deserialized tree that expands or collapses every node by id,
	 * starting from the given node.
	 */
	private void expandOrCollapseNodes(TreeNode treeNode, boolean isExpand) {
		if (treeNode == null) {
			return;
		}
		TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
		if (isExpand) {
			treeView.expand(treeNode.getId());
		} else {
			treeView.collapse(treeNode.getId());
		}
		List<TreeNode> children = treeNode.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (TreeNode child : children) {
				expandOrCollapseNodes(child, isExpand);
			}
		}
	}

	public Long getPkId() {
		// The id cached under "pkId" takes priority. The form's "pkId" custom parameter is the
		// fallback, and the result is converted with ConvertUtils.toLong.
		Object pkId = this.getCache("pkId", String.class);
		if (pkId == null) {
			pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
		}
		return ConvertUtils.toLong(pkId);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
		TreeView treeView = (TreeView) treeNodeCheckEvent.getSource();
		int count = 0;
		// Counts only checked nodes that are not parents. For example, with the root, one schema
		// node and three leaves checked, the label shows 3.
		List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
		for (Map<String, Object> checkedNode : checkedNodes) {
			Object isParent = checkedNode.get("isParent");
			// 只计算叶子节点
			if (Convert.toBool(isParent)) {
				continue;
			}
			count++;
		}
		Label label = this.getControl("label_org_selected");
		label.setText(String.valueOf(count));
	}

	// 点击“添加”按钮
	private void addCentralSchema() {
		TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
		List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
		// Nothing is added when no node is checked or when no tree is cached.
		if (CollectionUtils.isEmpty(checkedNodes)) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择要添加的记录。", "ApprovalTypeRelationPlugin_1",
							"epm-eb-formplugin", new Object[0]));
			return;
		}
		TreeNode cacheTree = this.getCacheTree();
		if (cacheTree == null) {
			return;
		}
		List<String> selectNodeIds = new ArrayList<>(checkedNodes.size());
		Set<Long> centralSchemaIds = new HashSet<>(checkedNodes.size());
		for (Map<String, Object> checkedNode : checkedNodes) {
			String parentId = (String) checkedNode.get("parentid");
			// 过滤出是合并方案节点的数据
			if (StringUtils.isEmpty(parentId)) {
				continue;
			}
			// 树节点非叶子节点，不添加
			Object isParent = checkedNode.get("isParent");
			if (Convert.toBool(isParent)) {
				continue;
			}
			// id的组成：预算单位+方案ID
			String selectNodeId = (String) checkedNode.get("id");
			selectNodeIds.add(selectNodeId);
			// A leaf id has the form "budgetOrgId_schemaId". For example, "1001_2002" gives budget
			// org 1001 and schema 2002.
			Long centralSchemaId = Long.valueOf(selectNodeId.split("_")[1]);
			centralSchemaIds.add(centralSchemaId);
		}
		Long modelId = (Long) this.getValue("model", "id");
		Map<Long, String> centralOrgMap = ApproveTypeUtils.getInstance().getCentralOrgMap(modelId, centralSchemaIds);
		// 当前已有的关联关系
		List<Long> rightSchemaIds = this.getCentralSchemaIds();
		boolean isChanged = false;
		for (int i = 0; i < selectNodeIds.size(); i++) {
			String selectNodeId = selectNodeIds.get(i);
			Long budgetOrgId = Long.valueOf(selectNodeId.split("_")[0]);
			Long schemaId = Long.valueOf(selectNodeId.split("_")[1]);
			// A schema that already has an entry row is not added again. Each new row gets its
			// budget org, its schema and the central organization name from the batch lookup.
			if (!rightSchemaIds.contains(schemaId)) {
				int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
				this.getModel().setValue("budgetorg", budgetOrgId, row);
				this.getModel().setValue("centralschema", schemaId, row);
				this.getModel().setValue("centralorg", centralOrgMap.get(schemaId), row);
				isChanged = true;
			}
		}
		// 清除树的已选项
		treeView.uncheckNodes(selectNodeIds);
		// 将 数量的label 重新设置为0
		Label label = this.getControl("label_org_selected");
		label.setText("0");
		if (isChanged) {
			this.setChanged(true);
		}
	}

	/**
	 * The flag is stored in the form cache under "hasChanged".
	 */
	private void setChanged(Boolean changed) {
		// 将是否改变标识缓存
		this.putCache("hasChanged", changed);

	}
}
