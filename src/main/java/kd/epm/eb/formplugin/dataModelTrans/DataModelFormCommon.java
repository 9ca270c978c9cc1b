/*
 * Static helpers that turn an import result, or a given JSON object, into a downloadable JSON file
 * through DataModelCommon.downloadJsonFile. The returned URL is pushed to the client as a
 * "download" action via the view's IClientViewProxy. The file name gets a suffix that depends on
 * the content: _ERR for tips, _SQL for statements, _exportData for export data.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

import org.apache.commons.lang.StringUtils;

public class DataModelFormCommon {

	/**
	 * Returns null and triggers nothing when the result carries no tip infos. Otherwise it
	 * downloads the tips file, shows an error notification and returns the file URL.
	 */
	public static String logTipInfoToFile(DataModelImportResult result, String logFileName, IFormView formView) {
		JSONObject jsonData = getTipJsonObject(result);
		if (jsonData == null) {
			return null;
		}
		String url = DataModelCommon.getInstance().downloadJsonFile(jsonData, logFileName + "_ERR");
		getClientViewProxy(formView).addAction("download", url);
		formView.showErrorNotification(ResManager.loadKDString("导入过程存在数据提示信息，请查看附件。",
				"DataModelImportBillPlugin_17", "epm-eb-formplugin"));
		return url;
	}

	/**
	 * Stringifies each tip info into a "tipInfo" array. It returns null for a null or empty tip
	 * set, which callers use as the "nothing to report" signal.
	 */
	public static JSONObject getTipJsonObject(DataModelImportResult result) {
		Set<Object> tipInfos = result.getTipInfos();
		if (tipInfos == null || tipInfos.size() == 0) {
			return null;
		}
		JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
		JSONArray array = new JSONArray();
		for (Object tipInfo : tipInfos) {
			array.add(tipInfo.toString());
		}
		jsonData.put("tipInfo", array);
		return jsonData;
	}

	/**
	 * 记录sql语句到文件中，方便核对
	 */
	public static void logSqlToFile(DataModelImportResult result, String logFileName, IFormView formView) {
		// Returns silently for a null result or empty SQL values, so no download action is sent.
		if (result == null) {
			return;
		}
		Map<String, List<Object[]>> sqlValues = result.getSqlValues();
		if (sqlValues == null || sqlValues.size() == 0) {
			return;
		}
		JSONObject jsonData = new JSONObject(new LinkedHashMap(3 * DataModelConstant.ARRAYDEFAULTSIZE));
		JSONArray array = new JSONArray();
		// Each SQL key is followed by one comma-joined line per parameter row. Example: a key with
		// rows {1,"a"} and {2,"b"} adds the key, then "1,a", then "2,b".
		for (Map.Entry<String, List<Object[]>> entry : sqlValues.entrySet()) {
			array.add(entry.getKey());
			List<Object[]> values = entry.getValue();
			for (Object[] value : values) {
				array.add(StringUtils.join(value, ","));
			}
		}
		jsonData.put("sql", array);
		String url = DataModelCommon.getInstance().downloadJsonFile(jsonData, logFileName + "_SQL");
		getClientViewProxy(formView).addAction("download", url);
	}

	/**
	 * 下载数据json文件
	 */
	public static void downLoadJsonFile(JSONObject jsonObject, String logFileName, IFormView formView) {
		String url = DataModelCommon.getInstance().downloadJsonFile(jsonObject, logFileName + "_exportData");
		getClientViewProxy(formView).addAction("download", url);
	}

	/**
	 * Fetches the client proxy service from the view; all three download helpers push their action
	 * through it.
	 */
	public static IClientViewProxy getClientViewProxy(IFormView formView) {
		return (IClientViewProxy) formView.getService(IClientViewProxy.class);
	}
}
