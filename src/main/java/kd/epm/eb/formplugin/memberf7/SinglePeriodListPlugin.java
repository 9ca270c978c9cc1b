/*
 * List plugin for single periods that hides the tree's root, expands the record numbered PERIOD,
 * and limits list rows to levels above one.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class SinglePeriodListPlugin extends AbstractListPlugin {

    public SinglePeriodListPlugin() {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = (TreeView) this.getControl("treeview");
        if (treeView != null) {
            treeView.setRootVisible(false);

            // Reads the id of the eb_singleperiod record whose number is PERIOD; when no usable id
            // comes back, nothing is expanded.
            Long rootId = (Long) CommonServiceHelper.getValueFromDB("eb_singleperiod", "id", "number", new Object[]{"PERIOD"});
            if (IDUtils.isNotNull(rootId)) {
                treeView.expand(String.valueOf(rootId));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Excludes level-1 records from the list, e.g. a level-1 row is filtered out while level-2
        // rows appear.
        e.getQFilters().add(new QFilter("level", ">", 1));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
}
