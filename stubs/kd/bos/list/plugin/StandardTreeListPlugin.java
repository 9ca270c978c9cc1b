// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.epm.eb.common.dataSet.BusinessModel;

/**
 * Each method here is empty or returns null, whereas the platform's tree list plugin returns the
 * form's view, controls, tree model and page cache.
 */
public class StandardTreeListPlugin {

    public StandardTreeListPlugin() {
    }

    public void initialize() {
    }

    public <T> T getControl(String key) {
        return null;
    }

    public IFormView getView() {
        return null;
    }

    public void initializeTree(EventObject e) {
    }

    public kd.bos.mvc.list.TreeListModel getTreeModel() {
        return null;
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public Map getPageCache() {
        return null;
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void doEBCheckPermission(String entityNumber, String permItemId, String permItemDesc) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
