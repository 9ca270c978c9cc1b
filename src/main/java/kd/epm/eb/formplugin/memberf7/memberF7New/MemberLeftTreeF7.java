/*
 * Drives a member picker form with a tree of members on the left and a paged member list on the
 * right. The full member tree is read from the page cache key wholeTreeCache, and the part shown
 * in the left tree is cloned from it, either whole or one level at a time, and kept serialized
 * under loadTreeCache. Clicking or focusing a tree node refreshes the list, and its setFilter
 * callback turns the focused node, the include-children option, fast-search state and picker
 * parameters into query filters. On return, the selected rows are matched back to whole-tree nodes
 * so the caller gets each node's data map.
 */
package kd.epm.eb.formplugin.memberf7.memberF7New;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/** 
 * 成员选择器新版：左树右列表
 *
 */
public class MemberLeftTreeF7 extends BaseMemberF7 implements TreeNodeClickListener,SetFilterListener,SearchClickListener{

	protected static final String CONTROL_BILL_LIST = "billlistap";
	protected static final String CONTROL_SELECTED_LIST = "f7selectedlistap";
	protected static final String CONTROL_TREE_LEFT = "lefttree";
	protected static final String CONTROL_ALLCHILDEN = "allchilden";
	/**
	 * Page cache key whose value is "1" after a fast search that carried filters and "0"
	 * otherwise; setFilter reads it through isSaerchAll to choose between the tree-node filter and
	 * an enabled-only filter.
	 */
	protected static final String CACHE_SEARCHALL = "isSearchAll";
	/**
	 * Page cache key holding the Base64-serialized tree actually shown in the left tree; it grows
	 * as nodes are lazily expanded and is re-serialized after each change.
	 */
	protected static final String CACHE_LOADTREE = "loadTreeCache";
	protected static final String ACCOUNT_SELECTOR = "accountselector";
	public static final String DRCRDIRECT= "drcrdirect";

