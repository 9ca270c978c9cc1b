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
        permPageCacheUtil = PermPages.cache(getView(), getPageCache());
        allFuncPermTreeView = PermPages.tree(getView(), "tree_allfunctionperm");
        dataRuleTreeView = PermPages.tree(getView(), "tree_datarule");
    }

    public void addListener() {
        PermPages.listen(allFuncPermTreeView, allFuncPermTreeUtil);
    }

    public void initializeDataPermCache() {
        PermPages.cacheEntityApps(getPageCache());
    }

    public void showTreeView(String treeKey, TreeNode allFuncTree) {
    }


    protected List<QFilter> getLeftEntryFilter() {
        return null;
    }
}
