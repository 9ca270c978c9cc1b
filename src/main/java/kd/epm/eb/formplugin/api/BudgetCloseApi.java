/*
 * Closes budgets. After checking that the request has parameters, it reads "data" as a list of
 * maps, taken either from a List or from JSON text, along with the optional "budgetappliernumber".
 * Both are then passed to BgControlCallerImpl.closeBudget. An empty request or an empty list ends
 * in a fail result before any close is tried. A failure inside closeBudget becomes a fail result
 * whose message is the FAIL alias followed by the exception message. Errors outside that call are
 * logged and returned as exception results.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;

/**
 * @Description 关闭预算
 */
public class BudgetCloseApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetCloseApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        // Checked before the try block, so a null map never reaches params.get.
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetCloseApi_0",
                "epm-eb-formplugin", new Object[] {}));
        }
        try {
            List<Map<String, Object>> ValueMap = null;
            Object obj = params.get("data");
            String budgetappliernumber = StringUtils.toNoEmptyString(params.get("budgetappliernumber"));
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
            // ValueMap is still null when "data" is absent or a blank string, so both cases end
            // here too.
            if (ValueMap == null || ValueMap.isEmpty()) {
                return ApiResult.fail(ResManager.loadKDString("字段值为空", "BudgetCloseApi_1",
                    "epm-eb-formplugin", new Object[] {}));
            }
            BgControlCallerImpl bc = new BgControlCallerImpl();
            // Any Exception from closeBudget, including a KDBizException, is caught by this inner
            // block. That means the outer catches only see failures from reading the input, or
            // Errors.
            try {
                bc.closeBudget(ValueMap,budgetappliernumber);
                result =
                    ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());

            } catch (Exception ex) {
                result =
                    ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis() + ex.getMessage());
            }
        } catch (KDBizException ex) {
            log.info("BudgetCloseApi-Exception", ex);
            result = ApiResult.ex(ex);
        } catch (Throwable ex) {
            // Also reached when "data" is neither a List nor a String, or when its JSON text is
            // not an array.
            log.info("BudgetCloseApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;
    }
}
