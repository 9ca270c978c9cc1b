/*
 * Keeps a form that maps members of one budget dimension to records of business base data, with
 * one entry row per mapping. Load hooks fill the combo lists: dimensions come from epm_dimension,
 * and base-data types come from the eb_registmappingbill registry. Clicks on the display fields
 * open pickers, and their close callbacks write the picked id, number and name into the selected
 * row. Changing the dimension, the type or an assist/multi-type switch asks for confirmation
 * before all rows are cleared. The page cache holds the old value for a cancel, the row index of
 * the last pick, a leaf map and a number-to-longnumber map. Save runs validate and then fills in
 * the derived header names.
 */
package kd.epm.eb.formplugin.mapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeMappingEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.WildcardStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 维度映射插件
 *
 */
public class DimMemberMappingPlugin extends AbstractFormPlugin implements
		BeforeF7SelectListener, ClickListener, BasedataFuzzySearchListener {
	/**
	 * Dimension numbers that initDimension leaves out of the dimension combo. Entity, Account,
	 * Currency, ChangeType and the user-defined dimensions are not in this set, so they stay
	 * selectable.
	 */
	private static final Set<String> exclude = Sets.newHashSet(SysDimensionEnum.Scenario.getNumber(),
			SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Year.getNumber(),
			SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Process.getNumber(),
			SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
			SysDimensionEnum.InternalCompany.getNumber(), SysDimensionEnum.Metric.getNumber(),
			SysDimensionEnum.BudgetPeriod.getNumber());
	/**
	 * Upper bound used by trimName for member names written into the display columns. For example,
	 * a 120-character name keeps only its first 99 characters.
	 */
	private static final int MAX_NAME_LENGTH = 99;

	/**
	 * Header field keys. DIMENSION holds the chosen dimension number, and DIMENSION_CACHE is the
	 * page-cache key of the dimension number-to-name map that initDimension writes and
	 * updateDimName reads.
	 */
	private static final String DIMENSION = "dimnumber";
	private static final String DIMENSION_CACHE = "dim_cache";
	private static final String BIZBASEDATA = "businessbasedata";
	/**
	 * Entry field that stores the picked dimension member id. Its number and name go to
	 * dimmemnumber and showdimmember.
	 */
	private static final String ENTRY_DIMMEMBER = "dimmember";

	/**
	 * Entry field for the picked business member id. fillBizmember fills it, and setRangeEnable
	 * and sysncBaseDataInfo read it as a Long.
	 */
	private static final String ENTRY_BIZMEMBER = "bizmember";

	/**
	 * Entry field for the picked assist member id, used only when assist data is switched on.
	 */
	private static final String ENTRY_BIZMEMBEREXT = "bizmemberext";

	/**
	 * Toolbar and button keys bound in registerListener. itemClick and click both route them to
	 * the same row and wildcard actions.
	 */
	private static final String BTN_TOOLBAR = "advcontoolbarap";
	private static final String BTN_ADDLINE = "addentry";
	private static final String BTN_DELLINE = "deleteentry";
	private static final String BTN_WILDCARD = "wildcardentry";
	private static final String BTN_CANCEL_WILDCARD = "cancelwildcardentry";
	private static final String BTN_TBMAIN = "tbmain";
	private static final String BTN_REIGST = "reigst";

	private static final String BASEDATAFIELD = "basedatafield";
	private static final String BASENAME = "basename";
	private static final String SHOWBIZMEMBER = "showbizmember";
	private static final String SHOWDIMMEMBER = "showdimmember";
	private static final String BUSINESSBASEDATAEXT = "businessbasedataext";
	private static final String USEASSISTDATA = "useassistdata";
	private static final String SHOWBIZMEMBEREXT = "showbizmemberext";
	private static final String BIZNUMBER = "biznumber";
	private static final String BIZNUMBEREXT = "biznumberext";
	private static final String MOREBUSSDATA = "morebussdata";

	private static final String USEMOREBUSSDATA = "usemorebussdata";

	private static final String USEMOREASSISTDATA = "usemoreassistdata";

	private static final String ASSISTMOREBUSSDATA = "assistmorebussdata";

	/**
	 * Callback ids passed to ConfirmCallBackListener. confirmCallBack uses them to decide what a
	 * Yes clears and what a cancel restores.
	 */
	private static final String DIM_ENTRY_CLEAR = "dim_clear_line";
	private static final String BIZ_ENTRY_CLEAR = "biz_clear_line";
	private static final String BIZ_ENTRYEXT_CLEAR = "biz_clearext_line";
	/**
	 * Set by isLevelData in fillBizmember and setRangeEnable, then read by getSelectFiled,
	 * getNoLeafIds and isLeaf. Any flow that reads it must first call isLevelData for the current
	 * type, or it sees the previous type's answer.
	 */
	private boolean islevel;
	/**
	 * Key of the second dimension member column (the "bu" side). Its id and number go to
	 * budimmember and budimmemnumber.
	 */
	private static final String ACSHOWDIMMEMBER="bushowdimmember";
	private static final String ENTRY_ACDIMMEMBER ="budimmember";
	private static final String BUSSMODEL ="bussmodel";
	/**
	 * A trailing % marks a number as a prefix pattern. Such rows skip the range check and the
	 * duplicate-key checks, and they get a highlighted cell.
	 */
	private static final String WILDCARD ="%";

	/**
	 * Entry combo holding a RangeMappingEnum index: only the member, or the member with its
	 * descendants.
	 */
	private static final String RANGE = "range";

	private static final String WILDCARD_STATUS = "wildcardstatus";

	/**
	 * Label inserted into the wildcard-overlap error for the main number column.
	 */
	private static String getBizNumberCn() {
		return ResManager.loadKDString("业务基础资料编码", "DimMemberMappingPlugin_62", "epm-eb-formplugin");
	}

	/**
	 * Label inserted into the wildcard-overlap error for the assist number column.
	 */
	private static String getBizNumberExtCn() {
		return ResManager.loadKDString("辅助业务基础资料编码", "DimMemberMappingPlugin_63", "epm-eb-formplugin");
	}
	@Override
	public void initialize() {
		super.initialize();
		this.getView().addCustomControls(new String[] { "model" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit showbiz =(TextEdit)this.getControl(SHOWBIZMEMBER);
		showbiz.addClickListener(this);
		TextEdit showbizExt =(TextEdit)this.getControl(SHOWBIZMEMBEREXT);
		showbizExt.addClickListener(this);
		BasedataEdit basedataEdit=(BasedataEdit)this.getControl(BUSSMODEL);
		basedataEdit.addBeforeF7SelectListener(this);
		TextEdit showdim =(TextEdit)this.getControl(SHOWDIMMEMBER);
		showdim.addClickListener(this);
		TextEdit acshowdim =(TextEdit)this.getControl(ACSHOWDIMMEMBER);
		acshowdim.addClickListener(this);
		//面板按钮
		this.addItemClickListeners(new String[] { BTN_TOOLBAR,BTN_TBMAIN });
		//按钮
		this.addClickListeners(new String[] { BTN_ADDLINE, BTN_DELLINE,BTN_WILDCARD,BTN_CANCEL_WILDCARD });
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.firstAddPreset();
		this.initBusinessbasedata(BIZBASEDATA);
		this.initBusinessbasedata(MOREBUSSDATA);
		this.initBusinessbasedata(ASSISTMOREBUSSDATA);
		this.initBusinessbasedataExt();
		this.setDTAndATVisible();
		BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
		if (param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
			DynamicObject model = (DynamicObject) this.getModel().getValue("model");
			if (model != null) {
				this.initDimension(model);
			}
			boolean isExit = BgControlUtils.hasBgControlRecord(this.getModelId(), this.getBussModelId());
			if (isExit) {
				this.getView().setEnable(false, new String[]{BUSSMODEL});
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setUssaitAble();
		this.getView().setVisible(false, "bar_new");
		if (this.getModel().getValue("model") != null) {
			this.initDimension(this.getSelModel());
		}
		this.showdata();
        this.setEnable();
		this.showBnussData();
        this.setEntryEntityWildcardForm();
		this.setRangeEnable();
	}

	/**
	 * Rebuilds the cell styles of both number columns on every row in each call. Numbers ending in
	 * % get a distinct background, and other non-empty numbers get white, so a cell whose wildcard
	 * was removed loses its highlight. Empty numbers get no style, and an empty entry skips
	 * setCellStyle.
	 */
	private void setEntryEntityWildcardForm() {
		EntryGrid entry = (EntryGrid) this.getControl("entryentity");
		int count = this.getModel().getEntryRowCount("entryentity");
		if (count > 0) {
			List<CellStyle> list = new ArrayList<>(16);
			for (int i = 0; i < count; i++) {
				String bizNumberStr = (String) this.getModel().getValue(BIZNUMBER, i);
				if (StringUtils.isNotEmpty(bizNumberStr)){
					if (bizNumberStr.endsWith("%")) {
						CellStyle cellStyle = new CellStyle();
						cellStyle.setRow(i);
						cellStyle.setFieldKey(BIZNUMBER);
						cellStyle.setBackColor("#FFF8E1");
						list.add(cellStyle);
					}else{
						CellStyle cellStyle = new CellStyle();
						cellStyle.setRow(i);
						cellStyle.setFieldKey(BIZNUMBER);
						cellStyle.setBackColor("#FFFFFF");
						list.add(cellStyle);
					}
				}

				String bizNumberExtStr = (String)this.getModel().getValue(BIZNUMBEREXT, i);
				if (StringUtils.isNotEmpty(bizNumberExtStr)){
					if (bizNumberExtStr.endsWith("%")) {
						CellStyle cellStyle = new CellStyle();
						cellStyle.setRow(i);
						cellStyle.setFieldKey(BIZNUMBEREXT);
						cellStyle.setBackColor("#FFF8E1");
						list.add(cellStyle);
					}else{
						CellStyle cellStyle = new CellStyle();
						cellStyle.setRow(i);
						cellStyle.setFieldKey(BIZNUMBEREXT);
						cellStyle.setBackColor("#FFFFFF");
						list.add(cellStyle);
					}
				}

			}
			entry.setCellStyle(list);
		}
	}

	/**
	 * In multi-type mode the header type combo is hidden and the per-row type column is shown;
	 * otherwise the reverse.
	 */
	private void showBnussData(){
		if(getAssistDataValue(USEMOREBUSSDATA)){
			this.getView().setVisible(false,new String[] {BIZBASEDATA});
			this.getView().setVisible(true,new String[] {MOREBUSSDATA});
		}else{
			this.getView().setVisible(true,new String[] {BIZBASEDATA});
			this.getView().setVisible(false,new String[] {MOREBUSSDATA});
		}
	}

	/**
	 * The model field is locked in every status. For an existing record that has a dimension, the
	 * number is locked, and the type fields and switches are locked while any eb_adddimmaterule
	 * record points at this mapping.
	 */
	private void setUssaitAble() {
		BaseShowParameter param = (BaseShowParameter) this.getView().getFormShowParameter();
		this.getView().setEnable(false, new String[]{"model"});
		if (param != null && BillOperationStatus.ADDNEW.getValue() != param.getStatus().getValue()) {
			String dimnumber=this.getModel().getValue(DIMENSION)==null?null:this.getModel().getValue(DIMENSION).toString();
			if(dimnumber==null){
				return;
			}
			Long pkId = IDUtils.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
			QFBuilder qfBuilder=new QFBuilder();
			List<String> sysDimensions=Lists.newArrayList(SysDimensionEnum.Entity.getNumber(),
					SysDimensionEnum.Account.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.ChangeType.getNumber());
			// Each of the four listed system dimensions has its own card column, named
			// cardentity.<number lowercased>dimsionmap. Any other dimension may sit in any of the
			// user-defined columns 1 to 6.
			if(sysDimensions.contains(dimnumber)){
				String key=dimnumber.toLowerCase()+"dimsionmap";
				qfBuilder.add("cardentity."+key,"=",pkId);
			}else{
				QFilter qf=null;
				// Builds userdefined1dimsionmap = pk OR … OR userdefined6dimsionmap, so a
				// reference from any of the six columns counts.
				for(int i=1;i<7;i++){
					if(qf==null){
						qf=new QFilter("cardentity.userdefined"+i+"dimsionmap","=",pkId);
					}else{
						qf.or("cardentity.userdefined"+i+"dimsionmap","=",pkId);
					}
				}
				qfBuilder.add(qf);
			}
			this.getView().setEnable(false, new String[]{"number"});
			if(QueryServiceHelper.exists("eb_adddimmaterule",qfBuilder.toArrays())){
				this.getView().setEnable(false, new String[]{USEASSISTDATA,BIZBASEDATA,DIMENSION,USEMOREBUSSDATA,USEMOREASSISTDATA});
			}else{
				this.getView().setEnable(true, new String[]{USEASSISTDATA,BIZBASEDATA,DIMENSION,USEMOREBUSSDATA,USEMOREASSISTDATA});
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(false, BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT, BIZNUMBEREXT,MOREBUSSDATA);
		Long modelId = (Long) PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID");
		if (modelId != null && modelId.longValue() != 0L) {
			this.getModel().setValue("model", modelId);
		}
		this.setDTAndATVisible();
	}

	/**
	 * In view status, saving and adding or deleting rows are turned off.
	 */
	private void setEnable() {
		if (this.getView().getFormShowParameter().getStatus().getValue() == OperationStatus.VIEW.getValue()) {
			this.getView().setEnable(false, new String[]{"bar_save",BTN_ADDLINE,BTN_DELLINE});
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e){
		super.beforeImportData(e);
		//获取引入数据中的业务基础资料
		String businessbasedata = (String) e.getSourceData().get("businessbasedata");
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_registmappingbill", "basename",
				new QFilter[]{new QFilter("basedatafield", "=", businessbasedata)});
		this.getModel().setValue("businessbasedataname",dynamicObject.getString("basename"));

		JSONArray entryentityArray = (JSONArray) e.getSourceData().get("entryentity");
		for(int i =0;i<entryentityArray.size();i++){
			this.getModel().createNewEntryRow("entryentity");
			JSONObject entryentityJason = (JSONObject) entryentityArray.get(i);
			DynamicObject entryentity=this.getModel().getEntryRowEntity("entryentity", i);
			entryentity.set("showbizmember",entryentityJason.getString("bizName"));
			entryentity.set("showdimmember",entryentityJason.getString("dimName"));
			entryentity.set("bizmember",entryentityJason.getString("bizid"));
			entryentity.set("dimmember",entryentityJason.getString("dimid"));
 		}
	}

	/**
	 * Drops the cached mapping after an import, so that later readers load the mappings again.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		CacheServiceHelper.remove("CONTROL_MAPPING_CACHE1");
	}

	/**
	 * Rebuilds the option list of the given type combo (main, per-row or per-row assist) from the
	 * registry.
	 */
	private void initBusinessbasedata(String Data) {
		ItemClassTypeEdit itemc =(ItemClassTypeEdit) getControl(Data);
		List<ComboItem> com =  new ArrayList<>(16);
		queryBaseDataAndSetItem(com,Data);
		itemc.setComboItems(com);
	}

	private void initBusinessbasedataExt() {
		ItemClassTypeEdit itemc =(ItemClassTypeEdit) getControl(BUSINESSBASEDATAEXT);
		List<ComboItem> com =  new ArrayList<>(16);
		queryBaseDataAndSetItem(com,BUSINESSBASEDATAEXT);
		itemc.setComboItems(com);
	}

	/**
	 * Reads every registry entry, keyed by basedatafield. The caption prefers the entity name from
	 * bos_entityobject and falls back to the registered basename. Values already in the list are
	 * skipped, and the assist combo also skips the type chosen in businessbasedata, so the assist
	 * type can never repeat the main type.
	 */
	private void queryBaseDataAndSetItem(List<ComboItem> com, String key){
		DynamicObjectCollection query = QueryServiceHelper.query("eb_registmappingbill",
				BASEDATAFIELD + "," + BASENAME, null);
		DynamicObject[] entityObjs = BusinessDataServiceHelper.load("bos_entityobject", "number,name",
				new QFilter[]{new QFilter("number", "in", query.stream().map(k -> k.getString(BASEDATAFIELD))
						.collect(Collectors.toSet()))});
		Map<String, String> nameMap = Arrays.stream(entityObjs)
				.filter(k -> k != null && k.getString("name") != null)
				.collect(Collectors.toMap(k -> k.getString("number"), v -> v.getString("name")));
		Object value = this.getModel().getValue(BIZBASEDATA);
		for (DynamicObject dynamicObject : query) {
			if(com.stream().anyMatch(k -> k.getValue().equals(dynamicObject.getString(BASEDATAFIELD)))){
				continue;
			}
			ComboItem comboItem = new ComboItem();
			LocaleString name = nameMap.get(dynamicObject.getString(BASEDATAFIELD)) != null ? new LocaleString(nameMap.get(dynamicObject.getString(BASEDATAFIELD))) : new LocaleString(dynamicObject.getString(BASENAME));
			comboItem.setCaption(name);
			comboItem.setValue(dynamicObject.getString(BASEDATAFIELD));
			if (key.equals(BUSINESSBASEDATAEXT) && value!= null && value.toString().equals(dynamicObject.getString(BASEDATAFIELD))){
				continue;
			}
			com.add(comboItem);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (BASEDATAFIELD.equals(actionId) && "success".equals(e.getReturnData())) {
			this.initBusinessbasedata(BIZBASEDATA);
		}
		if (SHOWBIZMEMBER.equals(actionId)) {
			this.fillBizmember(e, actionId);
			String index = this.getPageCache().get("index");
			this.checkAssistNumber(SHOWBIZMEMBER,index);
		}
		if (SHOWDIMMEMBER.equals(actionId)) {
			this.fillDimmember(e, actionId);
		}
		if(ACSHOWDIMMEMBER.equals(actionId)) {
			this.fillDimmember(e, actionId);
		}
		if (SHOWBIZMEMBEREXT.equals(actionId)) {
			fillBizmember(e, actionId);
			String index = this.getPageCache().get("index");
			this.checkAssistNumber(SHOWBIZMEMBEREXT,index);
		}
		if(ASSISTMOREBUSSDATA.equals(actionId)){
			fillBizmember(e, actionId);
		}
		if (BASEDATAFIELD.equals(actionId) && "save".equals(e.getReturnData())) {
			getView().showSuccessNotification(ResManager.loadKDString("注册成功", "DimMemberMappingPlugin_35", "epm-eb-formplugin"));
		}
	}

	/**
	 * Takes only the first returned row and writes it into the first selected grid row. The main
	 * dimension fills dimmember, dimmemnumber and showdimmember; the other key fills the bu-side
	 * fields. The relation flag, the styles and the range editability are then recomputed.
	 */
	private void fillDimmember(ClosedCallBackEvent e, String key) {
		ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)e.getReturnData();
		if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
			ListSelectedRow returnData =  selectedRowCollection.get(0);
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObject dynamicObject=(DynamicObject) entryentity.get(selectRows[0]);
			if(SHOWDIMMEMBER.equals(key)){
				dynamicObject.set(ENTRY_DIMMEMBER, returnData.getPrimaryKeyValue());
				//增加外部编码存储
				dynamicObject.set("dimmemnumber", returnData.getNumber());
				//维度成员名称
				dynamicObject.set("showdimmember", trimName(returnData.getName()));
			}else {
				dynamicObject.set(ENTRY_ACDIMMEMBER, returnData.getPrimaryKeyValue());
				dynamicObject.set("budimmemnumber", returnData.getNumber());
				dynamicObject.set(ACSHOWDIMMEMBER, trimName(returnData.getName()));
			}
			//增加判断
			setBudgetAndActualRelation(dynamicObject);
			this.setEntryEntityWildcardForm();
			this.getView().updateView("entryentity");
			this.setRangeEnable();
		}
	}

	/**
	 * Returns the name unchanged when it is null or within MAX_NAME_LENGTH, and otherwise the
	 * prefix of that length.
	 */
	private Object trimName(String name){
		int maxLen = MAX_NAME_LENGTH;
		if (name != null && name.length() > maxLen){
			return name.substring(0, maxLen);
		}
		return name;
	}

	/**
	 * Acts only when both dimension numbers of the row are set. The longnumber of the main member
	 * is split on '!', and iscontain is "0" when any segment equals the bu-side number, otherwise
	 * "1". For example, longnumber A!B!C with bu number B gives "0", and with D gives "1". A
	 * member missing from the map also gives "1".
	 */
	private void setBudgetAndActualRelation (DynamicObject dynamicObject){
		String dimmer= dynamicObject.getString("dimmemnumber");
		String bu_dimmer=dynamicObject.getString("budimmemnumber");
		//判断维度成员关系

		if(dimmer!=null && !dimmer.isEmpty() && bu_dimmer!=null && !bu_dimmer.isEmpty()){
			// The number-to-longnumber map is built lazily the first time it is needed. Later
			// calls reuse it until the dimension changes.
			String numberAndlongnumber=this.getPageCache().get("numberAndlongnumber");
			if (numberAndlongnumber== null) {
				this.setLongumberAndNumberToPageChache(DIMENSION);
				numberAndlongnumber = this.getPageCache().get("numberAndlongnumber");
			}
			Map<String, String> numberAndlongnumberMap = (Map)SerializationUtils.deSerializeFromBase64(numberAndlongnumber);
			String  s = numberAndlongnumberMap.get( dimmer);
			boolean iscontain=true;
			if(s!= null && !s.isEmpty()){
				String[] number = s.split("[\\!!]");
				for (String s1:number){
					if(s1.equals( bu_dimmer)){
						iscontain = false;
					}
				}
			}
			if(iscontain){
				dynamicObject.set("iscontain", "1");
			}else {
				dynamicObject.set("iscontain", "0");
			}
		}
	}
	
	/**
	 * Writes a picked base-data record into the selected row. The id is normalised to Long first.
	 * The record is then reloaded from the resolved entity to get number, name and, for tree data,
	 * the parent column. For the main picker, leaf status then sets the range.
	 */
	private void fillBizmember(ClosedCallBackEvent e, String action) {
		ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection)e.getReturnData();
		Map<Long, Boolean> leafMap = getLeafMapFromCache();
		if (selectedRowCollection != null && selectedRowCollection.size() != 0) {
			ListSelectedRow returnData = selectedRowCollection.get(0);
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObject dynamicObject=(DynamicObject) entryentity.get(selectRows[0]);

			Long primaryKeyValue = 0L;
			try {
				// Pickers may return the key as a String; it is parsed, and a non-numeric key
				// shows a tip and stops the fill.
				if (returnData.getPrimaryKeyValue() instanceof String){
					primaryKeyValue = Long.parseLong(returnData.getPrimaryKeyValue().toString());
				}else{
					primaryKeyValue =(Long)returnData.getPrimaryKeyValue();
				}

			}catch (Exception ex){
				getView().showTipNotification(ResManager.loadKDString("该数据的的ID不是整形", "DimMemberMappingPlugin_0", "epm-eb-formplugin"));
				return;
			}
			// Resolving the entity: the header type by default, the row's own type in multi-type
			// mode for the main picker, and the header assist type or the row's assist type for
			// the assist picker.
			String FormId = "";
			Object formIdNew = this.getModel().getValue("businessbasedata");
			if (formIdNew != null) {
				FormId = (String) formIdNew;
			}
			if (useMorebussData() && SHOWBIZMEMBER.equals(action)) {
				String bussdataNumber = this.getBussdataNumber();
				FormId = bussdataNumber;
			}
			if(action.equals(SHOWBIZMEMBEREXT)){
				dynamicObject.set(ENTRY_BIZMEMBEREXT, primaryKeyValue);
				if(getAssistDataValue(USEMOREASSISTDATA)){
					FormId = getASssistDataNumber();
				}else{
					FormId = this.getModel().getValue("businessbasedataext").toString();
				}
			}else{
				dynamicObject.set(ENTRY_BIZMEMBER,  primaryKeyValue);
			}

			// isLevelData fills filed with the parent column name and sets islevel. getSelectFiled
			// then adds that column, so isLeaf can query children.
			List<String> filed = new ArrayList<>(16);
			FormId = this.changeFormId(FormId);
			this.islevel = this.isLevelData(FormId, filed);
			String selectFiled = getSelectFiled(filed);
			DynamicObject doj = null;
			try{
				doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,  new QFilter[]{new QFilter("id","=",IDUtils.toLong(returnData.getPrimaryKeyValue()))});
				// Org structure tables are keyed by structure row, not by org, so the record is
				// loaded again by org number. org.id is added for isLeaf, and the admin-org query
				// is also restricted by view number.
				if(FormId.equals("bos_org_structure")){
					selectFiled = selectFiled +",org.id";
					doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,  new QFilter[]{new QFilter("org.number","=",returnData.getNumber())});
				}
				if("bos_adminorg_structure".equals(FormId)){
					selectFiled = selectFiled +",org.id";
					doj = BusinessDataServiceHelper.loadSingle(FormId, selectFiled,  new QFilter[]{new QFilter("org.number","=",returnData.getNumber()).and("view.number","=","01")});
				}
			}catch(Exception exception){
				throw new KDBizException(exception.getMessage());

			}


			// When the key is not a long, or the picker row has no number, the number and name
			// come from the loaded record, and a missing one shows a tip. Otherwise the picker
			// row's own number and name are used.
			if(!returnData.isPkLongType()){
				try {
					if(doj.getString("number")== null || doj.getString("number").isEmpty()){
						this.getView().showTipNotification(ResManager.loadKDString("该数据没有“编码”。", "DimMemberMappingPlugin_2", "epm-eb-formplugin"));
						return;
					}
					if(doj.getString("name")== null || doj.getString("name").isEmpty()){
						this.getView().showTipNotification(ResManager.loadKDString("该数据没有“名称”。", "DimMemberMappingPlugin_3", "epm-eb-formplugin"));
						return;
					}
					if(action.equals(SHOWBIZMEMBEREXT)){
						dynamicObject.set(BIZNUMBEREXT, doj.getString("number"));
						dynamicObject.set(SHOWBIZMEMBEREXT, doj.getString("name"));
					}else if (ASSISTMOREBUSSDATA.equals(action)){
						dynamicObject.set(ASSISTMOREBUSSDATA, doj.getString("number"));
					}
					else{
						dynamicObject.set(BIZNUMBER, doj.getString("number"));
						dynamicObject.set(SHOWBIZMEMBER, doj.getString("name"));
					}
				}catch(Exception ex) {
					this.getView().showTipNotification(ResManager.loadKDString("数据缺少编码或名称。", "DimMemberMappingPlugin_4", "epm-eb-formplugin"));
					return;
				}
			}else if((returnData.getNumber()==null)){
				try {
					if(doj.getString("number")== null || doj.getString("number").isEmpty()){
						this.getView().showTipNotification(ResManager.loadKDString("该数据没有“编码”。", "DimMemberMappingPlugin_2", "epm-eb-formplugin"));
						return;
					}
					if(doj.getString("name")== null || doj.getString("name").isEmpty()){
						this.getView().showTipNotification(ResManager.loadKDString("该数据没有“名称”。", "DimMemberMappingPlugin_3", "epm-eb-formplugin"));
						return;
					}
					if(action.equals(SHOWBIZMEMBEREXT)){
						dynamicObject.set(BIZNUMBEREXT, doj.getString("number"));
						dynamicObject.set(SHOWBIZMEMBEREXT, doj.getString("name"));
					}else if (ASSISTMOREBUSSDATA.equals(action)){
						dynamicObject.set(ASSISTMOREBUSSDATA, doj.getString("number"));
					}
					else{
						dynamicObject.set(BIZNUMBER, doj.getString("number"));
						dynamicObject.set(SHOWBIZMEMBER, doj.getString("name"));
					}
				}catch(Exception ex) {
					this.getView().showTipNotification(ResManager.loadKDString("数据缺少编码或名称。", "DimMemberMappingPlugin_4", "epm-eb-formplugin"));
					return;
				}

			}else{
				if(action.equals(SHOWBIZMEMBEREXT)){
					dynamicObject.set(BIZNUMBEREXT, returnData.getNumber());
					dynamicObject.set(SHOWBIZMEMBEREXT, returnData.getName());
				}else if (ASSISTMOREBUSSDATA.equals(action)){
					dynamicObject.set(ASSISTMOREBUSSDATA, returnData.getNumber());
				} else{
					dynamicObject.set(BIZNUMBER, returnData.getNumber());
					dynamicObject.set(SHOWBIZMEMBER, returnData.getName());
				}

			}

			//设置叶子节点
			if(action.equals(SHOWBIZMEMBER)){
				boolean leaf = isLeaf(doj, FormId, filed, leafMap);
				setMessageData(leaf, dynamicObject, doj, filed);
			}

			this.setEntryEntityWildcardForm();
			this.getView().updateView("entryentity");
			this.setRangeEnable();
		}
	}

	/**
	 * 设置范围下拉选可编辑
	 */
	private void setRangeEnable() {
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		boolean usemorebussdata = this.useMorebussData();
		Set<Long> ids = new HashSet<>(10);
		if(!usemorebussdata){
			String FormId = "";
			Object formIdNew = getModel().getValue("businessbasedata");
			if (formIdNew != null) {
				FormId = (String) formIdNew;
			}
			List<String> filed = new ArrayList<>(16);
			FormId = changeFormId(FormId);
			this.islevel = isLevelData(FormId, filed);

			ids = new HashSet<>(rowCount);
			for (int i = 0; i < rowCount; i++) {
				Object id = getModel().getValue(ENTRY_BIZMEMBER, i);
				String bizNumberStr = (String) this.getModel().getValue(BIZNUMBER, i);
				boolean isWildcard = StringUtils.isNotEmpty(bizNumberStr) && bizNumberStr.endsWith("%");
				if (!isWildcard && id instanceof Long) {
					ids.add((Long) id);
				}
			}
			if (!ids.isEmpty()){
				ids = this.getNoLeafIds(ids, FormId, filed);
			}else{
				ids.clear();
			}
		}
		for (int i = 0; i < rowCount; i++) {
			if (usemorebussdata){
				this.getView().setEnable(false, i, RANGE);
			}else{
				Object id =  getModel().getValue(ENTRY_BIZMEMBER, i);
				String bizNumberStr = (String) this.getModel().getValue(BIZNUMBER, i);
				boolean isWildcard = StringUtils.isNotEmpty(bizNumberStr) && bizNumberStr.endsWith("%");
				if (!isWildcard && id instanceof Long && IDUtils.isNotEmptyLong(IDUtils.toLong(id)) && ids.contains(id)){
					this.getView().setEnable(true, i, RANGE);
				}else{
					this.getView().setEnable(false, i, RANGE);
				}
			}
		}
	}

	/**
	 * bos_org、bos_adminorg 使用结构表id
	 * @param formId
	 * @return
	 */
	private String changeFormId(String formId) {
		if ("bos_org".equals(formId)) {
			return "bos_org_structure";
		}
		if ("bos_adminorg".equals(formId)) {
			return "bos_adminorg_structure";
		}
		return formId;
	}

	/**
	 * 设置范围下拉选显示消息
	 * @param leaf
	 * @param dynamicObject
	 * @param doj
	 * @param filed
	 */
	private void setMessageData(boolean leaf, DynamicObject dynamicObject, DynamicObject doj, List<String> filed) {
		if(leaf){
			dynamicObject.set(RANGE, Integer.valueOf(RangeMappingEnum.ONLY.getIndex()));
		}else{
			Object usemorebussdata = this.getModel().getValue(USEMOREBUSSDATA);
			if(Boolean.TRUE.equals(usemorebussdata)){
				dynamicObject.set(RANGE, RangeMappingEnum.ONLY.getIndex());
			}else {
				dynamicObject.set(RANGE, RangeMappingEnum.ALL_EXCLUDE.getIndex());
				this.getModel().setValue("isexitnoleaf",true);
			}
		}
	}


	/**
	 * Depends on islevel being set for the same form by a preceding isLevelData call. In tree mode
	 * it appends the first parent column, e.g. "id,name,number,parent".
	 */
	private String getSelectFiled(List<String> levelData) {
		if(this.islevel){
			String  value = levelData.get(0);
			return "id,name,number,"+value;
		}
		return "id,name,number";
	}

	/**
	 * 获取叶子节点 keyCache
	 * @return
	 */
	private Map<Long, Boolean> getLeafMapFromCache(){
		String strLeaf = this.getPageCache().get("leafMapCache");
		Map<Long, Boolean> leafMap = null;
		if (strLeaf != null){
			leafMap = (Map)SerializationUtils.deSerializeFromBase64(strLeaf);
		}
		if (leafMap == null){
			leafMap = new HashMap<>(16);
		}
		return leafMap;
	}

	/**
	 * Serializes the map back under leafMapCache; a null map is stored as empty.
	 */
	private void updateLeafMapToCache(Map<Long, Boolean> leafMap){
		if (leafMap == null){
			leafMap = new HashMap<>(16);
		}
		this.getPageCache().put("leafMapCache", SerializationUtils.serializeToBase64(leafMap));
	}

	/**
	 * 获取非叶子节点
	 * @param ids
	 * @param formId
	 * @param filed
	 * @return
	 */
	private Set<Long> getNoLeafIds(Set<Long> ids, String formId, List<String> filed){
		Set<Long> result = new HashSet<>(10);
		if(!this.islevel || ids == null || ids.isEmpty() || filed == null || filed.isEmpty()){
			return result;
		}
		Set<Long> queryIds = new HashSet<>();
		Map<Long,Boolean> leafMap= this.getLeafMapFromCache();
		Boolean leaf = null;
		for(Long id : ids) {
			leaf = leafMap.get(id);
			if (leaf == null) {
				queryIds.add(id);
				continue;
			}
			if(!leaf){
				result.add(id);
			}
		}

		if (!queryIds.isEmpty()) {
			String value = filed.get(0);
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter(value, "in", ids));
			// Structure tables hold one row per org and view, so the query is limited to the org
			// view from DimMappingImportUtils and to rows with isfreeze '0'.
			if ("bos_org_structure".equals(formId) || "bos_adminorg_structure".equals(formId)) {
				qfBuilder.add(new QFilter("view", "=", DimMappingImportUtils.getOrgView(formId)));
				qfBuilder.add(new QFilter("isfreeze","=", '0'));
			}
			try (
				DataSet ds = QueryServiceHelper.queryDataSet("queryNoLeaf", formId, value, qfBuilder.toArray(), null)) {
				while (ds.hasNext()) {
					result.add(ds.next().getLong(value));
				}
			}
			for (Long id : queryIds){
				leafMap.put(id, !result.contains(id));
			}
			updateLeafMapToCache(leafMap);
		}

		return result;
	}

	/**
	 * 判断是否为叶子节点
	 * @param doj
	 * @param formId
	 * @param filed
	 * @return
	 */
	private boolean isLeaf(DynamicObject doj,String formId,List<String> filed, Map<Long,Boolean> leafMap) {

		if(islevel){
			if (leafMap == null) {
				leafMap = new HashMap<>(10);
			}
			Long id = null;
			if(formId.equals("bos_org_structure") || formId.equals("bos_adminorg_structure")){
				id =doj.getLong("org.id");
			}else{
				id = doj.getLong("id");
			}
			if (leafMap.containsKey(id)){
				return leafMap.get(id);
			}
			String value = filed.get(0);
			QFBuilder qfBuilder =new QFBuilder();
			if(formId.equals("bos_org_structure") || formId.equals("bos_adminorg_structure")){
				qfBuilder.add(new QFilter(value,"=",doj.getLong("org.id")) );
			}else{
				qfBuilder.add(new QFilter(value,"=",doj.getLong("id")) );
			}

			if(QueryServiceHelper.exists(formId,qfBuilder.toArrays())){
				leafMap.put(id, false);
				updateLeafMapToCache(leafMap);
				return false;
			}
			leafMap.put(id, true);
			updateLeafMapToCache(leafMap);
			return true;
		}else{
			return true;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String action = e.getCallBackId();
		if (DIM_ENTRY_CLEAR.equals(action)) {
			if (e.getResultValue().equals("Yes")) {
				this.clearLine();
			} else {
				this.setOldData(DIMENSION);
			}
		}else if (BIZ_ENTRY_CLEAR.equals(action)) {
			if (e.getResultValue().equals("Yes")) {
				clearLine();
				clearValue();
			} else {
				this.setOldData(BIZBASEDATA);
			}
		} else if (BIZ_ENTRYEXT_CLEAR.equals(action)) {
			if (e.getResultValue().equals("Yes")) {
				this.showdata();
				clearValue();
				clearLine();
			} else {
				this.setUssistValue(USEASSISTDATA);
			}
		} else if (BUSINESSBASEDATAEXT.equals(action)) {
			if (e.getResultValue().equals("Yes")) {
				this.clearLine();
			} else {
				this.setOldData(BUSINESSBASEDATAEXT);
			}
		}else if (USEMOREBUSSDATA.equals(action)) {
			if (e.getResultValue().equals("Yes")) {
				this.showMorebussdata();
				this.showBnussData();
				clearLine();
			} else {
				setUssistValue(USEMOREBUSSDATA);
				this.showBnussData();
			}
		}else if (USEMOREASSISTDATA.equals(action)) {
			if (e.getResultValue().equals("Yes")) {
				this.showdata();
				clearValue();
				clearLine();
			} else {
				this.setUssistValue(USEMOREASSISTDATA);
			}
		}


	}

	/**
	 * Restores the value captured by setDataToPageChache, or null when none was captured. It is
	 * written between beginInit and endInit, so the restore is not handled as a fresh edit that
	 * would raise the confirmation again.
	 */
	private void setOldData(String businessbasedataext) {

		this.getModel().beginInit();

		String oldData = this.getPageCache().get("oldData");
		if (oldData != null){
			this.getModel().setValue(businessbasedataext, oldData);
		}else{
			this.getModel().setValue(businessbasedataext, null);
		}
		this.getView().updateView(businessbasedataext);

		this.getModel().endInit();

	}


	/**
	 * By the time of the callback the model already holds the new switch value, so negating it
	 * restores the old one; the write is again wrapped in beginInit and endInit.
	 */
	private void setUssistValue(String key) {

		this.getModel().beginInit();
		if (this.getAssistDataValue(key)) {
			this.getModel().setValue(key, false);
		} else {
			this.getModel().setValue(key, true);
		}
		this.getView().updateView(key);
		this.getModel().endInit();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		if (e.getSource() instanceof BasedataEdit) {
			BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
			if ("model".equals(basedataEdit.getKey())) {
				this.beforeF7Select_model(e);
			}else{
				if(BUSSMODEL.equals(basedataEdit.getKey())){
					ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
					List<QFilter> qFilterList =((BasedataEdit) this.getControl(BUSSMODEL)).getQFilters();
					if(qFilterList==null){
						qFilterList=new ArrayList<>(16);
					}
					qFilterList.add(new QFilter("model", "=", getModelId()));
					showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
				}
			}
		}
	}

	protected void beforeF7Select_model(BeforeF7SelectEvent e) {
		// 获取要过滤的字段名
		String key = e.getProperty().getName();
		if ("model".equals(key)) {
			PluginUtils.setModelFilter(e, getView());// 模型隔离
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propNmae = e.getProperty().getName();
		switch (propNmae) {
			case "model":
				this.initDimension(getSelModel());
				break;
			case DIMENSION:
				this.setLongumberAndNumberToPageChache(propNmae);
				this.setDataToPageChache(e);
				this.initDimMember(this.getDimMapping(e));
				break;
			case BIZBASEDATA:
				this.setDataToPageChache(e);
				this.initBizMember(BIZBASEDATA);
				this.initBusinessbasedataExt();
				break;
			case USEASSISTDATA:
				this.initBizMember(USEASSISTDATA);
				break;
			case USEMOREASSISTDATA:
				this.initBizMember(USEMOREASSISTDATA);
				break;
			case ASSISTMOREBUSSDATA:
				this.checkAssistMoreBussData(ASSISTMOREBUSSDATA);
				this.setAssistDataValue(e);
				break;
			case BUSINESSBASEDATAEXT:
				this.setDataToPageChache(e);
				this.initBizMember(BUSINESSBASEDATAEXT);
				this.showTips();
				break;
			case USEMOREBUSSDATA:
				this.setDataToPageChache(e);
				this.initBizMember(USEMOREBUSSDATA);
				this.showBnussData();
				break;
			case MOREBUSSDATA:
				this.checkAssistMoreBussData(MOREBUSSDATA);
				this.setDataToPageChache(e);
				this.setbussdatavalue();
				break;
			case BUSSMODEL:
				this.setValueNull();
				this.initDimension(getSelModel());
				break;
			case ACSHOWDIMMEMBER:
			case SHOWDIMMEMBER:
			case SHOWBIZMEMBEREXT:
			case SHOWBIZMEMBER:
				this.setNumberAndIdNull(propNmae,e);
				break;
			default:break;
		}
	}

	/**
	 * A row's assist type changed, so its assist member id, number and name no longer apply and
	 * are cleared. The row comes from the change set when there is one, otherwise from the grid
	 * selection, and only the first such row is used.
	 */
	private void setAssistDataValue(PropertyChangedArgs e){
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		if(e!=null && e.getChangeSet()!=null){
			selectRows=new int[e.getChangeSet().length];
			for(int i=0;i<e.getChangeSet().length;i++){
				selectRows[i]=e.getChangeSet()[i].getRowIndex();
			}
		}
		if(selectRows.length<1){
			return;
		}
		this.getModel().setValue(SHOWBIZMEMBEREXT, null, selectRows[0]);
		this.getModel().setValue(BIZNUMBEREXT, null, selectRows[0]);
		this.getModel().setValue(ENTRY_BIZMEMBEREXT, null, selectRows[0]);
	}

	/**
	 * 检查辅助基础资料编码行是否重复
	 * @param key
	 */
	private void checkAssistNumber(String key, String indexStr){

		int index = Integer.parseInt(indexStr);
		String bizMemberRangeExtKey = null;
		Object bizNumberObj = this.getModel().getValue(BIZNUMBER,index);
		Object bizNumberExtObj = this.getModel().getValue(BIZNUMBEREXT,index);

		if (bizNumberObj != null && bizNumberExtObj != null) {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			Map<String, Integer> bizMemberRangeExtMap = new HashMap<>(16);
			if (!CollectionUtils.isEmpty(entrys)) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = (DynamicObject)entrys.get(i);
					String bizNumber = entry.getString(BIZNUMBER);
					String range = entry.getString(RANGE);
					String bizNumberExt = entry.getString(BIZNUMBEREXT);
					if (StringUtils.isNotEmpty(bizNumber) && StringUtils.isNotEmpty(bizNumberExt)) {
						bizMemberRangeExtKey = bizNumber + range + bizNumberExt;
						if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)) {
							int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
							// For example, rows 0 and 2 both keyed A1X give i = 2 and rowIndex =
							// 0, so the message names rows 3 and 1.
							getView().showErrorNotification(ResManager.loadResFormat(
								"第“%1”行与第“%2”行的业务基础资料编码+范围+辅助业务基础资料编码重复，请修改。", "DimMemberMappingPlugin_14", "epm-eb-formplugin", i + 1, rowIndex + 1));
							this.getPageCache().
									put("clearEntryRow",IDUtils.toString(index));
							if (SHOWBIZMEMBEREXT.equals(key)) {
								this.getModel().setValue(key, null,index);
								this.getModel().setValue(BIZNUMBEREXT, null,index);
							}else if(SHOWBIZMEMBER.equals(key)){
								this.getModel().setValue(key, null,index);
								this.getModel().setValue(BIZNUMBER, null,index);
								this.getModel().setValue(RANGE, null,index);
							}
						} else {
							bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
						}

					}
				}
			}
		}
	}

	/**
	 * 校验多表关系业务基础资料是否一致
	 * @param key
	 */
	private void checkAssistMoreBussData(String key){
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		int i = 0;
		if (selectRows.length != 0){
			i = selectRows[0];
		}

		if (ASSISTMOREBUSSDATA.equals(key)) {
			Object assistData = this.getModel().getValue(ASSISTMOREBUSSDATA,i);
			if (assistData != null){
				Object bizBaseData = this.getModel().getValue(BIZBASEDATA);
				Object moreBussData = this.getModel().getValue(MOREBUSSDATA,i);
				if (bizBaseData != null && !getAssistDataValue(USEMOREBUSSDATA)) {
					if (StringUtils.equals(bizBaseData.toString(), assistData.toString())) {
						this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与业务基础资料一致。", "DimMemberMappingPlugin_56", "epm-eb-formplugin"));
						this.getModel().setValue(ASSISTMOREBUSSDATA, null, i);
					}
				}else{
					if (moreBussData != null && StringUtils.equals(assistData.toString(), moreBussData.toString())) {
						this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin"));
						this.getModel().setValue(ASSISTMOREBUSSDATA, null, i);
					}
				}
			}
		}else if(MOREBUSSDATA.equals(key)){
			Object moreBussData = this.getModel().getValue(MOREBUSSDATA,i);
			if(moreBussData != null){
				if(this.getModel().getValue(BUSINESSBASEDATAEXT) != null && moreBussData.equals(this.getModel().getValue(BUSINESSBASEDATAEXT))){
					this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin"));
					this.getModel().setValue(MOREBUSSDATA, null, i);
				}
				Object assistData = this.getModel().getValue(ASSISTMOREBUSSDATA,i);
				if(assistData != null && StringUtils.equals(moreBussData.toString(),assistData.toString())){
					this.getView().showTipNotification(ResManager.loadKDString("辅助基础资料类别不允许与基础资料类别一致。", "DimMemberMappingPlugin_57", "epm-eb-formplugin"));
					this.getModel().setValue(MOREBUSSDATA, null, i);
				}
			}
		}
	}


	/**
	 * Only a change between empty and non-empty counts: clearing a display name, or setting it
	 * from empty. Then the matching hidden id and number, plus the range for the main member, are
	 * nulled. A change from one name to another leaves them alone.
	 */
	private void setNumberAndIdNull(String key,PropertyChangedArgs e){
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		String newValue_s="";
		String oldValue_s="";
		if(newValue!=null){
			newValue_s=newValue.toString();
		}
		if(oldValue!=null){
			oldValue_s=oldValue.toString();
		}
		//是更新还是清空
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		int index = 0;
		if ((newValue_s.isEmpty() && !oldValue_s.isEmpty()) ||
				(!newValue_s.isEmpty() && oldValue_s.isEmpty())) {
			if(ACSHOWDIMMEMBER.equals(key)){
				this.getModel().setValue(ENTRY_ACDIMMEMBER,null);
				this.getModel().setValue("budimmemnumber",null);

			}else if(SHOWDIMMEMBER.equals(key)){
				this.getModel().setValue(ENTRY_DIMMEMBER,null);
				//清空外部编号
				this.getModel().setValue("dimmemnumber",null);
			}else if (SHOWBIZMEMBEREXT.equals(key)){
				// The target row is the first selected one. Without a selection it is the row
				// saved by checkAssistNumber, and failing that the model's current row.
				if (selectRows.length > 0){
					index = selectRows[0];
					this.getModel().setValue(BIZNUMBEREXT, null, index);
					this.getModel().setValue(ENTRY_BIZMEMBEREXT, null,index);
				}else{
					if (StringUtils.isNotEmpty(this.getPageCache().get("clearEntryRow"))){
						index = Integer.parseInt(this.getPageCache().get("clearEntryRow"));
						this.getModel().setValue(BIZNUMBEREXT, null, index);
						this.getModel().setValue(ENTRY_BIZMEMBEREXT, null,index);
					}else{
						this.getModel().setValue(BIZNUMBEREXT, null);
						this.getModel().setValue(ENTRY_BIZMEMBEREXT, null);
					}
				}
			}else if(SHOWBIZMEMBER.equals(key)){
				if (selectRows.length > 0){
					index = selectRows[0];
					this.getModel().setValue(BIZNUMBER, null,index);
					this.getModel().setValue(ENTRY_BIZMEMBER, null,index);
					this.getModel().setValue(RANGE, null,index);
				}else{
					if (StringUtils.isNotEmpty(this.getPageCache().get("clearEntryRow"))){
						index = Integer.parseInt(this.getPageCache().get("clearEntryRow"));
						this.getModel().setValue(BIZNUMBER, null,index);
						this.getModel().setValue(ENTRY_BIZMEMBER, null,index);
						this.getModel().setValue(RANGE, null,index);
					}else{
						this.getModel().setValue(BIZNUMBER, null);
						this.getModel().setValue(ENTRY_BIZMEMBER, null);
						this.getModel().setValue(RANGE, null);
					}
				}
				this.setRangeEnable();
			}
		}
 	}

	/**
	 * A new business model can change which dimensions are offered, so the dimension and every row
	 * are reset.
	 */
	private void setValueNull(){
		this.getModel().setValue(DIMENSION, null);
		this.getModel().deleteEntryData("entryentity");
	}

	/**
	 * The row's type changed, so its main member fields are cleared. It uses the first selected
	 * row and expects one to exist.
	 */
	private void setbussdatavalue() {
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		this.getModel().setValue(SHOWBIZMEMBER, null, selectRows[0]);
		this.getModel().setValue(BIZNUMBER, null, selectRows[0]);
		this.getModel().setValue(ENTRY_BIZMEMBER, null, selectRows[0]);
	}

	/**
	 * Turning multi-type on fills the per-row type combo. Turning it off empties the header type
	 * so that a fresh type has to be chosen.
	 */
	private void showMorebussdata(){
		Object value = this.getModel().getValue(USEMOREBUSSDATA);
		if(value != null){
			if((boolean)value){
				this.getView().setVisible(true,new String[]{MOREBUSSDATA});
				this.getView().setVisible(false,new String[]{BIZBASEDATA});
				initBusinessbasedata(MOREBUSSDATA);
			}else{
				this.getView().setVisible(false,new String[]{MOREBUSSDATA});
				this.getView().setVisible(true,new String[]{BIZBASEDATA});
				this.getModel().setValue(BIZBASEDATA,"");
			}
		}
	}


	/**
	 * Builds a number-to-longnumber map of the current dimension's members within the model and
	 * stores it in the page cache for setBudgetAndActualRelation. System dimensions other than
	 * Project read their own member tree. Project and the user-defined dimensions read
	 * epm_userdefinedmembertree, filtered by the dimension id found by number.
	 */
	private void setLongumberAndNumberToPageChache(String propNmae) {
		Object value  = this.getModel().getValue(propNmae);
		if(value != null) {
			String FormId = this.getModel().getValue(DIMENSION).toString();
			String dimNumber = null;
			SysDimensionEnum fixDim = SysDimensionEnum.getEnumByNumber(FormId);
			if (fixDim == null || fixDim.getNumber().equals(SysDimensionEnum.Project.getNumber())) {
				dimNumber = "epm_userdefinedmembertree";
			} else {
				dimNumber = fixDim.getMemberTreemodel();
			}
			QFilter qFilter = new QFilter("model", "=", ((DynamicObject)this.getModel().getValue("model")).getLong("id"));
			List<QFilter> filters = new ArrayList<>(16);
			filters.add(qFilter);
			QFBuilder builder = new QFBuilder();
			if (dimNumber.equals("epm_userdefinedmembertree")) {
				builder.add(qFilter);
				builder.add(new QFilter("number", "=", this.getModel().getValue(DIMENSION)));
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "dimension", builder.toArrays());
				if (dynamicObject != null) {
					filters.add(new QFilter("dimension", "=", dynamicObject.get("dimension")));
				} else {
					// When no tree row matches the dimension number, a dimension id of 0 is used
					// as the filter.
					filters.add(new QFilter("dimension", "=", 0L));
				}
			}

			builder.clear();
			builder.add(filters);
			DynamicObjectCollection query = QueryServiceHelper.query(dimNumber,
					"id,number,longnumber", builder.toArrays());
			Map<String, String> numberAndLongnumber = new HashMap<>(16);
			for (DynamicObject dynamicObject : query) {
				numberAndLongnumber.put(dynamicObject.getString("number"), dynamicObject.getString("longnumber"));
			}
			this.getPageCache().put("numberAndlongnumber",SerializationUtils.serializeToBase64(numberAndLongnumber));
		}
	}

	/**
	 * Keeps the previous value of the changed field as text, so a cancelled confirmation can put
	 * it back. When there was no previous value the entry is removed, and setOldData then restores
	 * null.
	 */
	private void setDataToPageChache(PropertyChangedArgs e){

		ChangeData[] changeSet = e.getChangeSet();
		if(changeSet != null && changeSet[0].getOldValue() != null){
			this.getPageCache().put("oldData",changeSet[0].getOldValue().toString());
		}else{
			this.getPageCache().remove("oldData");
		}
	}


	/**
	 * An assist type chosen without a main type, outside multi-type mode, is rejected and cleared.
	 * The assist columns show when an assist type is set or the assist switch is on.
	 */
	private void showTips(){

		Object value = this.getModel().getValue(BIZBASEDATA);
		Object valueExt = this.getModel().getValue(BUSINESSBASEDATAEXT);
		if(value == null && valueExt != null && !useMorebussData()){
			this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_36", "epm-eb-formplugin"));
			this.getModel().setValue(BUSINESSBASEDATAEXT, null);
		}
		if (valueExt == null && !getAssistDataValue(USEASSISTDATA)){
			this.getView().setVisible(false, SHOWBIZMEMBEREXT, BIZNUMBEREXT);
		}else{
			this.getView().setVisible(true, SHOWBIZMEMBEREXT, BIZNUMBEREXT);
		}
	}

	private void clearValue(){
		this.getModel().setValue(BUSINESSBASEDATAEXT, null);
	}



	/**
	 * Three display states: assist with multi-type (per-row assist type column), assist with a
	 * single header assist type, and assist off, which hides every assist field.
	 */
	private void showdata() {
		if(getAssistDataValue(USEASSISTDATA) && getAssistDataValue(USEMOREASSISTDATA)){
			this.getView().setVisible(true, new String[]{USEMOREASSISTDATA,ASSISTMOREBUSSDATA,SHOWBIZMEMBEREXT,BIZNUMBEREXT});
			this.getView().setVisible(false, BUSINESSBASEDATAEXT);
		}else if (getAssistDataValue(USEASSISTDATA) && !getAssistDataValue(USEMOREASSISTDATA)){
			this.getView().setVisible(true, new String[]{USEMOREASSISTDATA,BUSINESSBASEDATAEXT,SHOWBIZMEMBEREXT,BIZNUMBEREXT});
			this.getView().setVisible(false, ASSISTMOREBUSSDATA);
		}else{
			this.getView().setVisible(false, new String[]{USEMOREASSISTDATA,ASSISTMOREBUSSDATA,BUSINESSBASEDATAEXT, SHOWBIZMEMBEREXT, BIZNUMBEREXT});
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
			case BTN_ADDLINE:
				if (checkSelect(true)) {
					this.initBusinessbasedata(BIZBASEDATA);
					addLine();
				}
				break;
			case BTN_DELLINE:
				delLine();
				break;
			case BTN_REIGST:
				openReigstBaseDataListPage();
				break;
			case "refreshbasedata":
			{
				List<String> failedNumbers = this.sysncBaseDataInfo();
				if (failedNumbers.isEmpty()) {
					this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "DimMemberMappingPlugin_68", "epm-eb-formplugin"));
				}else{
					this.getView().showMessage(ResManager.loadKDString("以下基础资料成员更新失败，请检查基础数据", "DimMemberMappingPlugin_67", "epm-eb-formplugin"),StringUtils.join(failedNumbers,","),MessageTypes.Default);
				}
				break;
			}
		}
	}

	/**
	 * Appends % to the focused cell of either number column, e.g. "1001" becomes "1001%". For the
	 * main number the range is cleared and locked, because a pattern covers many members. Empty
	 * cells, cells that already end in %, and other columns raise a business error.
	 */
	private void addWildcard() {
		EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
		String fieldKey = entryEntity.getEntryState().getFocusField();
		if (StringUtils.isEmpty(fieldKey)){
			throw new KDBizException(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin"));
		}
		int row = entryEntity.getEntryState().getFocusRow();
		DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity",row);
		if (entryData == null){
			throw new KDBizException(ResManager.loadKDString("所选单元格为空。", "DimMemberMappingPlugin_49", "epm-eb-formplugin"));
		}

		if (BIZNUMBER.equalsIgnoreCase(fieldKey)){
			String bizNumberStr = entryData.getString(BIZNUMBER);
			if (StringUtils.isEmpty(bizNumberStr)){
				throw new KDBizException(ResManager.loadKDString("所选业务基础资料编码为空。", "DimMemberMappingPlugin_50", "epm-eb-formplugin"));
			}
			if (bizNumberStr.endsWith("%")){
				throw new KDBizException(ResManager.loadKDString("所选单元格已有通配符。", "DimMemberMappingPlugin_52", "epm-eb-formplugin"));
			}

			this.getModel().setValue(BIZNUMBER, bizNumberStr + "%" , row);
			this.getModel().setValue(RANGE, null , row);
			setRangeEnable();
			this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
			this.setEntryEntityWildcardForm();
		}else if (BIZNUMBEREXT.equalsIgnoreCase(fieldKey)){
			String bizNumberExtStr = entryData.getString(BIZNUMBEREXT);
			if (StringUtils.isEmpty(bizNumberExtStr)){
				throw new KDBizException(ResManager.loadKDString("所选辅助业务基础资料编码为空。", "DimMemberMappingPlugin_51", "epm-eb-formplugin"));
			}
			if (bizNumberExtStr.endsWith("%")){
				throw new KDBizException(ResManager.loadKDString("所选单元格已有通配符。", "DimMemberMappingPlugin_52", "epm-eb-formplugin"));
			}

			this.getModel().setValue(BIZNUMBEREXT, bizNumberExtStr + "%" , row);
			this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
			this.setEntryEntityWildcardForm();
		}else{
			throw new KDBizException(ResManager.loadKDString("请选择业务基础资料编码或辅助业务基础资料编码对应的单元格。", "DimMemberMappingPlugin_48", "epm-eb-formplugin"));
		}
	}

	/**
	 * Removes the trailing % from the focused number, e.g. "1001%" becomes "1001". The row's
	 * wildcard status is then recomputed from both numbers. When the main number was restored, an
	 * empty range defaults to ONLY and the editability is rechecked.
	 */
	private void cancelWildcard() {
		EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
		String fieldKey = entryEntity.getEntryState().getFocusField();
		if (StringUtils.isEmpty(fieldKey)){
			throw new KDBizException(ResManager.loadKDString("未选择单元格", "DimMemberMappingPlugin_47", "epm-eb-formplugin"));
		}
		int row = entryEntity.getEntryState().getFocusRow();
		DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity",row);
		if (entryData == null){
			throw new KDBizException(ResManager.loadKDString("所选单元格为空。", "DimMemberMappingPlugin_49", "epm-eb-formplugin"));
		}
		String bizNumberStr = entryData.getString(BIZNUMBER);
		String bizNumberExtStr = entryData.getString(BIZNUMBEREXT);
		if (BIZNUMBER.equalsIgnoreCase(fieldKey)){
			if (StringUtils.isEmpty(bizNumberStr)){
				throw new KDBizException(ResManager.loadKDString("所选业务基础资料编码为空。", "DimMemberMappingPlugin_50", "epm-eb-formplugin"));
			}
			if (!bizNumberStr.endsWith("%")){
				throw new KDBizException(ResManager.loadKDString("所选单元格未设置通配符，不允许取消。", "DimMemberMappingPlugin_53", "epm-eb-formplugin"));
			}

			bizNumberStr = bizNumberStr.substring(0,bizNumberStr.length() - 1);
			this.getModel().setValue(BIZNUMBER, bizNumberStr , row);
			this.setEntryEntityWildcardForm();
		}else if (BIZNUMBEREXT.equalsIgnoreCase(fieldKey)){
			if (StringUtils.isEmpty(bizNumberExtStr)){
				throw new KDBizException(ResManager.loadKDString("所选辅助业务基础资料编码为空。", "DimMemberMappingPlugin_51", "epm-eb-formplugin"));
			}
			if (!bizNumberExtStr.endsWith("%")){
				throw new KDBizException(ResManager.loadKDString("所选单元格未设置通配符，不允许取消。", "DimMemberMappingPlugin_53", "epm-eb-formplugin"));
			}
			bizNumberExtStr = bizNumberExtStr.substring(0,bizNumberExtStr.length() - 1);
			this.getModel().setValue(BIZNUMBEREXT, bizNumberExtStr , row);
			this.setEntryEntityWildcardForm();
		}else{
			throw new KDBizException(ResManager.loadKDString("请选择业务基础资料编码或辅助业务基础资料编码对应的单元格。", "DimMemberMappingPlugin_48", "epm-eb-formplugin"));
		}
		if (bizNumberStr.endsWith("%") || bizNumberExtStr.endsWith("%")) {
			this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.HAVE_WILDCARD.getIndex(), row);
		}else {
			this.getModel().setValue(WILDCARD_STATUS, WildcardStatusEnum.NONE_WILDCARD.getIndex(), row);
		}
		if (BIZNUMBER.equalsIgnoreCase(fieldKey)){
			if (this.getModel().getValue("range", row) == null || StringUtils.isEmpty(String.valueOf(this.getModel().getValue("range", row)))){
				this.getModel().setValue("range", String.valueOf(RangeMappingEnum.ONLY.getIndex()) , row);
			}
			this.setRangeEnable();
		}

	}

	@Override
	public void click(EventObject evt) {

		Control source = (Control) evt.getSource();
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if (BTN_DELLINE.equals(source.getKey()) && selectRows.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中要操作的行", "DimMemberMappingPlugin_66", "epm-eb-formplugin"));
			return;
		}
		// Base-data pickers: the entity follows the same rules as fillBizmember. A user-defined
		// member tree opens the tree list for the current model. Any other entity opens its
		// configured F7 list as a single-select modal dialog, and an entity without list config
		// shows a tip.
		if (source.getKey().equals(SHOWBIZMEMBER)||source.getKey().equals(SHOWBIZMEMBEREXT)||source.getKey().equals(ASSISTMOREBUSSDATA)) {
			try {
				String FormId = "";
				Object formIdNew = getModel().getValue("businessbasedata");
				if (formIdNew != null) {
					FormId = (String) formIdNew;
				}
				if(useMorebussData() && source.getKey().equals(SHOWBIZMEMBER)){
					String bussdataNumber = getBussdataNumber();
					FormId = bussdataNumber;
				}

				// The callback id defaults to the main member key and is replaced for the assist
				// pickers, which is how closedCallBack tells the fills apart.
				CloseCallBack closeCallBack = new CloseCallBack(this, SHOWBIZMEMBER);
				if(source.getKey().equals(SHOWBIZMEMBEREXT)){
					if(getAssistDataValue(USEMOREASSISTDATA)){
						FormId = getASssistDataNumber();
					}else if(getModel().getValue("businessbasedataext") != null) {
						FormId = getModel().getValue("businessbasedataext").toString();
					}
					closeCallBack = new CloseCallBack(this, SHOWBIZMEMBEREXT);
				}else if(ASSISTMOREBUSSDATA.equals(source.getKey())){
					closeCallBack = new CloseCallBack(this, ASSISTMOREBUSSDATA);
				}
				ListShowParameter showParameter =  new ListShowParameter();
				if(!FormId.equals("epm_userdefinedmembertree")){
					showParameter.setBillFormId(FormId);
					FormConfig formConfig = FormMetadataCache.getListFormConfig(FormId);
					if (formConfig == null) {
						getView().showTipNotification(ResManager.loadKDString("列表不存在。", "DimMemberMappingPlugin_5", "epm-eb-formplugin"));
						return;
					}
					String f7ListFormId = formConfig.getF7ListFormId();
					showParameter.setFormId(f7ListFormId);
					showParameter.setLookUp(true);
					showParameter.setMultiSelect(false);
					showParameter.setShowApproved(false);
					showParameter.setShowTitle(false);
				}
				else{
					showParameter.setCaption(ResManager.loadKDString("自定义维度", "DimMemberMappingPlugin_6", "epm-eb-formplugin"));
					showParameter.setCustomParam("modelId", ((DynamicObject) this.getModel().getValue("model")).get("id"));
					showParameter.setFormId("eb_userdefinedtreelist");
				}
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.setStatus(OperationStatus.ADDNEW);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				StyleCss css = new StyleCss();
				css.setHeight("570");
				css.setWidth("900");
				showParameter.getOpenStyle().setInlineStyleCss(css);
				this.getView().showForm(showParameter);
			}catch(Exception e){
				throw new KDBizException(e.getMessage());
			}

		}

		// Dimension member pickers. Only the main dimension gets the business model's view, is
		// limited to leaves, and uses the business model's data sets. The row's current member is
		// preselected.
		if (source.getKey().equals(SHOWDIMMEMBER) || source.getKey().equals(ACSHOWDIMMEMBER)) {
			String FormId = this.getModel().getValue(DIMENSION).toString();
			CloseCallBack closeCallBack = new CloseCallBack(this, source.getKey());

			Long viewId = null;
			if(source.getKey().equals(SHOWDIMMEMBER)){
				viewId=  BusinessModelServiceHelper.getInstance().getViewId(getBussModelId(),FormId,getModelId());
			}

			Long modelId = getModelId();
			Long busModelId =getBussModelId();


			MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, FormId), ListSelectedRow.class.getName());

			if(IDUtils.isNotNull(busModelId)){
				f7Param.setBusModelId(busModelId);
				f7Param.setDatasetIds(BusinessModelServiceHelper.getInstance().queryDataSetIds(f7Param.getBusModelId()));
			}
			if(IDUtils.isNotNull(viewId)){
				f7Param.setViewId(viewId);
			}
			Set<Long> selectIds =new HashSet<>(16);

			if(source.getKey().equals(SHOWDIMMEMBER)){
				selectIds.add((Long) getModel().getValue(ENTRY_DIMMEMBER,selectRows[0]));
				f7Param.setOnlySelLeaf(true);
			}else{
				selectIds.add((Long) getModel().getValue(ENTRY_ACDIMMEMBER,selectRows[0]));
			}

			//选择变动类型时排除EBChanges下的成员
			String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
			if (changeTypeNumber.equals(FormId)){
				List<QFilter> qFilters = new ArrayList<>(16);
				IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
				Member ebChangesMember  = modelCacheHelper.getMember(changeTypeNumber, viewId, "EBChanges");
				if (ebChangesMember != null) {
					List<String> allMembers = ebChangesMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
					qFilters.add(new QFilter("number", "not in", allMembers));
					f7Param.addCustomFilter(qFilters);
				}
			}
			f7Param.setSwitchViewBySelMem(false);
			f7Param.setSelectIds(selectIds);
			NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
		}
		if (source.getKey().equals(BTN_ADDLINE)) {
			if (checkSelect(true)) {
				this.initBusinessbasedata(BIZBASEDATA);
				addLine();
			}
		}
		if (source.getKey().equals(BTN_DELLINE)) {
			delLine();
		}
		if (source.getKey().equals(BTN_WILDCARD)) {
			addWildcard();
		}
		if (source.getKey().equals(BTN_CANCEL_WILDCARD)) {
			cancelWildcard();
		}
		if (source.getKey().equals(SHOWBIZMEMBEREXT) ||source.getKey().equals(SHOWBIZMEMBER)){
			int index = 0;
			if (selectRows.length != 0){
				index = selectRows[0];
			}
			this.getPageCache().put("index",String.valueOf(index));
		}
	}

	@Override
	public Long getModelId() {
		Long modelId = 0L;
		DynamicObject model = getSelModel();
		if (model != null) {
			modelId = model.getLong("id");
		}
		return modelId;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey())) {
			if (!this.validate()) {
				args.setCancel(true);
			}
			String tips = NumberCheckUtils.checkNumberRule(this.getModel().getValue("number").toString());
			if (StringUtils.isNotEmpty(tips)) {
				throw new KDBizException(tips);
			}
			setExitNoLeafValue();
			setbusinessbaseDataNameValue(BIZBASEDATA,"businessbasedataname");
			setbusinessbaseDataNameValue(BUSINESSBASEDATAEXT,"businessbasedatanameext");
			setMorebusnessData();
			clearMappingChache();
			clearNoneValue();
			this.getView().returnDataToParent("updata");
			this.setEntryEntityWildcardForm();
		}
	}

	/**
	 * A row without an assist member name keeps no per-row assist type, so no assist type is saved
	 * without a member.
	 */
	private void clearNoneValue() {

		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; i++) {
			String showbizmemberext =(String) entryentity.getModel().getValue(SHOWBIZMEMBEREXT,i);
			if (StringUtils.isEmpty(showbizmemberext)){
				entryentity.getModel().setValue(ASSISTMOREBUSSDATA,null,i);
			}
		}
		this.getView().updateView("entryentity");
		this.setRangeEnable();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if ("save".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
			this.setEntryEntityWildcardForm();
			this.setRangeEnable();
		}else if ("refreshop".equals(operate.getOperateKey())) {
			sysncBaseDataInfo();
			OperationServiceHelper.executeOperate("save", "eb_dimmembermapping", new DynamicObject[]{this.getModel().getDataEntity(true)},
					OperateOption.create());
		}
	}
	
	/**
	 * In multi-type mode the header type is cleared, so only the per-row types carry the entity.
	 * These writes also sit inside beginInit and endInit.
	 */
	private void setMorebusnessData() {
		this.getModel().beginInit();
		Object value = this.getModel().getValue(USEMOREBUSSDATA);
		if(value != null){
			int entryentity = this.getModel().getEntryEntity("entryentity").size();
			if(!(boolean)value){
				if(entryentity >0 ){
					this.getModel().setValue(MOREBUSSDATA,null,0, entryentity);
				}
			}else{
				this.getModel().setValue(BIZBASEDATA,null);
			}
		}
		this.getModel().endInit();
	}

	/**
	 * Returns false when the switch is unset.
	 */
	private boolean useMorebussData() {
		Object value = this.getModel().getValue(USEMOREBUSSDATA);
		if(value != null){
			if((boolean)value ){
				return true;
			}
		}
		return false;

	}

	/**
	 * Reads the per-row type of the first selected row, or row 0 when nothing is selected, and
	 * throws a business error when it is empty, so the picker does not open without a type.
	 */
	public String getBussdataNumber(){
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		int i = 0;
		if (selectRows.length != 0){
			i = selectRows[0];
		}
		Object value = this.getModel().getValue(MOREBUSSDATA,i);
		if(value ==null){
			throw new KDBizException(ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin"));
		}
		return value+"";
	}

	/**
	 * Same rule for the per-row assist type; an empty or null value throws.
	 */
	public String getASssistDataNumber(){
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		int i = 0;
		if (selectRows.length != 0){
			i = selectRows[0];
		}
		String value = (String)this.getModel().getValue(ASSISTMOREBUSSDATA,i);
		if(StringUtils.isEmpty(value) ){
			throw new KDBizException(ResManager.loadKDString("请选择辅助基础资料类别。", "DimMemberMappingPlugin_58", "epm-eb-formplugin"));
		}
		return value+"";
	}


	/**
	 * Only an edited record with a primary key has mapping cache entries to drop; a new record
	 * skips this.
	 */
	private void clearMappingChache() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter.getStatus().getValue() == OperationStatus.EDIT.getValue()) {
			Object pkId = ((BaseShowParameter) formShowParameter).getPkId();
			if (pkId  != null && !pkId.toString().isEmpty()) {
				BgMemMappingServiceHelper.clearCacheByMapping(Long.parseLong(pkId.toString()));
			}
		}
	}



	private void setExitNoLeafValue() {

		this.getModel().beginInit();
		Boolean value = (Boolean) this.getModel().getValue("isexitnoleaf");
		if(!value){
			this.getModel().setValue("isexitnoleaf",false);
		}else{
			this.getModel().setValue("isexitnoleaf",true);
		}

		this.getView().updateView("isexitnoleaf");
		this.getModel().endInit();
	}

	/**
	 * Copies the registry basename of the chosen type into the given name field. An empty type
	 * clears the name. The query is capped at one row, and the DataSet is closed in finally.
	 */
	private void setbusinessbaseDataNameValue(String key,String setValue) {
		Object s = this.getModel().getValue(key);
		if(s==null || s.toString().isEmpty()){
			this.getModel().setValue(setValue,null);
		}else{
			DataSet rows = QueryServiceHelper.queryDataSet(BASEDATAFIELD, "eb_registmappingbill", BASENAME,
					new QFilter[]{new QFilter(BASEDATAFIELD, "=",this.getModel().getValue(key))}, "", 1);
			try{
				if (rows != null) {
					Iterator<Row> memberIt = rows.iterator();
					while (memberIt.hasNext()) {
						Row memberRow = memberIt.next();
						String basename = memberRow.getString(BASENAME);
						this.getModel().setValue(setValue, basename);
					}
				}
			}finally {
				if (rows != null) {
					rows.close();
				}
			}
		}
	}

	/**
	 * Reads a boolean switch field of the header.
	 */
	private boolean getAssistDataValue(String key) {
		return (boolean) this.getModel().getValue(key);
	}

	protected DynamicObject getSelModel() {
		return (DynamicObject) this.getModel().getValue("model");
	}

	protected boolean checkModel(boolean showTip) {
		boolean re = true;
		DynamicObject model = getSelModel();
		if (model == null) {
			re = false;
			if (showTip) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DimMemberMappingPlugin_7", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	protected String getSelDimension() {
		return (String) this.getModel().getValue(DIMENSION);
	}

	protected boolean checkDimension(boolean showTip) {
		boolean re = true;
		String dimension = getSelDimension();
		if (StringUtils.isEmpty(dimension)) {
			re = false;
			if (showTip) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimMemberMappingPlugin_8", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	protected String getSelBizBaseData() {
		return (String) this.getModel().getValue(BIZBASEDATA);
	}

	protected boolean checkBizBaseData(boolean showTip) {
		boolean re = true;
		String bizBaseData = getSelBizBaseData();
		if (StringUtils.isEmpty(bizBaseData) && !useMorebussData() ) {
			re = false;
			if (showTip) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_9", "epm-eb-formplugin"));
			}
		}
		return re;
	}

	protected boolean checkBizBaseDataExt(boolean showTip) {
		boolean re = true;
		if (getAssistDataValue(USEASSISTDATA)&& showTip && !getAssistDataValue(USEMOREASSISTDATA)) {
			Object businessDataExt = this.getModel().getValue(BUSINESSBASEDATAEXT);
			if (businessDataExt == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择辅助业务基础资料。", "DimMemberMappingPlugin_38", "epm-eb-formplugin"));
				re = false;
			}

		}
		return re;
	}

	/**
	 * Checks model, dimension, main type and assist type in that order and stops at the first
	 * failure, so at most one tip is shown.
	 */
	protected boolean checkSelect(boolean showTip) {
		return checkModel(showTip) && checkDimension(showTip) && checkBizBaseData(showTip)
				&& checkBizBaseDataExt(showTip);
	}

	/**
	 * Fills the dimension combo from epm_dimension in dseq order, skipping excluded numbers. When
	 * the model has a business model and one is chosen, only its configured dimension ids are
	 * offered; without one the method returns and the combo is left as it was. EB models also hide
	 * the change type. The number-to-name map goes to the page cache.
	 */
	protected void initDimension(DynamicObject model) {
		if (model == null) {
			return;
		}

		boolean bgmdOrbgModel = CommonUtils.hasBusinessModel(getModelId());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		boolean ebModel = false;
		if (modelCacheHelper != null) {
			ebModel = modelCacheHelper.getModelobj().isModelByEB();
		}
		List<String> businessModel = null;
		QFilter filter = new QFilter("model", "=", model.getPkValue());
		if(bgmdOrbgModel){
			if(getBussModelId()==0){
				return;
			}
			businessModel=getBusinessModel(String.valueOf(getModelId()),getBussModelId());
		}
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "epm_dimension", "id, name, number", filter.toArray(),
				"dseq");
		try{
			if (ds != null) {
				Row row = null;
				Map<String, String> dimensionMap = new HashMap<>(16);
				List<ComboItem> items = new ArrayList<>(16);
				ComboItem item = null;
				while (ds.hasNext()) {
					row = ds.next();
					if (!exclude.contains(row.getString("number"))&&(businessModel==null|| !bgmdOrbgModel||businessModel.contains(row.getString("id")))&& (!ebModel || !SysDimensionEnum.ChangeType.getNumber().equals(row.getString("number")))) {
						item = new ComboItem(new LocaleString(row.getString("name")), row.getString("number"));
						items.add(item);
						dimensionMap.put(row.getString("number"), row.getString("name"));
					}
				}
				ComboEdit control = (ComboEdit) this.getControl(DIMENSION);
				control.setComboItems(items);
				this.getPageCache().put(DIMENSION_CACHE, SerializationUtils.serializeToBase64(dimensionMap));
			}
		}finally {
			if (ds != null) {
				ds.close();
			}
		}

	}

	/**
	 * For BGMD or BG models, returns the dimension ids configured for the business model in
	 * eb_bgmcontroldimension as strings, to compare with the row ids. Other report types return an
	 * empty list.
	 */
	private List<String> getBusinessModel(String modelid,Long bussnessmodelId) {
		DynamicObject model = ModelUtils.getModel(Long.parseLong(modelid));
		List<String> dimId=new ArrayList<>(16);
		if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.get("reporttype"))) {
			DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
					new QFilter[]{new QFilter("model","=",model.getLong("id")).and("businessmodel","=",bussnessmodelId)});
			for (DynamicObject dynamicObject:query){
				dimId.add(dynamicObject.getString("entryentity.dimensionid"));
			}
		}
		return dimId;
	}

	/**
	 * The entity carried by the first change, or null when there is none.
	 */
	protected DynamicObject getDimMapping(PropertyChangedArgs e) {
		if (e == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
			return null;
		}
		return e.getChangeSet()[0].getDataEntity();
	}

	/**
	 * Sets dimname from the cached map, then clears the rows. A single row with neither member set
	 * counts as empty, so a fresh form clears without asking; real rows first need the
	 * confirmation.
	 */
	protected void initDimMember(DynamicObject dimMapping) {
		this.updateDimName(dimMapping);
		if (checkSelect(false)) {
			int count = this.getModel().getEntryRowCount("entryentity");
			if (count == 1) {
				DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", 0);
				if (entry != null && entry.get(ENTRY_DIMMEMBER) == null
						&& entry.get(ENTRY_BIZMEMBER) == null) {
					count = 0;
				}
			}

			if (count > 0) {
				this.getView().showConfirm(
						ResManager.loadKDString("重新选择维度会清除当前的所有维度成员映射记录，是否继续?", "DimMemberMappingPlugin_10", "epm-eb-formplugin"),
						MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(DIM_ENTRY_CLEAR, this));
			} else {
				this.clearLine();
			}
		} else {
			this.clearLine();
		}
	}

	/**
	 * Looks the chosen dimension number up in the map cached by initDimension; unknown numbers
	 * leave dimname unchanged.
	 */
	protected void updateDimName(DynamicObject dimMapping) {
		if (dimMapping == null) {
			return;
		}
		String dimNumber = dimMapping.getString(DIMENSION);
		if (StringUtils.isNotEmpty(dimNumber)) {
			String dimCacahe = this.getPageCache().get(DIMENSION_CACHE);
			if (dimCacahe != null) {
				Map<String, String> dimensionMap = (Map)SerializationUtils.deSerializeFromBase64(dimCacahe);
				if (dimensionMap != null && dimensionMap.containsKey(dimNumber)) {
					this.getModel().setValue("dimname", dimensionMap.get(dimNumber));
				}
			}
		}
	}

	/**
	 * Switch changes are let through even while the selection is incomplete; other keys with an
	 * incomplete selection clear the rows at once. With real rows, each key asks its own
	 * confirmation, whose callback id picks the follow-up. With no real rows, the follow-up runs
	 * directly.
	 */
	protected void initBizMember(String key) {
		if (!checkSelect(false) && !key.equals(USEASSISTDATA) && !key.equals(USEMOREBUSSDATA) && !key.equals(USEMOREASSISTDATA)) {
			this.clearLine();
		} else {
			int count = this.getModel().getEntryRowCount("entryentity");
			if (count == 1) {
				DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", 0);
				if (entry != null && entry.get(ENTRY_DIMMEMBER) == null
						&& entry.get(ENTRY_BIZMEMBER) == null) {
					count = 0;
				}
			}
			if (count > 0) {
				if(key.equals(BUSINESSBASEDATAEXT)){
					if(this.getModel().getValue(BUSINESSBASEDATAEXT) != null ){
					this.getView().showConfirm(
							ResManager.loadKDString("重新选择辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_39", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(BUSINESSBASEDATAEXT, this));
					}
				}else if(key.equals(USEASSISTDATA)){
					if((boolean)this.getModel().getValue(USEASSISTDATA)){
						this.getView().showConfirm(
								ResManager.loadKDString("打开辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_40", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(BIZ_ENTRYEXT_CLEAR, this));
					}else if(this.getModel().getValue(BUSINESSBASEDATAEXT) != null || getAssistDataValue(USEMOREASSISTDATA)){
						this.getView().showConfirm(
								ResManager.loadKDString("关闭辅助业务基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_41", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(BIZ_ENTRYEXT_CLEAR, this));
					}
				}else if(key.equals(USEMOREBUSSDATA)){
					if((boolean)this.getModel().getValue(USEMOREBUSSDATA)){
						this.getView().showConfirm(
								ResManager.loadKDString("打开多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_42", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(USEMOREBUSSDATA, this));
					}else if(this.getModel().getValue(USEMOREBUSSDATA) != null){
						this.getView().showConfirm(
								ResManager.loadKDString("关闭多类别基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_43", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(USEMOREBUSSDATA, this));
					}
				}else if(key.equals(USEMOREASSISTDATA)){
					if((boolean)this.getModel().getValue(USEMOREASSISTDATA)){
						this.getView().showConfirm(
								ResManager.loadKDString("打开多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_54", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(USEMOREASSISTDATA, this));
					}else if(this.getModel().getValue(USEMOREASSISTDATA) != null){
						this.getView().showConfirm(
								ResManager.loadKDString("关闭多类别辅助基础资料会清除当前的所有维度成员映射关系，是否继续?", "DimMemberMappingPlugin_55", "epm-eb-formplugin"),MessageBoxOptions.OKCancel,
								new ConfirmCallBackListener(USEMOREASSISTDATA, this));
					}
				} else{
					this.getView().showConfirm(
							ResManager.loadKDString("重新选择业务基础资料会清除当前的所有维度成员映射记录，是否继续?", "DimMemberMappingPlugin_11", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(BIZ_ENTRY_CLEAR, this));
				}
			} else {
				if (key.equals(USEASSISTDATA) || USEMOREASSISTDATA.equals(key)){
					this.showdata();
					clearValue();
				}
				if (key.equals(USEMOREBUSSDATA) ){
					this.getModel().setValue(BIZBASEDATA,"");
				}
				this.clearLine();
			}
		}
	}


	protected void clearLine() {
		this.getModel().deleteEntryData("entryentity");
	}

	/**
	 * The tip only informs: a row is created either way, and the range editability is updated for
	 * it.
	 */
	protected void addLine() {
		if (this.getModel().getEntryEntity("entryentity").isEmpty() && !useMorebussData()) {
			String bizType = (String) this.getModel().getValue(BIZBASEDATA);
			if (!StringUtils.isNotEmpty(bizType)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务基础资料。", "DimMemberMappingPlugin_9", "epm-eb-formplugin"));
			}
		}
		this.getModel().createNewEntryRow("entryentity");

		this.setRangeEnable();
	}

	/**
	 * Deletes every selected row at once; with nothing selected it shows a tip instead.
	 */
	protected void delLine() {
		int[] rowIndex = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
		if (rowIndex.length > 0) {
			this.getModel().deleteEntryRows("entryentity", rowIndex);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "DimMemberMappingPlugin_60", "epm-eb-formplugin"));
		}
	}

	/**
	 * Checks the header and then the rows, in a fixed order. The first missing member, missing
	 * number or repeated key ends the check. A missing range or an overlapping wildcard only sets
	 * the result false. Each row's wildcard status is written while it is checked.
	 */
	protected boolean validate() {
		boolean result = true;
		IDataModel model = this.getModel();
		Object value = model.getValue("number");
		Object name = model.getValue("name");
		if (Objects.nonNull(value)) {
			// Rejects a number made only of CJK ideographs, e.g. "编码"; a mixed value such as "A编码"
			// does not match the pattern.
			if (value.toString().matches("[\u4e00-\u9fa5]+")) {
				result = false;
				this.getView().showErrorNotification(ResManager.loadKDString("编码不允许使用中文字符。", "DimMemberMappingPlugin_12", "epm-eb-formplugin"));
			}else if (StringUtils.isEmpty(value.toString().trim()) || StringUtils.isEmpty(name.toString())) {
				result = false;
				this.getView().showErrorNotification(ResManager.loadKDString("编码或名称不允许为空。", "DimMemberMappingPlugin_44", "epm-eb-formplugin"));
			}
		}

		String FormId = "";
		Object formIdNew = getModel().getValue("businessbasedata");
		if (formIdNew != null) {
			FormId = (String) formIdNew;
		}
		if(useMorebussData()){
			String bussdataNumber = getBussdataNumber();
			FormId = bussdataNumber;
		}

		List<String> filed = new ArrayList<>(16);
		// Determines whether the current type is a tree. filedValue keeps the parent column, but
		// the row checks below do not read it.
		boolean levelData = isLevelData(FormId, filed);

		String filedValue ="";
		if(levelData){
			filedValue = filed.get(0);
		}
		if (result) {
			String bizMember = null;
			String dimMember = null;
			String bizMemberExt = null;
			String bizMemberRangeKey = null;
			String bizMemberRangeExtKey = null;
			DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
			Map<String, Integer> bizMemberRangeMap = new HashMap<>(entrys.size());
			Map<String, Integer> bizMemberRangeExtMap = new HashMap<>(entrys.size());
			Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys = Maps.newLinkedHashMap();
			Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> extWildcardKeys = Maps.newLinkedHashMap();
			if (entrys.size() == 0) {
				result = false;
				this.getView().showTipNotification(ResManager.loadKDString("单据体至少要有一条记录。", "DimMemberMappingPlugin_13", "epm-eb-formplugin"));
			}
			int in = entrys.size();
			for (int i = 0; i < in; i++) {

				DynamicObject entry = (DynamicObject) entrys.get(i);
				dimMember = entry.getString(SHOWDIMMEMBER);
				bizMember = entry.getString(SHOWBIZMEMBER);
				bizMemberExt = entry.getString(SHOWBIZMEMBEREXT);
				//业务基础资料成员不能为空
				if (bizMember == null || StringUtils.isEmpty(bizMember)) {
					result = false;
					this.getView().showErrorNotification(ResManager.loadResFormat("第%1行的业务基础资料不能为空。",
							"DimMemberMappingPlugin_16", "epm-eb-formplugin", i + 1));
					return result;
				}

				//判断是否有通配符
				boolean hasWildcards = false;
				if (StringUtils.isEmpty(entry.getString(BIZNUMBER))){
					result = false;
					this.getView().showErrorNotification(ResManager.loadResFormat("请填写第%1行业务基础资料编码。",
							"DimMemberMappingPlugin_64", "epm-eb-formplugin", i + 1));
					return result;
				}
				if (entry.getString(BIZNUMBER).endsWith(WILDCARD)){
					hasWildcards = true;
				}
				// Non-wildcard rows key on number + range + assist number. A wildcard row gets a
				// null key, which is never stored, so it cannot collide. Keys are stored only for
				// rows with an assist number.
				if (!hasWildcards) {
					bizMemberRangeExtKey = entry.getString(BIZNUMBER) + entry.getString(RANGE) + entry.getString(BIZNUMBEREXT);
				}else{
					bizMemberRangeExtKey = null;
				}

				if (bizMemberRangeExtMap.containsKey(bizMemberRangeExtKey)){
					int rowIndex = bizMemberRangeExtMap.get(bizMemberRangeExtKey);
					result = false;
					this.getView().showErrorNotification(ResManager.loadResFormat("请修改第%1行与第%2行的业务基础资料“编码”和“辅助业务基础资料”，以避免重复。",
							"DimMemberMappingPlugin_46", "epm-eb-formplugin", i + 1, rowIndex + 1));
					return result;

				}else{
					if (bizMemberRangeExtKey != null && !entry.getString(BIZNUMBEREXT).isEmpty()) {
						bizMemberRangeExtMap.put(bizMemberRangeExtKey, i);
					}
				}

				// Rows without an assist number must also be unique on number + range. For
				// example, two rows "1001" with range 1 and no assist fail, naming both rows.
				if (!hasWildcards) {
					bizMemberRangeKey = entry.getString(BIZNUMBER) + entry.getString(RANGE);
				}else{
					bizMemberRangeKey = null;
				}
				DimMappingImportUtils.ItemMappingWildcard card = DimMappingImportUtils.ItemMappingWildcard.loadWildCard(entry, i);
				if(entry.getString(BIZNUMBEREXT).isEmpty()){
					if (bizMemberRangeMap.containsKey(bizMemberRangeKey)) {
						int rowIndex = bizMemberRangeMap.get(bizMemberRangeKey);
						result = false;
						String msg = ResManager.loadResFormat("第“%1”行与第“%2”行的业务基础资料编码+范围重复，同一业务基础资料编码+范围不允许映射多个维度成员。",
								"DimMemberMappingPlugin_18", "epm-eb-formplugin", i + 1, rowIndex + 1);
						this.getView().showErrorNotification(msg);
						return result;
					}else{
						if(bizMemberRangeKey != null){
							bizMemberRangeMap.put(bizMemberRangeKey, i);
						}
					}
				}else{
					String bizNumberExtRow =entry.getString(BIZNUMBEREXT);
					if (bizNumberExtRow.endsWith(WILDCARD)){
						hasWildcards = true;
						result = checkWildCardContains(true, result, extWildcardKeys, i, card, getBizNumberExtCn());
					}
				}

				entry.set(WILDCARD_STATUS, hasWildcards? WildcardStatusEnum.HAVE_WILDCARD.getIndex(): WildcardStatusEnum.NONE_WILDCARD.getIndex());

				// A range is required only on rows without a wildcard; wildcard rows were cleared
				// and locked by addWildcard.
				if (!hasWildcards && StringUtils.isEmpty(entry.getString(RANGE))){
					result = false;
					this.getView().showErrorNotification(ResManager.loadResFormat(
							"第%1行的范围不允许为空。", "DimMemberMappingPlugin_65", "epm-eb-formplugin", i + 1));
				}

				result = checkWildCardContains(false, result, wildcardKeys, i, card, getBizNumberCn());
			}

			return result;
		} else {
			return result;
		}
	}

	/**
	 * A null card leaves the result unchanged. Otherwise card.checkWildcard looks for a row in
	 * wildcardKeys whose pattern overlaps this row's; a match reports both rows and sets the
	 * result false. A false result is never turned back to true.
	 */
	private boolean checkWildCardContains(boolean isExt, boolean result,
										  Map<String, Map<String, DimMappingImportUtils.ItemMappingWildcard>> wildcardKeys,
										  int i, DimMappingImportUtils.ItemMappingWildcard card, String type) {
		if (card == null){
			return result;
		}
		DimMappingImportUtils.ItemMappingWildcard cross = card.checkWildcard(isExt, wildcardKeys);
		if (cross != null){
			result = false;
			this.getView().showErrorNotification(ResManager.loadResFormat(
					"第%1行和第%2行的%3有包含关系，不允许同时设置通配符。",
					"DimMemberMappingPlugin_61", "epm-eb-formplugin", i + 1, cross.rowIndex + 1, type));
		}
		return result;
	}

	/**
	 * The callback id BASEDATAFIELD lets closedCallBack reload the main type combo when the
	 * registry list returns "success".
	 */
	private void openReigstBaseDataListPage() {
		ListShowParameter param = new ListShowParameter();
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setBillFormId("eb_registmappingbill");
		param.setCloseCallBack(new CloseCallBack(this, BASEDATAFIELD));
		this.getView().showForm(param);

	}

	/**
	 * Preset registry entries: entity number to localized display name.
	 */
	private Map<Object,Object> addInitMap(){
		Map<Object,Object> initMap =new HashMap<>(16);
		initMap.put("bos_org", ResManager.loadKDString("业务单元","DimMemberMappingPlugin_19" , "epm-eb-formplugin"));
		initMap.put("bd_accountview",ResManager.loadKDString("会计科目","DimMemberMappingPlugin_20" , "epm-eb-formplugin"));
		initMap.put("bd_supplier",ResManager.loadKDString("供应商","DimMemberMappingPlugin_21" , "epm-eb-formplugin"));
		initMap.put("bd_customer",ResManager.loadKDString("客户","DimMemberMappingPlugin_22" , "epm-eb-formplugin"));
		initMap.put("pa_microenterprisedf",ResManager.loadKDString("小微定义","DimMemberMappingPlugin_23" , "epm-eb-formplugin"));
		initMap.put("er_expenseitemedit",ResManager.loadKDString("费用项目","DimMemberMappingPlugin_24" , "epm-eb-formplugin"));
		initMap.put("bos_org_biz",ResManager.loadKDString("组织业务职能","DimMemberMappingPlugin_25" , "epm-eb-formplugin"));
		initMap.put("bd_project",ResManager.loadKDString("项目","DimMemberMappingPlugin_26" , "epm-eb-formplugin"));
		return  initMap;

	}


	/**
	 * Seeds the registry with the presets only while no bos_org entry exists. They are saved in
	 * one transaction, and a failure marks rollback, logs the failure and rethrows as a business
	 * error.
	 */
	private void firstAddPreset() {

		boolean exists = QueryServiceHelper.exists("eb_registmappingbill",
				new QFilter[]{new QFilter("BASEDATAFIELD","=","bos_org")});
		if(!exists){
			Map<Object, Object> objectObjectMap = this.addInitMap();
			int i = 0;
			DynamicObject[] dynamicObjects = new DynamicObject[objectObjectMap.size()];

			for (Map.Entry<Object, Object> entry : objectObjectMap.entrySet()) {
				Object o =entry.getKey();
				DynamicObject dynamicObject =BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
				dynamicObject.set("basedatafield", o);
				dynamicObject.set("basename", entry.getValue());
				dynamicObjects[i] = dynamicObject;
				i = i + 1;
			}
			TXHandle tx = TX.required();
			try {
				SaveServiceHelper.save(dynamicObjects);
				writeLog(new MultiLangEnumBridge("保存","DimMemberMappingPlugin_27" , "epm-eb-formplugin"), new MultiLangEnumBridge("保存成功", "DimMemberMappingPlugin_28", "epm-eb-formplugin"));
			} catch (Exception e) {
				tx.markRollback();
				writeLog(new MultiLangEnumBridge("保存", "DimMemberMappingPlugin_27","epm-eb-formplugin"), new MultiLangEnumBridge("保存失败", "DimMemberMappingPlugin_29", "epm-eb-formplugin"));
				throw new KDBizException(e.getMessage());
			} finally {
				if (tx != null) {
					tx.close();
				}
			}

		}
	}

	@Override
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}

	/**
	 * Writes an operation log entry under this form's app and entity number.
	 */
	public void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
		OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), null, null, opName, opDescription, null);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String key = e.getKey();
		if (key.equals("model")) {
			BasedataEdit b = new BasedataEdit() {
				@Override
				protected FuzzySearch buildDefLookUpSetting(BasedataEntityType refBDType) {

					FuzzySearch setting = new FuzzySearch();
					//设置编码、名称及应用类型的模糊查询属性
					String number = refBDType.getNumberProperty();
					String name = refBDType.getNameProperty();
					String reportType = "reporttype";
					if (kd.bos.dataentity.utils.StringUtils.isNotBlank(number)) {
						ParameterHelper.addItem(setting, number,
								ResManager.loadKDString("编码","DimMemberMappingPlugin_30" , "epm-eb-formplugin"), 100f);
					}
					if (kd.bos.dataentity.utils.StringUtils.isNotBlank(name)) {
						ParameterHelper.addItem(setting, name,
								ResManager.loadKDString("名称","DimMemberMappingPlugin_31" , "epm-eb-formplugin"), 100f);
					}
					ParameterHelper.addItem(setting, reportType,
							ResManager.loadKDString("应用类型", "DimMemberMappingPlugin_32", "epm-eb-formplugin"), 100f);
					return setting;
				}
			};
			b.setFieldKey(key);
			b.setKey(key);
			b.setDisplayProp("name");
			b.setView(this.getView());
			b.setModel(this.getModel());
			b.addBeforeF7SelectListener(this);
			b.addBasedataFuzzySearchListener(this);
			e.setControl(b);
		}
	}

	/**
	 * 判断实体下是否是树形实体
	 * @param form 基础资料名
	 * @param filed 树形实体字段名
	 * @return 是否为树形实体
	 */
	public boolean isLevelData(String form,List<String> filed){
		if(StringUtils.isEmpty(form)){
			return  false;
		}
		DynamicObject dynamicObject =BusinessDataServiceHelper.newDynamicObject(form);
		IDataEntityProperty parent = dynamicObject.getDynamicObjectType().getProperties().get("parent");
		IDataEntityProperty parentid = dynamicObject.getDynamicObjectType().getProperties().get("parentid");
		if((parent==null||parent.getAlias().isEmpty()) && (parentid==null||parentid.getAlias().isEmpty())){
			return false;
		}else {
			if(parent!=null){
				filed.add("parent");
			}else if(parentid!=null){
				filed.add("parentid");
			}
			return  true;
		}

	}

	@Override
	public void handleData(BasedataFuzzySearchEvent searchEvent) {
		List<Object> queryData = searchEvent.getQueryData();
		if (queryData != null && queryData.size() > 0) {
			for (int i = 0; i < queryData.size(); i++) {
				List<String> list = (ArrayList<String>) queryData.get(i);
				String  reporttype =list.get(3);
				list.remove(3);
				if ("4".equals(reporttype)){
					list.add(ResManager.loadKDString("费用预算", "DimMemberMappingPlugin_33", "epm-eb-formplugin"));
				}else{
					list.add(ResManager.loadKDString("预算体系", "DimMemberMappingPlugin_34", "epm-eb-formplugin"));
				}
			}
		}
	}

	/**
	 * For BGMD models the business model field is shown and the model field is hidden; for other
	 * report types the business model field is hidden.
	 */
	private	void setDTAndATVisible(){
		DynamicObject model = ModelUtils.getModel(this.getModelId());
		String reportType = model.getString("reporttype");
		if(ApplicationTypeEnum.BGMD.getIndex().equals(reportType)){
			this.getView().setVisible(Boolean.TRUE, new String[] { BUSSMODEL });
			this.getView().setVisible(Boolean.FALSE, new String[] { "model" });
		}else {
			this.getView().setVisible(Boolean.FALSE, new String[] { BUSSMODEL });
		}
	}

	/**
	 * Reloads each row's member from base data and rewrites its number and name, for the main
	 * group always and for the assist group when assist is on. Single-type groups load by the
	 * header type, multi-type groups by each row's type. A number containing % keeps it, e.g. a
	 * current number "2001" gives "2001%". Rows with no entity or id 0, and members not found, add
	 * their stored number to the returned failures.
	 */
	private List<String> sysncBaseDataInfo(){
		//每组依次为：是否启用、是否单一基础资料类别、基础资料类别字段、多类别字段、成员id字段、编码字段、名称字段
		String[][] arrs = new String[][] {
			{ "1", getAssistDataValue(USEMOREBUSSDATA) ? "0" : "1", BIZBASEDATA, MOREBUSSDATA, ENTRY_BIZMEMBER, BIZNUMBER, SHOWBIZMEMBER },
			{ getAssistDataValue(USEASSISTDATA) ? "1" : "0", getAssistDataValue(USEMOREASSISTDATA) ? "0" : "1", BUSINESSBASEDATAEXT, ASSISTMOREBUSSDATA, ENTRY_BIZMEMBEREXT,
				BIZNUMBEREXT, SHOWBIZMEMBEREXT } };
		List<String> failedNumbers = new ArrayList<>();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int count = this.getModel().getEntryRowCount("entryentity");
		for (String[] arr : arrs) {
			if ("1".equals(arr[0])) {
				Map<String, Map<Long, DynamicObject> > baseDatas = new HashMap<>(entryEntity.size());
				if ("1".equals(arr[1])) {
					Object bizBaseData = this.getModel().getValue(arr[2]);
					if (bizBaseData == null) {
						throw new KDBizException(
								ResManager.loadKDString("请选择基础资料类别。", "DimMemberMappingPlugin_37", "epm-eb-formplugin"));
					}
					Set<Long> baseDataIds = entryEntity.stream().map(k -> k.getLong(arr[4])).collect(Collectors.toSet());
					DynamicObject[] baseDataMembers = BusinessDataServiceHelper
							.load(baseDataIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType((String) bizBaseData));
					Map<Long, DynamicObject> baseDataMapping = Arrays.stream(baseDataMembers)
							.collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
					baseDatas.put((String)bizBaseData, baseDataMapping);
				} else {
					// Each distinct row type is loaded once with the member ids of the rows using
					// it. Types lacking number or name properties are skipped, so their rows end
					// up in the failure list.
					entryEntity.stream().filter(k -> StringUtils.isNotEmpty(k.getString(arr[3])))
							.distinct().forEach(k -> {
								String entityNumber = k.getString(arr[3]);
								MainEntityType dataEntityType = EntityMetadataCache
										.getDataEntityType(entityNumber);
								if (dataEntityType.getProperty("number") == null
										|| dataEntityType.getProperty("name") == null) {
									return;
								} else {
									Set<Long> memberIds = entryEntity
											.stream().filter(l -> entityNumber.equals(l.getString(arr[3]))
													&& l.getLong(arr[4]) != 0)
                                            .map(l -> l.getLong(arr[4])).collect(Collectors.toSet());
									DynamicObject[] baseDataLists = BusinessDataServiceHelper.load(entityNumber,
											"id,number,name",
											new QFilter[] { new QFilter("id", "in", memberIds.toArray()) });
									Map<Long, DynamicObject> ids = Arrays.stream(baseDataLists)
											.collect(Collectors.toMap(n -> n.getLong("id"), v -> v));
									baseDatas.put(entityNumber, ids);
								}
							});
				}
				for (int i = 0; i < count; i++) {
					Long bizId = (Long) this.getModel().getValue(arr[4], i);
					String entityNumber ="1".equals(arr[1])? (String)this.getModel().getValue(arr[2]):(String)this.getModel().getValue(arr[3], i);
					if (StringUtils.isEmpty(entityNumber) || bizId == 0) {
						if(this.getModel().getValue(arr[5], i) != null && !"".equals(this.getModel().getValue(arr[5], i))) {
							failedNumbers.add((String)this.getModel().getValue(arr[5], i));
						}
						continue;
					}
					if (baseDatas.containsKey(entityNumber) && baseDatas.get(entityNumber) != null
							&& baseDatas.get(entityNumber).containsKey(bizId)
							&& baseDatas.get(entityNumber).get(bizId) != null) {
						if(this.getModel().getValue(arr[5], i) != null && ((String)this.getModel().getValue(arr[5], i)).
								contains("%")){
							if(baseDatas.get(entityNumber).get(bizId).getString("number") != null){
								this.getModel().setValue(arr[5],
										baseDatas.get(entityNumber).get(bizId).getString("number") + "%", i);
							}
						}else {
								this.getModel().setValue(arr[5],
										baseDatas.get(entityNumber).get(bizId).getString("number"), i);

						}
						this.getModel().setValue(arr[6],
								baseDatas.get(entityNumber).get(bizId).getString("name"), i);
					} else {
						if(this.getModel().getValue(arr[5], i) != null) {
							failedNumbers.add((String)this.getModel().getValue(arr[5], i));
						}
					}

				}
			}
		}
		return failedNumbers;
	}

	/**
	 * Returns 0 when no business model is chosen; initDimension reads 0 as nothing chosen.
	 */
	private Long getBussModelId(){
		Object bussmodel = this.getModel().getValue(BUSSMODEL);
		if(bussmodel!=null){
			return ((DynamicObject)bussmodel).getLong("id");
		}
		return 0L;
	}

	@Override
	public String getBizCtrlRangeKey() {
		return BUSSMODEL;
	}

	@Override
	public boolean triggerPropChange() {
		return true;
	}
}
