package kd.epm.eb.formplugin.dataUpload;

public class EbDataUploadEntity {

    public EbDataUploadEntity() {
    }

    public String getStartDate() {
        return null;
    }

    public String getEndDate() {
        return null;
    }

    public Object getSrcdimNumber() {
        return null;
    }

    public Object getTrgdimNumber() {
        return null;
    }

    public Object getAccountStatus() {
        return null;
    }

    public void setSrcdimNumber(String srcdimNumber) {
    }

    public void setTrgdimNumber(String trgdimNumber) {
    }

    public void setStartDate(String startDate) {
    }

    public void setEndDate(String endDate) {
    }

    public void setAccountStatus(String accountStatus) {
    }
}
