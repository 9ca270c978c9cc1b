/*
 * Answers a web API call with the budget balance for a model and a list of member maps. The lookup
 * is handed to the QueryBudgetBalance singleton, and its string result, a missing result or any
 * thrown exception is wrapped into an ApiResult.
 */
package kd.epm.eb.formplugin.api;

import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

/**
 * 预算余额查询
 */
public class QueryBudgetBalanceApi implements IBillWebApiPlugin {
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult result = null;
		if (params == null || params.size() == 0) {
			return ApiResult.fail(ResManager.loadKDString("传入字段为空", "QueryBudgetBalanceApi_0", "epm-eb-formplugin", new Object[0]));
		}
		try {
			// A missing modelId becomes the text "null", so Long.valueOf throws and the catch
			// below returns an exception result.
			Long modelId = Long.valueOf(String.valueOf(params.get("modelId")));
			List<Map<String, String>> ValueMapList = (List<Map<String, String>>) params.get("members");
			if (ValueMapList == null || ValueMapList.size() == 0) {
				result = ApiResult.fail(ResManager.loadKDString("预算查询失败，参数为空。", "QueryBudgetBalanceApi_2", "epm-eb-formplugin", new Object[0]));
				return result;
			}
			String balance = QueryBudgetBalance.getInstance().queryBudgetBalance(modelId, ValueMapList);
			// A null balance from the query is reported as a plain failure, not as an exception.
			if (balance != null) {
				result = ApiResult.success(balance);
			} else {
				result = ApiResult.fail(ResManager.loadKDString("预算查询失败", "QueryBudgetBalanceApi_1", "epm-eb-formplugin", new Object[0]));
			}
		} catch (Exception ex) {
			return ApiResult.ex(ex);
		}
		return result;
	}
}
