/*
 * Drives the collect-audit view of a budget apply bill. It builds on the multi-column tree bill
 * plugin and implements the audit-bill, row-select and row-click interfaces. Bill data is loaded
 * through the central-approval show info, and after each load or child-row expansion the plugin
 * locks rows and cells and marks adjusted columns. Saving is gated by the base checks, then a
 * mutex-lock check, then a main-bill check. Any "rejectrow" operation validates the selected rows
 * of the current tab against reject logs, the member hierarchy and subtotal flags. When they pass,
 * the detail rows behind them go into the page cache and a modal reject-user form opens.
 * Attachments are refreshed on every selection change and are saved against the central-approval
 * bill id.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillEntityNodeData;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.ControlDimMembInfo;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applybill.RowDataStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveMutex;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.MutexLockInfo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgCollectAuditBillPlugin extends BgApplyBillMultColTreePlugin implements SelectRowsEventListener, IApAuditBill, RowClickEventListener {

	@Override
	public Long getBillId() {
		// The id used for attachments is the central-approval bill id returned by getCenBillId,
		// not an id read from this form's own model.
		return getCenBillId();
	}

	@Override
	public void initialize() {
		super.initialize();
		// Every entry grid named in the template configuration gets this plugin as its select-rows
		// listener, so selectRowsChange fires on every tab. It runs after super.initialize so the
		// base controls are set up first.
		for (String entryKey : getEntryInfoFromFormParam().getEntryTemplateConfig().keySet()) {
			EntryGrid entryGrid = this.getControl(entryKey);
			entryGrid.addSelectRowsListener(this);
		}
	}

	@Override
	public void saveAttachment() {
		AttachmentPanel attachmentPanel = getAttachmentPanel();
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		Long billId = getBillId();
		Map<String, Object> saveMap = new HashMap<>(4);
		saveMap.put("attachmentpanelap", attachmentData);
		// Attachments are stored against entity "eb_centralappbill", keyed by the central bill id,
		// with the panel data under "attachmentpanelap" for the BGMD application.
		AttachmentServiceHelper.saveTempAttachments("eb_centralappbill", billId, ApplicationTypeEnum.BGMD.getAppnum(), saveMap);
	}

	@Override
	protected void getDataForSelectRows(String entityKey, int[] selectRows, int valLength, List<BaseColumn> main_columns, EntryTemplateConfig entryTemplateConfig, Set<String> currencyColumnKeys, BigDecimal unitData, List<Object[]> result) {
		// Builds one Object[] per selected grid row and appends it to result. Slots 0 to 3 hold
		// the row id, bill type, bill number and edit type. Main column i goes to slot fixLen + i,
		// where fixLen is the length of fixEntityTableKey.
		ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(entityKey, null).getCurrentNodeData();
		DetailMembBillData detailMembBillData = getSourceData(entityKey);
		Map<String, RowDataStatus> detailRowStatus = detailMembBillData.getDetailRowStatus();
		String billNumber = this.getBillNumber();

		int fixLen = ApplyBillConstant.fixEntityTableKey.length;
		for (int rowIndex : selectRows) {
			DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
			Long rowId = rowObj.getLong("id");
			// Grid row ids map to a row index in the cached node data. Dimension member ids are
			// read from that cache rather than from the grid row.
			int rowIndexForCacheData = entityData.getRowIndexByRowId(rowId);
			Object[] rowVal = new Object[valLength];
			rowVal[0] = rowId;
			rowVal[1] = getBillType();
			rowVal[2] = billNumber;
			rowVal[3] = EntityRowDataType.EDIT_DETAIL.getNumber();//默认可编辑
			List<Long> dimKeyList = new ArrayList<>(10);
			for (int i = 0, len = main_columns.size(); i < len; i++) {
				BaseColumn column = main_columns.get(i);
				String columnKey = column.getKey();
				// For dimension columns the member id is stored in the row and also appended to
				// dimKeyList in main_columns order. The comma-joined list becomes the key into
				// detailRowStatus, for example members 101 and 205 give "101,205".
				if (entryTemplateConfig.getDimKeysList().contains(columnKey)) {
					Long memberId = entityData.getCellBaseData(rowIndexForCacheData, columnKey).getId();
					rowVal[i + fixLen] = memberId;
					dimKeyList.add(memberId);
				} else {
					Object o = rowObj.get(columnKey);
					if (column.getFieldtype() == FieldTypeEnum.BaseDataField) {
						//获取基础数据id，来保证数据类型一致
						if (o == null) {
							// An empty base-data cell is stored as 0L, so the slot still holds a
							// Long like the primary keys of filled cells.
							rowVal[i + fixLen] = 0L;
						} else {
							rowVal[i + fixLen] = ((DynamicObject) o).getPkValue();
						}
					} else {
						rowVal[i + fixLen] = o;
					}
				}
			}
			String dimKey = StringUtils.join(dimKeyList, ",");
			RowDataStatus rowDataStatus = detailRowStatus.get(dimKey);
			// Slot 3 starts as EDIT_DETAIL and is switched to EDIT_NOTDETAIL when the dimension
			// key has no status or its status is not a detail one.
			if(rowDataStatus == null || !rowDataStatus.isDetail())//判断是否存在明细数据，没存在的话加锁
				rowVal[3] = EntityRowDataType.EDIT_NOTDETAIL.getNumber();
			result.add(rowVal);
		}
	}

	@Override
	protected void doCheckBeforeSave(BillVerifyResult verifyResult){
		// Order matters here. checkMutexLock only looks up the lock while verifyResult is still
		// successful, so a failure in the base checks skips it.
		super.doCheckBeforeSave(verifyResult);
		checkMutexLock(verifyResult);
		checkMainBillSave(verifyResult);
	}

	/**
	 * 检查互斥锁
	 * @param verifyResult
	 */
	private void checkMutexLock(BillVerifyResult verifyResult) {
		if(verifyResult.isSuccess()) {
			// The "mutexInfo" custom parameter holds a MutexLockInfo as JSON. When it is empty or
			// absent, no lock check is done and the save goes on.
			String mutexInfoStr = (String) getView().getFormShowParameter().getCustomParam("mutexInfo");
			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(mutexInfoStr)) {
				MutexLockInfo mutexLockInfo = (MutexLockInfo) SerializationUtils.fromJsonString(mutexInfoStr, MutexLockInfo.class);
				ApproveMutex approveMutexes = ApproveBillUtil.getInstance().getApproveMutexes(mutexLockInfo.getBillNo(), mutexLockInfo.getCurNode(), mutexLockInfo.getUserId(), mutexLockInfo.getUniqueKey());
				// No mutex record for this bill number, node, user and unique key fails the save
				// with a message telling the user to reopen the page.
				if (approveMutexes == null) {
					verifyResult.addResutInfo(ResManager.loadKDString("当前页面已失效，请重新进入。", "", "", new Object[0]));
					verifyResult.setSuccess(false);
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		// Any operation key starting with "rejectrow" runs the reject flow after the base
		// handling. This method does not set args to cancel the operation.
		if (opKey.startsWith("rejectrow")) { // 驳回
			rejectSelectedRows();
		}
	}

	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		// After the base selection handling, the attachment panel is reloaded to follow the newly
		// selected rows.
		super.selectRowsChange(evt);
		//刷新附件
		setAttachments();
	}

	@Override
	protected Long getOwnerBillId(){

		// Returns 0L when there is no view, no parent view or no parent model. Otherwise it
		// returns the parent model's "id" value as a Long.
		IFormView view = getView();
		if(view==null){
			return 0L;
		}
		if(view.getParentView()==null){
			return 0L;
		}
		if(view.getParentView().getModel()==null){
			return 0L;
		}

		return IDUtils.toLong(view.getParentView().getModel().getValue("id"));
	}

	@Override
	protected  List<Long> getOtherBillIds(){
		List<Long> relationIds = new ArrayList<>(16);
		// Collects the bill numbers of the detail rows behind the current selection. It then adds
		// the ids of the apply bills with those numbers, followed by the ids of the central apply
		// bills. The list is empty when no numbers are found, and duplicates are not removed.
		Set<String> numbers = getSelectedRowBillNumbers();
		if(CollectionUtils.isEmpty(numbers)){
			return relationIds;
		}
		Map<Object, DynamicObject> dynamicObjectMap = queryApplyBill(numbers);
		Map<Object, DynamicObject> dynamicObjectMap1 = queryCenApplyBill(numbers);
		for(Map.Entry<Object,DynamicObject> entry:dynamicObjectMap.entrySet()){
			relationIds.add(IDUtils.toLong(entry.getKey().toString()));
		}
		for(Map.Entry<Object,DynamicObject> entry:dynamicObjectMap1.entrySet()){
			relationIds.add(IDUtils.toLong(entry.getKey().toString()));
		}
		return relationIds;
	}

	/**
	 * 驳回选中的行
	 */
	private void rejectSelectedRows(){
		// The tab key is turned into the grid key by replacing "tabentryentity" with
		// "entryentity", for example "tabentryentity1" becomes "entryentity1".
		Tab tab = (kd.bos.form.container.Tab)(this.getControl("tabap"));
		String currentTab = tab.getCurrentTab();
		//驳回的是哪个页签
		String entityName = currentTab.replaceAll("tabentryentity", "entryentity");
		EntryGrid entryGrid = this.getView().getControl(entityName);
		int[] selectRows = entryGrid.getSelectRows();

		// With no selected rows, the user gets a tip and nothing is rejected or cached.
		if(selectRows==null || selectRows.length==0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择驳回记录。","BgApplyBillPlugin_40",
					"epm-eb-formplugin",new Object[0]));
			return;
		}

		//找到entityName的模版，找到模版中每列。
		EntryTemplateConfig tempConfig = getTempConfig(entityName);
		//返回所有的日志数据
		List<RejectLog> allLog = RejectBillService.getInstance().listRejectLogBySpnumber(this.getBillNumber(),
				Long.valueOf(tempConfig.getTemplateID()));

		//筛选出驳回的日志数据
		List<RejectLog> rejectLogs = allLog.stream().
				filter(e -> RejectStatusEnum.reject.getCode().equals(e.getRejectStatus()))
				.collect(Collectors.toList());

		//遍历驳回的日志数据，反序列结果json为List<List<Object>>对象
		List<List<Object>> rejectLogArrayList = rejectLogs.stream()
				.map(e -> (List<Object>)SerializationUtils.fromJsonString(e.getDataJson(),List.class)).collect(Collectors.toList());
		//找到分单页签的所有行
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
		// Before this line, allLog is narrowed to logs whose status code is reject. Each log's
		// dataJson is parsed into a list whose Map elements, keyed by column key, are read further
		// down.
		List<BaseColumn> entryColumns = tempConfig.getEntryColumns();
		// Only columns with a base entity id count as dimension columns. Just these are compared
		// in the parent/child selection check.
		List<BaseColumn> dimCols = entryColumns.stream()
				.filter(t->kd.bos.dataentity.utils.StringUtils.isNotEmpty(t.getBaseEntityId()))
				.collect(Collectors.toList());
		IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
		// Maps each dimension number to the view used for this dataset; every member lookup below
		// goes through it.
		Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
		// Collects 1-based row numbers whose dimension combination covers the members found in the
		// reject logs.
		List<String> hasRejectChildRowIndex = new ArrayList<>(16);
		// 筛选出驳回状态对应的列
		BaseColumn baseColumn = entryColumns.stream().filter(t -> t.getKey().startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst().orElse(null);
		// 去除文本列
		List<BaseColumn> baseColumns = entryColumns.stream().filter(t -> !t.getKey().endsWith("_text") && !t.isIgnoreDB()).collect(Collectors.toList());
		// 选中已驳回的行号
		List<String> hasRejectRowIndex = new ArrayList<>(16);
		// 选中未保存的行号
		List<String> notSaveRowIndex = new ArrayList<>(16);
		// 选中不完整的行号
		List<String> inCompleteRowIndex = new ArrayList<>(16);
		// 选中的有小计的行
		List<String> hasSubtotalRowIndex = new ArrayList<>(16);
		// Row numbers shown to the user are 1-based strings, for example grid index 0 is reported
		// as "1".
		for (int selectRow : selectRows) {
			String rowIndexStr = (selectRow + 1) + "";
			// 判断驳回状态
			DynamicObject entryRowEntity = (DynamicObject) entryEntity.get(selectRow);
			if (entryRowEntity != null) {
				long id = entryRowEntity.getLong("id");
				// 是否未保存
				if (IDUtils.isEmptyLong(id)) {
					// A row whose id is empty has never been saved and cannot be rejected.
					notSaveRowIndex.add(rowIndexStr);
				}
				// The subtotal flag is read from the column named by the template's subtotal key;
				// subtotal rows are refused further down.
				boolean subtotalstatus = entryRowEntity.getBoolean(tempConfig.getSubtotalKey());
				if (subtotalstatus) {
					hasSubtotalRowIndex.add(rowIndexStr);
				}
				// 是否驳回
				if (baseColumn != null) {
					String rejectStatus = entryRowEntity.getString(baseColumn.getKey());
					// The grid cell holds the status description text, so it is compared with the
					// reject enum's description. The logs above were compared by code instead.
					if (kd.bos.dataentity.utils.StringUtils.equals(rejectStatus, RejectStatusEnum.reject.getDesc())) {
						hasRejectRowIndex.add(rowIndexStr);
					}
				}
				// 不能上下级同时选择
				for (int row : selectRows) {
					// Each selected row is compared with every other selected row. For each
					// dimension column where both rows hold a member, all descendants of this
					// row's member are gathered. If the other row's member is among them, the
					// other row's number is reported and the method returns at once, before any
					// later check.
					if (selectRow != row) {
						DynamicObject dynamicObject = (DynamicObject) entryEntity.get(row);
						for (BaseColumn dimCol : dimCols) {
							String key = dimCol.getKey();
							DynamicObject selectDimColMemberObj = dynamicObject.getDynamicObject(key);
							DynamicObject memberObj = entryRowEntity.getDynamicObject(key);
							if (selectDimColMemberObj == null || memberObj == null) {
								continue;
							}
							long selectDimColMemberId = selectDimColMemberObj.getLong("id");
							long memberId = memberObj.getLong("id");
							DynamicObject dimension = memberObj.getDynamicObject("dimension");
							String number = dimension.getString("number");
							// The member is looked up by its dimension number, the dataset view
							// for that dimension and its id.
							Member member = modelCacheHelper.getMember(number, dimViewMap.get(number), memberId);
							List<Long> childIds = new ArrayList<>(16);
							getAllMemberChildren(member, childIds);
							if (childIds.contains(selectDimColMemberId)) {
								this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据不允许与其上级数据同时驳回。",
										"BgCollectAuditBillPlugin_0", "epm-eb-formplugin",row + 1));
								return;
							}
						}
					}
				}
				/* 下级数据已驳回，上级将不能再进行驳回
				 * 封装驳回数据的适配数据，然后再进行比较
				 */
				// 找到当前行的所有维度，以及维度，查询出所有子级。
				// 这些数据如果在rejectLogs中存在的话，证明该行有驳回子级
				Set<Long> rejectDimCombinationAll = new HashSet<>(16);
				// Builds the set of member ids this row covers: for each dimension column, the
				// row's member plus every member returned for it with RangeEnum.ALL. A missing
				// member marks the row incomplete and stops collecting for that row.
				for (BaseColumn column : baseColumns) {
					String baseEntityId = column.getBaseEntityId();
					String key = column.getKey();
					if (kd.bos.dataentity.utils.StringUtils.isEmpty(baseEntityId)) {
						continue;
					}
					DynamicObject dimMemberObj = entryRowEntity.getDynamicObject(key);
					if(dimMemberObj==null){
						inCompleteRowIndex.add(rowIndexStr);
						break;
					}
					rejectDimCombinationAll.add(dimMemberObj.getLong("id"));

					String dimNum = dimMemberObj.getString("dimension.number");
					String memberNum = dimMemberObj.getString("number");
					List<Member> members = modelCacheHelper.getMember(dimNum, dimViewMap.get(dimNum), memberNum, RangeEnum.ALL.getIndex());
					rejectDimCombinationAll.addAll(members.stream().map(BaseCache::getId).collect(Collectors.toSet()));
				}
				// flag starts true and is set false up front only when there are no reject logs.
				boolean flag = true;
				if(CollectionUtils.isEmpty(rejectLogArrayList)){
					flag = false;
				}
				// For each Map in each log, only the first dimension column whose value is a Long
				// is checked. If that member id is outside the row's set, flag turns false and
				// stays false for all later logs. For example, with the set {10, 11, 12}, logs
				// holding 11 keep the flag true, while any log holding 99 clears it.
				for (List<Object> objects : rejectLogArrayList) {
					for (Object object : objects) {
						if (!(object instanceof Map)) {
							continue;
						}
						for (BaseColumn column : baseColumns) {
							String baseEntityId = column.getBaseEntityId();
							String key = column.getKey();
							if (kd.bos.dataentity.utils.StringUtils.isEmpty(baseEntityId)) {
								continue;
							}
							Map<String,Object> map = (Map<String, Object>) object;
							Object o = map.get(key);
							if (!(o instanceof Long)) {
								continue;
							}
							// 驳回日志数据对应的成员id
							Long memberId = IDUtils.toLong(o);
							if (!rejectDimCombinationAll.contains(memberId)) {
								flag = false;
							}
							break;
						}
						if (!flag) {
							break;
						}
					}
				}
				if (flag) {
					// The row is reported as having rejected lower-level data.
					hasRejectChildRowIndex.add(rowIndexStr);
				}
			} else {
				// A selected index with no row object is reported as unsaved.
				notSaveRowIndex.add(rowIndexStr);
			}
		}
		// The lists are checked in a fixed order: incomplete, unsaved, already rejected, rejected
		// lower levels, then subtotal. Only the first non-empty list is shown, and the flow stops
		// there.
		if (CollectionUtils.isNotEmpty(inCompleteRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据维度不完整，不能进行驳回。",
					"BgCollectAuditBillPlugin_4", "epm-eb-formplugin",
					String.join(",", inCompleteRowIndex)));
			return;
		}
		if (CollectionUtils.isNotEmpty(notSaveRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据未保存，不能进行驳回。",
					"BgCollectAuditBillPlugin_1", "epm-eb-formplugin",
					String.join(",", notSaveRowIndex)));
			return;
		}
		if (CollectionUtils.isNotEmpty(hasRejectRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据已驳回，无法重复驳回。",
					"BgCollectAuditBillPlugin_2", "epm-eb-formplugin",
					String.join(",", hasRejectRowIndex)));
			return;
		}
		if (CollectionUtils.isNotEmpty(hasRejectChildRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据存在已驳回的下级数据，不能进行驳回。",
					"BgCollectAuditBillPlugin_3", "epm-eb-formplugin",
					String.join(",", hasRejectChildRowIndex)));
			return;
		}
		if (CollectionUtils.isNotEmpty(hasSubtotalRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据是小计行，不能进行驳回。",
					"BgCollectAuditBillPlugin_5", "epm-eb-formplugin",
					String.join(",", hasSubtotalRowIndex)));
			return;
		}
		// Reached only when every check passes. The detail rows behind the selection are cached
		// first, and then the reject-user list is built for the modal form.
		cacheModifyRowIds(entityName, selectRows);

		System.currentTimeMillis();
		List<RejectUserDto> rejectUserList = getRejectUserList(entityName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_billrejectuserlist");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The reject-user list is passed as a Base64-serialized custom parameter "rejectUser". The
		// close callback uses the form id as its action id.
		formShowParameter.setCustomParam("rejectUser", SerializationUtils.serializeToBase64(rejectUserList));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_billrejectuserlist"));
		this.getView().showForm(formShowParameter);
	}

	private void cacheModifyRowIds(String entityName, int[] selectRows) {
		BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		EntryTemplateConfig tempConfig = entryTemplateConfig.get(entityName);
		// The map key is the position i in selectRows, not the grid row index. Each value holds
		// the detail rows behind that selected row. The map is stored Base64-encoded under
		// "modifyRowDataMap", replacing any earlier entry.
		Map<Integer, List<Object[]>> modifyDataMap = new HashMap<>(16);
		for(int i = 0; i < selectRows.length; i++) {
			int selectRow = selectRows[i];
			Map<String, String> colMemberMap = buildSingleColMemberNumberMap(tempConfig, entityName, selectRow);
			//找到对应的模版页签的detailbilldata
			DetailMembBillData detailMembBillData = getSourceData(entityName);
			//驳回只有一行
			Set<Integer> rejectRowDetailRowDataIndex = new HashSet<>(16);
			// The detail row indexes returned for the row's member numbers are put in a set first,
			// so each detail row is added at most once per selected row.
			rejectRowDetailRowDataIndex.addAll(ApplyBillAggHelper.getInstance().getRejectRowModifyRowDataIndex(colMemberMap, tempConfig.getDimKeysList(),
				tempConfig.getColumnIndex(), detailMembBillData));
			List<Object[]> allRowData = detailMembBillData.getAllRowData();
			List<Object[]> modifyRowDataList = modifyDataMap.computeIfAbsent(i, t -> new ArrayList<>(16));
			for(Integer index : rejectRowDetailRowDataIndex) {
				Object[] objects = allRowData.get(index);
				modifyRowDataList.add(objects);
			}
		}
		getPageCache().put("modifyRowDataMap", SerializationUtils.serializeToBase64(modifyDataMap));
	}

	/**
	 * Maps each selected grid index, as a Long, to its dimension column keys and member numbers. A
	 * null template gives an empty map. Rows with no entity are skipped, and columns without a
	 * member are left out.
	 */
	private Map<Long, Map<String, String>> buildColMemberNumberMap(EntryTemplateConfig tempConfig, String entityName, int[] selectRows) {
		Map<Long, Map<String, String>> result = new HashMap<>(16);
		if(tempConfig == null) return result;
		List<BaseColumn> mainColumns = tempConfig.getEntryColumns().stream().filter(ee -> kd.bos.dataentity.utils.StringUtils.isNotEmpty(ee.getKey()) &&
			!ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (int selectRow : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entityName, selectRow);
			if (entryRowEntity != null) {
				Map<String, String> map = result.computeIfAbsent((long)selectRow, t->new HashMap<>(16));
				for (BaseColumn mainColumn : mainColumns) {
					String baseEntityId = mainColumn.getBaseEntityId();
					if (kd.bos.dataentity.utils.StringUtils.isEmpty(baseEntityId)) {
						continue;
					}
					// 获取当前成员
					DynamicObject dynamicObject = entryRowEntity.getDynamicObject(mainColumn.getKey());
					if(dynamicObject == null) continue;
					String number = dynamicObject.getString("number");
					map.put(mainColumn.getKey(), number);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the multi-row version, there are no null checks here; every dimension column of the
	 * row is expected to hold a member.
	 */
	private Map<String, String> buildSingleColMemberNumberMap(EntryTemplateConfig tempConfig, String entityName, int selectRow) {
		Map<String, String> result = new HashMap<>(16);
		List<BaseColumn> mainColumns = tempConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entityName, selectRow);
		for (BaseColumn mainColumn : mainColumns) {
			String baseEntityId = mainColumn.getBaseEntityId();
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(baseEntityId)) {
				continue;
			}
			String number = entryRowEntity.getDynamicObject(mainColumn.getKey()).getString("number");
			result.put(mainColumn.getKey(), number);
		}
		return result;
	}

	private List<RejectUserDto> getRejectUserList(String entityName) {
		// 单据编码
		Object billNo = this.getView().getParentView().getModel().getValue("billno");
		// 获取驳回列表信息
		List<Map<String, String>> rejectDataList = getSelectedMemberScope(entityName);
		// 获取所有下级的驳回列表
		List<Map<String, String>> rejectDataAllLowLevelList = getSelectedAllLowerLeveList(rejectDataList, entityName);
		// The bill number is the parent view's "billno". The selected member scopes and their
		// lower-level expansions go to RejectBillService together with the model, dataset and
		// template, and the result is then filtered for this grid.
		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		// 根据驳回步骤设置，找到对应的审批岗
		List<RejectUserDto> rejectUserList = RejectBillService.getInstance()
			.getRejectUserList(billNo.toString(), rejectDataList, rejectDataAllLowLevelList, getModelId(), getDatasetId(entityName), entryTemplateConfig);
		rejectUserList = filterRejectUser(rejectUserList,entityName,entryTemplateConfig);
		return rejectUserList;
	}

	/**
	 * Each scope map links dimension numbers to member numbers. For each dimension not in the
	 * template's hidden-dimension map, every descendant of its member yields a new map with that
	 * descendant in place of the member and the other entries unchanged. For example, {Entity: E1,
	 * Account: A1} where E1 has children E11 and E12 gives {Entity: E11, Account: A1} and {Entity:
	 * E12, Account: A1}, plus one map per descendant of A1.
	 */
	private List<Map<String, String>> getSelectedAllLowerLeveList(List<Map<String,String>> rejectDataList, String entityName) {
		List<Map<String, String>> result = new ArrayList<>(16);
		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		Map<String, Long> hiddenDimMemMap = entryTemplateConfig.getHiddenDimMemMap();
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(entryTemplateConfig.getDatasetId());
		for (Map<String, String> map : rejectDataList) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String dimNumber = entry.getKey();
				String memberNumber = entry.getValue();
				if(hiddenDimMemMap.containsKey(dimNumber)) continue;
				Member member = modelCacheHelper.getMember(dimNumber, viewIds.get(dimNumber), memberNumber);
				List<Member> children = new ArrayList<>(16);
				getAllChildrenMember(member, children);
				if(CollectionUtils.isEmpty(children)) continue;
				for(Member child : children) {
					Map<String, String> childrenMap = new HashMap<>(16);
					childrenMap.put(child.getDimension().getNumber(), child.getNumber());
					for (Map.Entry<String,String> entry1 : map.entrySet()) {
						String key = entry1.getKey();
						String value = entry1.getValue();
						// Skips only the pair being replaced, which is matched on both key and
						// value, so the child's entry put first is not overwritten.
						if(kd.bos.dataentity.utils.StringUtils.equals(value,memberNumber) && kd.bos.dataentity.utils.StringUtils.equals(key,dimNumber)) continue;
						childrenMap.put(key,value);
					}
					result.add(childrenMap);
				}
			}
		}
		return result;
	}

	/**
	 * Depth-first, parent before children. A null or leaf member adds nothing, and children keeps
	 * any elements it already had.
	 */
	private void getAllChildrenMember(Member member, List<Member> children) {
		if(member == null) return;
		if(member.isLeaf()) return;
		List<Member> memberChildren = member.getChildren();
		for(Member memberChild : memberChildren) {
			children.add(memberChild);
			getAllChildrenMember(memberChild, children);
		}
	}

	/**
	 * 获取所有选中的行的单据编码
	 * @return
	 */
	private Set<String> getSelectedRowBillNumbers() {
		// Follows the rows selected in the current tab to their member numbers and then to their
		// detail rows. Each detail row's slot 2, the bill number, is collected. Null detail rows
		// or bill numbers are skipped, and the set is empty when there is no source data.
		Set<String> numbers = new HashSet<>(16);
		String currentEntityKey = getCurrentEntityKey();
		EntryGrid entryGrid = this.getControl(currentEntityKey);
		int[] selectRows = entryGrid.getSelectRows();
		BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
		EntryTemplateConfig tempConfig = entryTemplateConfigMap.get(currentEntityKey);
		Map<Long, Map<String, String>> colMemberMapMap = buildColMemberNumberMap(tempConfig, currentEntityKey, selectRows);
		DetailMembBillData detailMembBillData = getSourceData(currentEntityKey);
		if(detailMembBillData == null) return numbers;
		Set<Integer> rejectRowDetailRowDataIndex = new HashSet<>(16);

		for (Map.Entry<Long, Map<String, String>> entry : colMemberMapMap.entrySet()) {
			Map<String, String> colMemberMap = entry.getValue();
			rejectRowDetailRowDataIndex.addAll(ApplyBillAggHelper.getInstance().getRejectRowModifyRowDataIndex(colMemberMap, tempConfig.getDimKeysList(),
				tempConfig.getColumnIndex(), detailMembBillData));
		}

		List<Object[]> allRowData = detailMembBillData.getAllRowData();
		for(Integer index : rejectRowDetailRowDataIndex) {
			Object[] objects = allRowData.get(index);
			if(objects == null || objects[2] == null) continue;
			String billNumber = objects[2].toString();
			numbers.add(billNumber);
		}
		return numbers;
	}

	@Override
	protected void addCustomInfoToTempConfig(EntryTemplateConfig mainEntrytemplateConfig, String entryNumber) {
		super.addCustomInfoToTempConfig(mainEntrytemplateConfig, entryNumber);
		// Row dimensions go into the adjustment-detail dimensions when they have no system enum,
		// are Entity or Account, or use the "epm_userdefinedmembertree" member tree model.
		mainEntrytemplateConfig.getRowDimNums().forEach(rowDimNum -> {
			SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(rowDimNum);
			if (dimensionEnum == null || dimensionEnum == SysDimensionEnum.Entity
					|| dimensionEnum == SysDimensionEnum.Account || "epm_userdefinedmembertree".equals(dimensionEnum.getMemberTreemodel())) {
				// 实体维，科目维，自定义维度放到明细配置中
				mainEntrytemplateConfig.getAdjDetailDimNums().add(rowDimNum);
			}
		});
	}

	@Override
	protected void addCustomColumn(ColumnsContext columnsContext) {
		super.addCustomColumn(columnsContext);
		addAuditCustomColumn(columnsContext);
	}

	@Override
	protected void setColumnStatus(BillFieldStatus fieldStatus) {
		super.setColumnStatus(fieldStatus);
		// Logs the show info JSON under "collectaudit:showinfo", then uses it to filter metric
		// columns for the audit bill.
		addLog("collectaudit:showinfo", SerializationUtils.toJsonString(getCentralAppShowInfo()));
		filterMetricCol4AuditBill(fieldStatus, getCentralAppShowInfo());
	}

	@Override
	protected void getRejectLog(Object[] rowData, String entityName, DynamicObject log) {

		// Only non-detail rows get a summary. The first detail row with the same dimension key is
		// written into summarydatajson, with currency columns passed through changeValByDivideUnit
		// using the reciprocal of the template unit. For example, unit 10000 gives a factor of
		// 0.0001.
		if (rowData[3].equals(EntityRowDataType.EDIT_NOTDETAIL.getNumber())) {
			DetailMembBillData detailMembBillData = getSourceData(entityName);
			EntryTemplateConfig templateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
			// 找到当前数据的key，该key用于判断当前行的上级
			String rejectDimKey = RejectBillService.getInstance().getDimKeyByData(rowData, templateConfig);
			BigDecimal unitData = getUnitData(templateConfig.getUnit());
			unitData = BigDecimal.ONE.divide(unitData);
			for (Object[] row : detailMembBillData.getAllRowData()) {
				String rowDimKey = RejectBillService.getInstance().getDimKeyByData(row, templateConfig);
				//只需要取第一行维度组合相同的明细数据，按单位换算后写入汇总数据
				if (rejectDimKey.equals(rowDimKey)) {
					// fixLen grows once per main column, so column i reaches slot fixLen + i. That
					// is the same layout getDataForSelectRows builds.
					int fixLen = ApplyBillConstant.fixEntityTableKey.length;
					Set<String> currencyColumnKeys = templateConfig.getCurrencyColumnKeys();
					List<BaseColumn> mainColumns = templateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
					for (BaseColumn column : mainColumns) {
						if (currencyColumnKeys.contains(column.getKey())) {
							row[fixLen] = changeValByDivideUnit(row[fixLen], unitData);
						}
						fixLen++;
					}
					log.set("summarydatajson", JSON.toJSONString(row));
					break;
				}
			}

		}
	}

	@Override
	public boolean isLockNotDetail(EntryTemplateConfig templateConfig, String entryKey, String dimNum, String dimKey, DynamicObject rowObj) {
		// Returns true only when the dimension is an adjustment-detail dimension, the row object
		// exists, and the cached cell for that row and dimension key is not a leaf. Every other
		// case returns false.
		if (templateConfig.getAdjDetailDimNums().contains(dimNum) && rowObj != null) {
			Long rowId = rowObj.getLong("id");
			ApplyBillEntityNodeData entityNodeData = getOrCacheBillEntityNodeData(entryKey, null);
			ApplyBillEntityData currentNodeData = entityNodeData.getCurrentNodeData();
			int rowIndexOnCahce = currentNodeData.getRowIndexByRowId(rowId);
			EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexOnCahce, dimKey);
			if(cellBaseData != null && !cellBaseData.isLeaf()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void initSetRowRejectTxt() {
		Map<String, EntryTemplateConfig> entryTemplateConfigMap = getEntryInfoFromFormParam().getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfigMap.entrySet()) {
			String entityName = entry.getKey();
			// Grids whose key starts with "bizentryentity" get no reject status text.
			if(entityName.startsWith("bizentryentity")) {
				continue;
			}
			EntryTemplateConfig templateConfig = entry.getValue();
			List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityName);
			// 内容缓存
			ApplyBillEntityData entityData = getOrCacheBillEntityNodeData(entityName, null).getCurrentNodeData();
			IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
			// Reject logs are fetched once per grid and reused for every row in it.
			List<RejectLog> logs = RejectBillService.getInstance().listRejectLogBySpnumber(this.getBillNumber(), Long.valueOf(templateConfig.getTemplateID()));
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject row = (DynamicObject) entryEntity.get(i);
				Long rowId = row.getLong("id");
				List<Long> dimMemberIdList = new ArrayList<>(10);
				for (BaseColumn column : mainColumn) {
					String columnKey = column.getKey();
					if (templateConfig.getDimKeysList().contains(columnKey)) {
						// Member ids are read from the cache in column order and joined with
						// commas into the row's dimension key, the same format
						// getDataForSelectRows uses. Missing cells are skipped, which shortens the
						// key.
						int rowIndexForCacheData = entityData.getRowIndexByRowId(rowId);
						EntityCellBaseData cellBaseData = entityData.getCellBaseData(rowIndexForCacheData, columnKey);
						if(cellBaseData == null) continue;
						Long memberId = cellBaseData.getId();
						dimMemberIdList.add(memberId);
					}
				}
				String rejectStatusTxt = RejectBillService.getInstance()
					.getRejectStatusTxtByRowDimKey(kd.bos.dataentity.utils.StringUtils.join(dimMemberIdList, ","), templateConfig, logs);
				Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey)
					.filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
				// Only grids that have a reject status column are updated. When the service
				// returns no text, the row's own text field is used instead, built from
				// FIELD_REJECT_STATUS, the grid key without "entryentity", and "_text". For
				// example, "entryentity1" contributes "1".
				if (opt.isPresent()) {
					if(kd.bos.dataentity.utils.StringUtils.isEmpty(rejectStatusTxt)){
						rejectStatusTxt = ((DynamicObject) entryEntity.get(i)).getString(ApplyTemplateUtils.FIELD_REJECT_STATUS + entityName.replace("entryentity", "") + "_text");
					}
					setRowRejectStatus(rejectStatusTxt, entityName, i, entryEntity, mainColumn, iModelCacheHelper, logs);
				}
			}
		}
	}

	@Override
	protected void afterInitEntityData() {
		super.afterInitEntityData();
		CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
		// First selects the enabled row-dimension members, then initializes the adjustment records
		// from the show info and the entry info.
		selectRowDimEnableMemb(centralAppShowInfo);
		initAdjustRecord(getCentralAppShowInfo(), getEntryInfoFromFormParam());
	}

	@Override
	protected void setCellsStatus(BillFieldStatus fieldStatus) {
		// Base cell statuses are applied first; then rows on non-detail data are locked.
		super.setCellsStatus(fieldStatus);
		// 明细锁行
		lockRowByDetailAt();
	}

	@Override
	protected void reloadEntityData() {
		// Only delegates to the base reload; the locking after a reload is done in
		// afterReloadEntityData.
		super.reloadEntityData();
	}

	@Override
	protected void afterOpenChildRow(List<Integer> rowNums, String entityKey) {
		// Rows just expanded get the same treatment as reloaded rows: rule-based row locks,
		// non-detail row locks and adjusted-column marks.
		super.afterOpenChildRow(rowNums, entityKey);
		// 加锁单据规则要求的锁行数据
		lockRowByRowDim(rowNums, entityKey);
		// 加锁非明细节点的数据行
		lockRowByDetailAt(entityKey, rowNums);
		// 设置标示
		setAdjustedColumnSign(entityKey, getTempConfig(entityKey), rowNums);
	}

	@Override
	protected void afterReloadEntityData(String entityKey, EntryTemplateConfig templateConfig, List<Integer> rowsIndex) {
		// After the base handling, only the main tab is processed. Its reloaded rows first have
		// non-editable detail cells locked, then the same row locks and marks as expanded rows.
		super.afterReloadEntityData(entityKey, templateConfig, rowsIndex);
		// 只处理主页签
		if (isMainEntry(entityKey)) {
			int[] indexs = CommonServiceHelper.changeIntArrays(rowsIndex);
			// 加锁明细上不可编辑数据
			lockCellsByRows(entityKey, indexs, true, true);
			// 加锁单据规则要求的锁行数据
			lockRowByRowDim(rowsIndex, entityKey);
			// 加锁非明细节点的数据行
			lockRowByDetailAt(entityKey, rowsIndex);
			// 设置标示
			setAdjustedColumnSign(entityKey, templateConfig, rowsIndex);
		}
	}

	/**
	 * 按行锁行维度规则锁行
	 *
	 * @param rowNums
	 * @param entityKey
	 */
	private void lockRowByRowDim(List<Integer> rowNums, String entityKey) {
		// Row-dimension control members come from the cache. Rows chosen by getLockRowIndex are
		// locked on the grid, and the choice is logged when the form's log signs contain
		// "lockRowByRowDim".
		Map<String, ControlDimMembInfo> rowDimContrlMembs = getOrCacheRowDimContrlMemb(null);
		EntryTemplateConfig tempConfig = getTempConfig(entityKey);
		List<Integer> toLockRow = getLockRowIndex(rowNums, tempConfig, entityKey, rowDimContrlMembs);
		if(getLogSignsFromForm().contains("lockRowByRowDim")) {
			log.info("lockRowByRowDim:" + toLockRow.toString());
		}
		if (toLockRow.size() > 0) {
			EntryGrid entryGrid = this.getControl(entityKey);
			entryGrid.setRowLock(true, CommonServiceHelper.changeIntArrays(toLockRow));
		}
	}

	/**
	 * 根据审核配置获取模版
	 * @param formShowParameter
	 * @return
	 */
	@Override
	protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
		// Template ids come from the audit configuration instead of the base plugin's lookup.
		return queryTempIdsByAuditConfig(formShowParameter);
	}

	@Override
	public void dealPropertyChanged(PropertyChangedArgs e) {
		// Does not call super.dealPropertyChanged. Dimension column changes are handled the
		// collect-bill way, then text column changes.
		dealDimColumnChange4CollectBill(e);
		dealDimTextColumnChange(e);
	}

	@Override
	protected void initBillBaseInfo() {
		super.initBillBaseInfo();
        setAuditTypeBillBaseInfo();
	}

	@Override
	protected void setButtonStatus(BillFieldStatus fieldStatus) {
		super.setButtonStatus(fieldStatus);
		// Adds the "statistics" button to the shown keys before the audit-type button statuses are
		// applied.
		fieldStatus.addShowKeys("statistics");
		setAuditTypeBillBtnStatus(fieldStatus);
	}

	@Override
	protected void setFieldStatus(BillFieldStatus fieldStatus) {
		super.setFieldStatus(fieldStatus);
		// Proposer, apply date and org are hidden in this audit view.
		fieldStatus.addHideKeys("proposer", "applydate", "org");
	}

	@Override
	protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
		// After the base statuses, dimension members that may not be edited are handled, then
		// adjusted columns are marked.
		super.setOtherControlStatus(fieldStatus);
		// 处理不可编辑的维度成员
		dealDisableDimMemb(fieldStatus, getEntryInfoFromFormParam());
		// 设置已调整列标识
		setAdjustedColumnSign(getEntryInfoFromFormParam());
	}

	@Override
	protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
		CentralAppShowInfo showInfo = getCentralAppShowInfo();
		// The show info is logged with the bill number and passed to getAuditBillDataNew together
		// with the template configs and two false flags.
		CommonServiceHelper.handleLog(log, "getBillData:" + getBillNumber(), SerializationUtils.toJsonString(showInfo));
		return BgApplyBillUtils.getInstance().getAuditBillDataNew(showInfo, getBillNumber(), bgApplyENtryInfo.getEntryTemplateConfig(), false,false);
	}

	@Override
	protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
		// After the base save preparation, every change record of this save is written as an audit
		// record.
		super.beforeFinishSaveData(saveEventArgs);
		//审核层记录流程轨迹
		saveAuditRecord(getEntryInfoFromFormParam(),saveEventArgs.getAllChangeRecord(),getIModelCacheHelper(),getView().getFormShowParameter());
	}


	@Override
	protected BaseShowParameter getStatsShowParameter() {
		CentralAppShowInfo centralAppShowInfo = getCentralAppShowInfo();
		// The statistics form is opened as type COLLECTAUDITSTATISTICS from the central-approval
		// show info.
		BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().openAuditForm(centralAppShowInfo, ApplyBillType.COLLECTAUDITSTATISTICS.getNumber(), true);
		return baseShowParameter;
	}

	@Override
	protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
        // Does not call super. The three member-show toggle buttons are hidden, and
        // "changemembershow" operations in afterDoOperation take their place.
        fieldStatus.addHideKeys("btn_changeshow0", "btn_changeshow1", "btn_changeshow2");
	}

	@Override
	protected String getMemberShowTypeNumber() {
		// Prefix of the operation keys that switch how members are shown.
		return "changemembershow";
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		Object operateSource = afterDoOperationEventArgs.getSource();
		// For Donothing operations whose key contains the prefix, the rest of the key is the show
		// type value, for example "changemembershow1" gives "1". Unknown types or the current type
		// are ignored. Otherwise the type is stored under "memberShowType" in the page cache and
		// the member info is redrawn.
		if (operateSource instanceof Donothing) {
			Donothing operate = (Donothing)operateSource;
			String operateKey = operate.getOperateKey();
			if (!operateKey.contains(this.getMemberShowTypeNumber())) {
				return;
			}
			String showType = operateKey.replace(this.getMemberShowTypeNumber(), "");
			MemberShowType showTypeEnum = MemberShowType.getEnumByValue(showType);
			if (showTypeEnum == null || showTypeEnum == this.getMemberShowType()) {
				return;
			}
			this.getView().getPageCache().put("memberShowType", showType);
			this.showMemberInfo();
		}
	}
}
