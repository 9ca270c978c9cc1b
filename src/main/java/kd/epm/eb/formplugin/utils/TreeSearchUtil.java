/*
 * Implements text search over a form's TreeView. The tree is read back from the page cache, either
 * plain or in a compressed array form. Matching nodes are collected in depth-first preorder; the
 * first is focused and its ancestors expanded. The match list (Base64) and a focus index are
 * stored in the page cache under keys taken from TreeSearchParam, and getLeftOrRight later reads
 * them to move the focus one step backward or forward. The tree cache entry must already be filled
 * by the caller, and searchMember must run before getLeftOrRight. The remaining public methods are
 * plain walks: preorder collection, an id-to-node map and level order.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;

@SuppressWarnings("unchecked")
public class TreeSearchUtil {

	
	/**
	 * Used only to write the timing stats gathered while decoding a compressed tree.
	 */
	public final static Log log = LogFactory.getLog(TreeSearchUtil.class);

	/**
	 * 控件标识
	 */
	public static final String SEARCHCONTROL = "searchap";

	/**
	 * 搜索上一个
	 */
	public static final String SEARCH_BEFORE = "searchbefore";

	/**
	 * 搜索下一个
	 */
	public static final String SEARCH_NEXT = "searchnext";

	/**
	 * 最大树深度
	 */
	public static final int MAX_lEVEL = 20;
	/**
	 * 默认参数 树Key
	 */
	public static final String TREE_KEY = "treeviewap";
	/**
	 * 默认参数 focus
	 */
	public static final String FOCUS = "focus";
	/**
	 * 默认参数 rowList
	 */
	public static final String RESULT_LIST = "resultList";
	/**
	 * 默认参数 树渲染缓存key
	 */
	public static final String TREE_CACHE_NAME = "treeCacheName";
	/**
	 * 默认参数 历史焦点结点缓存key
	 */
	public static final String OLD_NODE_CACHE_NAME = "oldNodeCacheName";
	
	public static boolean CONTROL_SET_ORG_FLAG = false;
	/**
	 * 树搜索参数
	 *
	 */
	public static class TreeSearchParam{
		/**
		 * 树Key
		 */
		private String treeKey;
		/**
		 * 树渲染缓存key
		 */
		private String treeCacheName;
		
		/**
		 * rowlist
		 */
		private String resultList;
		/**
		 * focus
		 */
		private String focus;
		
		/**
		 * 历史焦点结点缓存key
		 */
		private String oldNodeCacheName;
		
		/**
		 * 跳过根节点
		 */
		private boolean skipRoot;
		/**
		 * Picks the step direction in getLeftOrRight; it stays LEFT unless a constructor taking a
		 * status sets it.
		 */
		private SearchBtnStatus status = SearchBtnStatus.LEFT;

		/**
		 * 默认参数的构造
		 */
		public TreeSearchParam() {
			// Every instance built this way uses the same cache keys, so two searchable trees on
			// one page would overwrite each other's search state; the suffix constructors give
			// distinct keys.
			this(TreeSearchUtil.TREE_KEY, 
					TreeSearchUtil.TREE_CACHE_NAME, 
					TreeSearchUtil.RESULT_LIST, 
					TreeSearchUtil.FOCUS, 
					TreeSearchUtil.OLD_NODE_CACHE_NAME);
		}

		@Deprecated
		public TreeSearchParam(String treeKey) {
			this(treeKey, 
					TreeSearchUtil.TREE_CACHE_NAME, 
					TreeSearchUtil.RESULT_LIST, 
					TreeSearchUtil.FOCUS, 
					TreeSearchUtil.OLD_NODE_CACHE_NAME);
		}

		public TreeSearchParam(String treeKey, String treeCacheName) {
			this(treeKey, 
					treeCacheName, 
					TreeSearchUtil.RESULT_LIST, 
					TreeSearchUtil.FOCUS, 
					TreeSearchUtil.OLD_NODE_CACHE_NAME);
		}

		/**
		 * @param treeKey
		 * @param status
		 */
		public TreeSearchParam(String treeKey, SearchBtnStatus status) {
			this(treeKey, 
					TreeSearchUtil.TREE_CACHE_NAME,
					TreeSearchUtil.RESULT_LIST,
					TreeSearchUtil.FOCUS,
					TreeSearchUtil.OLD_NODE_CACHE_NAME,
					status);
		}
		
		/**
		 * @param treeKey
		 * @param treeCacheName
		 * @param suffix
		 */
		public TreeSearchParam(String treeKey, String treeCacheName, String suffix) {
			// The suffix is appended to the result, focus and old-node keys but not to the tree
			// cache key; suffix "2" gives "resultList2", "focus2" and "oldNodeCacheName2".
			this(treeKey, 
					treeCacheName,
					TreeSearchUtil.RESULT_LIST+suffix,
					TreeSearchUtil.FOCUS+suffix,
					TreeSearchUtil.OLD_NODE_CACHE_NAME+suffix);
		}

		/**
		 * @param treeKey
		 * @param treeCacheName
		 * @param suffix
		 * @param status
		 */
		public TreeSearchParam(String treeKey, String treeCacheName, String suffix, SearchBtnStatus status) {
			this(treeKey,
					treeCacheName,
					TreeSearchUtil.RESULT_LIST+suffix,
					TreeSearchUtil.FOCUS+suffix,
					TreeSearchUtil.OLD_NODE_CACHE_NAME+suffix,
					status);
		}

		/**
		 * @param treeKey
		 * @param treeCacheName
		 * @param status
		 */
		@Deprecated
		public TreeSearchParam(String treeKey, String treeCacheName,
				SearchBtnStatus status) {
			this(treeKey, 
					treeCacheName, 
					TreeSearchUtil.RESULT_LIST, 
					TreeSearchUtil.FOCUS, 
					TreeSearchUtil.OLD_NODE_CACHE_NAME, 
					status);
		}

		/**
		 * @param treeKey
		 * @param treeCacheName
		 * @param resultList
		 * @param focus
		 * @param oldNodeCacheName
		 */
		@Deprecated
		public TreeSearchParam(String treeKey, String treeCacheName,
				String resultList, String focus, String oldNodeCacheName) {
			// skipRoot and nodeCompress start false and must be set through their setters.
			super();
			this.treeKey = treeKey;
			this.treeCacheName = treeCacheName;
			this.resultList = resultList;
			this.focus = focus;
			this.oldNodeCacheName = oldNodeCacheName;
		}

		/**
		 * @param treeKey
		 * @param treeCacheName
		 * @param resultList
		 * @param focus
		 * @param oldNodeCacheName
		 * @param status
		 */
		@Deprecated
		public TreeSearchParam(String treeKey, String treeCacheName,
				String resultList, String focus, String oldNodeCacheName,
				SearchBtnStatus status) {
			this(treeKey, treeCacheName, resultList, focus, oldNodeCacheName);
			this.status = status;
		}

		/**
		 * @return the treeKey
		 */
		public String getTreeKey() {
			return treeKey;
		}

		/**
		 * @return the status
		 */
		public SearchBtnStatus getStatus() {
			return status;
		}

		/**
		 * @return the treeCacheName
		 */
		public String getTreeCacheName() {
			return treeCacheName;
		}

		/**
		 * @return the resultList
		 */
		public String getResultList() {
			return resultList;
		}

		/**
		 * @return the focus
		 */
		public String getFocus() {
			return focus;
		}

		/**
		 * @return the skipRoot
		 */
		public boolean isSkipRoot() {
			return skipRoot;
		}
		

		/**
		 * @param skipRoot the skipRoot to set
		 */
		public void setSkipRoot(boolean skipRoot) {
			this.skipRoot = skipRoot;
		}

		/**
		 * @return the oldNodeCacheName
		 */
		public String getOldNodeCacheName() {
			return oldNodeCacheName;
		}
		
		/**
		 * When true, the tree cache entry is read as a compressed node array; otherwise it is read
		 * as a plain cached TreeNode.
		 */
		private boolean nodeCompress = false;
		public void setNodeCompress(boolean nodeCompress) {
			this.nodeCompress=nodeCompress;
		}
		protected boolean isNodeCompress() {
			return nodeCompress;
		}
	}
	public enum SearchBtnStatus{
		LEFT,
		RIGHT;
	}
	
	/**
	 * Builds an id-to-node map of the whole tree, then walks upward from parentid, expanding each
	 * ancestor. The walk stops at an unknown id, an empty parent id, the root's id, or after
	 * MAX_lEVEL (20) steps. For the chain C, B, A with A as root, starting at C, it expands C and
	 * B and stops before A.
	 */
	public static void expand(String parentid,TreeView treeView,TreeNode root){
		
		if(root==null||treeView==null||StringUtils.isEmpty(parentid)){
			return;
		}
		
		Map<String,TreeNode> outRefMap=new HashMap<String,TreeNode>(16);
		
		TreeSearchUtil.getNode2Map(root, outRefMap);
		
		for(int i=0;i<MAX_lEVEL;i++){
			TreeNode treeNode = outRefMap.get(parentid);
			if(treeNode==null){
				break;
			}
			treeView.expand(treeNode.getId());
			parentid=treeNode.getParentid();
			if(StringUtils.isEmpty(parentid)||parentid.equals(root.getId())){
				break;
			}
		}
	}
	

	/**
	 * 搜索匹配的结点
	 * @param view
	 * @param pageCache
	 * @param param 
	 */
	public static void searchMember(String text, IFormView view,
			IPageCache pageCache,TreeSearchParam param) {
		// Matches on node text only, not on number.
		searchMember(text, view, pageCache, param, false);
	}
		
	/**
	 * 搜索匹配的结点
	 * @param view
	 * @param pageCache
	 * @param param 
	 * @param isQueryNumber 是否同时按编码匹配
	 */
	public static void searchMember(String text, IFormView view,
			IPageCache pageCache,TreeSearchParam param,boolean isQueryNumber) {
		// Empty text clears only the stored result list; the focus and old-node entries stay as
		// they were.
		if(text == null || "".equals(text)){
			pageCache.put(param.getResultList(), null);
			view.showTipNotification(ResManager.loadKDString("请搜索需要的内容。", "TreeSearchUtil_0", "epm-eb-formplugin", new Object[0]));
		}else{
			String treeCache = pageCache.get(param.getTreeCacheName());
			// With no cached tree, nothing in the cache is changed.
			if(treeCache == null){
				view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
				return;
			}
			//获取树结构
			TreeNode root = null;
			if (param.isNodeCompress()) {
				root = getCompressTreeNode(treeCache);
			} else {
				root = getTreeNode(treeCache);
			}
			
			//获得所有符合条件的节点
			List<TreeNode> nodes=TreeSearchUtil
					.seekChildrenIf(root, p -> isMatch(p, text, isQueryNumber));
			
			// seekChildrenIf tests the root first, so a matching root can only be at index 0.
			if(!nodes.isEmpty()&&param.isSkipRoot()){
				if(nodes.get(0).equals(root)){
					nodes.remove(0);
				}
			}
			
			if(!nodes.isEmpty()){
				//获得树句柄
				TreeView control = getControl(view, param.getTreeKey());
				//选中第一个
				selectNode(nodes.get(0), control, root, pageCache, param.getOldNodeCacheName());
				//将list结果存入缓存
				pageCache.put(param.getResultList(), SerializationUtils.serializeToBase64(TreeNodeUtils.getBaseClone(nodes)));
				pageCache.put(param.getFocus(), "0");
			}else{
				
				// On no match, the node cached under the old-node key has its color reset and is
				// pushed back to the tree, and then all three search entries are cleared.
				TreeNode old = F7TreeUtils.getCacheTreeNodeData(pageCache,param.getOldNodeCacheName());
				
				if(old!=null){
					old.setColor("");
					TreeView oldcontrol = (TreeView)view.getControl(param.getTreeKey());
					oldcontrol.updateNode(old);
				}
				
				clearSearchPageCache(pageCache, param);
				view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "TreeSearchUtil_1", "epm-eb-formplugin", new Object[0]));
			}
		}
	}

	//匹配条件
	private static boolean isMatch(TreeNode p, String text, boolean isQueryNumber) {
		// Matching is a case-insensitive substring test, so "ab" matches "CAB". The number is
		// checked only when the text fails and isQueryNumber is set.
		if(p == null){
			return false;
		}else if(StringUtils.isEmpty(text)){
			return true;
		}
		boolean isMatch =  p.getText().toLowerCase().contains(text.toLowerCase());
		if(!isMatch && isQueryNumber){
			String number = getNumber(p);
			isMatch = number != null && number.toLowerCase().contains(text.toLowerCase());
		}
		return isMatch;
	}

	private static String getNumber(TreeNode p) {
		// A number exists only when the node data is a Map whose "number" value is a String.
		if(p.getData() instanceof Map){
			Object obj = ((Map)p.getData()).get("number");
			if(obj instanceof String){
				return (String)obj;
			}
		}
		return null;
	}

	/**
	 * 清理缓存参数
	 * @param pageCache
	 * @param param 
	 */
	public static void clearSearchPageCache(IPageCache pageCache, TreeSearchParam param) {
		pageCache.put(param.getResultList(), null);
		pageCache.put(param.getFocus(), null);
		pageCache.put(param.getOldNodeCacheName(), null);
	}

	/**
	 * 选中树的结点
	 * @param fnode
	 * @param tree
	 * @param root
	 * @param pageCache
	 * @param oldNodeCacheName 
	 */
	private static void selectNode(TreeNode fnode, TreeView tree, TreeNode root,
			IPageCache pageCache, String oldNodeCacheName) {
		
		if(fnode==null||tree==null){
			return;
		}
		
		// The cloned node is focused, but the ancestor walk uses the original node's parent id
		// against the freshly loaded root.
		TreeNode node = TreeNodeUtils.getBaseClone(fnode);
		
        tree.focusNode(node);

        expand(fnode.getParentid(),tree,root);
	}

	/**
	 * 左右切换选中
	 * @param pageCache
	 * @param view
	 * @param param
	 */
	public static void getLeftOrRight(IPageCache pageCache,IFormView view,TreeSearchParam param){

		String rowcache = pageCache.get(param.getResultList());
		// There is no stored list when no search has run, when the text was empty, or after a
		// search found nothing.
		if (rowcache == null) {
			view.showTipNotification(ResManager.loadKDString("未找到匹配项。", "TreeSearchUtil_4", "epm-eb-formplugin", new Object[0]));
			return;
		}

		List<TreeNode> rowList = (List<TreeNode>)SerializationUtils.deSerializeFromBase64(rowcache);

		// Relies on the focus index stored together with the list by searchMember.
		int rowCount = Integer.parseInt(pageCache.get(param.getFocus()));
		// With 3 matches and focus 2, RIGHT shows the last-record tip, while LEFT moves focus to
		// 1; at focus 0, LEFT shows the first-record tip.
		if (SearchBtnStatus.LEFT == param.getStatus()) {
			if (0 == rowCount) {
				view.showTipNotification(ResManager.loadKDString("当前选中的是第一条记录。", "TreeSearchUtil_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			rowCount=rowCount-1;
		}else if (SearchBtnStatus.RIGHT == param.getStatus()) {
			if ((rowList.size() - 1) == rowCount) {
				view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条记录。", "TreeSearchUtil_3", "epm-eb-formplugin", new Object[0]));
				return;
			}
			rowCount=rowCount+1;
		}else{
			return;
		}
		
		// The new index is saved before selection, so the next click continues from it.
		pageCache.put(param.getFocus(), String.valueOf(rowCount));

		TreeNode focusNode = rowList.get(rowCount);

		// The tree is rebuilt from the cache on each step and must be the same tree that produced
		// the stored match list.
		TreeNode root = null;
		if(param.isNodeCompress()){
			 root = getCompressTreeNode(pageCache.get(param.getTreeCacheName()));
		}else{
			root = getTreeNode(pageCache.get(param.getTreeCacheName()));
		}
		selectNode(focusNode, getControl(view, param.getTreeKey()), root, pageCache, param.getOldNodeCacheName());
	}



	private static TreeNode getTreeNode(String treeNodeCache) {

		return F7TreeUtils.getCacheTreeNodeData(treeNodeCache);
	}
	
	private static TreeNode getCompressTreeNode(String treeNodeCache) {
		// Stats are logged in finally, so they are written even when decoding throws.
		LogStats stats = new LogStats("budget-tree-log : ");
		try {
			String _treeNodeCache = F7TreeUtils.getCacheData(treeNodeCache,stats);
			// The decoded string is a JSON array of Object[] rows, which Node2Array turns back
			// into a tree.
			List<Object[]> nodes = SerializationUtils.fromJsonStringToList(_treeNodeCache, Object[].class);
			return Node2Array.get().fromArray(nodes);
		} finally {
			log.info(stats.toString());
		}
	}

	/**
	 * desc:根据控件key获取对应的树控件
	 * @param view
	 * @param treeKey
	 */
	private static TreeView getControl(IFormView view, String treeKey) {

		TreeView control = (TreeView)view.getControl(treeKey);

		return control;
	}

	/**
	 * 函数式编程 
	 * 从根节点遍历树，获取指定条件的节点的列表
	 * @param root
	 * @param p
	 */
	public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p){
		// A null root gives an empty list. Otherwise the root is tested first, then each child
		// before its own subtree (preorder).
		if(root==null){
			return new ArrayList<>(1);
		}
		Recorder<List<TreeNode>> r = new Recorder<List<TreeNode>>(new ArrayList<>(16));
		if(p.test(root)){
			r.getRecord().add(root);
		}
		if(root.getChildren()!=null){
			cycleSeekNodes(root,p,r);
		}
		return r.getRecord();
	}

	/**
	 * 函数式编程 
	 * 递归遍历非空节点
	 * @param node
	 * @param p
	 * @param r
	 */
	private static void cycleSeekNodes(TreeNode node, 
			Predicate<TreeNode> p, Recorder<List<TreeNode>> r){
		// Recursion depth equals tree depth; unlike expand there is no level cap.
		node.getChildren().forEach(t->{
			if(p.test(t))
				r.getRecord().add(t);
			if(t.getChildren()!=null)
				cycleSeekNodes(t,p,r);
		});
	}

	/**
	 * 递归遍历树
	 * @param root
	 * @param outRefMap id 与 node 的Map
	 */
	public static void getNode2Map(TreeNode root, Map<String, TreeNode> outRefMap){

		// The root must be non-null. Nodes with a duplicate id overwrite earlier ones, so the map
		// holds the last one visited in preorder.
		outRefMap.put(root.getId(), root);

		if (root.getChildren() != null) {

			for (TreeNode treeNode : root.getChildren()) {

				getNode2Map(treeNode, outRefMap);
			}
		}
	}

	/**
	 * Same preorder as seekChildrenIf but without a filter, and the root is always included.
	 */
	public static List<TreeNode> getNodeList(TreeNode root){

		Recorder<List<TreeNode>> r = new Recorder<List<TreeNode>>(new ArrayList<>(16));

		r.getRecord().add(root);

		if(root.getChildren()!=null){
			addChildren2List(root,r);
		}

		return r.getRecord();
	}

	private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r){
		node.getChildren().forEach(t->{
			r.getRecord().add(t);
			if(t.getChildren()!=null){
				addChildren2List(t,r);
			}
		});
	}

	/**
	 * 树的 层级遍历
	 * @param root
	 */
	public static Queue<TreeNode> getQueue(TreeNode root){

		// Breadth-first: for root A with children B and C, where B has child D, the result is A,
		// B, C, D.
		Queue<TreeNode> queue = new LinkedList<TreeNode>();
		Queue<TreeNode> result = new LinkedList<TreeNode>();//返回的队列

		queue.add(root);

		while(!queue.isEmpty()){

			TreeNode node = queue.poll();

			result.add(node);

			List<TreeNode> children = node.getChildren();

			if(children!=null){

				for(TreeNode child : children)
					queue.add(child);
			}
		}

		return result;
	}
}
