// Stand-in, not the real class: only what this project calls; it keeps the run's choices (model, business model, data
// type and version numbers, start and end date, org view, merge node numbers), as JSON properties too (busmodelID).
package kd.epm.eb.business.combinoffset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OffsetExecuteParam {

    private Long modelID;
    private Long busmodelID;
    private String datatype;
    private String version;
    private Date startDate;
    private Date endDate;
    private Long viewId;
    private List<String> orgNumbers = new ArrayList<>();

    public OffsetExecuteParam() {
    }

    public OffsetExecuteParam(long modelId, long bizModelId, String datatype, String version, Object date, Object date2, Long viewId, ArrayList arrayList) {
        this.modelID = modelId;
        this.busmodelID = bizModelId;
        this.datatype = datatype;
        this.version = version;
        this.startDate = (Date) date;
        this.endDate = (Date) date2;
        this.viewId = viewId;
        this.orgNumbers = arrayList;
    }

    public Long getModelID() {
        return modelID;
    }

    public void setModelID(Long modelID) {
        this.modelID = modelID;
    }

    public Long getBusmodelID() {
        return busmodelID;
    }

    public void setBusmodelID(Long busmodelID) {
        this.busmodelID = busmodelID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(List<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }
}
