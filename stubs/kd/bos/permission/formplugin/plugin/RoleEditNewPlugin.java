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
        permPageCacheUtil = PermPages.cache(getView(), getPageCache());
        allFuncPermTreeView = PermPages.tree(getView(), "tree_allfunctionperm");
    }

    public void addListener() {
        PermPages.listen(allFuncPermTreeView, allFuncPermTreeUtil);
    }

    public void initializeDataPermCache() {
        PermPages.cacheEntityApps(getPageCache());
    }

}
