package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener,AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

	/**
	 * 重新计算金额合计字段，
	 *  1,获取模板配置，
	 *  2,获取业务组信息，组合维度字段
	 *  3,汇总字段，当期/年初字段
	 *  4，计算当前主分录上的所有合计字段
	 * @param bizentityName
	 */
	private void reCalcSummaryFieldEveryRow(String bizentityName) {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
		// For example, "bizentryentity1" maps to main entry "entryentity1". The same pairing is
		// produced by substring(3) in doBizPlanUpAfterAddRow.
		String mainEntryName = bizentityName.replace("bizentryentity", "entryentity");
		EntryTemplateConfig bizTemplateConfig = entryTemplateConfig.get(bizentityName);
		Map<String, String> bizSumColumns = bizTemplateConfig.getBizSumColumns();
		Set<String> mainCurrencyColumnKeys = entryTemplateConfig.get(mainEntryName).getCurrencyColumnKeys();
		bizTemplateConfig.getCurrencyColumnKeys();
		BigDecimal unitData = getUnitData(bizTemplateConfig.getUnit());

		EntryTemplateConfig mainEntryTemplateConfig = entryTemplateConfig.get(mainEntryName);

		Set<String> dimKeysList = new HashSet<>(mainEntryTemplateConfig.getDimKeysList());
		mainEntryTemplateConfig.selectColumnMap();
		List<BaseColumn> dimCollect = mainEntryTemplateConfig.getEntryColumns().stream()
				.filter(ee -> dimKeysList.contains(ee.getKey()))
				.collect(Collectors.toList());

		DynamicObjectCollection entryEntity = getModel().getEntryEntity(mainEntryName);
		String busPlanDetailKey = mainEntryTemplateConfig.getBusPlanDetailKey();
		// The row index advances for every row, including rows skipped below, so setValue writes
		// to the row being iterated.
		int i=0;
		for (DynamicObject dataentity : entryEntity) {
			// Rows whose detail flag is off keep their current totals untouched.
			boolean isopen = dataentity.getBoolean(busPlanDetailKey);
			if (isopen) {
				String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
				//获取缓存的业务录入
				BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
				Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
				Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
				String combineDimensionKey = bizTemplateConfig.getCombineDimensionKey();
				if (null != bizEntryData) {
					List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
					for (SimpleDynamicObject entry : bizEntryData.values()) {
						Object combineDimensions = entry.getValue(combineDimensionKey);
						// Detail rows with no combined dimension value never match.
						if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
							matchEntry.add(entry);
						}
					}
					/**
					 * 获取对应 当期的维度
					 */
					Map<String, Set<String>> hcolumnMapSumKeys = new HashMap<>(16);
					// Inverts bizSumColumns from detail field to main column into main column to
					// detail fields, because several detail fields can roll up into one main
					// column.
					for (Map.Entry<String, String> column : bizSumColumns.entrySet()) {
						String sumfield = column.getKey();
						String hcolumnkey = column.getValue();
						Set<String> sumkeys = hcolumnMapSumKeys.computeIfAbsent(hcolumnkey, s -> new HashSet<>(16));
						sumkeys.add(sumfield);
					}
					/**
					 * 查询默认业务组的设定的字段
					 */
					String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(bizTemplateConfig.getTemplateID()), dimStr);
					Map<String, Set<String>> bizPlanRangeSumKeys = getBizPlanRangeSumKeys(templateIdAndDimStr, mainEntryName, dataentity);
					log.info("bizPlanRangeSumKeys：" + SerializationUtils.toJsonString(bizPlanRangeSumKeys));
					//汇总 到当前主行数据
					for (Map.Entry<String, Set<String>> stringSetEntry : hcolumnMapSumKeys.entrySet()) {
						String hcolumkey = stringSetEntry.getKey();
						Set<String> sumfield = stringSetEntry.getValue();

						Set<String> findsumfields = null;
						if (null != bizPlanRangeSumKeys) {
							Object data = bizPlanRangeSumKeys.get(hcolumkey);
							if (null != data) {
								// After JSON deserialization the range value can arrive as an
								// ArrayList, so it is turned into a Set. Any other value is
								// assumed to already be a Set.
								if (data instanceof ArrayList) {
									findsumfields = (Set) ((ArrayList) data).stream().collect(Collectors.toSet());
								} else {
									findsumfields = (Set) data;
								}
							}
						}
						if (null != findsumfields && !findsumfields.isEmpty()) {
							// When the template range lists fields for this main column, only
							// those fields are summed. A missing or empty range keeps every mapped
							// field. retainAll changes the set in place, which is safe because
							// hcolumnMapSumKeys is rebuilt for each row.
							sumfield.retainAll(findsumfields);
						}
						//遍历明细字段 ，获取对应的业务组的字段值
						BigDecimal sumresult = BigDecimal.ZERO;
						for (int index = 0; index < matchEntry.size(); index++) {
							SimpleDynamicObject entry = matchEntry.get(index);
							for (String fieldname : entry.getFieldNames()) {
								Object entryValue = entry.getValue(fieldname);
								BigDecimal bvalue = BigDecimal.ZERO;
								if (sumfield.contains(fieldname)) {
									// Only BigDecimal and Integer values are added. Any other
									// type, including null, counts as zero.
									if (entryValue instanceof  BigDecimal) {
										bvalue =  (BigDecimal) entryValue;
									} else if(entryValue instanceof  Integer){
										bvalue = new BigDecimal(((Integer) entryValue).intValue());
									}
									sumresult = sumresult.add(bvalue);
								}
							}
						}
						//对于主分录是否就是万元录入的，这里需要再除以一次
						if (mainCurrencyColumnKeys.contains(hcolumkey)) {
							// BigDecimal.divide without a scale needs a nonzero unitData and an
							// exact quotient, or it throws ArithmeticException. For example, if
							// unitData is 10000, a sum of 125000 becomes 12.5.
							sumresult = sumresult.divide(unitData);
						}
						getModel().setValue(hcolumkey, sumresult, i);
					}
				}
			}
			i++;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	/**
	 * 新增行后，按分录类型处理业务明细分录行或主分录行
	 * @param e
	 */
	protected void doBizPlanUpAfterAddRow(AfterAddRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		//明细分录上做新增
		if(entityName.startsWith("bizentryentity")) {
			String notaddbizrow = (String) getView().getPageCache().get("notaddbizrow");
			// A page cache flag of "1" suppresses all stamping of newly added detail rows.
			if(StringUtils.isNotEmpty(notaddbizrow) && "1".equals(notaddbizrow)){
				return;
			}
			// Drops the three-character prefix, so "bizentryentity1" becomes "entryentity1".
			String mainEntityName = entityName.substring(3);
			BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfo.getEntryTemplateConfig();
			String busPlanDetailRowInfo = (String) getView().getPageCache().get("combinedimension" + mainEntityName);

			EntryTemplateConfig bizEntryTempCfg = entryTemplateConfig.get(entityName);
			String combineDimensionKey = bizEntryTempCfg.getCombineDimensionKey();
			String bizDetailKey = bizEntryTempCfg.getBizDetailKey();
			String bizPlanTabKey = bizEntryTempCfg.getBizPlanTabKey();
			String bizPlanTabKeyValue = getCurrnetBizPlanTabKeyNotPrefix();
			EntryTemplateConfig mainEntryTempCfg = entryTemplateConfig.get(mainEntityName);

			// Only columns on the currently selected plan tab are considered. With no tab value
			// the list is empty, so no main row values are copied.
			List<String> bizPlanColumns = bizEntryTempCfg.getEntryColumns().stream()
					.filter(s -> StringUtils.isNotEmpty(bizPlanTabKeyValue) && bizPlanTabKeyValue.equals(s.getBizPlanTabKey()))
					.map(s -> s.getKey())
					.collect(Collectors.toList());

			Map<String, String> bizrowkeyMaprownumber = bizEntryTempCfg.selectColumnMapDimNum();
			Map<String, String> bizrowkeyMaprownumber2 = new HashMap<>(16);
			for (Map.Entry<String, String> stringStringEntry : bizrowkeyMaprownumber.entrySet()) {
				String key = stringStringEntry.getKey();
				String value = stringStringEntry.getValue();
				if (bizPlanColumns.contains(key)) {
					bizrowkeyMaprownumber2.put(key, value);
				}
			}

			Map<String, String> mainrowkeyMaprownumber = mainEntryTempCfg.selectColumnMapDimNum();

			List<String> mainRowDimNums = mainEntryTempCfg.getRowDimNums();
			List<String> bizRowDimNums = new ArrayList<>(bizrowkeyMaprownumber2.values());
			// Row dimension numbers shared by this tab's columns and the main entry. Each one
			// pairs a detail column with the main column whose value is copied into the new detail
			// row.
			List<String> sameRowNums = bizRowDimNums.stream().filter(s -> mainRowDimNums.contains(s)).collect(Collectors.toList());

			Map<String, String> bizRowKeyMapMainRowkey = new HashMap<>(16);
			for (String sameRowNum : sameRowNums) {
				String mainkey = ApplyTemplateUtils.getMapKeyByValue(mainrowkeyMaprownumber, sameRowNum);
				String bizkey = ApplyTemplateUtils.getMapKeyByValue(bizrowkeyMaprownumber2, sameRowNum);
				if(StringUtils.isNotEmpty(mainkey) && StringUtils.isNotEmpty(bizkey)){
					bizRowKeyMapMainRowkey.put(bizkey, mainkey);
				}
			}
			EntryGrid entrygrid = (EntryGrid) this.getView().getControl(mainEntityName);
			int currentRowIndex = entrygrid.getEntryState().getFocusRow();
			DynamicObject mainRow = null;
			// A focus row of -1 means no main row is selected, and then nothing is copied from it.
			if(currentRowIndex > -1){
				 mainRow = getModel().getEntryRowEntity(mainEntityName, currentRowIndex);
			}
			// New rows are stamped, and the cache updated, only when the page cache holds the
			// combined dimension of the main entry.
			if(StringUtils.isNotEmpty(busPlanDetailRowInfo)) {
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for (RowDataEntity row : rowDataEntities) {
					getModel().setValue(combineDimensionKey, busPlanDetailRowInfo, row.getRowIndex());
					// Each new detail row gets a fresh global id as a string. The cache is keyed
					// by this id.
					getModel().setValue(bizDetailKey, String.valueOf(DBServiceHelper.genGlobalLongId()) , row.getRowIndex());
					getModel().setValue(bizPlanTabKey, bizPlanTabKeyValue , row.getRowIndex());
					if(! bizRowKeyMapMainRowkey.isEmpty() && null != mainRow){
						for (Map.Entry<String, String> stringStringEntry : bizRowKeyMapMainRowkey.entrySet()) {
							String bizkey = stringStringEntry.getKey();
							String mainkey = stringStringEntry.getValue();
							getModel().setValue(bizkey, mainRow.get(mainkey), row.getRowIndex());
						}
					}
				}
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
				// The whole detail collection is written to the cache, so rows already cached are
				// written again under their own detail id.
				addBizEntryCacheData(entityName,bizDetailKey, entryEntity);
			}
		} else if(entityName.startsWith("entryentity")) {
			int indexRow = e.getInsertRow();
			// For a new main row, the plan tab is rebuilt before the detail entry is refreshed for
			// the inserted row.
			buildBusPlanTab(getCurrentTemplate(), new ArrayList<>(16),false);
			entryentityRowClickToRefreshBizEntry(indexRow,entityName);
		}
	}

	protected BizEntryCacheData getBizEntryCacheData() {
		// Returns a new deserialized object, or an empty one when the cache is empty. Callers must
		// put it back to keep any changes.
		String bizEntryCacheStr = (String) getView().getPageCache().get("bizEntryCache");
		BizEntryCacheData bizEntryCacheData;
		if (StringUtils.isEmpty(bizEntryCacheStr)) {
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		return bizEntryCacheData;
	}

	/**
	 * 移除 本地缓存 中组合维度匹配的明细行数据
	 * @param bizentryname
	 * @param dimGroupStr
	 * @param combineDimensionKey
	 * @return
	 */
	protected BizEntryCacheData removeBizEntryRowsToCache(String bizentryname, String dimGroupStr ,String combineDimensionKey, Boolean isRemoveByBizTabkey,String tabkey,String tabkeyValue) {
		String bizEntryCacheStr = (String) getView().getPageCache().get("bizEntryCache");
		BizEntryCacheData bizEntryCacheData ;
		if(StringUtils.isEmpty(bizEntryCacheStr)){
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		Map<String, SimpleDynamicObject> bizEntryDynamicObjCol = bizEntryCacheData.getBizEntryDynamicObjCol(bizentryname);
		if(null != bizEntryDynamicObjCol  && !bizEntryDynamicObjCol.isEmpty() && StringUtils.isNotEmpty(dimGroupStr)) {
			bizEntryDynamicObjCol.entrySet().removeIf(entry -> {
				SimpleDynamicObject value = entry.getValue();
				Object dimGroup = value.getValue(combineDimensionKey);
				// Matches only when the stored value equals the group string. A null or non-string
				// value is never removed.
				if (dimGroupStr.equals(dimGroup)) {
					//只移除当前业务包tab上的内容
					if(isRemoveByBizTabkey){
						Object tabkeyv = value.getValue(tabkey);
						if(tabkeyValue.equals(tabkeyv)){
							return true;
						}
						return false;
					}
					return true;
				}
				return false;
			});
		}
		// The cache is written back even when no row was removed.
		getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
		return bizEntryCacheData;
	}

	/**
	 * 添加录入数据到缓存
	 * @param bizEntityName
	 * @param bizdetailkey
	 * @param entrys
	 */
	protected void addBizEntryCacheData(String bizEntityName,String bizdetailkey,  DynamicObjectCollection entrys) {
		String bizEntryCacheStr = (String) getView().getPageCache().get("bizEntryCache");
		BizEntryCacheData bizEntryCacheData ;
		if(StringUtils.isEmpty(bizEntryCacheStr)){
			bizEntryCacheData = new BizEntryCacheData();
		} else {
			bizEntryCacheData = SerializationUtils.fromJsonString(bizEntryCacheStr, BizEntryCacheData.class);
		}
		for (DynamicObject bizentry : entrys) {
			String detailId = bizentry.getString(bizdetailkey);

			bizEntryCacheData.addBizEntryRowToCache(bizEntityName, detailId,  bizentry);
		}
		getView().getPageCache().put("bizEntryCache", SerializationUtils.toJsonString(bizEntryCacheData));
	}

	/**
	 * 操作完成后刷新单据及表格
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		Object operateSource = afterDoOperationEventArgs.getSource();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		//提交后刷新
		if(operateSource instanceof Submit && operationResult.isSuccess()){
			afterSubmit();
			getView().invokeOperation("refresh");
			upDataTable();
		} else if(operateSource instanceof UnSubmit && operationResult.isSuccess()){
			//撤销提交后刷新
			upDataTable();
			afterUnSumbit();
		} else if(operateSource instanceof Save  && operationResult.isSuccess()){
			getView().invokeOperation("refresh");
			upDataTable();
		} else if(operateSource instanceof NewEntry) {
			String operateKey = ((NewEntry) operateSource).getOperateKey();
			// For example, "newentry1" becomes "entryentity1". The appended row is the last one,
			// so with 3 rows index 2 is locked.
			String entryKey = operateKey.replace("newentry","entryentity");
			int rowCount = getModel().getEntryRowCount(entryKey);
			lockCellsByRows(entryKey,new int[]{rowCount- 1},false,true);
		}
		// Attachments are reset after every operation, whether it succeeded or not.
		setAttachments();
	}
	/**
	 * 刷新当前主分录表格
	 */
	private void upDataTable() {
		String currentEntityKey = getCurrentEntityKey();
		// With no current entry key the table is left as it is.
		if (currentEntityKey != null && !"".equals(currentEntityKey)) {
			afterMainEntityTabChange(currentEntityKey);
		}

	}

	/**
	 * 增加事件，监听基础资料列字段，用于设置基础资料字段及列头之间的维度关联
	 */
	private void addRelationDimListener() {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		if (entryInfo != null) {
			Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
			entryConfigInfo.values().forEach(entryTemplateConfig -> entryTemplateConfig.getEntryColumns().forEach(column -> {
				if (column.getType() == ColumnEnum.RelationDimension) {
					BasedataEdit basedataEdit = (BasedataEdit) getControl(column.getKey());
					if (basedataEdit != null) {
						basedataEdit.addBeforeF7SelectListener(this);
					}
				}
			}));
		}
	}

	/**
	 * 为维度列及行维度列添加F7过滤监听
	 */
	private void addBaseDataListener() {
		BgApplyENtryInfo entryInfo = getEntryInfoFromFormParam();
		if (entryInfo != null) {
			Map<String, EntryTemplateConfig> entryConfigInfo = entryInfo.getEntryTemplateConfig();
			entryConfigInfo.values().forEach(entryTemplateConfig -> entryTemplateConfig.getEntryColumns().forEach(column -> {
				if (column.getType() == ColumnEnum.Dimension || column.getType() == ColumnEnum.RowDimension) {
					BasedataEdit basedataEdit = (BasedataEdit) getControl(column.getKey());
					if (basedataEdit != null) {
						// Each column gets its own listener, which captures that column and its
						// entry config.
						basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
							@Override
							public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
								if (column.getType() == ColumnEnum.Dimension) {
									DimensionColumn dimensionColumn = (DimensionColumn) column;
									beforeFilterDimensionF7(dimensionColumn.getBussinessModelId(), dimensionColumn.getDimensionMemberRanges(), beforeF7SelectEvent);
								} else if (column.getType() == ColumnEnum.RowDimension) {
									RowDimensionColumn rowdimensionColumn = (RowDimensionColumn) column;
									boolean isBusPlanDetail = checkIsBusPlanDetailKey(entryTemplateConfig, beforeF7SelectEvent.getRow(), column);
									beforeFilterRowDimensionF7(rowdimensionColumn.getBussinessModelId(), rowdimensionColumn.getDimensionMemberRanges(), beforeF7SelectEvent, rowdimensionColumn, entryTemplateConfig,isBusPlanDetail);
								}
							}
						});
					}
				}
			}));
		}
	}

	private boolean checkIsBusPlanDetailKey(EntryTemplateConfig entryTemplateConfig, int rowIndex, BaseColumn column){
		// Only columns keyed with "h_" read the row's detail flag. The value is unboxed, so it
		// must be non-null there.
		if(column.getKey().startsWith("h_")){
			return (Boolean) getModel().getValue(entryTemplateConfig.getBusPlanDetailKey(),rowIndex);
		}
		return false;
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		loadBillData();
	}

	protected Long getBizCtrlRangeId() {
		// The id comes from the custom parameter first, then from the scheme's bizrange, and falls
		// back to 0.
		Long id = (Long) getView().getFormShowParameter().getCustomParam("bizCtrlRangeId");
		if (id != null) {
			return id;
		}
		DynamicObject schemeObj = (DynamicObject) getModel().getValue("applyscheme");
		if (schemeObj != null) {
			return schemeObj.getLong("bizrange.id");
		}
		return 0L;
	}

	@Override
	public void afterLoadData(EventObject e) {
		loadBillData();
	}

	protected boolean isAddNewForm() {
		return getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}

	private void loadBillData() {
		initBillBaseInfo();
		beforeInitEntityData();
		initEntityData();

        afterInitEntityData();
        // Populating the form sets values, so the changed flag is reset to keep a freshly loaded
        // bill from counting as edited.
        this.getModel().setDataChanged(false);
        this.addCustomBtnToAttachPanel();
	}
	
	private void addCustomBtnToAttachPanel() {
		AttachmentPanel attachmentPanel = this.getAttachmentPanel();
		List<AttachBtnOption> btns = new ArrayList<>(16);
		btns.add(new AttachBtnOption("viewSourceBillBtn",
				new LocaleString(ResManager.loadKDString("来源单据", "BgApplyBillBasePlugin_attachment_01",
						"epm-eb-formplugin", new Object[0]))));
		attachmentPanel.addAttachOperaBtn(btns);
	}
}
