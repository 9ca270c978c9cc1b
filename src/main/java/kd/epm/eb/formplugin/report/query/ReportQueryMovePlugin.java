/*
 * Lets the user pick a target catalog node in a tree and moves the selected report queries into
 * it. Before binding, it builds the catalog tree from the model, current user and isPublic
 * parameters, then caches its JSON under TREEROOT. The search box rebuilds nodes from that cache,
 * expands every node and focuses the first match. The confirm button reads the focused node,
 * appends the selected rows after the catalog's highest sequence with one SQL batch, logs the
 * move, clears the entity cache and returns the new node id to the parent.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.MessageConstant;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;

public class ReportQueryMovePlugin extends AbstractFormPlugin {
    /**
     * ROWLIST holds the JSON array of matches from the last search and is reset to null on empty
     * input; FOCUS holds the serialized index of the focused match, which is always 0 after a
     * search.
     */
    private static final String ROWLIST = "rowlist";
    private static final String FOCUS = "focus";
    /**
     * TREEROOT is the page cache key for the tree JSON; searchMember reads it, so searching relies
     * on initTree having run first.
     */
    private static final String TREEROOT = "treeroot";
    public static final String RPTQUERYCATALOG = "rptquerycatalog";

    @Override
    public void initialize(){
        super.initialize();

        // Input is lowercased and then trimmed, and only null or "" skips the search;
        // whitespace-only text becomes "" and so matches every node.
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent evt) {

                if (evt.getText() != null && !"".equals(evt.getText())) {
                    searchMember(evt.getText().toLowerCase().trim());
                } else {
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btn_confirm is the only button registered, and click sends it to moveReportQuery.
        this.addClickListeners("btn_confirm");

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Building the tree here fills TREEROOT before the user can type a search.
        initTree();
    }

    private void initTree() {
        TreeView treeview = this.getControl(RPTQUERYCATALOG);
        // 结构树构造
        Boolean isPublic = (Boolean) this.getView().getFormShowParameter().getCustomParam("isPublic");
        TemplateCataLogTree rptQueryMoveCatalog = TemplateCataLogTreeBuilder.getRptQueryMoveCatalog(getModelId(), UserUtils.getUserId(),isPublic);
        // A null catalog aborts the form with a business exception, not a tip.
        if(rptQueryMoveCatalog==null) {
            throw new KDBizException(ResManager.loadKDString("报表分类为空，请联系管理员。","ReportQueryMovePlugin_3","epm-eb-formplugin"));
        }
        TreeModel treeModel = new TreeModel((ITreeNode) rptQueryMoveCatalog);
        TreeNode treeNode =  treeModel.buildEntryTree(treeview);

        // The root is stored as a JSON string so later requests can rebuild the nodes without
        // querying the catalog again.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(treeNode));


    }

    @Override
    public Long getModelId() {
        // The "model" custom parameter feeds both the tree builder and the sequence filter in
        // moveReportQuery.
        return Convert.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_confirm":
                moveReportQuery();
                break;
            default:
                break;
        }
    }

    private void moveReportQuery() {
        TreeView tree = this.getControl(RPTQUERYCATALOG);

        // The focus node map is null when no node is focused; the user gets a tip and nothing is
        // changed.
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if (map == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分类。","ReportQueryMovePlugin_4","epm-eb-formplugin"));
            return;
        }

        String newNodeId = (String) map.get("id");

        // selectIds must be a Base64-serialized list of primary keys; null or empty throws, so the
        // list is never empty past this point.
        String selectIds = (String)this.getView().getFormShowParameter().getCustomParam("selectIds");
        List<Object> pkIds = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(selectIds)) {
            pkIds = (List<Object>)SerializationUtils.deSerializeFromBase64(selectIds);
        } else {
            throw new KDBizException(ResManager.loadKDString("所选报表为空，请联系管理员。","ReportQueryMovePlugin_2","epm-eb-formplugin"));
        }

        String frompath = (String)this.getView().getFormShowParameter().getCustomParam("oldCateName");
        String toPath = (String) map.get("text");
        // Restricting to the target catalog and current model gives the sequences the moved rows
        // are appended after.
        QFilter qFilter = new QFilter("reportcatalog", "=", IDUtils.toLong(newNodeId));
        qFilter.and("model", "=", getModelId());

        DynamicObjectCollection sequence = QueryServiceHelper.query("eb_reportquery", "sequence,name", new QFilter[]{qFilter});

        // maxSeq stays 0 for an empty catalog, so moved rows get sequence 1; with existing
        // sequences 2, 5 and 3 it becomes 5 and each moved row gets 6.
        Integer maxSeq = 0;
        List<String> nameList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(sequence)) {
            for (DynamicObject dynamicObject : sequence) {
                int seqValue = dynamicObject.getInt("sequence");
                if (maxSeq < seqValue) {
                    maxSeq = seqValue;
                }
            }
        }
        // Names are read before the update and are used only in the log message.
        DynamicObjectCollection movedReports = QueryServiceHelper.query("eb_reportquery", "name", new QFilter[]{new QFilter("id", "in", pkIds)});
        for (DynamicObject dynamicObject : movedReports) {
            nameList.add(dynamicObject.getString("name"));
        }
        String updateSql = "update t_eb_reportquery set freportcatalogid = ? ,fsequence = ? where fid = ? ";

        List<Object[]> params = new ArrayList<>(16);
        Long cateId = IDUtils.toLong(newNodeId);
        // Every selected row gets the same catalog id and the same sequence, maxSeq + 1.
        for (int i = 0; i < pkIds.size(); i++) {
            Object pkId = pkIds.get(i);
            Object[] param = new Object[3];
            param[0] = cateId;
            param[1] = maxSeq + 1;
            param[2] = pkId;

            params.add(param);
        }
        // The batch writes straight to the table on the epm route, so the cache removal below is
        // needed for later loads to see the new catalog.
        DB.executeBatch(DBRoute.of("epm"), updateSql, params);

        // The placeholders take the names list in its bracketed toString form, the oldCateName
        // parameter as source and the focused node text as destination.
        writeLog(null,
                "move",
                new MultiLangEnumBridge("移动","BgTemplateListPlugin_45","epm-eb-formplugin"),
                new MultiLangEnumBridge("%1$s报表从%2$s移动至%3$s，操作成功。","ReportQueryMovePlugin_5","epm-eb-formplugin"),
                new String[]{nameList.toString(), frompath, toPath});
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("eb_reportquery"));
        getView().returnDataToParent(newNodeId);
        getView().close();
    }


    private void searchMember(String text) {
        // Each search deserializes a fresh tree, so expanded or matched state from an earlier
        // search is not reused.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = this.getControl(RPTQUERYCATALOG);

        List<TreeNode> treeNodes = new ArrayList<>(16);
        // Matches are collected in depth-first preorder, a parent before its children, so the
        // first match is the earliest in that order.
        treeNodes = getTreeNodeListByText(root, treeNodes, text);

        List<TreeNode> alltreeNodes = new ArrayList<>(16);
        // An empty string is contained in every text, so this collects all nodes so the whole tree
        // can be expanded.
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");

        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);

        if (treeNodes.size() > 0) {

            // Caching the matches and index 0 lets later handlers step through results from the
            // first one.
            getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode firstMatch = treeNodes.get(0);
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
            mTree.updateNode(firstMatch);
            mTree.focusNode(firstMatch);
        } else {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","ReportQueryMovePlugin_1","epm-eb-formplugin"));
        }
    }

    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Both sides are lowercased here as well, so the match ignores case even for callers that
        // pass mixed case.
        if (node.getText().toLowerCase().contains(text.toLowerCase()))
            treeNodes.add(node);

        // Each recursive call adds to the same list that is returned.
        if (node.getChildren() != null)
            for (TreeNode child : node.getChildren())
                getTreeNodeListByText(child, treeNodes, text);

        return treeNodes;
    }

}
