// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;
import kd.epm.eb.formplugin.analysereport.DimensionCombinationEditNewPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin;
import kd.epm.eb.formplugin.perm.DataPermByMemberPlugin;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void fireCurrTreeNodeClick() {
    }

    default Map getPageCache() {
        return null;
    }

    default void addTreeNodeClickListener(DataPermByMemberPlugin dataPermByMemberPlugin, String treeViewKey) {
    }

    default void addTreeNodeClickListener(DimensionCombinationEditNewPlugin dimensionCombinationEditNewPlugin, String string) {
    }

    default void addTreeNodeClickListener(BailOrgFormPlugin bailOrgFormPlugin, String string) {
    }
}
