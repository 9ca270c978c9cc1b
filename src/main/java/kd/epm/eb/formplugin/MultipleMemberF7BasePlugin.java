/*
 * Drives a member selection form where a tree on the left lists the members of one dimension and
 * buttons copy chosen members into an entry grid on the right, which is returned to the parent
 * view on confirm. afterCreateNewData resolves the dimension from the show parameters and the
 * parent page cache, then fills the dimension combo, builds the tree and binds the range combo.
 * The radio value decides whether the tree holds preset members, defined property values or a
 * common member list. Between requests, state lives only in the page cache: model and dimension
 * ids, the member list, the serialized tree root, the permission map, and the search hit list with
 * its focus index. setCurrentTabPage must run before any grid work, because every entry and field
 * key depends on the current tab.
 */
package kd.epm.eb.formplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CreateCommonFieldUtil;
import kd.epm.eb.business.utils.EPMTreeUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.PermEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.FormUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.dimension.MemberTreeF7CustomParam;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 *
 * Description: 多维度选择成员基础类
 *
 */

public class MultipleMemberF7BasePlugin extends AbstractFormPlugin implements MemberTreeF7CustomParam {
	
	/**
	 * Control keys shared with subclasses: the dimension combo, member tree, selected list, radio
	 * and range combo.
	 */
	public static final String menberF7View_comID = "dimensioncombo";
	public static final String ROOTID = "rootid";
	public static final String menberF7View_treeID = "membertreeap";
	public static final String SELECTEDLIST = "f7selectedlistap";
	public static final String MEMBERLIST = "memberlist";
	public static final String choose_redioID = "radio";
	public static final String MEMRANGDECOMBO="memrangdecombo";
	public static final String propertyvalueEntityId = "bcm_definedpropertyvalue";
	/**
	 * Page cache keys: permMap holds the JSON permission map built by initTree, ROWLIST the JSON
	 * array of search hits, FOCUS the serialized index of the highlighted hit, and TREEROOT the
	 * JSON of the whole member tree.
	 */
	protected static final String permMapCacheId = "permMap";
	protected static final String ROWLIST = "rowlist";
	protected static final String FOCUS = "focus";
	protected static final String TREEROOT = "treeroot";
	// 搜索命中节点的高亮颜色
	private static final String COLOR = "#fc8055";

	/**
	 * Depth limit passed to TreeNode.getTreeNode when clearColor looks a node up by id; the other
	 * lookups in this class pass 10.
	 */
	private static final int MAXTREELEVEL = 20;
	/**
	 * Mutable list of six system dimension numbers, exposed to subclasses.
	 */
	protected static final List<String> permDimList = new ArrayList<>(Arrays.asList(
			"Entity", "Account",
			"Version", "AuditTrail",
			"ChangeType", "DataType"));
	
	/**
	 * Entry and field keys of the grid on the current tab page. They are null until
	 * setCurrentTabPage sets them to the keys ending in 1 or 2, so every method that touches the
	 * grid depends on that call being made first in the same event handler.
	 */
	protected String entryentity;
	protected String mnum;
	protected String mname;
	protected String mid;
	protected String filltypevalue;
	protected String pid;
	
	/**
	 * Reused by getDimensionComData, which clears and refills it, so each call returns the same
	 * list instance.
	 */
	private List<String[]> listDimension;
	
	@Override
	public void initialize() {
		super.initialize();
		
	}
	
	/**
	 * Resolves the target dimension, caches its identity and then builds the UI. A 'dimension'
	 * parameter is parsed as a sequence number. Only when it is empty is 'dimensionid' parsed as
	 * an id, and when both are empty the method returns without building anything. The model id
	 * comes from the parent view's page cache key KEY_MODEL_ID.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		// Sets the tab-dependent entry keys before anything else reads them.
		setCurrentTabPage();
		IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
		Object value = getView().getFormShowParameter().getCustomParam("dimension");
		Long modelid = Long.valueOf(pageCache.get("KEY_MODEL_ID"));
		String selectFields = "id,number,name,membermodel,shortnumber";
		DynamicObject dim;
		if (ObjectUtils.isEmpty(value)){
			value = getView().getFormShowParameter().getCustomParam("dimensionid");
			if (ObjectUtils.isEmpty(value)){
				return;
			}else{
				long dimensionId = Long.parseLong(value.toString());
				dim = DimensionServiceHelper.queryDimensionById(modelid, dimensionId, selectFields);
			}
		}else{
			int seq = Integer.parseInt(value.toString());
			dim = DimensionServiceHelper.queryDimensionBySeq(seq, modelid, selectFields);
		}
		if (dim == null) {
            getView().showTipNotification(ResManager.loadKDString("指定查询的维度不存在，请检查。", "MultipleMemberF7BasePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
		// These four cache entries must be written before the calls below: setDimensionCombo reads
		// modelid, and setMenberTree reads dimension and membermodel.
		getPageCache().put("modelid", modelid.toString());
		getPageCache().put("mnumber", dim.getString("number"));
		getPageCache().put("dimension", dim.getString("id"));
		getPageCache().put("membermodel", dim.getString("membermodel"));
		setDimensionCombo();
		setMenberTree();
		setDefaultState();
		// bindRange resets the range combo to '10', so the caller's memrangdecombo parameter is
		// applied afterwards to take precedence.
		bindRange();
		this.setUpDownBtn();
		if(getView().getFormShowParameter().getCustomParam("memrangdecombo")!= null){
			this.getModel().setValue("memrangdecombo",getView().getFormShowParameter().getCustomParam("memrangdecombo"));
		}



	}
	
	/**
	 * Shows the mup and mdown buttons only when the isUpDownBtn parameter is a Boolean true; a
	 * missing parameter hides them.
	 */
	private void setUpDownBtn(){
		// 根据参数决定是否显示上移下移按钮
		Object isUpDownBtn = getView().getFormShowParameter().getCustomParam("isUpDownBtn");
		if (isUpDownBtn != null && (Boolean)isUpDownBtn) {
			getView().setVisible(true,"mup","mdown");
		} else {
			getView().setVisible(false,"mup","mdown");
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addListeners();
	}
	
	/**
	 * Locks the dimension combo, hides the second tab page and the moveup and movedowm controls,
	 * and relabels the first tab page with the 'Selected' text.
	 */
	protected void setDefaultState() {
		// 没有在组合框选择维度，屏蔽之
		
		this.getView().setEnable(false, menberF7View_comID);
		
		this.getView().setVisible(false, "tabpageap2","moveup","movedowm");
		
		TabPage tp = (TabPage) this.getControl("tabpageap1");
		tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_1", "epm-eb-formplugin", new Object[0])));
	}
	
	/**
	 * Wires the tree check event, the nine button keys and the search box.
	 */
	protected void addListeners() {
		TreeView tree = (TreeView) this.getControl(menberF7View_treeID);
		tree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
			
			@Override
			public void treeNodeCheck(TreeNodeCheckEvent evt) {

				// The subclass hook runs first; clearColor then removes the highlight from the
				// focused search hit.
				memberNodeClick(evt);
				// 成员树点击后，清除搜索高亮
				clearColor();


			}
		});
		