	@Override
	public void initialize() {
		super.initialize();
		BillList billList = this.getControl(CONTROL_BILL_LIST);
		// The list queries the entity of the current dimension's member table, so it has to be set
		// before any column or filter work.
		billList.setEntityId(getBaseDataInfo().getMemberKey());
		// 增加借贷方向字段
		if (this.getF7Parameter().isShowDrcrdirect()) {
			// When the debit/credit direction should be shown, the column bound to the status
			// field is rebound to the direction field instead of adding a new column;
			// setDimViewOrDataSetStyle hides the status column in the opposite case.
			List<IListColumn> showListColumns = billList.getShowListColumns();
			for (IListColumn showListColumn : showListColumns) {
				if("status".equals(showListColumn.getListFieldKey())) {
					showListColumn.setListFieldKey(DRCRDIRECT);
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//树节点注册事件监听
		TreeView treeView = this.getControl(CONTROL_TREE_LEFT);
		treeView.addTreeNodeClickListener(this);
		treeView.addTreeNodeQueryListener(this);
		//鹰眼单击注册事件监听
		FilterContainer filtercontainerap = this.getControl("filtercontainerap");
		filtercontainerap.addSearchClickListener(this);
		//列表注册事件监听
		BillList billList = this.getControl(CONTROL_BILL_LIST);
		billList.addSetFilterListener(this);
		// Row double-clicks are cancelled unconditionally; this listener does nothing else.
		billList.addListRowDoubleClickListener(new ListRowClickListener(){

			@Override
			public void listRowDoubleClick(ListRowClickEvent evt) {
				evt.setCancel(true);
			}});
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//初始化选项，包含下级成员
		super.afterCreateNewData(e);
		// Setting the value to "1" makes isAllChilden return true, because only null or "false"
		// count as off.
		this.getModel().setValue(CONTROL_ALLCHILDEN, "1");
		// 若只选一个成员 则 默认将该成员反选在树上
		singleSelectDisplay();
	}

	/**
	 * 诸如，维度属性，是否有下级成员等，发生改变后触发事件可进行相应的处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		// The base data info is re-read on every change so the branches below see the dimension
		// and view that are now current.
		baseInfo = getBaseDataInfo();
		
		String key = e.getProperty().getName();
		
		if(CONTROL_ALLCHILDEN.equals(key)){
			//切换下级成员选项，需要重新刷新列表
			List<QFilter> clickQfilters = this.getClickQfilters();
			// A refresh is needed only when a focus filter can be built; the list listener is
			// added again before refreshing.
			if(clickQfilters != null){
				BillList billList= this.getControl(CONTROL_BILL_LIST);
				billList.addSetFilterListener(this);
				billList.refresh();
			}
		}
		if("dimview".equals(key)){
			IFormView formView =  getView();
			// The list view is switched only for the entity dimension or a dimension that has no
			// system enum entry, and only when the form really is a ListView. The search flag is
			// reset and the selected-items panel emptied because earlier picks belong to the old
			// view.
			boolean switchView = (isEntity(baseInfo.getDimNumber()) || SysDimensionEnum.getEnumByNumberNew(baseInfo.getDimNumber())==null) && formView instanceof ListView;
			if(switchView){
				//视图切换
				((ListView)formView).changeListView(baseInfo.getMemberKey());
				this.getPageCache().put(CACHE_SEARCHALL, "0");
				F7SelectedList f7List = this.getControl(CONTROL_SELECTED_LIST);
				f7List.removeAllItems();
			}
			// Refocuses the loaded tree's root (or first variable child) without registering
			// listeners again, which re-runs the list filter for the new view.
			focusNode(null,false);
		}
		if(ACCOUNT_SELECTOR.equals(key)){
			//获取账户类型
			String accountType = (String) this.getModel().getValue(ACCOUNT_SELECTOR);
			// The member tree is rebuilt for the chosen account type before the list is refreshed
			// against it.
			initAccountMemberTree(accountType);
			BillList billList= this.getControl(CONTROL_BILL_LIST);
			billList.addSetFilterListener(this);
			billList.refresh();
		}
	}

	@Override
	protected void updateTree(TreeNode root) {
		// The root is copied rather than reused, so later changes to the left tree never touch the
		// whole tree passed in; clearing the parent id marks the copy as top level.
		TreeNode leftTreeRoot = clonNode(root);
		leftTreeRoot.setParentid("");
		//是否是延迟加载树
		if(isLazyLoad()){
			//只加载一层子节点
			leftTreeRoot.setChildren(this.clonOneLevelNodes(root));
		}else{
			//加载整棵树
			this.clonWholeTree(root, leftTreeRoot);
		}
		TreeView treeView = this.getControl(CONTROL_TREE_LEFT);
		treeView.deleteAllNodes();
		treeView.addNode(leftTreeRoot);
		treeView.expand(leftTreeRoot.getId());
		
		// When the root carries this fixed id it is hidden, so its children appear as the top
		// level.
		if("ID-9527".equals(leftTreeRoot.getId())){
			treeView.setRootVisible(false);
		}
		// Caching the displayed tree lets queryTreeNodeChildren and focusNode work on it in later
		// requests.
		this.getPageCache().put(CACHE_LOADTREE, SerializationUtils.serializeToBase64(leftTreeRoot));
		
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		//点击左树节点刷新列表
		BillList billlistap = this.getControl(CONTROL_BILL_LIST);
		billlistap.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent evt) {
		baseInfo = getBaseDataInfo();
		//筛选规则：点击树节点设置列表过滤条件，树节点没选中默认使用树节点root
		List<QFilter> qFilters = null;
		// Normal mode drops the extra search filter produced for terms with # and filters by the
		// focused tree node; search-all mode ignores the tree and only requires enabled members,
		// still limited by the keep-tree options.
		if(!isSaerchAll()){
			this.removeSearchQfilter(evt.getQFilters());
			qFilters = this.getClickQfilters();
		}else{
			QFilter qFilter = new QFilter("enable", "=", "1");
			this.setOptionalQfilter(qFilter);
			qFilters = new ArrayList<>(10);
			qFilters.add(qFilter);
		}
		//视图过滤，有视图时按视图过滤，否则排除分析视图成员
		if (IDUtils.isNotNull(this.getBaseDataInfo().getViewId())) {
			qFilters.add(new QFilter("view", "=", Long.valueOf(this.getBaseDataInfo().getViewId())));
		} else {
			qFilters.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
		}
		//审计维度非分解查询时排除用途为40的成员
		if ("AuditTrail".equals(baseInfo.getDimNumber()) && !this.getF7Parameter().isQueryDecompose()) {
		    qFilters.add(new QFilter("use", "!=", "40"));
		}
		//添加虚拟成员
		this.setAddVirtualMemberFilter(evt.getQFilters());
		this.setAddVirtualMemberFilter(qFilters);
		if(qFilters.size() > 0){
			evt.setCustomQFilters(qFilters);
		}

        // 忽略启用状态时移除启用过滤条件
        if (this.getF7Parameter().isIgnoreEnable() && evt.getQFilters() != null) {
            // This removal applies to the event's own filter list; the comparison on the property
            // name ignores case.
            evt.getQFilters().removeIf(e -> "enable".equalsIgnoreCase(e.getProperty()));
        }
        
		// Ordering by long number lists each parent directly before its descendants.
		evt.setOrderBy("longnumber");
	}
	
	@Override
	protected void returnDataToParent() {
		//获取列表选择数据，返回到调用侧展示
		BillList billList = this.getControl(CONTROL_BILL_LIST);
		ListSelectedRowCollection returnDatas = new ListSelectedRowCollection();
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		//获取全量选择成员 缓存树，点击树节点加载不完成，需要额外获取树数据
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("wholeTreeCache"));
		String viewid = String.valueOf(this.getBaseDataEditId("dimview"));
		for(ListSelectedRow selectedRow : selectedRows) {
			String id = selectedRow.getPrimaryKeyValue().toString();
			TreeNode treeNode = root.getTreeNode(id, MAX_LEVEL);
			if(treeNode == null) {
				continue;
			}
			Map<String, Object> data = (Map<String, Object>) treeNode.getData();
			// The current dimension view id is written into the node's data map, and that map
			// becomes the returned row's data.
			data.put("viewid", viewid);
			// The returned row is keyed by the data map's memberid entry, not by the list row's
			// primary key.
			ListSelectedRow returnRow = new ListSelectedRow(IDUtils.toLong(data.get("memberid")));
			if (data.get("name") != null) {
				returnRow.setName(data.get("name").toString());
			}
			returnRow.setNumber(data.get("number").toString());
			returnRow.setDataMap(data);
			returnDatas.add(returnRow);
		}
		//非按钮方式打开时，缓存视图
		if(!this.getF7Parameter().isOpenByButto()){
			cacheViewId();
		}
		if(returnDatas.size() == 0){
			// An empty result is sent with the clear flag so the caller can treat it as clearing
			// the selection.
			returnDatas.setClearFlag(true);
		}
		this.getView().returnDataToParent(returnDatas);
		this.getView().close();
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		//展开树节点获取树数据
		String expendId = (String)evt.getNodeId();
		// Expansion reads both caches: the loaded tree says what is already displayed, and the
		// whole tree supplies the missing children.
		TreeNode hasLoadTree = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("loadTreeCache"));
		TreeNode expendNode = hasLoadTree.getTreeNode(expendId, MAX_LEVEL);
		//树节点没有子节点才加载
		if(expendNode != null) {
			// A node that already has children was loaded before, so it is left alone to avoid
			// adding duplicates.
			if(expendNode.getChildren() != null && expendNode.getChildren().size() > 0) {
				return;
			}
			TreeNode allTreeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("wholeTreeCache"));
			TreeNode expendNode1 = allTreeNode.getTreeNode(expendId, MAX_LEVEL);
			if(expendNode1 != null) {
				// Returns when the node has no children in the whole tree or is not in it, since
				// there is nothing to load.
				if(expendNode1.getChildren() == null || expendNode1.getChildren().size() == 0) {
					return;
				}
			}else {
				return;
			}
			// Only direct children are cloned, each keeping an empty child list if it has children
			// of its own, so deeper levels load on later expansions.
			expendNode.addChildren(this.clonOneLevelNodes(expendNode1));
			// The grown tree must be written back to the cache, or the next request would read the
			// old version and load this level again.
			this.getPageCache().put(CACHE_LOADTREE, SerializationUtils.serializeToBase64(hasLoadTree));
			TreeView treeView = this.getControl(CONTROL_TREE_LEFT);
			treeView.updateNode(expendNode);
			treeView.expand(expendId);
		}
		
		return;
	}
	
	private TreeNode clonNode(TreeNode node){
		TreeNode treeNode = new TreeNode();
		treeNode.setId(node.getId());
		treeNode.setParentid(node.getParentid());
		
		treeNode.setText(node.getText());
		treeNode.setLeaf(node.isLeaf());
		if(node.getData() != null){
			// The data map is copied into a new HashMap, so puts on the clone's map do not reach
			// the source node's map.
			treeNode.setData(new HashMap<>((Map)node.getData()));
		}
		List<TreeNode> children = node.getChildren();
		if(children != null && children.size() > 0){
			// An empty child list is created only when the source has children; it marks the clone
			// as expandable while leaving its children to be loaded.
			treeNode.setChildren(new ArrayList<>(10));
		}
		return treeNode;
	}
	
	private List<TreeNode> clonOneLevelNodes(TreeNode node){
		List<TreeNode> children = node.getChildren();
		if(children != null && children.size() > 0){
			List<TreeNode> nodes = new ArrayList<>(children.size());
			for(TreeNode child : children){
				nodes.add(clonNode(child));
			}
			return nodes;
		}
		// Returns null, not an empty list, when the node has no children; callers check for null.
		return null;
	}
	
	/**
	 * 递归复制整棵树
	 * @param root
	 * @param leftTreeRoot
	 */
	private void clonWholeTree(TreeNode root, TreeNode leftTreeRoot) {
		// Each cloned child is matched back to the source tree by id to reach its own children, so
		// a deep copy is built one level at a time.
		List<TreeNode> clopyLevelNode = this.clonOneLevelNodes(root);
		leftTreeRoot.setChildren(clopyLevelNode);
		if(clopyLevelNode != null) {
			for(TreeNode treeNode : clopyLevelNode) {
				this.clonWholeTree(root.getTreeNode(treeNode.getId(), MAX_LEVEL), treeNode);
			}
		}
	}
	
	
	/**
	 * 是否选择 包含下级成员
	 * @return
	 */
	protected boolean isAllChilden(){
		Object value = this.getModel().getValue(CONTROL_ALLCHILDEN);
		// Any value other than null or the text "false" counts as on, including "1" and true.
		if(value == null || "false".equals(value.toString())){
			return false;
		}
		return true;
	}
	
	@Override
	public void click(SearchClickEvent evt) {
		baseInfo = getBaseDataInfo();
		List<QFilter> fastQFilters = evt.getFastQFilters();
		// A search with at least one fast filter switches the list to search-all mode; an empty
		// search switches it back to following the tree.
		if(fastQFilters.size() > 0){
			this.getPageCache().put(CACHE_SEARCHALL, "1");
		}else{
			this.getPageCache().put(CACHE_SEARCHALL, "0");
		}
	}
	
	/**
	 * 拼装过滤条件
	 * @return
	 */
	protected List<QFilter> getClickQfilters(){
		TreeView treeView = this.getControl("lefttree");
		//默认查询root节点
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("wholeTreeCache"));
		if (focusNodeId == null) {
			focusNodeId = root.getId();
			// 变量树root节点跳过
			if(TemplateVarCommonUtil.checkIsVar((String)this.getView().getFormShowParameter().getCustomParam("isNeedVar"),"")) {
				List<TreeNode> child = root.getChildren();
				if(child != null && child.size() != 0) {
					focusNodeId = child.get(0).getId();
				}
			}
		}
		List<QFilter> qfilters= new ArrayList<>(4);
		//根据选中的id去树中查询内容
		TreeNode treeNode = root.getTreeNode(focusNodeId,MAX_LEVEL);
		Map<String, Object> data = (Map<String, Object>) treeNode.getData();
		String number = data.get("number").toString();
		String longnumber = data.get("longnumber").toString();
		
		QFilter clickQfilter = null;
		if(isAllChilden()){
			//查询包含下级
			clickQfilter = new QFilter("longnumber", "like", longnumber + "!%");
			//层次结构时，过滤掉抵消组织节点
			if(isEntity(baseInfo.getDimNumber())){
				// For the entity dimension, offset-entry members are excluded from the descendant
				// set.
				clickQfilter.and(new QFilter("isoffsetentry", "=", "0"));
			}
		}else{
			//不包含下级
			List<Long> memberIds = new ArrayList<>(10);
			List<TreeNode> children = treeNode.getChildren();
			if(children != null){
				for(TreeNode child : children){
					memberIds.add(Long.valueOf(child.getId()));
				}
			}
			clickQfilter = new QFilter("id", "in", memberIds);
		}
		//查询包含自己
		//非全局根结点时
		if(!"-1".equals(treeNode.getParentid())) {
			clickQfilter.or(new QFilter("number", "=", number));
		}
		// The leaf and optional-number restrictions are AND-ed onto the combined filter.
		this.setOptionalQfilter(clickQfilter);
		qfilters.add(clickQfilter);
		return qfilters;
	}
	
	/**
	 * 针对需要添加虚拟成员的前端样式，获取列表的过滤条件时，还需要把虚拟成员也显示出来
	 * @param qFilters
	 */
	protected void setAddVirtualMemberFilter(List<QFilter> qFilters){
		// Does nothing unless the picker parameters ask for virtual members.
		if(!this.getF7Parameter().isNeedAddVirtualMember()){
			return ;
		}
		String focusNodeId = ((TreeView) this.getControl(CONTROL_TREE_LEFT)).getTreeState().getFocusNodeId();
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("wholeTreeCache"));
		if (focusNodeId == null) {
			focusNodeId = root.getId();
		}
		Set<Long> addVirtualMemberIds = this.getAddVirtualMemberIds();
		for(QFilter qFilter : qFilters){
			//如果是节点是根节点，则所有的虚拟节点都需要显示，否则判断点击的节点是否有虚拟成员
			if(focusNodeId.equals(root.getId())){
				qFilter.or(new QFilter("id", "in", addVirtualMemberIds));
			}else if(addVirtualMemberIds.contains(IDUtils.toLong(focusNodeId))){
				qFilter.or(new QFilter("id", "=", IDUtils.toLong(focusNodeId)));
			}
		}
	}
	
	/**
	 * 鹰眼模糊搜索全部
	 * @return
	 */
	protected boolean isSaerchAll(){
		String target = this.getPageCache().get("isSearchAll");
		// Only an explicit "0" or no cache entry counts as off; click writes "1" or "0".
		if(target == null || "0".equals(target)){
			return false;
		}
		return true;
	}
	
	/**
	 * 复选框 保持树结构、仅显示叶子成员、不显示叶子成员、可选成员
	 * @param qFilter
	 */
	protected void setOptionalQfilter(QFilter qFilter) {
		BaseF7Parameter f7Parameter = this.getF7Parameter();
		// These limits apply only in keep-tree mode, and only one is used, in the order only-leaf,
		// not-leaf, then the optional number list.
		if(f7Parameter.isKeepTree()) {
			boolean onlyLeaf = f7Parameter.isOnlyLeaf();
			boolean notLeaf = f7Parameter.isNotLeaf();
			List<String> optional = f7Parameter.getOptionalNumber();
			if(onlyLeaf) {
				qFilter.and(new QFilter("isleaf", "=", "1"));
			}else if(notLeaf) {
				qFilter.and(new QFilter("isleaf", "=", "0"));
			}else if(optional != null) {
				qFilter.and(new QFilter("number", "in", optional));
			}
		}
	}
	
	@Override
	protected void setDimViewOrDataSetStyle(){
		super.setDimViewOrDataSetStyle();
		Object object = this.getModel().getValue("dimview");
		// The view panel is hidden when no dimension view is set.
		if(object == null){
			// 当前场景维度信息维空
			this.getView().setVisible(Boolean.FALSE, "viewflexpanel");
		}
		//由报表插入成员跳转的该成员选择器是 只针对会计科目过滤凭证类型的
		String account = (String)this.getView().getFormShowParameter().getCustomParam("account");
		// The account panel is shown only when the custom parameter account equals adjaccount.
		if("adjaccount".equals(account)){
			this.getView().setVisible(Boolean.TRUE, "accountpannel");
		}
		//是否显示借贷方向,不显示时隐藏借贷方向信息
		if(!this.getF7Parameter().isShowDrcrdirect()){
			this.getView().setVisible(Boolean.FALSE, "status");
		}
	}
	
	/**
	 * 若只选一个成员 则 默认将该成员反选在树上
	 */
	private void singleSelectDisplay(){
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		ListSelectedRowCollection selectedRows = listShowParameter.getListSelectedRowCollection();
		
		// Anything other than exactly one preselected row, including none, focuses the default
		// node instead of revealing a member.
		if(selectedRows.size() != 1){
			this.focusNode(null,true);
			return;
		}
		
		String nodeid = selectedRows.get(0).getPrimaryKeyValue().toString();
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("wholeTreeCache"));
		//根据选中的id去树中查询内容
		TreeNode treeNode = root.getTreeNode(nodeid,MAX_LEVEL);
		
		//异常情况处理
		if(treeNode == null) {
			// A preselected id that is not in the whole tree falls back to the default node, since
			// focusNode treats null as that node.
			this.focusNode(treeNode,true);
			return ;
		}
		
		List<String> parentPath = findParentPath(root,nodeid,new ArrayList<>(10));
		TreeView treeView = this.getControl("lefttree");
		//展开树节点获取树数据
		for(int i = parentPath.size()-1; i>0;i--) {
			String expendId = parentPath.get(i);
			treeView.expand(expendId);
			TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeView,null,expendId);
			this.queryTreeNodeChildren(treeNodeEvent);
		}
		TreeNode currentRoot = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_LOADTREE));
		this.focusNode(currentRoot.getTreeNode(parentPath.get(0), MAX_LEVEL),true);
	}
	
	/**
	 * 树节点反选
	 * @param treeNode 树节点
	 * @param init 是否初始化时，设置监听事件，不是的话，调用treeNodeClick事件，不会通过监听获取
	 */
	
	protected void focusNode(TreeNode treeNode,boolean init) {
		TreeView  treeView = this.getControl("lefttree");
		if(treeNode == null) {
			// A null node means the root of the displayed tree; for a variable tree its first
			// child is used instead, when there is one, and the root is hidden.
			treeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_LOADTREE));
			// 变量树root节点跳过
			if(TemplateVarCommonUtil.checkIsVar((String)this.getView().getFormShowParameter().getCustomParam("isNeedVar"),"")) {
				List<TreeNode> child = treeNode.getChildren();
				if(child != null && child.size() != 0) {
					treeNode = child.get(0);
				}
				treeView.setRootVisible(false);
			}
		}
		treeView.focusNode(treeNode);
		// On first display the click and filter listeners are registered here, so the simulated
		// click below refreshes the list with this node's filters.
		if(init) {
			treeView.addTreeNodeClickListener(this);
			BillList billList = this.getControl(CONTROL_BILL_LIST);
			billList.addSetFilterListener(this);
		}
		treeView.treeNodeClick(treeNode.getParentid(),treeNode.getId());
	}
	
	/**
	 * 搜索中如果包含#号，列表上的筛选项中的名称多一个数字1，需要移除
	 * @param qFilters
	 */
	private void removeSearchQfilter(List<QFilter> qFilters){
		if(qFilters != null && qFilters.size() > 0){
			QFilter qFilter = qFilters.get(qFilters.size() - 1);
			// Only the last filter is checked, and it is removed only when all three conditions
			// match: property "1", comparison ftlike and a value containing #.
			if("1".equals(qFilter.getProperty()) && "ftlike".equals(qFilter.getCP()) && qFilter.getValue().toString().contains("#")){
				qFilters.remove(qFilter);
			}
		}
	}

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                // Rows from the normal query are kept; the extra handling applies only when the
                // form was opened with the variable parameter.
                DynamicObjectCollection rows = super.getData(startRow, pageSize);
                //递归父节点查找变量树根节点，进行变量数据特殊处理
                if(!TemplateVarCommonUtil.checkIsVar((String)MemberLeftTreeF7.this.getView().getFormShowParameter().getCustomParam("isNeedVar"),"")){
                    return rows;
                }
                //返回的数据为空
                if(rows.isEmpty()){
                    // An empty page is filled by hand only when the focused node is under the
                    // variable root.
                    if(MemberLeftTreeF7.this.checkIsVar(null)){
                        //手动查询结构并赋值
                        DynamicObjectType type = MemberLeftTreeF7.this.getDynamicObjectType();
                        // Rows can be built only with a row type stored earlier, when a non-empty
                        // page came back; without one the empty result is returned.
                        if(type == null){
                            return rows;
                        }
                        TreeNode node = MemberLeftTreeF7.this.getSelectNode(null);
                        List<TreeNode> childNodes = node.getChildren();

                        if (childNodes == null) {
                            childNodes = new ArrayList<>(16);
                        }
                        //当初始节点为非根节点的时候才加入
                        if(!getVarNumber().equals(((Map)(node.getData())).get("longnumber"))) {
                            childNodes.add(node);
                        }
                        for (TreeNode child : childNodes) {
                            DynamicObject object = new DynamicObject(type);
                            Map<String, Object> dataMap = (Map<String, Object>) child.getData();
                            object.set("id", child.getId());
                            object.set("name", child.getText());
                            // The number column takes the node's long number, and level and
                            // aggoprt are left null because the tree node has no values for them.
                            object.set("number", dataMap.get("longnumber"));
                            object.set("level", null);
                            object.set("aggoprt", null);
                            rows.add(object);
                        }
                    }
                    return rows;
                }
                DynamicObjectType dynamicObjectType = ((DynamicObject)rows.get(0)).getDynamicObjectType();
                // The type of a real result is stored in the parent view's page cache so a later
                // empty page can still build rows.
                MemberLeftTreeF7.this.setDynamicObjectType(dynamicObjectType);
                return rows;
            }
        });
    }


    /**
     * 查询自己以及递归父菜单是否根节点
     * @param nodeId
     * @return
     */
    private Boolean checkIsVar(String nodeId){
        TreeNode node = getSelectNode(nodeId);
        if(node == null){
            return false;
        }
        // Walks up through parent ids until it reaches a node whose parent is the fixed root id,
        // then checks whether that node's long number is the variable display number; a node
        // missing from the whole tree gives false.
        if(StringUtils.equals("ID-9527",node.getParentid())){
            //父节点是root
            Map<String, Object> data =  (Map<String, Object>) node.getData();
            return getVarNumber().equals(data.get("longnumber"));
        }
        return checkIsVar(node.getParentid());
    }

    /**
     * 获取选中节点
     * @param nodeId
     * @return
     */
    private TreeNode getSelectNode(String nodeId){
        String rootCache = getPageCache().get("wholeTreeCache");
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootCache);

        //未指定节点时取当前焦点节点
        if(StringUtils.isEmpty(nodeId)){
            TreeView treeView = (TreeView) getView().getControl(CONTROL_TREE_LEFT);
            nodeId = treeView.getTreeState().getFocusNodeId();
        }
        return root.getTreeNode(nodeId, 10);
    }

    private void setDynamicObjectType(DynamicObjectType dynamicObjectType){
        // The type goes to the parent view's page cache, not this form's, as a byte-serialized
        // string.
        getView().getParentView().getPageCache().put("type", ObjectSerialUtil.toByteSerialized(dynamicObjectType));
    }

    private DynamicObjectType getDynamicObjectType(){
        String type = getView().getParentView().getPageCache().get("type");
        if(StringUtils.isEmpty(type)){
            return null;
        }
        return (DynamicObjectType)ObjectSerialUtil.deSerializedBytes(type);
    }

    private static String getVarNumber(){
        return TemplateVarCommonUtil.getVarDisplayNumber();
    }
}
