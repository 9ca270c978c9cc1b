/*
 * Backs the edit form for one metric member of a budget model. When a new member opens, the model
 * id comes from the show parameter. When an existing member loads, the model and dimension come
 * from the loaded record. In both cases the ids go into the page cache under the MODEL and
 * DIMENSIONID keys, and getModelId, the save checks and the cube sync read them back from there.
 * Changes to use, data type, compare metric, disable, aggregation and no-detail storage adjust
 * visibility, enablement and dependent values, partly by consulting stored cube data. Saving fills
 * defaults, validates enum rows and number uniqueness, and records who disabled the member. A
 * successful save pushes the member into the cube datasets and closes the view.
 */
package kd.epm.eb.formplugin.memberedit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class MetricMemberEdit extends AbstractBasePlugin {

	/**
	 * Member numbers whose name field afterLoadData locks, in the same way as a metric that
	 * account members already reference.
	 */
	private static final Set<String> presetMetricNames = new HashSet<String>(
			Arrays.asList(new String[] { "Money", "UnitPrice", "Amount" }));
	/**
	 * Page cache key for the metric dimension id; reAddRootMetric, checkNumberOnly and
	 * afterDoOperation read it.
	 */
	private static final String DIMENSIONID = "dimensionId";
	/**
	 * Serves as the custom parameter key, the form field and the page cache key for the model id.
	 */
	private static final String MODEL = "model";
	private static final String USE = "use";
	private static final String COMPARE_METRIC = "comparemetric";
	private static final String CALC_RULE = "calcrule";
	private static final String DATA_TYPE = "datatype";
	private static final String ISAGG = "isagg";
	private static final String ENUMENTRYENTITY = "enumentryentity";
	/**
	 * Panel holding the enum entry grid; it is visible only while the data type is enum.
	 */
	private static final String ENUM_FLEXPANEL = "advconap";
	private static final String DECIMALNUM ="decimalnum";
	private static final String STORAGE_NO_DETAIL = "storagenodetail";

	/**
	 * Items of both toolbars reach itemClick, where btn_addrow adds an enum row.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("tbmain");
		addItemClickListeners("advcontoolbarap");
		addClickListeners("btnsure");
	}

	/**
	 * New-member path. The enum panel and the calc rule and compare metric fields start hidden
	 * because no non-preparation use has been chosen yet.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(Boolean.FALSE, ENUM_FLEXPANEL);
		this.getView().setVisible(Boolean.FALSE, CALC_RULE, COMPARE_METRIC);
		
		// Without this parameter the method stops after the tip, so the page cache has no model
		// and getModelId returns 0.
		Object modelId = this.getView().getFormShowParameter().getCustomParam(MODEL);
		if (modelId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("体系不存在",
					"MetricMemberEdit_1", "epm-eb-formplugin"));
			return;
		}
		String model = modelId.toString();
		this.getModel().setValue(MODEL, model);
		IPageCache pageCache = this.getPageCache();
		// The model id must be cached before getDimensionId runs, because that query reads the
		// model through getModelId from the page cache.
		pageCache.put(MODEL, model);

		String dimension = this.getDimensionId();
		// A model with no dimension numbered "Metric" leaves the form open with the confirm button
		// disabled.
		if (dimension == null) {
			this.getView().showTipNotification(ResManager.loadKDString("不存在度量维度，请检查体系。",
					"MetricMemberEdit_2", "epm-eb-formplugin"));
			this.getView().setEnable(Boolean.FALSE, "btnsure");
			return;
		}
		this.getModel().setValue("dimension", dimension);
		pageCache.put(DIMENSIONID, dimension);
		// Two decimals matches what propertyChanged_dataType sets for currency and rate types.
		this.getModel().setValue(DECIMALNUM, 2);
		
	}
	/**
	 * Shows the disable flag, and shows the disable date and disabler only while the member is
	 * disabled, matching propertyChanged_disable.
	 */
	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		this.getView().setVisible(Boolean.TRUE, new String[]{"disable"});
		Boolean disable = (Boolean) this.getModel().getValue("disable");
		if (disable){
			this.getView().setVisible(Boolean.TRUE, new String[]{"disabledate","disabler"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"disabledate","disabler"});
		}
	}

	/**
	 * Existing-member path. The number is locked, and the page cache is filled from the loaded
	 * record's model and dimension instead of from the show parameter.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		this.getView().setEnable(Boolean.FALSE, "number");
		String number = this.getModel().getValue("number").toString();
		Long id = Convert.toLong(this.getModel().getValue("id"));
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		IPageCache pageCache = this.getPageCache();
		pageCache.put(MODEL, model.getString("id"));
		
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(
				"dimension");
		pageCache.put(DIMENSIONID, dimension.getString("id"));

		// Finds account member tree rows whose entry references this metric's id; any hit counts
		// as a reference.
		DynamicObjectCollection hasquotes = QueryServiceHelper.query(
				"epm_accountmembertree", "id", new QFilter[] { new QFilter(
						"entryentity.metric", "=", id) });
		// The name is locked once accounts reference this metric or it is a preset one
		if (hasquotes.size() > 0 || presetMetricNames.contains(number)) {
			this.getView().setEnable(Boolean.FALSE, "name");
		}
		// Aggregation is editable only for uses that MetricUseEnum.metricIsRate rejects.
		String use = String.valueOf(this.getModel().getValue(USE));
		this.getView().setEnable(MetricUseEnum.metricIsRate(use)?false:true, ISAGG);
		initCalcRuleAndCompareMetric(use);
		
		// Preset members, marked by the membersource parameter equal to the PRESET index, get
		// every structural field locked and skip the cube data check.
		Object isPreSetMem = this.getView().getFormShowParameter().getCustomParam("membersource");
		if (isPreSetMem != null && MemberSourceEnum.PRESET.getIndex().equals(isPreSetMem.toString())) {
			this.getView().setEnable(false, DATA_TYPE,USE,ISAGG,"disable",STORAGE_NO_DETAIL);
		}else{
			// Only datasets that use this dimension are checked, and only for this one member
			// number.
			List<Dataset> datasets = DatasetServiceHelper.getDatasets(model ,dimension.getString("number"));
			if(datasets !=null  && !datasets.isEmpty()){
				
				Set<String> memberNumbers = new HashSet<>();
				memberNumbers.add(number);
				
				// The data type cannot change once the cube holds data for this member
				if(ShrekOlapServiceHelper.existCubeData(Model.of(model),datasets, dimension.getString("number"), memberNumbers)){
					this.getView().setEnable(false, DATA_TYPE);
				}
		}
		}
		// Hides the enum panel for every non-enum type; the panel's visibility for enum members is
		// not changed here.
		String dataType = String.valueOf(getView().getModel().getValue(DATA_TYPE));
		if(!MetricDataTypeEnum.ENUM.getIndex().equals(dataType)){
			this.getView().setVisible(false, ENUM_FLEXPANEL);
		}
		// initCalcRuleAndCompareMetric writes the calc rule field, so the dirty flag is cleared to
		// keep a freshly loaded member from looking edited.
		getModel().setDataChanged(false);
	}

	/**
	 * Routes each field change to its handler; changes to any other field are ignored.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String itemName = e.getProperty().getName();
		switch (itemName) {
		case USE:
			propertyChanged_use(e);
			break;
		case DATA_TYPE:
			propertyChanged_dataType(e);
			break;
		case COMPARE_METRIC:
			propertyChanged_compareMetric(e);
			break;
		case "disable":
			propertyChanged_disable(e);
			break;
		case ISAGG:
			propertyChanged_agg(e);
			break;
		case STORAGE_NO_DETAIL:
			propertyChanged_storageNoDetail(e);
			break;
		}

	}
	/**
	 * Preparation use makes data type and aggregation editable, resets the type to currency and
	 * hides the compare fields. Every other use locks the data type and shows the compare metric.
	 */
	private void propertyChanged_use(PropertyChangedArgs e) {
		String currentUseType = (String) e.getChangeSet()[0].getNewValue();
		if(MetricUseEnum.Prepare.getIndex().equals(currentUseType)){
			super.getView().setEnable(Boolean.TRUE , DATA_TYPE,ISAGG);
			super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.CURRENCY.getIndex());
			super.getView().setVisible(Boolean.FALSE , COMPARE_METRIC,CALC_RULE);
		}else{
			// Aggregation is disabled here and re-enabled just below only for year-on-year
			// difference. That use stays on currency, while every remaining use is forced to rate.
			super.getView().setEnable(Boolean.FALSE , DATA_TYPE,ISAGG);
			if(MetricUseEnum.YearOnYearDiff.getIndex().equals(currentUseType)){
				super.getView().setEnable(Boolean.valueOf(true), new String[]{ISAGG});
				super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.CURRENCY.getIndex());
			}else{
				super.getModel().setValue(DATA_TYPE, MetricDataTypeEnum.RATE.getIndex());
			}	
			super.getView().setVisible(Boolean.TRUE , COMPARE_METRIC);
			// The use value read back here is the one just set, so the calc rule and compare
			// metric list follow the new use.
			initCalcRuleAndCompareMetric(String.valueOf(getModel().getValue(USE)));
		}
	}
	/**
	 * Enum shows the entry panel and forces aggregation off. Every other type hides the panel and
	 * sets decimals: 2 for currency and rate, 0 for anything else.
	 */
	private void propertyChanged_dataType(PropertyChangedArgs e) {
		String dataType = (String)getModel().getValue(DATA_TYPE);
		MetricDataTypeEnum typeEnum = MetricDataTypeEnum.getByIndex(dataType);
		if(MetricDataTypeEnum.ENUM == typeEnum){
			getView().setVisible(Boolean.TRUE, ENUM_FLEXPANEL);
			getView().setEnable(Boolean.FALSE, ISAGG);
			getModel().setValue(ISAGG, Boolean.FALSE);
			String modelId = getPageCache().get(MODEL);
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
			String number = getModel().getValue("number").toString();
			// A new member with no number, or one not yet in the model cache, stops here after the
			// panel is shown and before any entries are loaded.
			if(StringUtils.isEmpty(number)){
				return;
			}
			Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, number);
			if(member == null){
				return;
			}
			Long memberId = member.getId();
			// Enum values stored for this member are looked up by the member id taken from the
			// model cache.
			DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "enumnumber,enumname", 
					new QFilter[]{new QFilter("id", "=", memberId)});
			// Reload the enum entries from the stored enum values
			getModel().deleteEntryData(ENUMENTRYENTITY);
			if(docs != null && docs.size() > 0){
				// Rows are created in bulk between beginInit and endInit so their field writes
				// raise no change events; updateView then redraws the grid. If nothing is stored,
				// the grid stays empty.
				getModel().beginInit();
				getModel().batchCreateNewEntryRow(ENUMENTRYENTITY, docs.size());
				for (int i = 0; i < docs.size(); i++) {
					getModel().getEntryRowEntity(ENUMENTRYENTITY, i).set("enumnumber", docs.get(i).getString("enumnumber"));
					getModel().getEntryRowEntity(ENUMENTRYENTITY, i).set("enumname", docs.get(i).getString("enumname"));
				}
				getModel().endInit();
				getView().updateView(ENUMENTRYENTITY);
			}
		}else{
			getView().setVisible(Boolean.FALSE, ENUM_FLEXPANEL);
			if(MetricDataTypeEnum.CURRENCY==typeEnum || MetricDataTypeEnum.RATE==typeEnum){
				getModel().setValue(DECIMALNUM, 2);
			}else{
				getModel().setValue(DECIMALNUM, 0);
			}
		}
		// Text, date and enum metrics cannot aggregate, so the flag is cleared and locked; every
		// other type gets the checkbox back.
		if(MetricDataTypeEnum.TEXT == typeEnum || MetricDataTypeEnum.DATE == typeEnum || MetricDataTypeEnum.ENUM == typeEnum){
			getView().setEnable(Boolean.FALSE, ISAGG);
			getModel().setValue(ISAGG, Boolean.FALSE);
		}else{
			getView().setEnable(Boolean.TRUE, ISAGG);
		}
	}
	/**
	 * Only when the use is year-on-year difference is the data type copied from the chosen metric.
	 * The new value is the id string that initCompareMetric put in the combo item.
	 */
	private void propertyChanged_compareMetric(PropertyChangedArgs e) {
		String currentUseType = (String) getModel().getValue(USE);
		if(currentUseType == null){
			return;
		}
		// A year-on-year difference takes the data type of the compared metric
		if(MetricUseEnum.YearOnYearDiff.getIndex().equals(currentUseType)){
			String newCompMetricId = (String)e.getChangeSet()[0].getNewValue();
			if(newCompMetricId !=null){
				// Reads the chosen metric's data type from the metric member tree by model and id.
				// If nothing is found, the current type stays.
				String newDataType = (String)CommonServiceHelper.getValueFromDB(
						SysDimensionEnum.Metric.getMemberTreemodel(), "datatype", 
						"model,id", new Object[]{getModelId(),Long.parseLong(newCompMetricId)});
				if(newDataType!=null){
					getModel().setValue(DATA_TYPE, newDataType);
				}
			}
		}
	}
	/**
	 * Keeps the disable date and disabler fields visible only while disable is true.
	 */
	private void propertyChanged_disable(PropertyChangedArgs e){
		Boolean disable = (Boolean) this.getModel().getValue("disable");
		if (disable){
			this.getView().setVisible(Boolean.TRUE, new String[]{"disabledate","disabler"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"disabledate","disabler"});
		}
	}
	/**
	 * Turning aggregation on is refused for text, date and enum types, and for saved members that
	 * hold non-detail data. Otherwise it clears no-detail storage, so the two flags are never both
	 * on after this handler. Turning it off re-enables the storage checkbox.
	 */
	private void propertyChanged_agg(PropertyChangedArgs e){
		Boolean isAgg = (Boolean)e.getChangeSet()[0].getNewValue();
		if(isAgg){
			String dataType = (String)getModel().getValue(DATA_TYPE);
			MetricDataTypeEnum typeEnum = MetricDataTypeEnum.getByIndex(dataType);
			if(MetricDataTypeEnum.TEXT == typeEnum || MetricDataTypeEnum.DATE == typeEnum || MetricDataTypeEnum.ENUM == typeEnum){
				// The write bypasses change events so this handler is not entered again;
				// updateView redraws the checkbox.
				EntityUtils.setDataWithOutPropertychanged(getModel(), ISAGG, Boolean.FALSE);
				getView().updateView(ISAGG);
				this.getView().showTipNotification(ResManager.loadKDString("\u6587\u672c\u3001\u65e5\u671f\u3001\u679a\u4e3e\u7c7b\u578b\u7684\u5ea6\u91cf\u4e0d\u5141\u8bb8\u6253\u5f00\u805a\u5408\u5c5e\u6027\u3002",
						"MetricMemberEdit_14", "epm-eb-formplugin"));
				return;
			}
			// A member with no stored row yet cannot have cube data, so only the storage flag is
			// cleared.
			if(!QueryServiceHelper.exists(SysDimensionEnum.Metric.getMemberTreemodel(), getModel().getValue("id"))){
				closeStorageNoDetail();
				return;
			}
			
			List<Dataset> datasets = 	DatasetServiceHelper.getAllDatasets(getModelId());
			try {
				boolean existNoDetailData = ShrekOlapServiceHelper.existNoDetailData(getIModelCacheHelper(), datasets, (String)getModel().getValue("number"));
				if(existNoDetailData){
					EntityUtils.setDataWithOutPropertychanged( getModel(), ISAGG, Boolean.FALSE);
					getView().updateView(ISAGG);
					
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5ea6\u91cf\u6210\u5458\u5b58\u5728\u975e\u660e\u7ec6\u6570\u636e\uff0c\u5220\u9664\u975e\u660e\u7ec6\u6570\u636e\u540e\u624d\u5141\u8bb8\u5173\u95ed\u975e\u660e\u7ec6\u5b58\u50a8\u5c5e\u6027\u3002",
							"MetricMemberEdit_13", "epm-eb-formplugin"));
				}else{
					closeStorageNoDetail();
				}
			} catch (Exception eig) {
				EntityUtils.setDataWithOutPropertychanged(getModel(), ISAGG, Boolean.FALSE);
				getView().updateView(ISAGG);
				log.error("checkNoDetailData-error",eig);
				getView().showTipNotification(eig.getMessage());
			}
		}else{
			getView().setEnable(true, STORAGE_NO_DETAIL);
		}
	}
	/**
	 * Switching storage on clears aggregation. Switching it off is refused, and the flag set back
	 * to true, when a saved member holds non-detail data or the check fails.
	 */
	private void propertyChanged_storageNoDetail(PropertyChangedArgs e){
		Boolean isStorage = (Boolean)e.getChangeSet()[0].getNewValue();
		if(isStorage){
			getModel().setValue(ISAGG, Boolean.FALSE);
		}else{
			// An unsaved member has nothing stored, so storage may be turned off freely.
			if(!QueryServiceHelper.exists(SysDimensionEnum.Metric.getMemberTreemodel(), getModel().getValue("id"))){
				return;
			}
			
			List<Dataset> datasets = 	DatasetServiceHelper.getAllDatasets(getModelId());
			try {
				boolean existNoDetailData = ShrekOlapServiceHelper.existNoDetailData(getIModelCacheHelper(), datasets, (String)getModel().getValue("number"));
				if(existNoDetailData){
					EntityUtils.setDataWithOutPropertychanged( getModel(), STORAGE_NO_DETAIL, Boolean.TRUE);
					getView().updateView(STORAGE_NO_DETAIL);
					
					getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5ea6\u91cf\u6210\u5458\u5b58\u5728\u975e\u660e\u7ec6\u6570\u636e\uff0c\u5220\u9664\u975e\u660e\u7ec6\u6570\u636e\u540e\u624d\u5141\u8bb8\u5173\u95ed\u975e\u660e\u7ec6\u5b58\u50a8\u5c5e\u6027\u3002",
							"MetricMemberEdit_13", "epm-eb-formplugin"));
				}
			} catch (Exception eig) {
				EntityUtils.setDataWithOutPropertychanged(getModel(), STORAGE_NO_DETAIL, Boolean.TRUE);
				getView().updateView(STORAGE_NO_DETAIL);
				log.error("checkNoDetailData-error",eig);
				getView().showTipNotification(eig.getMessage());
			}
		}
	}
	/**
	 * Adds nothing beyond the base class handling.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
	}
	
	/**
	 * Writes only when the flag is set, so no change is raised when it is already false.
	 */
	private void closeStorageNoDetail(){
		if((boolean)getModel().getValue(STORAGE_NO_DETAIL)){
			getModel().setValue(STORAGE_NO_DETAIL, false);
		}
	}
	
	/**
	 * Both fields are hidden first; a null or preparation use leaves them hidden. For example, a
	 * year-on-year difference use shows both fields, writes that enum's calc rule and refills the
	 * compare metric list.
	 */
	private void initCalcRuleAndCompareMetric(String index){
		MetricUseEnum choosedUseEnum = MetricUseEnum.getMetricUseByIndex(index);
		super.getView().setVisible(Boolean.FALSE, new String[]{CALC_RULE , COMPARE_METRIC});
		if(choosedUseEnum == null || MetricUseEnum.Prepare == choosedUseEnum){
			return;
		}
		super.getView().setVisible(Boolean.TRUE, new String[]{CALC_RULE , COMPARE_METRIC});
		super.getModel().setValue(CALC_RULE, choosedUseEnum.getCalcRule());
		initCompareMetric();
	}
	/**
	 * Fills the compare metric combo with the model's numeric metrics that have no compare metric themselves.
	 */
	private void initCompareMetric(){
		// Candidate metrics belong to the same model, have currency, non-monetary or rate type,
		// and have a compare metric that is a blank or "0", so a comparison metric cannot itself
		// be offered as a target.
		List<ComboItem> items = new ArrayList<>();
		QFilter qf = new QFilter("model", "=", getModelId());
		qf.and("datatype","in",new String[]{MetricDataTypeEnum.CURRENCY.getIndex(),MetricDataTypeEnum.NONMONETARY.getIndex(),MetricDataTypeEnum.RATE.getIndex()});
		qf.and("comparemetric","in",new String[]{" ","0"});
		QueryServiceHelper.query("epm_metricmembertree","id,name,number", qf.toArray(),null)
			.forEach(metric -> items.add(new ComboItem(
							new LocaleString(metric.getString("name")),
							metric.getString("id")))
					);
		// An empty result leaves the combo's existing items unchanged.
		if(!items.isEmpty()){
			ComboEdit combo = (ComboEdit)this.getControl(COMPARE_METRIC);
			combo.setComboItems(items);
		}
	}
	/**
	 * Only the btnsave operation is handled. Any step may cancel it: setCancel does so quietly,
	 * and checkNumberOnly does so by throwing.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("btnsave".equals(operateKey)) {
			// The numbers are kept before they are rewritten below, so afterDoOperation can
			// restore them if validation fails.
			getPageCache().put("currNumber", (String)getModel().getValue("number"));
			getPageCache().put("showNumber", (String)getModel().getValue("showNumber"));
			// Each of number and shownumber falls back to the other when empty: number "" with
			// shownumber "M01" saves both as "M01".
			if(StringUtils.isEmpty((String)getModel().getValue("number"))){
				getModel().setValue("number", getModel().getValue("shownumber"));
			}
			if(StringUtils.isEmpty((String)getModel().getValue("shownumber"))){
				getModel().setValue("shownumber", getModel().getValue("number"));
			}
			this.setDeaultValue();
			String modelId = getPageCache().get(MODEL);
			// An enum member whose rows fail validation cancels the save. The remaining steps
			// below still run after setCancel.
			if(MetricDataTypeEnum.ENUM.getIndex().equals(getModel().getValue(DATA_TYPE)) && !enumDataHandle(modelId)){
				args.setCancel(true);
			}
			
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			if(OperationStatus.EDIT == status){
				Boolean disable = (Boolean) this.getModel().getValue("disable");
				if (disable){
						// Record who disabled the member and when, only on the switch from enabled
						QFilter qFilter = new QFilter("id", "=", getModel().getValue("id"));
						// If no stored row is found, for example when the record was never saved,
						// no disable stamp is written.
						DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getBizEntityNumber(), "disable", qFilter.toArray());
						if (dynamicObject != null && !dynamicObject.getBoolean("disable"))
							{
							this.getModel().setValue("disabledate", TimeServiceHelper.now());
							this.getModel().setValue("disabler", UserUtils.getUserId());
							}
				}
			}else{
				// Statuses other than edit check that the number is unique within the model's
				// metric dimension.
				this.checkNumberOnly();
			}
		}
	}

	/**
	 * Does nothing when there is no operation result. A failed validation on btnsave restores the
	 * numbers cached before the save.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (e.getOperationResult() == null)
			return;
		String operateKey = e.getOperateKey();
		// On a failed save, restore the numbers as they were before saving
		if (!e.getOperationResult().getValidateResult().isSuccess()) {
			if ("btnsave".equals(operateKey)) {
				this.getModel().setValue("number", this.getPageCache().get("currNumber"));
				this.getModel().setValue("shownumber", this.getPageCache().get("showNumber"));
			}
			return;
		}

		boolean isSuccess = e.getOperationResult().getValidateResult()
				.isSuccess();
		if (isSuccess && "btnsave".equals(operateKey)) {
			String modelId = getPageCache().get(MODEL);
			String dimensionId = getPageCache().get(DIMENSIONID);
			// The dimension check runs outside the try, so its exceptions are not caught here,
			// unlike sync failures.
			CubeUtils.get().checkDimension(Long.valueOf(modelId), Long.valueOf(dimensionId));
			
			// A sync failure is logged and shown, and the view stays open; on success the view
			// switches to edit status, reports success and closes.
			try {
				syncOlapData();
				this.getView().setStatus(OperationStatus.EDIT);
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功", "MetricMemberEdit_3",
								"epm-eb-formplugin"));
				this.getView().close();
			} catch(Exception ee){
				log.error("syncOlapData-error",ee);
				this.getView().showTipNotification(ee.getMessage());
			}
		}
	}
	
	/**
	 * Runs only while the OLAP service reports it is started. The member is built from the saved
	 * form values and added to every dataset of the metric dimension; in edit status it is then
	 * also updated.
	 */
	private void syncOlapData(){
		long modelId = this.getModelId();
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
		
		if(ShrekOlapServiceHelper.isStartShrek()){
			
			List<Dataset> dataset = DatasetServiceHelper.getDatasets(model ,SysDimensionEnum.Metric.getNumber());
			
			Member member = new Member();
			// A null id, number, dseq or aggoprt throws here, and afterDoOperation catches that
			// and shows the message.
			member.setId(Long.parseLong(getModel().getValue("id").toString()));
			member.setNumber(getModel().getValue("number").toString());
			member.setSeq(Integer.parseInt(getModel().getValue("dseq").toString()));
			member.setAggType(getModel().getValue("aggoprt").toString());
			member.setHasAgg((Boolean)getModel().getValue("isagg"));
			
			ShrekOlapServiceHelper.addCubeMembers(Model.of(model), dataset, SysDimensionEnum.Metric.getNumber() , Collections.singletonList(member), ShrekConfigServiceHelper.getDefaultConfig(model));
			if(isEditStatus()){
				
				ShrekOlapServiceHelper.updateCubeMember(Model.of(model), dataset, SysDimensionEnum.Metric.getNumber() , member, ShrekConfigServiceHelper.getDefaultConfig(model));
			}
		}
		
	}
	
	/**
	 * Reads the status from the form show parameter, not from the view.
	 */
	public boolean isEditStatus() {
		return OperationStatus.EDIT.equals(this.getView().getFormShowParameter()
				.getStatus());
	}

	/**
	 * For a new member it hangs the member under the model's root "Metric" member, creating and
	 * saving the root if it is absent. Every status stamps the modifier and modify time.
	 */
	private void setDeaultValue() {
		OperationStatus os = this.getView().getFormShowParameter().getStatus();
		Long userId = UserUtils.getUserId();
		Date now = TimeServiceHelper.now();
		IDataModel iDataModel = this.getModel();
		if (OperationStatus.ADDNEW.equals(os)) {
			QFilter qf1 = new QFilter("model","=",this.getModelId());
			QFilter qf2 = new QFilter("number","=","Metric");
			DynamicObject object = QueryServiceHelper.queryOne("epm_metricmembertree", "id", new QFilter[]{qf1,qf2});
			if(object == null){
				// The root's id comes from the first object returned by the save, which is then
				// used as the parent.
				object = (DynamicObject) reAddRootMetric()[0];
			}
			// The long number is the root number, "!" and the member number: "Sales" becomes
			// "Metric!Sales", always at level 2.
			StringBuilder sb = new StringBuilder("Metric!");
			sb.append(iDataModel.getValue("number"));
			iDataModel.setValue("longnumber", sb.toString());
			iDataModel.setValue("level", 2);
			iDataModel.setValue("membersource", MemberSourceEnum.ADD.getIndex());
			iDataModel.setValue("status", "C");
			iDataModel.setValue("enable","1");
			iDataModel.setValue("creator", userId);
			iDataModel.setValue("createtime", now);
			long parentId = object.getLong("id");
			iDataModel.setValue("parent", parentId);
			// The display sequence comes from DimensionServiceHelper.getDSeq for the root parent.
			iDataModel.setValue("dseq",DimensionServiceHelper.getDSeq(parentId, "epm_metricmembertree"));
		}
		iDataModel.setValue("modifytime", now);
		iDataModel.setValue("modifier", userId);
	}

	/**
	 * Builds the root member with a fresh global id and the cached model and dimension, and saves
	 * it at once, whether or not the member save that follows succeeds.
	 */
	private Object[] reAddRootMetric() {
		DynamicObject metricDynamicObject = BusinessDataServiceHelper
				.newDynamicObject("epm_metricmembertree");
		metricDynamicObject.set("id", DBServiceHelper.genGlobalLongId());
		metricDynamicObject.set("number", "Metric");
		metricDynamicObject.set("status", "C");
		metricDynamicObject.set("creator", UserUtils.getUserId());
		metricDynamicObject.set("modifier", UserUtils.getUserId());
		metricDynamicObject.set("enable", "1");
		metricDynamicObject.set("createtime", TimeServiceHelper.now());
		metricDynamicObject.set("modifytime", TimeServiceHelper.now());
		metricDynamicObject.set("masterid", "0");
		metricDynamicObject.set("disabler", "0");
		metricDynamicObject.set("disabledate", null);
		metricDynamicObject.set("model", this.getModelId());
		metricDynamicObject.set("dimension", this.getPageCache().get(DIMENSIONID));
		return SaveServiceHelper.save(new DynamicObject[] { metricDynamicObject });
	}

	/**
	 * Returns 0 when the page cache has no model; a non-numeric cached value makes Long.valueOf
	 * throw.
	 */
	@Override
	public Long getModelId() {
		Long model = 0L;
		String modelId = this.getPageCache().get(MODEL);
		if (modelId != null) {
			model = Long.valueOf(modelId);
		}
		return model;
	}
	/**
	 * Looks up the id of the dimension numbered "Metric" in the cached model, or returns null when
	 * there is none.
	 */
	private String getDimensionId(){
		QFilter qf1 = new QFilter("model","=",this.getModelId());
		QFilter qf2 = new QFilter("number","=","Metric");
		DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[]{qf1,qf2});
		if (dimension == null){
			return null;
		}
		return dimension.getString("id");
	}

	/**
	 * Scans every member of this entity in the same model and dimension and compares numbers
	 * ignoring case, so "SALES" blocks "sales". The first match throws, which aborts the
	 * operation.
	 */
	private void checkNumberOnly() {
		String number = (String)this.getModel().getValue("number");
		Long dimensionId = IDUtils.toLong(this.getPageCache().get(DIMENSIONID));
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("dimension", "=", dimensionId);
		// try-with-resources closes the DataSet even when the duplicate exception is thrown inside
		// the loop.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberNumber",
				this.getBizEntityNumber(), "id,number", qFilter.toArray(),
				null);){
			if (null != ds) {
				for (Row row : ds) {
					if (number.equalsIgnoreCase(row.getString("number"))) {
						throw new KDBizException(
								ResManager
								.loadResFormat(
										"内码“%1”已存在于该体系中。",
										"DimensionMemberSaveValidator_23",
										"epm-eb-cube", number));
					}
				}
			}
		}

	}

	/**
	 * After any toolbar item, including btn_addrow, an enum-typed member's rows are bound to the
	 * model id string and the metric dimension id from the model cache.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "btn_addrow":
				newAddAccountRow();
			break;
		}
		String modelId = getPageCache().get(MODEL);
		if(MetricDataTypeEnum.ENUM.getIndex().equals(getModel().getValue(DATA_TYPE))){
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENUMENTRYENTITY);
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
			Long numberId = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId();
			for (DynamicObject doc : entryEntity) {
				doc.set("enummodel", modelId);
				doc.set("dimid", numberId);
			}
		}
	}
	
	/**
	 * Adds one blank row without raising field events, then redraws the grid.
	 */
	private void newAddAccountRow() {
		getModel().beginInit();
		getModel().createNewEntryRow(ENUMENTRYENTITY);
		getModel().endInit();
		getView().updateView(ENUMENTRYENTITY);
	}
	/**
	 * Validates the enum entries, drops fully empty rows and binds the rest to the model and metric dimension.
	 * @param modelId
	 * @return false if an entry is incomplete or duplicated
	 */
	public boolean enumDataHandle(String modelId){
		// Rows are bound to stub model and dimension objects that carry only their ids.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENUMENTRYENTITY);
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(Long.parseLong(modelId));
		Long numberId = modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId();
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("epm_model");
		DynamicObject dimensionDoc = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
		dynamicObject.set("id", modelId);
		dimensionDoc.set("id", numberId);
		
		// Rows empty in both fields are counted first so the delete index array has exactly their
		// length.
		Long count = entryEntity.stream()
				.filter(e->StringUtils.isEmpty(e.getString("enumname")) && StringUtils.isEmpty(e.getString("enumnumber")))
				.count();
		int[] dels = new int[Integer.parseInt(count.toString())];
		int j = 0;
		
		Set<String> numbers = Sets.newHashSetWithExpectedSize(entryEntity.size());
		Set<String> names = Sets.newHashSetWithExpectedSize(entryEntity.size());
		for (int i = 0; i<entryEntity.size();i++) {
			DynamicObject entry = entryEntity.get(i);
			String number = entry.getString("enumnumber");
			String name = entry.getString("enumname");
			// Fully empty rows are queued for deletion and skip validation; a row with only one
			// field filled fails below.
			if(StringUtils.isEmpty(name) && StringUtils.isEmpty(number)){
				dels[j] = i;
				j++;
				continue;
			}
			if(StringUtils.isEmpty(number)){
				getView().showTipNotification(
						ResManager.loadKDString("\u679a\u4e3e\u503c\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"MetricMemberEdit_8", "epm-eb-formplugin"));
				return false;
			}
			if(StringUtils.isEmpty(name)){
				getView().showTipNotification(
						ResManager.loadKDString("\u679a\u4e3e\u503c\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002",
								"MetricMemberEdit_9", "epm-eb-formplugin"));
				return false;
			}
			// Checks run in order: empty number, empty name, duplicate number, duplicate name,
			// with set membership being case-sensitive. For rows (A,x), (empty,empty), (A,y),
			// index 1 is queued and the third row fails on "A". The method then returns false
			// before any row is deleted, though rows checked earlier stay bound.
			if(!numbers.add(number)){
				getView().showTipNotification(
						ResManager.loadResFormat("\u679a\u4e3e\u503c\u7f16\u7801\u201c%1\u201d\u4e0d\u53ef\u91cd\u590d\u3002",
								"MetricMemberEdit_10", "epm-eb-formplugin",number));
				return false;
			}
			if(!names.add(name)){
				getView().showTipNotification(
						ResManager.loadResFormat("\u679a\u4e3e\u503c\u540d\u79f0\u201c%1\u201d\u4e0d\u53ef\u91cd\u590d\u3002",
								"MetricMemberEdit_11", "epm-eb-formplugin",name));
				return false;
			}
			entry.set("enummodel", dynamicObject);
			entry.set("dimid", dimensionDoc);
		}
		// Empty rows are deleted only once every other row has passed.
		getModel().deleteEntryRows(ENUMENTRYENTITY, dels);
		getView().updateView(ENUMENTRYENTITY);
		return true;
	}
}
