// Stand-in, not a class of the platform: what its role and direct-permission pages (RoleEditNewPlugin,
// UserDirectAssignPermPlugin) share here: the page-cache helper with what the page was shown with, the page's trees, the
// function tree's node-query listener and the entities' apps.
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;

final class PermPages {

    private PermPages() {
    }

    /** The page-cache helper over the page's cache, holding the show parameter's FormShowParam_appNum and FormShowParam_dimension. */
    static PermPageCacheUtil cache(IFormView view, IPageCache pageCache) {
        PermPageCacheUtil cache = new PermPageCacheUtil(pageCache);
        for (String key : new String[] {"FormShowParam_appNum", "FormShowParam_dimension"}) { // what the page was shown with
            Object value = view.getFormShowParameter().getCustomParam(key);
            if (value != null) {
                cache.put(key, String.valueOf(value));
            }
        }
        return cache;
    }

    /** The page's tree of that key. */
    static TreeView tree(IFormView view, String key) {
        return view instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) view).getControl(key, TreeView.class) : null;
    }

    /** The function tree's util becomes the tree's node-query listener. */
    static void listen(TreeView tree, AllFuncPermTreeUtil util) {
        if (tree != null && util != null) {
            tree.addTreeNodeQueryListener(util);
        }
    }

    /** entAppMap: the apps of each store entity design (bos_entityobject), by its id. */
    static void cacheEntityApps(IPageCache pageCache) {
        java.util.Map<String, java.util.Set<String>> entApps = new java.util.HashMap<>();
        kd.bos.runner.Store.find("bos_entityobject", null, null, 0)
                .forEach(e -> entApps.computeIfAbsent(String.valueOf(e.getPkValue()), k -> new java.util.TreeSet<>()).add(e.getString("bizapp")));
        pageCache.putBigObject("entAppMap", com.alibaba.fastjson.JSON.toJSONString(entApps));
    }
}
