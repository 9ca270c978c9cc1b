// Stand-in, not the real class: the result of a web API call (success flag, error code, message, data).
package kd.bos.entity.api;

import kd.epm.eb.ebBusiness.model.excel.ApiResponseModel;

public class ApiResult {

    private boolean success;

    private String errorCode;

    private String message;

    private Object data;

    public ApiResult() {
    }

    public static ApiResult fail(Object message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.errorCode = "400";
        result.message = message == null ? null : String.valueOf(message);
        return result;
    }

    public static ApiResult success(Object number) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.data = number;
        return result;
    }

    public void setErrorCode(Object code) {
        this.errorCode = code == null ? null : String.valueOf(code);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public static ApiResult ex(Object ex) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.errorCode = "500";
        result.message = ex instanceof Throwable ? ((Throwable) ex).getMessage() : String.valueOf(ex);
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setData(ApiResponseModel response) {
        this.data = response;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
