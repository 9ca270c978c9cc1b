/*
 * Tree-list plugin for the single-period left tree that orders the tree query by the longnumber
 * field once the standard filter has been built.
 */
package kd.epm.eb.formplugin.memberf7;

import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

public class SinglePeriodLeftTreePlugin extends StandardTreeListPlugin {
    public SinglePeriodLeftTreePlugin() {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        Object source = e.getSource();
        if (source instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel)source;
            // Applied only when the event source is a TreeListModel; other sources keep whatever
            // order the superclass set.
            treeListModel.getQueryParas().put("order", "longnumber");
        }

    }
}
