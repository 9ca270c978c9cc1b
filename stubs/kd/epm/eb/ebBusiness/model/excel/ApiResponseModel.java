// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.model.excel;

public class ApiResponseModel {

    public ApiResponseModel() {
    }

    public void setBackData(Object data) {
    }

    public void setSuccess(boolean flag) {
    }
}
