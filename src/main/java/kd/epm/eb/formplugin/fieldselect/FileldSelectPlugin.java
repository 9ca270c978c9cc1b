/*
 * Shows a pop-up list of the control fields registered for the bill focused in the parent form,
 * for one field type chosen by the "clickkey" parameter. The parent's page cache gives the focused
 * bill id and name, and this form's page cache gives the registered fields. One table row is
 * created per field. Rows whose name or number matches the current value are then preselected. On
 * OK, the chosen rows go back to the parent, and for most keys they are also written into a
 * ControlProcessInfo kept in the parent's cache.
 */
package kd.epm.eb.formplugin.fieldselect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.StringUtils;
import kd.epm.eb.business.controlprocess.ControlProcessParasUtil;
import kd.epm.eb.business.controlprocess.ParaInfo;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.formplugin.control.controlprocess.replace.ControlProcessInfo;
import kd.epm.eb.formplugin.control.controlprocess.replace.SimpleObject;

public class FileldSelectPlugin extends AbstractFormPlugin {

	private static final String DATAKEY = "values";
	private static final String ENTRYKEY = "entryentity";
	/**
	 * Custom parameter key; when its value is the string "true", OK rejects a selection of more
	 * than one row.
	 */
	private static final String OnlyOne = "onlyOne";

	/**
	 * Full-width comma, turned into SPLIT_EN before the current value is split.
	 */
	private static final String SPLIT_CN = "，";
	private static final String SPLIT_EN = ",";

	/**
	 * Loaded lazily by getInfo from the parent's page cache, and written back by cacheInfo.
	 */
	private ControlProcessInfo info;

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("button_close", "button_ok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 加载当前业务单据下已注册的字段
		IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
		// The parent must have put a numeric "entryfocusid" into its page cache before opening
		// this form, or Long.valueOf fails here.
		Long entryfocusid = Long.valueOf(pageCache.get("entryfocusid"));
		String entryfocusname = pageCache.get("entryfocusname");

		String clickkey = (String) this.getView().getFormShowParameter().getCustomParam("clickkey");

		// For example, "writeoffentry" maps to WRITEOFFFIELD, so only write-off fields are listed.
		BillFieldTypeEmum billfieldtype = this.getType(clickkey);

		List<ParaInfo> bizregs = this.getOneRegBills(entryfocusid, entryfocusname, billfieldtype);
		// Null means nothing is registered for this bill; an empty list shows no tip and simply
		// creates no rows.
		if (bizregs == null) {
			getView().showTipNotification(
					ResManager.loadResFormat("当前无可选数据，请先进行“%1”单据的控制字段注册。",
							"FileldSelectPlugin_0", "epm-eb-formplugin", entryfocusname));
		}

		// 首先删掉所有行
		this.getModel().deleteEntryData(FileldSelectPlugin.ENTRYKEY);

		// 创建新的分录行
		if (bizregs != null && !bizregs.isEmpty()) {
			// Rows are created in bulk and then filled by index, so row i holds bizregs element i;
			// afterBindData and click both rely on this order.
			this.getModel().batchCreateNewEntryRow(FileldSelectPlugin.ENTRYKEY, bizregs.size());
			for (int i = 0; i < bizregs.size(); i++) {
				ParaInfo paraInfo = bizregs.get(i);
				// 获取新创建的行
				DynamicObject rowobj = this.getModel().getEntryEntity(FileldSelectPlugin.ENTRYKEY).get(i);
				// 设置行属性值
				rowobj.set("name", paraInfo.getName());
				rowobj.set("number", paraInfo.getNumber());
				rowobj.set("fieldtype", paraInfo.getType());
				// Holds the field's fid as text; click parses it back with Long.parseLong.
				rowobj.set("id", paraInfo.getFid());
			}
		}
		this.getView().updateView(FileldSelectPlugin.ENTRYKEY);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid entryGrid = this.getControl(FileldSelectPlugin.ENTRYKEY);

		String clickkey = (String) this.getView().getFormShowParameter().getCustomParam("clickkey");
		IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
		Long entryfocusid = Long.valueOf(pageCache.get("entryfocusid"));
		String entryfocusname = pageCache.get("entryfocusname");

		BillFieldTypeEmum billfieldtype = this.getType(clickkey);

		// The same lookup as in afterCreateNewData, so indexes here line up with the grid rows.
		List<ParaInfo> bizregs = this.getOneRegBills(entryfocusid, entryfocusname, billfieldtype);

		if (bizregs != null && bizregs.size() > 0) {
			// The "!number" parameter is preferred and matched against field numbers; otherwise
			// the plain clickkey parameter is matched against names.
			Object clickObject = this.getView().getFormShowParameter().getCustomParam(clickkey + "!number");

			boolean isNumber = true;
			if (clickObject == null) {
				clickObject = this.getView().getFormShowParameter().getCustomParam(clickkey);
				isNumber = false;
			}
			if (clickObject != null) {
				String clickObjectStr = clickObject.toString();
				String replace = clickObjectStr.replace(SPLIT_CN, SPLIT_EN);
				if (StringUtils.isEmpty(replace)) {
					return;
				}
				// Example: "a，b" becomes "a,b" and splits into ["a","b"]; only the whole string is
				// trimmed, not each piece.
				String[] split = replace.trim().split(SPLIT_EN);
				int[] ints = new int[split.length];

				// For each token k, ints[k] ends up as the index of the last field whose name or
				// number equals it.
				for (int i = 0; i < bizregs.size(); i++) {
					ParaInfo paraInfo = bizregs.get(i);

					for (int k = 0; k < split.length; k++) {
						String name = paraInfo.getName();
						if (isNumber) {
							name = paraInfo.getNumber();
						}
						if (split[k].equals(name)) {
							ints[k] = i;
						}
					}
				}
				entryGrid.selectRows(ints, 0);
			}
		}

	}

