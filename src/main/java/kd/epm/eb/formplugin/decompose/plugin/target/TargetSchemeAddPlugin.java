/*
 * Drives the form that creates or edits a target scheme inside one model: it remembers the model
 * and business-control ids in the page cache and fills in default currency, change type and audit
 * trail members. It also opens member pickers for the dimension fields and checks the scheme
 * before save. When the form opens, afterCreateNewData or afterLoadData fills the page cache, and
 * every later picker and query reads it back through getCacheModelId or getModelId, so those two
 * handlers must run first. Data type, dataset, version, currency and audit trail are single-value
 * fields filtered in beforeF7Select. Account, budget period and change type are picked in
 * several-at-once pickers opened on click; closedCallBack stores each result as comma-joined ids
 * plus a matching comma-joined name field. beforeDoOperation checks the number rule and then
 * checkInfo before a save, and afterDoOperation hands the saved id to the parent view and closes.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.ParameterF7Builder;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * Implements BeforeF7SelectListener so that the five single-value fields registered in
 * registerListener reach beforeF7Select. The three text fields are click targets instead, and
 * their pickers report back through closedCallBack.
 */
public class TargetSchemeAddPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {
	// 前台字段标识
	//模型
	public static final String MODEL = "model";
	//模型
	public static final String BIZCTRL = "bizctrl";
	//数据集
	public static final String BIZMODEL = "bizmodel";
	//数据类型
	public static final String DATATYPE = "datatype";
	//版本
	public static final String VERSION = "version";
	//账套
	public static final String AUDITTRAIL = "audittrail";
	//变动类型
	public static final String CHANGE_TYPE = "changetype";
	/**
	 * Display field that holds the change type names joined by commas, in the same order as the
	 * ids in CHANGE_TYPE. It is also the close-callback action id of the change type picker.
	 */
	public static final String CHANGE_TYPE_TEXT = "changetypetext";
	//币别
	public static final String CURRENCY = "currency";
	//预算期间
	public static final String BUDGETPERIOD = "budgetperiod";
	/**
	 * Display field for the budget period names. Its key equals the "budgetperiodtext" action id
	 * that switchBudgetperiod uses, so closedCallBack can match on this constant.
	 */
	public static final String BUDGETPERIOD_TEXT = "budgetperiodtext";
	//科目
	public static final String ACCOUNT = "account";
	/**
	 * Display field for the account names. Its key equals the "accounttext" action id that
	 * switchAccount uses.
	 */
	public static final String ACCOUNT_TEXT = "accounttext";

