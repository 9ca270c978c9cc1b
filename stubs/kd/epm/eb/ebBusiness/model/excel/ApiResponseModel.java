// Stand-in, not the real class: the answer of the Excel add-in API: success (true unless set) and the data sent back.
package kd.epm.eb.ebBusiness.model.excel;

public class ApiResponseModel {

    private boolean success = true;

    private Object backData;

    public ApiResponseModel() {
    }

    public void setBackData(Object data) {
        this.backData = data;
    }

    public Object getBackData() {
        return backData;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "success=" + success + " backData=" + backData;
    }
}
