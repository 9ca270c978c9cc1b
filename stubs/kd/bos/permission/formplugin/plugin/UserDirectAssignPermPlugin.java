// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.formplugin.plugin;

import java.util.List;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;

public class UserDirectAssignPermPlugin {

    public Object permPageCacheUtil;

    public Object allFuncPermTreeUtil;

    public Object allFuncPermTreeView;

    public Object dataRuleTreeUtil;

    public Object dataRuleTreeView;

    public UserDirectAssignPermPlugin() {
    }

    public void initialVariable() {
    }

    public void addListener() {
    }

    public void initializeDataPermCache() {
    }

    public Object getView() {
        return null;
    }

    public IDataModel getModel() {
        return null;
    }

    public void showTreeView(String string, TreeNode allFuncTree) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    protected List<QFilter> getLeftEntryFilter() {
        return null;
    }
}
