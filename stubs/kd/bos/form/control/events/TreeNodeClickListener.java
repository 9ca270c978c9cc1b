// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void fireCurrTreeNodeClick() {
    }


    default void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener dataPermByMemberPlugin, String treeViewKey) {
    }

}
