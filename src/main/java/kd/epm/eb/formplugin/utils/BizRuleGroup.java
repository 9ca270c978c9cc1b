package kd.epm.eb.formplugin.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;

public class BizRuleGroup {

    /**
     * Builds the data set list's left tree: the model's data set catalogs under the root catalog
     * (the one without a parent, shown with an empty parent id), and each data set under its
     * catalog. Node data holds "type" ("catalog" or "dataset") and "dataset_number" (the number).
     * The root is kept Base64 serialized in the page cache under "treelist", the root id under the
     * head node key, and the focused node (the new node, else the one focused before if still in
     * the tree, else the root) under the focus node key.
     */
    public static class DataSetTreeCommon {

        private String cache_focusnodeid;

        private String cache_headnodeid;

        private String treeViewctrlName;

        public DataSetTreeCommon() {
        }

        public void setCache_focusnodeid(String cache_focusnodeid) {
            this.cache_focusnodeid = cache_focusnodeid;
        }

        public void setCache_headnodeid(String cache_headnodeid) {
            this.cache_headnodeid = cache_headnodeid;
        }

        public void setTreeViewctrlName(String treeViewctrlName) {
            this.treeViewctrlName = treeViewctrlName;
        }

        public void initTree(String newId, Long modelId, Boolean isDataCube, DataSetListPlugin dataSetListPlugin) {
            TreeView treeView = (TreeView) dataSetListPlugin.getView().getControl(treeViewctrlName);
            IPageCache pageCache = dataSetListPlugin.getPageCache();
            treeView.deleteAllNodes();
            QFilter modelFilter = new QFilter("model", "=", modelId);
            // Both queries sort by number, and that order sets the sibling order in the tree.
            DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_datasetcatalog", "id,name,number,parent", modelFilter.toArray(), "number");
            Map<String, TreeNode> catalogNodes = new LinkedHashMap<>(16);
            TreeNode root = null;
            for (DynamicObject catalog : catalogs) {
                // A parent of 0 marks a top catalog, which gets an empty parent id in the tree.
                long parent = catalog.getLong("parent");
                TreeNode node = new TreeNode(parent == 0L ? "" : String.valueOf(parent), catalog.getString("id"),
                        catalog.getString("name"), nodeData("catalog", catalog.getString("number")));
                catalogNodes.put(node.getId(), node);
                // Only the first top catalog in number order becomes the root. Other top catalogs,
                // and everything under them, are not shown.
                if (parent == 0L && root == null) {
                    root = node;
                }
            }
            // With no root catalog, the tree stays empty and the cached tree is dropped. The head
            // and focus keys are left as they were.
            if (root == null) {
                pageCache.remove("treelist");
                return;
            }
            // Links are made after all catalogs are read, so a child attaches whatever order its
            // parent came in. A catalog whose parent is not in the model is not attached.
            for (TreeNode node : catalogNodes.values()) {
                TreeNode parentNode = catalogNodes.get(node.getParentid());
                if (parentNode != null) {
                    parentNode.addChild(node);
                }
            }
            DynamicObjectCollection dataSets = QueryServiceHelper.query("eb_dataset", "id,name,number,catalog", modelFilter.toArray(), "number");
            for (DynamicObject dataSet : dataSets) {
                // The lookup is by catalog id as a string. A data set whose catalog is not in the
                // map is left out of the tree.
                TreeNode catalogNode = catalogNodes.get(dataSet.getString("catalog"));
                if (catalogNode != null) {
                    catalogNode.addChild(new TreeNode(catalogNode.getId(), dataSet.getString("id"),
                            dataSet.getString("name"), nodeData("dataset", dataSet.getString("number"))));
                }
            }
            root.setIsOpened(true);
            treeView.addNode(root);
            // A newId that is not in the tree also falls back to the root, just as a stale cached
            // focus does.
            String focusId = newId != null ? newId : pageCache.get(cache_focusnodeid);
            if (focusId == null || root.getTreeNode(focusId) == null) {
                focusId = root.getId();
            }
            treeView.focusNode(root.getTreeNode(focusId));
            // The serialized root carries every catalog and data set node attached under it.
            pageCache.put("treelist", SerializationUtils.serializeToBase64(root));
            pageCache.put(cache_headnodeid, root.getId());
            pageCache.put(cache_focusnodeid, focusId);
        }

        private static Map<String, String> nodeData(String type, String number) {
            Map<String, String> data = new HashMap<>(2);
            data.put("type", type);
            data.put("dataset_number", number);
            return data;
        }
    }
}
