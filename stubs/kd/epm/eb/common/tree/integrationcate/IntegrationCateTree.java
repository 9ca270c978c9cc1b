// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.integrationcate;

public class IntegrationCateTree implements kd.epm.eb.common.tree.ITreeNode<Object> {

    public Long getId() {
        return null;
    }
}
