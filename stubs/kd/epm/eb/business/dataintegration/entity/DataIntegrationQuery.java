// Stand-in, not the real class: only what this project calls; keeps what is set and gives it back.
package kd.epm.eb.business.dataintegration.entity;

import java.util.List;

public class DataIntegrationQuery {

    private List<DataIntegrationMemberPojo> memberPojoList;
    private Long viewId;
    private String dimNumber;

    public DataIntegrationQuery() {
    }

    public List<DataIntegrationMemberPojo> getDataIntegrationMemberPojoList() {
        return memberPojoList;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setDataIntegrationMemberPojoList(List dataIntegrationMemberPojoList) {
        this.memberPojoList = dataIntegrationMemberPojoList;
    }
}
