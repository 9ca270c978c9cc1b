// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree;

public interface ITreeNode<T> {

    default ITreeNode<T> getParent() {
        return null;
    }

    default java.util.List<? extends ITreeNode<T>> getChildren() {
        return null;
    }

    default Long getId() {
        return null;
    }

    default String getName() {
        return null;
    }
}
