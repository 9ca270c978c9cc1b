// Stand-in, not the real class: only what this project calls, with plain defaults; initialVariable makes the page-cache helper
// over the page's cache and takes the page's function tree (tree_allfunctionperm).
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
        allFuncPermTreeView = tree("tree_allfunctionperm");
    }

    private kd.bos.form.control.TreeView tree(String key) { // the page's tree of that key
        return getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).getControl(key, kd.bos.form.control.TreeView.class) : null;
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }

}
