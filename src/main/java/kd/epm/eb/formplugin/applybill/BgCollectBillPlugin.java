/*
 * Runs a collect-type budget apply bill form: choosing a collect organization, pulling the apply
 * bills under it into the entries, locking rows and setting buttons by bill status. A change to
 * collectorg either clears and reloads the entries at once or, when an org was already set, asks
 * for confirmation and finishes in confirmCallBack. An org picked from a selector arrives in
 * closedCallBack and is checked against other collect bills of the same model and scheme.
 * getBillDataFromDB builds the central approval show info for the org and keeps it as JSON in the
 * page cache, where getCentralAppShowInfo reads it back.
 */
package kd.epm.eb.formplugin.applybill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillEntityData;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.EntityCellBaseData;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.centralapproval.CentralAppChain;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Collect bill plugin that layers collect-org handling, row locking for non-leaf rows and cached
 * approval show info over the tree-entry apply bill behaviour it inherits.
 */
public class BgCollectBillPlugin extends BgApplyBillMultColTreePlugin implements IApApplyCollectBill,IApAuditBill{

	@Override
	public void dealPropertyChanged(PropertyChangedArgs e) {
		// Each handler checks the changed property name itself, so all three run for every
		// property change.
		dealCollectOrgChange(e);
		dealDimColumnChange4CollectBill(e);
		dealDimTextColumnChange(e);
	}

	@Override
	protected void afterInitEntityData() {
		super.afterInitEntityData();
		// Reads the show info cached by getBillDataFromDB; if nothing is cached yet, an empty
		// CentralAppShowInfo is passed instead.
		initAdjustRecord(getCentralAppShowInfo(),getEntryInfoFromFormParam());
	}

