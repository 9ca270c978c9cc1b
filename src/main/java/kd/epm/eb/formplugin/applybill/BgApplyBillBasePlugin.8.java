package kd.epm.eb.formplugin.applybill;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Base form plugin for budget apply bills. It links each main entry ("entryentityX") to a
 * business-detail entry ("bizentryentityX") and keeps the detail rows in a page-level cache keyed
 * by each row's dimension combination.
 */
public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);


	protected String billType = null;

	// 行维，明细合并维度，分录改变
	public void changeRowDimonPropertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only header ("h_") and entry ("e_") fields are handled. The first change in the set
		// decides both the entity and the row.
		if (name.startsWith("h_") || name.startsWith("e_")) {

			String entityname = changeSet[0].getDataEntity().getDataEntityType().getName();
			Object newValue = changeSet[0].getNewValue();
			BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
			Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();

			EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
			if (entryTemplateConfig1 == null) {
				return;
			}
			List<String> dimKeysList = entryTemplateConfig1.getDimKeysList();
			Long modelId = entryTemplateConfig1.getModelId();
			// Only configured dimension fields are remapped. A cleared value (null) is left as it
			// is.
			if (!dimKeysList.contains(name) || newValue == null) {
				return;
			}
			if (newValue instanceof DynamicObject) {
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				DynamicObject dvalue = (DynamicObject) newValue;
				String number = dvalue.getString("number");
				long modelid = dvalue.getLong("model.id");
				// modelId is tested for null first, so the unboxing in the comparison cannot
				// throw. A member already in the configured model needs no remapping.
				if (modelId == null || modelid == modelId) {
					return;
				}
				// The member is looked up again by its number inside the configured model, and
				// that copy replaces the one picked from the other model.
				QFilter filter = new QFilter("model.id", "=", modelId);
				filter.and(new QFilter("number", "=", number));

				DynamicObject rightData =
						BusinessDataServiceHelper.loadSingleFromCache(dvalue.getDataEntityType().getName(), filter.toArray());
				this.getModel().setValue(name, rightData, rowIndex);
			}
		}
	}

	protected void dealPropertyChanged(PropertyChangedArgs e) {
	}

	/**
	 * Only business-detail entries are cached. The whole entry collection is written for its
	 * detail key.
	 */
	private void bizentryChangeDataToCache(ChangeData changeData) {
		String entityname = changeData.getDataEntity().getDataEntityType().getName();
		// 业务明细分录修改时，将分录数据写入缓存
		if (!entityname.startsWith("bizentryentity")) {
			return;
		}
		String bizDetailKey = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityname).getBizDetailKey();

		DynamicObjectCollection bizentryEntity = this.getModel().getEntryEntity(entityname);
		addBizEntryCacheData(entityname, bizDetailKey, bizentryEntity);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			case "cancelCheckBusinessPlan":
				String busPlanDetailKey = getPageCache().get("busPlanDetailKey");
				String rowIndexStr = getPageCache().get("rowIndex");
				String calColumnsStr = getPageCache().get("calColumns");
				String notCalColumnsStr = getPageCache().get("notCalColumns");
				String entityname = getPageCache().get("entityname");
				String isCheck = getPageCache().get("isCheck");
				String dataEntityStr = getPageCache().get("dataEntity");
				String combineDimensionKey = getPageCache().get("combineDimensionKey");
				// The pending state is only applied when all of these cache entries were written
				// before the prompt. Otherwise the answer is ignored.
				if (rowIndexStr == null || calColumnsStr == null || notCalColumnsStr == null
						|| dataEntityStr == null || entityname == null || isCheck == null) {
					return;
				}
				int rowIndex = Integer.parseInt(rowIndexStr);
				// Yes applies the calculated values, blanks the other columns and drops the row's
				// detail rows. Any other answer ticks the detail flag again and reloads the detail
				// entry.
				if (event.getResult() == MessageBoxResult.Yes) {
					List<Map<String, String>> calColumns =
							(List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(calColumnsStr);
					List<Map<String, String>> notCalColumns =
							(List<Map<String, String>>) SerializationUtils.deSerializeFromBase64(notCalColumnsStr);
					DynamicObject dataEntity = (DynamicObject) SerializationUtils.deSerializeFromBase64(dataEntityStr);
					for (Map<String, String> calColumn : calColumns) {
						for (Map.Entry<String, String> calColumnMap : calColumn.entrySet()) {
							String calculate = calColumnMap.getValue();
							String key = calColumnMap.getKey();
							getModel().setValue(key, calculate, rowIndex);
						}
					}
					for (Map<String, String> notCalColumn : notCalColumns) {
						for (Map.Entry<String, String> notCalColumnMap : notCalColumn.entrySet()) {
							String key = notCalColumnMap.getKey();
							getModel().setValue(key, "", rowIndex);
						}
					}
					// "biz" + "entryentityX" gives "bizentryentityX", the same name the replace()
					// in refreshBizEntryDataAndPutCombineInfo produces.
					getModel().deleteEntryData("biz" + entityname);
					BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
					Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
					EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
					Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
					List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns()
							.stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
					String dimStr = joinCombineDimensionIds(dimCollect, dataEntity);
					String busPlanDetailRowInfo = dimStr;
					removeBizEntryRowsToCache("biz" + entityname, busPlanDetailRowInfo, combineDimensionKey, false, "", "");
					refreshBizEntryDataAndPutCombineInfo(dataEntity, entityname, Boolean.parseBoolean(isCheck));
				} else {
					getModel().setValue(busPlanDetailKey, true, rowIndex);
					entryentityRowClickToRefreshBizEntry(rowIndex, entityname);
				}
				break;
			case "unSubmit":
				// Only Cancel aborts. Every other result goes on to run the unsubmit operation.
				if (MessageBoxResult.Cancel.equals(event.getResult())) {
					return;
				}
				Object id = this.getValue("id", null);
				OperateOption op = OperateOption.create();
				op.setVariableValue("currbizappid", "bgmd");
				op.setVariableValue("appnumber", "bgmd");
				OperationResult operationResult = OperationServiceHelper
						.executeOperate("unsubmit", "eb_bgapplybill", new Object[] { id }, op);
				if (operationResult.isSuccess()) {
					log.info("BgApplyBillListPlugin.unSubmit: successful");
					getView().showSuccessNotification(
							ResManager.loadKDString("撤销成功。", "BgApplyBillBasePlugin_0", "epm-eb-formplugin", new Object[0]));
					afterUnSumbit();
				} else {
					// A failed unsubmit is raised as a business exception carrying only the first
					// error message.
					throw new KDBizException(
							ResManager.loadResFormat("撤销单据失败%1。", "BgApplyBillBasePlugin_2", "epm-eb-formplugin",
									new Object[] { getErrMessage(operationResult) })
					);
				}
				break;
			case "checkDataChange":
				if (event.getResult() == MessageBoxResult.Yes) {
					setDefaultValue();
					// The flag goes into the page cache before close() is called, so it is already
					// present while the view closes.
					getPageCache().put("close", "true");
					getView().close();
				}
				break;
			case "dealRowF7SlectColum":
				if (event.getResult() == MessageBoxResult.Yes) {
					String dealRowF7Newvalue = getPageCache().get("dealRowF7Newvalue");
					String dealRowF7Name = getPageCache().get("dealRowF7Name");
					String dealRowF7RowIndex = getPageCache().get("dealRowF7RowIndex");
					// Row property-change handling is switched off only while the confirmed value
					// is written back, so the write does not raise the same prompt again. Both
					// calls must stay paired.
					setNeedDealRowPropchange(false);
					this.getModel().setValue(dealRowF7Name, dealRowF7Newvalue, Integer.parseInt(dealRowF7RowIndex));
					setNeedDealRowPropchange(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns only the first error or validation message, or "" when there is none.
	 */
	private String getErrMessage(OperationResult operationResult) {
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		if (allErrorOrValidateInfo.size() > 0) {
			String message = allErrorOrValidateInfo.get(0).getMessage();
			return message;
		}
		return "";
	}

	/**
	 * A change to a field that is a key in bizSumColumns triggers recalculation of the summary
	 * fields.
	 */
	private void bizSumColumnFieldChange(String name, String entityname) {
		if (!entityname.startsWith("bizentryentity")) {
			return;
		}
		BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		Map<String, String> bizSumColumns = entryTemplateConfig.get(entityname).getBizSumColumns();
		if (bizSumColumns.containsKey(name)) {
			reCalcSummaryField(entityname);
		}
	}

	protected void refreshBizEntryDataAndPutCombineInfo(DynamicObject dataEntity, String entityname, boolean busdetail) {
		BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
		Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
		EntryTemplateConfig entryTemplateConfig1 = entryTemplateConfig.get(entityname);
		Set<String> dimKeysList = new HashSet<>(entryTemplateConfig1.getDimKeysList());
		List<BaseColumn> dimCollect = entryTemplateConfig1.getEntryColumns()
				.stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());

		// For example, "entryentity1" becomes "bizentryentity1". Note that replace() rewrites
		// every occurrence.
		String bizentityName = entityname.replace("entryentity", "bizentryentity");
		EntryTemplateConfig bizEntryCfg = entryTemplateConfig.get(bizentityName);
		String combineDimensionKey = bizEntryCfg.getCombineDimensionKey();
		// The detail entry is emptied in both branches. The rows created below therefore start at
		// index 0 and line up with matchEntry.
		getModel().deleteEntryData(bizentityName);
		if (busdetail) {  // 如果点开了明细填报框，那么则从缓存中将数据拿出，过滤后加载到分录
			String dimStr = joinCombineDimensionIds(dimCollect, dataEntity);
			// The dimension string of the focused row is remembered per main entry. The else
			// branch clears it with null.
			this.getView().getPageCache().put("combinedimension" + entityname, dimStr);
			BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
			Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
			Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(bizentityName);
			if (bizEntryData != null) {
				List<SimpleDynamicObject> matchEntry = new ArrayList<>(16);
				String currnetBizPlanTabKey = getCurrnetBizPlanTabKeyNotPrefix();
				for (SimpleDynamicObject entry : bizEntryData.values()) {
					Object combineDimensions = entry.getValue(combineDimensionKey);
					Object tabkey = entry.getValue(bizEntryCfg.getBizPlanTabKey());
					if (combineDimensions != null && isMatchEntry(combineDimensions.toString(), dimStr)) {
						// A detail row is shown only if its dimensions match this row and it
						// belongs to the business-plan tab that is currently selected.
						if (currnetBizPlanTabKey.equals(tabkey)) {// 只取当前业务计划页签的明细
							matchEntry.add(entry);
						}
					}
				}
				if (!matchEntry.isEmpty()) {
					// The rows are created in one batch inside init mode and then filled one by
					// one by index.
					getModel().beginInit();
					getModel().batchCreateNewEntryRow(bizentityName, matchEntry.size());
					getModel().endInit();
					for (int index = 0; index < matchEntry.size(); index++) {
						SimpleDynamicObject entry = matchEntry.get(index);
						DynamicObject dynamicObject = getModel().getEntryRowEntity(bizentityName, index);
						for (String fieldname : entry.getFieldNames()) {
							Object entryValue = entry.getValue(fieldname);
							// Date values are cached as strings with the field type holding the
							// class name, so they are parsed back before being set.
							if (Date.class.getName().equals(entry.getFieldType(fieldname)) && entryValue != null) {
								entryValue = DateTimeUtils.parseToDate(entryValue.toString());
							}
							dynamicObject.set(fieldname, entryValue);
							// A summary value the user cannot read on the main row is overwritten
							// with 0 after it is set.
							if (!checkBizAuthority(entryTemplateConfig1, dataEntity, bizEntryCfg, fieldname)) {
								dynamicObject.set(fieldname, 0);
							}
						}
					}
				}
			}
			getView().updateView(bizentityName);
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			EntryGrid entrygrid = this.getView().getControl(entityname);
			int currentRow = entrygrid.getEntryState().getFocusRow();
			String busPlanDetailKey = entryTemplateConfig1.getBusPlanDetailKey();
			boolean isopen = dataEntity.getBoolean(busPlanDetailKey);
			// While the detail panel is open, the focused main row's summary target columns are
			// locked, because the detail rows fill them.
			if (currentRow >= 0 && values.size() > 0 && isopen) {
				this.getView().setEnable(false, currentRow, values.toArray(new String[1]));
			}
		} else {
			getView().getPageCache().put("combinedimension" + entityname, null);
			getView().updateView(bizentityName);
			String billType = this.getBillType();
			// Only apply bills re-enable the summary columns. Calculated columns stay locked.
			if (!ApplyBillType.isApplyBill(billType)) {
				return;
			}
			Map<String, String> bizSumColumns = bizEntryCfg.getBizSumColumns();
			Collection<String> values = bizSumColumns.values();
			EntryGrid entrygrid = this.getView().getControl(entityname);
			int indexrow = entrygrid.getEntryState().getFocusRow();
			if (indexrow != -1) {
				for (String key : values) {
					if (isUnableEditColumn(entryTemplateConfig.get(entityname).getEntryColumns(), key)) {
						this.getView().setEnable(false, indexrow, key);
					} else {
						this.getView().setEnable(true, indexrow, key);
					}
				}
			}
		}
	}

	/**
	 * Returns false only for a summary number column whose hcolumnkey points to a main
	 * DimensionDataColumn that fails the read check. Every other column passes.
	 */
	private boolean checkBizAuthority(EntryTemplateConfig entryTemplateConfig, DynamicObject dataEntity, EntryTemplateConfig bizEntryCfg, String fieldname) {
		List<BaseColumn> entryColumns = bizEntryCfg.getEntryColumns();

		Optional<BaseColumn> first = entryColumns.stream()
				.filter(e -> e.getKey().equals(fieldname) && e instanceof NumberColumn && ((NumberColumn) e).isIssummary()).findFirst();
		if (first.isPresent()) {
			BaseColumn baseColumn = first.get();
			String hcolumnkey = ((NumberColumn) baseColumn).getHcolumnkey();
			Optional<BaseColumn> findColumn = entryTemplateConfig.getEntryColumns().stream()
					.filter(e -> e instanceof DimensionDataColumn).filter(e -> e.getKey().equals(hcolumnkey)).findFirst();
			if (findColumn.isPresent()) {
				BaseColumn mainBaseColumn = findColumn.get();
				Map<String, Long> mainRowDimGroup = getMainDimgroup(entryTemplateConfig, dataEntity);
				Map<String, Long> mainHideDimMembers = entryTemplateConfig.getHiddenDimMemMap();
				if (!checkAuthority(entryTemplateConfig.getDatasetId(), mainRowDimGroup, mainHideDimMembers, mainBaseColumn)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean checkAuthority(Long datasetId, Map<String, Long> mainRowDimGroup, Map<String, Long> mainHideDimMembers, BaseColumn column) {
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		Map<String, Long> dimMeasureGroup = BgApplyBillUtils.getInstance().getDimMembersFromMeasureColumnIds(
				modelCacheHelper, column
		);
		// Measure-column members with id 0 or less are skipped. The row dimensions and then the
		// hidden dimensions are added last, so they win on the same key.
		Map<String, Long> allDimGroup = new HashMap<>(16);
		for (Map.Entry<String, Long> stringLongEntry : dimMeasureGroup.entrySet()) {
			if (stringLongEntry.getValue() > 0) {
				allDimGroup.put(stringLongEntry.getKey(), stringLongEntry.getValue());
			}
		}
		allDimGroup.putAll(mainRowDimGroup);
		allDimGroup.putAll(mainHideDimMembers);
		DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(getModelId(), datasetId);
		Map<String, MemberItem> memberGroup = new HashMap<>(16);
		for (Map.Entry<String, Long> dimEntry : allDimGroup.entrySet()) {
			MemberItem mi = new MemberItem(true, dimEntry.getValue());
			memberGroup.put(dimEntry.getKey(), mi);
		}
		if (readPermChecker.hasAllPerm()) {
			return true;
		}
		// 正常检查主表维度成员权限。
		if (!readPermChecker.check(memberGroup)) {
			return false;
		}
		return true;
	}

	/**
	 * Maps dimension number to member id for each row-dimension column whose member id is above 0.
	 */
	private Map<String, Long> getMainDimgroup(EntryTemplateConfig entryTemplateConfig, DynamicObject dataEntity) {
		Map<String, Long> mainRowDimGroup = new HashMap<>(16);
		List<BaseColumn> mainRowCloumns = entryTemplateConfig.getEntryColumns().stream()
				.filter(e -> e instanceof RowDimensionColumn).collect(Collectors.toList());
		for (BaseColumn rowCloumn : mainRowCloumns) {
			RowDimensionColumn cloumn = (RowDimensionColumn) rowCloumn;
			DynamicObject dynamicObject = dataEntity.getDynamicObject(cloumn.getKey());
			if ((Long) dynamicObject.getPkValue() > 0) {
				mainRowDimGroup.put(((RowDimensionColumn) rowCloumn).getDimNumber(), (Long) dynamicObject.getPkValue());
			}
		}
		return mainRowDimGroup;
	}

	/**
	 * Joins the member ids in column order, each followed by "_", with "0" for an empty member.
	 * For example, 101, empty and 205 give "101_0_205_".
	 */
	protected String joinCombineDimensionIds(List<BaseColumn> dimCollect, DynamicObject dataEntity) {
		StringBuilder dimStr = new StringBuilder();
		for (BaseColumn col : dimCollect) {
			DynamicObject dimObject = dataEntity.getDynamicObject(col.getKey());
			dimStr.append(dimObject == null ? "0" : dimObject.getPkValue().toString()).append("_");
		}
		return dimStr.toString();
	}

	/**
	 * Same as above, except the column named currentKey uses oldValue. This rebuilds the
	 * combination the row had before the change.
	 */
	protected String joinCombineDimensionIds(List<BaseColumn> dimCollect, DynamicObject dataEntity, String currentKey, DynamicObject oldValue) {
		StringBuilder dimStr = new StringBuilder();
		for (BaseColumn col : dimCollect) {
			DynamicObject dimObject = null;
			if (col.getKey().equals(currentKey)) {
				dimObject = oldValue;
			} else {
				dimObject = dataEntity.getDynamicObject(col.getKey());
			}

			dimStr.append(dimObject == null ? "0" : dimObject.getPkValue().toString()).append("_");
		}
		return dimStr.toString();
	}

	/**
	 * When the lengths are equal, the strings must match exactly. Otherwise every id in
	 * combineDimensions must appear in dimStr. For example, "101_205_" matches "101_0_205_", but
	 * two different strings of equal length never match.
	 */
	protected Boolean isMatchEntry(String combineDimensions,String dimStr) {
		if (combineDimensions.length() == dimStr.length()) {
			if (StringUtils.equals(combineDimensions, dimStr)) {
				return true;
			}
		} else {
			String[] s = combineDimensions.split("_");
			String[] s1 = dimStr.split("_");
			Set<String> combineDimIds = new HashSet<>(Arrays.asList(s));
			Set<String> dimStrIds = new HashSet<>(Arrays.asList(s1));
			if (dimStrIds.containsAll(combineDimIds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when key names a column of the Cal type.
	 */
	private boolean isUnableEditColumn(List<BaseColumn> entryColumns, String key) {
		for (BaseColumn entryColumn : entryColumns) {
			if (StringUtils.equals(entryColumn.getType().getName(), ColumnEnum.Cal.getName())
					&& StringUtils.equals(key, entryColumn.getKey())) {
				return true;
			}
		}
		return false;
	}
}
