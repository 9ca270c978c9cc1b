// Stand-in, not the real class: only what this project calls, with plain defaults; initialVariable makes the page-cache helper
// over the page's cache, puts the show parameter's FormShowParam_appNum and FormShowParam_dimension into it and takes the
// page's function tree (tree_allfunctionperm); addListener makes the function tree's util the tree's node-query listener;
// initializeDataPermCache caches the entities' apps.
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.Map;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;

public class RoleEditNewPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    public kd.bos.permission.formplugin.util.PermPageCacheUtil permPageCacheUtil;

    public kd.bos.permission.formplugin.util.AllFuncPermTreeUtil allFuncPermTreeUtil;

    public kd.bos.form.control.TreeView allFuncPermTreeView;

    public RoleEditNewPlugin() {
    }

    public void initialize() {
    }

    public void initialVariable() {
        permPageCacheUtil = new kd.bos.permission.formplugin.util.PermPageCacheUtil(getPageCache());
        for (String key : new String[] {"FormShowParam_appNum", "FormShowParam_dimension"}) { // what the page was shown with
            Object value = getView().getFormShowParameter().getCustomParam(key);
            if (value != null) {
                permPageCacheUtil.put(key, String.valueOf(value));
            }
        }
        allFuncPermTreeView = tree("tree_allfunctionperm");
    }

    private kd.bos.form.control.TreeView tree(String key) { // the page's tree of that key
        return getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).getControl(key, kd.bos.form.control.TreeView.class) : null;
    }

    public void addListener() {
        if (allFuncPermTreeView != null && allFuncPermTreeUtil != null) {
            allFuncPermTreeView.addTreeNodeQueryListener(allFuncPermTreeUtil);
        }
    }

    public void initializeDataPermCache() { // entAppMap: the apps of each store entity design (bos_entityobject), by its id
        java.util.Map<String, java.util.Set<String>> entApps = new java.util.HashMap<>();
        kd.bos.runner.Store.find("bos_entityobject", null, null, 0)
                .forEach(e -> entApps.computeIfAbsent(String.valueOf(e.getPkValue()), k -> new java.util.TreeSet<>()).add(e.getString("bizapp")));
        getPageCache().putBigObject("entAppMap", com.alibaba.fastjson.JSON.toJSONString(entApps));
    }

}
