/*
 * Converts trees between the platform TreeNode and a lighter SimpleTreeNode, in both directions
 * and recursively; a SimpleTreeNode holds only an id, a checkable flag and its children. Going
 * back to TreeNode, each id is resolved to display text. Id "0" becomes a fixed disabled root, ids
 * in the dataset map use that dataset, and other ids are looked up in a Dimension or
 * MemberPropCache. A node whose id cannot be resolved is dropped together with its whole subtree.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;

public class SimpleTreeNodeUtil {

    /**
     * Reserved id that buildNode turns into the fixed root node instead of looking it up anywhere.
     */
    public static final String T_RootNodeId = "0";
    public static final String T_RootNodeTEXT = "root";

    public static SimpleTreeNode buildTree(TreeNode root) {
        SimpleTreeNode node = null;
        if (root != null) {
            node = new SimpleTreeNode(root.getId());
            // A disabled platform node becomes non-checkable, and buildNode later turns that flag
            // back into both the checkable and disabled settings.
            node.setCheckAble(!root.isDisabled());
            if (root.getChildren() != null) {
                List<SimpleTreeNode> childNodeList = new LinkedList<>();
                for (TreeNode childNode : root.getChildren()) {
                    SimpleTreeNode child = SimpleTreeNodeUtil.buildTree(childNode);
                    if (child != null) {
                        childNodeList.add(child);
                    }
                }
                // Leaf nodes keep a null child list rather than an empty one; the reverse
                // buildTree checks getChild for null before looping.
                if (childNodeList.size() > 0) {
                    node.setChild(childNodeList);
                }
            }
        }
        return node;
    }

    public static TreeNode buildTree(SimpleTreeNode root, Object cache, Long viewId, //
            Map<String, Dataset> datasetMap, ShowTypeEnum showType) {
        TreeNode node = buildNode(root, cache, viewId, datasetMap, showType);
        // Children are visited only when the parent resolved, so an unresolved parent returns null
        // and its descendants are skipped even if they would resolve.
        if (node != null && root.getChild() != null) {
            for (SimpleTreeNode childNode : root.getChild()) {
                TreeNode child = SimpleTreeNodeUtil.buildTree(childNode, cache, viewId, datasetMap, showType);
                if (child != null) {
                    node.addChild(child);
                }
            }
        }
        return node;
    }

    private static TreeNode buildNode(SimpleTreeNode node, Object cache, Long viewId, //
            Map<String, Dataset> datasetMap, ShowTypeEnum showType) {
        if (node != null) {
            if (node.getId().equals(T_RootNodeId)) {
                return SimpleTreeNodeUtil.getRootNode();
            }
            // The dataset lookup takes precedence over the cache, and dataset nodes are always
            // non-checkable whatever flag was stored; e.g. id "123" found in datasetMap becomes
            // disabled even if checkAble was true.
            Dataset ds = datasetMap == null ? null : datasetMap.get(node.getId());
            if (ds != null) {
                return buildNode(false, node.getId(), ds.getNumber(), ds.getName(), showType);
            }
            // Any other cache type, or a null cache, falls through to null, so the node is
            // dropped.
            if (cache instanceof Dimension) {
                Member dm = ((Dimension) cache).getMember(viewId, IDUtils.toLong(node.getId()));
                if (dm != null) {
                    return buildNode(node.checkAble(), node.getId(), dm.getNumber(), dm.getName(), showType);
                }
            } else if (cache instanceof MemberPropCache) {
                MemberPropCache propCache = (MemberPropCache) cache;
                Long id = IDUtils.toLong(node.getId());
                CustomProperty property = propCache.getProperty(id);//返回指定ID的自定义属性
                if (property != null) {
                    return buildNode(node.checkAble(), node.getId(), //
                                    property.getNumber(), property.getName(), showType);
                }
                // Reached only when no custom property has this id; the same numeric id is then
                // looked up as a property value.
                CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(node.getId()));
                if (propertyValue != null) {
                    return buildNode(node.checkAble(), node.getId(), //
                                    propertyValue.getNumber(), propertyValue.getName(), showType);
                }
            }
        }
        return null;
    }

    /**
     * Checkable and disabled are always set as opposites, so a node built here is never both
     * checkable and disabled.
     */
    private static TreeNode buildNode(boolean checkAble, String id, String number, //
            String name, ShowTypeEnum showType) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(id);
        treeNode.setText(CommonServiceHelper.buildShowText(number, name, showType));
        treeNode.setCheckable(checkAble);
        treeNode.setDisabled(!checkAble);
        return treeNode;
    }

    /**
     * Also used by buildNode for id "0"; setCheckable is not called here, only disabled is set.
     */
    public static TreeNode getRootNode() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId(T_RootNodeId);
        rootNode.setText(T_RootNodeTEXT);
        rootNode.setDisabled(true);
        return rootNode;
    }
}
