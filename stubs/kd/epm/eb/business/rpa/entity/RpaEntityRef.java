// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa.entity;

import java.util.Date;

public class RpaEntityRef {

    public RpaEntityRef() {
    }

    public void setModel(Long modelId) {
    }

    public void setViewId(Long viewId) {
    }

    public void setModifier(Long userId) {
    }

    public void setModifyTime(Date now) {
    }

    public void setCorpName(String name) {
    }

    public void setCorpNumber(String number) {
    }

    public void setReportType(Object number) {
    }

    public void setEntityId(Object id) {
    }

    public void setRpaInteId(Long integrationId) {
    }

    public void setId(Long id) {
    }

    public Object getCorpNumber() {
        return null;
    }

    public Object getReportType() {
        return null;
    }
}
