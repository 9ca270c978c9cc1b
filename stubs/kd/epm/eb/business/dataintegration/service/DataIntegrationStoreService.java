// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.dataintegration.service;

import java.util.List;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

public class DataIntegrationStoreService {

    public static DataIntegrationStoreService getInstance() {
        return new DataIntegrationStoreService();
    }

    public int copyScheme(Long modelId, DataIntegrationType dataIntegrationType, Object schemeIds, StringBuilder msg) {
        return 0;
    }

    public void deleteCusIntegrationSchemeTableRouter(List schemeIds) {
    }
}
