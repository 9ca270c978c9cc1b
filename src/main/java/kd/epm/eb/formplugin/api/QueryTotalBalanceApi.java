/*
 * Answers a web API call with summed balances for a model and its member maps.
 * QueryBudgetBalance.queryTotalBalance returns a map of totals, which is serialized to a JSON
 * string for the success result. An empty request, empty members or a null map produce a failure,
 * and any exception produces an exception result.
 */
package kd.epm.eb.formplugin.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.JSONUtils;

public class QueryTotalBalanceApi implements IBillWebApiPlugin {

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = null;
		if (params == null || params.size() == 0) {
			return ApiResult.fail(ResManager.loadKDString("传入字段为空", "QueryTotalBalanceApi_0", "epm-eb-formplugin", new Object[0]));
		}
		try {
			// A missing modelId makes toString throw and a non-numeric one makes parseLong throw;
			// both reach the catch and come back as ApiResult.ex.
			long modelId = Long.parseLong(params.get("modelId").toString());
			List<Map<String, String>> ValueMapList = (List<Map<String, String>>) params.get("members");
			if (ValueMapList == null || ValueMapList.size() == 0) {
				result = ApiResult.fail(ResManager.loadKDString("查询汇总余额失败，参数为空。", "QueryTotalBalanceApi_2", "epm-eb-formplugin", new Object[0]));
				return result;
			}
			Map<String, BigDecimal> dealBalances = QueryBudgetBalance.getInstance().queryTotalBalance(modelId, ValueMapList);
			if (dealBalances != null) {
				// The BigDecimal totals are returned as JSON text, not as a map object.
				result = ApiResult.success(JSONUtils.toString(dealBalances));
			} else {
				result = ApiResult.fail(ResManager.loadKDString("查询汇总余额失败。", "QueryTotalBalanceApi_1", "epm-eb-formplugin", new Object[0]));
			}
		} catch (Exception ex) {
			return ApiResult.ex(ex);
		}
		return result;
	}

}
