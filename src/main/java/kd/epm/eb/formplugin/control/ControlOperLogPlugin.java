/*
 * Backs a list page of budget-control operation records and a set of manual budget tools that work
 * on business bills. The log list is filtered by a date range, a bill-type combo and search text,
 * and is sorted newest first. The toolbar actions are return, deduct, close or reopen, release by
 * entry, and close-from-executed-list. They read bill numbers typed in the txtbills box, resolve
 * them to bill ids and call the budget control service once per bill. Each successful call writes
 * a row into t_eb_bgcontroloperlog. Failures are collected, cached in the page cache and offered
 * as a text download through a confirm callback. A second path sums control records per
 * control-dimension combination and either lists the cells that differ from the OLAP engine or
 * writes the sums back to it.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.CommonShowDetailEntry;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.eums.ControlLogTypeEnum;
import kd.epm.eb.control.impl.model.AbstractBgControlRecord;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.dataanalyse.BgDataAnalysePlugin;
import kd.epm.eb.olap.impl.metadata.KDCell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 预算管控操作记录列表插件
 */
public class ControlOperLogPlugin extends AbstractListPlugin implements SearchEnterListener, ListRowClickListener,
	SetFilterListener, BeforeF7SelectListener {
	
	
	
	private static final Log log = LogFactory.getLog(ControlOperLogPlugin.class);
	
	/**
	 * Keys of the application and bill-type combos. A change to either one refreshes the log list.
	 * The bill combo's value is the entity number that every bill operation reads.
	 */
	private static final String COMBO_SYSTEM = "comsystem";
	private static final String COMBO_BILL = "combill";
	private static final String TABLE_LOG_LIST = "controllogs";
	
	/**
	 * Toolbar button keys. They are registered in initialize and dispatched in click. The two
	 * actual-data buttons also serve as confirm callback ids.
	 */
	private static final String BTN_RETURN = "btnreturn";
	private static final String BTN_OCCUPATION = "btnoccupation";
	private static final String BTN_EXECUTE = "btnexecute";
	private static final String BTN_CLOSE = "btnclose";
	private static final String BTN_CHECK_ACTUAL = "btncheckactual";
	private static final String BTN_UPDATE_ACTUAL = "btnupdateactual";
	private static final String BTN_CHECK_EXECUTE = "btncheckexecute";
	private static final String BTN_CLOSE_EXECUTE = "btncloseexecute";
	private static final String CLOSE = "close";
	private static final String CLOSE_EXECUTE = "closeexecute";
	
	/**
	 * FAIL_BILL is the confirm callback id for the failed-bill download. The two cache keys carry
	 * the joined failure list and the operation label from dealBillOperaResult to
	 * downLoadFailBillsText.
	 */
	private static final String FAIL_BILL = "failBill";
	private static final String CACHE_FAIL_BILL = "failBillCache";
	private static final String CACHE_FAIL_OPERA = "failOperaCache";
	
	/**
	 * Six positional parameters in this order: a new global id, entity number, bill id, bill
	 * number, operation time and an operation tag. The tags used are userReturn, userRequest,
	 * userClose and releaseEntry.
	 */
	private static final String sql = "insert into t_eb_bgcontroloperlog (fid, fentitynumber, fbillid, fbillnumber, fcreatedate, foperation) values (?,?,?,?,?,?)";


	/**
	 * Wires the search box, the toolbar buttons and the log list listeners, each only when its
	 * control exists. The two model F7 fields are used without a null check, so the form must
	 * contain them.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Search search = this.getControl("searchap");
		if (search != null) {
			search.addEnterListener(this);
		}
		this.addClickListeners(BTN_RETURN, BTN_OCCUPATION, BTN_EXECUTE, BTN_CLOSE, 
				BTN_CHECK_ACTUAL, BTN_UPDATE_ACTUAL,"releaseentry",BTN_CHECK_EXECUTE,BTN_CLOSE_EXECUTE);
		this.addClickListeners("members");
		BillList list = this.getControl(TABLE_LOG_LIST);
		if (list != null) {
			list.addListRowDoubleClickListener(this);
			list.addSetFilterListener(this);
			list.addPackageDataListener(this::packageData);
			list.addHyperClickListener(this);
		}
		
		BasedataEdit model = this.getControl("model");
		model.addBeforeF7SelectListener(this);
		BasedataEdit bizModel = this.getControl("busmodel");
		bizModel.addBeforeF7SelectListener(this);
	}

	/**
	 * Rows whose haslogs flag is false get billnumber added to the no-link keys, so the hyperlink
	 * and hyperLinkClick are available only on rows that have detail logs.
	 */
	@Override
	public void packageData(PackageDataEvent event) {
		if (!event.getRowData().getBoolean("haslogs")) {
			event.getNoLinkKey().add("billnumber");
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	/**
	 * Refills both combos after every data bind. The argument passed to loadBill does not take
	 * part in the bill query, so every bill structure is listed.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		this.loadSystem();
		this.loadBill(null);
	}
	
	/**
	 * Deduct and execute both go through requestBudget, as "submit" and "audit". A prefix typed in
	 * the bill box can replace either one. The check and update buttons only open a confirm; the
	 * real work runs in confirmCallBack. The members button opens a selector whose result comes
	 * back through closedCallBack as "selectmembers".
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		final String key = ((Control) evt.getSource()).getKey();
		switch(key) {
			case BTN_RETURN:
				this.returnBudget();
				break;
			case BTN_OCCUPATION:
				this.requestBudget("submit");
				break;
			case BTN_EXECUTE:
				this.requestBudget("audit");
				break;
			case BTN_CLOSE:
				this.closeBudget();
				break;
			case BTN_CHECK_ACTUAL:
				this.click_checkActual(evt);
				break;
			case BTN_UPDATE_ACTUAL:
				this.click_updateActual(evt);
				break;
			case "members":
				BgDataAnalysePlugin.selectMembers(this.getView(), this.getModel(), 
						this, this.getBizModelId(), this.getBusModelId(), null);
				break;
			case "releaseentry":	releaseEntry();
				break;
				
			case BTN_CHECK_EXECUTE:	refreshOccList();
				break;
			case BTN_CLOSE_EXECUTE:	closeBudgetByExecute();break;
				
			default:
		}
	}


	/**
	 * Closes budget for the bills selected in the entryentity grid, which refreshOccList fills
	 * with executed bills that still hold occupation. Rows are grouped by entity number, resolved
	 * to bill ids by number, closed one by one with the "closebill" tag and logged as userClose.
	 */
	private void closeBudgetByExecute() {
		EntryGrid entryGrid= (EntryGrid) this.getControl("entryentity");

		int[] selRows = entryGrid.getSelectRows();
		// An empty selection only shows a tip; nothing is queried.
		if (selRows==null||selRows.length==0){
			getView().showTipNotification(ResManager.loadKDString("请选择已执行的单据。", "ControlOperLogPlugin_26", "epm-eb-formplugin"));
			return ;
		}

		List<DynamicObject> dynamicObjects=new ArrayList<>(selRows.length);
		DynamicObject row=null;
		for (int i = 0,in=selRows.length; i <in ; i++) {
			row = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", selRows[i]);
			if (row!=null){
				dynamicObjects.add(row);
			}
		}
		// Grouping lets each entity type be queried once. For example, rows A and B of entity x
		// and row C of entity y produce two getBizBills calls, with two and one numbers.
		Map<String, List<DynamicObject>> entityNumberDynaMap = new HashMap<>(16);
		for(DynamicObject dynamicObject : dynamicObjects){
			List<DynamicObject> dynamicObjectList = entityNumberDynaMap.computeIfAbsent(dynamicObject.getString("entitynumberocc"), f -> new ArrayList<>(16));
			dynamicObjectList.add(dynamicObject);
		}

		for(Map.Entry<String, List<DynamicObject>> entry : entityNumberDynaMap.entrySet()){
			String entityNumber = entry.getKey();

			List<String> billNos=entry.getValue().stream().map(e->e.getString("biznumberocc")).collect(Collectors.toList());
			// Passing explicit bill numbers makes getBizBills ignore the text box. When no bill
			// matches, the group is skipped and the others still run.
			List<Map<String, Object>> bizBills = this.getBizBills(entityNumber, billNos);
			if(bizBills == null || bizBills.isEmpty()) {
				this.showNotOperationBillTip();
				continue;
			}

			// 关闭预算
			Date date = new Date();
			List<String> successBizNumbers = new ArrayList<>(bizBills.size());
			List<String> failBizNumbers = new ArrayList<>(bizBills.size());
			String bizId, bizNumber;
			IBgControlCaller caller = new BgControlCallerImpl();
			try {
				Object[] sqlParams= null;
				for (Map<String, Object> bizBill : bizBills) {
					// Entities without a billno field return their code under "number" instead, so
					// that value is used as the display number.
					bizId = bizBill.get("id").toString();
					bizNumber = (String)bizBill.get("billno");
					if (bizNumber == null) {
						bizNumber = (String)bizBill.get("number");
					}
					
					if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)
						|| StringUtils.isEmpty(bizNumber)) {
						this.showNotOperationBillTip();
						continue;
					}
					
					// Each bill has its own try, so one failure does not stop the rest. A
					// KDBizException with a message is reported with that message; any other
					// failure is reported by bill number only. No transaction is opened here, so
					// the log insert is not tied to the close call.
					try {
						caller.closeBudget(entityNumber, bizId, "closebill");
						sqlParams = new Object[]{DBServiceHelper.genGlobalLongId(), entityNumber, bizId, bizNumber, date, "userClose"};
						this.dbExecute(BgBaseConstant.epm, sql, sqlParams);
						successBizNumbers.add(bizNumber);
					} catch (Exception ex) {
						if (ex instanceof KDBizException && ex.getMessage() != null) {
							failBizNumbers.add(ResManager.loadResFormat("%1关闭预算失败，“%2”。",
									"ControlOperLogPlugin_35", "epm-eb-formplugin", new Object[]{bizNumber, ex.getMessage()}));
						}else{
							failBizNumbers.add(bizNumber);
						}
					}
				} //end for
				String opera = ResManager.loadKDString("关闭操作", "ControlOperLogPlugin_20", "epm-eb-formplugin");
				// The result is reported once per entity group, so selecting two entity types can
				// raise two notifications and two download prompts. Each prompt overwrites the
				// cached failure list.
				this.dealBillOperaResult(successBizNumbers, failBizNumbers, opera);
			} catch(Throwable ex) {
				getView().showErrorNotification(ex.getMessage());
			}
		}
	}

	/**
	 * 占用列表
	 */
	private void refreshOccList() {
		// Rebuilds the occupation grid from scratch on each press. The grid holds one row per bill
		// id that has execution records and a positive remaining occupation.
		this.getModel().deleteEntryData("entryentity");

		List<BgControlRecord> occupationRecordList = getOccupationRecordList();
		if (CollectionUtils.isEmpty(occupationRecordList)) {
			return;
		}
		// The merge function keeps the later record when two records share a bill id, so the grid
		// has at most one row per bill.
		Map<String, BgControlRecord> occupationRecordMap = occupationRecordList.stream().collect(Collectors.toMap(AbstractBgControlRecord::getBizId, v -> v, (o1, o2) -> o2));
		List<BgControlRecord> resultRecords = occupationRecordMap.values().stream().collect(Collectors.toList());

		IDataModel model = this.getModel();

		// beginInit/endInit wrap the batch fill so the per-cell sets do not fire change handling.
		// updateView then pushes the rebuilt entry to the client.
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity", resultRecords.size());
		for (int i = 0,in=resultRecords.size(); i <in ; i++){
			BgControlRecord record = resultRecords.get(i);
			DynamicObject entity = (DynamicObject) model.getEntryRowEntity("entryentity", i);
			entity.set("createtimeocc",record.getCreateTime());
			entity.set("billidocc",record.getBizId());
			entity.set("entitynumberocc",record.getEntityNumber());
			entity.set("biznumberocc",record.getBizNumber());
			entity.set("occupationoper",record.getOperation());
			entity.set("remianoccupation",record.getAmount());
		}
		EntryGrid entryGrid= (EntryGrid) this.getView().getControl("entryentity");
		// Resets paging so the refilled grid opens on its first page rather than on the page shown
		// before.
		entryGrid.setPageIndex(1);

		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * Collects candidate bill ids from two sources. One is every bill id in t_eb_bgcontrolrecord,
	 * keyed by that table name. The other is the per-table ids listed in t_eb_bgcontrolindex.
	 * Records are loaded in batches, and only bills with an Execute record and a positive net
	 * Occupation come back. Each result is a copy of one of the bill's positive occupation records
	 * whose amount is replaced by the remaining occupation.
	 */
	private List<BgControlRecord> getOccupationRecordList() {

		Map<String/* table name */, Set<String>> bizIdTableMap
				= new HashMap<>(16);
		Set<String> ebBillIdSet = new HashSet<>(16);
		String sqlPart2 = "select fbizid from t_eb_bgcontrolrecord";
		try(DataSet ds = DB.queryDataSet("queryBgControlRecord", DBRoute.of("epm"), sqlPart2)) {
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				String billId = row.getString("fbizid");
				ebBillIdSet.add(billId);
			}
		}

		// If the index table also lists t_eb_bgcontrolrecord, computeIfAbsent below returns this
		// same set, so those ids are merged rather than replaced.
		bizIdTableMap.put("t_eb_bgcontrolrecord", ebBillIdSet);

		String sqlPart = "select fbizid,ftable from t_eb_bgcontrolindex";
		try(DataSet ds = DB.queryDataSet("queryBgControlIndex", DBRoute.of("epm"), sqlPart)){
			while(ds != null && ds.hasNext()) {
				Row row = ds.next();
				String billId = row.getString("fbizid");
				String table = row.getString("ftable");
				
				// The set drops duplicate bill ids within a table. Insertion order decides how the
				// ids fall into the 1000-id batches.
				Set<String> billIdSet = bizIdTableMap.computeIfAbsent(table, f->new LinkedHashSet<>(16));
				billIdSet.add(billId);
			}
		}


		List<BgControlRecord> occupationRecords = new ArrayList<>(16);
		//结果
		List<BgControlRecord> records = new ArrayList<BgControlRecord>(16);

		// The batch buffer is reused and cleared for each batch, so it never holds ids from two
		// batches at once.
		Set<String> billIdSetValue = new HashSet<>(1000);

		for (Map.Entry<String, Set<String>> billIdEntry : bizIdTableMap.entrySet()) {
			//分表集合
			Set<String> _billIdSetValue = billIdEntry.getValue();
			if (_billIdSetValue == null || _billIdSetValue.isEmpty()) {
				continue;
			}
			Iterator<String> it = _billIdSetValue.iterator();
			while (it.hasNext()) {
				billIdSetValue.clear();
				// 最大1000
				while (billIdSetValue.size() < 1000 && it.hasNext()) {
					billIdSetValue.add(it.next());
				}
				if (BgControlLogUtils.isNeedLog()) {
					log.info("billIdSetValue = " + JSONUtils.toString(billIdSetValue));
				}
				try {
					records = BgControlRecordUtils.query(billIdSetValue);
				} catch (Exception e) {
					log.error("budget-control-log : checkExecute - error :", e);
				}

				if(records != null && !records.isEmpty()) {
					// Groups the batch's records by bill id so each bill's execution and
					// occupation records are judged together.
					Map<String, Collection<BgControlRecord>> bgRecordMap
							= new HashMap<>(16);
					for(BgControlRecord record : records) {
						Collection<BgControlRecord> bgRecords
								= bgRecordMap.computeIfAbsent(record.getBizId(), f->new ArrayList<>());
						bgRecords.add(record);
					}

					for(Map.Entry<String, Collection<BgControlRecord>> entry : bgRecordMap.entrySet()) {
						Collection<BgControlRecord> values = entry.getValue();
						// Drops records that point to another bill through refBizId. Records with
						// an empty reference, or one equal to their own bill id, stay.
						values.removeIf(record -> StringUtils.isNotEmpty(record.getRefBizId())
								&& !record.getBizId().equals(record.getRefBizId()));


						boolean hasExecute = false;
						for (BgControlRecord record : values) {
							// A bill without any Execute change-type record is not reported,
							// whatever occupation it still holds.
							if("Execute".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
								hasExecute = true;
								break;
							}
						}
						if (hasExecute){
								Map<String, BigDecimal> occSumValueMap=new HashMap<String, BigDecimal>(16);
						BigDecimal sumValue=null;
								BigDecimal occValue=BigDecimal.ZERO;
								BgControlRecord occupationRecord=new BgControlRecord();
							for (BgControlRecord record : values) {
								if("Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
									String periodNumber;

									// The period part of the key depends on the model type.
									// EB-by-model uses the Period member, other models use
									// BudgetPeriod, and a record with an occupation period uses
									// that period's number instead.
									if (record.getBizModel().isEBByModel()) {
										periodNumber = record.getMemberNumber(
												SysDimensionEnum.Period.getNumber());
									} else {
										periodNumber = record.getMemberNumber(
												SysDimensionEnum.BudgetPeriod.getNumber());
									}
									if (record.getOccPeriod() != null) {
										periodNumber = record.getOccPeriodNumber();
									}

									// Occupation amounts are summed per member key plus period, so
									// releases offset earlier occupations on the same cell. For
									// example, +100 and -100 on one key net to 0 and count as
									// nothing remaining.
									String memberKey = record.getMemberKey(true)+periodNumber;
									sumValue = occSumValueMap.computeIfAbsent(memberKey, f -> BigDecimal.ZERO);
									sumValue=sumValue.add(record.getAmount());
									occSumValueMap.put(memberKey,sumValue);
								}
								// The last positive Occupation record seen becomes the template
								// for the output row, keeping its bill id, entity number, bill
								// number, operation and time.
								if("Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))&&record.getAmount().compareTo(BigDecimal.ZERO)>0){
									occupationRecord = record;
								}

							}
							boolean hasRemainOcc = false;
							// The first positive net sum found ends the scan. When several keys
							// are positive, which one is used depends on HashMap iteration order,
							// and the others are not added.
							for(Map.Entry<String, BigDecimal> decimalEntry : occSumValueMap.entrySet()){
								BigDecimal occSumValue =decimalEntry.getValue();
								if (occSumValue.compareTo(BigDecimal.ZERO)>0){
									hasRemainOcc=true;
									occValue=occSumValue;
									break;
								}
							}
							if (hasRemainOcc){
								occupationRecord.setAmount(occValue);
								occupationRecords.add(occupationRecord);
							}

						}


					}
				}
			}
		}
		return occupationRecords;
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
	}
	
	/**
	 * Filter fields refresh the list. The model and business-model fields rebuild the dimension
	 * grid. The members field clears the row's stored member data when it is emptied.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		final String propName = e.getProperty().getName();
		switch (propName) {
			case COMBO_SYSTEM:
			case COMBO_BILL:
			case "daterange_enddate":
				this.refreshList();
				break;
			case "model":
				this.propertyChanged_model(e);
				break;
			case "busmodel":
				this.propertyChanged_busModel(e);
				break;
			case "members":
				this.propertyChanged_members(e);
				break;
			default:
		}
	}
	
	/**
	 * A new model clears the business model, the dimension grid and the cached dimension list
	 * before any reload, so nothing from the previous model survives. EB-by-model models load
	 * their dimensions straight away. Other models get the business model found in the cache for
	 * that model id.
	 */
	protected void propertyChanged_model(PropertyChangedArgs e) {
		ChangeData[] data = e.getChangeSet();
		if(data != null) {
			this.getModel().setValue("busmodel", null);
			this.getModel().deleteEntryData("dimensions");
			
			BgDataAnalysePlugin.cacheDimension1(this.getPageCache(), null);
			
			// Only the first change entry is read, because a single-value field change carries one
			// entry.
			DynamicObject model = (DynamicObject)data[0].getNewValue();
			
			if(model != null) {
				if(BizModel.isEBByModel(model)) {
					this.loadDimension(model, null);
				} else {
					this.getModel().setValue("busmodel", BusinessDataServiceHelper.loadSingleFromCache(
							"eb_businessmodel", "id, name, number", new QFilter[] {
							new QFilter("model", "=", model.getLong("id"))
					}));
				}
			}
		}
	}
	
	/**
	 * getBizModelObj throws when no model is selected, so this handler also validates the
	 * selection. For non-EB models nothing loads until a business model is set.
	 */
	protected void propertyChanged_busModel(PropertyChangedArgs e) {
		DynamicObject model = getBizModelObj();
		if(BizModel.isEBByModel(model)) {
			this.loadDimension(model, null);
		} else {
			if(this.getModel().getValue("busmodel") != null) {
				this.loadDimension(model, getBusModelObj());
			}
		}
	}
	
	/**
	 * Rebuilds the dimensions entry grid for the model. With a business model, the list is first
	 * narrowed to the dimensions that business model references. For non-EB models it is then
	 * narrowed again to the configured control dimensions. The filtered list is also cached for
	 * the member selector.
	 */
	protected void loadDimension(DynamicObject model, DynamicObject busModel) {
		if(model == null) return;
		
		IDataModel dataModel = this.getModel();
		
		dataModel.beginInit();
		
		dataModel.deleteEntryData("dimensions");
		
		List<Dimension> dimensions
			= this.getModelCacheHelper(model.getLong("id")).getDimensionList();
		 
		List<Dimension> refDims = (busModel != null)
				? BusinessModelServiceHelper.getRefDim(busModel.getLong("id"), dimensions)
				: dimensions;
		
		if(refDims != null) {
			if(!BizModel.isEBByModel(model) && busModel != null) {
				Set<Long> ctrlDims = BgControlUtils.getControlDimension(
						BgControlUtils.queryControlDimension(model.getLong("id"), busModel.getLong("id")));
				// With no control dimensions configured, the grid stays empty. endInit and
				// updateView still run before returning, to balance beginInit and show the cleared
				// grid.
				if(ctrlDims == null || ctrlDims.isEmpty()) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("体系未配置控制维度。", "ControlOperLogPlugin_13", "epm-eb-formplugin"));
					
					
					dataModel.endInit();
					this.getView().updateView("dimensions");
					
					return;
				}
				
				refDims = refDims.stream()
						.filter(dim -> ctrlDims.contains(dim.getId()))
						.collect(Collectors.toList());
				
			}
			
			// Caches the same list shown in the grid, so member selection and getMembers work on
			// exactly these dimensions.
			BgDataAnalysePlugin.cacheDimension1(this.getPageCache(), refDims);
			
			// batchCreateNewEntryRow returns the new row indexes, and the loop writes to those
			// indexes rather than assuming they start at zero.
			int[] rows = dataModel.batchCreateNewEntryRow("dimensions", refDims.size());
			
			Dimension dimension;
			for(int i = 0,in= refDims.size(); i < in; i++) {
				dimension = refDims.get(i);
				
				dataModel.setValue("dimid", dimension.getId(), rows[i]);
				dataModel.setValue("dimname", dimension.getName(), rows[i]);
				dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
				
			}
		}
		
		dataModel.endInit();
		this.getView().updateView("dimensions");
	}
	
	/**
	 * When a row's members value is cleared, the row's data field is also cleared so the two stay
	 * consistent. Only the first change entry is checked. The target row is the grid's focus row.
	 * The data-changed flag is switched off for the two sets and left on afterwards.
	 */
	protected void propertyChanged_members(PropertyChangedArgs e) {
		ChangeData[] datas = e.getChangeSet();
		if(datas != null) {
			ChangeData data = datas[0];
			if(data != null
					&& (data.getNewValue() == null || "".equals(data.getNewValue()))) {
				EntryGrid entry = this.getControl("dimensions");
				int rowIndex = entry.getEntryState().getFocusRow();
				
				this.getModel().setDataChanged(false);
				
				this.getModel().setValue("data", null, rowIndex);
				this.getModel().setValue("members", null, rowIndex);
				
				this.getModel().setDataChanged(true);
			}
		}
	}
	
	/**
	 * Feeds the member selector's result into the dimension grid rows through the shared
	 * BgDataAnalysePlugin helper.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		switch (e.getActionId()) {
			case "selectmembers":
				BgDataAnalysePlugin.updateMemberData(this.getView(), e.getReturnData());
				break;
			default:
				break;
		}
	}
	
	/**
	 * The search text lives in the page cache so that getFilters can read it during the list's own
	 * refresh cycle.
	 */
	@Override
	public void search(SearchEnterEvent e) {
		this.getPageCache().put("SEARCH_CACHE_DATA", e.getText());
		this.refreshList();
	}
	
	/**
	 * Opens or downloads the detail log of the clicked row. The primary key comes from the focused
	 * row, or from the current selection when the focus gives no id. Nothing happens unless a
	 * t_eb_bgcontrollogdetail row exists with that id.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		if(e != null && e.getRowIndex() >= 0) {
			BillList list = this.getControl(TABLE_LOG_LIST);
			Long pk = IDUtils.toLong(list.getFocusRowPkId());
			if(IDUtils.isNull(pk)
					&& list.getCurrentSelectedRowInfo() != null) {
				pk = IDUtils.toLong(list.getCurrentSelectedRowInfo().getPrimaryKeyValue());
			}
			
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid from t_eb_bgcontrollogdetail where fid = ?", pk);
			boolean hasLogs = false;
			try(DataSet ds = DB.queryDataSet("queryHasLogs", BgBaseConstant.epm, sql)) {
				hasLogs = ds != null && ds.hasNext();
			}
			
			if(hasLogs) {
				boolean downloadjson = false;
				
				// The downloadjson field is optional. The property lookup keeps forms without it
				// on the popup path.
				if(this.getModel().getDataEntityType()
						.getProperties().containsKey("downloadjson")) {
					downloadjson = Boolean.TRUE.equals(this.getModel().getValue("downloadjson"));
				}
				
				if(!downloadjson) {
					Map<String, Object> params = new HashMap<>(16);
					params.put("id", pk);
					
					FormShowParameter parameter = new FormShowParameter();
					parameter.setFormId("eb_bgcontrollogdetailnew");
					parameter.setCustomParams(params);
					parameter.getOpenStyle().setShowType(ShowType.Modal);
					this.getView().showForm(parameter);
				} else {
					sql = new SqlBuilder();
					sql.append("select flogs from t_eb_bgcontrollogdetail where fid = ?", pk);
					try(DataSet ds = DB.queryDataSet("queryDetailLogs", BgBaseConstant.epm, sql)) {
						if(ds.hasNext()) {
							byte[] logs = (byte[])ds.next().get("flogs");
							if(logs != null && logs.length > 0) {
								// The stored logs are compressed bytes. They are uncompressed to
								// text and offered as a download named after the control-result
								// log type.
								String logJson = ObjectSerialUtil.uncompress(logs);
								if(!StringUtils.isEmpty(logJson)) {
									String fileUrl = createFileUrl(logJson, ControlLogTypeEnum.CONTROLRESULT.getAlias());
									this.getClientViewProxy().addAction("download", fileUrl);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A double click opens a different detail form from the hyperlink, keyed by the same primary
	 * key.
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent e) {
		ListSelectedRow selRow = e.getCurrentListSelectedRow();
		if(selRow != null) {
			Map<String, Object> params = new HashMap<>(16);
			params.put("id", selRow.getPrimaryKeyValue());
			
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("eb_bgcontrollogdetail");
			parameter.setCustomParams(params);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		}
	}
	
	protected void loadSystem() {
		ComboEdit comSystem = this.getControl(COMBO_SYSTEM);
		if(comSystem != null) {
			comSystem.setComboItems(this.getSystemItems());
		}
	}
	
	/**
	 * A blank item goes first so the combo can be left empty. Each further item is an
	 * application-type bill structure, labelled by name and valued by id.
	 */
	protected List<ComboItem> getSystemItems() {
		List<ComboItem> items = new ArrayList<>(16);
		items.add(new ComboItem(new LocaleString(" "), " "));
		
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("billtype", "=", 
				BgBillTreeTypeEnum.APPLICATION.getNumber()));
		
		try(DataSet ds = QueryServiceHelper.queryDataSet("getBillItems", 
				"eb_structofbill", "id, name", builder.toArrays(), null)) {
			
			if(ds != null) {
				Row row;
				while(ds.hasNext()) {
					row = ds.next();
					items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
				}
			}
			
		}
		
		return items;
	}
	
	protected void loadBill(String applicationId) {
		ComboEdit comBill = this.getControl(COMBO_BILL);
		if(comBill != null) {
			comBill.setComboItems(getBillItems(applicationId));
		}
	}
	
	/**
	 * Lists bill-type structures as "name(fieldtable)". The item value is the fieldtable, which
	 * the bill operations later use as the entity number. Rows missing either the name or the
	 * table are skipped.
	 */
	protected List<ComboItem> getBillItems(String applicationId) {
		List<ComboItem> items = new ArrayList<>(16);
		items.add(new ComboItem(new LocaleString(" "), " "));
		
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("billtype", "=", 
				BgBillTreeTypeEnum.BILL.getNumber()));
		
		try(DataSet ds = QueryServiceHelper.queryDataSet("getBillItems", 
				"eb_structofbill", "id, name, fieldtable", builder.toArrays(), null)) {
			
			if(ds != null) {
				Row row;
				while(ds.hasNext()) {
					row = ds.next();
					
					if(!StringUtils.isNotEmpty(row.getString("name"))
							|| !StringUtils.isNotEmpty(row.getString("fieldtable"))) {
						continue;
					}
					
					items.add(new ComboItem(new LocaleString(row.getString("name") + "(" + row.getString("fieldtable") + ")"), row.getString("fieldtable")));
				}
			}
			
		}
		
		return items;
	}
	
	/**
	 * Clearing the selection matters because returnBudget acts on selected rows. After a filter
	 * change it would otherwise use rows picked under the old filter.
	 */
	protected void refreshList() {
		BillList list = this.getControl(TABLE_LOG_LIST);
		if(list != null) {
			list.clearSelection();
			list.refresh();
		}
	}
	
	/**
	 * Only the log list gets the extra filters and the newest-first order. Other list sources
	 * raising this event are left untouched.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		if(e.getSource() instanceof BillList) {
			e.getQFilters().addAll(this.getFilters());
			e.setOrderBy("createdate desc");
		}
	}
	
	/**
	 * Builds the list filters from the date range, the bill combo and the cached search text. With
	 * none of them set, id = 0 is added so the list comes back empty instead of listing all
	 * records. Otherwise only rows with isshow = '1' are shown.
	 */
	protected List<QFilter> getFilters() {
		List<QFilter> filters = new ArrayList<>(16);
		
		Date begin = null, end = null;
		
		DateRangeEdit dateRange = this.getControl("daterange");
		if(dateRange != null) {
			// Each date bound is optional and goes through CalendarHelper before use, so picking
			// only a start date filters on the lower bound alone.
			begin = (Date)this.getModel().getValue(dateRange.getStartDateFieldKey());
			end = (Date)this.getModel().getValue(dateRange.getEndDateFieldKey());
			
			CalendarHelper helper = new CalendarHelper();
			if(begin != null) {
				filters.add(new QFilter("createdate", ">=", helper.getStartDate(begin)));
			}
			
			if(end != null) {
				filters.add(new QFilter("createdate", "<=", helper.getBeoverDate(end)));
			}
		}
		
		String entityNumber = (String)this.getModel().getValue(COMBO_BILL);
		if(StringUtils.isNotEmpty(entityNumber)) {
			filters.add(new QFilter("entityNumber", "=", entityNumber));
		}
		
		
		String searchTxt = this.getPageCache().get("SEARCH_CACHE_DATA");
		if(StringUtils.isNotEmpty(searchTxt)) {
			searchTxt = searchTxt.trim();
			// A prefix match on either column. For example, searching PO01 matches bill numbers
			// PO0100 and PO0199 and bill ids starting with PO01.
			filters.add(new QFilter("billid", "like", searchTxt + "%")
								.or("billnumber", "like", searchTxt + "%"));
		}
		
		if(filters.isEmpty()) {
			filters.add(new QFilter("id", "=", 0));
		} else {
			filters.add(new QFilter("isshow", "=", '1'));
		}
		
		return filters;
	}
	
	/**
	 * Returns budget for bills and logs each one. When log rows are selected, their primary keys
	 * pick the bills. Otherwise the numbers typed in txtbills are resolved for the chosen bill
	 * type and matched by bill id. Both sources are merged into one list of entity number, bill id
	 * and bill number before processing.
	 */
	protected void returnBudget() {
		String entityNumber = (String)this.getModel().getValue("combill");
		if(StringUtils.isEmpty(entityNumber)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要控制的业务单据类型。", "ControlOperLogPlugin_1", 
							"epm-eb-formplugin"));
			return;
		}
		
		Set<String> bgControlRecordIds = Sets.newLinkedHashSet();
		
		BillList list = this.getControl(TABLE_LOG_LIST);
		ListSelectedRowCollection rows = list.getSelectedRows();
		List<Map<String, Object>> bizBillList = new LinkedList<Map<String, Object>>();
		// 如果有选择的单据，则返还选择的单据的预算（根据控制记录ID）
		if(rows != null && !rows.isEmpty()) {
			for(ListSelectedRow row : rows) {
				// Selected rows give eb_bgcontroloperlog ids, not bill ids. The query below
				// therefore filters on id in this branch and on billid in the other.
				bgControlRecordIds.add(row.getPrimaryKeyValue().toString());
			}
			// 如果没有选择的单据，则返还输入框单据的预算（根据输入框的单据标识）
		} else {
			bizBillList = this.getBizBills(entityNumber, null);
			if(bizBillList != null) {
				for(Map<String, Object> bill : bizBillList) {
					if(bill.get("id") != null) {
						bgControlRecordIds.add(bill.get("id").toString());
					}
					// Reshapes the typed bills into the same keys the log query returns, so the
					// merge and the loop below treat both sources alike.
					bill.put("entitynumber", entityNumber);
					bill.put("billid", bill.get("id").toString());
					bill.put("billnumber", bill.get("billno") != null ? bill.get("billno").toString() : bill.get("number").toString());
				}
			}
		}

		if(bgControlRecordIds.isEmpty()) {
			return;
		}
		
		QFBuilder builder = new QFBuilder();
		if(rows != null && !rows.isEmpty()) {
			builder.add(new QFilter("id", "in", IDUtils.toLongs(bgControlRecordIds)));
		} else {
			builder.add(new QFilter("billid", "in", bgControlRecordIds));
		}

		Collection<Map<String, Object>> bizBills = new ArrayList<>();
		try(DataSet ds = QueryServiceHelper.queryDataSet("query control log",
				"eb_bgcontroloperlog", "id, billid, billnumber, entitynumber", builder.toArrays(), null)) {
			bizBills.addAll(CommonServiceHelper.transDataSet(ds));
		}
		for(Map<String, Object> m : bizBillList){
			// Typed bills that have no log row yet are still returned. They are added by comparing
			// bill numbers with the queried rows.
			if(!bizBills.stream().anyMatch(k -> k.get("billnumber").toString().equals(m.get("billnumber").toString()))){
				Map<String, Object> o = new HashMap<>();
				o.put("entitynumber", m.get("entitynumber"));
				o.put("billid", m.get("billid"));
				o.put("billnumber", m.get("billnumber"));
				bizBills.add(o);
			}
		}
		if(bizBills == null || bizBills.isEmpty()) {
			this.showNotOperationBillTip();
			return;
		}

		Date date = new Date();
		List<String> successBizNumbers = new ArrayList<>(bizBills.size());
		List<String> failBizNumbers = new ArrayList<>(bizBills.size());

		String bizId, bizNumber;

		// The log can hold several rows for one bill. The map makes each bill id run once. For
		// example, two log rows with bill id 5 lead to a single returnBudget call.
		Map<Object, Boolean> validExc = new HashMap<>(16);

		IBgControlCaller caller = new BgControlCallerImpl();
		TXHandle tx = null;

		for (Map<String, Object> bizBill : bizBills) {
			entityNumber = (String) bizBill.get("entitynumber");
			bizId = (String) bizBill.get("billid");
			bizNumber = (String) bizBill.get("billnumber");
			// 根据单据id避免重复操作
			if (validExc.containsKey(bizId) && validExc.get(bizId)) {
				continue;
			}
			validExc.put(bizId, true);
			if (StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId)
					&& StringUtils.isNotEmpty(bizNumber)) {
				// Each bill runs in its own required transaction. markRollback on failure undoes
				// both the return and the log insert for that bill only. Earlier bills stay
				// committed.
				tx = TX.required("eb/BgReturnBudgetOpAction/beginOperationTransaction");
				try {
					try {
						caller.returnBudget(entityNumber, bizId, "userReturn");
						Object[] sqlParams = new Object[] { DBServiceHelper.genGlobalLongId(), entityNumber,
								bizId, bizNumber, date, "userReturn" };
						this.dbExecute(BgBaseConstant.epm, sql, sqlParams);
						successBizNumbers.add(bizNumber);
					} catch (Exception ex) {
						tx.markRollback();
						if (ex instanceof KDBizException && ex.getMessage() != null) {
							failBizNumbers.add(ResManager.loadResFormat("%1删除预算失败，“%2”。",
									"ControlOperLogPlugin_34", "epm-eb-formplugin",
									new Object[]{bizNumber, ex.getMessage()}));
						} else {
							failBizNumbers.add(bizNumber);
						}
					}
				} finally {
					// The handle is closed and cleared in finally, so the next bill never reuses a
					// handle that is already closed.
					if (tx != null) {
						tx.close();
						tx = null;
					}
				}
			} else {
				this.showNotOperationBillTip();
			}
		} //end for
		String opera = ResManager.loadKDString("返还操作", "ControlOperLogPlugin_18", "epm-eb-formplugin");
		this.dealBillOperaResult(successBizNumbers, failBizNumbers, opera);
	}

	/**
	 * Removes duplicates and sorts both lists. Successes are shown as one comma-joined message.
	 * Failures are stored in the page cache with the operation label, and a Yes/No confirm offers
	 * them as a download.
	 */
	private void dealBillOperaResult(List<String> successBizNumbers, List<String> failBizNumbers, String opera) {
		if (CollectionUtils.isNotEmpty(successBizNumbers)) {
			successBizNumbers = successBizNumbers.stream().distinct().sorted().collect(Collectors.toList());
			getView().showSuccessNotification(ResManager.loadResFormat("%1完成的单据：%2。",
					"ControlOperLogPlugin_17", "epm-eb-formplugin",
					new Object[]{opera, String.join(",", successBizNumbers) }));
		}
		if (CollectionUtils.isNotEmpty(failBizNumbers)) {
			failBizNumbers = failBizNumbers.stream().distinct().sorted().collect(Collectors.toList());
			getPageCache().put(CACHE_FAIL_BILL, String.join(",", failBizNumbers));
			getPageCache().put(CACHE_FAIL_OPERA, opera);
			ConfirmCallBackListener callBack = new ConfirmCallBackListener(FAIL_BILL, this);
			getView().showConfirm(ResManager.loadKDString("存在操作失败的单据，是否下载？",
					"ControlOperLogPlugin_22", "epm-eb-formplugin"), MessageBoxOptions.YesNo, callBack);
		}
	}

	/**
	 * Stays silent when the text box is empty, because getBizBills already shows its own prompt in
	 * that case.
	 */
	private void showNotOperationBillTip() {
		CodeEdit codeEdit = this.getControl("txtbills");
		// 如果文本为空则不提示
		if (StringUtils.isNotEmpty(codeEdit.getText())) {
			getView().showTipNotification(ResManager.loadKDString("无可操作的单据。",
					"ControlOperLogPlugin_21", "epm-eb-formplugin"));
		}
	}
	
	/**
	 * Deducts budget for each bill typed in txtbills. A prefix such as "audit:PO1,PO2" replaces
	 * the operation passed by the button. The prefix UseParam keeps the button's operation but
	 * loads only the fields the control caller asks for. Each bill gets an operation-log row and a
	 * deduction call in separate transactions.
	 */
	protected void requestBudget(String operation) {
		String entityNumber = (String)this.getModel().getValue("combill");
		if(StringUtils.isEmpty(entityNumber)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要控制的业务单据类型。", "ControlOperLogPlugin_1", 
							"epm-eb-formplugin"));
			return;
		}
		
		List<Map<String, Object>> bizBills = this.getBizBills(entityNumber, null);
		String userOperation = getOperation();
		boolean isUseParam = false;
		if (StringUtils.isNotEmpty(userOperation)) {
			if ("UseParam".equals(userOperation)) {
				isUseParam = true;
			} else {
				operation = userOperation;
			}
		}
		
		if(bizBills == null || bizBills.isEmpty()) {
			this.showNotOperationBillTip();
			return;
		}
		// 扣减预算
		Date date = new Date();
		List<String> successBizNumbers = new ArrayList<>(bizBills.size());
		List<String> failBizNumbers = new ArrayList<>(bizBills.size());
		DynamicObject bill;
		String bizId, bizNumber;
		
		IBgControlCaller caller = new BgControlCallerImpl();
		TXHandle tx = null;
		try {
			for (Map<String, Object> bizBill : bizBills) {
				bizId = bizBill.get("id").toString();
				bizNumber = (String) bizBill.get("billno");
				if (bizNumber == null) {
					bizNumber = (String) bizBill.get("number");
				}

				// Bills lacking an id or a number are skipped with a tip, and the loop moves on.
				if (StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotEmpty(bizId)
						&& StringUtils.isNotEmpty(bizNumber)) {
					bill = null;
					if (isUseParam) {
						bill = BusinessDataServiceHelper.loadSingle(bizId, entityNumber,
								StringUtils.join(caller.getQueryField(entityNumber), ","));
					} else {
						bill = BusinessDataServiceHelper.loadSingle(bizId, entityNumber);
					}
					// requiresNew commits the userRequest log row on its own. The row stays even
					// when the deduction below fails and is rolled back, and a failed insert is
					// only logged.
					tx = TX.requiresNew("write-operation-log");
					try {
						Object[] sqlParams = new Object[] { DBServiceHelper.genGlobalLongId(), entityNumber,
								bizId, bizNumber, date, "userRequest" };
						this.dbExecute(BgBaseConstant.epm, sql, sqlParams);
					} catch (Exception e) {
						log.info(e.getMessage());
						tx.markRollback();
					} finally {
						if (tx != null) {
							tx.close();
							tx = null;
						}
					}
					// The deduction runs in its own transaction per bill, rolled back on failure.
					// The message format matches the other operations: bill number plus the
					// business error text when there is one.
					tx = TX.required("eb/BgRequestBudgetOpAction/beginOperationTransaction");
					try {
						try {
							caller.requestBudgetUser(bill, operation);
							successBizNumbers.add(bizNumber);
						} catch (Exception ex) {
							tx.markRollback();
							if (ex instanceof KDBizException && ex.getMessage() != null) {
								failBizNumbers.add(ResManager.loadResFormat("%1扣减预算失败，“%2”。",
										"ControlOperLogPlugin_33", "epm-eb-formplugin",
										new Object[]{bizNumber, ex.getMessage()}));
							} else {
								failBizNumbers.add(bizNumber);
							}
						}
					} finally {
						if (tx != null) {
							tx.close();
							tx = null;
						}
					}
				} else {
					this.showNotOperationBillTip();
				}
			} //end for
			String opera = ResManager.loadKDString("扣减操作", "ControlOperLogPlugin_19", "epm-eb-formplugin");
			this.dealBillOperaResult(successBizNumbers, failBizNumbers, opera);
		}  catch(Throwable ex) {
			getView().showErrorNotification(ex.getMessage());
		}
	}
	
	/**
	 * Resolves bill numbers to rows holding "id" and either "billno" or "number". Explicit numbers
	 * take priority; otherwise the text box is read without its operation prefix. Returns null
	 * when there is no entity number or no number given. Returns an empty list when nothing
	 * matches.
	 */
	protected List<Map<String, Object>> getBizBills(String entityNumber, List<String> billNos) {
		// 检查输入
		if(entityNumber == null) return null;
		
		String bizNumbers = "";
		
		if (CollectionUtils.isEmpty(billNos))
		{
			CodeEdit codeEdit = this.getControl("txtbills");
			
			bizNumbers = codeEdit.getText();
			
			String operation = getOperation();
			if (operation != null && !StringUtils.isEmpty(operation))
			{
				// Removes the prefix together with its colon. For example, "close:A,B" gives the
				// operation "close", and substring(6) leaves "A,B".
				bizNumbers = bizNumbers.substring(operation.length() + 1);
			}


		}
		else
		{
			bizNumbers = String.join(",", billNos);
		}

		if(StringUtils.isEmpty(bizNumbers)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入业务单据编码，以“,”分隔。", "ControlOperLogPlugin_0", 
							"epm-eb-formplugin"));
			return null;
		}
		
		// 去除所有空格、换行
		bizNumbers = bizNumbers.replaceAll(" ", "").replaceAll("\n", "");
		
		// 查询单据标识
		List<Map<String, Object>> bizBills = null;
		
		String[] _numbers = bizNumbers.split(",");
		if(_numbers != null && _numbers.length > 0) {
			Set<String> numbers = Sets.newHashSetWithExpectedSize(_numbers.length);
			for(String _number : _numbers) {
				if(StringUtils.isNotEmpty(_number)) {
					// Empty tokens from doubled or trailing commas are dropped, and the set merges
					// repeated numbers.
					numbers.add(_number);
				}
			}
			
			if(!numbers.isEmpty()) {
				
				//获取billno
				boolean hasBillNo = true;
				// The billno field is used when the entity has one. Entities without it are
				// matched on number. When the metadata cannot be found, billno is assumed.
				MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityNumber);
				if(dt != null ) {
					DynamicProperty _prop = dt.getProperty("billno");
					
					if(_prop == null ) {
						hasBillNo = false;
					}
				}
				
				
				String selector = null;
				
				QFBuilder builder = new QFBuilder();
				if( hasBillNo ) {
					selector = "id, billno";
					builder.add(new QFilter("billno", "in", numbers));
				} else {
					selector ="id, number";
					builder.add(new QFilter("number", "in", numbers));
				}
				
				try(DataSet ds = QueryServiceHelper.queryDataSet("query bills",
						entityNumber, selector, builder.toArrays(), null)) {
					
					bizBills = CommonServiceHelper.transDataSet(ds);
					
				}
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入业务单据编码，以“,”分隔。", "ControlOperLogPlugin_0", 
							"epm-eb-formplugin"));
		}
		
		return bizBills;
	}
	
	/**
	 * Reads an operation prefix from the text box. It is the text before the first colon, and it
	 * counts only when that text is non-empty and purely letters or digits. For example,
	 * "reopenbudget:1001,1002" gives reopenbudget. ":A" and "a-b:X" give null.
	 */
	private String getOperation() {
		CodeEdit codeEdit = this.getControl("txtbills");
		String bizNumbers = codeEdit.getText();
		if (StringUtils.isEmpty(bizNumbers)) {
			return null;
		}
		
		int index = bizNumbers.indexOf(":");
		if (index > 0) {
			String opString = bizNumbers.substring(0, index);
			if (opString.matches("[a-zA-Z0-9]+")) {
				return opString;
			}
		}
		
		return null;
	}
	
	private void dbExecute(DBRoute eb, String sql, Object[] params) {
		DB.execute(eb, sql, params);
	}
	
	/**
	 * Closes budget for the typed bills, or reopens it when the prefix is reopenbudget. Each bill
	 * is handled in its own try, with no transaction. Success writes a userClose log row for
	 * either action. Failures are collected for the download prompt.
	 */
	private void closeBudget() {
		String entityNumber = (String)this.getModel().getValue("combill");
		if(StringUtils.isEmpty(entityNumber)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要控制的业务单据类型。", "ControlOperLogPlugin_1", 
							"epm-eb-formplugin"));
			return;
		}
		
		List<Map<String, Object>> bizBills = this.getBizBills(entityNumber, null);
		
		String operation = getOperation();
		
		// For reopen, when no bill matches by number, the typed tokens are taken as bill ids. Each
		// token fills both id and number. The tokens are used as typed, without the whitespace
		// stripping that getBizBills applies.
		if (operation != null && "reopenbudget".equals(operation) && (bizBills == null || bizBills.isEmpty())) {
			CodeEdit codeEdit = this.getControl("txtbills");
			String bizNumbers = codeEdit.getText();
			bizNumbers = bizNumbers.substring(operation.length() + 1);
			
			String[] _numbers = bizNumbers.split(",");
			if(_numbers != null && _numbers.length > 0) {
				bizBills = Lists.newArrayListWithExpectedSize(_numbers.length);
				for(String _number : _numbers) {
					if(StringUtils.isNotEmpty(_number)) {
						Map<String, Object> id = new HashMap<String, Object>(10);
						id.put("id", _number);
						id.put("number", _number);
						bizBills.add(id);
					}
				}
			}
		}
		
		if(bizBills == null || bizBills.isEmpty()) {
			this.showNotOperationBillTip();
			return;
		}
		// 关闭预算
		Date date = new Date();
		List<String> successBizNumbers = new ArrayList<>(bizBills.size());
		List<String> failBizNumbers = new ArrayList<>(bizBills.size());
		String bizId, bizNumber;
		IBgControlCaller caller = new BgControlCallerImpl();
		try {
			for (Map<String, Object> bizBill : bizBills) {
				bizId = bizBill.get("id").toString();
				bizNumber = (String)bizBill.get("billno");
				if (bizNumber == null) {
					bizNumber = (String)bizBill.get("number");
				}
				
				if(StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)
					|| StringUtils.isEmpty(bizNumber)) {
					this.showNotOperationBillTip();
					continue;
				}
				
				try {
					// Reopen takes a list of bill maps. It passes the bill id as number as well,
					// so ids typed directly need no lookup.
					if(operation != null && "reopenbudget".equals(operation)) {
						List<Map<String, Object>> billInfos = new ArrayList<>(1);
						Map<String, Object> billMap = new HashMap<>(10);
						billInfos.add(billMap);
						billMap.put("id", bizId);
						billMap.put("bostype", entityNumber);
						billMap.put("number", bizId);
						
						caller.reopenBudget(billInfos);
					} else {
						caller.closeBudget(entityNumber, bizId, "closeBudget");
					}
					Object[] sqlParams = new Object[]{DBServiceHelper.genGlobalLongId(), entityNumber, bizId, bizNumber, date, "userClose"};
					this.dbExecute(BgBaseConstant.epm, sql, sqlParams);
					successBizNumbers.add(bizNumber);
				} catch (Exception ex) {
					log.info("closeBudget:" + ex);
					log.error(ex);
					if (ex instanceof KDBizException && ex.getMessage() != null) {
						failBizNumbers.add(ResManager.loadResFormat("%1关闭预算失败，“%2”。",
								"ControlOperLogPlugin_35", "epm-eb-formplugin",
								new Object[]{bizNumber, ex.getMessage()}));
					} else {
						failBizNumbers.add(bizNumber);
					}
				}
			} //end for
			String opera = ResManager.loadKDString("关闭操作", "ControlOperLogPlugin_20", "epm-eb-formplugin");
			this.dealBillOperaResult(successBizNumbers, failBizNumbers, opera);
		} catch(Throwable ex) {
			getView().showErrorNotification(ex.getMessage());
		}
	}
	
	/**
	 * Dispatches F7 opening by field. The model F7 has no extra filter; the business-model F7 is
	 * restricted.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String key = event.getProperty().getName();
		
		switch (key) {
			case "model":
				this.beforeF7Select_model(event);
				break;
			case "busmodel":
				this.beforeF7Select_busModel(event);
				break;
			default:
				break;
		}
	}
	
	protected void beforeF7Select_model(BeforeF7SelectEvent evt) {
		
	}
	
	/**
	 * Limits the business-model picker to the selected budget model. getBizModelId throws when no
	 * model is chosen yet, which blocks the picker.
	 */
	protected void beforeF7Select_busModel(BeforeF7SelectEvent evt) {
		ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
		List<QFilter> filters = ((BasedataEdit)evt.getSource()).getQFilters();
		if(filters == null) {
			filters = new ArrayList<>(16);
		}
				
		filters.add(new QFilter("model", "=", this.getBizModelId()));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
	}
	
	/**
	 * Serves as a validation point. Callers rely on the KDBizException to stop work when no budget
	 * model is selected.
	 */
	protected DynamicObject getBizModelObj() {
		DynamicObject _model = (DynamicObject)this.getModel().getValue("model");
		if(_model == null) {
			throw new KDBizException(ResManager.loadKDString("请选择预算体系。", "ControlOperLogPlugin_4", "epm-eb-formplugin"));
		}
		return _model;
	}
	
	protected Long getBizModelId() {
		return this.getBizModelObj().getLong("id");
	}
	
	/**
	 * A missing business model is allowed only for EB-by-model models. For any other model it
	 * throws, so callers get a non-null value or an error.
	 */
	protected DynamicObject getBusModelObj() {
		DynamicObject _model = this.getBizModelObj();
		DynamicObject _busModel = (DynamicObject)this.getModel().getValue("busmodel");
		
		if(_busModel == null
				&& !BizModel.isEBByModel(_model)) {
			throw new KDBizException(ResManager.loadKDString("请选择预算业务模型。", "ControlOperLogPlugin_5", "epm-eb-formplugin"));
		}
		
		return _busModel;
	}
	
	/**
	 * Returns 0 when no business model applies, which is what the member selector receives for
	 * EB-by-model models.
	 */
	protected Long getBusModelId() {
		DynamicObject busModel = this.getBusModelObj();
		if(busModel != null) {
			return this.getBusModelObj().getLong("id");
		}
		return 0L;
	}
	
	/**
	 * Cache helpers per model id for the life of this plugin instance, so repeated checks on one
	 * model reuse one helper.
	 */
	private Map<Long, IModelCacheHelper> modelCacheMap = new HashMap<>();
	
	/**
	 * A null or zero model id is rejected up front rather than passed to ModelCacheContext.
	 */
	public IModelCacheHelper getModelCacheHelper(Long modelId) {
		if (modelId == null || modelId == 0) {
			throw new KDBizException("modelId is null.");
		}
		return modelCacheMap.computeIfAbsent(modelId, f -> ModelCacheContext.getOrCreate(modelId));
	}

	/**
	 * Asks for confirmation first. The check itself runs from confirmCallBack under this button
	 * key.
	 */
	protected void click_checkActual(EventObject evt) {
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_CHECK_ACTUAL, this);
		this.getView().showConfirm(ResManager
				.loadKDString("是否根据选择的维度成员范围及控制记录检查累计实际数是否正确？",
								"ControlOperLogPlugin_6", "epm-eb-formplugin"),
				MessageBoxOptions.YesNo, callBack);
	}
	
	protected void click_updateActual(EventObject evt) {
		ConfirmCallBackListener callBack = new ConfirmCallBackListener(BTN_UPDATE_ACTUAL, this);
		this.getView().showConfirm(
				ResManager.loadKDString("是否根据选择的维度成员范围及控制记录更新占用及执行数？", "ControlOperLogPlugin_7",
						"epm-eb-formplugin"),
				MessageBoxOptions.YesNo, callBack);
	}
	
	/**
	 * Only a Yes answer does anything. No or a closed box leaves the cached failure list in place.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		
		if(event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
			switch (event.getCallBackId()) {
				case BTN_CHECK_ACTUAL:
					this.checkActual();
					break;
				case BTN_UPDATE_ACTUAL:
					this.updateActual();
					break;
				case FAIL_BILL:
					downLoadFailBillsText();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The file name combines the operation label and the current time as yyyyMMddHHmmss. The cache
	 * entries are removed after the download, so answering Yes again later yields nothing.
	 */
	private void downLoadFailBillsText() {
		String opera = getPageCache().get(CACHE_FAIL_OPERA);
		String fileName = ResManager.loadResFormat("%1失败的单据编码%2",
				"ControlOperLogPlugin_23", "epm-eb-formplugin",
				new Object[]{opera,
				DateFormatUtils.format(new Date(), "yyyyMMddHHmmss")});
		String failBills = getPageCache().get(CACHE_FAIL_BILL);
		if (StringUtils.isNotEmpty(failBills)) {
			String fileUrl = createFileUrl(failBills, fileName);
			this.getClientViewProxy().addAction("download", fileUrl);
			getPageCache().remove(CACHE_FAIL_BILL);
			getPageCache().remove(CACHE_FAIL_OPERA);
		}
	}

	private IClientViewProxy getClientViewProxy() {
		return (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
	}

	/**
	 * Writes the text with the platform default charset and stores it in the temporary file cache
	 * under the name plus ".txt". Returns the download URL. Any write error is rethrown as a
	 * KDBizException carrying its message.
	 */
	private String createFileUrl(String failBills, String fileName) {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			outStream.write(failBills.getBytes());
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		}
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".txt", inStream,
				10000);
	}

	/**
	 * Checks actual data against the control records. It uses the fixed record table for
	 * EB-by-model models and the business model's table otherwise. The completion tip appears
	 * after the check returns, even when the check ended early with its own message.
	 */
	protected void checkActual() {
		DynamicObject model = this.getBizModelObj();
		if(BizModel.isEBByModel(model)) {
			this.checkAndUpdateActualByEb(model, false);
		} else {
			DynamicObject busModel = this.getBusModelObj();
			this.checkAndUpdateActualByBgMd(model, busModel, false);
		}
		this.getView().showTipNotification(
				ResManager.loadKDString("检查实际数完成。", "ControlOperLogPlugin_16", "epm-eb-formplugin"));
	}
	
	/**
	 * Same path as checkActual with hasUpdate true, so mismatched engine cells are overwritten
	 * with the record sums.
	 */
	protected void updateActual() {
		DynamicObject model = this.getBizModelObj();
		if(BizModel.isEBByModel(model)) {
			this.checkAndUpdateActualByEb(model, true);
		} else {
			DynamicObject busModel = this.getBusModelObj();
			this.checkAndUpdateActualByBgMd(model, busModel, true);
		}
		this.getView().showTipNotification(
				ResManager.loadKDString("实际数更新已完成。", "ControlOperLogPlugin_15", "epm-eb-formplugin"));
	}
	
	protected void checkAndUpdateActualByEb(DynamicObject model, boolean hasUpdate) {
		this.checkAndUpdateActual(model, null, "t_eb_bgcontrolrecord", hasUpdate);
	}
	
	/**
	 * Without both a model and a business model nothing runs. The record table name comes from
	 * BgControlUtils for that pair.
	 */
	protected void checkAndUpdateActualByBgMd(DynamicObject model, DynamicObject busModel, boolean hasUpdate) {
		if(model == null || busModel == null) {
			return;
		}
		
		Long modelId = model.getLong("id");
		Long busModelId = busModel.getLong("id");
		
		String table =  BgControlUtils.getBgControlRecordTable(modelId, busModelId);
		this.checkAndUpdateActual(model, busModel, table, hasUpdate);
	}

	/**
	 * 检查更新实际数/占用数/执行数
	 *
	 * @param hasUpdate: true-更新，false-检查
	 */
	protected void checkAndUpdateActual(
			DynamicObject model, DynamicObject busModel,
			String table, boolean hasUpdate) {
		if(model == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("预算体系不允许为空。", "ControlOperLogPlugin_8", "epm-eb-formplugin"));
			return;
		}
		
		if(StringUtils.isEmpty(table)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("控制记录表不允许为空。", "ControlOperLogPlugin_9", "epm-eb-formplugin"));
			return;
		}
		
		final LogStats stats = new LogStats("budget-control-log : ");
		stats.addInfo("begin-checkAndUpdateActual");
		
		BizModel bizModel = new BizModel(model);
		Long modelId = model.getLong("id");
		
		boolean isEbModel = bizModel.isEBByModel();
		
		IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(modelId);
		List<Dimension> dimensions = modelCacheHelper.getDimensionList();
		// Collectors.toMap throws an IllegalStateException on duplicate keys, so the model's
		// dimension numbers must be unique.
		Map<String, Dimension> dimensionMap = dimensions.stream().collect(Collectors.toMap(Dimension::getNumber, Dimension -> Dimension));
		Long busModelId = 0L;
		
		// Non-EB models are reduced to their control dimensions. With none configured, an error is
		// shown and nothing is queried.
		if(!isEbModel) {
			busModelId = busModel.getLong("id");
			
			Set<Long> ctrlDims = BgControlUtils.getControlDimension(
					BgControlUtils.queryControlDimension(modelId, busModelId));
			if(ctrlDims == null || ctrlDims.isEmpty()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("体系未配置控制维度。", "ControlOperLogPlugin_13", "epm-eb-formplugin"));
				return;
			}
			
			dimensions = dimensions.stream()
					.filter(dim -> ctrlDims.contains(dim.getId()))
					.collect(Collectors.toList());
			
		}
		
		Map<String/* dimension */, Set<Long>> memberIdMap;
		String field;
		Row row = null;
		
		
		if(dimensions == null || dimensions.isEmpty()) {
			throw new KDBizException(ResManager
					.loadKDString("维度不能为空", "MemberF7Parameter_1", "epm-eb-common"));
		}
		
		// Member ranges come from the dimension grid. An empty map means no member restriction
		// beyond the model id.
		memberIdMap = BgDataAnalysePlugin.getMembers(this.getModel());
		// 查询语句
		Map<String/* number */, String/* field */> fieldsMap
			= BgControlRecordUtils.getCommFields(modelCacheHelper.getModelobj());
		
		SqlBuilder sql = new SqlBuilder();
		sql.append("select ");
		for(int i = 0,in= dimensions.size(); i < in; i++) {
			Dimension dimension = dimensions.get(i);
			
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				// User-defined dimensions map to a column name derived from the mapped field. For
				// example, "dim1" becomes "fuserdefinedid1". Other dimensions use the common field
				// map.
				field = 'f' + dimension.getFieldMapped()
						.replaceFirst("dim", "userdefinedid");
			} else {
				field = fieldsMap.get(dimension.getNumber());
			}
			sql.append(field).append(",");
		}
		// The comma left by the loop is completed by the sum column, giving "select
		// f1,f2,sum(famount) as famount".
		sql.append("sum(famount) as famount from ").append(table).append(" where ");
		sql.append("fmodelid = ?", modelId);
		
		if(!memberIdMap.isEmpty()) {
			for(Map.Entry<String, Set<Long>> _dimMember : memberIdMap.entrySet()) {
				Dimension dimension = dimensionMap.get(_dimMember.getKey());
				// The selected members are expanded to leaf members, so choosing a parent filters
				// on all its leaves in the IN list.
				List<Member> leaf = dimension.getLeafMembers(_dimMember.getValue());
				
				if(dimension == null || leaf == null || leaf.isEmpty()) {
					continue;
				}
				
				// 实体字段
				if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					field = 'f' + dimension.getFieldMapped()
							.replaceFirst("dim", "userdefinedid");
				} else {
					field = fieldsMap.get(dimension.getNumber());
				}
				
				
				sql.append(" and ").appendIn(field, 
						leaf.stream().map(BaseCache::getId).collect(Collectors.toList()));
				
			}
		}

		// The group-by columns repeat the select columns in the same dimension order, so each row
		// is one combination.
		sql.append(" group by ");
		for(int i = 0,in= dimensions.size(); i < in; i++) {
			Dimension dimension = dimensions.get(i);

			if(i > 0) {
				sql.append(",");
			}
			// 实体字段
			if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				field = 'f' + dimension.getFieldMapped()
						.replaceFirst("dim", "userdefinedid");
			} else {
				field = fieldsMap.get(dimension.getNumber());
			}


			sql.append(field);

		}
		
		Map<MembersKey, BigDecimal> keySet = Maps.newLinkedHashMap();
		Map<String, Set<String>> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		
		log.info(sql.toString());
		try(DataSet ds = DB.queryDataSet("checkActual", BgBaseConstant.epm, sql)) {
			while(ds.hasNext()) {
				row = ds.next();
				// Index 0 holds the summed amount and index i+1 the member number of dimension i.
				// This is the layout the engine readers return, with the cell value first.
				Object[] keyValue = new Object[dimensions.size() + 1];
				keyValue[0] = row.getBigDecimal("famount");
				
				for(int i = 0,in= dimensions.size(); i < in; i++) {
					Dimension dimension = dimensions.get(i);
					Set<String> memberSet
							= memberMap.computeIfAbsent(dimension.getNumber(), f->Sets.newLinkedHashSet());
					// 实体字段
					if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
						field = 'f' + dimension.getFieldMapped()
								.replaceFirst("dim", "userdefinedid");
					} else {
						field = fieldsMap.get(dimension.getNumber());
					}

					Long memberId = row.getLong(field);
					Member member;
					// A null or zero id means the dimension was not set on the record. It is shown
					// as the dimension's none member.
					if(memberId == null || memberId == 0) {
						member = modelCacheHelper.getMemberByAnyView(
								busModelId, dimension.getNumber(), dimension.getNoneNumber());
					} else {
						member = modelCacheHelper.getMemberByAnyView(
								busModelId, dimension.getNumber(), memberId);
					}
					
					// When a member cannot be resolved, its slot stays null and the row is still
					// added under that partial key.
					if(member != null) {
						keyValue[i + 1] = member.getNumber();
						memberSet.add(member.getNumber());
					}
				}
				keySet.put(new MembersKey(keyValue), row.getBigDecimal("famount"));
			}
		}
		
		
		String[] dimNumbers = new String[dimensions.size()];
		for(int i = 0; i < dimensions.size(); i++) {
			dimNumbers[i] = dimensions.get(i).getNumber();
		}
		// One detail entry with id "1" collects every mismatch row. buildColumn fixes the column
		// order that addToDetail writes into.
		CommonShowDetail detail = new CommonShowDetail("");
		CommonShowDetailEntry entry = detail.getEntry("1", "1");
		this.buildColumn(entry, modelCacheHelper, dimNumbers);
		
		log.info("update-ActualData-size=" + keySet.size());
		log.info("update-ActualData=" + JSONUtils.toString(keySet.keySet()));
		
		this.queryAndUpdateData(new BizModel(model), busModel,
				modelCacheHelper, dimensions, keySet, memberMap, hasUpdate, stats, detail, dimNumbers);
		stats.addInfo("end-checkAndUpdateActual");
		
		
		log.info(stats.toString());
		
	}
	
	/**
	 * EB-backed models use the EB path. Other models are checked only while the Shrek engine is
	 * started; otherwise nothing is compared and no message is shown.
	 */
	protected void queryAndUpdateData(BizModel model, DynamicObject busModel,
			IModelCacheHelper cacheHelper, List<Dimension> ctrlDims, Map<MembersKey, BigDecimal> members,
			Map<String, Set<String>> memberMap, boolean hasUpdate, LogStats stats
			, @NotNull CommonShowDetail detail, @NotNull String[] dimNumbers) {
		
		if(cacheHelper.getModelobj().isModelByEB()) {
			this.queryAndUpdateDataByEb(cacheHelper, members, memberMap, hasUpdate, stats, detail);
		} else if(ShrekOlapServiceHelper.isStartShrek()) {
			this.queryAndUpdateDataByBgMd(model, busModel,
					cacheHelper, ctrlDims, members, memberMap, hasUpdate, stats, detail, dimNumbers);
		}
	}
	
	/**
	 * Reads every engine cell matching the member sets and compares each cell with the record sum
	 * of the same key. In update mode, mismatches are saved with the record sum; in check mode
	 * they are listed. Matched keys are removed as they are seen. The keys left afterwards have no
	 * engine cell at all, so they are written or listed with an empty engine value.
	 */
	protected void queryAndUpdateDataByEb(IModelCacheHelper cacheHelper, Map<MembersKey, BigDecimal> members,
			Map<String, Set<String>> memberMap, boolean hasUpdate, LogStats stats, CommonShowDetail detail) {
		if(cacheHelper == null
				|| members == null || members.isEmpty()
				|| stats == null) {
			this.showMsg(detail);
			return;
		}
		
		
		String[] metas = null;
		Object[] values = null;
		
		Model model = cacheHelper.getModelobj();
		List<Dimension> dimensions = cacheHelper.getDimensionList();

		// A null precision means an exact comparison. A precision only applies when its checkbox
		// is ticked.
		final Integer precision = getPrecision(model.getId());
		final boolean isNeedLog = BgControlLogUtils.isNeedLog();
		
		String[] dimNumbers = new String[dimensions.size()];
		for(int i = 0,in= dimensions.size(); i < in; i++) {
			dimNumbers[i] = dimensions.get(i).getNumber();
		}
		
		SelectCommandInfo query = new SelectCommandInfo();
		query.addDims(dimNumbers);
		query.addMeasures(new String[] { "FMONEY" });
		
		for(Dimension dimension : dimensions) {
			Set<String> memberSet = memberMap.get(dimension.getNumber());
			if(memberSet != null) {
				query.addFilter(dimension.getNumber(), memberSet.toArray(new String[0]));
			}
		}
		

		IShrekSave save = null;
		ShrekOlapReader reader = null;
		
		try {
			// The saver is opened before reading and closed after the reader in finally, so
			// updates are flushed even if reading stops early.
			save = ShrekOlapServiceHelper.saveData(model, dimNumbers,
					ShrekIdCodeUtils.getDefaultIdCodes(stats));
			reader = ShrekOlapServiceHelper.queryReader(model, query, stats);
			
			while(reader.hasNext()) {
				values = reader.next();
				
				boolean verify = false;
				MembersKey oldKey = new MembersKey(values);
				
				BigDecimal newValue = members.get(oldKey);
				if(newValue != null) {
					BigDecimal oldValue = ConvertUtils.toDecimal(values[0]);
					
					if(oldValue != null) {
						// A record sum with no engine value, or one that differs after rounding,
						// counts as a mismatch.
						if(!this.compareValue(newValue, oldValue, isNeedLog, precision)) {
							verify = true;
						}
					} else {
						verify = true;
					}
				}
				
				
				if(verify) {
					// 更新数据
					if(hasUpdate) {
						values[0] = newValue;
						save.addValues(values);
						
						// Every key seen in the engine is removed whatever the outcome, so the
						// leftover loop below handles only cells the engine lacks.
						members.remove(oldKey);
					} else {
						this.addToDetail(dimNumbers, values, 
								ConvertUtils.toDecimal(values[0]), newValue, detail, cacheHelper);
						members.remove(oldKey);
					}
				} else {
					members.remove(oldKey);
				}
			}
			
			if(!members.isEmpty()) {
				for(Map.Entry<MembersKey, BigDecimal> member : members.entrySet()) {
					MembersKey oldKey = member.getKey();
					BigDecimal oldValue = member.getValue();
					
					if(hasUpdate) {
						if(metas == null) {
							metas = new String[dimensions.size()];
						}
						
						// Drops the amount at index 0 to get the member numbers alone for the save
						// call.
						System.arraycopy(oldKey.getKeys(), 1, metas, 0, metas.length);
						save.add(metas, oldValue);
					} else {
						if(values == null) {
							values = new Object[oldKey.getKeys().length];
						}
						
						// Reuses one array for all leftovers and puts the record sum at index 0
						// for the detail row.
						System.arraycopy(oldKey.getKeys(), 0, values, 0, values.length);
						values[0] = oldValue;
						
						this.addToDetail(dimNumbers, values,
								null, oldValue, detail, cacheHelper);
					}
				}
			}
		} finally {
			if(reader != null) {
				reader.close();
			}
			
			if(save != null) {
				save.close();
			}
		}
		if(hasUpdate) {
			this.getView().showMessage(
					ResManager.loadKDString("实际数已更新。", "ControlOperLogPlugin_12", "epm-eb-formplugin"));
		} else {
			this.showMsg(detail);
		}
	}

	/**
	 * Two nulls match and one null never matches. With a precision of 0 or more, both sides are
	 * rounded HALF_UP first. For example, at precision 2, 10.004 and 10.001 both become 10.00 and
	 * match, while 10.005 becomes 10.01 and differs. compareTo ignores scale, so 1.0 equals 1.00.
	 */
	private boolean compareValue(BigDecimal newValue, BigDecimal oldValue, boolean isNeedLog, Integer precision) {
		if(newValue == null && oldValue == null){
			return true;
		}
		if(oldValue == null || newValue == null) {
			return false;
		}
		if(precision != null && precision.intValue() >= 0) {
			try {
				newValue = newValue.setScale(precision.intValue(), RoundingMode.HALF_UP);
				oldValue = oldValue.setScale(precision.intValue(), RoundingMode.HALF_UP);
				
			} catch (Throwable e) {
				if (isNeedLog) {
					log.info("compareValue-error{}", e);
				}
			}
		}
		return newValue.compareTo(oldValue) == 0;
	}

	/**
	 * Returns the balance-check precision configured for the model only when the precision
	 * checkbox is ticked. It returns null when the box is clear, the id is empty or no setting
	 * comes back.
	 */
	private Integer getPrecision(Long modelId) {
		if (IDUtils.isNull(modelId)) {
			return null;
		}
		if (Boolean.TRUE.equals(this.getModel().getValue("checkboxprecision"))) {
			// 需要按精度检查数据
			Set<Long> modelIds = new HashSet<>(1);
			modelIds.add(modelId);

			Map<Long, Integer> checkPrecisionMap = ControlParamsSettingUtil.getBalanceCheckPrecisionByModelSet(modelIds);

			if (checkPrecisionMap != null) {
				return checkPrecisionMap.get(modelId);
			}
		}
		return null;
	}

	/**
	 * Lays out the detail columns in this order: Entity, Account, user-defined dimensions in the
	 * given order, Currency, then Year and Period or BudgetPeriod when the model has no Period
	 * dimension, and finally AuditTrail. Four amount columns follow, in two groups: engine
	 * occupation and execution, then record occupation and execution. Every fixed dimension column
	 * must exist in the model, because its name is read from it.
	 */
	private Map<String, Integer> buildColumn(
			@NotNull CommonShowDetailEntry entry,
			@NotNull IModelCacheHelper cacheHelper,
			@NotNull String[] dimNumbers) {
		Map<String, Integer> columnIndexs = new HashMap<>(16);
		List<String> userDef = new ArrayList<>(10);
		Dimension dim = null;
		for (String dimNumber : dimNumbers) {
			dim = cacheHelper.getDimension(dimNumber);
			if (dim == null) {
				// 防守处理
				log.info("buildColumn-dim-null:" + dimNumber);
			} else {
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
					userDef.add(dimNumber);
				}
			}
		}
		List<String> dimColumns = new ArrayList<>(10);
		dimColumns.add(SysDimensionEnum.Entity.getNumber());
		dimColumns.add(SysDimensionEnum.Account.getNumber());
		dimColumns.addAll(userDef);
		dimColumns.add(SysDimensionEnum.Currency.getNumber());
		if(cacheHelper.getDimension(SysDimensionEnum.Period.getNumber()) == null) {
			dimColumns.add(SysDimensionEnum.BudgetPeriod.getNumber());
		} else {
			dimColumns.add(SysDimensionEnum.Year.getNumber());
			dimColumns.add(SysDimensionEnum.Period.getNumber());
		}
		dimColumns.add(SysDimensionEnum.AuditTrail.getNumber());
		

		for (int i = 0; i < dimColumns.size(); i++) {
			columnIndexs.put(dimColumns.get(i), i);
			entry.addColumn(dimColumns.get(i), cacheHelper.getDimension(dimColumns.get(i)).getName());
		}

		CommonShowDetailEntry.Column col = entry.addColumn("ActualOcc", ResManager.loadKDString("占用数", "ControlOperLogPlugin_27", "epm-eb-formplugin"));
		col.setGroupKey("Actual");
		col.setGroupAlias( ResManager.loadKDString("实际数", "ControlOperLogPlugin_29", "epm-eb-formplugin"));
		col = entry.addColumn("ActualExe", ResManager.loadKDString("执行数", "ControlOperLogPlugin_28", "epm-eb-formplugin"));
		col.setGroupKey("Actual");
		col.setGroupAlias( ResManager.loadKDString("实际数", "ControlOperLogPlugin_29", "epm-eb-formplugin"));

		col = entry.addColumn("CtrlRecordOcc", ResManager.loadKDString("占用数", "ControlOperLogPlugin_27", "epm-eb-formplugin"));
		col.setGroupKey("CtrlRecord");
		col.setGroupAlias( ResManager.loadKDString("控制记录", "ControlOperLogPlugin_30", "epm-eb-formplugin"));
		col = entry.addColumn("CtrlRecordExe", ResManager.loadKDString("执行数", "ControlOperLogPlugin_28", "epm-eb-formplugin"));
		col.setGroupKey("CtrlRecord");
		col.setGroupAlias( ResManager.loadKDString("控制记录", "ControlOperLogPlugin_30", "epm-eb-formplugin"));
		return columnIndexs;
	}

	/**
	 * Appends one mismatch row. values[0] is an amount and values[i+1] is the member number of
	 * dimNumbers[i]. The ChangeType member chooses between the occupation and execution columns
	 * and is not shown itself. Other members are labelled "number name".
	 */
	private void addToDetail(String[] dimNumbers, Object[] values, BigDecimal shrekValue,
			BigDecimal recordValue, @NotNull CommonShowDetail detail, @NotNull IModelCacheHelper cacheHelper) {
		if (dimNumbers == null || dimNumbers.length == 0 || values == null) {
			return;
		}
		if (detail.getEntryMap().isEmpty()) {
			return;
		}
		CommonShowDetailEntry entry = detail.getEntryMap().values().iterator().next();
		boolean isocc = true;

		Object[] rowDatas = new Object[entry.getColumns().size()];
		for (int i = 0; i < dimNumbers.length; i++) {
			String dimNumber = dimNumbers[i];
			if (values.length > i && values[i + 1] != null) {
				String memberNumber = String.valueOf(values[i + 1]);
				if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
					isocc = "Occupation".equals(memberNumber);
				} else if (!entry.getColumnIndex().containsKey(dimNumber)) {
					// 防守处理
					log.info("addToDetail-colIndex-null:" + dimNumber);
				} else {
					Dimension dimension = cacheHelper.getDimension(dimNumber);
					Member member = dimension.getStructOfMember(memberNumber);
					if (member != null) {
						memberNumber = memberNumber + " " + member.getName();
					}
					rowDatas[entry.getColumnIndex().get(dimNumber)] = memberNumber;
				}
			} else {
				// 防守处理
				log.info("addToDetail-value-null:" + (i + 1));
			}
		}
		// The amount slots count back from the end of the column index, which assumes the four
		// amount columns come last. For example, with 12 indexed columns, an occupation row writes
		// the engine value to 8 and the record value to 10, and an execution row writes to 9 and
		// 11.
		int skip = isocc ? 0 : 1;
		rowDatas[entry.getColumnIndex().size() - 4 + skip] = shrekValue;
		rowDatas[entry.getColumnIndex().size() - 4 + 2 + skip] = recordValue;
		entry.getDatas().add(rowDatas);
	}
	
	/**
	 * An empty detail only shows a message that no mismatch was found. Otherwise the detail opens
	 * in a modal common list form.
	 */
	protected void showMsg(@NotNull CommonShowDetail detail) {
		if (detail.isEmpty()) {
			this.getView().showConfirm(
					ResManager.loadKDString("未检查到实际数与控制记录有不匹配的记录。", "ControlOperLogPlugin_11", "epm-eb-formplugin"), null);
		} else {
			Map<String, Object> params = new HashMap<>(16);
			params.put("detaildata", detail);
			params.put("detailtitle", ResManager.loadKDString("实际数检查不匹配记录", "ControlOperLogPlugin_31", "epm-eb-formplugin"));
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("eb_bgcommonshowlist");
			parameter.setCustomParams(params);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		}
	}
	
	/**
	 * The business-model version of the check. Record keys are grouped by the dataset of their
	 * Account member, and each dataset is read with its own dimension set. KDCell.transMetas
	 * reorders engine rows into control-dimension order for matching and reorders leftover keys
	 * back for saving. Rows it cannot convert are only counted and logged.
	 */
	protected void queryAndUpdateDataByBgMd(BizModel model, DynamicObject busModel,
			IModelCacheHelper cacheHelper, List<Dimension> ctrlDims,
			Map<MembersKey, BigDecimal> memberKeys, Map<String, Set<String>> memberMap, boolean hasUpdate,
			@NotNull LogStats stats, @NotNull CommonShowDetail detail, @NotNull String[] dimNumbers) {
		
		if(model == null || busModel == null
				|| cacheHelper == null
				|| ctrlDims == null
				|| memberKeys == null || memberKeys.isEmpty()) {
						
			this.showMsg(detail);
			return;
		}
		
		stats.addInfo("begin--update--actual.");
		stats.addInfo("update-data-size=" + memberKeys.size());
		Map<Long/*datasetId*/, Set<String>> dsAccounts = Maps.newLinkedHashMap();
		Map<Long/*datasetId*/, Map<MembersKey, BigDecimal>> dsMemberKeys = Maps.newLinkedHashMap();
		
		Dimension account = null;
		int accountIndex = 0;
		for(int i = 0,in= ctrlDims.size(); i < in; i++) {
			Dimension dimension = ctrlDims.get(i);
			if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
				account = dimension;
				accountIndex = i + 1;
				
				break;
			}
		}
		
		// Keys can only be split by dataset through the Account dimension. Without an Account
		// control dimension, the method returns without any message.
		if(account == null) {
			return;
		}
		
		final Integer precision = getPrecision(model.getId());
		final boolean isNeedLog = BgControlLogUtils.isNeedLog();
		
		// 1. 构建数据查询的账户
		for(Map.Entry<MembersKey, BigDecimal> _memberKey : memberKeys.entrySet()) {
			// accountIndex is one past the list position because keys hold the amount at index 0.
			String memberNum = (String)_memberKey.getKey().getKeys()[accountIndex];
			
			if(memberNum != null) {
				Member member = account.getMember(0L, memberNum);
				if(member != null) {
					Set<String> accounts = dsAccounts.computeIfAbsent(
							member.getDatasetId(), f->Sets.newLinkedHashSet());
					accounts.add(memberNum);
					
					Map<MembersKey, BigDecimal> dsMembers
							= dsMemberKeys.computeIfAbsent(member.getDatasetId(), f -> Maps.newLinkedHashMap());
					dsMembers.put(_memberKey.getKey(), _memberKey.getValue());
				}
			}
		}
		
		// 2. 更新相应的数据
		Set<MembersKey> valueSets = Sets.newLinkedHashSet();
		
		List<Object[]>  transErrors = Lists.newLinkedList();
		int transErrorSize = 0;
		Map<String, Dimension> dimensionMap = cacheHelper.getDimensionMap();
		// The member cache is shared across all datasets and both conversion directions, so
		// repeated member lookups are done once.
		Map<String, String> memberCache = Maps.newHashMapWithExpectedSize(dimensionMap.size());
		
		ShrekOlapReader reader = null;
		
		String[] _ctrlDims = new String[ctrlDims.size()];
		for(int i = 0,in= ctrlDims.size(); i < in; i++) {
			_ctrlDims[i] = ctrlDims.get(i).getNumber();
		}
		
		for(Map.Entry<Long, Map<MembersKey, BigDecimal>> _memberKeys : dsMemberKeys.entrySet()) {
			Long datasetId = _memberKeys.getKey();
			Map<MembersKey, BigDecimal> dsMembers = _memberKeys.getValue();
			Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
			
			String[] dataDims = cacheHelper.getDimensionNums(datasetId);
			
			SelectCommandInfo query = new SelectCommandInfo();
			query.addDims(dataDims);
			query.addMeasures(new String[] { "FMONEY" });
			
			List<Dimension> datasetDims = cacheHelper.getDimensionList(datasetId);
			
			
			for(Dimension _dimension : datasetDims) {
				Set<String> memberSet = memberMap.get(_dimension.getNumber());
				// Account is limited to the accounts of this dataset's keys. Another dimension
				// uses the selected members when there are any. Otherwise it is pinned to its none
				// member, which is how a dataset dimension outside the control set gets read.
				if(SysDimensionEnum.Account.getNumber().equals(_dimension.getNumber())) {
					query.addFilter(_dimension.getNumber(), dsAccounts.get(datasetId).toArray(new String[0]));
				} else {
					if(memberSet != null && !memberSet.isEmpty()) {
						query.addFilter(_dimension.getNumber(), memberSet.toArray(new String[0]));
					} else {
						query.addFilter(_dimension.getNumber(), new String[] { _dimension.getNoneNumber() });
					}
				}
			}
			
			log.info("update-Actual-command" + query.toString());
			Model _model = cacheHelper.getModelobj();
			valueSets.clear();
			
			try {
				reader = ShrekOlapServiceHelper
						.queryReaderByExcludeDynamicCalc(_model, dataset, query, stats);

				while (reader.hasNext()) {
					Object[] values = reader.next();

					if (values == null) {
						continue;
					}

					Object[] _tmpMetas = KDCell.transMetas(values, _ctrlDims, dataDims, dimensionMap, memberCache);
					if (_tmpMetas == null) {
						transErrors.add(values);
						transErrorSize++;
						
						continue;
					}

					MembersKey oldKey = new MembersKey(_tmpMetas);
					// remove both finds the expected sum and marks the key as seen. What stays in
					// dsMembers after reading has no engine cell.
					BigDecimal newValue = dsMembers.remove(oldKey);

					// 不需要更新数据
					if (newValue == null || this.compareValue(newValue, ConvertUtils.toDecimal(values[0]), isNeedLog, precision)) {
						continue;
					}
					// 更新数据: 根据数据集检查并更新数据
					if (hasUpdate) {
						// The row keeps the engine's dataset order, with the record sum replacing
						// the value at index 0, ready for the dataset saver.
						values[0] = newValue;
						valueSets.add(new MembersKey(values));
					} else {
						this.addToDetail(dimNumbers, oldKey.getKeys(), ConvertUtils.toDecimal(values[0]),
								newValue, detail, cacheHelper);
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			}
			
			// 引擎中未查询到的数据，需要以最新的往里面刷数
			if (!dsMembers.isEmpty()) {
				if (hasUpdate) {
					for (Map.Entry<MembersKey, BigDecimal> value : dsMembers.entrySet()) {
						// Converts in the reverse direction of the reading loop, from control
						// order back to dataset order.
						Object[] _tmpMetas = KDCell.transMetas(value.getKey().getKeys(), dataDims, _ctrlDims,
								dimensionMap, memberCache);
						
						if (_tmpMetas == null) {
							transErrors.add(value.getKey().getKeys());
							transErrorSize++;
						} else {
							MembersKey oldKey = new MembersKey(_tmpMetas);
							// Index 0 is set to the record sum before the key is queued for
							// saving.
							oldKey.getKeys()[0] = value.getValue();
							
							valueSets.add(oldKey);
						}
					}
				} else {
					for(MembersKey value : dsMembers.keySet()) {
						this.addToDetail(dimNumbers, value.getKeys(), null,
								ConvertUtils.toDecimal(value.getKeys()[0]), detail, cacheHelper);
					}
				}
			}
			
			if(!valueSets.isEmpty()) {
				stats.addInfo("execute-update-actual.");
				stats.addInfo("update-dataset-" + dataset.getNumber());
				stats.addInfo("update-data-size-" + valueSets.size());
				
				// Each dataset gets its own saver, closed by try-with-resources once its values
				// are added.
				try(IShrekSave save = ShrekOlapServiceHelper.saveData(_model, dataset, dataDims,
						ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
					
					for(MembersKey _value : valueSets) {
						save.addValues(_value.getKeys());
					}
					
				} finally {
					stats.add("end-execute-update-actual.");
				}
				
			}
			
		}
		
		// In update mode no message is shown here. checkActual and updateActual show their own
		// completion tip.
		if(!hasUpdate) {
			this.showMsg(detail);
		}
		// 转换数据错误
		if(transErrorSize > 0) {
			StringBuilder trans = new StringBuilder();
			trans.append("transError-");
			for(Object[] _tranMeta : transErrors) {
				if(_tranMeta == null) {
					continue;
				}
				
				trans.append(StringUtils.join(_tranMeta, ',')).append(';');
			}
			log.info(trans.toString());
			
			stats.addInfo("transErrorSize=" + transErrorSize);
		}
		
		stats.addInfo("end--update--actual.");
		
	}
	
	/**
	 * Releases or closes budget by bill id, without looking up bill numbers. The text holds
	 * comma-separated "billId.entryId" tokens, and at least one token must contain a dot. Any
	 * failure is rethrown as a KDBizException, so tokens after a failing one are not handled.
	 */
	private void releaseEntry()	{
		String entityNumber= (String) this.getModel().getValue("combill");
		if (entityNumber==null) {
			return;
		}
		CodeEdit codeEdit= (CodeEdit) this.getControl("txtbills");
		String text = codeEdit.getText();
		if (StringUtils.isEmpty(text)||!text.contains("."))
		{
			this.getView().showTipNotification(
					ResManager.loadKDString("请按“单据id.分录id”格式要求填写，多条以“,”分隔。如：10000.1001,10000.1002",
							"ControlOperLogPlugin_32", "epm-eb-formplugin"));
			return ;
		}
		try{
			String[] bills = text.split(",");
			for (String bill : bills){
				String[] id=bill.split("\\.");
				releaseBdt(entityNumber, id);
				// The closed tip is raised once per token, inside the loop.
				this.getView().showTipNotification(
						ResManager.loadKDString("单据已关闭。",
								"ControlOperLogPlugin_14", "epm-eb-formplugin"));
			}
		}catch (Exception e){
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * A token with no entry part closes the whole bill; a bill id with an entry id releases only
	 * that entry. For example, "10000.1001,20000" releases entry 1001 of bill 10000 and closes
	 * bill 20000. Either way a releaseEntry log row is written, with the entity number in the
	 * bill-number column.
	 */
	private void releaseBdt(String entityNumber,String[] id){
		// 没有分录id时关闭整张单据
		if (id.length < 2 || id[1]==null)
			DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "closeBudget", new Object[]{entityNumber,id[0],"userClose"});
		else
			DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "releaseBudget", new Object[]{entityNumber, id[0],id[1]});

		Object[] sqlParams = new Object[]{DBServiceHelper.genGlobalLongId(), entityNumber, id[0], entityNumber, new Date(), "releaseEntry"};
		this.dbExecute(BgBaseConstant.epm, sql, sqlParams);
	}
}
