/*
 * Backs the list of control-bill check schemes. Enable and disable set each selected scheme's
 * status and save it. Modify is refused for more than one selected row unless a hyperlink started
 * it. The check button runs a report: after confirmation, innerCheck finds, for each selected
 * enabled scheme, the business bills its stored filter matches and adds one report row per bill.
 * It then fills those rows from the control operation log and from every control record table the
 * control index lists, with matchtime choosing which entry each row shows. The rows get time-match
 * labels and open in a modal list form.
 */
package kd.epm.eb.formplugin.control;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 控制单据设置单据检查
 *
 */
public class ControlBillCheckListPlugin extends AbstractListPlugin {

	public static final Log logger = LogFactory.getLog(ControlBillCheckListPlugin.class);

	/**
	 * Operation type whose multi-row use is refused in beforeDoOperation.
	 */
	private final static String OPER_MODIFY = "modify";

    /**
     * Page-cache key set by hyperLinkClick and read by beforeDoOperation, so a modify opened from
     * a hyperlink skips the single-row check.
     */
    private final static String CACHE_IS_HYPERLINK_CLICK = "isHyperLinkClick";
    private final static String STR_TRUE = "true";

    private final static String CHECK_MEATDATA = "bgc_controlbillcheck";

    /**
     * Running counter that gives each report column below its index in declaration order, 0 for
     * COL_CHECKNO up to 15 for COL_RECORDTABLE. After these initializers it holds 16, the width of
     * every report row array.
     */
    private static int colindex = 0;
    public final static int COL_CHECKNO = colindex++; // 控制规则编码
    public final static int COL_CHECKNAME = colindex++; // 控制规则名称
    public final static int COL_BILLTYPE = colindex++; // 单据类型
    public final static int COL_BILLID = colindex++; // 单据ID
    public final static int COL_BILLNO = colindex++; // 单据编码
    public final static int COL_TIMEFIELDNAME = colindex++; // 时间字段
    public final static int COL_TIMEFIELD = colindex++; // 时间字段
    public final static int COL_OPERATOR = colindex++; // 控制操作
    public final static int COL_OPERTIME = colindex++; // 控制操作时间
    public final static int COL_OPERTIMEMATCH = colindex++; // 控制操作时间合法性
    public final static int COL_MODEL = colindex++; // 预算模型
    public final static int COL_BUSSMODEL = colindex++; // 业务模型
    public final static int COL_RECORDOPER = colindex++; // 扣减操作
    public final static int COL_RECORDTIME = colindex++; // 扣减操作时间
    public final static int COL_RECORDTIMEMATCH = colindex++; // 扣减操作时间合法性
    public final static int COL_RECORDTABLE = colindex++; // 控制记录

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        // Hyperlink clicks on the bill list must reach hyperLinkClick, which beforeDoOperation
        // relies on to tell a link-driven modify from a toolbar one.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addHyperClickListener(this);
	}
	/**
	 * 监听超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only sets a flag here; the operation that the click triggers reads it next in
        // beforeDoOperation.
        this.getPageCache().put(CACHE_IS_HYPERLINK_CLICK, STR_TRUE);
    }

	public void doEBCheckPermission(Long modelId, Long userId, String appId, String entityNumber, String permItemId, String permItemDesc) {
		// 不要做权限
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Enable and disable change the stored status directly. Modify is only checked for its
		// selection size.
		String opType = ((FormOperate)args.getSource()).getType();
		if (Arrays.asList("enable", "disable").contains(opType)) {
			List<Object> ids = args.getListSelectedData().stream().map(k -> k.getPrimaryKeyValue())
					.collect(Collectors.toList());
			// With nothing selected the handler returns at once, before the hyperlink flag is
			// removed at the end.
			if (ids.isEmpty()) {
				return;
			}
			DynamicObject[] schemes = BusinessDataServiceHelper.load(ids.toArray(new Long[] {}), MetadataServiceHelper.getDataEntityType(CHECK_MEATDATA));
			for(DynamicObject scheme:schemes){
				// Status becomes true for enable and false for disable.
				scheme.set("status", "enable".equals(opType));
			}

			SaveServiceHelper.save(schemes);
			// Numbers of the saved schemes are joined with commas, for example "A01,A02", to fill
			// the %1$s slot of the log description.
			String numberString = Arrays.stream(schemes).map(k -> k.getString("number")).collect(Collectors.joining(","));
			MultiLangEnumBridge opName = new MultiLangEnumBridge("修改",
					"OperationLogUtil_1101", "epm-eb-common");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("编号“%1$s”，修改成功。",
					"OperationLogUtil_1104", "epm-eb-common");

			writeLog(null, opType, opName, opDescription, new String[]{numberString});
		} else if (OPER_MODIFY.equals(opType)) {
            // 超链接不进行校验
            if (StringUtils.equals(STR_TRUE, this.getPageCache().get(CACHE_IS_HYPERLINK_CLICK))) {
                // do nothing
            } else {
				//判断是否选择多条数据
				BillList bl = (BillList) this.getControl("billlistap");
				ListSelectedRowCollection selectedRows = bl.getSelectedRows();
				// Cancelling stops the modify when two or more rows are selected; one row or none
				// passes through.
				if (selectedRows != null && selectedRows.getPrimaryKeyValues().length > 1) {
					getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请选择一行数据进行修改。","ControlBillCheckListPlugin_0", "epm-eb-formplugin"));
					args.setCancel(true);
				}
            }
        }

		// Clearing the flag here means a later toolbar modify in the same page is checked again.
		this.getPageCache().remove(CACHE_IS_HYPERLINK_CLICK);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("check".equals(evt.getItemKey())) {
			doCheck();
		}
	}

	/**
	 * Loads only ids to confirm that an enabled scheme is selected before asking. The full load
	 * happens in confirmCallBack, so the selection at confirm time is what gets checked.
	 */
	private void doCheck() {
		DynamicObject[] objs = getSelectedCheck(true);
		if (objs == null) {
			return;
		}
		this.getView().showConfirm(
				ResManager.loadKDString("是否开始控制记录检查？该检查可能比较耗时。", "ControlBillCheckListPlugin_2", "epm-eb-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("check_comfirm", this));
	}

	/**
	 * Collects the selected primary keys and loads only those schemes whose status is enabled,
	 * ordered by the bill's field table and then scheme number. issimple true loads just the id;
	 * false loads every field innerCheck reads. When nothing is selected or none of the selection
	 * is enabled, it shows a tip and returns null.
	 */
	private DynamicObject[] getSelectedCheck(boolean issimple) {
		Set<Long> ids = new HashSet<>(10);
		BillList bl = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = bl.getSelectedRows();
        if (selectedRows != null) {
            selectedRows.forEach(f -> ids.add(IDUtils.toLong(f.getPrimaryKeyValue())));
        }
		DynamicObject[] objs = null;
		if (!ids.isEmpty()) {
			QFilter filter = new QFilter("id", "in", ids).and("status", "=", true);
			objs = BusinessDataServiceHelper.load(CHECK_MEATDATA,
					issimple ? "id"
							: "id,number,name,bill.id,bill.name,bill.number,"
									+ "timedvalue,timefield.number,timefield.name,operatorfield.number,condition",
					filter.toArray(), "bill.fieldtable,number");
		}
		if (objs == null || objs.length == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择启用的记录进行检查操作。",
							"ControlBillCheckListPlugin_1", "epm-eb-formplugin", new Object[0]));
			return null;
		}
		return objs;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Other confirm dialogs pass through here too; only the check confirmation builds the
		// report.
		if (!"check_comfirm".equals(callBackId)) {
			return;
		}

		DynamicObject[] objs = getSelectedCheck(false);
		if (objs == null || objs.length == 0) {
			return;
		}

		// Each column key is the string form of its COL_ index, so a column lines up with the same
		// position in every row array that innerCheck adds.
		CommonShowDetail detail = new CommonShowDetail("");
		CommonShowDetailEntry entry = detail.getEntry("", "");
		entry.addColumn(String.valueOf(COL_CHECKNO), ResManager.loadKDString("规则编码", "ControlBillCheckListPlugin_COL_CHECKNO", "epm-eb-formplugin", new Object[0]));
	 	entry.addColumn(String.valueOf(COL_CHECKNAME), ResManager.loadKDString("规则名称", "ControlBillCheckListPlugin_COL_CHECKNAME", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_BILLTYPE), ResManager.loadKDString("单据类型", "ControlBillCheckListPlugin_COL_BILLTYPE", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_BILLID), ResManager.loadKDString("单据ID", "ControlBillCheckListPlugin_COL_BILLID", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_BILLNO), ResManager.loadKDString("单据编码", "ControlBillCheckListPlugin_COL_COL_BILLNO", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_TIMEFIELDNAME), ResManager.loadKDString("时间字段", "ControlBillCheckListPlugin_COL_TIMEFIELDNAME", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_TIMEFIELD), ResManager.loadKDString("时间", "ControlBillCheckListPlugin_COL_TIMEFIELD", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_OPERATOR), ResManager.loadKDString("控制操作", "ControlBillCheckListPlugin_COL_OPERATOR", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_OPERTIME), ResManager.loadKDString("控制操作时间", "ControlBillCheckListPlugin_COL_OPERTIME", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_OPERTIMEMATCH), ResManager.loadKDString("操作是否匹配", "ControlBillCheckListPlugin_COL_OPERTIMEMATCH", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_MODEL), ResManager.loadKDString("预算体系", "ControlBillCheckListPlugin_COL_MODEL", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_BUSSMODEL), ResManager.loadKDString("业务模型", "ControlBillCheckListPlugin_COL_BUSSMODEL", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_RECORDOPER), ResManager.loadKDString("扣减操作", "ControlBillCheckListPlugin_COL_RECORDOPER", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_RECORDTIME), ResManager.loadKDString("扣减时间", "ControlBillCheckListPlugin_COL_RECORDTIME", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_RECORDTIMEMATCH), ResManager.loadKDString("扣减是否匹配", "ControlBillCheckListPlugin_COL_RECORDTIMEMATCH", "epm-eb-formplugin", new Object[0]));
		entry.addColumn(String.valueOf(COL_RECORDTABLE), ResManager.loadKDString("控制记录", "ControlBillCheckListPlugin_COL_RECORDTABLE", "epm-eb-formplugin", new Object[0]));

		// Collects the time field display name of every checked scheme, with an empty string for
		// schemes without a usable time field. The set size decides below which columns to hide.
		Set<String> timeFields = new HashSet<>(10);
		for (DynamicObject obj : objs) {
			this.innerCheck(obj, entry, timeFields);
		}

		String yes = ResManager.loadKDString("是", "ControlBillCheckListPlugin_6", "epm-eb-formplugin", new Object[0]);
		String no = ResManager.loadKDString("否", "ControlBillCheckListPlugin_7", "epm-eb-formplugin", new Object[0]);

		// When all schemes share one time field name, the name column is redundant. A non-empty
		// name becomes the time column's heading. A shared empty name means no scheme has a time
		// field, so the time and both match columns are hidden. With two or more names every
		// column stays visible.
		if (timeFields.size() == 1) {
			if (!StringUtils.isEmpty(timeFields.iterator().next())) {
				entry.getHideColumnKey().add(String.valueOf(COL_TIMEFIELDNAME));
				for (CommonShowDetailEntry.Column col : entry.getColumns()) {
					if (String.valueOf(COL_TIMEFIELD).equals(col.getColumnKey())) {
						col.setColumnAlias(timeFields.iterator().next());
						break;
					}
				}
			} else {
				entry.getHideColumnKey().add(String.valueOf(COL_TIMEFIELDNAME));
				entry.getHideColumnKey().add(String.valueOf(COL_TIMEFIELD));
				entry.getHideColumnKey().add(String.valueOf(COL_OPERTIMEMATCH));
				entry.getHideColumnKey().add(String.valueOf(COL_RECORDTIMEMATCH));
			}
		}

		// matchtime leaves "yes" in a match column only when a log or record time fell within the
		// scheme's tolerance. Here that marker becomes the localized yes or no, but only for rows
		// whose time column holds a real time.
		for (Object[] rowDatas : entry.getDatas()) {
			String time = (String) rowDatas[COL_TIMEFIELD];
			// A time formatted as yyyy-MM-dd HH:mm:ss.SSS is 23 characters long and starts with a
			// four-digit year. Error text such as the missing-field message fails this test, so
			// those rows get blank match columns.
			if (StringUtils.isNotEmpty(time) && time.length() > 10 && NumberUtils.isNumber(time.substring(0, 4))) {
				rowDatas[COL_OPERTIMEMATCH] = StringUtils.isEmpty((String) rowDatas[COL_OPERTIMEMATCH]) ? no : yes;
				rowDatas[COL_RECORDTIMEMATCH] = StringUtils.isEmpty((String) rowDatas[COL_RECORDTIMEMATCH]) ? no : yes;
			} else {
				rowDatas[COL_OPERTIMEMATCH] = "";
				rowDatas[COL_RECORDTIMEMATCH] = "";
			}
		}

		Map<String, Object> params = new HashMap<>(16);
		params.put("detaildata", detail);
		params.put("detailtitle", ResManager.loadKDString("控制单据检查报告", "ControlBillCheckListPlugin_8", "epm-eb-formplugin", new Object[0]));
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("eb_bgcommonshowlist");
		parameter.setCustomParams(params);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(parameter);
	}

	/**
	 * Adds report rows for one scheme. It queries the bills matched by the scheme's filter, then
	 * fills each row from the operation log and the control record tables. A null scheme, a bill
	 * type with no number or primary key, or an empty or unbuildable condition only writes an info
	 * log and adds no row.
	 */
	private void innerCheck(DynamicObject obj, CommonShowDetailEntry entry, Set<String> timeFields) {
		if (obj == null) {
			return;
		}
		String entityNumber = obj.getDynamicObject("bill").getString("number");
		if (StringUtils.isEmpty(entityNumber)) {
			logger.info("entitynumber-empty = " + obj.getString("number"));
			return;
		}
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (mainEntityType.getPrimaryKey() == null) {
			logger.info("Bill-PrimaryKey-Empty:" + entityNumber);
			return;
		}
		String condition = obj.getString("condition");
		if (StringUtils.isEmpty(condition)) {
			logger.info("condition-Empty:" + obj.getString("number"));
			return;
		}
        // The condition is stored as serialized FilterCondition JSON. It is rebuilt against the
        // bill's entity type to get the QFilter used in the bill query.
        final FilterCondition filterConditiond = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        final FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterConditiond);
        filterBuilder.buildFilter();
		final QFilter filter = filterBuilder.getQFilter();
        if (filter == null) {
            logger.info("condition-Empty:" + obj.getString("number"));
            return;
        }
		// The bill-number column falls back from billno to number and then to the primary key
		// itself. The fields string below lists that column only when it differs from the id, for
		// example "id, billno,bizdate".
		String billnofield = "billno";
		String billidfield = mainEntityType.getPrimaryKey().getName();
		if (mainEntityType.getProperty(billnofield) == null) {
			billnofield = "number";
			if (mainEntityType.getProperty(billnofield) == null) {
				billnofield = billidfield;
			}
		}

		DynamicObject timeobj = obj.getDynamicObject("timefield");
		String timefield = null;
		String timefieldname = "";
		String timeerror = "";
		// Tolerance compared in matchtime against a difference in milliseconds. For example, 5000
		// accepts a log written 3000 ms after the bill time and rejects one 6000 ms after.
		int timedvalue = obj.getInt("timedvalue");
		if (timeobj != null) {
			timefield = obj.getString("timefield.number");
			if (timefield == null) {
				timeerror = ResManager.loadKDString("字段不存在","ControlBillCheckListPlugin_5",
						"epm-eb-formplugin", new Object[0]);
			} else {
				// The configured time field must exist on the bill entity. Its type must accept a
				// java.sql.Date, for example java.util.Date; otherwise timefield is dropped and
				// timeerror is shown in place of the time.
				DynamicProperty prop = mainEntityType.getProperty(timefield);
				timefieldname = obj.getString("timefield.name");
				if (prop == null) {
					timefield = null;
					timeerror =  ResManager.loadKDString("字段不存在","ControlBillCheckListPlugin_5",
							"epm-eb-formplugin", new Object[0]);
				} else if (!(prop.getPropertyType().isAssignableFrom(Date.class))) {
					timefield = null;
					timeerror = ResManager.loadKDString("非时间字段", "ControlBillCheckListPlugin_4",
							"epm-eb-formplugin", new Object[0]);
				}
			}
		}
		// Added even when the scheme ends up with no matching bills, so its time field still
		// counts in the column-hiding decision.
		timeFields.add(timefieldname);
		StringBuilder fields = new StringBuilder(billidfield).append(billidfield.equals(billnofield) ? "" : ", " + billnofield)
				.append(StringUtils.isEmpty(timefield) ? "" : "," + timefield);
		Map<String, Object[]> billDatas = new LinkedHashMap<>(100);
		Map<String, Long> billDates = new LinkedHashMap<>(100);
		Object[] rowDatas = null;
		String billId = null;
		// One format shared by every time on this scheme's rows. Its fixed-width, year-first
		// layout lets matchtime order times by plain string comparison.
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		DataSet ds = QueryServiceHelper.queryDataSet("queryBillForCheck",entityNumber, fields.toString(), filter.toArray(),
				billnofield);
		try {
			if (ds != null) {
				for (Row row : ds) {
					// Every cell starts as an empty string, so the emptiness tests in matchtime
					// and confirmCallBack treat a cell as unfilled until a value is written.
					rowDatas = new Object[colindex];
					Arrays.fill(rowDatas, "");
					billId = row.getString(billidfield);
					entry.getDatas().add(rowDatas);
					// Keyed by bill id string. The later log, index and record queries use these
					// keys as their IN list and to find the row to update.
					billDatas.put(billId, rowDatas);
					rowDatas[COL_CHECKNO] = obj.getString("number");
					rowDatas[COL_CHECKNAME] = obj.getString("name");
					rowDatas[COL_BILLTYPE] = mainEntityType.getDisplayName().getLocaleValue();
					rowDatas[COL_BILLID] = billId;
					rowDatas[COL_BILLNO] = row.getString(billnofield);
					rowDatas[COL_TIMEFIELDNAME] = timefieldname;
					// billDates gets an entry only when the bill has a time value. Without one,
					// matchtime falls back to choosing the latest entry.
					if (StringUtils.isNotEmpty(timefield) && row.getDate(timefield) != null) {
						rowDatas[COL_TIMEFIELD] = timeformat.format(row.getDate(timefield));
						billDates.put(billId,row.getDate(timefield).getTime());
					} else {
						rowDatas[COL_TIMEFIELD] = timeerror;
					}
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		// No matched bills gives one placeholder row carrying the not-found message in the bill id
		// column. The log and record queries are then skipped.
		if (billDatas.isEmpty()) {
			rowDatas = new Object[colindex];
			entry.getDatas().add(rowDatas);
			Arrays.fill(rowDatas, "");
			rowDatas[COL_CHECKNO] = obj.getString("number");
			rowDatas[COL_CHECKNAME] = obj.getString("name");
			rowDatas[COL_BILLTYPE] = mainEntityType.getDisplayName().getLocaleValue();
			rowDatas[COL_BILLID] = ResManager.loadKDString("未找到符合条件的业务单据。","ControlBillCheckListPlugin_3",
					"epm-eb-formplugin", new Object[0]);
			return;
		}

		SqlBuilder build = new SqlBuilder()
				.append("select fbillid,foperation,fcreatedate from t_eb_bgcontroloperlog where ")
				.append("fentitynumber = ?", new Object[] { entityNumber })
				.appendIn(" and fbillid ", billDatas.keySet().toArray());
		// Operation numbers configured on the scheme limit both the log query and the record
		// queries. With none configured, every operation is read.
		DynamicObjectCollection opf = obj.getDynamicObjectCollection("operatorfield");
		List<Object> opset = new ArrayList<>(opf.size());
		if (opf != null && !opf.isEmpty()) {
			for (DynamicObject opobj : opf) {
				if (StringUtils.isNotEmpty(opobj.getDynamicObject("fbasedataid").getString("number"))) {
					opset.add(opobj.getDynamicObject("fbasedataid").getString("number"));
				} else {
					logger.info("operator-null");
				}

			}
			build.appendIn(" and foperation", opset);
		}

		String time = null;
		ds = DB.queryDataSet("queryControlOpLog",BgBaseConstant.epm, build);
		try {
			if (ds != null) {
				// Each log entry for a bill goes through matchtime, which decides whether it
				// replaces the operation and time already shown for that bill.
				for (Row row : ds) {
					billId = row.getString("fbillid");
					time = timeformat.format(row.getDate("fcreatedate"));
					matchtime(timedvalue, billDatas, billDates, billId, time, row.getString("foperation"), row.getDate("fcreatedate").getTime(),
							COL_OPERATOR, COL_OPERTIME, COL_OPERTIMEMATCH);
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}

		// Maps each control record table named in the control index to the bill ids it holds, so
		// each table is queried once for all its bills.
		Map<String, Set<String>> controlIndexMap = new HashMap<>(10);
		build = new SqlBuilder().append("select fbizid, ftable from t_eb_bgcontrolindex where ");
		build.append("fentitynumber = ?", new Object[] {entityNumber});
		build.appendIn(" and fbizid ",billDatas.keySet().toArray());
		ds = DB.queryDataSet("queryControlIndex",BgBaseConstant.epm, build);
		try {
			if (ds != null) {
				for(Row row:ds) {
					controlIndexMap.computeIfAbsent(row.getString("ftable"), f -> new HashSet<>(16))
					.add(row.getString("fbizid"));
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		for (Map.Entry<String, Set<String>> mapentry : controlIndexMap.entrySet()) {
			this.queryControlRecord(entityNumber,mapentry.getKey(), mapentry.getValue(),timedvalue,
					billDatas, billDates,timeformat,opset);
		}
	}

	/**
	 * Reads one control record table for the given bills. It writes the table name, model,
	 * business model and the chosen record operation and time into each bill's row, then swaps
	 * model ids for model names.
	 */
	private void queryControlRecord(String entityNumber, String tablename, Set<String> billids, int timedvalue,
			Map<String, Object[]> billDatas, Map<String, Long> billDates,SimpleDateFormat timeformat, List<Object> opset) {
		DynamicObject busModel = null;
		Set<Long> modelIds = new HashSet<>(10);
		// Any table other than t_eb_bgcontrolrecord carries a business model id after the t_eb_cr
		// prefix; for example t_eb_cr123 gives id 123.
		if (!tablename.equals("t_eb_bgcontrolrecord")) {
			Long busmodelid = Long.parseLong(tablename.substring("t_eb_cr".length()));
			busModel = BusinessDataServiceHelper.loadSingleFromCache(busmodelid, "eb_businessmodel", "id, name, number");
		}
		SqlBuilder build = new SqlBuilder()
				.append("select fmodelid,fbizid,foperation,fcreatetime from " + tablename + " where ");
		build.appendIn( "fbizid ", billids.toArray());
		build.append(" and fentitynumber = ?",  new Object[] {entityNumber});
		if (opset != null && !opset.isEmpty()) {
			build.appendIn(" and foperation ", opset);
		}
		List<Object[] > thisDatas = new ArrayList<>(billids.size());
		Object[] rowDatas = null;
		String billId = null, time = null;
		Long modelid = null;
		DataSet ds = DB.queryDataSet("queryControlRecord",BgBaseConstant.epm, build);
		try {
			if (ds != null) {
				for (Row row : ds) {
					billId = row.getString("fbizid");
					time = timeformat.format(row.getDate("fcreatetime"));
					modelid = row.getLong("fmodelid");
					modelIds.add(modelid);
					rowDatas = billDatas.get(billId);
					// Rows touched here are kept so that only they have their model id replaced
					// after the query.
					thisDatas.add(rowDatas);
					rowDatas[COL_RECORDTABLE] = tablename;
					rowDatas[COL_MODEL] = modelid;
					if (busModel != null) {
						rowDatas[COL_BUSSMODEL] = busModel.getString("name");
					}
					this.matchtime(timedvalue, billDatas, billDates, billId, time, row.getString("foperation"),
							row.getDate("fcreatetime").getTime(), COL_RECORDOPER, COL_RECORDTIME, COL_RECORDTIMEMATCH);
				}
			}
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
		Map<Object, DynamicObject> models = null;
		if(!modelIds.isEmpty()) {
			 models = BusinessDataServiceHelper.loadFromCache("epm_model", "id, number,name, reporttype",
						new QFilter("id", "in", modelIds).toArray());
		}

		// A model id whose model loads is replaced by its name. A model that BizModel.isBgmdModel
		// rejects also has its business model cell cleared. An id whose model is not found stays
		// as the number.
		for (Object[] rowDatas1 : thisDatas) {
			modelid = IDUtils.toLong(rowDatas1[COL_MODEL]);
			if (models != null && models.get(modelid) != null) {
				rowDatas1[COL_MODEL] = models.get(modelid).getString("name");
				if (!BizModel.isBgmdModel(models.get(modelid))) {
					rowDatas1[COL_BUSSMODEL]="";
				}
			}
		}
	}

	/**
	 * Decides whether a log or record entry replaces what a row shows in the given operation, time
	 * and match columns. With a bill time, a match means the entry is within timedvalue ms of it.
	 * Until a match is found, each entry overwrites the cells and the first match writes the "yes"
	 * marker; after that, only a later matching entry replaces them. Without a bill time, the
	 * latest entry wins.
	 */
	private void matchtime(int timedvalue, Map<String, Object[]> billDatas,
			Map<String, Long> billDates ,String billId, String time, String operator, long timems,
			int opIndex, int optimeindex, int opmatchindex) {
		Object[] rowDatas = billDatas.get(billId);
		if (billDates.containsKey(billId)) {
			boolean ismatch = Math.abs(timems- billDates.get(billId))<=timedvalue;
			if (StringUtils.isEmpty((String) rowDatas[opmatchindex])) {
				if(ismatch) {
					rowDatas[opIndex] = operator;
					rowDatas[optimeindex] = time;
					rowDatas[opmatchindex] = "yes";
				} else {
					rowDatas[opIndex] = operator;
					rowDatas[optimeindex] = time;
				}
			} else if (ismatch && time.compareTo((String) rowDatas[optimeindex]) > 0) {
				rowDatas[opIndex] = operator;
				rowDatas[optimeindex] = time;
			}
		} else if (StringUtils.isEmpty((String) rowDatas[opIndex]) || time.compareTo((String) rowDatas[optimeindex]) > 0) {
			rowDatas[opIndex] = operator;
			rowDatas[optimeindex] = time;
		}

	}

	/**
	 * Returns a constant false.
	 */
	@Override
	public boolean isCheckModel() {
		return false;
	}
}
