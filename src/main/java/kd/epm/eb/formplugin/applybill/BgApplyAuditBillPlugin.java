/*
 * Form plugin for the audit form of the budget apply bill, built on the base bill plugin: it
 * overrides the load, save, display and export steps that differ for auditing. Saving covers only
 * main entries (those passing isMainEntry). saveBillData inserts new rows under freshly generated
 * ids, batches updates of changed cells and collects audit records. afterSaveData then writes the
 * new ids back into the grid, deletes rows marked as empty and locks their dimension columns. Row
 * rejection checks the selected rows, gathers candidate users and opens a modal picker whose close
 * callback is keyed eb_billrejectuserlist. Attachments are saved against the central approval bill
 * id, and export builds per-row dimension member numbers for the audit export plugin.
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.rejectbill.constant.RejectStatusEnum;
import kd.epm.eb.business.rejectbill.entity.RejectLog;
import kd.epm.eb.business.rejectbill.entity.RejectUserDto;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.AuditRecordObj;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.ColumnsContext;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyAuditDataExportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyAuditBillPlugin extends BgApplyBillBasePlugin implements IApAuditBill, AttachmentOperaClickListener {

	/**
	 * Key of the attachment panel control; the same string is also the map key under which
	 * attachment data is saved in saveAttachment.
	 */
	private static final String KEY_ATTACHMENTPENAL = "attachmentpanelap";

	/**
	 * Registers this plugin as the attachment panel's operation-click listener after the base
	 * listeners, so the form must contain a control with this key.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel attachmentPanel = this.getControl(KEY_ATTACHMENTPENAL);
		attachmentPanel.addOperaClickListener(this);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		// Every operation key that begins with rejectrow, whatever its suffix, runs the reject
		// flow; this method does not cancel the operation itself.
		if (opKey.startsWith("rejectrow")) {
			this.rejectSelectedRows();
		}
	}

	/**
	 * Adds the main-bill save checks into the same verify result, after the base checks have run.
	 */
	@Override
	protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
		super.doCheckBeforeSave(verifyResult);
		checkMainBillSave(verifyResult);
	}


	/**
	 * Checks the rows selected in the entry shown by the current tab and, only if all pass, opens
	 * the reject user picker. The entry key comes from the tab key by replacing tabentryentity
	 * with entryentity, e.g. tab tabentryentity2 gives grid entryentity2.
	 */
	private void rejectSelectedRows() {
		Tab tab = this.getControl("tabap");
		String currentTab = tab.getCurrentTab();
		String entityName = currentTab.replaceAll("tabentryentity", "entryentity");
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entityName);
		// 获取选中的行集合
		int[] selectRows = entryGrid.getSelectRows();
		// An empty or null selection only shows a tip; nothing else happens.
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择需要驳回的记录。", "BgApplyAuditBillPlugin_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		EntryTemplateConfig tempConfig = getTempConfig(entityName);
		List<BaseColumn> entryColumns = tempConfig.getEntryColumns();
		// 获取驳回状态列
		BaseColumn baseColumn = entryColumns.stream()
				.filter(t -> t.getKey().startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst().orElse(null);
		//是否已保存
		List<String> notSaveRowIndex = new ArrayList<>(16);
		//多条操作，是否已驳回
		List<String> hasRejectRowIndex = new ArrayList<>(16);
		//是否小计行
		List<String> hasSubtotalRowIndex = new ArrayList<>(16);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
		for (int selectRow : selectRows) {
			// Row numbers shown to the user are 1-based: selected grid index 0 is reported as row
			// 1.
			String rowIndexStr = (selectRow + 1) + "";
			DynamicObject entryRowEntity = (DynamicObject) entryEntity.get(selectRow);
			// A missing row object counts as unsaved and skips the remaining checks.
			if (entryRowEntity == null) {
				notSaveRowIndex.add(rowIndexStr);
				continue;
			}
			Long id = entryRowEntity.getLong("id");
			// A row with an empty id is also unsaved, but unlike the null case it still goes
			// through the subtotal and reject-status checks, so one row can land in several lists.
			if (IDUtils.isEmptyLong(id)) {
				notSaveRowIndex.add(rowIndexStr);
			}
			boolean subtotalstatus = entryRowEntity.getBoolean(tempConfig.getSubtotalKey());
			if (subtotalstatus) {
				hasSubtotalRowIndex.add(rowIndexStr);
			}
			//驳回状态为已驳回的，不能重复驳回
			if (baseColumn != null) {
				String rejectStatus = entryRowEntity.getString(baseColumn.getKey());
				if (StringUtils.equals(rejectStatus, RejectStatusEnum.reject.getDesc())) {
					hasRejectRowIndex.add(rowIndexStr);
					continue;
				}
			}
		}
		// The lists are reported in fixed priority: unsaved rows first, then rows already
		// rejected, then subtotal rows. Only the first non-empty list is shown, joined with
		// commas, e.g. "2,5", and it ends the method.
		if (CollectionUtils.isNotEmpty(notSaveRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据未保存，不能进行驳回。",
					"BgCollectAuditBillPlugin_1", "epm-eb-formplugin", String.join(",", notSaveRowIndex)));
			return;
		}
		if (CollectionUtils.isNotEmpty(hasRejectRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据已驳回，无法重复驳回。",
					"BgCollectAuditBillPlugin_2", "epm-eb-formplugin", String.join(",", hasRejectRowIndex)));
			return;
		}
		if (CollectionUtils.isNotEmpty(hasSubtotalRowIndex)) {
			this.getView().showTipNotification(ResManager.loadResFormat("第%1行数据是小计行，不能进行驳回。",
					"BgCollectAuditBillPlugin_5", "epm-eb-formplugin", String.join(",", hasSubtotalRowIndex)));
			return;
		}

		// Candidate users are serialized to Base64 under the custom param rejectUser. The callback
		// action id equals the form id, eb_billrejectuserlist.
		List<RejectUserDto> rejectUserList = this.getRejectUserList(entityName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_billrejectuserlist");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("rejectUser", SerializationUtils.serializeToBase64(rejectUserList));
		//弹窗的回调
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_billrejectuserlist"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Reads billno from the parent view's model, not this form's, so a parent view with a non-null
	 * billno is needed; toString on null would throw. The selected rows' member scope, model,
	 * dataset and template config go to the reject service, and filterRejectUser then narrows its
	 * result.
	 */
	private List<RejectUserDto> getRejectUserList(String entityName) {
		Object billNo = this.getView().getParentView().getModel().getValue("billno");
		EntryTemplateConfig entryTemplateConfig = (EntryTemplateConfig) this.getEntryInfoFromFormParam()
				.getEntryTemplateConfig().get(entityName);
		List<Map<String, String>> rejectDataList = this.getSelectedMemberScope(entityName);
		List<RejectUserDto> rejectUserList = RejectBillService.getInstance().getRejectUserList(billNo.toString(),
				rejectDataList, null, this.getModelId(), this.getDatasetId(entityName), entryTemplateConfig);
		rejectUserList = this.filterRejectUser(rejectUserList, entityName, entryTemplateConfig);
		return rejectUserList;
	}

	/**
	 * Persists the audit records that saveBillData put on the event args as allChangeRecord, after
	 * the base step.
	 */
	@Override
	protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
		super.beforeFinishSaveData(saveEventArgs);
		saveAuditRecord(this.getEntryInfoFromFormParam(), saveEventArgs.getAllChangeRecord(), getIModelCacheHelper(), getView().getFormShowParameter());
	}

	/**
	 * 组装选中的已保存行数据：行id、单据类型、单据编号、数据类型及各列值
	 */
	@Override
	protected void getDataForSelectRows(String entityKey, int[] rowIndexs, int valLength, List<BaseColumn> main_columns,
									 EntryTemplateConfig entryTemplateConfig,
									 Set<String> currencyColumnKeys,
									 BigDecimal unitData, List<Object[]> result) {
		String billNumber = this.getBillNumber();
		// Slots 0 to 3 hold id, bill type, bill number and the EDIT_DETAIL data type, while column
		// values start at index fixEntityTableKey.length in main_columns order, so valLength must
		// cover that offset plus the column count.
		for (int rowIndex : rowIndexs) {
			DynamicObject rowObj = this.getModel().getEntryRowEntity(entityKey, rowIndex);
			Long rowId = rowObj.getLong("id");
			// Rows whose id is 0 are unsaved and left out, so result holds only persisted rows.
			if (!rowId.equals(0L)) {
				int index = ApplyBillConstant.fixEntityTableKey.length;
				Object[] rowVal = new Object[valLength];
				rowVal[0] = rowId;
				rowVal[1] = getBillType();
				rowVal[2] = billNumber;
				rowVal[3] = EntityRowDataType.EDIT_DETAIL.getNumber();
				for (BaseColumn column : main_columns) {
					Object o = rowObj.get(column.getKey());
					//组装分录值
					if (column.getFieldtype() == FieldTypeEnum.BaseDataField) {
						// An empty base-data cell is stored as 0L rather than null; otherwise the
						// referenced object's primary key is stored.
						if (o == null) {
							rowVal[index] = 0L;
						} else {
							rowVal[index] = ((DynamicObject) o).getPkValue();
						}
					} else {
						rowVal[index] = o;
					}
					index++;
				}
				result.add(rowVal);
			}

		}
	}

	@Override
	protected void addCustomColumn(ColumnsContext columnsContext) {
		super.addCustomColumn(columnsContext);
		this.addAuditCustomColumn(columnsContext);
	}

	/**
	 * Refreshes the business plan tabs for the clicked row, then the business entry, both keyed by
	 * the clicked grid's entry key.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		super.entryRowClick(evt);
		int row = evt.getRow();
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		String entryname = entryGrid.getEntryKey();
		refreshBizPlanTabs(row, entryname);
		//刷新业务分录
		entryentityRowClickToRefreshBizEntry(row, entryname);
	}

	/**
	 * Keeps the business plan data in step after the base row deletion handling.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		doBizPlanUpAfterDelRow(e);
	}

	/**
	 * Keeps the business plan data in step after the base row add handling.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		doBizPlanUpAfterAddRow(e);
	}

	/**
	 * Writes each main entry's grid straight to its entry table. New rows (id 0) are inserted, and
	 * saved rows whose id is in the cached change data are updated column by column. The model is
	 * not changed here: new ids by grid index, rows to delete and audit records per entry go on
	 * eventArgs for afterSaveData and beforeFinishSaveData.
	 */
	@Override
	protected void saveBillData(BillSaveEventArgs eventArgs) {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		String billNumber = this.getBillNumber();
		// Change data is keyed by entry key, then row id, then changed column key. An entry with
		// no changes yields null, so only its new rows are handled.
		Map<String, Map<Long, Map<String, Object>>> changeAuditData = getOrCacheColumnInitData(null);
		Map<String, Map<Integer, Long>> newRowId = new HashMap<>(16);
		Map<String, List<Integer>> toDelRowIndexs = new HashMap<>(16);
		// One user id and one timestamp are shared by every insert and update in this save.
		Long userId = IDUtils.toLong(RequestContext.get().getUserId());
		Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
		DBRoute route = new DBRoute("epm");
		Map<String, List<AuditRecordObj>> allChangeRecord = new HashMap<>(16);
		for (Map.Entry<String, EntryTemplateConfig> entry : entryInfo.getEntryTemplateConfig().entrySet()) {
			//分录key   模板
			String entityKey = entry.getKey();
			if (!isMainEntry(entityKey)) {
				continue;
			}
			EntryTemplateConfig templateConfig = entry.getValue();
			BigDecimal unitData = this.getUnitData(templateConfig.getUnit());
			Map<Integer, Long> rowIds = new HashMap<>(16);
			//变化数据   修改的数据
			Map<Long, Map<String, Object>> entityChangeReocrd = changeAuditData.get(entityKey);

			updateAuditRecord(templateConfig.getCurrencyColumnKeys(),entityChangeReocrd,unitData);
			// The rowIds map is registered before the loop and filled in place, so newRowId gets a
			// map for every main entry, even one without new rows.
			newRowId.put(entityKey, rowIds);
			//取出需入库的列
			List<BaseColumn> main_columns = templateConfig.selectEntryColumnsNoDimText();
			// Columns flagged ignoreDB are removed, so the insert SQL and the row arrays cover
			// only stored columns.
			main_columns.removeIf(BaseColumn::isIgnoreDB);
			Map<String, Integer> columnIndexKey = templateConfig.getColumnIndex();
			String billType = this.getBillType();
			String dataType = EntityRowDataType.NEW_DETAIL.getNumber();
			int valLength = ApplyBillConstant.fixEntityTableKey.length + main_columns.size();
			List<Object[]> toSaveNewRowData = new ArrayList<>(16);
			Set<Long> changeIds = entityChangeReocrd == null ? null : entityChangeReocrd.keySet();
			List<Integer> toDelRowIndex = new ArrayList<>(16);
			toDelRowIndexs.put(entityKey, toDelRowIndex);
			// Starts at -1 and is incremented before anything else, so it equals each row's grid
			// index, including rows that are skipped.
			int rowIndex = -1;
			// Reused across rows; selectChangeVal clears it before refilling.
			Map<String, Object> changedVal = new HashMap<>(16);
			Map<String, List<Object[]>> toUpdateVals = new HashMap<>(16);
			List<AuditRecordObj> auditRecordObjs = new ArrayList<>(16);
			String subtotalKey = templateConfig.getSubtotalKey();
			for (DynamicObject row : this.getModel().getEntryEntity(entityKey)) {
				rowIndex++;
				Long rowId = row.getLong("id");
				boolean isNewRow = rowId.equals(0L);
				// && binds tighter than ||, so a row is processed when it is new or when its id is
				// in the change set.
				if (changeIds != null && changeIds.contains(rowId) || isNewRow) {
					Object[] rowVal = new Object[valLength];
					if (isNewRow) {
						// The id is generated now so the insert, the audit record and the later
						// grid update share it; e.g. grid index 3 maps to that id in rowIds.
						rowId = GlobalIdUtil.genGlobalLongId();
						rowIds.put(rowIndex, rowId);
						setDefaultColumnVal(rowVal, rowId, billType, billNumber, dataType);
						selectRowVal(main_columns, row, rowVal, templateConfig.getCurrencyColumnKeys(), unitData);
						// 然后再检查当前行的维度及修改时间数据
						Pair<Boolean, Boolean> checkResult = checkRowValDimAndModifColVal(rowVal, templateConfig.getModifKeys(), templateConfig.getDimKeysList(), columnIndexKey);
						//不将新增数据写入数据库中
						if (checkResult.p2) {
							// p2 is checked before p1, so a flagged new row is dropped silently
							// instead of failing the dimension check. Its id is withdrawn and its
							// index is queued for deletion from the grid after the save.
							toDelRowIndex.add(rowIndex);
							rowIds.remove(rowIndex);
							continue;
						}
						// 检查维度
						if (checkResult.p1) {
							// A new row with a missing dimension member aborts the whole save with
							// an exception, before any batch of this entry runs.
							throw new KDBizException(ResManager.loadKDString("请选择新增行的维度成员。", "BgApplyBillPlugin_19", "epm-eb-formplugin", new Object[0]));
						}
						toSaveNewRowData.add(rowVal);
						AuditRecordObj recordObj = selectNewRowAuditRecord(rowVal, templateConfig);
						addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordObjs);
						continue;
					}
					// entityChangeReocrd is not null here, because a saved row only reaches this
					// point when changeIds, taken from it, is not null.
					Map<String, Object> rowChangeRecord = entityChangeReocrd.get(rowId);
					if (rowChangeRecord != null) {
						// 获取变化的列值
						selectChangeVal(changedVal, row, templateConfig.getCurrencyColumnKeys(), unitData, rowChangeRecord.keySet(), templateConfig.selectColumnMap());
						//小计行不写入更新
						if(!row.getBoolean(subtotalKey)){
							// Updates are grouped by SQL text in toUpdateVals, so each distinct
							// statement runs as one batch later. An audit record is still built
							// for subtotal rows.
							ApplyBillPluginUitl.selectToUpdateVal(changedVal, templateConfig.getEntryTable(), userId, now, rowId, toUpdateVals);
						}
						AuditRecordObj recordObj = selectOldRowAuditRecord(changedVal, row, rowChangeRecord, templateConfig, false, true);
						addBaseInfo2AuditReocrd(templateConfig, billNumber, recordObj, auditRecordObjs);
					}
				}
			}
			// Before the insert, the modifier and time fields of each new row array are filled
			// with the shared user id and timestamp.
			if (toSaveNewRowData.size() > 0) {
				String tableName = templateConfig.getEntryTable();
				String insertSql = ApplyTemplateUtils.buildInsertSql(tableName, main_columns);
				updateModifInfo(toSaveNewRowData, userId, now);
				batchExecute(route, insertSql, toSaveNewRowData);
			}
			if (toUpdateVals.size() > 0) {
				for (Map.Entry<String, List<Object[]>> toUpVal : toUpdateVals.entrySet()) {
					batchExecute(route, toUpVal.getKey(), toUpVal.getValue());
				}
			}
			// The audit record list is stored for every main entry, even when it is empty.
			allChangeRecord.put(entityKey,auditRecordObjs);
		}
		eventArgs.setNewRowIndexMapId(newRowId);
		eventArgs.setAllChangeRecord(allChangeRecord);
		eventArgs.setToDelRowIndexs(toDelRowIndexs);
	}


	private void batchExecute(DBRoute route, String insertSql, List<Object[]> toSaveNewRowData) {
		DB.executeBatch(route, insertSql, toSaveNewRowData);
	}

	/**
	 * After the base init, computes the enabled row dimension members and loads the adjust
	 * records, both from the central approval show info.
	 */
	@Override
	protected void afterInitEntityData() {
		super.afterInitEntityData();
		CentralAppShowInfo centralAppShowInfo = this.getCentralAppShowInfo();
		this.selectRowDimEnableMemb(centralAppShowInfo);
		   this.initAdjustRecord(this.getCentralAppShowInfo(),this.getEntryInfoFromFormParam());
	}

	/**
	 * Returns the central approval bill id rather than an id of this form; saveAttachment uses it.
	 */
	@Override
	public Long getBillId() {
		return getCenBillId();
	}

	/**
	 * Saves the panel's current temporary attachments under entity eb_centralappbill with the
	 * central bill id and the BGMD app number.
	 */
	@Override
	public void saveAttachment() {
		AttachmentPanel attachmentPanel = this.getAttachmentPanel();
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		Long billId = getBillId();
		Map<String, Object> saveMap = new HashMap<>(4);
		saveMap.put(KEY_ATTACHMENTPENAL, attachmentData);
		AttachmentServiceHelper.saveTempAttachments("eb_centralappbill", billId, ApplicationTypeEnum.BGMD.getAppnum(), saveMap);
	}

	/**
	 * Order matters. New ids are written into the grid and empty rows deleted before the base
	 * post-save step; the change cache is then cleared. Locking comes last because it finds new
	 * rows by the ids filled in first.
	 */
	@Override
	protected void afterSaveData(BillSaveEventArgs eventArgs) {
		this.fillNewRowIdAndDelEmptyRow(eventArgs.getNewRowIndexMapId(), eventArgs.getToDelRowIndexs());
		super.afterSaveData(eventArgs);
		this.cleanChangeCache();
		this.lockDimColumnAfterSave(eventArgs.getNewRowIndexMapId());
	}

	@Override
	protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {
		saveQuteInfo4AuditBill(eventArgs);
	}

	@Override
	protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
		saveAuditDataToOlap(eventArgs);
	}

	/**
	 * Rebuilds changedVal with the current values of just the columns named in the change record,
	 * each read through selectColumnVal with the currency keys and unit. Keys missing from the
	 * column map are skipped.
	 */
	private void selectChangeVal(Map<String, Object> changedVal, DynamicObject rowObj, Set<String> currencyColumnKeys, BigDecimal unitData, Set<String> changedKeySet, Map<String, BaseColumn> columnMap) {
		changedVal.clear();
		for (String key : changedKeySet) {
			BaseColumn column = columnMap.get(key);
			if (column != null) {
				Object columnVal = this.selectColumnVal(column, rowObj, currencyColumnKeys, unitData);
				changedVal.put(column.getKey(), columnVal);
			}
		}
	}

	/**
	 * Disables the dimension columns of rows saved as new. Each entry is scanned from its last row
	 * up: rows with a new id are locked, rows with id 0 are passed over, and the first other saved
	 * row ends that entry's scan, since return only leaves the lambda. E.g. ids [5, 9, 11] with
	 * new ids {9, 11}: rows 2 and 1 are locked and row 0 stops the scan.
	 */
	private void lockDimColumnAfterSave(Map<String, Map<Integer, Long>> newRowId) {
		if (newRowId != null && newRowId.size() > 0) {
			IFormView formView = this.getView();
			newRowId.forEach((entryKey, indexMapId) -> {
				EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
				String[] toLockKeys = tempConfig.getDimKeysList().toArray(new String[1]);
				DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
				Collection<Long> newRowIds = indexMapId.values();
				for (int index = collection.size() - 1; index >= 0; index-- ) {
					Long rowId = collection.get(index).getLong("id");
					if (newRowIds.contains(rowId)) {
						formView.setEnable(false, index, toLockKeys);
						continue;
					}
					if (rowId != 0)return;
				}
			});
		}
	}

	/**
	 * Ids are set before rows are deleted because the id map is keyed by grid index from before
	 * deletion; deleting first would shift those indexes. Needs newRowId to hold a map for every
	 * main entry, as saveBillData provides.
	 */
	private void fillNewRowIdAndDelEmptyRow(Map<String, Map<Integer, Long>> newRowId, Map<String, List<Integer>> toDelRowIndexs) {
		for (String entityKey : getEntryInfoFromFormParam().getEntryTemplateConfig().keySet()) {
			if (!this.isMainEntry(entityKey)) {
				continue;
			}
			Map<Integer, Long> indexMapId = newRowId.get(entityKey);
			if (!indexMapId.isEmpty()) {
				DynamicObjectCollection collection = this.getModel().getEntryEntity(entityKey);
				for (Map.Entry<Integer, Long> idMap : indexMapId.entrySet()) {
					collection.get(idMap.getKey()).set("id", idMap.getValue());
				}
			}
			List<Integer> integers = toDelRowIndexs.get(entityKey);
			if (integers != null) {
				// All queued rows of the entry are deleted in one call, using the indexes
				// collected in ascending grid order.
				int[] indexs = integers.stream().mapToInt(Integer::intValue).toArray();
				this.getModel().deleteEntryRows(entityKey, indexs);
			}
		}
	}

	/**
	 * Applies the audit-type base info after the base bill info.
	 */
	@Override
	protected void initBillBaseInfo() {
		super.initBillBaseInfo();
		this.setAuditTypeBillBaseInfo();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * Locks the business sum column after the base cell status is set.
	 */
	@Override
	protected void setCellsStatus(BillFieldStatus fieldStatus) {
		super.setCellsStatus(fieldStatus);
		this.lockBizSumColumn();
	}

	/**
	 * Template ids come from the audit configuration rather than the default form param lookup.
	 */
	@Override
	protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
		return queryTempIdsByAuditConfig(formShowParameter);
	}

	/**
	 * Hides the query plan buttons, shows statistics, and applies the audit-type button status
	 * last, so it sees the keys set here.
	 */
	@Override
	protected void setButtonStatus(BillFieldStatus fieldStatus) {
		super.setButtonStatus(fieldStatus);
		fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
		fieldStatus.addShowKeys(new String[]{"statistics"});
		this.setAuditTypeBillBtnStatus(fieldStatus);
	}



	/**
	 * Logs the central approval show info, then filters metric columns with it after the base
	 * column status.
	 */
	@Override
	protected void setColumnStatus(BillFieldStatus fieldStatus) {
		super.setColumnStatus(fieldStatus);
		addLog("applyaudit:showinfo",getCentralAppShowInfo());
		this.filterMetricCol4AuditBill(fieldStatus,getCentralAppShowInfo());
	}

	/**
	 * For each entry other than business entries, fills the reject status column of every
	 * non-subtotal row from this bill's reject logs for the entry's template. The row key is the
	 * row's dimension member ids in column order joined by commas, e.g. members 101 and 205 give
	 * "101,205"; empty dimension cells are left out of the key.
	 */
	@Override
	protected void initSetRowRejectTxt() {
		Map<String, EntryTemplateConfig> entryTemplateConfigMap = getEntryInfoFromFormParam().getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfigMap.entrySet()) {
			String entityName = entry.getKey();
			// Business entries carry no reject status.
			if (entityName.startsWith("bizentryentity")) {
				continue;
			}
			EntryTemplateConfig templateConfig = entry.getValue();
			List<BaseColumn> mainColumn = templateConfig.getEntryColumns();
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
			// Reject logs are loaded once per entry and shared by all its rows.
			List<RejectLog> logs = RejectBillService.getInstance().listRejectLogBySpnumber(getBillNumber(),Long.valueOf(templateConfig.getTemplateID()));
			Set<String> rowDimKeySets = new HashSet<>(templateConfig.getDimKeysList());
			for (int i = 0; i < entryEntity.size(); i++ ) {
				DynamicObject row = (DynamicObject) entryEntity.get(i);
				boolean subtotalstatus = row.getBoolean(templateConfig.getSubtotalKey());
				if (subtotalstatus) {
					continue;
				}
				List<Long> dimMemberIdList = new ArrayList<>(10);
				for (BaseColumn column : mainColumn) {
					String columnKey = column.getKey();
					Object memberId;
					if (rowDimKeySets.contains(columnKey)) {
						Object o = row.get(columnKey);
						// Both an empty string and null count as an empty dimension cell.
						if ("".equals(o) || o == null) {
							continue;
						}
						memberId = ((DynamicObject)o).getPkValue();
						dimMemberIdList.add(ConvertUtils.toLong(memberId));
					}
				}
				String rejectStatusTxt = RejectBillService.getInstance().getRejectStatusTxtByRowDimKey(
						dimMemberIdList.stream().map(Object::toString).collect(Collectors.joining(",")), templateConfig,logs);
				// The reject column is found by key prefix. If the template has none, the status
				// text is computed but neither set nor used to lock the row.
				Optional<String> opt = mainColumn.stream().map(BaseColumn::getKey).filter(e -> e.startsWith(ApplyTemplateUtils.FIELD_REJECT_STATUS)).findFirst();
				if (opt.isPresent()) {
					String rejectColumnKey = opt.get();
					getModel().setValue(rejectColumnKey, rejectStatusTxt, i);
					lockRejectRow( mainColumn, i, rejectStatusTxt);
				}
			}
		}
	}

	/**
	 * Always true for the audit bill.
	 */
	@Override
	protected boolean needClearNotDetail() {
		return true;
	}

	/**
	 * Loads the audit bill data, passing true as the flag.
	 */
	@Override
	protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
		return this.getAuditBillData(bgApplyENtryInfo,true);
	}

	@Override
	protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {
		dealEntryData(billDataFromDB);
	}

	/**
	 * Disables flexpanelap5 and the business plan check column, applies the disabled dimension
	 * members and marks adjusted columns, after the base status.
	 */
	@Override
	protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
		super.setOtherControlStatus(fieldStatus);
		fieldStatus.addDisableKeys(new String[]{"flexpanelap5"});
		lockBizPlanCheckBox(fieldStatus);
		this.dealDisableDimMemb(fieldStatus,getEntryInfoFromFormParam());
		this.setAdjustedColumnSign(getEntryInfoFromFormParam());
	}

	/**
	 * Only entries whose key starts with entryentity have their business plan detail column
	 * disabled.
	 */
	private void lockBizPlanCheckBox(BillFieldStatus fieldStatus) {
		Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			if (entry.getKey().startsWith("entryentity")) {
				fieldStatus.addColumnDisableKeys(new String[]{entry.getValue().getBusPlanDetailKey()});
			}
		}

	}

	/**
	 * 审核单据调整数显示页面
	 */
	@Override
	protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig,
												 DynamicObject currentRowObj, String entityNumber) {
		// Builds a dimension number to member number map from the current row, e.g. a column
		// mapped to dimension D1 holding member M01 gives D1=M01. Any empty dimension cell aborts
		// with an exception before the page is built.
		Map<String, String> dims = new HashMap<>(16);
		Map<String, String> columnMapDimNum = entryTemplateConfig.selectColumnMapDimNum();
		List<String> dimKeysList = entryTemplateConfig.getDimKeysList();
		for (String dimKey : dimKeysList) {
			DynamicObject dimObj = currentRowObj.getDynamicObject(dimKey);
			if (dimObj == null) {
				throw new KDBizException(ResManager.loadKDString("当前维度组合不全。", "BgApplyBillPlugin_23",
						"epm-eb-formplugin", new Object[0]));
			}
			dims.put(columnMapDimNum.get(dimKey), dimObj.getString("number"));
		}
		log.info("showAdjInfo:"+this.getBillNumber()+" dimInfo:"+dims.toString());
		FormShowParameter adjustShowPage = CentralAppBillService.getInstance().getAdjustShowPage(getBillNumber(), null, dims,
				entryTemplateConfig.getTemplateID(), AdjustShowTypeEnum.Adjust, ApplyBillType.APPLYAUDIT, entryTemplateConfig.getDatasetId(),this.getModelId());
		return adjustShowPage;
	}

	/**
	 * Forwards this form's applyAuditParam custom param unchanged to the statistics page.
	 */
	@Override
	protected BaseShowParameter getStatsShowParameter() {
		BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(this.getModelId(),this.getBillNumber(),ApplyBillType.AUDITSTATISTICS);
		String cacheStr = (String) getView().getFormShowParameter().getCustomParam("applyAuditParam");
		baseShowParameter.setCustomParam("applyAuditParam",cacheStr);
		return baseShowParameter;
	}

	/**
	 * Exports the main entries, dropping any whose tab is hidden in the cached field status. The
	 * tab key comes from the entry key by replacing entryentity with tabentryentity, the reverse
	 * of the mapping in rejectSelectedRows.
	 */
	@Override
	protected void mainEntryEntityExport() {
		Map<String, Long> templateIds = getTemplateIds();
		Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);
		Map<String, String> entityUnitSet = getOrCacheEntityUnitSet(null);
		// Without a cached fieldStatus, every template entry is exported.
		String fieldStatus = getView().getPageCache().get("fieldStatus");
		BillFieldStatus HideFieldStatus = null;
		if(fieldStatus != null){
			HideFieldStatus = SerializationUtils.fromJsonString(fieldStatus,BillFieldStatus.class);
			if(HideFieldStatus != null){
				BillFieldStatus finalHideFieldStatus = HideFieldStatus;
				templateIds.entrySet().removeIf(e->finalHideFieldStatus.getHideKeys().contains(e.getKey().replaceAll(
						"entryentity", "tabentryentity")));
			}
		}
		SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(this.getModelId(), this.getReportSchemeId(),this.getYearId(),this.getVersionId(),this.getDataTypeId());
		Map<String, Map<String, Map<String,String>>> RowDimMemberMap = new HashMap<>(templateIds.size());
		Map<String, Map<String, Map<String,String>>> otherDimMemberMap = new HashMap<>(templateIds.size());
		// Fills both maps in place, keyed by entry key and then by row id.
		getRowDimMap(templateIds, RowDimMemberMap, otherDimMemberMap);

		BgApplyAuditDataExportPlugin.getInstance().colExport(null,templateIds, this.getModelId(), this.getView(), this.getBillNumber(), enableCols, entityUnitSet,null,false, schemeAssignDimGroup,RowDimMemberMap,null,otherDimMemberMap);
	}

	/**
	 * For each entry, maps row id to dimension number and member number for dimension and row
	 * dimension columns, and to "f" plus the column key and a string value for all other columns,
	 * e.g. column amount holding 100 gives famount=100. Entries whose collection is null are left
	 * out of both maps.
	 */
	private void getRowDimMap(Map<String, Long> templateIds, Map<String, Map<String, Map<String,String>>> RowDimMemberMap, Map<String, Map<String, Map<String,String>>> otherDimMemberMap) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
		for (String entryKey : templateIds.keySet()) {
			Map<String, Map<String,String>> RowDimMap = new LinkedHashMap<>(templateIds.size());
			Map<String, Map<String,String>> otherDimMap = new LinkedHashMap<>(templateIds.size());
			DynamicObjectCollection entryData = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
			EntryTemplateConfig tempConfig = this.getTempConfig(entryKey);
			Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
			if (entryData != null){
				for (int i = 0; i < entryData.size(); i++) {
					HashMap<String,String> rowMap = new HashMap<>(entryData.size());
					HashMap<String,String> otherMap = new HashMap<>(entryData.size());
					DynamicObject entryDataObj = entryData.get(i);
					for (BaseColumn baseColumn : tempConfig.getEntryColumns()) {
						String dimNumber = null;
						String key = null;

						if (baseColumn instanceof DimensionColumn) {
							DimensionColumn rowDimensionColumn = (DimensionColumn) baseColumn;
							dimNumber = rowDimensionColumn.getDimNumber();
							key = rowDimensionColumn.getKey();
							getRowDimMap(modelCacheHelper, rowMap, entryDataObj, dimNumber, key, dimViewMap);
						}else if (baseColumn instanceof RowDimensionColumn) {
							RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
							dimNumber = rowDimensionColumn.getDimNumber();
							key = rowDimensionColumn.getKey();
							getRowDimMap(modelCacheHelper, rowMap, entryDataObj, dimNumber, key, dimViewMap);
						} else {
							// Null values are omitted, so the other map holds only filled cells.
							key =  "f" + baseColumn.getKey();
							Object value = entryDataObj.get(baseColumn.getKey());
							if (value != null) {
								otherMap.put(key, String.valueOf(value));
							}

						}


					}
					RowDimMap.put(entryDataObj.getString("id"),rowMap);
					otherDimMap.put(entryDataObj.getString("id"),otherMap);
				}
				RowDimMemberMap.put(entryKey,RowDimMap);
				otherDimMemberMap.put(entryKey,otherDimMap);
			}
		}
	}

	/**
	 * Resolves the member by dimension number, the dataset's view for that dimension and the
	 * cell's id. An empty cell or an unknown member leaves rowMap unchanged.
	 */
	private void getRowDimMap(IModelCacheHelper modelCacheHelper, HashMap<String, String> rowMap, DynamicObject entryDataObj, String dimNumber, String key, Map<String, Long> dimViewMap) {
		DynamicObject dynamicObject = entryDataObj.getDynamicObject(key);
		if (dynamicObject != null) {
			Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), dynamicObject.getLong("id"));
			if (member == null) return;
			rowMap.put(dimNumber, member.getNumber());
		}
	}

	/**
	 * Sets up member show type handling after base initialization.
	 */
	@Override
	public void initialize() {
		super.initialize();
		this.dealMemberShowTypeChange();
	}

	/**
	 * A show-type change is recognized only when the split key has exactly two parts and the
	 * second is menuInfoClick.
	 */
	@Override
	protected boolean isChangeShowType(String[] split) {
		return split.length == 2 && split[1].equals("menuInfoClick");
	}

	/**
	 * No initial member show type is supplied for the audit bill.
	 */
	@Override
	protected String getInitMemberShowType(String[] split) {
		return null;
	}

	@Override
	protected String getMemberShowTypeNumber() {
		return "changemembershow";
	}

	/**
	 * Hides all three change-show buttons.
	 */
	@Override
	protected void setMemberShowInfoBtnStatus(BillFieldStatus fieldStatus) {
		String[] btnKeys = {"btn_changeshow0",
				"btn_changeshow1",
				"btn_changeshow2"};
		fieldStatus.addHideKeys(btnKeys);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		super.afterDoOperation(afterDoOperationEventArgs);
		// 改变成员显示方式
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Any operation key containing changemembershow updates how members are shown.
		if (operateKey.contains(this.getMemberShowTypeNumber())) {
			this.updateEntryMemberShow(operateKey);
		}
	}

	/**
	 * The text left after removing changemembershow is the new type, e.g. changemembershow1 gives
	 * 1. A type equal to the cached one does nothing. Otherwise the type is cached and only the
	 * current entry's grid columns are rebuilt on the client, by invoking createGridColumns with a
	 * freshly created entry control.
	 */
	private void updateEntryMemberShow(String operateKey) {
		String type = operateKey.replace(this.getMemberShowTypeNumber(), "");
		String memberShowType = (String) this.getView().getPageCache().get("memberShowType");
		if (type.equals(memberShowType)) {
			return;
		}
		this.getView().getPageCache().put("memberShowType", type);
		String currentEntityKey = this.getCurrentEntityKey();
		EntryTemplateConfig tempConfig = getTempConfig(currentEntityKey);
		EntryAp entryAp = this.createEntryAp(currentEntityKey, tempConfig);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		Map<String, Object> control = entryAp.createControl();
		clientViewProxy.preInvokeControlMethod(currentEntityKey, "createGridColumns", new Object[]{control});
	}

	/**
	 * The member show type is not cached for the audit bill.
	 */
	@Override
	protected boolean isCacheMemberShowType() {
		return false;
	}
}
