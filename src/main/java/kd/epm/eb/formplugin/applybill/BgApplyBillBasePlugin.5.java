package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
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
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.service.MultiDimRelationService;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeService;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.dimension.multidimrelation.domain.BillAllMultiRelationDomain;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements EntryGridBindDataListener, CellClickListener, TabSelectListener, BeforeF7SelectListener, RowClickEventListener
		, UploadListener, AttachmentDownloadListener, AttachmentOperaClickListener, SelectRowsEventListener, IApplyBill, MainPage {

	protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);
	protected String billType = null;

	private MultiDimRelationService multiDimRelationService = MultiDimRelationService.getInstance();

	@Override
	public void attachmentOperaClick(AttachmentOperaClickEvent args) {
		String operaKey = args.getOperaKey();
		if ("viewSourceBillBtn".contentEquals(operaKey)) {
			Map<String, Object> attachmentInfo = args.getAttachmentInfo();
			Object uid = attachmentInfo.get("uid");
			QFilter filter = new QFilter("fnumber", "=", uid);
			DynamicObject attachmenObj = BusinessDataServiceHelper.loadSingleFromCache("bos_attachment",
					"fbilltype, finterid", filter.toArray());
			// No attachment record for this uid means the attachment was uploaded but the bill was
			// not saved.
			if (attachmenObj == null) {
				getView().showTipNotification(ResManager.loadKDString("附件上传后，单据未保存。","BgApplyBillBasePlugin_attachment_02","epm-eb-formplugin",new Object[0]));
				return;
			}
			long finterid = attachmenObj.getLong("finterid");
			// An attachment whose owning bill is this bill has no other source to open.
			if (finterid == IDUtils.toLong(getModel().getValue("id")).longValue()) {
				getView().showTipNotification(ResManager.loadKDString("附件来源于本单据。","BgApplyBillBasePlugin_attachment_03","epm-eb-formplugin",new Object[0]));
				return;
			}
			String fbilltype = attachmenObj.getString("fbilltype");

			if (StringUtils.equals(fbilltype, "eb_bgapplybill")) {
				DynamicObject applyBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_bgapplybill");
				IFormView parentView = this.getView().getParentView();
				ApplyBillType billType = ApplyBillType.getBillTypeByNumber(applyBill.getString("billtype"));
				String billNumber = applyBill.getString("billnumber");
				BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(
						applyBill.getLong("applyscheme.id"), this.getModelId(), billNumber, billType);
				Long orgId = applyBill.getLong("org.id");
				baseShowParameter.setCustomParam("orgId", orgId);
				baseShowParameter.setPkId(finterid);
				baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				baseShowParameter.setStatus(OperationStatus.VIEW);
				// Appending the source bill id gives each source bill its own tab page. Opening
				// the same bill again yields the same page id.
				baseShowParameter.setPageId(getView().getPageId() + finterid);
				baseShowParameter.setParentPageId(parentView.getPageId());
				baseShowParameter.setParentFormId(parentView.getEntityId());
				parentView.showForm(baseShowParameter);
				// The form was shown through the parent view, so the parent's pending actions must
				// be sent to the client.
				getView().sendFormAction(parentView);

			} else if (StringUtils.equals(fbilltype, "eb_centralappbill")) {
				DynamicObject approveBill = BusinessDataServiceHelper.loadSingleFromCache(finterid, "eb_centralappbill");
				String billId = approveBill.getString("id");
				Map<String, Object> openParameter = new HashMap<>(16);
				openParameter.put("formId", "eb_centralappbill");
				openParameter.put("pkId", billId);
				FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				formShowParameter.setShowTitle(true);
				getView().showForm(formShowParameter);
			}
		}
	}

	protected void reloadEntityData(){
		// Property change handling is switched off while rows are rebuilt. This keeps programmatic
		// setValue calls from being treated as user edits, and it is turned back on only after the
		// reload hook.
		setNeedDealPropchange(false);
		initEntityData();
		afterInitEntityData();
		afterReloadEntityData();
		setNeedDealPropchange(true);
	}

	private void afterReloadEntityData() {
		// The hook receives row indexes built from each entity's current row count after the
		// reload.
		getEntryInfoFromFormParam().getEntryTemplateConfig().forEach((entityKey,tempConfig)->{
			int rowCount = this.getModel().getEntryRowCount(entityKey);
			List<Integer> rowsIndex = CommonServiceHelper.buildIntArrays(rowCount);
			afterReloadEntityData(entityKey,tempConfig,rowsIndex);
		});
	}

	protected void afterReloadEntityData(String entityKey, EntryTemplateConfig templateConfig, List<Integer> rowsIndex){

	}

	private void setPageEnableEditStatus(BillFieldStatus fieldStatus) {
		Long schemeId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("schemeId"));
		// When the scheme is closed, saving, submitting and data initialisation are disabled.
		if (ReportSchemeService.getInstance().isSchemeClose(schemeId)) {
			//方案关闭之后，按钮置灰
			fieldStatus.addDisableKeys(new String[]{"save", "submit", "btn_datainit", "flexpanelap1",
					"showsubtotal", "hidesubtotal"});
		}
	}

	protected void initBillBaseInfo() {
		//初始化单据编号
		initBillNumber();
        //初始化单据ID
		setBillId();
	}

	protected void initEntityData() {

		BgApplyENtryInfo entryInfoFromFormParam = this.getEntryInfoFromFormParam();
		LogHelper logHelper = new LogHelper(this.getBillNumber(), log);

		Map<String, List<Object[]>> billDataFromDB = getBillDataFromDB(entryInfoFromFormParam);
		logHelper.addInfoLog("getBillDataFromDB");
		// Row data is logged twice, before and after the OLAP replacement. A key such as
		// "BILL:RowDataNoOlap:entryentity1" is logged only when it is in the form's log signs.
		handleLogRowDatas(billDataFromDB,false);

		replaceMeasureFromOlap(billDataFromDB, entryInfoFromFormParam);
		logHelper.addInfoLog("replaceMeasureFromOlap");

		handleLogRowDatas(billDataFromDB,true);
		//更新字段值
		if (isLoadBizDataFromOlap()) {
			updateCalculateData(entryInfoFromFormParam, billDataFromDB, false);
			logHelper.addInfoLog("updateCalculateDataBiz");
			updateSummaryField(entryInfoFromFormParam, billDataFromDB);
			logHelper.addInfoLog("updateSummaryField");
		}
		updateCalculateData(entryInfoFromFormParam, billDataFromDB, true);
		logHelper.addInfoLog("updateCalculateDatamain");

		fillEntryData(billDataFromDB);
		logHelper.addInfoLog("fillEntryData");
		this.showSubtotal();
		cacheInitEntityData(billDataFromDB);
		logHelper.addInfoLog("cacheInitEntityData");
		this.getBillType();

	}

	private void handleLogRowDatas(Map<String, List<Object[]>> billDataFromDB,boolean hasOlap) {
		Set<String> logSigns = getLogSignsFromForm();
		String billNumber = getBillNumber();
		String sign = hasOlap ?"RowDataHasOlap:":"RowDataNoOlap:";
		billDataFromDB.forEach((entryKey,rowsData)->{
			String eachSign = billNumber+":"+sign+entryKey;
			if(logSigns.contains(eachSign)){
				CommonServiceHelper.handleLog(log,eachSign,SerializationUtils.toJsonString(rowsData));
			}
		});
	}

	protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {
	}

	protected void dealEntryData(Map<String, List<Object[]>> billDataFromDB) {
		Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
		for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
			String entityName = entry.getKey();
			EntryTemplateConfig entryConfig = entry.getValue();
			// Every configured entity is cleared first. An entity with no rows in billDataFromDB
			// ends up empty.
			getModel().deleteEntryData(entityName);
			List<Object[]> billRowData = billDataFromDB.get(entityName);
			if (billRowData == null) {
				continue;
			}
			// Columns ending in "_text" and subtotal status columns are not copied from the row
			// data.
			List<BaseColumn> main_collect = entryConfig.getEntryColumns().stream().filter(ee ->
					(!ee.getKey().endsWith("_text") &&
							!ee.getKey().startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS)))
					.collect(Collectors.toList());
			Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
			// This is an exact reciprocal of the unit. A unit of 10000 gives 0.0001. A unit whose
			// reciprocal does not terminate, such as 3, or a zero unit throws ArithmeticException.
			BigDecimal unitData = BigDecimal.ONE.divide(getUnitData(entryConfig.getUnit()));
			for (Object[] billRowDatum : billRowData) {
				// The "notaddbizrow" flag is in the page cache only while createNewEntryRow runs.
				// It is removed straight after, so it covers just this row creation and not later
				// ones.
				getView().getPageCache().put("notaddbizrow", "1");
				int newEntryRowIndex = getModel().createNewEntryRow(entityName);
				getView().getPageCache().remove("notaddbizrow");
				main_collect.forEach(column -> {
					// Every kept column key must be in columnIndex. Otherwise unboxing a null
					// index throws NullPointerException.
					Object val = billRowDatum[columnIndexes.get(column.getKey())];
					if (entryConfig.getCurrencyColumnKeys().contains(column.getKey())) {
						// Business planning entities keep stored amounts unscaled. Only main
						// entries are converted by the display unit.
						if (!entityName.startsWith("bizentryentity")) {
							val = changeValByUnit(val, unitData);
						}
						// Currency columns must hold BigDecimal values, or this cast fails.
						val = checkNumSize((BigDecimal) val, column.getTitle());
					}
					getModel().setValue(column.getKey(), val, newEntryRowIndex);
				});

				DynamicObject entryRowEntity = getModel().getEntryRowEntity(entityName, newEntryRowIndex);
				// The new row keeps the stored entry id from the "fentryid" column instead of a
				// generated one.
				entryRowEntity.set("id", billRowDatum[columnIndexes.get("fentryid")]);
			}

			DynamicObjectCollection entity = getModel().getEntryEntity(entityName);
			// Business planning rows are moved into the cache and the grid is cleared again. Only
			// main entries are pushed to the view.
			if (entityName.startsWith("bizentryentity")) {
				String bizDetailKey = this.getEntryInfoFromFormParam().getEntryTemplateConfig().get(entityName).getBizDetailKey();
				addBizEntryCacheData(entityName, bizDetailKey, entity);
				//清空entry
				getModel().deleteEntryData(entityName);
			} else {
				getModel().updateEntryCache(entity);
				getView().updateView(entityName);
			}

		}
	}


	protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
	}


	protected void beforeInitEntityData() {
		//单据默认单位-初始化
		initEntityUnit();
		BgApplyENtryInfo bgApplyENtryInfo = this.getEntryInfoFromFormParam();
		initMultiDimRelationData(bgApplyENtryInfo);

		cacheColumnMapDimNum(bgApplyENtryInfo);
		addColumnRefListener(bgApplyENtryInfo);
		initColumnMapEntry(bgApplyENtryInfo);
	}

	protected void setNewBillBaseInfo() {
		Long schemeId = getSchemeId();
		getModel().setValue("applyscheme", schemeId);
		Long adminOrgId = getBgOrgId();
		getModel().setValue("org", adminOrgId);
		Long modelId = getModelId();
		getModel().setValue("model", modelId);
		// These custom params must be Long when present, or the casts fail. Absent params set the
		// fields to null.
		Long yearId = (Long) getView().getFormShowParameter().getCustomParam("yearId");
		Long versionId = (Long) getView().getFormShowParameter().getCustomParam("versionId");
		Long dataTypeId = (Long) getView().getFormShowParameter().getCustomParam("dataTypeId");
		Long collectOrg =  (Long) getView().getFormShowParameter().getCustomParam("collectOrgId");
		getModel().setValue("year", yearId);
		getModel().setValue("version", versionId);
		getModel().setValue("collectorg", collectOrg);
		getModel().setValue("datatype", dataTypeId);
		getModel().setValue("billtype", getBillType());
		// A new bill is always proposed by the current user and dated now.
		getModel().setValue("proposer", RequestContext.get().getUserId());
		getModel().setValue("applydate", TimeServiceHelper.now());
	}

	protected void afterInitEntityData() {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		updateFormStatus();
		setAttachments();
		buildBusPlanTab(getCurrentTemplate(),new ArrayList<>(16),false);
		setDefaultValue();
		String billType = this.getBillType();
		// The examine buttons stay visible only for these four bill types.
		List<String> checkBillTypes = Arrays.asList(ApplyBillType.APPLYAUDIT.getNumber(), ApplyBillType.COLLECYAUDIT.getNumber(), ApplyBillType.APPLY.getNumber(), ApplyBillType.COLLECY.getNumber());
		if (!checkBillTypes.contains(billType)) {
			getView().setVisible(false, "btn_examinecheck", "btn_examine_report");
		}
	}

	private void setDefaultValue() {
		// This resets the change record to an empty JSON object on every bind.
		HashMap<String, String> changeDataList = new HashMap<>(16);
		this.getPageCache().put("changeDataList", SerializationUtils.toJsonString(changeDataList));
	}

	/**
	 * 设置附件管理面板隐藏按钮
	 */
	private void setAttachPanelBtnVisible(List<Map<String, Object>> attaches) {
		// Users with the model in their managed list keep all attachment buttons. Other users get
		// reduced visibility on attachments owned by other bills.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());

		if (!modelManage) {
			for (Map<String, Object> attachment : attaches) {
				Long billId = this.getBillId();
				Object billPkId = attachment.get("billPkId");
				//如果不是本单据的附件，则隐藏操作按钮
				if (!billId.equals(IDUtils.toLong(billPkId))) {
					attachment.put("visible", "11000");
				}
			}
			ClientViewProxy cvp = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
			cvp.setFieldProperty("dmp_attachmentpanelap", "v", attaches);
		}
	}

	private void checkNotCreator(BillFieldStatus fieldStatus) {

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object customParam = formShowParameter.getCustomParam("NOT_CREATOR");
		if (customParam != null) {
			fieldStatus.addHideKeys("unsubmit");
			String billstatus = (String) this.getValue("billstatus", null);
			// The read-only notice appears only for status A or C. The unsubmit button is hidden
			// for any non-creator.
			if (billstatus != null && (billstatus.equals("A") || billstatus.equals("C"))) {
				this.getView().showTipNotification(ResManager.loadKDString("非单据创建者，当前单据以查看方式打开。","BgApplyBillBasePlugin_1","epm-eb-formplugin",new Object[0]));

			}
		}
	}

	private void initMultiDimRelationData(BgApplyENtryInfo bgApplyENtryInfo) {
		BillAllMultiRelationDomain multiDimRelationList = multiDimRelationService.getMultiDimRelationList(bgApplyENtryInfo, this.getModelId());
		setMultiDimRelationList(multiDimRelationList);
	}

	/**
	 * 锁定业务规划合计列
	 */
	protected void lockBizSumColumn() {
		BgApplyENtryInfo bgApplyENtryInfo = getEntryInfoFromFormParam();
		IDataModel dataModel = getModel();
		IFormView formView = getView();
		//1.轮询业务规划实体
		for (Map.Entry<String, EntryTemplateConfig> tempConfig : bgApplyENtryInfo.getEntryTemplateConfig().entrySet()) {
			Map<String, String> bizSumColumns = tempConfig.getValue().getBizSumColumns();

			// Main entries, and business entries without sum columns, have nothing to lock.
			if (tempConfig.getKey().startsWith("entryentity") || bizSumColumns == null || bizSumColumns.isEmpty())
				continue;

			// This maps a business key to its main entry, so "bizentryentity1" becomes
			// "entryentity1". The main entry must have a config, or get() returns null.
			String entityKey = tempConfig.getKey().replace("bizentryentity", "entryentity");
			String[] lockKeys = bizSumColumns.values().toArray(new String[0]);
			int entityCount = dataModel.getEntryRowCount(entityKey);
			String busPlanKey =
					bgApplyENtryInfo.getEntryTemplateConfig().get(entityKey).getBusPlanDetailKey();
			for (int i = 0; i < entityCount; i++) {

				Object value = dataModel.getValue(busPlanKey, i);
				// The business planning detail value must be a non-null Boolean. Sum columns are
				// locked only on rows where it is true.
				if ((boolean) value && lockKeys.length > 0)
					formView.setEnable(false, i, lockKeys);
			}
		}
	}

	private void initEntityUnit() {
		Map<String, String> entityUnitSet = new HashMap<>(16);
		Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();

		for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
			if (this.isMainEntry(templateConfigEntry.getKey())) {
				String unit = templateConfigEntry.getValue().getUnit();
				entityUnitSet.put(templateConfigEntry.getKey(), unit);
			}
		}
		//设置金额单位，取第一个分录的值
		String firstEntityKey = "entryentity1";
		getModel().setValue("moneyunit", entityUnitSet.get(firstEntityKey));
		getOrCacheEntityUnitSet(entityUnitSet);
	}


	/**
	 * 设置页面字段默认可见性
	 */
	private void setFieldDefaultVisible(BillFieldStatus fieldStatus) {
		//默认隐藏业务规划实体，显示主分录对应的业务规划
		fieldStatus.addHideKeys(ApplyBillConstant.entry_bizentryentity);

		Tab tabap = (Tab) this.getView().getControl("tabap");
		String currentTab = tabap.getCurrentTab();
        // The first 14 characters of the current tab key are dropped and the rest is appended to
        // "bizentryentity", which is itself 14 characters long. A tab key shorter than 14
        // characters throws StringIndexOutOfBoundsException.
        fieldStatus.addShowKeys("bizentryentity" + currentTab.substring(14));

		Map<String, EntryTemplateConfig> entryTemplateConfig = this.getEntryInfoFromFormParam().getEntryTemplateConfig();
		boolean hasBizEntity = false;
		Map<String, Boolean> hasBizplanMap = new HashMap<>(16);
		for (Map.Entry<String, EntryTemplateConfig> entryCfg : entryTemplateConfig.entrySet()) {
			boolean showBizPlanColumn = this.needShowBizPlanColumn(entryTemplateConfig, entryCfg.getKey());
			List<BaseColumn> collect = entryCfg.getValue().getEntryColumns();
			for (BaseColumn basecolumn : collect) {
				//隐藏业务规划明细列
				if (!showBizPlanColumn) {
					if (basecolumn.getKey().equals(entryCfg.getValue().getBusPlanDetailKey())) {
						fieldStatus.addHideKeys(basecolumn.getKey());
					}
				}
			}
			if (showBizPlanColumn) {
				hasBizEntity = true;
			}
			if (entryCfg.getKey().startsWith("entryentity")) {
				// hasBizEntity is not reset per entry. The stored flag is true if this entry or
				// any entry visited earlier shows business planning, and HashMap iteration order
				// decides which entries came earlier.
				hasBizplanMap.put(entryCfg.getKey(), hasBizEntity);
			}

		}
		this.setHasBizPlan(hasBizplanMap);
		if (!hasBizEntity) {
			fieldStatus.addHideKeys("advconap");
		}
		//隐藏页面字段
		fieldStatus.addHideKeys("viewrejectlogpanel");
		fieldStatus.addHideKeys("sourcebill");

	}

	/**
	 * 判断实体下是否需要显示业务规划明细列
	 *
	 * @param currentEntityKey    当前实体key
	 */
	private boolean needShowBizPlanColumn(Map<String, EntryTemplateConfig> entryTemplateConfig, String currentEntityKey) {

		boolean result = false;

		// Business entities never show the detail column themselves.
		if (currentEntityKey.startsWith("bizentryentity"))
			return result;
		// 如果这些单据类型有选择业务规划即显示
		String bizEntityKey = "bizentryentity" + currentEntityKey.replace("entryentity", "");
		String billType = this.getBillType();
		if (ApplyBillType.APPLY.getNumber().equals(billType) ||
				ApplyBillType.APPLYAUDIT.getNumber().equals(billType) || ApplyBillType.APPLYREJECT.getNumber().equals(billType) || ApplyBillType.OLDAPPLY.getNumber().equals(billType) || ApplyBillType.OLDAPPLYAUDIT.getNumber().equals(billType)) {

			// For these bill types a matching business entity config must exist, or this throws
			// NullPointerException.
			EntryTemplateConfig bizEntityConfig = entryTemplateConfig.get(bizEntityKey);
			result = bizEntityConfig.getBizSumColumns() != null && !bizEntityConfig.getBizSumColumns().isEmpty();
		}

		// 隐藏业务规划实体
		if (!result) {
			this.getView().setVisible(false, bizEntityKey);
		}
		return result;
	}

	private void setAdvconapVisible(boolean visible) {
		this.getView().setVisible(visible, "advconap");
		this.getView().setVisible(visible, "tabapbusplan");
	}

	private void setVisibleForBizEntry(int showBizTab) {
		// This covers bizentryentity1 to bizentryentity10. Any other showBizTab hides all ten.
		for (int i = 1; i < 11; i++) {
			if (i == showBizTab) {
				this.getView().setVisible(true, "bizentryentity" + i);
			} else {
				this.getView().setVisible(false, "bizentryentity" + i);
			}
		}
	}

	protected void initBillNumber(){
		String billNumber = (String)this.getView().getFormShowParameter().getCustomParam("billnumber");
		// The bill number is only set when the caller passes one.
		if(billNumber != null){
			this.getModel().setValue("billnumber",billNumber);
		}
	}


}
