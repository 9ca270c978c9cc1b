package kd.epm.eb.formplugin.control;

import kd.bos.entity.api.ApiResult;

/**
 * The API result of a passed control check: an ApiResult that also carries the status and the
 * request trace id (BudgetOccupyApi, BudgetExcuteApi).
 */
public class ApiResultControl extends ApiResult {

    /**
     * Starts false, and requestId starts null; both keep those values until their setters run.
     */
    private boolean status;

    private String requestId;

    public ApiResultControl() {
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
