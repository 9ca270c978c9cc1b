// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * Getters return null and the two setters ignore their arguments.
 */
public class DataIntegrationDimMapBaseInfo {

    public String getNumber() {
        return null;
    }

    public OrmLocaleValue getName() {
        return null;
    }

    public DataIntegrationType getIntegrationType() {
        return null;
    }

    public IntegrationSchemeType getSchemeType() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Object getMapCatId() {
        return null;
    }

    public void setModelId(Long modelId) {
    }

    public void setMapCatId(Long mapCatId) {
    }
}
