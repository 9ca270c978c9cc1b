// Stand-in, not the real class: only what this project calls, with plain defaults; initialVariable makes the page-cache helper
// over the page's cache, puts the show parameter's FormShowParam_appNum and FormShowParam_dimension into it and takes the
// page's function tree (tree_allfunctionperm) and data-rule tree (tree_datarule);
// addListener makes the function tree's util the tree's node-query listener; initializeDataPermCache caches the entities' apps.
package kd.bos.permission.formplugin.plugin;

import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;

public class UserDirectAssignPermPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    public kd.bos.permission.formplugin.util.PermPageCacheUtil permPageCacheUtil;

    public kd.bos.permission.formplugin.util.AllFuncPermTreeUtil allFuncPermTreeUtil;

    public kd.bos.form.control.TreeView allFuncPermTreeView;

    public kd.bos.permission.formplugin.util.AllFuncPermTreeUtil dataRuleTreeUtil;

    public kd.bos.form.control.TreeView dataRuleTreeView;

    public UserDirectAssignPermPlugin() {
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
        dataRuleTreeView = tree("tree_datarule");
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

    public void showTreeView(String string, TreeNode allFuncTree) {
    }


    protected List<QFilter> getLeftEntryFilter() {
        return null;
    }
}
