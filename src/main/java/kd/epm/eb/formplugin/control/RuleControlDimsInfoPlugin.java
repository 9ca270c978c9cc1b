/*
 * Builds a left-hand tree of one dimension's members and keeps only the members whose id or linked
 * memberId is in the "dimIds" form parameter, plus their ancestors. On new data, getLeftRoot picks
 * the dimension, queries its members, drops members in a permission set and links the rest into
 * TreeNodes. dealTree then prunes the tree, and the result is shown, expanded and cached as JSON
 * in the page cache. The expand and collapse buttons rebuild the view from that cached JSON.
 * Search, next and previous go through CommonServiceHelper, and its result codes 1 and 2 become
 * tip messages.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description:只显示已勾选维度成员及其上级的维度成员树
 */

public class RuleControlDimsInfoPlugin extends AbstractFormPlugin {
	private static final String treeKey = "treeleft";// 树结构
	/**
	 * Page cache key for the JSON of the pruned root; the same literal is passed as the key
	 * argument to the CommonServiceHelper search calls.
	 */
	private static final String treeNodeKey = "treeNodeleft";// 树结构
	
	
	/**
	 * Filled lazily from the "dimIds" parameter by getRightCheckNodeIds; if that parameter is
	 * absent the list stays empty, so every check re-reads the parameter.
	 */
	private List<String> rightTreeCheckedNodeIds = new ArrayList<>(16);//前台勾选的维度成员ID
	
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	    // These keys must match the branches in click; "searchbefore" and "searchnext" step
	    // through matches found by the enter-key search.
	    this.addClickListeners(new String[] { "allexpand", "allshrink", "buttonreflesh","searchbefore", "searchnext" });
	    Search sl = (Search)this.getControl("searchapleft");
	    //搜索 功能
	    sl.addEnterListener(new SearchEnterListener() {
		      public void search(SearchEnterEvent event) {
		    	  searchTreeNodes(event.getText());
		      }
	    });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		initLeftTree();
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String actionKey = ((Control)evt.getSource()).getKey();
		
