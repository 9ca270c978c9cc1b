// Stand-in, not the real class: only what this project calls, with plain defaults.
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
