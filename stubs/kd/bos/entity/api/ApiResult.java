// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.api;

import kd.epm.eb.ebBusiness.model.excel.ApiResponseModel;

public class ApiResult {

    public ApiResult() {
    }

    public static ApiResult fail(Object object) {
        return null;
    }

    public static ApiResult success(Object number) {
        return null;
    }

    public void setErrorCode(Object code) {
    }

    public static ApiResult ex(Object object) {
        return null;
    }

    public Object getMessage() {
        return null;
    }

    public void setData(ApiResponseModel response) {
    }
}