	@Override
	protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter){
		// Templates come from the apply scheme in the form parameter rather than from template ids
		// passed in directly.
		return queryTempIdsByScheme(formShowParameter);
	}
	
	private void dealCollectOrgChange(PropertyChangedArgs e){
		String name = e.getProperty().getName();
		if("collectorg".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change is read, so a batch change of several rows is judged by its
			// first entry.
			DynamicObject dy = (DynamicObject) changeSet[0].getOldValue();
			// No previous org means no data to lose, so the entries are reloaded without asking.
			if(dy==null) {
				updateCollectBillEntity();
			}else {
				// The old id is kept so the Cancel branch of confirmCallBack can put it back.
				getPageCache().put("oldOrg", dy.getString("id"));
				getView().showConfirm(ResManager.loadKDString("切换汇总组织将清除数据，是否切换？",
						"BgApplyBillPlugin_80", "epm-eb-formplugin", new Object[] {}),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgPropChange", this));
			}
		}
	}

	@Override
	protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
		// The base checks run first; each further check adds its message to the same result, so
		// all failures are reported together.
		super.doCheckBeforeSave(verifyResult);
		checkCollectOrg(verifyResult);
		checkBillExist(verifyResult);
		checkBillNumberRepeat(verifyResult);
	}
	
	private void checkCollectOrg(BillVerifyResult verifyResult){
		Long currentOrgId = getCurrentCollectOrg();
		if(currentOrgId == null) {
			verifyResult.setSuccess(false);
			verifyResult.addResutInfo(ResManager.loadKDString("请选择汇总组织。",
					"BgApplyBillPlugin_13", "epm-eb-formplugin", new Object[] {}));
		}
	}

	private void updateCollectBillEntity(){
		DynamicObject org = (DynamicObject) getModel().getValue("collectorg");
		// Entries are cleared before the reload so rows from the previous org or bill selection do
		// not mix with the new data.
		clearEntryData();
		reloadEntityData();
	}
	
	private void setAuditPath(CentralAppChain chain){
		// The chain is stored as JSON in the auditpath field; getBillDataFromDB writes it only for
		// new bills.
		String string = SerializationUtils.toJsonString(chain);
		getModel().setValue("auditpath", string);
	}
	
	@Override
	protected void afterReloadEntityData(String entityKey, EntryTemplateConfig templateConfig, List<Integer> rowsIndex) {
		super.afterReloadEntityData(entityKey,templateConfig,rowsIndex);
		// Locking and the adjusted-column sign apply only to the main entry; other entries keep
		// the base reload behaviour.
		if(isMainEntry(entityKey)){
			int[] indexs = CommonServiceHelper.changeIntArrays(rowsIndex);
			lockCellsByRows(entityKey,indexs,true,true);
			lockRowByDetailAt(entityKey, rowsIndex);
			lockNotDetailRow(rowsIndex, entityKey);
			setAdjustedColumnSign(entityKey,templateConfig,rowsIndex);
		}
	}

	@Override
	protected void afterOpenChildRow(List<Integer> rowNums, String entityKey) {
		super.afterOpenChildRow(rowNums, entityKey);
		lockRowByDetailAt(entityKey, rowNums);
		lockNotDetailRow(rowNums, entityKey);
		setAdjustedColumnSign(entityKey,getTempConfig(entityKey),rowNums);
	}
	
	private void lockNotDetailRow(List<Integer> rowNums,String entityKey){
		// Returns early so handleFieldUpdate is not called with an empty status.
		if(rowNums.isEmpty())return;
		ApplyBillEntityData currentNodeData = getOrCacheBillEntityNodeData(entityKey,null).getCurrentNodeData();
		BillFieldStatus billFieldStatus = new BillFieldStatus();
		for (int index : rowNums) {
			if(!isDetailRow(entityKey, index,currentNodeData)){
				billFieldStatus.addLockRow(entityKey, index);
			}
		}
		// Unlike selectLockRow4NoDetail, the lock is applied here at once instead of being added
		// to a status built by the caller.
		handleFieldUpdate(billFieldStatus);
	}

	private void selectLockRow4NoDetail(BillFieldStatus billFieldStatus){
		// Scans every row of every main entry in the template config, for the full status refresh
		// made by setRowStatus.
		getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entryKey,tempConfig)->{
			if(isMainEntry(entryKey)) {
				int entryRowCount = getModel().getEntryRowCount(entryKey);
				if(entryRowCount>0) {
					ApplyBillEntityData currentNodeData = getOrCacheBillEntityNodeData(entryKey,null).getCurrentNodeData();
					for (int index = 0;index < entryRowCount;index++)
					{
						if(!isDetailRow(entryKey, index,currentNodeData)){
							billFieldStatus.addLockRow(entryKey, index);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns true when the row has no entity or every dimension cell is a leaf, and false as soon
	 * as one cell is missing or not a leaf; with no base data keys, any row counts as detail.
	 */
	private boolean isDetailRow(String entryKey,int rowIndex,ApplyBillEntityData currentNodeData){
		DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, rowIndex);
		if(entryRowEntity!=null){
			Long rowId = entryRowEntity.getLong("id");
			// 按行ID取此节点数据中的行索引
			int rowIndexByRowId = currentNodeData.getRowIndexByRowId(rowId);
			for (String dimColKey : currentNodeData.getBaseDataKeys())
			{
				EntityCellBaseData cellBaseData = currentNodeData.getCellBaseData(rowIndexByRowId,dimColKey);
				// The empty branch means "keep checking"; only a null or non-leaf cell ends the
				// loop early.
				if(cellBaseData!=null && cellBaseData.isLeaf()){
				}else{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void updateStatusForUnSubmit(BillFieldStatus status) {
		super.updateStatusForUnSubmit(status);
		// Collect bills are built from the selected apply bills, so the data init button stays
		// hidden even while the bill can be edited.
		status.addHideKeys("btn_datainit");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String backKey = closedCallBackEvent.getActionId();
		switch (backKey) {
			case "collectorg":
				dealCollectOrgCallBack(closedCallBackEvent);
				break;
			case "orgPropChange":
				// Nothing to do here; this id is handled in confirmCallBack, where the message box
				// result is available.
				break;
			case "btn_selappbill":
				// The selector is expected to return a set of apply bill ids; an empty or null set
				// leaves the bill unchanged.
				Set<Long> selAppBills = (Set<Long>) closedCallBackEvent.getReturnData();
				callUpdateCollectBill(selAppBills);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		final String callBackId = event.getCallBackId();
		switch (callBackId) {
		case "orgPropChange":
			if(event.getResult().equals(MessageBoxResult.Yes)){
				// The selected apply bills belong to the old org, so both cached selections are
				// dropped before the reload.
				getPageCache().remove("selappbills");
				getPageCache().remove("selBillAfterFilter");
				//确认后清空所有分录数据
				clearEntryData();
				updateCollectBillEntity();
			}else {
				// The old value is restored inside beginInit/endInit so it is treated as
				// initialization rather than a new user edit that would start the confirmation
				// again.
				getModel().beginInit();
				String oldOrg = getPageCache().get("oldOrg");
				getModel().setValue("collectorg",oldOrg);
				getModel().endInit();
				getView().updateView("collectorg");
			}
			break;
		default:
			break;
		}
	}

	private void dealCollectOrgCallBack(ClosedCallBackEvent closedCallBackEvent) {
		ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (rows == null || rows.size() == 0) {
			return;
		}
		// 只取第一个选中的组织
		Long collectOrgId = IDUtils.toLong(rows.get(0).getPrimaryKeyValue());
		// Looks for collect bills with the same model, apply scheme and collect org; the result
		// decides whether this org may be used.
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("billtype", "=", "collect");
		filter.and("applyscheme", "=", getSchemeId());
		filter.and("collectorg", "=", collectOrgId);
		try {
			Map<Object, DynamicObject> eb_bgapplybill = BusinessDataServiceHelper
					.loadFromCache("eb_bgapplybill", filter.toArray());
			int size = eb_bgapplybill.size();
			// More than one collect bill for the org is a data conflict and is rejected.
			if (size > 1) {
				throw new KDBizException(ResManager.loadKDString("此汇总组织存在多个汇总单。",
						"BgApplyBillPlugin_27", "epm-eb-formplugin", new Object[] {}));
			} else if (size == 1) {
				for (Map.Entry<Object, DynamicObject> billEntry : eb_bgapplybill.entrySet()) {
					// 该汇总组织已有汇总单，判断是否为当前单据
					DynamicObject collectBill = billEntry.getValue();
					if (collectBill != null) {
						String billnumber = collectBill.getString("billnumber");
						Object billNumberValue = getModel().getValue("billnumber");
						// A bill without a number, or the bill that already owns this org, may
						// take it.
						if (billNumberValue == null
								|| StringUtils.equals(billnumber, billNumberValue.toString())) {
							getModel().setValue("collectorg", collectOrgId);
						} else if (!needCheckCollectOrg()) {
							getModel().setValue("collectorg", collectOrgId);
						} else {
							//不可用
							getModel().setValue("collectorg", "");
							
							DynamicObject org = collectBill.getDynamicObject("org");
							DynamicObject collectorg = collectBill.getDynamicObject("collectorg");
							if (org != null && collectorg != null) {
								String applyOrgName = org.getString("name");
								String collectOrgName = collectorg.getString("name");
								String tip = ResManager.loadResFormat(
										"申报组织“%1”汇总单编号“%2”已对汇总组织“%3”进行汇总，不允许新增汇总单。",
										"BgApplyBillPlugin_55", "epm-eb-formplugin", new Object[] {
												applyOrgName, billnumber, collectOrgName });
								getView().showTipNotification(tip);
							}
						}
					} else {
						getModel().setValue("collectorg", collectOrgId);
					}
				}
			} else {
				getModel().setValue("collectorg", collectOrgId);
			}
		} catch (Exception e) {
			log.error(CommonServiceHelper.getStackTraceStr(e));
			throw new KDBizException(ResManager.loadKDString("汇总组织选择发生异常。",
					"BgApplyBillPlugin_56", "epm-eb-formplugin", new Object[] {}));
		}
	}

	/**
	 * Hook for subclasses; returning false lets a bill take an org already used by another collect
	 * bill.
	 */
	protected boolean needCheckCollectOrg(){
		return true;
	}
	
	private void callUpdateCollectBill(Set<Long> selAppBills){
		if(selAppBills == null ||selAppBills.size()==0){
			return;
		}
		String selAppBillsJson = SerializationUtils.toJsonString(selAppBills);
		// The model field takes the filtered selection from the page cache, while the raw returned
		// ids are cached under selappbills for the reload.
		getModel().setValue("selappbills",getView().getPageCache().get("selBillAfterFilter"));
		getPageCache().put("selappbills",selAppBillsJson);
		updateCollectBillEntity();
	}

	@Override
	protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
		DynamicObject org = (DynamicObject) getModel().getValue("collectorg");
		if(org==null){
			// A non-null empty string overwrites the cached show info, so later reads get a new
			// empty CentralAppShowInfo instead of the old org's data.
			getOrCacheAppShowInfo("");//切换时缓存重置
			return new HashMap<>(16);
		}
		List<Long> tempIds = bgApplyENtryInfo.getEntryTemplateConfig().values().stream()
				.map(d->d.getTemplateID()).distinct().collect(Collectors.toList());
		Set<Long> appBillIds = getSelAppBillIds();
		
		String billStatus = (String) getValue("billstatus", null);
		// A bill counts as new when its status is empty or A; only then is the approval chain
		// written to auditpath, so a saved path is not replaced.
		boolean isNew = StringUtils.isEmpty(billStatus) || billStatus.equals("A");
		CentralAppShowInfo showInfo = CentralAppBillService.getInstance().getCenAppInfosByEntity(getDataModel().getDataEntity(), org.getLong("id"), tempIds, 
				getModelId(),getBizCtrlRangeId(),true,appBillIds,getSchemeId(),isNew);
		CentralAppChain chain = showInfo.getCentralAppChain();
		if(isNew){
			//新单据再设置
			setAuditPath(chain);
		}
		String jsonStr = SerializationUtils.toJsonString(showInfo);
		CommonServiceHelper.handleLog(log, "getBillData:" + getBillNumber(), jsonStr);
		getOrCacheAppShowInfo(jsonStr);
		Set<String> applyBillNumbers = showInfo.getReportBillNos();
		Set<String> refedBillNumbers = showInfo.getRefedBillNos();
		Set<Long> entityIds = showInfo.getEntitySet();
		// The org ids covered by the chain are kept in the page cache in Base64 form for later use
		// on the same page.
		getPageCache().put("orgIdsForCollectBill", SerializationUtils.serializeToBase64(entityIds));
		return BgApplyBillUtils.getInstance().getCollectData(chain,applyBillNumbers,refedBillNumbers,getBillNumber(),entityIds,null,bgApplyENtryInfo.getEntryTemplateConfig(),false,false);
	}
	
	@Override
	public CentralAppShowInfo getCentralAppShowInfo(){
		return getOrCacheAppShowInfo(null);
	}
	
	/**
	 * Works as both reader and writer: with null it reads the cache and returns the parsed value
	 * or an empty object; with any other string it stores the string and returns null.
	 */
	protected CentralAppShowInfo getOrCacheAppShowInfo(String jsonStr){
		CentralAppShowInfo showInfo = null;
		if(jsonStr == null){
			jsonStr = getPageCache().get("CacheAppShowInfo");
			if(StringUtils.isNotEmpty(jsonStr)){
				showInfo = SerializationUtils.fromJsonString(jsonStr, CentralAppShowInfo.class);
			}else{
				showInfo = new CentralAppShowInfo();
			}
		}else{
			getPageCache().put("CacheAppShowInfo",jsonStr);
		}
		return showInfo;
	}
	
	@Override
	protected void beforeFinishSaveData(BillSaveEventArgs saveEventArgs) {
		super.beforeFinishSaveData(saveEventArgs);
		// Audit records are saved from the collected change records before the base save
		// completes.
		saveAuditRecord(getEntryInfoFromFormParam(), saveEventArgs.getAllChangeRecord(),getIModelCacheHelper(),getView().getFormShowParameter());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "btn_c_view":
				openViewCollectForm();
				break;
			default:
				break;
		}
	}
	
	private Long getCurrentCollectOrg(){
		return (Long)getValue("collectorg", "id");
	}
	
	private void openViewCollectForm(){
		BaseShowParameter baseShowParameter = getCollectBillForm(false);
		baseShowParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(baseShowParameter);
	}
	
	protected BaseShowParameter getCollectBillForm(boolean isStatas) {
		// true opens the statistics view, false the plain collect view; both pass the current
		// collect org as a custom parameter.
		return getCollectBillForm(isStatas ? ApplyBillType.COLLECTSTATISTICS:ApplyBillType.COLLECYVIEW);
	}
	
	protected BaseShowParameter getCollectBillForm(ApplyBillType billType) {
		Long collectOrgId = getCurrentCollectOrg();
		Long datatypeId = (Long) getValue("datatype","id");
		Long yearId = (Long) getValue("year","id");
		Long versionId = (Long) getValue("version","id");
		Long schemeId = getSchemeId();
		BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(schemeId, yearId, versionId, datatypeId,getBgOrgId(),getModelId(),getBillNumber(),billType);
		baseShowParameter.setFormId("eb_bgapplybill");
		baseShowParameter.setCustomParam("collectOrgId", collectOrgId);//传递参数
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return baseShowParameter;
	}
	
	@Override
	protected void initBillBaseInfo() {
		super.initBillBaseInfo();
		// A new form fills in default base info; an existing one records its current collect org
		// through getOrCacheLastCollectOrg.
		if (isAddNewForm()) {
			setNewBillBaseInfo();
		} else {
			Long orgId = getCurrentCollectOrg();
			getOrCacheLastCollectOrg(orgId);
		}
	}
	
	@Override
	protected void setCellsStatus(BillFieldStatus fieldStatus){
		super.setCellsStatus(fieldStatus);
		lockRowByDetailAt();
	}

	@Override
	protected void setButtonStatus(BillFieldStatus fieldStatus) {
		super.setButtonStatus(fieldStatus);
		fieldStatus.addHideKeys(ApplyBillConstant.btns_deleteentry);
		fieldStatus.addHideKeys(ApplyBillConstant.btns_newentry);
		fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
		fieldStatus.addShowKeys(ApplyBillConstant.btns_viewattachment);
		fieldStatus.addShowKeys("btn_viewreject", "btn_c_view");
	}
	
	@Override
	protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {
		super.setCtrlStatusByBillStatus(fieldStatus);
		String billStatus = (String) getValue("billstatus",null);
		// Status C takes the submitted-state controls and A or E the editable ones; any other
		// status hides submit, unsubmit, save and bill selection and disables attachments.
		if(billStatus.equals("C")){
			updateStatusForSubmit(fieldStatus);
		}else if(billStatus.equals("A")||billStatus.equals("E")){
			updateStatusForUnSubmit(fieldStatus);
		}else {
			fieldStatus.addHideKeys("submit","unsubmit","save","btn_selappbill");
			fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
			fieldStatus.addDisableKeys("attachmentpanelap");
		}
	}
	
	@Override
	protected void setOtherControlStatus(BillFieldStatus fieldStatus) {
		super.setOtherControlStatus(fieldStatus);
		setAdjustedColumnSign(getEntryInfoFromFormParam());
	}
	
	@Override
	protected void setFieldStatus(BillFieldStatus fieldStatus) {
		super.setFieldStatus(fieldStatus);
		fieldStatus.addShowKeys("collectorg");
		// The org field is shown but disabled; it is changed through the selector flow handled in
		// closedCallBack.
		fieldStatus.addDisableKeys("collectorg");
	}

	@Override
	protected void setRowStatus(BillFieldStatus fieldStatus) {
		super.setRowStatus(fieldStatus);
		selectLockRow4NoDetail(fieldStatus);
	}

	@Override
	protected BaseShowParameter getStatsShowParameter() {
		BaseShowParameter baseShowParameter = getCollectBillForm(true);
		Long id = (Long) getValue("id" ,null);
		// An id of 0 marks a bill that has not been saved, so no primary key is passed to the
		// statistics form.
		if(id != 0L){
			baseShowParameter.setPkId(id);
		}
		// The current data entity is sent as JSON so the statistics form can show unsaved values.
		baseShowParameter.setCustomParam("billInfos",SerializationUtils.toJsonString(ApplyTemplateUtils.instanceApplyBillModel(getModel().getDataEntity())));
		return baseShowParameter;
	}
	
	@Override
	protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig) {
		// A null key list counts as 0; the result is true only when every row dimension is a
		// non-tree dimension, for example 3 and 3 gives true while 3 and 2 gives false.
		int rowDimCount = templateConfig.getDimKeysList()==null?0:templateConfig.getDimKeysList().size();
		int notTreeDimCount = templateConfig.getNotTreeDimKeys()==null?0:templateConfig.getNotTreeDimKeys().size();
		return rowDimCount==notTreeDimCount;
	}
}
