/*
 * Occupies budget. It parses "data" and the optional "writeoffentry" into lists of maps and reads
 * the optional "upstreamId", "delentry", "budgetnetativeocc" and "budgetappliernumber" parameters.
 * Everything is passed to BgControlCallerImpl.occupationBudget. The control result is mapped to
 * the reply: DONTCONTROL becomes a success result, PASS becomes an ApiResultControl success with
 * the request trace id, and BEYOND becomes a fail result, each carrying the enum's number.
 * Exceptions are logged; business exceptions are returned directly, and others are wrapped by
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
 * @Description 占用预算接口
 */
public class BudgetOccupyApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetOccupyApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetOccupyApi_0",
                "epm-eb-formplugin", new Object[] {}));
        }
        try {
            List<Map<String, Object>> ValueMap = null;
            List<Map<String, Object>> writeOffMap = null;
            ValueMap = convertToList(params.get("data"));
            // "writeoffentry" is optional; when it is missing or blank, null is passed to
            // occupationBudget.
            writeOffMap = convertToList(params.get("writeoffentry"));
            // Read before "data" is checked, so it is evaluated even on requests that are then
            // rejected for an empty list.
            String budgetappliernumber = StringUtils.toNoEmptyString(params.get("budgetappliernumber"));
            // Uses the same message key as the empty-request check, so both failures look alike to
            // callers.
            if (ValueMap == null || ValueMap.isEmpty()) {
                return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetOccupyApi_0",
                    "epm-eb-formplugin", new Object[] {}));
            }
            BgControlCallerImpl bc = new BgControlCallerImpl();
            // 来源ID
            String upstreamId = null;
            if (params.containsKey("upstreamId")) {
                // A non-String "upstreamId" throws ClassCastException, which ends up in the
                // Throwable branch.
                upstreamId = (String)params.get("upstreamId");
            }
            Boolean isdelEntry =false;
            if (params.containsKey("delentry")) {
                // Parsed from its text form. Boolean true or "true" in any case gives true, while
                // a null value (text "null") gives false.
                isdelEntry = Boolean.parseBoolean(String.valueOf(params.get("delentry")));
            }
            Boolean isNegativeOcc = false;
            if (params.containsKey("budgetnetativeocc")) {
                // The negative-occupation flag is read the same way, so it defaults to false when
                // absent or not "true".
                isNegativeOcc = Boolean.parseBoolean(String.valueOf(params.get("budgetnetativeocc")));
            }
            IControlResult iControlResult =
                bc.occupationBudget(ValueMap, upstreamId,isdelEntry,writeOffMap,budgetappliernumber,isNegativeOcc);
            ControlResultEnum conResult = iControlResult.getResult();
            // Results are compared by their index values rather than by enum identity.
            if (conResult.getIndex() == ControlResultEnum.DONTCONTROL.getIndex())
            {
                result = ApiResult.success(ControlResultEnum.DONTCONTROL.getNumber());
                if (iControlResult.getCode() != null)
                {
                    // When the control result supplies a code, it replaces the success result's
                    // error code.
                    result.setErrorCode(iControlResult.getCode());
                }
            }
            else if (conResult.getIndex() == ControlResultEnum.PASS.getIndex())
            {
                // PASS uses ApiResultControl to add a status mirroring the success flag and the
                // current trace id. Its "success" error code gives way to the control result's
                // code when one is present.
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
                // BEYOND becomes a fail result whose message is the enum number; no control result
                // code is attached.
                result = ApiResult.fail(ControlResultEnum.BEYOND.getNumber());
            }
        } catch (KDBizException ex) {
            log.info("BudgetOccupyApi-Exception", ex);
            result = ApiResult.ex(ex);
        } catch (Throwable ex) {
            log.info("BudgetOccupyApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;
    }

    /**
     * Returns null for null or blank input and accepts a List or JSON array text. Other types, or
     * JSON that is not an array, throw ClassCastException, which is caught in doCustomService.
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
