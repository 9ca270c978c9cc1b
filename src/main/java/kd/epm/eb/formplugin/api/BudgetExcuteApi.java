/*
 * Records budget execution. It parses "data" and the optional "writeoffentry" into lists of maps,
 * reads the optional "upstreamId", "delentry" and "budgetappliernumber" parameters, and calls
 * BgControlCallerImpl.executeBudget. The returned control result decides the reply: DONTCONTROL
 * becomes a success result, PASS becomes an ApiResultControl success carrying the request trace
 * id, and BEYOND becomes a fail result. Each reply carries that enum's number. Exceptions are
 * logged; business exceptions are returned as they are, and others are wrapped by
 * ControlException.erorrOther.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.formplugin.control.ApiResultControl;

/**
 * @Description 执行预算接口
 */
public class BudgetExcuteApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetExcuteApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetExcuteApi_0",
                "epm-eb-formplugin", new Object[] {}));
        }
        try {
            List<Map<String, Object>> ValueMap = null;
            List<Map<String, Object>> writeOffMap = null;
            ValueMap = convertToList(params.get("data"));
            // Only "data" is required. When "writeoffentry" is missing or blank, it is passed on
            // as null.
            writeOffMap = convertToList(params.get("writeoffentry"));

            // Uses the same message key as the empty-request check, so callers cannot tell the two
            // cases apart.
            if (ValueMap == null || ValueMap.isEmpty()) {
                return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetExcuteApi_0",
                    "epm-eb-formplugin", new Object[] {}));
            }
            BgControlCallerImpl bc = new BgControlCallerImpl();
            // 来源ID
            String upstreamId = null;
            if (params.containsKey("upstreamId")) {
                // A non-String "upstreamId" throws ClassCastException here, which the Throwable
                // branch turns into an exception result.
                upstreamId = (String)params.get("upstreamId");
            }
            Boolean isdelEntry = false;
            if (params.containsKey("delentry")) {
                // The value goes through String.valueOf before parsing. Boolean true and the text
                // "TRUE" both give true, while null (read as "null") and any other text give
                // false.
                isdelEntry = Boolean.parseBoolean(String.valueOf(params.get("delentry")));
            }
            String budgetappliernumber = StringUtils.toNoEmptyString(params.get("budgetappliernumber"));
            IControlResult iControlResult =
                bc.executeBudget(ValueMap, upstreamId,isdelEntry,writeOffMap,budgetappliernumber);
            ControlResultEnum conResult = iControlResult.getResult();
            // Results are compared by their index values, not by enum identity.
            if (conResult.getIndex() == ControlResultEnum.DONTCONTROL.getIndex())
            {
                result = ApiResult.success(ControlResultEnum.DONTCONTROL.getNumber());
                // When the control result supplies a code, it replaces the result's error code.
                if (iControlResult.getCode() != null)
                {
                    result.setErrorCode(iControlResult.getCode());
                }
            }
            else if (conResult.getIndex() == ControlResultEnum.PASS.getIndex())
            {
                // PASS builds ApiResultControl so it can carry a status and request id. Its
                // default "success" error code is overwritten below whenever the control result
                // has a code.
                ApiResultControl ctl = new ApiResultControl();
                ctl.setSuccess(true);
                ctl.setData(ControlResultEnum.PASS.getNumber());
                ctl.setErrorCode("success");
                ctl.setStatus(ctl.getSuccess());
                ctl.setRequestId(RequestContext.get().getTraceId());
                result = (ApiResult)ctl;
                if (iControlResult.getCode() != null)
                {
                    result.setErrorCode(iControlResult.getCode());
                }
            }
            else if (conResult.getIndex() == ControlResultEnum.BEYOND.getIndex())
            {
                // BEYOND is reported only through the enum number as the failure message; the
                // control result's code is not copied here.
                result = ApiResult.fail(ControlResultEnum.BEYOND.getNumber());
            }
        } catch (KDBizException ex) {
            log.info("BudgetExcuteApi-Exception", ex);
            result = ApiResult.ex(ex);
        } catch (Throwable ex) {
            log.info("BudgetExcuteApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;
    }

    /**
     * Returns null for null or blank input and accepts a List or JSON array text. Any other type
     * throws ClassCastException, which doCustomService catches.
     */
    private List<Map<String, Object>> convertToList(Object obj){
        List<Map<String, Object>> ValueMap = null;
        if (obj != null && !Objects.isNull(obj)){
            if (obj instanceof List){
                ValueMap = (List<Map<String, Object>>) obj;
            }else{
                String param = (String) obj;
                if (param != null && !kd.bos.util.StringUtils.isBlank(param)){
                    ValueMap = (List<Map<String, Object>>) JSON.parse(param);
                }
            }
        }
        return ValueMap;
    }
}