	/**
	 * Operation key that afterDoOperation compares against to detect a finished save.
	 */
	public static final String SAVE = "save";
	public static final String TOOLBARAP = "toolbarap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Only these single-select fields are routed to beforeF7Select; the three multi-select
		// fields are handled by click.
		this.addF7SelectListener(this,new String[]{BIZMODEL,DATATYPE,VERSION,AUDITTRAIL,CURRENCY});
		// Clicking one of these text fields opens its multi-select picker through click.
		this.addClickListeners(ACCOUNT_TEXT,BUDGETPERIOD_TEXT,CHANGE_TYPE_TEXT);
		this.addItemClickListeners(TOOLBARAP);
	}

	//***************** 保存操作控制 *******************************************************************
	private boolean checkInfo() {
		Long pkId = (Long) this.getModel().getValue("id");
		//方案编码
		String number = (String) this.getModel().getValue("number");
		//方案名称
		final OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		final String localeValue = name.getLocaleValue();
		// Trimming before the check means a name made only of spaces counts as empty.
		if(localeValue == null || StringUtils.isEmpty(localeValue.trim())){
			this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为空。", "TargetSchemeAddPlugin_6", "epm-eb-formplugin", new Object[0]));
			return true;
		}

		// 编码重复信息控制
		final QFilter model = new QFilter("model", "=", this.getCacheModelId(MODEL));
		final QFilter numberFilter = new QFilter("number", "=", number);
		final QFilter nameFilter = new QFilter("name", "=", localeValue);
		final QFilter idFilter = new QFilter("id", "!=", pkId);
		// 查询同一模型下编码相同的其他方案
		DynamicObjectCollection query = QueryServiceHelper.query("bgm_targetscheme", "id,number,name", new QFilter[]{model, numberFilter,idFilter});
		if(!CollectionUtils.isEmpty(query)){
			this.getView().showTipNotification(ResManager.loadKDString("方案编码已存在。", "TargetSchemeAddPlugin_1", "epm-eb-formplugin", new Object[0]));
			return true;
		}

		// Names are compared using the locale value of the current user, so the same name stored
		// under another locale is not found here.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bgm_targetscheme", "id,number,name", new QFilter[]{model, nameFilter,idFilter});
		if(!CollectionUtils.isEmpty(dynamicObjects)){
			this.getView().showTipNotification(ResManager.loadKDString("方案名称已存在。", "TargetSchemeAddPlugin_2", "epm-eb-formplugin", new Object[0]));
			return true;
		}
		//在选定的数据类型、版本、币别、账套客户维度上，同一个预算期间、科目、变动类型上只能有一个内容方案
		DynamicObject bizCtrl = (DynamicObject) this.getModel().getValue(BIZCTRL);
		QFilter bizFilter = new QFilter("bizctrl", "=", bizCtrl.getLong("id"));
		DynamicObject bizModel = (DynamicObject) this.getModel().getValue(BIZMODEL);
		QFilter bizModelFilter = new QFilter("bizmodel", "=", bizModel.getLong("id"));
		DynamicObject currency = (DynamicObject) this.getModel().getValue(CURRENCY);
		QFilter currencyFilter = new QFilter(CURRENCY, "=", currency.getLong("id"));
		DynamicObject audittrail = (DynamicObject) this.getModel().getValue(AUDITTRAIL);
		QFilter audittrailFilter = new QFilter(AUDITTRAIL, "=", audittrail.getLong("id"));
		DynamicObject version = (DynamicObject) this.getModel().getValue(VERSION);
		QFilter versionFilter = new QFilter(VERSION, "=", version.getLong("id"));
		DynamicObject dateType = (DynamicObject) this.getModel().getValue(DATATYPE);
		QFilter dateTypeFilter = new QFilter(DATATYPE, "=", dateType.getLong("id"));
		String changeType = (String) this.getModel().getValue(CHANGE_TYPE);
		String budgetperiod = (String) this.getModel().getValue(BUDGETPERIOD);
		String account = (String) this.getModel().getValue(ACCOUNT);
		// The database narrows the candidates to schemes that share the model, business control,
		// dataset, currency, audit trail, version and data type. The remaining three fields are
		// then compared in memory.
		QFilter[] qFilters = {idFilter, model,bizFilter, bizModelFilter, currencyFilter,audittrailFilter,versionFilter,dateTypeFilter};
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bgm_targetscheme", "id,number,name,"+CHANGE_TYPE + "," + BUDGETPERIOD + "," +ACCOUNT, qFilters);
		if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
			for (final DynamicObject dynamicObject : dynamicObjectCollection) {
				String changetype = dynamicObject.getString(CHANGE_TYPE);
				String budgetPeriod = dynamicObject.getString(BUDGETPERIOD);
				String accountStr = dynamicObject.getString(ACCOUNT);
				// A clash needs all three comma-joined id strings to be equal as whole strings.
				// For example, account "11,12" clashes with "11,12" but not with "11". The
				// pickers' handlers write ids in level and number order, which keeps the same
				// selection producing the same string.
				if (StringUtils.equals(changeType,changetype) && StringUtils.equals(budgetPeriod,budgetperiod) && StringUtils.equals(accountStr,account)) {
					this.getView().showTipNotification(ResManager.loadKDString("内容方案已存在。", "TargetSchemeAddPlugin_3", "epm-eb-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}
	//***************** end ***********************************************************************
	//单击事件,点击下拉箭头时，判断是否是点击输入框相应按钮
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The control key decides which picker opens; clicks on any other control are ignored
		// here.
		Control c = (Control)evt.getSource();
		String key = c.getKey();
		switch (key) {
			case BUDGETPERIOD_TEXT:
				switchBudgetperiod(key);
				break;
			case CHANGE_TYPE_TEXT:
				switchChangeType(key);
				break;
			case ACCOUNT_TEXT:
				switchAccount(key);
				break;
			default:
				break;
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The business control comes from the opening parameters and is shown read-only.
		getView().setEnable(false, BIZCTRL);
		cacheModelInfo();
		getModel().setValue(BIZCTRL, getCacheModelId(BIZCTRL));
		getModel().setValue(MODEL, getCacheModelId(MODEL));
		final Object pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
		// String.valueOf stores the text "null" when no primary key was passed.
		this.getPageCache().put("pkId",String.valueOf(pkId));
		//默认值预设
		presetCurrency();
		presetChangeType();
		presetAudittrail();
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterLoadData(EventObject e) {
		//界面初始化必须要进行缓存
		getView().setEnable(false, BIZCTRL);//禁用此控件
		super.afterLoadData(e);
		cacheModelInfo();
		final DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
		DynamicObject bizModel = (DynamicObject)this.getModel().getValue("bizctrl");
		this.getPageCache().put(MODEL, String.valueOf(model.getLong("id")));
		this.getPageCache().put(BIZCTRL, String.valueOf(bizModel.getLong("id")));
		// When the cached model id is 0, the name fields are not rebuilt.
		if(this.getCacheModelId(MODEL)!=0L){
			final String account = (String) this.getModel().getValue("account");
			final String budgerperiod = (String) this.getModel().getValue("budgetperiod");
			final String changeType = (String) this.getModel().getValue("changetype");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getCacheModelId(MODEL));
			if(StringUtils.isNotEmpty(account)){
				// Turns the stored id string back into names through the model cache. For example,
				// "11,12" becomes "Cash,Bank" when those are the two member names; the budget
				// period and change type blocks below do the same.
				final String[] split = account.split(",");
				final List<String> accountNames = new ArrayList<>(10);
				for (final String s : split) {
					Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, Long.valueOf(s));
					accountNames.add(member.getName());
				}
				getModel().setValue("accounttext",String.join(",",accountNames));
			}
			if(StringUtils.isNotEmpty(budgerperiod)){
				final String[] split = budgerperiod.split(",");
				final List<String> budgerperiodNames = new ArrayList<>(10);
				for (final String s : split) {
					Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, Long.valueOf(s));
					budgerperiodNames.add(member.getName());
				}
				getModel().setValue("budgetperiodtext",String.join(",",budgerperiodNames));
			}
			if(StringUtils.isNotEmpty(changeType)){
				final String[] split = changeType.split(",");
				final List<String> changeTypeNames = new ArrayList<>(10);
				for (final String s : split) {
					Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), null, Long.valueOf(s));
					changeTypeNames.add(member.getName());
				}
				getModel().setValue("changetypetext",String.join(",",changeTypeNames));
			}
		}

		// A scheme opened for viewing is switched to edit status, but setViewEdit leaves only the
		// name editable.
		final OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (status.getValue() == OperationStatus.VIEW.getValue()) {
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
			setViewEdit();
		}
		// Clears the changed flag so that the text fields filled in by code do not count as
		// unsaved user edits.
		getModel().setDataChanged(false);
	}

	/**
	 * Locks the number and every dimension field, so on an existing scheme only the name can
	 * change. This keeps its identity and dimension combination fixed after save.
	 */
	private void setViewEdit() {
		final IFormView view = getView();
		view.setEnable(false, "number",BIZCTRL,BIZMODEL,DATATYPE,VERSION,AUDITTRAIL, CHANGE_TYPE_TEXT,CURRENCY,BUDGETPERIOD_TEXT,ACCOUNT_TEXT);
		view.setEnable(true, "name");
	}

	//***************** 数据加载 **********************************************************************
	private void presetAudittrail() {
		QFilter qFilter = new QFilter("model", "=", getCacheModelId(MODEL));
		QFilter number = new QFilter("number", "=", "EntityInput");
		final DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_audittrialmembertree", "id,number", new QFilter[]{qFilter.and(number)});
		this.getModel().setValue(AUDITTRAIL,dynamicObject.getLong("id"));
	}
	/**
	 * Defaults the change type to the member numbered "CurrentPeriod". Both the id field and the
	 * name field are set, because the multi-select field shows the names from CHANGE_TYPE_TEXT.
	 */
	private void presetChangeType() {
		QFilter qFilter = new QFilter("model", "=", getCacheModelId(MODEL));
		QFilter number = new QFilter("number", "=", "CurrentPeriod");
		final DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_changetypemembertree", "id,number,name", new QFilter[]{qFilter.and(number)});
		this.getModel().setValue(CHANGE_TYPE,dynamicObject.getLong("id"));
		this.getModel().setValue(CHANGE_TYPE_TEXT,dynamicObject.getString("name"));
	}

	/**
	 * Defaults the currency to the member numbered "CNY" in the cached model.
	 */
	private void presetCurrency() {
		final QFilter modelFilter = new QFilter("model", "=", getCacheModelId(MODEL));
		final QFilter number = new QFilter("number", "=", "CNY");
		final DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_currencymembertree", "id,number", new QFilter[]{modelFilter.and(number)});
		this.getModel().setValue(CURRENCY,dynamicObject.getLong("id"));
	}

	/**
	 * Copies the model and business-control id strings from the opening parameters into the page
	 * cache under the same keys, so that later event handlers can read them through
	 * getCacheModelId.
	 */
	private void cacheModelInfo() {
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		final String bizCtrl = (String) customParams.get(BIZCTRL);
		final String model = (String) customParams.get(MODEL);
		this.getPageCache().put(MODEL, model);
		this.getPageCache().put(BIZCTRL, bizCtrl);
	}

	/**
	 * Hands the raw cached string to IDUtils.toLong without the empty check that getModelId
	 * performs.
	 */
	private Long getCacheModelId(final String key) {
		final String s = this.getPageCache().get(key);
		return IDUtils.toLong(s);
	}
	//******************************** F7维度成员赋值 *******************************************************************
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		switch (name){
			case DATATYPE:
				switchDataType(beforeF7SelectEvent);
				break;
			case BIZMODEL:
				switchBizModel(beforeF7SelectEvent);
				break;
			case VERSION:
				switchVersion(beforeF7SelectEvent);
				break;
			case CURRENCY:
				switchCurrency(beforeF7SelectEvent);
				break;
			case AUDITTRAIL:
				switchAudittaril(beforeF7SelectEvent);
				break;
			default:
				break;
		}


	}

	/**
	 * Opens a multi-select change type picker for the model, limited to the cached business
	 * control and to leaf members. The current ids are preselected, and the CloseCallBack action
	 * id sends the result to handleChangeType.
	 */
	private void switchChangeType(String key) {
		long bizModelId = getCacheModelId(BIZCTRL);
		Long modelId = getModelId();
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(key)), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizModelId);
		f7Param.setOnlySelLeaf(true);
		String value = (String) this.getModel().getValue(CHANGE_TYPE);
		//设置选中的默认值
		if(!StringUtils.isEmpty(value)){
			// A LinkedHashSet keeps the stored order and drops duplicate ids before they become
			// the preselection.
			Set<Long> objects = Sets.newLinkedHashSet();
			String[] split = value.split(",");
			for (String s : split) {
				objects.add(Long.valueOf(s));
			}
			if(!CollectionUtils.isEmpty(objects)){
				f7Param.setSelectIds(objects);
			}
		}
		NewF7Utils.openF7(getView(), f7Param,new CloseCallBack(this,CHANGE_TYPE_TEXT));
	}

	/**
	 * Single-select audit trail picker limited to the business control. It is opened through the
	 * F7 event with no close callback of this class.
	 */
	private void switchAudittaril(BeforeF7SelectEvent beforeF7SelectEvent) {
		long bizModelId = getCacheModelId(BIZCTRL);
		Long modelId = getModelId();
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.AuditTrail.getNumber()), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizModelId);
		NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
	}

	/**
	 * The account picker is limited by the chosen dataset, so a dataset must be selected first;
	 * otherwise a tip is shown and no picker opens.
	 */
	private void switchAccount(String key){
		long bizModelId = getCacheModelId(BIZCTRL);
		DynamicObject bizmodel = (DynamicObject)this.getModel().getValue(BIZMODEL);
		if(bizmodel == null){
			this.getView().showTipNotification(ResManager.loadKDString("请选择数据集，然后再选择科目。", "TargetSchemeAddPlugin_5", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Long modelId = getModelId();
		MemberF7Parameter f7Param  = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(key)), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizModelId);
		f7Param.setDatasetId(bizmodel.getLong("id"));
		String value = (String) this.getModel().getValue("account");
		//设置选中的默认值
		if(!StringUtils.isEmpty(value)){
			Set<Long> objects = Sets.newLinkedHashSet();
			String[] split = value.split(",");
			for (String s : split) {
				objects.add(Long.valueOf(s));
			}
			if(!CollectionUtils.isEmpty(objects)){
				f7Param.setSelectIds(objects);
			}
		}
		NewF7Utils.openF7(getView(), f7Param,new CloseCallBack(this,"accounttext"));
	}

	/**
	 * Multi-select budget period picker in which the root cannot be chosen. Parent periods can
	 * still be picked, and handleBudgetperiod removes any ancestor once a descendant is also
	 * chosen.
	 */
	private void switchBudgetperiod(String key){
		long bizModelId = getCacheModelId(BIZCTRL);
		Long modelId = getModelId();
		MemberF7Parameter f7Param  = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, getCurrentDimNumber(key)), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizModelId);
		f7Param.setCanSelectRoot(false);
		String value = (String) this.getModel().getValue("budgetperiod");
		//设置选中的默认值
		if(!StringUtils.isEmpty(value)){
			Set<Long> objects = Sets.newLinkedHashSet();
			String[] split = value.split(",");
			for (String s : split) {
				objects.add(Long.valueOf(s));
			}
			if(!CollectionUtils.isEmpty(objects)){
				f7Param.setSelectIds(objects);
			}
		}
		NewF7Utils.openF7(getView(), f7Param,new CloseCallBack(this,"budgetperiodtext"));
	}

	private void switchCurrency(BeforeF7SelectEvent beforeF7SelectEvent) {
		long bizModelId = getCacheModelId(BIZCTRL);
		Long modelId = getModelId();
		// Single-select currency picker limited to leaf members of the business control.
		MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Currency), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizModelId);
		f7Param.setOnlySelLeaf(true);
		NewF7Utils.openF7(beforeF7SelectEvent,f7Param);
	}

	private void switchVersion(BeforeF7SelectEvent beforeF7SelectEvent) {
		long bizModelId = getCacheModelId(BIZCTRL);
		Long modelId = getModelId();
		MemberF7Parameter f7Param= NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Version), ListSelectedRow.class.getName());
		f7Param.setBusModelId(bizModelId);
		f7Param.setOnlySelLeaf(true);
		// Leaves the version numbered "ACTUAL" out of the choices.
		f7Param.addCustomFilter(new QFilter("number", "!=", "ACTUAL"));
		NewF7Utils.openF7(beforeF7SelectEvent, f7Param);
	}

	private void switchBizModel(BeforeF7SelectEvent beforeF7SelectEvent) {
		long bizModelId = getCacheModelId(BIZCTRL);
		final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// Adds a filter to the standard list picker so that only datasets of the cached business
		// control are listed.
		showParameter.getListFilterParameter().getQFilters().add(new QFilter("businessmodel", "=", bizModelId));
	}

	/**
	 * Maps a control key to the number of its dimension; the three click pickers call it with
	 * their text keys. It returns null for any key not listed.
	 */
	@Override
	public String getCurrentDimNumber(String key) {
		if (ACCOUNT_TEXT.equals(key)) {
			return "Account";
		}else if(DATATYPE.equals(key)){
			return "DataType";
		}else if (VERSION.equals(key)) {
			return "Version";
		} else if (CURRENCY.equals(key)) {
			return "Currency";
		}else if (BUDGETPERIOD_TEXT.equals(key)) {
			return "BudgetPeriod";
		}else if (AUDITTRAIL.equals(key)) {
			return "AuditTrail";
		}else if (CHANGE_TYPE_TEXT.equals(key)) {
			return "ChangeType";
		}
		return null;
	}


	/**
	 * Limits the data type list to leaf members whose long number matches "DataType!Budget" with
	 * ftlike, leaving out the node whose long number is exactly that. The list is then shown with
	 * a left tree through switchLeftTreeF7.
	 */
	private void switchDataType(BeforeF7SelectEvent beforeF7SelectEvent) {
		long bizModelId = getCacheModelId(BIZCTRL);
		//数据类型：仅可选预算下的明细成员
		final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		QFilter longNumber = new QFilter("longnumber", "ftlike", "DataType!Budget");
		QFilter budget = new QFilter("longnumber", "!=", "DataType!Budget");
		QFilter qFilter = new QFilter("isleaf","=","1");
		showParameter.getListFilterParameter().getQFilters().add(qFilter.and(longNumber).and(budget));
		ParameterF7Builder builder = new ParameterF7Builder("left");
		switchLeftTreeF7(beforeF7SelectEvent, bizModelId, (LeftTreeF7Parameter) builder.build());
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the save operation is checked. A number that breaks the rule throws an exception
		// with the rule's message before checkInfo runs; otherwise checkInfo decides whether the
		// save is cancelled.
		if (args.getSource() instanceof Save) {
			final String tips = NumberCheckUtils.checkNumberRule(this.getModel().getValue("number").toString());
			if (StringUtils.isNotEmpty(tips)) {
				throw new KDBizException(tips);
			}
			final boolean isCancel = checkInfo();
			args.setCancel(isCancel);
		}


	}

	/**
	 * The view closes only after a save that produced success ids, so a failed save keeps the
	 * entered data on the form. The parent gets only the first id.
	 */
	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final OperationResult operationResult = args.getOperationResult();
		final String operateKey = args.getOperateKey();
		if (StringUtils.equals(operateKey, SAVE)) {
			final List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (!CollectionUtils.isEmpty(successPkIds)) {
				this.getView().returnDataToParent(successPkIds.get(0));
				// The success tip goes to the parent view because this view closes on the next
				// line.
				this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TargetSchemeAddPlugin_4", "epm-eb-formplugin", new Object[0]));
				this.getView().close();//关闭界面
			}
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null){
			switch (actionId) {
				case CHANGE_TYPE_TEXT:
					handleChangeType(returnData);
					break;
				case ACCOUNT_TEXT:
					handleAccount(returnData);
					break;
				case BUDGETPERIOD_TEXT:
					handleBudgetperiod(returnData);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Stores the chosen budget periods, dropping every chosen period that is an ancestor of
	 * another chosen one. Rows are queried in level and then number order, so parents are handled
	 * before their children. Each new period removes any kept id found among its parents. Example:
	 * picking Year (level 2) and its Q1 (level 3) keeps Year first; Q1's parents include Year, so
	 * Year is removed and only Q1 is stored.
	 */
	private void handleBudgetperiod(Object returnData) {
		ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
		if(rows!=null){
			Long[] ids = new Long[rows.size()];
			for(int i = 0; i < ids.length; i++){
				ids[i] = (Long)rows.get(i).getPrimaryKeyValue();
			}
			List<Long> periodIds = new ArrayList<>(10);
			List<String> periodNames = new ArrayList<>(10);
			QFilter qFilter = new QFilter("id", "in", ids);
			DynamicObjectCollection query = QueryServiceHelper.query("epm_bperiodmembertree", "id,parent,name,number,isleaf,level", new QFilter[]{qFilter}, "level,number asc");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getCacheModelId(MODEL));
			for (final DynamicObject dynamicObject : query) {
				final Long id = dynamicObject.getLong("id");
				final String name = dynamicObject.getString("name");
				Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, id);
				final List<Member> parents = modelCacheHelper.getParents(null, member, false);
				// Nothing has been kept yet for the first period, so no parent lookup is needed.
				if(!CollectionUtils.isEmpty(periodIds)){
					final List<Long> collect = parents.stream().map(BaseCache::getId).collect(Collectors.toList());
					final List<String> names = parents.stream().map(Member::getName).collect(Collectors.toList());
					// The disjoint test skips building the intersection when none of the kept ids
					// is an ancestor.
					if(!Collections.disjoint(periodIds,collect)){
						final List<Long> list = retainAllLong(periodIds, collect);
						periodIds.removeAll(list);
					}
					// Names are removed by value, so any kept name equal to an ancestor's name is
					// dropped as well.
					if(!Collections.disjoint(periodNames,names)){
						final List<String> list = retainAllString(periodNames, names);
						periodNames.removeAll(list);
					}
				}
				periodIds.add(id);
				periodNames.add(name);
			}
			// The name field is written before the id field, and both lists follow the same
			// processing order.
			getModel().setValue(BUDGETPERIOD_TEXT,String.join(",",periodNames));
			List<String> periodList = new ArrayList<>(10);
			for (final Long periodId : periodIds) {
				periodList.add(String.valueOf(periodId));
			}
			getModel().setValue(BUDGETPERIOD,String.join(",",periodList));
		}
	}

	/**
	 * Same ancestor pruning as handleBudgetperiod, applied to accounts. For example, choosing an
	 * account together with its child leaves only the child in both the account ids and the names.
	 */
	private void handleAccount(Object returnData) {
		ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
		if(rows!=null){
			Long[] ids = new Long[rows.size()];
			for(int i = 0; i < ids.length; i++){
				ids[i] = (Long)rows.get(i).getPrimaryKeyValue();
			}
			List<Long> accountIds = new ArrayList<>(10);
			List<String> accountNames = new ArrayList<>(10);
			QFilter qFilter = new QFilter("id", "in", ids);
			DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,parent,name,number,isleaf,level", new QFilter[]{qFilter}, "level,number asc");
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getCacheModelId(MODEL));
			for (final DynamicObject account : accounts) {
				final Long id = account.getLong("id");
				final String name = account.getString("name");
				Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, id);
				final List<Member> parents = modelCacheHelper.getParents(null, member, false);
				if(!CollectionUtils.isEmpty(accountIds)){
					final List<Long> collect = parents.stream().map(BaseCache::getId).collect(Collectors.toList());
					final List<String> names = parents.stream().map(Member::getName).collect(Collectors.toList());
					if(!Collections.disjoint(accountIds,collect)){
						final List<Long> list = retainAllLong(accountIds, collect);
						accountIds.removeAll(list);
					}
					if(!Collections.disjoint(accountNames,names)){
						final List<String> list = retainAllString(accountNames, names);
						accountNames.removeAll(list);
					}
				}
				accountIds.add(id);
				accountNames.add(name);
			}
			getModel().setValue(ACCOUNT_TEXT,String.join(",",accountNames));
			List<String> accountList = new ArrayList<>(10);
			for (final Long accountId : accountIds) {
				accountList.add(String.valueOf(accountId));
			}
			getModel().setValue(ACCOUNT,String.join(",",accountList));
		}
	}

	/**
	 * Returns the elements of collection that also occur in retain, in collection's order and with
	 * repeats kept. The caller then passes them to removeAll. The starting capacity is the smaller
	 * of the two sizes, because the result cannot be larger.
	 */
	private List<Long> retainAllLong(List<Long> collection, List<Long> retain){
		List<Long> list = new ArrayList<>(Math.min(collection.size(), retain.size()));
		for (Long obj : collection) {
			if (retain.contains(obj)){
				list.add(obj);
			}
		}
		return list;
	}
	/**
	 * String version of retainAllLong, used for the name lists.
	 */
	private List<String> retainAllString(List<String> collection, List<String> retain){
		List<String> list = new ArrayList<>(Math.min(collection.size(), retain.size()));
		for (String obj : collection) {
			if (retain.contains(obj)){
				list.add(obj);
			}
		}
		return list;
	}

	/**
	 * Rejects the whole selection if any chosen change type is not a leaf: a tip is shown and the
	 * previous ids and names stay. Otherwise both fields are rewritten in level and then number
	 * order. This check runs again on return even though the picker already limits the choice to
	 * leaf members.
	 */
	private void handleChangeType(Object returnData) {
		ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
		if(rows!=null){
			Long[] ids = new Long[rows.size()];
			for(int i = 0; i < ids.length; i++){
				ids[i] = (Long)rows.get(i).getPrimaryKeyValue();
			}
			QFilter qFilter = new QFilter("id", "in", ids);
			DynamicObjectCollection query = QueryServiceHelper.query("epm_changetypemembertree", "id,name,number,isleaf", new QFilter[]{qFilter}, "level,number asc");
			// Counts the leaf rows; any difference from the total number of rows means at least
			// one parent node was chosen.
			List<DynamicObject> isLeaf = query.stream().filter(e -> e.getBoolean("isleaf")).collect(Collectors.toList());
			if(query.size()!= isLeaf.size()){
				this.getView().showTipNotification(ResManager.loadKDString("变动类型仅允许选择明细节点，请重新选择。", "TargetSchemeAddPlugin_0", "epm-eb-formplugin", new Object[0]));
			}else {
				List<Long> changeTypeIds = new ArrayList<>(10);
				List<String> changeTypeNames = new ArrayList<>(10);
				for (final DynamicObject dynamicObject : query) {
					changeTypeIds.add(dynamicObject.getLong("id"));
					changeTypeNames.add(dynamicObject.getString("name"));
				}
				this.getModel().setValue(CHANGE_TYPE_TEXT,String.join(",",changeTypeNames));
				List<String> changeTypeList = new ArrayList<>(10);
				for (final Long changeType : changeTypeIds) {
					changeTypeList.add(String.valueOf(changeType));
				}
				this.getModel().setValue(CHANGE_TYPE,String.join(",",changeTypeList));
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String name = e.getProperty().getName();
		if (BIZMODEL.equals(name)) {
			getModel().setValue("account",null);
			getModel().setValue("accounttext",null);
		}
	}

	@Override
	public Long getModelId() {
		String s = this.getPageCache().get(MODEL);
		if (StringUtils.isNotEmpty(s)) {
			return IDUtils.toLong(s);
		}

		return 0L;
	}
}
