// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree;

import java.util.Map;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;

public class LazyTreeContainer {

    public LazyTreeContainer() {
    }

    public LazyTreeContainer(Object model, Object view, Object object, Object treeRoot) {
    }

    public void initTree() {
    }

    public void searchBefore() {
    }

    public void searchNext() {
    }

    public void queryPageTreeNodeChildren(ITreeNode parentNode, int rowIndex, Map dataLockData, String modelId, QFilter qFilter, boolean flag) {
    }

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
    }

    public void search(Object event) {
    }

    public void clearTree() {
    }
}
