// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.integrationcate;

public class IntegrationCateTree {

    public Object getId() {
        return null;
    }
}
