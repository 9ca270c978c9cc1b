/*
 * Holds a data upload's settings as text: a start and end date, a source and target dimension
 * number, and an account status, each read and set through plain accessors.
 */
package kd.epm.eb.formplugin.dataUpload;

public class EbDataUploadEntity {

    /**
     * Dates are kept as strings, and nothing here parses them or checks that the start comes
     * before the end.
     */
    private String startDate;

    private String endDate;

    private String srcdimNumber;

    private String trgdimNumber;

    private String accountStatus;

    public EbDataUploadEntity() {
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getSrcdimNumber() {
        return srcdimNumber;
    }

    public String getTrgdimNumber() {
        return trgdimNumber;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setSrcdimNumber(String srcdimNumber) {
        this.srcdimNumber = srcdimNumber;
    }

    public void setTrgdimNumber(String trgdimNumber) {
        this.trgdimNumber = trgdimNumber;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }
}
