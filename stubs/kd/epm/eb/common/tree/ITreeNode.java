// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree;

public interface ITreeNode<T> {

    default Object getParent() {
        return null;
    }

    default Object getId() {
        return null;
    }

    default String getName() {
        return null;
    }
}