		if (actionKey.equals("allexpand")) {//展开
			this.spreadAll();
		} else if (actionKey.equals("allshrink")) {//收起
			this.collapseAll();
		} else if (actionKey.equals("buttonreflesh")) {// 刷新
			// Searches with empty text first, then rebuilds the tree from the database and
			// re-caches it.
			CommonServiceHelper.searchTreeNode(this.getPageCache(), (TreeView)this.getControl("treeNodeleft"), "treeNodeleft", "");
			this.initLeftTree();
		} else if (actionKey.equals("searchbefore")) {// 上一个
			this.searchBefore();
		} else if (actionKey.equals("searchnext")) {// 下一个
			this.searchNext();
		}
	}
	
	/**
	 * 初始化左树
	 */
	private void initLeftTree() {
		//调用动态表单树加载默认数据
		TreeView leftTree  = (TreeView)this.getControl(treeKey);
		TreeNode root = this.getLeftRoot();
		// The return value is ignored, so the root itself is always shown even when it is
		// unchecked and has no checked descendants.
		dealTree(root);// 只保留勾选的节点及其上级
		leftTree.deleteAllNodes();
		leftTree.addNode(root);
		// Cached before the opened flags are set below, so the cached JSON holds the pruned tree
		// without them; spreadAll and collapseAll start from this copy.
		this.cacheLeftRoot(root);
		if(root.getChildren() !=null) {
			root.setIsOpened(true);
			spreadChild(root);
		}
	}
	
	
	/**
	 * 搜索树结构
	 */
	private void searchTreeNodes(String SearchInfo) {
		IPageCache pageCache = this.getPageCache();
		TreeView leftTreeView  = (TreeView)this.getControl(treeKey);
		int result = CommonServiceHelper.searchTreeNode(pageCache, leftTreeView, "treeNodeleft", SearchInfo);
		// Per the tips, 1 means empty input and 2 means no match; any other value shows nothing.
		if(result == 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlDimsInfoPlugin_0", "epm-eb-formplugin"));
		} else if(result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("没有响应数据", "RuleControlDimsInfoPlugin_1", "epm-eb-formplugin"));
		}
	}
	
	private Object getInfoFromFormParam(String key) {
		FormShowParameter formParam = this.getView().getFormShowParameter();
		return formParam.getCustomParam(key);
	}
	
	/**
	 * 获取左树根节点
	 */
	private TreeNode getLeftRoot(){
		String modelID = String.valueOf(this.getInfoFromFormParam("modelId"));
		Long modelId = IDUtils.toLong(modelID);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		//当前维度成员树
		QFilter qModel = new QFilter("model","=", modelId);
		QFilter qSys = new QFilter("issysdimension", "=", false);
		DynamicObjectCollection dimensions  = QueryServiceHelper.query("epm_dimension", "id,number",
				new QFilter[]{qModel,qSys}, "dseq");
		Object columnIndex = this.getInfoFromFormParam("columnIndex");
		Long dimensionId = null;
		String dimNum;
		// columnIndex is 1-based over the model's non-system dimensions ordered by dseq; for
		// example "3" selects dimensions.get(2). Without it, the dimension comes from the
		// "dimNumber" parameter.
		if(columnIndex == null) {
			Object dimNumber = this.getInfoFromFormParam("dimNumber");
			dimNum= dimNumber.toString();
			dimensionId = modelCache.getDimension(dimNum).getId();
		} else {
			DynamicObject customDim = dimensions.get(Integer.parseInt(columnIndex.toString())-1);
			dimensionId = customDim.getLong("id");
			dimNum= customDim.getString("number");
		}
		// Adds the dimension condition to qModel, which is then reused as the member query filter.
		qModel.and("dimension", "=", dimensionId);
        TreeNode membertree = new TreeNode();
        
        DynamicObjectCollection org = null;
        // Models that pass hasBusinessModel read members of the dimension's default view, which
        // carry memberid. Other models read the custom member tree, which has no memberid, so
        // matching falls back to node ids only.
        if(CommonUtils.hasBusinessModel(modelId)){
            Long viewId = modelCache.getDefaultViewIdOnDim(dimNum);
            qModel.and("view", "=", viewId);
			org = QueryServiceHelper.query("eb_viewmember", "id,number,name,parent,memberid",
                    new QFilter[] { qModel }, "parent");
		} else {
			org = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,name,parent",
                    new QFilter[] { qModel }, "parent");
		}
		
		// With no rows, an empty node with no id is returned, and initLeftTree still shows and
		// caches it.
		if (org.isEmpty()) {
			return membertree;
		}
		// 取第一条作为根节点
		String rootID = org.get(0).getString("id");
		membertree.setId(rootID);
		membertree.setText(org.get(0).getString("number") + " " +org.get(0).getString("name"));
		org.remove(0);

		// 开始获取没有权限管控的成员集合
        Set<Long> noPermMembIds = DimMembPermHelper.getPermMemberIds(dimNum, Long.valueOf(Long.parseLong(modelID)), Long.valueOf(0L), null, DimMembPermType.READ, false);
        // Members whose ids are in noPermMembIds are left out, and their children are re-attached
        // under rootID.
        List<Map<String, String>> memberList = this.getMemberList(org, noPermMembIds, rootID);
		
		this.setEntryNode(membertree, memberList, rootID);
		return membertree;
	}
	
    private List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, Set<Long> noPermMembId, String rootId) {
        List<Map<String, String>> menberList = new ArrayList<Map<String, String>>(16);
        // A null set is treated as empty, so every row is kept.
        if (noPermMembId == null) {
            noPermMembId = new HashSet<Long>(16);
        }
        if (dcs != null && dcs.size() > 0) {
            String id = null;
            String pid = null;
            for (DynamicObject task : dcs) {
                id = task.getString("id");
                if (noPermMembId.contains(Long.valueOf(id))) {
                    continue;
                }
                Map<String, String> memberMap = new HashMap<String, String>();
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", task.getString("number"));
                // Display text is number, two line breaks, then name; the root instead uses
                // number, a space, then name.
                memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));
				if(task.containsProperty("memberid")) {
					memberMap.put("memberId", task.getString("memberid"));
				}
				
                
                
                pid = task.getString("parent");
                // If the parent was skipped, the row hangs from the root so it stays reachable;
                // e.g. member 5 with parent 3, where 3 is in the set, gets parentid rootID.
                if (noPermMembId.contains(Long.valueOf(pid))) {
                    pid = rootId;
                }
                memberMap.put("parentid", pid);
                menberList.add(memberMap);
            }
        }
        return menberList;
    }
	
	/**
	 * 根据获取到的成员 递归生成树的分支
	 */
	private TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
		// Each call scans the whole list with its own iterator, so the recursion below does not
		// disturb this loop. Rows whose parent chain never reaches headId are never attached.
		Iterator<Map<String, String>> iter = rootNodeList.iterator();
		// 将每一个父级节点插入到对应的树当中去
		while (iter.hasNext()) {//遍历所有的信息
			Map<String, String> map = iter.next();
			if (map.get("parentid").equals(headId)) {
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));
				String entryHeadId = map.get("id");
				
				//递归设置每一个节点的子
				map.put("isNew", "1");// 标识新建
				// The same map is the node data, so checkNodeOfLeftIsChecked can read its
				// "memberId".
				entry.setData(map);
				this.setEntryNode(entry, rootNodeList, entryHeadId);

				List<TreeNode> children = root.getChildren();
				if (children == null) {
					children = new ArrayList<TreeNode>();
					root.setChildren(children);
				}
				// The child is appended after its own subtree is built, so siblings keep the list
				// order.
				children.add(entry);
			}
		}
		return root;
	}
    
    /**
     * 递归处理 未勾选且没有勾选子级的节点不显示
     */
    private boolean dealTree(TreeNode node) {
    	// Returns whether the node stays. A leaf stays only if checked. A parent with at least one
    	// surviving child stays even if unchecked. A parent that loses all children becomes a leaf
    	// and stays only if checked. For example, A with checked leaf B and unchecked leaf C keeps
    	// B, drops C and stays.
    	boolean haveCheck = true;
    	List<TreeNode> childs = node.getChildren();
    	boolean isCheck = this.checkNodeOfLeftIsChecked(node);
    	if(childs == null) {
    		haveCheck = isCheck;
    	} else {
    		// 递归遍历 每一个节点的 子
    		ListIterator<TreeNode> iterator = childs.listIterator();
		    while(iterator.hasNext()) {
		    	TreeNode childNode = (TreeNode)iterator.next();
		    	if(!dealTree(childNode)) {
		    		// Removal goes through the iterator so the child list can shrink while it is
		    		// walked.
		    		iterator.remove();
		    	}
		    }
    		if(childs.size() == 0) {
    			// Nulls the empty list so later walks, which test getChildren() != null, treat the
    			// node as a leaf.
    			node.setChildren(null);
    			haveCheck = isCheck;
    		}
    	}
    	return haveCheck;
    }
    
    /**
     * 获取所有勾选的节点值
     */
    private List<String> getRightCheckNodeIds(){
    	if (rightTreeCheckedNodeIds.isEmpty()) {
    		Object ids = getInfoFromFormParam("dimIds");
    		if(ids != null) {
    			rightTreeCheckedNodeIds =(List<String>)ids;
    		}
	    }
	    return rightTreeCheckedNodeIds;
    }
    
    /**
     * 检查 某个树的节点 是否为勾选项
     * @param node 左侧树节点对象
     */
    private boolean checkNodeOfLeftIsChecked(TreeNode node){
    	if (node.getData() != null) {
    		//先取出可能绑定的参数 即关联右树的值
    		Map<String, String> data  = (HashMap<String, String>) node.getData();
    		// The linked memberId is checked first. The root has no data, so it only gets the id
    		// check below.
    		if (getRightCheckNodeIds().contains(data.get("memberId"))) {
    		    return true;
    		}

    	}
    	// 根据ID判断
    	String nodeId = node.getId();
    	List<String> checkIds = this.getRightCheckNodeIds();
    	return checkIds.contains(nodeId);
    	
    }
    
    
    
    /**
     * 收起整个树
     */
    private void collapseAll() {
    	TreeNode leftRoot  = this.getCacheLeftRoot();
    	if(leftRoot == null) {
    		return;
    	}
    	
    	TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
    	// Only descendants with children are flagged closed; the root's own flag stays as cached.
    	if (leftRoot.getChildren() != null) {
			this.collapseChild(leftRoot);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
    }
    
    /**
     * 展开整个树
     */
    private void spreadAll() {
    	TreeNode leftRoot  =this.getCacheLeftRoot();
    	if(leftRoot == null) {
    		return ;
    	}
    	TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
    	// The tree is rebuilt from the cache on each click because the cache is never rewritten
    	// with opened flags.
    	if (leftRoot.getChildren() != null) {
			leftRoot.setIsOpened(true);
			this.spreadChild(leftRoot);
		}
		treeleft.deleteAllNodes();
		treeleft.addNode(leftRoot);
    }
    
    /**
     * 递归展开
     */
    private void spreadChild(TreeNode leftRoot) {
		// Callers must ensure children are non-null. Leaves are not flagged, only nodes with
		// children.
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(true);
					spreadChild(t);
				}
			}
		});
    }
    
    private TreeNode getCacheLeftRoot() {
    	// Returns null until initLeftTree has cached a tree, so expand and collapse do nothing
    	// before that.
    	if (StringUtils.isNotEmpty((String)this.getPageCache().get(treeNodeKey))) {
    		TreeNode leftRoot  = SerializationUtils.fromJsonString((String) this.getPageCache().get(treeNodeKey), TreeNode.class);
			return leftRoot;
		} 
    	return null;
    }
    
    private void cacheLeftRoot(TreeNode rootleft) {
    	this.getPageCache().put(treeNodeKey, SerializationUtils.toJsonString(rootleft));
    }
    
    private void collapseChild(TreeNode leftRoot) {
		leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
			@Override
			public void accept(TreeNode t) {
				if (t.getChildren() != null) {
					t.setIsOpened(false);
					collapseChild(t);
				}
			}
		});
    }
    
    /**
	 * 移动到下一个匹配项
	 */
	private void searchNext() {
		TreeView leftTreeView  = (TreeView)this.getControl(treeKey);
		// false moves forward. Per the tips, 1 means no search text was entered and 2 means the
		// last match was reached.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, "treeNodeleft", false);
		if(result == 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlDimsInfoPlugin_0", "epm-eb-formplugin"));
		} else if(result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。", "RuleControlDimsInfoPlugin_4", "epm-eb-formplugin"));
		}
	}

	/**
	 * 移动到上一个匹配项
	 */
	private void searchBefore() {
		TreeView leftTreeView  = (TreeView)this.getControl(treeKey);
		// true moves backward; here result 2 means the first match was reached.
		int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, "treeNodeleft", true);
		if(result == 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlDimsInfoPlugin_0", "epm-eb-formplugin"));
		} else if(result == 2) {
			this.getView().showTipNotification(ResManager.loadKDString("已是第一行数据。", "RuleControlDimsInfoPlugin_5", "epm-eb-formplugin"));
		}
	}
}
