/*
 * Backs a list page of control process schemes, entity eb_bgcontrolprocess. Toolbar clicks in
 * itemClick go to handlers that open the edit form, enable or disable the selected schemes, delete
 * them, assign organizations or open the control condition list. Disable and delete first ask for
 * confirmation, and confirmCallBack runs them only on Yes. The custom data provider sorts each
 * fetched page, adds each scheme's assigned organization names and turns stored field codes into
 * names. A row click stores the clicked scheme key in the page cache, and hyperLinkClick reads it
 * back to show that scheme's organization range.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.utils.OpBizRuleUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class ControlProcessListPlugin extends AbstractListPlugin implements HyperLinkClickListener, CreateListDataProviderListener {
	/**
	 * Mode tokens passed to openNewPage; their values match the toolbar keys handled in itemClick.
	 */
	private static String BAR_NEW = "barnew";
	private static String BAR_MODIFY = "barmodify";

	/**
	 * Key of the list control that every handler here reads its selection from.
	 */
	private final String BILLLIST = "billlistap";

	private static final Log log = LogFactory.getLog(ControlProcessListPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		// Registering here lets createListDataProvider replace the list's default data provider.
		BillList billList = this.getControl(BILLLIST);
		// 添加列表查看数据显示
		billList.addCreateListDataProviderListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BillList billList = this.getControl(BILLLIST);
		// 增加超链接监听
		billList.addHyperClickListener(this);
		// 添加单击事件
		billList.addListRowClickListener(this);

		// 添加列表工具栏栏按钮点击事件
		this.addItemClickListeners("toolbarap");

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();

		// Keys not listed are ignored. Enable acts at once once a row is selected, while disable
		// and delete only show a confirm box here.
		switch (key) {
			case "barnew": //新增
				openNewPage(BAR_NEW);
				break;
			case "barmodify": //修改
				openNewPage(BAR_MODIFY);
				break;
			case "barenable": //启用
				if (checkAtListOneSelect()) {
					setStatus(true);
				}
				break;
			case "bardisable": // 禁用
				bardisable();
				break;
			case "bardelete": // 删除
				bardelete();
				break;
			case "barrefresh": // 刷新
				barrefresh();
				break;
			case "barallocation": // 分配组织
				barallocation();
				break;
			case "controlcondition":// 控制触发条件
				openControlCondition();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isCheckModel() {
		return false;
	}

	/**
	 * 打开新页面
	 */
	private void openNewPage(String type) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("eb_bgcontrolprocess");

		// Both modes open the same form in a new main tab. Only edit mode needs a selection, and
		// it passes the scheme key as settingid.
		if (BAR_NEW.equals(type)) {
			showParameter.setCaption(ResManager
					.loadKDString("控制过程方案", "ControlProcessListPlugin_0", "epm-eb-formplugin", new Object[0]));

			showParameter.setStatus(OperationStatus.ADDNEW);
		} else if (BAR_MODIFY.equals(type)) {
			BillList billlist = this.getControl(BILLLIST);
			if (billlist.getSelectedRows().size() < 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择一条数据。", "ControlProcessListPlugin_1", "epm-eb-formplugin", new Object[0]));
				return;
			}

			// The first check rejects an empty selection, and this one rejects more than one
			// primary key value, so edit always gets exactly one scheme.
			if (billlist.getSelectedRows().getPrimaryKeyValues().length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能选择一条记录。", "ControlProcessListPlugin_2", "epm-eb-formplugin", new Object[0]));
				return;
			}
			showParameter.setCustomParam("settingid", billlist.getSelectedRows().get(0).getPrimaryKeyValue());
			showParameter.setCaption(ResManager
					.loadKDString("控制过程方案", "ControlProcessListPlugin_0", "epm-eb-formplugin", new Object[0]));
			showParameter.setStatus(OperationStatus.EDIT);
		}
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		// The action id "opennewpage" is matched in closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "opennewpage");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent cbe) {
		super.closedCallBack(cbe);
		String actionId = cbe.getActionId();
		// When the edit form returns "saveandnew", another blank add form opens at once. The
		// refresh below runs for every callback, including the ASSIGNORG one, which has no case of
		// its own.
		switch (actionId) {
			case "opennewpage":
				String result = (String) cbe.getReturnData();
				if (StringUtils.equals(result, "saveandnew")) {
					openNewPage(BAR_NEW);
				}
				break;
			default:
				break;
		}
		barrefresh();
	}

	/**
	 * 批量设置启用状态
	 */
	public void setStatus(boolean status) {
		BillList billList = this.getControl(BILLLIST);
		// The blank object is built only to get the entity type, so load returns full schemes for
		// the selected keys.
		DynamicObject rptadjust = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolprocess");
		DynamicObject[] alls = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
				rptadjust.getDataEntityType());
		// Every loaded scheme gets enable 1 for true or 0 for false, and they are saved in one
		// call.
		for (DynamicObject all : alls) {
			if (status) {
				all.set("enable", 1);
			} else {
				all.set("enable", 0);
			}
		}

		SaveServiceHelper.save(alls);

		// The same "update" log entry is written for both enable and disable.
		writeLog("update",
				new MultiLangEnumBridge("修改", "ControlProcessListPlugin_4", "epm-eb-formplugin"),
				new MultiLangEnumBridge("控制过程方案修改成功。", "ControlProcessListPlugin_5", "epm-eb-formplugin"));

		// Runs only after the save has returned.
		OpBizRuleUtils.updateOpBizRule();
		if (status) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("启用成功", "ControlProcessListPlugin_11", "epm-eb-formplugin", new Object[0]));
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("禁用成功", "ControlProcessListPlugin_12", "epm-eb-formplugin", new Object[0]));
		}
		barrefresh();
	}

	private void barrefresh() {
		BillList billList = this.getControl(BILLLIST); // 获取列表控件
		// The selection is cleared before the refresh so no key from a deleted or changed row
		// stays selected.
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * 禁用
	 */
	private void bardisable() {
		// Nothing changes here. setStatus(false) runs from confirmCallBack, and only if the user
		// answers Yes.
		if (checkAtListOneSelect()) {
			this.getView().showConfirm(ResManager.loadKDString("禁用控制过程方案可能会导致控制异常，是否确认禁用？","ControlProcessListPlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("bardisable"));
		}
	}

	/**
	 * 删除
	 */
	private void bardelete() {
		if (checkAtListOneSelect()) {
			this.getView().showConfirm(ResManager.loadKDString("删除控制过程方案可能导致控制异常，是否继续？", "ControlProcessListPlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("doDelete"));
		}
	}

	/**
	 * 消息提示框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String actionId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		// Any answer other than Yes returns before dispatch, so neither delete nor disable
		// happens.
		if (!MessageBoxResult.Yes.equals(result)) {
			return;
		}
		switch (actionId) {
			case "doDelete":
				doDelete();
				break;
			case "bardisable":
				setStatus(false);
				break;
			default:
				break;
		}
	}

	/**
	 * The delete works at entry level. Each selected entry id is removed from its loaded scheme. A
	 * scheme left with no entries is deleted, and a scheme with entries left is saved. For
	 * example, if scheme A has entries 11 and 12 and only 11 is selected, A is saved with 12. If
	 * both are selected, A is deleted along with its organization allocations.
	 */
	private void doDelete() {
		BillList billList = this.getControl(BILLLIST);
		if (billList == null) {
			return;
		}
		Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
		DynamicObject[] alls = BusinessDataServiceHelper.load(ids, billList.getEntityType());
		// 被维度匹配规则引用的控制过程方案不允许删除
		Set<Long> hasDimmateIds = new HashSet<>(10);
		// This single query collects every selected scheme that a dimension matching rule
		// (eb_adddimmaterule) refers to; those schemes are kept from deletion below.
		QFilter filter = new QFilter("controlprocess.fbasedataid", "in", Sets.newHashSet(ids));
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryrefprocess", "eb_adddimmaterule",
				"controlprocess.fbasedataid", filter.toArray(), null)) {
			while (ds != null && ds.hasNext()) {
				hasDimmateIds.add(ds.next().getLong("controlprocess.fbasedataid"));
			}
		}
		Object[] allEntryIds = billList.getSelectedRows().getEntryPrimaryKeyValues();

		List<String> messages = new ArrayList<>(10);

		for (DynamicObject all : alls) {

			DynamicObjectCollection entryentity = all.getDynamicObjectCollection("entryentity");
			// Entries are removed through the list iterator, so the collection can shrink during
			// the loop without being changed under a for-each.
			ListIterator<DynamicObject> iter = entryentity.listIterator();
			DynamicObjectCollection copy_beforeEntryentity = new DynamicObjectCollection();//备份删除前的明细行
			while (iter.hasNext()) {
				DynamicObject next = iter.next();
				copy_beforeEntryentity.add(next);
				for (Object allEntryId : allEntryIds) {
					boolean status = true;
					if (allEntryId.equals(next.getLong("id")) && status) {
						iter.remove();
						status = false;
					}
				}
			}
		}

		// This runs in a new transaction. On any exception it is marked for rollback, so the saves
		// and deletes roll back together. The failure is logged and an error is shown.
		try (TXHandle tx = TX.requiresNew()) {
			log.info("开始删除控制过程方案");
			try {
				List<Long> deleteIds = new ArrayList<>(16);
				List<DynamicObject> savez = new ArrayList<>(16);
				for (DynamicObject all : alls) {
					// A scheme with no entries left counts as fully selected.
					if (all.getDynamicObjectCollection("entryentity").size() == 0) {
						// A referenced scheme goes into neither list, so its emptied entries are
						// not saved either, and its number is reported to the user.
						if (hasDimmateIds.contains(all.getLong("id"))) {
							messages.add(ResManager.loadResFormat("编码为“%1”的控制过程方案删除失败，原因:该控制过程方案已被维度匹配规则引用。",
									"ControlProcessListPlugin_13", "epm-eb-formplugin", all.getString("number")));
						} else {
							deleteIds.add(all.getLong("id"));
						}
					} else {
						savez.add(all);
					}
				}
				// This runs even when savez is empty.
				SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));

				if (deleteIds.size() > 0) {
					DeleteServiceHelper.delete(billList.getEntityType(), deleteIds.toArray());
					// Organization allocations are deleted by the same scheme ids in the same
					// transaction, so they roll back together with the schemes.
					DeleteServiceHelper.delete("eb_bgcontrolprocessorg",
							new QFilter("controlprocess.id", "in", deleteIds).toArray());

					writeLog("delete", new MultiLangEnumBridge("删除", "ControlProcessListPlugin_6", "epm-eb-formplugin"),
							new MultiLangEnumBridge("删除%1$s张单据成功。", "ControlProcessListPlugin_7", "epm-eb-formplugin"),
							new String[]{deleteIds.size() + ""});
				}

			} catch (Exception e) {
				log.error("删除控制过程方案失败", e);
				this.getView().showErrorNotification(
						ResManager.loadKDString("删除失败", "DimensionRelationListPlugin_6", "epm-eb-formplugin", new Object[0]));
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除失败", "DimensionRelationListPlugin_6",
						"epm-eb-formplugin");
				writeLog("delete", new MultiLangEnumBridge("删除", "ControlProcessListPlugin_6", "epm-eb-formplugin"),
						opDesc);
				// 增加回滚事务处理
				tx.markRollback();
			}
		}

		// This rule update and the refresh run after the transaction whether the delete worked or
		// failed.
		OpBizRuleUtils.updateOpBizRule();
		barrefresh();

		if (!messages.isEmpty()) {
			// Each blocked scheme gets its own line in one tip.
			this.getView().showTipNotification(String.join("\r\n", messages));
		}
	}

	/**
	 * Returns false and shows a tip when nothing is selected; otherwise returns true and shows
	 * nothing.
	 */
	private boolean checkAtListOneSelect() {
		BillList billList = this.getControl(BILLLIST);
		if (billList.getSelectedRows().size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "ControlProcessListPlugin_3", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 分配组织
	 */
	private void barallocation() {
		// Uses the same exactly-one-scheme checks as edit mode before opening the modal assignment
		// form with the scheme key as settingid.
		BillList billlist = this.getControl(BILLLIST);
		if (billlist.getSelectedRows().size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一条数据。", "ControlProcessListPlugin_1", "epm-eb-formplugin", new Object[0]));
			return;
		}

		if (billlist.getSelectedRows().getPrimaryKeyValues().length > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("只能选择一条记录。", "ControlProcessListPlugin_2", "epm-eb-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_import_bgorg");
		showParameter.setCustomParam("settingid", billlist.getSelectedRows().get(0).getPrimaryKeyValue());
		showParameter.setCaption(
				ResManager.loadKDString("分配组织", "ControlProcessListPlugin_8", "epm-eb-formplugin", new Object[0]));
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		String ASSIGNORG = "ASSIGNORG";
		// closedCallBack has no case for ASSIGNORG, so closing this form only refreshes the list.
		CloseCallBack closeCallBack = new CloseCallBack(this, ASSIGNORG);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

		// The anonymous provider takes the default page data, then changes the rows in place
		// before returning them.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection allRows = super.getData(start, limit);
				// Sorting is done only within the fetched page, by scheme number and then by the
				// entry bill's number. A row with no bill sorts with an empty key, so it comes
				// first among rows with the same scheme number. Pages whose rows lack entryentity
				// are not sorted.
				if (allRows.size() > 0 && allRows.get(0).containsProperty("entryentity")) {
					allRows.sort(Comparator.comparing((DynamicObject o) -> {
						return o.getString("number");
					}).thenComparing((DynamicObject o) -> {
						DynamicObject dynamicObject = o.getDynamicObject("entryentity.bill");
						return dynamicObject == null ? "" : dynamicObject.getString("number");
					}));
				}
				List<Long> rowIds = new ArrayList<>(16);
				allRows.forEach(row -> {
					rowIds.add(row.getLong("id"));
				});
				// A single query fetches the organization allocations for all rows on the page.
				QFilter qEntryentityId = new QFilter("controlprocess", "in", rowIds);
				DynamicObjectCollection orgRecords = QueryServiceHelper.query("eb_bgcontrolprocessorg",
						"org.id as orgId,org.name as orgName,controlprocess.id,id", new QFilter[] { qEntryentityId });

				// 用于构建 SETTINGID 与 orgName 的对应关系
				Map<String, String> orgRanges = new HashMap<>(16);
				// Builds a map from scheme id text to comma-joined organization names; for
				// example, id 100 with organizations A and B maps to "A,B".
				orgRecords.forEach(allotRecord -> {
					// entryentityId 即为 settingId
					String entryentityId = allotRecord.getString("controlprocess.id");
					// 组织名称
					String orgName = allotRecord.getString("orgName");
					// 是否已经存在相同的 settingId 若存在的话，则将 orgName 增加至 value 中
					// 并以逗号进行分隔
					if (orgRanges.containsKey(entryentityId)) {
						orgRanges.put(entryentityId, orgRanges.get(entryentityId) + "," + orgName);
					} else {
						orgRanges.put(entryentityId, orgName);
					}
				});

				List<String> operationAndValue =Arrays.asList(
                        BillFieldTypeEmum.TAKEOPERATION.getNumber(),
                        BillFieldTypeEmum.RUNOPERATION.getNumber(),
                        BillFieldTypeEmum.CONTROLVALUE.getNumber(),
                        BillFieldTypeEmum.RETURNOPERATION.getNumber(),
                        BillFieldTypeEmum.CLEAROPERATION.getNumber());
				// Loads, through the cache, the registrations whose type is one of the five codes
				// above.
				Map<Object, DynamicObject> fields = BusinessDataServiceHelper.loadFromCache(
						"eb_bgcontrolbizreg", "id,number,name,fieldtable,type", new QFilter[] {
								new QFilter("type", "in",operationAndValue) });
				Map<String, Map<String, String>> fieldMaps = new HashMap<>(16);
                try {
                    // Groups by fieldtable, then maps number to name. Records missing fieldtable,
                    // type or number are skipped. An empty name falls back to the zh_CN locale
                    // value or to "". For duplicate numbers the later record wins. If this throws,
                    // putAll never runs, fieldMaps stays empty and no codes get replaced.
                    fieldMaps.putAll(fields.values().stream().filter(k -> StringUtils.isNoneEmpty(k.getString("fieldtable"),k.getString("type"),k.getString("number"))).collect(Collectors.groupingBy(k -> k.getString("fieldtable"),Collectors.toMap(n -> n.getString("number"),m -> {
                        if(StringUtils.isNotEmpty(m.getString("name"))){
                            return m.getString("name")!=null?m.getString("name"):"";
                        }else{
                            return m.getLocaleString("name")!=null&&m.getLocaleString("name").getLocaleValue_zh_CN()!= null?m.getLocaleString("name").getLocaleValue_zh_CN():"";
                        }
                    },(x, y) -> y))));
                }catch (Exception e){
                    ControlProcessListPlugin.log.error("processerror",e);
                }

				// Entry fields that hold comma-separated codes to be shown as names.
				List<String> fieldList =Arrays.asList("takeoperation",
						"takevalue",
						"runoperation",
						"runvalue",
						"returnoperation",
						"clearoperation");
				allRows.forEach(row -> {
					// 此处的 settingIds 即为控制过程方案的 ID
					String settingIds = row.getString("id");
					// 根据 ID 取到该控制过程方案的组织范围
					String orgRange = orgRanges.get(settingIds);
					// 将取到的组织范围赋值为 ORG 字段
					row.set("org", orgRange);
                    try {
						if(row.getDynamicObject("entryentity.bill")!=null){
							// The bill's fieldtable picks which code-to-name map applies to this
							// row.
							String fieldTable = row.getDynamicObject("entryentity.bill").getString("fieldtable");
							Map<String, String> filedMap = fieldMaps.get(fieldTable);
							if(filedMap!=null){
								for (String s : fieldList) {
									String fieldKey = "entryentity." + s.toLowerCase();
									String field = row.getString(fieldKey);
									if(StringUtils.isNotEmpty(field)) {
										// Each code is mapped and the names are joined with commas
										// again; for example, "a,b" with a→Amount and b→Rate
										// becomes "Amount,Rate".
										String filedStr = Arrays.stream(field.split(",")).
												map(k->filedMap.get(k)).collect(Collectors.joining(","));
										// The field is overwritten only when the joined text is
										// not empty.
										if(StringUtils.isNotEmpty(filedStr)) {
											row.set(fieldKey, filedStr);
										}
									}
								}
							}

						}
					}catch (Exception e){
                    	ControlProcessListPlugin.log.error("error,",e);
					}
				});

				return allRows;
			}
		});

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Shows nothing until a row click has stored a key in the cache.
		String currentClickRowEntryKey = this.getPageCache().get("currentClickRowEntryKey");
		if (currentClickRowEntryKey != null) {
			// 展示该控制过程方案下拥有的组织范围
			this.showOrgRangeInfoForm(currentClickRowEntryKey);
		}
	}

	public void showOrgRangeInfoForm(String settingid) {
		// Queries the allocations by scheme key and passes the organization ids as strings to a
		// modal form. That form has no close callback, so the list is not refreshed.
		QFilter filter = new QFilter("controlprocess", "=", settingid);
		DynamicObjectCollection orgRange = QueryServiceHelper.query("eb_bgcontrolprocessorg",
				"org.id as orgId,org.name as orgName,controlprocess.id,id", new QFilter[] { filter });
		// 收集组织 ID
		List<String> orgIds = new ArrayList<>(16);
		orgRange.forEach(org -> {
			String id = org.getString("orgId");
			orgIds.add(id);
		});
		// 新建一张表单，展示的是组织范围，将组织 ID 的集合，传递到这个新建的表单中
		FormShowParameter formShow = new FormShowParameter();
		formShow.setCustomParam("orgIds", orgIds);
		formShow.setFormId("eb_ruleallotorginfo");
		formShow.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShow);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		ListSelectedRow currentClickRow = evt.getCurrentListSelectedRow();
		// The scheme id is stored in the page cache as text, because the cache holds only strings.
		String value = currentClickRow == null ? null : String.valueOf(currentClickRow.getPrimaryKeyValue());
		// Null is stored when there is no current row.
		this.getPageCache().put("currentClickRowEntryKey", value);
	}

	/**
	 * 打开控制触发条件页面
	 */
	private void openControlCondition(){
		// Opens the control condition list in a new main tab with no title. It does not depend on
		// any selection.
		ListShowParameter formShowParameter = new ListShowParameter();
		//设置要打开的表单。
		formShowParameter.setBillFormId("eb_controlcondition");
		//设置打开样式
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setShowTitle(Boolean.FALSE);
		getView().showForm(formShowParameter);
	}

}
