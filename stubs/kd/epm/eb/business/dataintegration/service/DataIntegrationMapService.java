// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.dataintegration.service;

import kd.bos.entity.tree.TreeNode;

public class DataIntegrationMapService {

    public static DataIntegrationMapService getInstance() {
        return new DataIntegrationMapService();
    }

    public TreeNode getMapCatTree(Long modelId) {
        return null;
    }
}
