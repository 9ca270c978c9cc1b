// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree;

public interface ITreeNode {

    default Object getId() {
        return null;
    }

    default Object getParentId() {
        return null;
    }

    default Object getChildren() {
        return null;
    }
}
