package kd.epm.eb.formplugin.applybill;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateAtAllCfgEntity;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplyDimAreaPanelEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements
		EntryGridBindDataListener,
		CellClickListener,
        TabSelectListener,
        BeforeF7SelectListener,
        RowClickEventListener,
        UploadListener,
        AttachmentDownloadListener,
        AttachmentOperaClickListener,
        SelectRowsEventListener, IApplyBill, MainPage {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);

	protected List<Map<String, String>> getSelectedMemberScope(String entityName){
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		Long bizCtrlRangeId = getBizCtrlRangeId();
		Map<String, Long> viewMap = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);

		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		EntryGrid entryGrid = getControl(entityName);
		int[] selectRows = entryGrid.getSelectRows();
		// Columns whose key ends with "_text" are dropped, so the key lookup below matches only
		// the main column.
		List<BaseColumn> mainColumns = entryTemplateConfig.getEntryColumns().stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());

		// Holds one map per selected row, in selection order, mapping dimension number to member
		// number.
		List<Map<String, String>> memberScopeList = new ArrayList<Map<String, String>>(selectRows.length);

		for (int rowIndex : selectRows) {
			Map<String, String> memberScope = new HashMap<String, String>(16);
			DynamicObject rowObj = getModel().getEntryRowEntity(entityName,rowIndex);
			for (String dimKey : entryTemplateConfig.getDimKeysList()) {
				// Every dimension key must have a matching main column; otherwise get() throws
				// NoSuchElementException.
				BaseColumn column = mainColumns.stream().filter(e -> e.getKey().equals(dimKey)).findFirst().get();
				String dimNumber;
				if(column instanceof DimensionColumn ){
					dimNumber = ((DimensionColumn) column).getDimNumber();

				}else if(column instanceof RowDimensionColumn){
					dimNumber = ((RowDimensionColumn)column).getDimNumber();
				}else {
					long dimId= ((RelationDimensionColumn) column).getDimensionId();
					dimNumber = modelCache.getDimension(Long.valueOf(dimId)).getNumber();
				}

				Object o = rowObj.get(column.getKey());
				// Each dimension cell of a selected row must hold a member object; an empty cell
				// fails here.
				long memberId = (Long)((DynamicObject)o).getPkValue();

				Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), Long.valueOf(memberId));

				memberScope.put(dimNumber, member.getNumber());
			}
			memberScopeList.add(memberScope);
		}
		return memberScopeList;
	}

