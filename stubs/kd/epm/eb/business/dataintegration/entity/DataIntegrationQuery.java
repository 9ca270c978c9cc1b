// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

public class DataIntegrationQuery {

    public DataIntegrationQuery() {
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public String getDimNumber() {
        return null;
    }

    public void setDimNumber(String dimNumber) {
    }

    public void setViewId(Long viewId) {
    }

    public void setDataIntegrationMemberPojoList(List dataIntegrationMemberPojoList) {
    }
}