	/**
	 * Reads the map from bill id to field-type number to field list in this form's page cache;
	 * returns null when the map is empty, the bill is absent or the type has no entry.
	 */
	private List<ParaInfo> getOneRegBills(Long billid, String entryfocusname, BillFieldTypeEmum billfield) {
		Map<Long, Map<String, List<ParaInfo>>> regbills = ControlProcessParasUtil.getRegBillsFromCache(getPageCache());
		if (regbills.size() == 0 || regbills.get(billid) == null) {
			return null;
		}
		return regbills.get(billid).get(billfield.getNumber());
	}

	/**
	 * 根据点击的字段标识返回对应的单据字段类型
	 */
	private BillFieldTypeEmum getType(String key) {
		// Operation keys map to their own types, the four write-off keys share WRITEOFFFIELD, and
		// every other key falls back to CONTROLVALUE.
		switch (key) {
		case "takeoperation":
			return BillFieldTypeEmum.TAKEOPERATION;
		case "runoperation":
			return BillFieldTypeEmum.RUNOPERATION;
		case "returnoperation":
			return BillFieldTypeEmum.RETURNOPERATION;
		case "clearoperation":
			return BillFieldTypeEmum.CLEAROPERATION;
		case "writeoffsourcebill":
		case "writeoffentry":
		case "writeoffvalue":
		case "writeoffsourcebillentry":
			return BillFieldTypeEmum.WRITEOFFFIELD;
		default:
			return BillFieldTypeEmum.CONTROLVALUE;
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("button_ok".equals(key)) {

			EntryGrid entry = this.getControl(FileldSelectPlugin.ENTRYKEY);
			int[] rows = entry.getSelectRows();

			if ("true".equals(getView().getFormShowParameter().getCustomParam(OnlyOne)) && rows.length > 1) {
				throw new KDBizException(
						ResManager.loadKDString("当前只能选择一行数据。", "FileldSelectPlugin_1", "epm-eb-formplugin"));
			}

			// Index of the parent row that opened this form, sent back so the parent can tell
			// which row to update.
			int index = this.getClickRow();

			String clickkey = (String) this.getView().getFormShowParameter().getCustomParam("clickkey");
			List<SimpleObject> valueList = new ArrayList<>(16);

			DynamicObjectCollection rowobjs = this.getModel().getEntryEntity(FileldSelectPlugin.ENTRYKEY);
			for (int i = 0; i < rows.length; i++) {
				int row = rows[i];
				String name = rowobjs.get(row).getString("name");
				String number = rowobjs.get(row).getString("number");
				String fid = rowobjs.get(row).getString("id");

				// Each selected grid row becomes a SimpleObject of fid, name and number, in
				// selection order.
				SimpleObject simpleObject = new SimpleObject(Long.parseLong(fid), name, number);
				valueList.add(simpleObject);
			}
			Map<String, Object> returnvalue = new HashMap<>(16);
			returnvalue.put("clickkey", clickkey);
			returnvalue.put("clickrow", index);
			// For non-write-off keys the selection is stored in ControlProcessInfo and saved back
			// to the parent's cache; write-off keys pass the list to the parent under "value"
			// instead.
			if (!Arrays.asList("writeoffsourcebill", "writeoffentry", "writeoffvalue", "writeoffsourcebillentry")
					.contains(clickkey)) {
				info = getInfo();
				info.updateRowInfo(index, clickkey, valueList);
				cacheInfo();
			} else {
				returnvalue.put("value", valueList);
			}

			// The map goes to the parent both as returned data and through the parent's
			// setReturnData before this form closes.
			this.getView().returnDataToParent(returnvalue);
			this.getView().getParentView().setReturnData(returnvalue);
			this.getView().close();
		}
	}

	/**
	 * Deserializes the Base64 value under "controlprocessinfo" on first use; later calls reuse the
	 * same instance, so updates build on it.
	 */
	public ControlProcessInfo getInfo() {
		if (this.info == null) {
			IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
			String s = pageCache.get("controlprocessinfo");
			this.info = (ControlProcessInfo) SerializationUtils.deSerializeFromBase64(s);
		}
		return this.info;
	}

	/**
	 * Overwrites the parent's "controlprocessinfo" entry with the current info, so the parent
	 * reads the updated rows.
	 */
	public void cacheInfo() {
		IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
		pageCache.put("controlprocessinfo", SerializationUtils.serializeToBase64(this.info));
	}

	public int getClickRow() {
		// The "clickrow" parameter must be an Integer; the cast and unboxing fail on anything else
		// or on null.
		return (Integer) this.getView().getFormShowParameter().getCustomParam("clickrow");
	}

}
