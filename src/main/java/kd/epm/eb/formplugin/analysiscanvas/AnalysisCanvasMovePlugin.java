/*
 * Lets the user pick a category from a fully expanded tree and files the canvases passed in by the
 * caller under it. initTree loads the category tree, marks the root as clicked and focused, and
 * caches the tree as JSON in the page cache. The search box works on this tree through
 * TreeSearchUtil. On "btn_save", addCollect reads whichever node has focus, saves the canvas ids
 * under it, writes an operation log, hands the node id back to the parent view and closes.
 */
package kd.epm.eb.formplugin.analysiscanvas;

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
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCateService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCollectService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

public class AnalysisCanvasMovePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Control key of the tree view, also passed to TreeSearchUtil so that searches act on this
     * same tree.
     */
    private static final String TREE_NAME = "treeviewap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{"btn_save", "close"});

        TreeView treeView = this.getControl(TREE_NAME);
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl("searchap");
        // Search text is lowercased and trimmed before matching. The search reads the page cache,
        // which initTree fills, so it only works once the tree is bound.
        search.addEnterListener(event -> TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), this.getView(), this.getPageCache(), new TreeSearchUtil.TreeSearchParam(TREE_NAME)));

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        initTree();
    }

    /**
     * 初始化树
     */
    private void initTree() {
        final TreeView treeView = this.getControl(TREE_NAME);
        treeView.deleteAllNodes();
        // One root node carries the whole category hierarchy, and it is added as a single node.
        final TreeNode root = AnalysisCanvasCateService.getInstance().getCateTree();
        treeView.addNode(root);

        // Builds an event from the root's parent id and id, so the root is handled as if the user
        // had clicked it.
        TreeNodeEvent evt = new TreeNodeEvent(this,root.getParentid(),root.getId());
        this.treeNodeClick(evt);

        //树展开所有节点
        expandTreeNode(root);
        //pageCatch做缓存，检索框捞数据使用
        final String treeJson = SerializationUtils.toJsonString(root);
        // The JSON stored under "treeCacheName" reflects the expanded state set just above,
        // because expansion runs before serialization.
        getPageCache().put("treeCacheName",treeJson);

        //清空检索框的搜索缓存
        TreeSearchUtil.clearSearchPageCache(this.getPageCache(), new TreeSearchUtil.TreeSearchParam());
        // Focusing the root means addCollect still has a target category if the user saves without
        // picking a node.
        treeView.focusNode(root);
    }

    /**
     * 树节点全部展开
     */
    private void expandTreeNode(TreeNode treenode) {
        // Depth-first recursion that marks every node open; a null node or an empty child list
        // ends that branch.
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(true);
        if (CollectionUtils.isNotEmpty(treenode.getChildren())) {
            treenode.getChildren().forEach(this::expandTreeNode);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_save".equals(key)) {
            addCollect();
        }
    }

    private void addCollect() {
        // The focused node id is a string and becomes the target category id through
        // IDUtils.toLong.
        String newNodeId = ((TreeView) this.getControl(TREE_NAME)).getTreeState().getFocusNodeId();

        // The caller must pass the canvas ids as a List<Long> under the "id" custom parameter.
        List<Long> canvasIds = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
        AnalysisCanvasCollectService.getInstance().save(IDUtils.toLong(newNodeId), canvasIds);

        // 操作日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("沙盘模拟收藏", "AnalysisCanvasMovePlugin_0", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟ID：%1$s已收藏。", "AnalysisCanvasMovePlugin_1", "epm-eb-formplugin");
        // The list's toString, for example "[101, 102]", fills the %1$s placeholder in the log
        // description.
        AnalysisLogService.getInstance().writeOperateLog(getView(), "collect", opName, opDesc, new String[] {canvasIds.toString()});

        getView().getParentView().showSuccessNotification(ResManager.loadKDString("收藏成功。",  "AnalysisCanvasMovePlugin_2", "epm-eb-formplugin"));
        // The chosen node id goes back to the parent before the view closes, so the parent can
        // react to the new category.
        getView().returnDataToParent(newNodeId);
        getView().close();
    }
}
