/*
 * Moves selected RPA integration schemes into another category chosen from a tree. Before binding,
 * it builds the category tree for the model given by the KEY_MODEL_ID parameter, stores a JSON
 * copy of the tree in the page cache, and focuses the scheme's current category from the cateId
 * parameter. The search box matches text against that cached copy, expands every node and focuses
 * the first match. Pressing btn_save updates the schemes listed in the integrationId parameter to
 * the focused category, writes a log entry, returns the new category id to the opener and closes.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.common.constant.MessageConstant;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTree;
import kd.epm.eb.common.tree.integrationcate.IntegrationCateTreeBuild;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

/**
 * RPA集成方案移动插件
 */
public class RpaIntegrationMovePlugin extends AbstractFormPlugin{

    /**
     * 记录控件显示的检索项
     */
    private static final String ROW_LIST = "rowlist";
    /**
     * 检索滚动下标
     */
    private static final String FOCUS = "focus";
    /**
     * 检索控件Key
     */
    private static final String SEARCH_AP = "searchap";

    /** 树Key */
    private static final String CATE_TREE = "catetree";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "btn_save", "close" });
        TreeView tview = (TreeView) getControl(CATE_TREE);
        // The listener only calls the interface's default treeNodeClick and adds no behaviour of
        // its own.
        tview.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
            }
        });
        Search se = getControl(SEARCH_AP);
        // Non-empty text is lowercased and trimmed before searching. Whitespace-only text becomes
        // "" after trimming, and "" matches every node. Null or empty text clears the cached match
        // list and shows a tip instead.
        se.addEnterListener( event ->{
            if (null != event.getText() && !"".equals(event.getText())) {
                searchMember(event.getText().toLowerCase().trim());
            } else {
                this.getPageCache().put(ROW_LIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("cateId");
        // initTree focuses the root, and the focus below then moves it to the scheme's current
        // category.
        TreeModel<IntegrationCateTree> treeModel = initTree();

        // 根据当前传入的树节点获取树对象
        ITreeNode currentNode = treeModel.searchByNodeId(IDUtils.toLong(nodeId));
        // 获取父节点ID
        String parentId = currentNode.getParent() == null ? null : currentNode.getParent().getId().toString();

        TreeView treeview = getControl(CATE_TREE);
        treeview.focusNode(new TreeNode(parentId, nodeId, null));
    }

    /**
     * 树处理
     */
    private TreeModel<IntegrationCateTree> initTree(){
        TreeView treeview = (TreeView) getControl(CATE_TREE);
        Long modelId = getModelId();

        IntegrationCateTree root =  IntegrationCateTreeBuild.getIntegrationCateTree(modelId);
        TreeModel<IntegrationCateTree> treeModel = new TreeModel(root);

        // The JSON stored under treeCacheName is the snapshot that searchMember reads back. Old
        // search caches are cleared, and the node data is written to the page cache.
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        // 树缓存数据
        this.getPageCache().put("treeCacheName", SerializationUtils.toJsonString(treeNode));
        // 处理 检索 相关缓存
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
        // 树节点缓存数据
        treeModel.cache2page(getPageCache());

        treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));
        return treeModel;
    }

    @Override
    public Long getModelId(){
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // The view closes after btn_save whether or not moveIntegration changed anything.
        if ("btn_save".equals(key)) {
            this.moveIntegration();
            this.getView().close();
        }
    }

    private void moveIntegration(){
        String newNodeId = ((TreeView)this.getControl(CATE_TREE)).getTreeState().getFocusNodeId();
        String oldNodeId = (String) this.getView().getFormShowParameter().getCustomParam("cateId");

        // If the focused node is still the original category, nothing is updated, logged or
        // returned.
        if(oldNodeId.equals(newNodeId)){
            return;
        }

        // The integrationId parameter is a list of ids, and all of them are moved in one DAO call.
        List<Long> integrationIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("integrationId");

        RpaIntegrationDao.getInstance().updateCateId(integrationIds, IDUtils.toLong(newNodeId));

        MultiLangEnumBridge opName = new MultiLangEnumBridge("移动", "RpaIntegrationMovePlugin_1", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA集成方案移动成功。", "RpaIntegrationMovePlugin_2", "epm-eb-formplugin");
        writeLog("move", opName, opDesc);

        // The opener receives the new category id as a String.
        this.getView().returnDataToParent(newNodeId);
    }

    private void searchMember(String text) {
        // 获取缓存树
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString((String) this.getPageCache().get("treeCacheName"), TreeNode.class);
        TreeView mTree = (TreeView) this.getControl(CATE_TREE);

        List<TreeNode> treeNodes = new ArrayList(16);
        getTreeNodeListByText(root, treeNodes, text);

        List<TreeNode> allTreeNodes = new ArrayList(16);
        // Collecting with "" gathers every node, and all of them are opened and pushed to the view
        // so that matches at any depth are visible.
        getTreeNodeListByText(root, allTreeNodes, "");
        for (TreeNode treeNode : allTreeNodes) {
            treeNode.setIsOpened(true);
        }

        mTree.updateNodes(allTreeNodes);

        // 将搜索的数据缓存
        if (treeNodes.size() > 0) {
            // 记录搜索出来的所有id
            this.getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray() ));
            // 默认新进的下标
            TreeNode firstMatch = (TreeNode)treeNodes.get(0);
            this.getPageCache().put(FOCUS,ObjectSerialUtil.toByteSerialized(0));
            mTree.updateNode(firstMatch);
            mTree.focusNode(firstMatch);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "RpaIntegrationMovePlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 递归树节点-检索
     */
    private void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Matching is a case-insensitive substring test done depth-first in pre-order, so the
        // first match is the earliest node in tree order. For example, "fin" matches "Finance"
        // before any of its children.
        if (node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
    }


}