/**
	 * @description 对选中的行打开其调整记录页面
	 * @param rowIndex
	 * @param entityName
	 */
	private void selectRowDimInfo(int rowIndex, String entityName) {
		DynamicObject row = getModel().getEntryRowEntity(entityName,rowIndex);
		// A row with id 0 has not been saved yet, so it has no adjustment record to show.
		if(row == null || row.getLong("id") == 0){
			//只针对存在数据Id的行，才可查看调整记录
			return;
		}

		EntryTemplateConfig entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName);
		FormShowParameter adjustShowPage = getAdjustRecordForm(entryTemplateConfig,row,entityName);
		if(adjustShowPage != null) {
			getView().showForm(adjustShowPage);
		}

		return;
	}

	/**
	 * Returns null by default, so no page opens unless a subclass overrides this.
	 */
	protected FormShowParameter getAdjustRecordForm(EntryTemplateConfig entryTemplateConfig, DynamicObject currentRowObj,String entityNumber) {
		return null;
	}

	protected void afterSaveData(BillSaveEventArgs eventArgs) {
		lockFieldAfterSave();

		saveQuoteInfo(eventArgs);

		setEntryRowChanged();

		reCacheInitEntityData();

		// Attachments are deleted before new ones are saved.
		deleteAttachment();
		saveAttachment();

		// 写入操作日志
		MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "BgApplyBillBasePlugin_27", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存单据“%1$s”成功", "BgApplyBillBasePlugin_28", "epm-eb-formplugin");
		// The log uses the bill number twice: as the log key and as the %1$s argument of the
		// description.
		writeLog(getBillNumber(), "save", opName, opDesc, new String[]{getBillNumber()});
	}

	protected void reCacheInitEntityData(){

	}

	protected void saveQuoteInfo(BillSaveEventArgs eventArgs){

	}
	/**
	 * 保存关联成员信息
	 */
	protected void saveQuteInfo4AuditBill(BillSaveEventArgs eventArgs) {
		//先查出当前保存修改的行
		Map<String, Map<Integer, Long>> newRowIndexMapId = eventArgs.getNewRowIndexMapId();
		if(newRowIndexMapId == null || newRowIndexMapId.isEmpty()) return;
		Map<String, Set<Integer>> selectRowIndex = new HashMap<>(newRowIndexMapId.size());
		// Only the row indexes are passed on; the new row ids are not used.
		newRowIndexMapId.forEach((k, v) -> selectRowIndex.put(k, v.keySet()));
		List<MemberQuoteDao> quoteList = selectMemberQList(selectRowIndex);
		// The quote service is called only when at least one dimension has members.
		if(quoteList.size() > 0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",new Object[]{quoteList});
		}
	}

	protected List<MemberQuoteDao> selectMemberQList(Map<String, Set<Integer>> selectRowIndex) {
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long billId = getBillId();

		List<MemberQuoteDao> quotes = Lists.newLinkedList();
		// A null map means every row of every entry. An entry with no key in the map is also taken
		// whole.
		if (selectRowIndex == null) {
			selectRowIndex = new HashMap<>(16);
		}
		// Linked map and sets keep first-seen order and drop member ids repeated across rows and
		// entries. This yields one quote per dimension.
		Map<Long, Set<Long>> dimMembers = Maps.newLinkedHashMap();
		for (Map.Entry<String, EntryTemplateConfig> templateConfig : this.getEntryInfoFromFormParam().getEntryTemplateConfig().entrySet()) {
			Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getValue().getDatasetId());
			String entryKey = templateConfig.getKey();
			Map<String, String> dimColumnNumbers = BgApplyBillUtils.getInstance().getDimColumnNumbers(templateConfig.getValue(), modelCacheHelper);
			DynamicObjectCollection entity = getModel().getEntryEntity(entryKey);
			Set<Integer> rowIndexs = selectRowIndex.get(entryKey);
			// Zero-based and counted for every row, to match the selected index sets.
			int rowIndex = 0;
			for (DynamicObject entryRow : entity) {
				if (rowIndexs == null || rowIndexs.contains(rowIndex)) {
					dimColumnNumbers.forEach((key, value) -> {
						DynamicObject dimMember = entryRow.getDynamicObject(key);
						if (dimMember != null) {
							String number = dimMember.getString("number");
							Dimension dimension = modelCacheHelper.getDimension(value);
							if (dimension != null) {
								Set<Long> members = dimMembers.computeIfAbsent(dimension.getId(), k -> new LinkedHashSet<>());
								members.add(dimension.getMember(dimViewMap.get(dimension.getNumber()), number).getId());
							}
						}
					});
				}
				rowIndex++;
			}
		}
		dimMembers.forEach((dimensionId, memberIds) -> {
			quotes.add(new MemberQuoteDao(modelId, getBizCtrlRangeId(), dimensionId, memberIds, MemberQuoteResourceEnum.ApplyBill, billId));
		});
		return quotes;
	}

	private void lockFieldAfterSave() {
		// 锁定前端控件
		this.getView().setEnable(false, new String[] { "billnumber" });
	}

	protected void batchSetItemVisable(boolean visable, BillFieldStatus status){

	}

	/**
	 * 获取单据编号
	 * 
	 */
	@Override
	public String getBillNumber() {
		String billNumber = (String) this.getModel().getValue("billnumber");
		return billNumber;
	}

	/**
	 * 保存单据
	 * @param isSubmit true-提交  false-保存
	 * @param opKey
	 * @param verifyResult
	 */
	@Override
	public void saveBillData(boolean isSubmit,String opKey,BillVerifyResult verifyResult) {
		BillSaveEventArgs eventArgs = new BillSaveEventArgs();
		eventArgs.setOpKey(opKey);
		eventArgs.setSubmit(isSubmit);
		// Attaching the event args lets the checks read the op key and the submit flag.
		verifyResult.setEventArgs(eventArgs);

		doCheckBeforeSave(verifyResult);

		refreshOlapDataBeforeSave();

		LogHelper logHelper = new LogHelper(this.getBillNumber(), log);
		beforeSaveBillData(eventArgs);
		logHelper.addInfoLog("doCheckBeforeSave");
		// doCheckBeforeSave and beforeSaveBillData may mark the result as failed. In that case
		// nothing is saved and no exception is raised.
		if(verifyResult.isSuccess()){
			// The bill save, the pre-finish hook and the OLAP write share one OLAP transaction.
			// afterSaveData runs only after this handle is closed and nothing was thrown.
			try (OlapTXHandle tx = OlapTX.required("saveBillData")) {
				try {
					saveBillData(eventArgs);
					logHelper.addInfoLog("saveBillData");
					beforeFinishSaveData(eventArgs);
					logHelper.addInfoLog("beforeFinishSaveData");
					saveAllTemplateDataToOlap(eventArgs);
					logHelper.addInfoLog("saveAllTemplateDataToOlap");
				} catch (Throwable e) {
					// Only a numeric out-of-range SQL cause is turned into a KDBizException here;
					// any other error goes on below to mark the transaction for rollback and is
					// rethrown.
					checkSqlException(e);
					tx.markRollback();
					log.info(getClass().getName() + "saveBillData:" + ThrowableHelper.toString(e));
					throw e;
				}
			}
			afterSaveData(eventArgs);
			logHelper.addInfoLog("afterSaveData");
		}
	}

	/**
	 * 判断所有维度成员是否有修改成员的权限
	 */
	private ArrayList<String> checkWriteAuthority() {
		ArrayList<String> entityMesg = new ArrayList<>(16);
		// When notRejectBill holds, the check is skipped and an empty list is returned.
		if (notRejectBill(getBillType())){
			return entityMesg;
		}
		IModelCacheHelper modelCacheHelper  = ModelCacheContext.getOrCreate(getModelId());
		Map<String, EntryTemplateConfig> entityTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
		Set<Long> tempIds = new HashSet<>(16);
		entityTemplateConfig.values().forEach( config -> tempIds.add(config.getTemplateID()));
		// Template id 0 is removed so that no column config is queried for it.
		tempIds.remove(Long.valueOf(0L) );
		//是否为驳回状态且是否是公式计算列【被驳回就是不可编辑列，特殊处理公式计算列】
		Set<String> fromEditcloKey = new HashSet<>(16);
		String fromEditCloumn = getPageCache().get("fromEditCloumn");
		if (fromEditCloumn != null) {
			fromEditcloKey = SerializationUtils.fromJsonString(fromEditCloumn, HashSet.class);
		}
		// If the page cache holds no edited column keys, there is nothing to check.
		if (fromEditcloKey.size() == 0){
			return entityMesg;
		}

		FormTypeEnum byBillType = ApplyTemplateColCfgService.getInstance().getFormTypeEnumByBillType(getBillType());

		Map<Long, Map<String, ApplyTemplateAtAllCfgEntity>> auditTrailAllCfg = ApplyTemplateColCfgService.getInstance().queryColAuditTrailAllCfgByTemplateId(tempIds, byBillType);

		// Entries whose key starts with the BIZ area number are skipped.
		List<Map.Entry<String, EntryTemplateConfig>> entryList = entityTemplateConfig.entrySet().stream().filter( e -> !e.getKey().startsWith(ApplyDimAreaPanelEnum.BIZ.getNumber())).collect(Collectors.toList());
		for(Map.Entry<String, EntryTemplateConfig> entry :entryList){
			EntryTemplateConfig templateConfig = entry.getValue();
			Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
			//权限检查实例化
			DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(getModelId(), getDatasetId(entry.getKey()));
			DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(getModelId(), getDatasetId(entry.getKey()));
			Map<String, Long> allGroup = new HashMap<>(16);
			//获取当前模板各列的审计线索配置
			Map<String, ApplyTemplateAtAllCfgEntity> refAuditTrail = auditTrailAllCfg.get(templateConfig.getTemplateID());
			Map<String, Long> hideDimMembers = templateConfig.getHiddenDimMemMap();
			// allGroup lives for the whole entry. Hidden dimension members go in first, and later
			// puts of measure and row dimensions replace values for the same dimension.
			allGroup.putAll(hideDimMembers);
			List<BaseColumn> rowBaseColumn = templateConfig.getEntryColumns().stream().filter(e -> e instanceof RowDimensionColumn).collect(Collectors.toList());
			String subtotalKey = templateConfig.getSubtotalKey();
			// i is incremented before the subtotal skip, so the message shows the 1-based row
			// position including subtotal rows.
			int i = 0;
			for( DynamicObject row : getModel().getEntryEntity(entry.getKey())){
				i++;
				// The subtotal field must hold a non-null Boolean, or the unboxing throws.
				if ((Boolean) row.get(subtotalKey)) {
					//过滤掉小计行
					continue;
				}
				List<BaseColumn> measureCols = templateConfig.getEntryColumns().stream().filter(e -> e instanceof DimensionDataColumn && templateConfig.getModifKeys().contains(e.getKey())).collect(Collectors.toList());
				for(BaseColumn column:measureCols){
					if (column.getIspullfrommodel()){
						continue;
					}
					String remidMesg = "";
					Set<String> fromFormulaKey = new HashSet<>(16);
					if (((DimensionDataColumn)column).getOpenCalFormula()){
						String formula = ((DimensionDataColumn) column).getFormula();
						for (String key:fromEditcloKey){
							// Substring match: any formula whose text contains an edited column
							// key counts as dependent.
							if (formula.contains(key)){
								remidMesg = ResManager.loadResFormat("(公式计算列)", "BgApplyBillBasePlugin_39", "epm-eb-formplugin");
								fromFormulaKey.add(column.getKey());
								break;
							}
						}
					}
					// Formula columns found so far join the edited set, so later columns and rows
					// whose formulas reference them are also checked.
					fromEditcloKey.addAll(fromFormulaKey);
					if (!fromEditcloKey.contains(column.getKey())){
						continue;
					}
					Map<String, Long> dimMeasureGroup = BgApplyBillUtils.getInstance().getDimMembersFromMeasureColumnIds(modelCacheHelper,column);
					// The audit trail adjust member is added only for bill types other than APPLY,
					// and only when the column has an adjust member number.
					if (refAuditTrail != null && !getBillType().equals(ApplyBillType.APPLY.getNumber())){
						ApplyTemplateAtAllCfgEntity auditTrailNums = refAuditTrail.get(column.getKey());
						if(auditTrailNums != null && StringUtils.isNotEmpty(auditTrailNums.getAdjustMembNum())) {
							Member metric = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, auditTrailNums.getAdjustMembNum());
							dimMeasureGroup.put(SysDimensionEnum.AuditTrail.getNumber(), metric.getId());
						}
					}
					allGroup.putAll(dimMeasureGroup);
					Map<String, Long> rowDimGroup = new HashMap<>(16);
					for(BaseColumn rowColumn : rowBaseColumn){
						RowDimensionColumn rowBaseCol = (RowDimensionColumn) rowColumn;
						DynamicObject rowObject = row.getDynamicObject(rowColumn.getKey());
						String dimNumber = rowBaseCol.getDimNumber();
						// Stays 0 when the cell is empty or the number is not found in the dataset
						// view.
						long dimNumberKey = 0;
						if(rowObject != null ){
							String number = rowObject.getString("number");
							Member metric = modelCacheHelper.getMember(rowBaseCol.getDimNumber(), viewIds.get(rowBaseCol.getDimNumber()), number);
							if(metric != null ){
								dimNumberKey = metric.getId();
							}
						}
						rowDimGroup.put(dimNumber,dimNumberKey);
					}
					allGroup.putAll(rowDimGroup);
					//根据权限核实当前列是否直接过滤
					if (!writePermChecker.hasAllPerm() && !readPermChecker.hasAllPerm()) {
						Map<String, MemberItem> memberGroup = new HashMap<>(16);
						for (Map.Entry<String, Long> dimEntry : allGroup.entrySet()) {
							MemberItem mi = new MemberItem(true, dimEntry.getValue());
							memberGroup.put(dimEntry.getKey(), mi);
						}
						if (readPermChecker.check(memberGroup)) {
							if (!writePermChecker.check(memberGroup)){
								String message = ResManager.loadResFormat("预算申报信息-%1中第%2行%3列%4", "BgApplyBillBasePlugin_36", "epm-eb-formplugin", entry.getValue().getName(), i, column.getTitle(), remidMesg);
								entityMesg.add(message);
							}
						}
					}
				}
			}
		}
		if (entityMesg.isEmpty()){
			return entityMesg;
		}
		// The dialog is shown only when there is at least one message.
		sendRemindMessage(entityMesg);
		return entityMesg;
	}
	//拼接无效数据解析，并且出现弹框提醒
	private void sendRemindMessage(ArrayList<String> remends){
		if (remends.isEmpty()){
			return;
		}
		StringBuilder msg = new StringBuilder();
		int i = 1;
		String detail =ResManager.loadKDString("当前用户没有以下填报数据的写入权限，导致此部分数据修改无效，以下数据无法进行提交。", "BgApplyBillBasePlugin_37", "epm-eb-formplugin");
		for (String remend : remends){
			// Items are numbered from 1, one per line, separated by CRLF.
			msg.append(i).append(".").append(remend).append("\r\n");
			i++;
		}
		this.getView().showMessage(detail ,msg.toString(), MessageTypes.Default);
	}

	private void checkSqlException(Throwable e){
		Throwable cause = e.getCause();
		if(cause instanceof SQLException){
			String sqlState = ((SQLException) cause).getSQLState();
			// SQL state 22003 is the standard numeric out-of-range code. Only the direct cause is
			// inspected; a match becomes a business error with the 12-digit limit message, and
			// anything else returns so the caller rethrows the original.
			if("22003".equals(sqlState)){
				throw new KDBizException(ResManager.loadKDString("保存失败，单元格录入数值超出录入范围，请控制录入数据在12位以内。", "BgApplyBillBasePlugin_33", "epm-eb-formplugin"));
			}
		}
	}

	/**
	 * 查询单据
	 * @param billNumbers 单号集合
	 * @return <单号,单据对象> map
	 */
	protected Map<Object, DynamicObject> queryApplyBill(Set<String> billNumbers) {
		QFilter filter = new QFilter("billnumber", "in", billNumbers);
		return BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());
	}

	protected Map<Object, DynamicObject> queryCenApplyBill(Set<String> billNumbers) {
		QFilter filter = new QFilter("billno", "in", billNumbers);
		return BusinessDataServiceHelper.loadFromCache("eb_centralappbill", filter.toArray());
	}

}
