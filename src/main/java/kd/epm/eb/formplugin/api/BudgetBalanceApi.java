/*
 * Answers a budget balance query. The "data" request parameter is turned into a list of maps and
 * passed to BgControlCallerImpl.queryBalance. Each returned balance is converted with toMap, and
 * the whole collection goes back as one JSON string in a success result. A missing "data" value
 * gives a fail result with a localized message. Any exception is logged and returned as an
 * exception result; anything other than a business exception is first wrapped by
 * ControlException.erorrOther.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * @Description 查询预算余额
 */
public class BudgetBalanceApi implements IBillWebApiPlugin {

    private static final Log log = LogFactory.getLog(BudgetBalanceApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;
        try {
            Object param = params.get("data");
            // Only a null "data" value takes the fail branch. An empty list still reaches
            // queryBalance, and so does a blank string, which arrives there as a null list.
            if (param != null) {
                List<Map<String, Object>> ValueMap =  convertToList(param);
                BgControlCallerImpl bc = new BgControlCallerImpl();
                Collection<IBudgetBalance> iBudgetBalances = bc.queryBalance(ValueMap);
                // Presized to the balance count; each balance adds one map, in the collection's
                // iteration order.
                Collection<Map<String, Object>> tmpColls =
                    new ArrayList<>(iBudgetBalances.size());
                for (IBudgetBalance balance : iBudgetBalances)
                {
                    tmpColls.add(balance.toMap());
                }
                // The payload is JSON text rather than the collection itself, so callers receive a
                // string they must parse again.
                String jsonStr = JSONUtils.toString(tmpColls);
                result = ApiResult.success(jsonStr);
            } else {
                result = ApiResult
                    .fail(ResManager.loadKDString("查询失败,参数为空。", "BudgetBalanceApi_0",
                        "epm-eb-formplugin", new Object[] {}));
            }
        } catch (KDBizException ex) {
            log.info("BudgetBalanceApi-Exception", ex);
            result = ApiResult.ex(ex);
        } catch (Throwable ex) {
            // This branch also receives the ClassCastException that convertToList raises when
            // "data" is neither a List nor a String.
            log.info("BudgetBalanceApi-Exception", ex);
            result = ApiResult.ex(ControlException.erorrOther(ex));
        }
        return result;
    }

    /**
     * Accepts either an already parsed List or JSON text and returns null for a blank string. Any
     * other type fails the String cast below with a ClassCastException.
     */
    private List<Map<String, Object>> convertToList(Object obj){
        List<Map<String, Object>> ValueMap = null;
        if (obj != null && !Objects.isNull(obj)){
            if (obj instanceof List){
                ValueMap = (List<Map<String, Object>>) obj;
            }else{
                String param = (String) obj;
                if (param != null && !StringUtils.isBlank(param)){
                    // fastjson parses a JSON array into a JSONArray of JSONObject maps, so
                    // '[{"a":1}]' becomes a one-element list. Text that is not an array fails the
                    // List cast.
                    ValueMap = (List<Map<String, Object>>) JSON.parse(param);
                }
            }
        }
        return ValueMap;
    }
}