		addClickListeners(new String[]{ "addoneb", "addallb", "deloneb", "delallb", "btnok","imageup","imagedown","mup","mdown"});
		
		Search se = (Search) this.getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {
			public void search(SearchEnterEvent event) {
				// Null or empty text only shows a tip; otherwise the text is lower-cased and
				// trimmed before matching.
				if (event.getText()==null||"".equals(event.getText())){
					getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "MultipleMemberF7BasePlugin_2", "epm-eb-formplugin", new Object[0]));
				}else {

					searchMember(event.getText().toLowerCase().trim());
				}
			}

		});
	}
	/**
	 * 清空颜色
	 */
	private TreeNode clearColor() {
		String serial = getPageCache().get(FOCUS);
		
		TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);

		if (StringUtils.isEmpty(serial)) {
			return root;
		}
		
		int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);
		TreeNode[] list = SerializationUtils.fromJsonString(getPageCache().get(ROWLIST), TreeNode[].class);
		// ROWLIST and TREEROOT are deserialized separately, so the hit's id is used to find the
		// matching node inside this root before it is recoloured.
		TreeNode oldnode = root.getTreeNode(list[oldfocus].getId(), MAXTREELEVEL);
		TreeView mTree = (TreeView) this.getControl(menberF7View_treeID);

		oldnode.setColor("");
		// Checked ids are read before updateNodes, and every checked node is re-applied with
		// checkNodesWithoutChild after the update.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		mTree.updateNodes(Lists.newArrayList(oldnode));
		List<TreeNode> nodes = new ArrayList<TreeNode>(ids.size());
		for (String l : ids) {
			TreeNode node = root.getTreeNode(l, MAXTREELEVEL);
			nodes.add(node);
		}
		mTree.checkNodesWithoutChild(nodes);
		return root;
	}
	
	
	/**
	 * 搜索查询
	 */
	private void searchMember(String text){
	
		TreeNode root = clearColor();
		TreeView mTree = (TreeView) this.getControl(menberF7View_treeID);

		//兼容多维过滤器左侧维度树选择成员
		IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
		// When the parent cache flags Multiple_filters_Search, the control treeleft is driven
		// instead of the member tree, while matching still runs against the cached root.
		if ( pageCache.get("Multiple_filters_Search")!=null&&"Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))){
				mTree = (TreeView) this.getControl("treeleft");
		}

		List<TreeNode> treeNodes = new ArrayList<>(16);
		// Example: with text 'cash' and nodes 'All', 'Cash' and 'Cash at bank', the pre-order walk
		// returns [Cash, Cash at bank], and the first entry becomes the focused hit.
		treeNodes = getTreeNodeListByText(root, treeNodes, text);


		if (treeNodes.size() > 0) {
			Set<TreeNode> alltreeNodes = new HashSet<TreeNode>(16);
			// getChildPathNodes gives the nodes on the path to the first hit; each one that has
			// children is marked opened and expanded in the control.
			alltreeNodes.addAll(root.getChildPathNodes(treeNodes.get(0).getId()));
			//展开搜索项的子节点
			for (TreeNode treeNode : alltreeNodes){
				List<TreeNode> children = treeNode.getChildren();
				if (children != null && children.size() > 0) {
					treeNode.setIsOpened(true);
					//+号转成-号
					mTree.expand(treeNode.getId());
				}
			}

			getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode firstMatch = treeNodes.get(0);
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
			firstMatch.setColor(COLOR);
			mTree.updateNodes(Lists.newArrayList(firstMatch));
			mTree.focusNode(firstMatch);
			getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		} else {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_3", "epm-eb-formplugin", new Object[0]));
		}
		// Checked nodes are looked up in the root and checked again after the recolouring, whether
		// or not anything was found.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		if (ids != null && ids.size() > 0) {
			List<TreeNode> nodes = new ArrayList<TreeNode>(ids.size());
			for (String l : ids) {
				TreeNode node = root.getTreeNode(l, 10);
				nodes.add(node);
			}
			mTree.checkNodesWithoutChild(nodes);
		}
	}

	/**
	 * Pre-order depth-first walk that appends matching nodes to treeNodes and returns the same
	 * list. Both sides are lower-cased, so matching ignores case, and the recursion depth equals
	 * the tree depth.
	 */
	private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {

		if (node.getText().toLowerCase().contains(text.toLowerCase())) {
			treeNodes.add(node);
		}
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				getTreeNodeListByText(child, treeNodes, text);
			}
		}
		return treeNodes;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		setCurrentTabPage();
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model = (IDataModel) this.getModel();
		DynamicObjectCollection doc = model.getEntryEntity(entryentity);
		if (key.equals("addoneb") || key.equals("addallb")) {
			// 右移按钮
			String mlist = (String) this.getPageCache().get(MEMBERLIST);
			// The pressed key is cached so the move_comfirm callback can repeat the same kind of
			// move after the user confirms.
			this.getPageCache().put("key", key);
			TreeView tree = (TreeView) this.getControl(menberF7View_treeID);
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			// Nothing can be added before initTree has cached MEMBERLIST. addoneb also needs at
			// least one selected tree node, while addallb takes the whole member list.
			if (mlist == null || (ids.size() == 0 && key.equals("addoneb"))) {

				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的成员。", "MultipleMemberF7BasePlugin_4", "epm-eb-formplugin", new Object[0]));
				return;
			}
			String val = (String) this.getModel().getValue(choose_redioID);
			if (doc.size() > 0) {

				// Only the first existing row is inspected: isAllowMove derives the kind of the
				// existing rows from it and may open a confirmation instead of moving.
				if (!this.isAllowMove((DynamicObject) doc.get(0), val)) { return; }
			}
			this.MoveMember(mlist, key, model, doc, val);

		} else if (key.equals("deloneb")) {
			
			// 左移按钮删除单条
			EntryGrid eg = (EntryGrid) this.getControl(entryentity);
			int row = eg.getEntryState().getFocusRow();
			if (row < 0) {
				
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。", "MultipleMemberF7BasePlugin_5", "epm-eb-formplugin", new Object[0]));
				return;
			}
			model.deleteEntryRow(entryentity, row);
			
		} else if (key.equals("delallb")) {
			// 左移按钮删除所有记录
			model.deleteEntryData(entryentity);
		} else if (key.equals("btnok")) {
			
			// 确定按钮
			
			if (doc.size() == 0) {
				
				this.getView().showMessage(ResManager.loadKDString("请至少选择一行数据。", "MultipleMemberF7BasePlugin_6", "epm-eb-formplugin", new Object[0]));
				return;
			}
			
			// The whole entry collection of the current tab is returned, and the okbtn flag is set
			// in ThreadCache for the current thread before the view closes.
			this.getView().returnDataToParent(doc);
			ThreadCache.put("okbtn", true);
			this.getView().close();
			
			return;
		} else if ("mup".equals(key)||"mdown".equals(key)){
			EntryGrid eg = (EntryGrid) this.getControl(entryentity);
			int row = eg.getEntryState().getFocusRow();
			if (row < 0) {
				
				this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据行。", "MultipleMemberF7BasePlugin_5", "epm-eb-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection dc = this.getModel().getEntryEntity(entryentity);
			// insertIndex is the target position; the first and last rows are rejected with a tip
			// before anything is changed.
			int insertIndex=0;
			if ("mup".equals(key)){
				//上移选中
				insertIndex=row-1;
				if (row==0){
					this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移。", "MultipleMemberF7BasePlugin_7", "epm-eb-formplugin", new Object[0]));
					return;
				}
			}else if ("mdown".equals(key)){
				//下移选中
				insertIndex=row+1;
				if (row==dc.size()-1){
					this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移。", "MultipleMemberF7BasePlugin_8", "epm-eb-formplugin", new Object[0]));
					return;
				}
			}
			// 先删除原行，再在目标位置插入并填充数据
			DynamicObject d= (DynamicObject)dc.get(row);
			model.deleteEntryRow(entryentity, row);
			int i = model.insertEntryRow(entryentity, insertIndex);

			// The id, name, number and fill type values of the saved row are copied into the
			// inserted row using the tab-dependent field keys.
			model.setValue(mid,d.get(mid), i);

			model.setValue(mname,d.get(mname), i);
			model.setValue(mnum,d.get(mnum), i);
			model.setValue(filltypevalue,d.get(filltypevalue), i);
			//默认选中上移或下移后的行
			eg.getEntryState().setFocusRow(i);
			eg.selectRows(i);
		}
		// Steps through the search hits cached by searchMember. ROWLIST holds the hits in tree
		// order and FOCUS the index of the highlighted one; the index moves by one and stops with
		// a tip at either end. Example: with three hits and focus 2, imagedown is refused and
		// imageup moves focus to 1.
		if ("imageup".equals(key) || "imagedown".equals(key)) {
			String serial = getPageCache().get(ROWLIST);
			if (StringUtils.isEmpty(serial)) {
				getView().showTipNotification(ResManager.loadKDString("请搜索所需内容。", "MultipleMemberF7BasePlugin_9", "epm-eb-formplugin", new Object[0]));
				return;
			}

			TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);

			if(list == null) {
				getView().showTipNotification(ResManager.loadKDString("请搜索所需内容。", "MultipleMemberF7BasePlugin_9", "epm-eb-formplugin", new Object[0]));
				return;
			}

 

			// FOCUS is written together with ROWLIST in searchMember and removed together with it
			// in propertyChanged, so it is read here without its own emptiness check.
			serial = getPageCache().get(FOCUS);

			int oldfocus = (int) ObjectSerialUtil.deSerializedBytes(serial);
			int newfocus = 0;
			

			TreeNode oldnode = list[oldfocus];
			TreeNode newnode = new TreeNode();

			if ("imageup".equals(key)) {

				if (0 == oldfocus) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条记录。", "MultipleMemberF7BasePlugin_10", "epm-eb-formplugin", new Object[0]));
					return;
				}
				newfocus = oldfocus - 1;
			} else if ("imagedown".equals(key)) {
				if (list.length - 1 == oldfocus) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条记录。", "MultipleMemberF7BasePlugin_11", "epm-eb-formplugin", new Object[0]));
					return;
				}
				newfocus = oldfocus + 1;
			}
			newnode = list[newfocus];
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
			TreeView mTree = (TreeView) this.getControl(menberF7View_treeID);

			//兼容多维过滤器左侧维度树选择成员
			IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
			if ( pageCache.get("Multiple_filters_Search")!=null&&"Multiple_filters_Search".equals(pageCache.get("Multiple_filters_Search"))){
				mTree = (TreeView) this.getControl("treeleft");
			}


			// The colours are set on the ROWLIST copies, which are passed to updateNodes; the
			// cached root receives only opened flags.
			newnode.setColor(COLOR);
			oldnode.setColor("");
			List<String> ids = mTree.getTreeState().getCheckedNodeIds();
			List<TreeNode> nodes = new ArrayList<TreeNode>(ids.size());
			TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
			List<TreeNode> childPathNodes = root.getChildPathNodes(newnode.getId());
			TreeView _mTree = mTree;
			// Every collapsed ancestor on the path to the new hit that has children is opened in
			// the cached root and expanded in the control before focusNode is called.
			childPathNodes.forEach(node->{
				List<TreeNode> children = node.getChildren();
				//遇到未展开的父节点
				if (children != null && children.size() > 0 && !node.isExpend()) {
					node.setIsOpened(true);
					//+号转成-号
					_mTree.expand(node.getId());
				}
			});
			for (String l : ids) {
				TreeNode node = root.getTreeNode(l, 10);
				nodes.add(node);
			}

			mTree.focusNode(newnode);
			mTree.updateNodes(Lists.newArrayList(oldnode, newnode));
			mTree.checkNodesWithoutChild(nodes);
			// The root is saved back so the opened flags persist for the next search or
			// navigation.
			getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		}
	}
	

	
	/**
	 * 判断维度是否有成员
	 */
	protected boolean checkHasMembers(Set<Long> orgIds) {
		
		if (orgIds.size() == 0) {
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the candidate list for the pressed button, narrows it by the optional filter
	 * parameter and passes it to move2right with the current range code from memrangdecombo. An
	 * empty result returns without touching the grid.
	 */
	protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {

		String filltypenum = (String) this.getModel().getValue("memrangdecombo");
		List<Map<String, String>> selectmemberlist = null;
		if (key.equals("addoneb")) {
			selectmemberlist = getSelectMembers(mlist, "addoneb");
		} else {
			selectmemberlist = getSelectMembers(mlist, "addallb");
		}

		List<String> filter =  (List<String>) this.getView().getFormShowParameter().getCustomParam("filter");
		if(filter != null) {
			// Members whose id is not in the filter list are dropped; an absent filter keeps all
			// of them.
			selectmemberlist = selectmemberlist.stream().filter(p -> filter.contains(p.get("id"))).collect(Collectors.toList());
		}

		
		if (selectmemberlist.size() == 0) {

			return;
		}
		this.move2right(selectmemberlist, val, doc, model,filltypenum);
	}

	/**
	 * Parses the cached member list from JSON. For addallb the whole list is returned. For addoneb
	 * a member is kept when its id is already in the set seeded with the selected node ids,
	 * because add then returns false. Example: selected ids {5, 7} and members 5, 6, 7 yield
	 * members 5 and 7.
	 */
	protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
		List<Map<String, String>> oldmemberlist = SerializationUtils.fromJsonString(mlist, List.class);
		List<Map<String, String>> selectmemberlist = new ArrayList<>(16);
		if("addoneb".equals(key)) {
			TreeView tree = (TreeView) this.getControl(menberF7View_treeID);
			List<String> ids = tree.getTreeState().getSelectedNodeId();
			Set<String> idset = new HashSet<>(ids);
			for(Map<String, String> map : oldmemberlist) {
				if(!idset.add(map.get("id"))) {
					selectmemberlist.add(map);
				}
			}
		}else {
			selectmemberlist = oldmemberlist;
		}
		return selectmemberlist;
	}
	
	/**
	 * Derives a kind code from the existing row dd and compares it with the radio value about to
	 * be used. A non-blank pid gives '20'; a blank pid gives '30' when the id has fewer than four
	 * characters and '10' otherwise. Example: a blank pid with id '1234567' gives '10', so moving
	 * with radio '20' asks for confirmation. On a mismatch outside an OLAP-linked model, a
	 * move_comfirm confirmation is shown and false makes the caller stop.
	 */
	protected boolean isAllowMove(DynamicObject dd, String willmovetype) {

		String oldmovetype = "20";
		if (StringUtils.isEmpty(dd.getString(pid).trim())) {
			if (dd.getString(mid).length() < 4) {
				oldmovetype = "30";
			}else{
				oldmovetype = "10";
			}
		}
		// 判断是否是olap联动过来的
		if (!oldmovetype.equals(willmovetype) && (!isModelOlap())) {

			this.getView().showConfirm(ResManager.loadKDString("只允许按成员或自定义属性中的一种方式进行成员选择，确定覆盖已选记录？", "MultipleMemberF7BasePlugin_12", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("move_comfirm", this));
			return false;
		}
		return true;

	}

	/**
	 * Reports true when the parent view's page cache holds any model_olapkey value.
	 */
	public boolean isModelOlap() {
		IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
		return pageCache.get("model_olapkey") != null;

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {

		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();

		setCurrentTabPage();
		switch (callBackId) {

		case "move_comfirm":
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {

				// Clearing first means the duplicate check in move2right runs against an empty
				// grid.
				this.getModel().deleteEntryData(entryentity);
				DynamicObjectCollection doc = this.getModel().getEntryEntity(entryentity);
				// 已先清空doc信息，所以mlist需要重新从cache中取值
				String mlist = (String) this.getPageCache().get(MEMBERLIST);
				String key = (String) this.getPageCache().get("key");
				String val = (String) this.getModel().getValue(choose_redioID);

				this.MoveMember(mlist, key, this.getModel(), doc, val);
			}

			break;
		}
	}
	
	/**
	 * 添加到右侧
	 *
	 * @param oldmemberlist
	 *            原始名单
	 */
	protected void move2right(List<Map<String, String>> oldmemberlist, String radioval, DynamicObjectCollection hasSelectdoc, IDataModel model,String filltypenum) {

		List<Map<String, String>> newmemberlist = new ArrayList<>(16);
		boolean isExist = false;
		// 去除重复数据,仅单个成员去重
		if("10".equals(radioval)) {
			oldmemberlist = delRepeatDataForCollection(oldmemberlist);
		}
		for (Map<String, String> member : oldmemberlist) {

			isExist = false;
			// checkExist compares by id by default, so every candidate is scanned against every
			// existing row.
			for (DynamicObject dt : hasSelectdoc) {

				isExist = checkExist(member, dt);
				if (isExist) { break; }
			}
			if (!isExist) {
				newmemberlist.add(member);
			}
		}
		afterBuildDataList(newmemberlist);
		if (newmemberlist.size() < 1) {
			return;
		}
		Map<String, Integer> permMap = new HashMap<>(16);
		String permMapCache = getPageCache().get(permMapCacheId);
		// The permission map cached by initTree is reused; for radio '20' initTree removes it,
		// leaving the map empty.
		if (permMapCache != null) {permMap = SerializationUtils.fromJsonString(permMapCache, Map.class);}
		
		int index = 0, size = 0;
		// Rows are created in one batch for all candidates. Skipped members do not advance index,
		// so filled rows stay at the front and the unused ones are the last size rows.
		int[] rows = model.batchCreateNewEntryRow(entryentity, newmemberlist.size());
		for (Map<String, String> mem : newmemberlist) {
			if (("10").equals(radioval)) {
				String memId = mem.get("id");
				if (permMap.get(memId) != null && permMap.get(memId).intValue() == PermEnum.NOPERM.getValue()
						&& !Boolean.parseBoolean(getPageCache().get("rootuser"))) {
					size++;
					continue;
				}
				model.setValue(mid, mem.get("id"), rows[index]);
				model.setValue(mnum, mem.get("number"), rows[index]);
				// Names built by getMemberList have the form number, blank line, name, and only
				// the second piece is stored. Example: '1001\n\nCash' stores 'Cash', while a name
				// without the separator is stored whole.
				String[] split = mem.get("name").split("\n\n");
				if (split.length > 1) {
					model.setValue(mname, mem.get("name").split("\n\n")[1], rows[index]);
				}else {
					model.setValue(mname, mem.get("name"), rows[index]);
				}
			}else{
				model.setValue(mid, mem.get("id"), rows[index]);
				model.setValue(mnum, mem.get("number"), rows[index]);
				model.setValue(mname, mem.get("name"), rows[index]);
			}
			model.setValue(filltypevalue, filltypenum, rows[index++]);
		}
		// Removes the unused trailing rows from the end backwards. Example: five candidates with
		// two skipped fill rows[0..2], and the loop deletes rows[4] and then rows[3].
		for (int i = 1; i <= size; i++) {
			model.deleteEntryRow(entryentity, rows[rows.length - i]);
		}
		
	}
	
	/**
	 * 判断扩展属性是否已经存在右侧列表
	 */
	protected boolean checkExist(Map<String, String> member, DynamicObject dt) {

		if (member.get("id").equals(dt.getString(mid))) { return true; }
		return false;
	}
	
	/**
	 * Empty hook called with the filtered candidates before rows are created; subclasses may alter
	 * the list in place.
	 */
	protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		
		String key = e.getProperty().getName();
		switch (key) {
		case choose_redioID:
			this.refrushMember();
			this.bindRange();
			// 删除已经查询结果
			this.getPageCache().remove("membername");
			this.getPageCache().remove(ROWLIST);
			this.getPageCache().remove(FOCUS);
			break;

		}
	}

	/**
	 * Fills the range combo with codes 10 to 70, adding 90 and 110 only when the radio value is
	 * '10', and then sets the value to '10'. Because of that reset, any caller value must be
	 * applied after this call.
	 */
	protected void bindRange() {
		ComboEdit rangeEdit = (ComboEdit) getControl(MEMRANGDECOMBO);
		List<ComboItem> items = new ArrayList<>(16);
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("仅自己", "MultipleMemberF7BasePlugin_13", "epm-eb-formplugin", new Object[0])), "10"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_不含自己", "MultipleMemberF7BasePlugin_14", "epm-eb-formplugin", new Object[0])), "20"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("直接下级_含自己", "MultipleMemberF7BasePlugin_15", "epm-eb-formplugin", new Object[0])), "30"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_不含自己", "MultipleMemberF7BasePlugin_16", "epm-eb-formplugin", new Object[0])), "40"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己", "MultipleMemberF7BasePlugin_17", "epm-eb-formplugin", new Object[0])), "50"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_不含自己", "MultipleMemberF7BasePlugin_18", "epm-eb-formplugin", new Object[0])), "60"));
		items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有平级_含自己", "MultipleMemberF7BasePlugin_19", "epm-eb-formplugin", new Object[0])), "70"));
		boolean isMember = "10".equals((String) this.getModel().getValue(choose_redioID));
		if (isMember) {
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅明细成员", "MultipleMemberF7BasePlugin_20", "epm-eb-formplugin", new Object[0])), "90"));
			items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_仅非明细成员", "MultipleMemberF7BasePlugin_21", "epm-eb-formplugin", new Object[0])), "110"));
		}
		
		rangeEdit.setComboItems(items);
		this.getModel().setValue(MEMRANGDECOMBO, "10");
	}
	
	/**
	 * Rebuilds the member tree; subclasses may override it.
	 */
	protected void refrushMember() {
		this.setMenberTree();
	}
	
	/**
	 * Fills the dimension combo from the model's dimensions and stores the list Base64-serialized
	 * under listDimension. The combo value is the dseq string at index 1 of each entry. A
	 * 'dimension' parameter selects and locks that entry; otherwise the first dimension is
	 * selected when the combo has no value.
	 */
	private void setDimensionCombo() {
		ComboEdit dimensioncombo = (ComboEdit) this.getView().getControl(menberF7View_comID);
		List<String[]> dimensionlist = getDimensionComData();
		getPageCache().put("listDimension",SerializationUtils.serializeToBase64(dimensionlist));
		FormUtils.customDynamicEnum(dimensionlist, dimensioncombo);
		String dvalue = (String) this.getView().getFormShowParameter().getCustomParam("dimension");
		if (!StringUtils.isEmpty(dvalue)) {
			this.getModel().setValue(menberF7View_comID, dvalue);
			this.getView().setEnable(false, menberF7View_comID);
			
			this.getView().setVisible(false, "tabpageap2","moveup","movedowm");
			TabPage tp = (TabPage) this.getControl("tabpageap1");
			tp.setText(new LocaleString(ResManager.loadKDString("已选", "MultipleMemberF7BasePlugin_1", "epm-eb-formplugin", new Object[0])));
		} else if ((this.getModel().getValue(menberF7View_comID) == null)) {
			this.getModel().setValue(menberF7View_comID, dimensionlist.get(0)[1]);
		}
	}
	/**
	 * 获取模型下维度信息
	 */
	private List<String[]> getDimensionComData() {
		// Requires modelid in the page cache; Long.valueOf fails when it is missing.
		String modelID = getPageCache().get("modelid");
		String selectFields = "name,dseq,membermodel,membertable";
		QFilter fmodelid = new QFilter("model", "=", Long.valueOf(modelID));
		QFilter[] filters = new QFilter[] { fmodelid };
		String orderBys = "dseq";
		DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", selectFields, filters, orderBys);
		if (listDimension == null) {
			listDimension = new ArrayList<>(16);
		} else {
			listDimension.clear();
		}
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				// Each entry is [name, dseq, membermodel, membertable], in dseq order.
				String[] dimensionMap = new String[4];
				dimensionMap[0] = task.getString("name");
				dimensionMap[1] = task.getString("dseq");
				dimensionMap[2] = task.getString("membermodel");
				dimensionMap[3] = task.getString("membertable");
				listDimension.add(dimensionMap);
			}
		}
		return listDimension;
	}
	
	/**
	 * Clears every node of the member tree before initTree rebuilds it, so nodes from an earlier
	 * radio choice do not remain.
	 */
	protected void setMenberTree() {
		TreeView mTree = (TreeView) this.getControl(menberF7View_treeID);
		mTree.deleteAllNodes();
		initTree(mTree);
	}
	
	/**
	 * Builds the tree for the current radio value and caches its member list and root. '10'
	 * queries enabled members of the dimension, records a permission map and may drop members
	 * without permission. '20' loads defined property values of the dimension, and any other value
	 * takes the list from CreateCommonFieldUtil for the member model.
	 */
	protected void initTree(TreeView tree) {
		String val = (String) this.getModel().getValue(choose_redioID);
		List<Map<String, String>> menberList = null;
		DynamicObjectCollection dcs = null;
		Long dimensionId = Convert.toLong(getPageCache().get("dimension"), 0L);
		if (val.equals("10")) {
			dcs = getPresetMemberDoc(dimensionId);
			Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
			menberList = getMemberList(dcs, "id", "number", "name", "parent", null);
			// 成员树数据过滤权限信息
			Map<Long, Integer> permMap = getMembPermInfo(dimensionId, menberList);
			getPageCache().put(permMapCacheId, SerializationUtils.toJsonString(permMap));
			delNoPermMember(menberList, relationMap, permMap);
		} else if (val.equals("20")) {
			getPageCache().remove(permMapCacheId);
			dcs = getCustomMemberDoc(dimensionId);
			menberList = getMemberList(dcs, "id", "number", "name", "parentid", "propertyid");
		} else {
			menberList = CreateCommonFieldUtil.getMembList((String) getPageCache().get("membermodel"));
		}
		// The default root is a synthetic node with id '0'. Members are attached under headId,
		// which is the parent id of the first member, or '0' for an empty list.
		TreeNode membertree = new TreeNode();
		membertree.setId("0");
		membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_22", "epm-eb-formplugin", new Object[0]));
		String headId = menberList.isEmpty() ? "0" : menberList.get(0).get("parentid");
		String isNeedPerm =(String) getView().getFormShowParameter().getCustomParam("needPermission");
		// With needPermission set, the first member itself becomes the root and is removed from
		// the list, so the MEMBERLIST cached below no longer contains it.
		if (!StringUtils.isEmpty(isNeedPerm) && !menberList.isEmpty()) {
			membertree.setId(menberList.get(0).get("id"));
			membertree.setText(menberList.get(0).get("name"));
			headId = menberList.get(0).get("id");
			menberList.remove(0);
		}
		// With a rootid parameter, the tree is attached under that member's parent; the parameter
		// must be a Long because it is cast to long.
		if (getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
			long rootId = (long) getView().getFormShowParameter().getCustomParam(ROOTID);
			DynamicObject oo = QueryServiceHelper.queryOne((String) getPageCache().get("membermodel"), "parent.id",
					new QFilter[] { new QFilter("id", "=", rootId) });
			if(oo != null)
			    headId = oo.getString("parent.id");
		}
		setEntryNode(membertree, menberList, String.valueOf(headId));

		List<String> filter =  (List<String>) getView().getFormShowParameter().getCustomParam("filter");
		if(filter != null) {
			// When filterTree returns null, an empty synthetic root replaces it below.
			membertree = EPMTreeUtils.filterTree(membertree, p -> filter.contains(p.getId()));
		}
		if(membertree == null) {
			membertree = new TreeNode();
			membertree.setId("0");
			membertree.setText(ResManager.loadKDString("全部成员", "MultipleMemberF7BasePlugin_22", "epm-eb-formplugin", new Object[0]));
		}

		tree.addNode(membertree);
		// 展开两级
		if (isExpand2SecondLevel4MultiMemberF7(getPageCache().get("membermodel"))) {
			tree.expand(membertree.getId());
			// 如果一级树只有一个节点，展开该节点。即展开到了节点有多个的地方
			if (membertree.getChildren() != null && membertree.getChildren().size() == 1) {
				membertree.getChildren().forEach(c -> tree.expand(c.getId()));
			}
		} else {
			EPMTreeUtils.spreadAllNode(membertree);
		}
		// Both caches feed later requests: MEMBERLIST is the source for the add buttons, and
		// TREEROOT for search and highlight handling.
		getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(menberList));
		getPageCache().put(TREEROOT, SerializationUtils.toJsonString(membertree));
	}

	/**
	 * 是否 需要展开二级树
	 */
	public boolean isExpand2SecondLevel4MultiMemberF7(String membermodel) {

		boolean is = false;

		if (membermodel.equals("epm_entitymembertree") || membermodel.equals("epm_accountmembertree")
				|| membermodel.equals("epm_changetypemembertree") || membermodel.equals("epm_icmembertree")
				|| membermodel.equals("epm_userdefinedmembertree")) {
			is = true;
		}

		return is;
	}

	/**
	 * Delegates to EPMTreeUtils.setEntryNodeWithBreak to attach the flat member list under headId.
	 */
	private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList, String headId) {
		EPMTreeUtils.setEntryNodeWithBreak(membertree, menberList, headId);
	}
	
	/**
	 * Removes from menberList every member whose permission value is negative. Nothing is removed
	 * when the model is in the set from getLimitedModelListByUser (that case caches rootuser as
	 * true), when the dimension needs no data permission check, or when the map is empty.
	 */
	private void delNoPermMember(List<Map<String, String>> menberList, Map<Long, List<Long>> relationMap,
			Map<Long, Integer> permMap) {
		
		String modelid = getPageCache().get("modelid");
		Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
		if (modelIds.contains(Long.valueOf(modelid))) {
			getPageCache().put("rootuser", "true");
			return;
		}
		if (!isDimInPermList()) {return;}
		
		if (permMap == null || permMap.isEmpty()) {return;}
		Iterator<Map<String, String>> permIt = menberList.iterator();
		Long membId = null;
		while (permIt.hasNext()) {
			Map<String, String> map = permIt.next();
			membId = Long.valueOf(map.get("id"));
			if (permMap.containsKey(membId) && permMap.get(membId) < 0) {
				// 移除无权限节点
				permIt.remove();
			}
		}
	}
	
	/**
	 * Maps the cached member model to a system dimension; a model with no matching dimension
	 * returns false, and otherwise DimMembPermUtil decides for the current model.
	 */
	protected boolean isDimInPermList() {
		
		SysDimensionEnum dimension = SysDimensionEnum.getEnumByMemberTreemodel(getEntityName());
		if (dimension == null) {
			return false;
		}
		String dimNum = dimension.getNumber();
		return DimMembPermUtil.needCheckDataPerm(dimNum, getModelId());
	}
	
	/**
	 * Returns 0 when no model id is cached yet.
	 */
	@Override
	public Long getModelId() {
		String modelId = getPageCache().get("modelid");
		if (StringUtils.isEmpty(modelId)) {
			return 0L;
		}
		return Long.valueOf(modelId);
	}
	
	/**
	 * Marks each member id with 1 when it is among the readable ids and with -1 otherwise; entries
	 * with an empty id are left out. Example: readable {1, 2} and members 1 and 3 give {1=1,
	 * 3=-1}.
	 */
	public Map<Long, Integer> getMembPermInfo(Long dimensionId, List<Map<String, String>> menberList) {
		
		Map<Long, Integer> permMap = new HashMap<>(16);
		String memberModel = getPageCache().get("membermodel");
		Set<Long> memberIds = getBaseViewHasPermMemberIds(memberModel, dimensionId);
		for(Map<String, String> member:menberList){
			String id = member.get("id");
			if (!StringUtils.isEmpty(id)) {
				Long Id = Long.parseLong(id);
				if (memberIds.contains(Id)) {
					permMap.put(Id, 1);
				} else {
					permMap.put(Id, -1);
				}
			}
		}
		
		return permMap;
	}
	
	/**
	 * Keeps the first occurrence of each id in the original order and clears the input list, so
	 * callers must use the returned list. Example: ids [a, b, a] give [a, b] and leave the input
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, String>> delRepeatDataForCollection(List<Map<String, String>> list) {

		List<Map<String, String>> newlist = new LinkedList<>();
		Set<String> hasMemids = Sets.newHashSetWithExpectedSize(list.size());
		for (Map<String, String> map : list) {
			if (hasMemids.add(map.get("id"))) {
				newlist.add(map);
			}
		}
		list.clear();
		return newlist;
	}
	
	/**
	 * Turns query rows into maps with id, number, name, parentid and propertyid. The name is the
	 * number and the name joined by a blank line, which move2right later splits; propertyid is
	 * null when no property field is given.
	 */
	protected List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, String id, String pnumber,
			String pname, String pparentid,String property) {
		List<Map<String, String>> menberList = new ArrayList<Map<String, String>>(16);
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("id", task.get(id).toString());
				memberMap.put("number", task.getString(pnumber));
				memberMap.put("name", task.getString(pnumber) + "\n\n" + task.getString(pname));
				memberMap.put("parentid", task.get(pparentid).toString());
				memberMap.put("propertyid", property == null ? null : task.getString(property));
				menberList.add(memberMap);
			}
		}
		return menberList;
	}

	protected String getEntityName() {

		return getPageCache().get("membermodel");
	}
	
	/**
	 * Queries enabled members of the dimension from the cached member model, ordered by
	 * getPresetMemberOrder. A rootid parameter limits the result to that member and to rows whose
	 * longnumber starts with its longnumber followed by '!'. The entity model also excludes offset
	 * entities and selects level and dseq, custom filters are added, and under the eb_costtype
	 * parent form the RatePreset member is excluded.
	 */
	protected DynamicObjectCollection getPresetMemberDoc(Long dimensionid) {

		String entityName = getEntityName();
		String selectFields = "id,name,number,parent,longnumber";
		if ("epm_entitymembertree".equals(entityName)) {
			selectFields = selectFields.concat(",level,dseq");
		}
		QFilter filter1 = new QFilter("dimension", "=", dimensionid);
		if(getView().getFormShowParameter().getCustomParam(ROOTID) != null) {
			long rootId = (long) getView().getFormShowParameter().getCustomParam(ROOTID);
			DynamicObject oo = QueryServiceHelper.queryOne(entityName, "longnumber",
					new QFilter[] {new QFilter("id", "=", rootId)});
			if(oo!= null) {
				String longnumber = oo.getString("longnumber");
				filter1.and(new QFilter("longnumber", "like",longnumber + "!%"));
				filter1.or(new QFilter("id", "=",  rootId));
			}
		}
		List<QFilter> filters = new ArrayList<>();
		filters.add(filter1);
		filters.add(new QFilter("enable", "=", "1"));
		// 通用成员树查询
		String orderBys = getPresetMemberOrder();
		// 抵消实体不参与选择
		if ("epm_entitymembertree".equals(entityName)) {
			filter1.and(new QFilter("isoffsetentry", "=",false));
		}
		List<QFilter> customFilters = getCustomFilters();
		if (customFilters != null && customFilters.size() > 0) {
			filters.addAll(customFilters);
		}
		// 费率卡汇率预置成员不显示
		String formId = getView().getParentView().getFormShowParameter().getFormId();
		if ("eb_costtype".equals(formId)) {filters.add(new QFilter("number", "!=", "RatePreset"));}
		return QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[] {}), orderBys);
	}
	
	/**
	 * Collects the ids the user may read in the dimension, looked up by the dimension number; when
	 * no number or no set is found, an empty set is used. The dimension root id is added whenever
	 * it exists, so the root gets a permission value of 1.
	 */
	protected Set<Long> getBaseViewHasPermMemberIds(String dimensionModel, Long dimensionId) {
		
		String modelId = getPageCache().get("modelid");
		// 获取某个维度下有读权限的成员
		String dimNum = (String) CommonServiceHelper.getValueFromDB("epm_dimension", "number", "id", new Object[] { dimensionId });
		
		Set<Long> hasPermMembIds = null;
		if (dimNum != null) {
			hasPermMembIds = DimMembPermHelper.getReadPermMembIds(dimNum, Long.parseLong(modelId), 0L,
					null, true);
		}
		if (hasPermMembIds == null) {
			hasPermMembIds = new HashSet<Long>(2);
		}
		Long rootId = DimensionServiceHelper.queryMemberRootId(Long.parseLong(modelId), dimensionId, dimensionModel);
		// 根结点
		if (rootId != null) {
			hasPermMembIds.add(rootId);
		}
		
		return hasPermMembIds;
	}
	
	/**
	 * 成员树自定义过滤条件
	 */
	protected List<QFilter> getCustomFilters() {
		List<QFilter> result = new ArrayList<>(16);
		String customFilterObj = (String) getView().getFormShowParameter().getCustomParam("customfilter");
		if (customFilterObj != null) {
			return (List<QFilter>) ObjectSerialUtil.deSerializedBytes(customFilterObj);
		}
		return result;
	}
	
	/**
	 * Sort order for preset members; subclasses may override it.
	 */
	protected String getPresetMemberOrder() {
		return "level,dseq";
	}
	
	/**
	 * Runs two queries: first the defined properties of the dimension, then every
	 * bcm_definedpropertyvalue row whose propertyid is among their ids.
	 */
	private DynamicObjectCollection getCustomMemberDoc(Long dimensionid) {
		
		DynamicObjectCollection dcs = getDefinedPropertyByDimensionId(dimensionid);
		List<Long> ids = new LinkedList<>();
		for (DynamicObject dd : dcs) {
			ids.add(dd.getLong("id"));
		}
		return getDefinedPropertyValueByIds(ids.toArray());
	}
	
	private DynamicObjectCollection getDefinedPropertyByDimensionId(Long dimensionid) {
		
		String selectFields = "id";
		QFilter fmodelid = new QFilter("dimension", "=", dimensionid);
		QFilter[] filters = new QFilter[] { fmodelid };
		return QueryServiceHelper.query("bcm_definedproperty", selectFields, filters);
	}
	
	private DynamicObjectCollection getDefinedPropertyValueByIds(Object[] ids) {
		
		String selectFields = "id,number,name,parentid,propertyid";
		QFilter fmodelid = new QFilter("propertyid", "in", ids);
		QFilter[] filters = new QFilter[] { fmodelid };
		return QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, filters);
	}
	
	// 根据当前页签设置分录及字段标识
	protected void setCurrentTabPage() {
		String key = ((Tab) this.getControl("tabap")).getCurrentTab();
		if (key.equals("tabpageap1")) {
			entryentity = "entryentity1";
			mnum = "mnum1";
			mname = "mname1";
			mid = "mid1";
			filltypevalue = "filltypevalue1";
			pid = "pid1";
		} else if (key.equals("tabpageap2")) {
			entryentity = "entryentity2";
			mnum = "mnum2";
			mname = "mname2";
			mid = "mid2";
			filltypevalue = "filltypevalue2";
			pid = "pid2";
		}
	}
	
	/**
	 * Empty by default; the tree check listener calls it before clearColor.
	 */
	protected void memberNodeClick(TreeNodeEvent ev) {} // 成员树点击事件

	// 按参数中的filter保留可选成员
	protected List<String> filter(List<String> id) {
		List<String> filter = (List<String>) getView().getFormShowParameter().getCustomParam("filter");
		if (filter != null) {
			filter.retainAll(id);
			return filter;
		}
		return id;
	}
}
