// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.perioddistribution.domain;

import java.util.List;
import java.util.Map;

/**
 * Setters here store nothing and every getter returns null, so a value set is never read back.
 */
public class PeriodDisPageDomain {

    public void setModelId(Object modelId) {
    }

    public void setTemplateId(Object id) {
    }

    public void setDataSetId(Long datasetID) {
    }

    public void setMetricScale(Map metricScale) {
    }

    public void setType(String description) {
    }

    public String getType() {
        return null;
    }

    public List<PeriodDisPeriodInfo> getPeriodInfos() {
        return null;
    }

    public List<String[]> getCells() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public Long getDataSetId() {
        return null;
    }

    public Integer getPeriodIndex() {
        return null;
    }

    public Map<String, Long> getDimensionView() {
        return null;
    }

    public Integer getMetricIndex() {
        return null;
    }

    public Map<String, Integer> getMetricScale() {
        return null;
    }

    public Long getTemplateId() {
        return null;
    }
}
