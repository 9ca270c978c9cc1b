/*
 * Edits an adjustment-dimension scheme. The budget model arrives as a custom parameter on new
 * data, and F7 selection limits the business model to those of that budget model. The adjusting
 * dimensions combo lists the business model's adjustable dimensions. Picking dimensions there adds
 * or removes entry rows, each with a default level and range. The range control opens a modal
 * dialog, and its returned JSON is written back into the current entry row. On save, range, name,
 * number and member checks run in sequence and cancel the operation at the first failure; an
 * operation log is also written.
 */
package kd.epm.eb.formplugin.centralapproval;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListHyperLinkClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.centralapproval.ApproveAdjDimTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.centralapproval.approveplan.helper.DynamicObjectParseHelper;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Besides the form events, it handles F7 selection on the business model, clicks on the range
 * control and row clicks on the dimension entry. Hyperlink clicks are accepted but ignored.
 */
public class ApproveDimensionAddEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
		ListHyperLinkClickListener, RowClickEventListener, IListPlugin {
	/**
	 * Reassigned on every getIModelCacheHelper call, so it always reflects the model read last.
	 */
	private IModelCacheHelper modelCacheHelper;
	private static final String KEY_BUSINESSMODEL = "businessmodel";
	private static final String KEY_NAME = "name";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_ADJUSTINGIMENSIONS = "adjustingdimensions";
    private static final String KEY_MODEL = "model";
	private static final String KEY_ADJUSTMENSIONENTITY = "eb_adjustdimensionentity";
    private static final String KEY_DIMENSION = "dimension";
    private static final String KEY_TYPE = "type";
	private static final String KEY_ADJUSTMENTRANGE = "adjustmentrange";
	/**
	 * Form id of the modal dialog where a row's adjustment range is chosen.
	 */
	private static final String EB_CENTRALADJDIM_E2 = "eb_centraladjdim_e3";
	/**
	 * Custom parameter key that passes the current entry row to the range dialog.
	 */
	private static final String CURRENTLYSELECTDE = "currentlyselected";
	private static final String KEY_STATES = "states";
	/**
	 * Callback action id; closedCallBack only processes results tagged with it.
	 */
	private static final String RETURN = "return";
	private static final String SYSTEM_MODEL = "model";
	private static final String SAVE_ENTITY = "eb_adjustdimension";
	private static final String KEY_BASEDATAID = "basedataid";
	private static final String KEY_ORGEFERENCEFIELD = "orgreferencefield";
	private static final String KEY_DIMMEMLEVEL = "dimmemlevel";
	private static final String KEY_DIMSID = "dimsid";
	private static final String RANGETYPE_ONE = "1";

	/**
	 * Localized reserved scheme name. Both save checks reject a name equal to it in the current
	 * locale.
	 */
	String defaultScheme = ResManager.loadKDString("默认方案", "ApproveDimensionAddEditPlugin_06", "epm-eb-formplugin");

	/**
	 * The only system dimensions isAdjDim accepts; every other system dimension is excluded from
	 * the combo.
	 */
	private static final String[] isAdjSysDims = new String[]{
			SysDimensionEnum.Account.getNumber(),
			SysDimensionEnum.Entity.getNumber(),
			SysDimensionEnum.AuditTrail.getNumber()
	};

	/**
	 * The casts assume the form has a basedata field and an entry grid under these keys.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit bde = (BasedataEdit) this.getView().getControl(KEY_BUSINESSMODEL);
		bde.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[] { KEY_ADJUSTMENTRANGE });
		EntryGrid eg = (EntryGrid) this.getView().getControl(KEY_ADJUSTMENSIONENTITY);
		eg.addRowClickListener(this);

	}

    /**
     * Rebuilds the dimension combo after binding, so an opened scheme lists its business model's
     * dimensions.
     */
    @Override
	public void afterBindData(EventObject e) {
    	initDimensionList();
	}

	/**
	 * The budget model comes from the "model" custom parameter supplied by the opening form.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		model.setValue(KEY_MODEL, this.getView().getFormShowParameter().getCustomParam(KEY_MODEL));
	}

	/**
	 * Only the range control reacts. The dialog receives the budget model id, the business model
	 * id and the current entry row, and its result comes back through closedCallBack under RETURN.
	 * A business model must already be selected, because getBusModelId reads the field's id
	 * directly.
	 */
	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control source = (Control) evt.getSource();
		if (source.getKey().equals(KEY_ADJUSTMENTRANGE)) {
			int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(KEY_ADJUSTMENSIONENTITY);
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(KEY_ADJUSTMENSIONENTITY, entryCurrentRowIndex);
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCustomParam("billtype", ResManager.loadKDString("eb_centralappbill#审批单据", "ApproveDimensionDefautPlugin_6", "epm-eb-formplugin"));
			formShowParameter.setFormId(EB_CENTRALADJDIM_E2);
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam(SYSTEM_MODEL, getCurrentModelId());
			formShowParameter.setCustomParam(KEY_BUSINESSMODEL, getBusModelId());
			formShowParameter.setCustomParam(CURRENTLYSELECTDE, entryRowEntity);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, RETURN));
			getView().showForm(formShowParameter);
		}
	}
	/**
	 * Reads the id of the selected business model object; the field must be filled.
	 */
	private Long getBusModelId() {
		DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESSMODEL);
		return (Long) value.get("id");
	}
	/**
	 * Only "save" is handled. inspectNUll runs first, and a failure cancels immediately. For
	 * ADDNEW or EDIT status, the status-specific check runs, then isExistMember. The ||
	 * short-circuits, so member checks run only after the first check passes. Any other status
	 * skips both checks.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		if (StringUtils.equals("save", formOperate.getOperateKey())) {
			if(inspectNUll()){
				OperationStatus status = this.getView().getFormShowParameter().getStatus();
				if (status.equals( OperationStatus.ADDNEW)) {
					if (!beforeSaveCheck() || !isExistMember()) {
						args.setCancel(true);
					}
				} else if (status.equals( OperationStatus.EDIT)) {
					if (!editbeforeSaveCheck() || !isExistMember()) {
						args.setCancel(true);
					}
				}
				DynamicObject modle = (DynamicObject) this.getModel().getValue(KEY_MODEL);
				//写操作日志
				MultiLangEnumBridge opName = new MultiLangEnumBridge("保存","ApproveDimensionAddEditPlugin_17","epm-eb-formplugin");
				MultiLangEnumBridge opDesc = new MultiLangEnumBridge("调整维度方案保存","ApproveDimensionAddEditPlugin_16","epm-eb-formplugin");
				// The log description argument is the budget model name and scheme number joined
				// by "-", e.g. "Plan-ADJ01".
				writeLog((String)this.getModel().getValue(KEY_NUMBER),"save",opName,opDesc,new String[]{modle.get(KEY_NAME).toString()+"-"+this.getModel().getValue(KEY_NUMBER).toString()});
			}else{
				args.setCancel(true);
			}

		}
	}

	/**
	 * Shows a tip and returns false at the first entry row whose range text is empty. A scheme
	 * with no rows passes.
	 */
	public boolean inspectNUll(){
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(KEY_ADJUSTMENSIONENTITY);
		for (DynamicObject  dynamicObject: dynamicObjectCollection ){
			String adjustmentRange =(String) dynamicObject.get(KEY_ADJUSTMENTRANGE);
			if (adjustmentRange.isEmpty()){
				this.getView().showTipNotification(ResManager.loadKDString("保存失败，调整成员范围不能为空。", "ApproveDimensionAddEditPlugin_14", "epm-eb-formplugin"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Each row gets two checks. First, its dimension id must still be among the business model's
	 * dimensions from the model cache. Second, when the row has a basedataid and a dimsid, every
	 * key of the dimsid JSON is treated as a member id and looked up in the entity named by
	 * basedataid. A missing dimension or member shows a tip and returns false. One query runs per
	 * member id.
	 */
	public boolean isExistMember() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(KEY_ADJUSTMENSIONENTITY);

		Object businessModel = this.getModel().getValue(KEY_BUSINESSMODEL);
		DynamicObject businessModelObj=(DynamicObject) businessModel;
		long id = businessModelObj.getLong("id");
		List<Dimension> dimensions = getIModelCacheHelper().getDimensionListByBusModel(id);
		// Ids of the dimensions the business model currently has, used as the lookup set for each
		// row.
		List<Long> list = new ArrayList<>(16);
		for (Dimension dimension : dimensions) {
			list.add(dimension.getId());
		}
		for (DynamicObject  dynamicObject: dynamicObjectCollection){
			DynamicObject dimensionObj=(DynamicObject) dynamicObject.get(KEY_DIMENSION);
			Long dimensionid = (Long) dimensionObj.get("id");
			boolean contains = list.contains(dimensionid);
			if (!contains){
				this.getView().showTipNotification(ResManager.loadKDString("保存失败，存在已被删除的维度。", "ApproveDimensionAddEditPlugin_15", "epm-eb-formplugin"));
				return false;
			}
			String baseDataId = (String) dynamicObject.get(KEY_BASEDATAID);
			//判断 member 是否存在
			if (!baseDataId.isEmpty()) {
				String dimsIdStr = (String) dynamicObject.get(KEY_DIMSID);
				// A member-type row without a dimsid value has no member ids to verify.
				if (dimsIdStr.isEmpty()) {
					continue;
				}
				JSONObject jsonObject = JSONObject.parseObject(dimsIdStr);
				Set<String> set = jsonObject.keySet();
				for( String setId : set) {
					// For example, a dimsid of {"101":"A"} queries the basedataid entity for id
					// 101; an empty result means the member was deleted.
					QFilter[] qFilter={new QFilter("id","=", Long.valueOf(setId))};
					DynamicObjectCollection query = QueryServiceHelper.query(baseDataId, "id", qFilter);
					if (query.size()<1){
						this.getView().showTipNotification(ResManager.loadKDString("保存失败，存在已被删除的成员，请重新选择成员。", "ApproveDimensionAddEditPlugin_13", "epm-eb-formplugin"));
						return false;
					}
				}
			}

		}
		return true;
	}


	/**
	 * Save checks for an existing scheme: a non-empty range on every row, a name that isn't the
	 * reserved default name, and a name that isn't only spaces. The number and its uniqueness are
	 * not checked here.
	 */
	private boolean editbeforeSaveCheck() {
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(KEY_ADJUSTMENSIONENTITY);
		for(DynamicObject entryRow :entryRows){
			Object o = entryRow.get(KEY_ADJUSTMENTRANGE);
			if (o == null || o == "" ) {
				this.getView().showTipNotification(ResManager.loadKDString("调整成员范围不能为空。", "ApproveDimensionAddEditPlugin_10", "epm-eb-formplugin"));
				return false;
			}
		}
		String name = "";
		// The name is read in the current locale. An unset name becomes "", which then fails the
		// all-spaces check.
		OrmLocaleValue nameLocal = (OrmLocaleValue) this.getModel().getValue(KEY_NAME);
		if(nameLocal != null){
			name = nameLocal.getLocaleValue();
		}
		if(name.equals(defaultScheme)){
			this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为“默认方案”，请您修改方案名称。",  "ApproveDimensionAddEditPlugin_03","epm-eb-formplugin"));
			return false;
		}
		if(name != null && kd.epm.eb.common.utils.StringUtils.isEmpty(name.trim())){
			this.getView().showTipNotification(ResManager.loadKDString("名称不能全为空格，请修改后重试。", "ApproveDimensionAddEditPlugin_11", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Save checks for a new scheme, run in order; the first failure shows its tip and returns
	 * false. Uniqueness counts any eb_adjustdimension record with the same number in the same
	 * budget model.
	 */
	private boolean beforeSaveCheck()  {
		String number = (String)this.getModel().getValue(KEY_NUMBER);

		String name = "";
		OrmLocaleValue nameLocal = (OrmLocaleValue) this.getModel().getValue(KEY_NAME);
		if(nameLocal != null){
			name = nameLocal.getLocaleValue();
		}

		final QFilter numberFilter = new QFilter(KEY_NUMBER, "=", number);
		QFilter modelFilter = new QFilter(KEY_MODEL, "=", getCurrentModelId());
		// The duplicate lookup runs before any check, but its result is only tested after the
		// number format and reserved value checks.
		Map<Object, DynamicObject> numberMap = BusinessDataServiceHelper.loadFromCache(SAVE_ENTITY, new QFilter[] { numberFilter,modelFilter });
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(KEY_ADJUSTMENSIONENTITY);
		for(DynamicObject entryRow :entryRows){
			Object o = entryRow.get(KEY_ADJUSTMENTRANGE);
			if (o == null || o == "" ) {
				this.getView().showTipNotification(ResManager.loadKDString("调整成员范围不能为空。", "ApproveDimensionAddEditPlugin_10", "epm-eb-formplugin"));
				return false;
			}
		}

		//编码验证
		if(!CheckStringsUtil.checkNumber(number)){
			this.getView().showTipNotification(ResManager.loadKDString("编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾。", "ApproveDimensionAddEditPlugin_01", "epm-eb-formplugin"));
			return false;
		}
		// The comparison is case-sensitive, so only the exact lowercase "default" is rejected.
		if(number.equals("default")){
			this.getView().showTipNotification(ResManager.loadKDString("方案编码不能为“default”，请您修改方案编号。",  "ApproveDimensionAddEditPlugin_02","epm-eb-formplugin"));
			return false;
		}
		if(name.equals(defaultScheme)){
			this.getView().showTipNotification(ResManager.loadKDString("方案名称不能为“默认方案”，请您修改方案名称。",  "ApproveDimensionAddEditPlugin_03","epm-eb-formplugin"));
			return false;
		}
		// Any matching record, even one, means the number is already taken within this budget
		// model.
		if(numberMap != null && numberMap.size() > 0){
			this.getView().showTipNotification(ResManager.loadKDString("方案编码已经存在。", "ApproveDimensionAddEditPlugin_04", "epm-eb-formplugin"));
			return false;
		}
		if(name != null && kd.epm.eb.common.utils.StringUtils.isEmpty(name.trim())){
			this.getView().showTipNotification(ResManager.loadKDString("名称不能全为空格，请修改后重试。", "ApproveDimensionAddEditPlugin_11", "epm-eb-formplugin"));
			return false;
		}
		if(!CheckStringsUtil.checkAllowNumStart(number)){
			this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，不能包含中文字符，请修改后重试。", "ApproveDimensionAddEditPlugin_12", "epm-eb-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Fills the adjusting dimensions combo from the business model's dimensions, keeping only
	 * those isAdjDim accepts. Each item's value is "id#number" and its caption is the dimension
	 * name. For example, dimension 10 numbered "Entity" gives the value "10#Entity". With no
	 * business model selected, the combo items are left as they are.
	 */
	private void initDimensionList(){
		Object businessModel = this.getModel().getValue(KEY_BUSINESSMODEL);
		if (businessModel != null) {
			DynamicObject businessModelObj=(DynamicObject) businessModel;
			long id = businessModelObj.getLong("id");
			List<Dimension> dimensions = getIModelCacheHelper().getDimensionListByBusModel(id);
			List<ComboItem> comboItems = new ArrayList<>(16);
			String defaultValue = "";
			for(Dimension value :dimensions){
				String number = value.getNumber();
				ComboItem comboItem = new ComboItem();
				if (isAdjDim(number)){
					// propertyChanged later splits on "#" and keeps the part before it as the
					// dimension id, so this format must stay in step.
					String v= value.getId()+"#"+value.getNumber();
					if (kd.epm.eb.common.utils.StringUtils.isEmpty(defaultValue)) {
						defaultValue = v;
					}
					comboItem.setValue(v);
					comboItem.setCaption(new LocaleString(value.getName()));

					comboItems.add(comboItem);
				}
			}
			ComboEdit comboEdit = (ComboEdit) this.getControl(KEY_ADJUSTINGIMENSIONS);
			comboEdit.setComboItems(comboItems);
		}
	}

	/**
	 * Returns true for Account, Entity and AuditTrail, and false for any other system dimension
	 * number. Any number that matches no system dimension, such as a custom dimension, returns
	 * true.
	 */
	public static boolean isAdjDim(String dimNumber){
		List<String> list = Arrays.asList(isAdjSysDims);
		if (list.contains(dimNumber)){
			return true;
		}
		for(SysDimensionEnum value : SysDimensionEnum.values()){//系统维度
			if (kd.epm.eb.common.utils.StringUtils.equals(dimNumber,value.getNumber())){
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the business model ids of the current budget model, or an empty list when no model
	 * id is available.
	 */
	private List<Long> getBusModelIds() {
		Long modelId = getCurrentModelId();
		List<Long> busModelIdsByModelId = new ArrayList<>(16);
		if (modelId != null) {
			busModelIdsByModelId = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
			return busModelIdsByModelId;
		}
		return busModelIdsByModelId;
	}


	/**
	 * Requires the model field to hold a budget model object.
	 */
	public Long getCurrentModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(KEY_MODEL);
		Long modelId = model.getLong("id");
		return modelId;
	}


	/**
	 * Resolves the cache for the model on the form at each call, so a change of budget model is
	 * picked up without a reset.
	 */
	@Override
	public IModelCacheHelper getIModelCacheHelper() {
		Long modelId = getCurrentModelId();
		this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		return this.modelCacheHelper;
	}

	/**
	 * Clears the dimension selection and removes every entry row.
	 */
	public void initAdjustingdimensions() {
		this.getModel().setValue(KEY_ADJUSTINGIMENSIONS, "");
		this.getModel().deleteEntryData(KEY_ADJUSTMENSIONENTITY);
	}
	public void initBusModel() {
		this.getModel().setValue(KEY_BUSINESSMODEL, "");
	}
	/**
	 * Changes cascade in one direction. A new budget model clears the business model and the
	 * dimensions. A new business model clears the dimensions and rebuilds the combo. A new
	 * dimension selection brings the entry rows in line with it.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		if(StringUtils.equals(KEY_BUSINESSMODEL, fieldKey)){
			initAdjustingdimensions();
			initDimensionList();
		}else if (StringUtils.equals(KEY_MODEL,fieldKey)){
			initBusModel();
			initAdjustingdimensions();
		}
		else if(StringUtils.equals(KEY_ADJUSTINGIMENSIONS,fieldKey)){
			ChangeData[] changeSet = e.getChangeSet();
			for(ChangeData changeData :changeSet){
				String adjustingdimensions = (String) this.getModel().getValue(KEY_ADJUSTINGIMENSIONS);
				// A value of two characters or fewer, such as "" or ",", counts as nothing
				// selected, and the else branch removes all rows.
				if(adjustingdimensions != null && adjustingdimensions.length() > 2){
					String newValue = (String)changeData.getNewValue();
					// For example, ",10#Entity,20#Account" splits into "", "10#Entity" and
					// "20#Account". The empty piece is skipped, and the ids become "10" and "20".
					String[] split = newValue.split(",");
					String oldValue = (String)changeData.getOldValue();
					//此次选择的调整维度 id 集合
					List<String> adjustingdimensionsIds = new ArrayList<>(16);
					for(int i=0;i<split.length;i++){
						if (!split[i].isEmpty())
							adjustingdimensionsIds.add(split[i].split("#")[0]);
					}
					//当前entry 中维度 id 集合
					DynamicObject dataEntity = this.getModel().getDataEntity(true);
					DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(KEY_ADJUSTMENSIONENTITY);
					List<String> ids = new ArrayList<>(16);
					for(DynamicObject dynamicObject : dynamicObjectCollection) {
						DynamicObject entryRowDimension =(DynamicObject) dynamicObject.get(KEY_DIMENSION);
						// ids is built in row order, so position i in ids matches entry row i.
						String dimensionID = entryRowDimension.getString("id");
						ids.add(dimensionID);
					}
					if(oldValue != null){
						// Selected ids not yet in the entry get new rows, and rows whose dimension
						// is no longer selected are removed. For example, "1#A,2#B" to
						// "1#A,2#B,3#C" only creates a row for the id not yet in the entry.
						//找出新增了哪些维度
						for(String adjustingdimensionsId :adjustingdimensionsIds){
							boolean contains = ids.contains(adjustingdimensionsId);
							if(!contains){
								int newEntryRow = this.getModel().createNewEntryRow(KEY_ADJUSTMENSIONENTITY);
								this.getModel().setValue(KEY_DIMENSION,adjustingdimensionsId, newEntryRow);
								setDimmemlevel(newEntryRow);
							}
						}
					    //找出 entry 集合中数据 在选择维度集合找不到
						for(int i=ids.size()-1;i>=0;i--){
							boolean contains = adjustingdimensionsIds.contains(ids.get(i));
							if(!contains){
								this.getModel().deleteEntryRow(KEY_ADJUSTMENSIONENTITY, i);
							}
						}
					}else{
						// With no previous value there are no rows to compare, so every selected
						// id gets a new row.
						for(String adjustingdimensionsId :adjustingdimensionsIds) {
							int newEntryRow = this.getModel().createNewEntryRow(KEY_ADJUSTMENSIONENTITY);
							this.getModel().setValue(KEY_DIMENSION, adjustingdimensionsId, newEntryRow);
							setDimmemlevel(newEntryRow);
						}
					}
				}else{
					this.getModel().deleteEntryData(KEY_ADJUSTMENSIONENTITY);
				}
			}
		}
	}
	/**
	 * Sets the default level and range for a freshly created row based on its dimension's type.
	 * TYPE_TWO gets level "4" and an empty range, so the user must choose one in the dialog before
	 * inspectNUll lets the save through. Other types get level "-1" and the localized "detail
	 * members only" text.
	 */
	public void setDimmemlevel(int row){
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(KEY_DIMENSION, row);
        String s = (String) dynamicObject.get(KEY_NUMBER);
        ApproveAdjDimTypeEnum typeByDimNumber = ApproveAdjDimTypeEnum.getTypeByDimNumber(s);
        if (typeByDimNumber == ApproveAdjDimTypeEnum.TYPE_TWO) {
            this.getModel().setValue( KEY_DIMMEMLEVEL, "4", row);
            this.getModel().setValue(KEY_ADJUSTMENTRANGE,"", row);
        } else {
            this.getModel().setValue( KEY_DIMMEMLEVEL, "-1", row);
            this.getModel().setValue(KEY_ADJUSTMENTRANGE,ResManager.loadKDString("仅明细成员", "ApproveDimensionDefautPlugin_4", "epm-eb-formplugin"),row);
        }
    }

	/**
	 * Restricts the business model list to those of the current budget model. An empty id list
	 * leaves nothing selectable.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
		if(paramBeforeF7SelectEvent.getProperty().getName().equals(KEY_BUSINESSMODEL)){
			List<Long> busModelIds = getBusModelIds();
			QFilter qFilter = new QFilter("id", "in",busModelIds);
			ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}


	/**
	 * Caches the model id as a string in the page cache under "modelId". The first call resolves
	 * it from the view and throws KDBizException when none is found. Later calls parse the cached
	 * string.
	 */
	@Override
	public Long getModelId() {
		String modelIdCache = this.getPageCache().get("modelId");
		if(kd.epm.eb.common.utils.StringUtils.isEmpty(modelIdCache)){
			Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model",false);
			if(IDUtils.isNull(modelId)){
				throw new KDBizException(ResManager.loadKDString("请先选择预算体系！", "ApproveDimensionAddEditPlugin_05", "epm-eb-formplugin"));
			}
			this.getPageCache().put("modelId",modelId.toString());
			return modelId;
		}
		return IDUtils.toLong(modelIdCache);
	}


	// Hyperlink clicks are ignored on this form.
	@Override
	public void hyperLinkClick(ListHyperLinkClickEvent listHyperLinkClickEvent) {

	}


	/**
	 * Only results from the range dialog, tagged RETURN, are processed.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals(RETURN)) {
			handleModifyDimensionAction(closedCallBackEvent);
		}

	}
	/**
	 * A null return, such as a dialog closed without confirming, leaves the row unchanged.
	 */
	private void handleModifyDimensionAction(ClosedCallBackEvent event) {

		Object returnData = event.getReturnData();
		if(returnData == null){
			return;
		}

		JSONObject returndata = (JSONObject) returnData;

		/* 设置调整维度范围 */
		if (kd.epm.eb.common.utils.StringUtils.equals(returndata.getString("radiogroup"), ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue())) {
			this.getModel().setValue(KEY_BASEDATAID, "");
			this.getModel().setValue(KEY_DIMSID,"");
		}else {
			this.getModel().setValue(KEY_DIMMEMLEVEL,"");
			this.getModel().setValue(KEY_ORGEFERENCEFIELD,"");
		}

		EntryGrid entryGrid = this.getControl(KEY_ADJUSTMENSIONENTITY);
		// The returned range is written to the current entry row, which is the row whose range
		// button opened the form.
		int[] selectRows = entryGrid.getSelectRows();

		// Current row index comes from the model, as in click, so data returns to the row the
		// dialog was opened for.
		setAdjDimEntryEntity(returndata,getModel().getEntryCurrentRowIndex(KEY_ADJUSTMENSIONENTITY));

	}

	/**
	 * Writes the dialog result into the given row. The dimension and range type are always stored.
	 * A level range stores the level, stores the reference field when the dimension is Entity, and
	 * builds the range text in setdimmenlevel. Any other range stores basedataid and the member-id
	 * JSON, and sets the range text to the comma-joined member names. The names come from the
	 * collection that matches the dimension: entity, account, audit trail or user-defined members.
	 */
	private void setAdjDimEntryEntity(JSONObject returndata, int selectRow) {
		DynamicObject dimension = (DynamicObject) returndata.get(KEY_DIMENSION);

		String radiogroup = returndata.getString("radiogroup");

		this.getModel().setValue( KEY_DIMENSION,dimension,selectRow);

		this.getModel().setValue( KEY_TYPE,radiogroup,selectRow);

		if(kd.epm.eb.common.utils.StringUtils.equals(radiogroup,ApproveAdjDimTypeEnum.RangeTypeEnum.RANGE_LEVEL.getValue())){
			String dimmemlevel = returndata.getString(KEY_DIMMEMLEVEL);
			this.getModel().setValue( KEY_DIMMEMLEVEL,dimmemlevel,selectRow);
			// Both branches build the range text the same way; Entity rows additionally keep the
			// chosen reference field.
			if (kd.epm.eb.common.utils.StringUtils.equals(dimension.getString("number"), kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Entity.getNumber())) {
				this.getModel().setValue( KEY_ORGEFERENCEFIELD,returndata.getString("referencefield"),selectRow);
				setdimmenlevel(returndata, selectRow);
			}else{
				setdimmenlevel(returndata, selectRow);
			}

		}else{
			// May be null when the dialog returned no members, in which case dimsid is set to
			// null.
			JSONObject returnbasedataid = returnbasedataid(returndata);
			this.getModel().setValue( KEY_BASEDATAID,returndata.get("basedataid"),selectRow);
			this.getModel().setValue( KEY_DIMSID,returnbasedataid,selectRow);
			if (returnbasedataid != null) {
				this.getModel().setValue( KEY_DIMSID,returnbasedataid,selectRow);
			}
			if (kd.epm.eb.common.utils.StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getString("number"))){
				MulBasedataDynamicObjectCollection entitymember = (MulBasedataDynamicObjectCollection) returndata.get("entitymember");
				String accountmemberstr = getString(entitymember);
				this.getModel().setValue(KEY_ADJUSTMENTRANGE ,accountmemberstr, selectRow);
			}else if (kd.epm.eb.common.utils.StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimension.getString("number"))) {
				MulBasedataDynamicObjectCollection accountmember = (MulBasedataDynamicObjectCollection) returndata.get("accountmember");
				String accountmemberstr = getString(accountmember);
				this.getModel().setValue(KEY_ADJUSTMENTRANGE ,accountmemberstr, selectRow);
			}else if (StringUtils.equals(SysDimensionEnum.AuditTrail.getNumber(), dimension.getString("number"))){
				MulBasedataDynamicObjectCollection audittrialmember = (MulBasedataDynamicObjectCollection) returndata.get("audittrialmember");
				String accountmemberstr = getString(audittrialmember);
				this.getModel().setValue(KEY_ADJUSTMENTRANGE ,accountmemberstr, selectRow);
			} else{
				MulBasedataDynamicObjectCollection userdefinemember = (MulBasedataDynamicObjectCollection) returndata.get("userdefinemember");
				String accountmemberstr = getString(userdefinemember);
				this.getModel().setValue(KEY_ADJUSTMENTRANGE ,accountmemberstr, selectRow);
			}
		}
	}

	/**
	 * Joins the "name" of the basedata object held at property index 1 of each row. For example,
	 * members named A and B give "A,B", and an empty collection gives "".
	 */
	@NotNull
	private static String getString(MulBasedataDynamicObjectCollection dynamicObjects) {
		String accountmemberstr = dynamicObjects.stream().map(dynamicObject -> ((DynamicObject) dynamicObject.get(1))).map(dynamicObjectdate -> dynamicObjectdate.getString("name")).collect(Collectors.joining(","));
		return accountmemberstr;
	}

	/**
	 * For Entity, it scans the eb_centralappbill field map for a key equal to the lowercased
	 * reference field. Each match writes "approval bill:<field caption>_<level description>". With
	 * no match, the range is left unchanged. For other dimensions, the SPECIAL level uses its
	 * description. An empty level returns without writing. Any other level is prefixed to the
	 * COMMON description, e.g. level "3" gives "3" plus that text.
	 */
	private  void setdimmenlevel(JSONObject returndata, int selectRow) {
		DynamicObject dimension = (DynamicObject) returndata.get(KEY_DIMENSION);
		if(kd.epm.eb.common.utils.StringUtils.equals(dimension.getString("number"), kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum.Entity.getNumber())) {
			List<Map<String, String>> budgetEntityBaseEntityData = DynamicObjectParseHelper.getBudgetEntityBaseEntityData("eb_centralappbill");
			for (Map<String, String> budgetEntityBaseEntityDatum : budgetEntityBaseEntityData) {
				for (Map.Entry<String, String> entry : budgetEntityBaseEntityDatum.entrySet()) {
					if (entry.getKey().equals(returndata.getString("referencefield").toLowerCase())) {
						ApproveAdjDimTypeEnum.TypeTwoLevelEnum levelByValue = ApproveAdjDimTypeEnum.TypeTwoLevelEnum.getLevelByValue(returndata.getString("dimmemlevel"));
						assert levelByValue != null;
						String adjust = ResManager.loadResFormat("审批单据:%1_%2","ApproveDimensionDefautPlugin_5", "epm-eb-formplugin",entry.getValue(),chack(levelByValue));
						this.getModel().setValue(KEY_ADJUSTMENTRANGE, adjust, selectRow);
					}
				}
			}
		}else{
			String adjust ="";
			if(returndata.getString(KEY_DIMMEMLEVEL).equals(ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getValue())) {
				adjust = ApproveAdjDimTypeEnum.TypeOneLevelEnum.SPECIAL.getDesc();
			}else {
				if(returndata.getString(KEY_DIMMEMLEVEL).equals(""))
					return;
				adjust = returndata.getString(KEY_DIMMEMLEVEL)+ApproveAdjDimTypeEnum.TypeOneLevelEnum.COMMON.getDesc();
			}

			this.getModel().setValue(KEY_ADJUSTMENTRANGE, adjust, selectRow);
		}
	}

	/**
	 * Turns the dialog's "member" JSON array into an object mapping each member id to its name.
	 * For example, [{"id":"101","name":"A"}] becomes {"101":"A"}, the dimsid format isExistMember
	 * reads. A missing or empty member value returns null.
	 */
	private static JSONObject returnbasedataid(JSONObject returndata) {
		Object basedataid = returndata.get(KEY_BASEDATAID);
		Object member = returndata.get("member");
		// 判断 成员是否有值
		if (member != null) {
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(member.toString())) {
				List<Map<String, String>> members = (List<Map<String, String>>) SerializationUtils.fromJsonString(member.toString(), List.class);
				for (Map<String, String> map : members) {
					map.put("basedataid", basedataid.toString());
				}
				JSONObject jsonObject = new JSONObject();
				for (Map<String, String> stringStringMap : members) {
					jsonObject.put(stringStringMap.get("id"), stringStringMap.get("name"));
				}
				return jsonObject;
			}
		}
		return null;
	}

	/**
	 * Maps each of the four level constants to its own description; any other value yields null.
	 */
	private String chack(ApproveAdjDimTypeEnum.TypeTwoLevelEnum levelByValue) {
		switch (levelByValue){
			case ONE:
				return  ApproveAdjDimTypeEnum.TypeTwoLevelEnum.ONE.getDesc();
			case TWO:
				return ApproveAdjDimTypeEnum.TypeTwoLevelEnum.TWO.getDesc();
			case THREE:
				return ApproveAdjDimTypeEnum.TypeTwoLevelEnum.THREE.getDesc();
			case FOUR:
				return ApproveAdjDimTypeEnum.TypeTwoLevelEnum.FOUR.getDesc();
			default:
				return null;
		}
	}
}
