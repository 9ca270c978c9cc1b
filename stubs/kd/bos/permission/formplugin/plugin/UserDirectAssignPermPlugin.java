// Stand-in, not the real class: only what this project calls, with plain defaults; initialVariable makes the page-cache helper
// over the page's cache and takes the page's function tree (tree_allfunctionperm) and data-rule tree (tree_datarule).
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
        allFuncPermTreeView = tree("tree_allfunctionperm");
        dataRuleTreeView = tree("tree_datarule");
    }

    private kd.bos.form.control.TreeView tree(String key) { // the page's tree of that key
        return getView() instanceof kd.bos.runner.RunnerView ? ((kd.bos.runner.RunnerView) getView()).getControl(key, kd.bos.form.control.TreeView.class) : null;
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }

    public void showTreeView(String string, TreeNode allFuncTree) {
    }


    protected List<QFilter> getLeftEntryFilter() {
        return null;
    }
}
