/*
 * Static factory helpers that build the pieces of a custom tree: NodeTag display settings, Node
 * instances carrying a tag key string, maps from tag key to NodeTag, and NodeOp actions. The node
 * factories use the keys "root", "group", "dir" and "leaf", which are the same strings
 * buildDefaultTagMap uses as map keys. No state is kept, and every call returns a newly built
 * object.
 */
package kd.epm.eb.formplugin.customtree;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeOp;
import kd.epm.eb.formplugin.customtree.model.NodeTag;

public class CustomTreeBuilder {

    /**
     * Root tag settings: an image-type icon whose path is "folder".
     */
    public static NodeTag createRootNodeTag(){
        NodeTag rootTag = new NodeTag();
        rootTag.setIconType(CustomTreeConstants.IconType.IMG.getType());
        rootTag.setIconPath("folder");
        return rootTag;
    }

    /**
     * Same settings as the root tag, but each call returns a separate instance, so the two can be
     * changed independently.
     */
    public static NodeTag createGroupNodeTag(){
        NodeTag rootTag = new NodeTag();
        rootTag.setIconType(CustomTreeConstants.IconType.IMG.getType());
        rootTag.setIconPath("folder");
        return rootTag;
    }

    /**
     * Differs from the group tag only in its icon path, "report".
     */
    public static NodeTag createLeafNodeTag(){
        NodeTag rootTag = new NodeTag();
        rootTag.setIconType(CustomTreeConstants.IconType.IMG.getType());
        rootTag.setIconPath("report");
        return rootTag;
    }

    /**
     * Returns a NodeTag with no icon fields set here, left at whatever NodeTag's own defaults are.
     */
    public static NodeTag createSimpleTag(){
        return new NodeTag();
    }


    /**
     * Root nodes always pass leaf false.
     */
    public static Node createRootNode(String id, String pid, String label){
        return createNode(id,pid,label,"root",false);
    }

    /**
     * The caller decides leaf, so an empty group can be shown as a leaf.
     */
    public static Node createGroupNode(String id, String pid, String label, boolean isLeaf){
        return createNode(id,pid,label,"group",isLeaf);
    }
    /**
     * Calls the Node constructor directly rather than createNode; the result is the same as
     * createNode with tag "dir".
     */
    public static Node createDirNode(String id, String pid, String label, boolean isLeaf){
        return new Node(id,pid,label,"dir",isLeaf);
    }

    /**
     * Leaf nodes always pass leaf true.
     */
    public static Node createLeafNode(String id, String pid, String label){
        return createNode(id,pid,label,"leaf",true);
    }

    public static Node createNode(String id, String pid,String label,String tag, boolean leaf){
        return new Node(id,pid,label,tag,leaf);
    }



    /**
     * Guava's ImmutableMap.of rejects null keys or values with a NullPointerException, and the
     * returned map cannot be modified.
     */
    public static Map<String, NodeTag> buildDefaultTagMap(NodeTag rootTag,NodeTag groupTag,NodeTag leafTag){
        return ImmutableMap.of(
                "root", rootTag,
                "group", groupTag,
                "leaf", leafTag);
    }
    /**
     * Four-key variant that adds "dir", matching the tag key createDirNode uses.
     */
    public static Map<String, NodeTag> buildDefaultTagMap(NodeTag rootTag,NodeTag groupTag,NodeTag leafTag,NodeTag dirTag){
        return ImmutableMap.of(
                "root", rootTag,
                "group", groupTag,
                "leaf", leafTag,
                "dir",  dirTag);
    }



    /**
     * Each of the preset operations fixes only the icon string; name and method come from the
     * caller.
     */
    public static NodeOp groupAddOp(String name, String method){
        return new NodeOp(name, method, "el-icon-folder-add");
    }

    public static NodeOp leafAddOp(String name, String method){
        return new NodeOp(name, method, "el-icon-document-add");
    }
    public static NodeOp editOp(String name, String method){
        return new NodeOp(name, method, "el-icon-edit-outline");
    }

    public static NodeOp delOp(String name, String method){
        return new NodeOp(name, method, "el-icon-delete");
    }


    /**
     * General form where the caller also chooses the icon.
     */
    public static NodeOp createOp(String name, String method, String icon){
        return new NodeOp(name, method, icon);
    }
}
