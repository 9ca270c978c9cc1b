/*
 * Lets a user choose, for one bill, which of a fixed set of display parameters are hidden, and
 * stores that choice as JSON in eb_custom_param. When the form opens, it reads the bill id from
 * the custom show parameters and caches it in the page cache. It then loads any stored paramjson
 * and merges it over built-in defaults, filling one entry row per parameter with its key,
 * localized name and hide flag. On save, the rows become a key-to-0/1 map, the record for the
 * cached bill is updated or created, the operation is logged and the view closes.
 */
package kd.epm.eb.formplugin.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description 自定义参数表单插件
 */
public class CustomParamSetPlugin extends AbstractFormPlugin {

	/**
	 * Filled lazily by getCustomShowParamMap on first use and kept for the lifetime of this plugin
	 * instance; its keys match the keys of the default parameter JSON.
	 */
	private final Map<String, String> customShowParamMap = new HashMap<>();

	/**
	 * Returns the paramkey-to-display-name lookup; the isEmpty check means the 22 localized labels
	 * load once per instance. A key missing from the map yields null, leaving that row's paramname
	 * empty.
	 */
	public Map<String, String> getCustomShowParamMap() {
		if (customShowParamMap.isEmpty()) {
			customShowParamMap.put("modelname", ResManager.loadKDString("体系", "CustomParamSetPlugin_1", "epm-eb-formplugin"));
			customShowParamMap.put("rorgunit", ResManager.loadKDString("预算组织", "CustomParamSetPlugin_2", "epm-eb-formplugin"));
			customShowParamMap.put("account", ResManager.loadKDString("预算科目", "CustomParamSetPlugin_3", "epm-eb-formplugin"));
			customShowParamMap.put("version", ResManager.loadKDString("版本", "CustomParamSetPlugin_4", "epm-eb-formplugin"));
			customShowParamMap.put("currency", ResManager.loadKDString("币种", "CustomParamSetPlugin_5", "epm-eb-formplugin"));
			customShowParamMap.put("period",ResManager.loadKDString("期间", "CustomParamSetPlugin_6", "epm-eb-formplugin"));
			customShowParamMap.put("changetype",ResManager.loadKDString("变动类型", "CustomParamSetPlugin_7", "epm-eb-formplugin"));
			customShowParamMap.put("auditTrail", ResManager.loadKDString("线索", "CustomParamSetPlugin_8", "epm-eb-formplugin"));
			customShowParamMap.put("allmember", ResManager.loadKDString("辅助维度", "CustomParamSetPlugin_9", "epm-eb-formplugin"));
			customShowParamMap.put("groupname", ResManager.loadKDString("匹配规则组", "CustomParamSetPlugin_22", "epm-eb-formplugin"));
			customShowParamMap.put("controltype", ResManager.loadKDString("控制方式", "CustomParamSetPlugin_10", "epm-eb-formplugin"));
			customShowParamMap.put("isgroup", ResManager.loadKDString("分组状态", "CustomParamSetPlugin_11", "epm-eb-formplugin"));
			customShowParamMap.put("coefficient", ResManager.loadKDString("柔性系数", "CustomParamSetPlugin_12", "epm-eb-formplugin"));
			customShowParamMap.put("isbeyond", ResManager.loadKDString("允许超预算", "CustomParamSetPlugin_13", "epm-eb-formplugin"));
			customShowParamMap.put("budget", ResManager.loadKDString("预算数", "CustomParamSetPlugin_14", "epm-eb-formplugin"));
			customShowParamMap.put("realbudget", ResManager.loadKDString("预算编制数", "CustomParamSetPlugin_15", "epm-eb-formplugin"));
			customShowParamMap.put("actual", ResManager.loadKDString("实际数", "CustomParamSetPlugin_16", "epm-eb-formplugin"));
			customShowParamMap.put("acturechanges", ResManager.loadKDString("初始化实际数", "CustomParamSetPlugin_17", "epm-eb-formplugin"));
			customShowParamMap.put("budgetoccupation", ResManager.loadKDString("在途调减数", "CustomParamSetPlugin_18", "epm-eb-formplugin"));
			customShowParamMap.put("occupation", ResManager.loadKDString("占用数", "CustomParamSetPlugin_19", "epm-eb-formplugin"));
			customShowParamMap.put("execute", ResManager.loadKDString("执行数", "CustomParamSetPlugin_20", "epm-eb-formplugin"));
			customShowParamMap.put("balane", ResManager.loadKDString("可用预算余额", "CustomParamSetPlugin_21", "epm-eb-formplugin"));
		}
		return customShowParamMap;
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("save");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Clears any existing rows first, so the rows built below are the only ones and start at
		// index 0.
		getModel().deleteEntryData("entryentity");
		//查询自定义参数信息
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (params != null && !params.isEmpty()) {
			// The bill parameter must be present and numeric; String.valueOf turns a missing value
			// into "null", which Long.parseLong rejects with an exception. The id goes into the
			// page cache because the save click reads it back from there.
			long bill = Long.parseLong(String.valueOf(params.get("bill")));
			getPageCache().put("bill", String.valueOf(bill));
			QFilter qFilter = new QFilter("bill", "=", bill);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_custom_param", "paramjson", qFilter.toArray());
			// Default hide flags for all 22 parameters; the LinkedHashMap keeps this key order,
			// which becomes the row order of the grid.
			LinkedHashMap<String, Integer> defaultParams = JSONObject.parseObject("{\"modelname\":1,\"rorgunit\":0,\"account\":0,\"version\":1,\"currency\":1,\"period\":0,\"changetype\":1,\"auditTrail\":1,\"allmember\":0,\"groupname\":0,\"controltype\":0,\"isgroup\":1,\"coefficient\":1,\"isbeyond\":0,\"budget\":0,\"realbudget\":1\n" +
					",\"actual\":1,\"acturechanges\":0,\"budgetoccupation\":0,\"occupation\":0,\"execute\":0,\"balane\":0}",new TypeReference<LinkedHashMap<String, Integer>>() {});
			LinkedHashMap<String, Integer> customParams = null;
			if(dynamicObject != null){
				String showParamJson = dynamicObject.getString("paramjson");
				customParams = JSONObject.parseObject(showParamJson,new TypeReference<LinkedHashMap<String, Integer>>() {});
			}
			// Stored values override defaults key by key, but only keys present in the defaults
			// survive, and they follow the default order. Example: stored
			// {"account":1,"obsolete":0} gives 22 entries where account is 1, every other key
			// keeps its default, and obsolete is dropped; a stored null value also falls back to
			// the default.
			if(customParams != null){
				LinkedHashMap<String, Integer> backup = customParams;
				customParams = new LinkedHashMap<>();
				Integer value = null;
				for(Map.Entry<String, Integer> paramkey : defaultParams.entrySet()) {
					value = backup.get(paramkey.getKey());
					if(value == null){
						value = paramkey.getValue();
					}
					customParams.put(paramkey.getKey(), value);
				}
			}else{
				customParams = defaultParams;
			}
			// Rows are created in one batch sized to the merged map, so rowId values 0..size-1
			// line up with the iteration order below.
			getModel().batchCreateNewEntryRow("entryentity", customParams.size());
			int rowId = 0;
			for (Map.Entry<String, Integer> entry : customParams.entrySet()) {
				DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowId);
				entryRowEntity.set("paramkey", entry.getKey());
				entryRowEntity.set("paramname", getCustomShowParamMap().get(entry.getKey()));
				// The integer is written into the hide field; save reads it back as a boolean and
				// stores 1 or 0.
				entryRowEntity.set("hide", entry.getValue());
				rowId++;
			}
			getView().updateView("entryentity");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "save" :
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
			// LinkedHashMap keeps the grid's row order in the saved JSON; a repeated paramkey
			// would keep only the last row's flag.
			Map<String, Integer> paramMap = new LinkedHashMap<>(32);
			for (DynamicObject dynamicObject : entryEntity) {
				paramMap.put(dynamicObject.getString("paramkey"), dynamicObject.getBoolean("hide") ? 1 : 0);
			}
			String paramStr = JSON.toJSONString(paramMap);
			// Relies on the bill id cached in afterCreateNewData; if the form opened without
			// custom params, nothing was cached and parsing throws.
			long bill = Long.parseLong(getPageCache().get("bill"));
			QFilter qFilter = new QFilter("bill", "=", bill);
			// Keeps one eb_custom_param record per bill: an existing record has its paramjson
			// replaced, otherwise a new record with a generated global id is created.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_custom_param","bill,paramjson", qFilter.toArray());
			if(dynamicObject != null){
				dynamicObject.set("paramjson",paramStr);
				SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			}else{
				DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_custom_param");
				newDynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
				newDynamicObject.set("bill",bill);
				newDynamicObject.set("paramjson",paramStr);
				SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
			}
			OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, null,
					new MultiLangEnumBridge("保存", "BillFieldAddPlugin_18", "epm-eb-formplugin"),
					new MultiLangEnumBridge("保存成功", "BillFieldAddPlugin_15", "epm-eb-formplugin"), null);
			// The view closes only after both save calls and the log call have returned without
			// throwing.
			this.getView().close();
			break;
		}
	}

}
