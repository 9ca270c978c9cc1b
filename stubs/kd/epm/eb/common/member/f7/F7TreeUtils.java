// Stand-in, not the real class: only what this project calls, with plain defaults; cacheData/getCacheData with the
// log stats keep the text in the page cache as it is; cacheTreeNodeData keeps a tree (as JSON) that getCacheTreeNodeData reads back
// (getCacheTreeNodeData(text): the tree of that JSON, or of the Base64 of its gzip bytes); nodeShowType a node's text for the show type that getShowType gives.
package kd.epm.eb.common.member.f7;

import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.LogStats;

public class F7TreeUtils {

    public static Object nodeShowType(Map treeData, Object showType) { // the show type's text: number, number and name, else name
        return showType == ShowTypeEnum.NUMBER ? String.valueOf(treeData.get("number"))
                : showType == ShowTypeEnum.NUMNAME ? treeData.get("number") + " " + treeData.get("name") : String.valueOf(treeData.get("name"));
    }

    public static Object getShowType(ShowTypeEnum showType) {
        return showType;
    }

    public static TreeNode getCacheTreeNodeData(String treeRootNodeStr) { // its JSON, or the Base64 of its gzip bytes as a page caches a tree
        if (treeRootNodeStr == null) {
            return null;
        }
        String json = treeRootNodeStr.startsWith("{") ? treeRootNodeStr : new String(kd.epm.eb.ebSpread.util.GZIPUtils.uncompress(
                kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(treeRootNodeStr)), java.nio.charset.StandardCharsets.UTF_8);
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    public static void cacheData(Object pageCache, String key, Object value, LogStats stats) {
        ((kd.bos.form.IPageCache) pageCache).put(key, value);
    }

    public static String getCacheData(Object pageCache, String key, LogStats stats) {
        return ((kd.bos.form.IPageCache) pageCache).get(key);
    }

    public static void cacheData(Object pageCache, String key, Object value) {
    }

    public static TreeNode getCacheTreeNodeData(Object pageCache, String key, LogStats stats) {
        return null;
    }

    public static Object getCacheObjectData(Object pageCache, String key) {
        return null;
    }

    public static TreeNode getCacheTreeNodeData(Object pageCache, String oldNodeCacheName) {
        String json = ((kd.bos.form.IPageCache) pageCache).get(oldNodeCacheName);
        return json == null ? null : kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    public static String getCacheData(String treeNodeCache, LogStats stats) {
        return null;
    }

    public static void cacheTreeNodeData(Object pageCache, String cacheKey, TreeNode treeNode) {
        ((kd.bos.form.IPageCache) pageCache).put(cacheKey, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(treeNode));
    }
}
