// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.dataintegration.service;

import java.util.List;
import java.util.Set;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationExeScheme;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

public class DataIntegrationExeSchemeService {

    public static DataIntegrationExeSchemeService getInstance() {
        return new DataIntegrationExeSchemeService();
    }

    public DataIntegrationExeScheme getExeScheme(Long executeSchemeId) {
        return null;
    }

    public Long getCurBizModelDefaultFirstLeafExecuteScheme(Object bizModelId, DataIntegrationType dataIntegrationType) {
        return null;
    }

    public List<DataIntegrationExeScheme> getExeScheme(Long modelId, DataIntegrationType type) {
        return null;
    }

    public void saveExecuteSchemes(List exeSchemes) {
    }

    public List<DataIntegrationExeScheme> getExeScheme(Long modelId, DataIntegrationType type, Object object) {
        return null;
    }

    public Set<Long> getCurExecuteSchemeCatLogAll(Long modelId, DataIntegrationType dataIntegrationType, Object executeSchemeId) {
        return null;
    }
}
