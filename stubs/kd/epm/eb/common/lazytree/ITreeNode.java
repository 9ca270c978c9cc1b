// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree;

public interface ITreeNode {

    default Long getId() {
        return null;
    }

    default Long getParentId() {
        return null;
    }

    default java.util.List<? extends ITreeNode> getChildren() {
        return null;
    }
}
