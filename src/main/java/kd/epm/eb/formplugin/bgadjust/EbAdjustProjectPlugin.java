/*
 * Maintains a user's saved ("favorited") adjustment schemes: named lists of dimension-member
 * combinations (organization, account, custom dimensions 1–50 and, for business budget models, a
 * metric). On creation the stored favorites for the model are loaded from one of two entities and
 * grouped by scheme name. The map is Base64-serialized into the page cache under "dataEntity", and
 * every handler deserializes it, changes it and writes it back. The left grid "entity" lists
 * scheme names; the page-cache key "leftKey" names the selected scheme, whose rows fill the right
 * grid "entryentity". Saving replaces all stored favorites for the model with the cached map;
 * confirming can also return the chosen rows to the parent view under "import".
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * @title: 调整方案公共插件
 * @description: 创建组织、科目等维度筛选方案 集合，应用于调整组件。
 */
public class EbAdjustProjectPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,CellClickListener,TreeNodeClickListener,RowClickEventListener{
	/**
	 * Written to only when deleting stored favorites fails, before that failure is rethrown.
	 */
	public static final Log log = LogFactory.getLog(EbAdjustProjectPlugin.class);
	/**
	 * Keys of the "previous match" and "next match" buttons. upAndDownMove compares against the
	 * literal string, not this constant.
	 */
	private static final String BTN_LSERACHBEF = "btn_lserachbef";
	private static final String BTN_LSEARCHAFT = "btn_lsearchaft";
	// 存储自定义维度的缓存
	private static final String customDimsInfoCache = "customDimsInfoCache";

	// 界面标识
	private static final String ENTITY = "entity";

	// 调整明细分录标识
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Toolbar button keys. click() acts on them only once the page cache holds "entityInfo" = "1".
	 */
	private static final String BNT_ADDROW = "bnt_addrow";
	private static final String BNT_DELROW = "bnt_delrow";
	private static final String BNT_SAVE = "bnt_save";
	private static final String BNT_EXPORT = "bnt_export";
	private static final String BNT_CONFORM = "bnt_conform";
	private static final String BNT_SEARCHAP = "bnt_searchap";
	/**
	 * Fields loaded from the favorites entities: all 50 custom-dimension slots plus model and
	 * adjust, the scheme name used to group records. The business-model branch appends
	 * ",adjmetric" to this list.
	 */
	private static final String selectFiled = "id,adjentity,adjaccount,adjcustomdim1,adjcustomdim2,adjcustomdim3,adjcustomdim4,adjcustomdim5,adjcustomdim6,adjcustomdim7,adjcustomdim8,adjcustomdim9,adjcustomdim10,adjcustomdim11,adjcustomdim12,adjcustomdim13,adjcustomdim14,"
			+ "adjcustomdim15,adjcustomdim16,adjcustomdim17,adjcustomdim18,adjcustomdim19,adjcustomdim20,adjcustomdim21,adjcustomdim22,adjcustomdim23,adjcustomdim24,adjcustomdim25,adjcustomdim26,adjcustomdim27,adjcustomdim28,adjcustomdim29,adjcustomdim30,adjcustomdim31,adjcustomdim32,adjcustomdim33,adjcustomdim34,"
			+ "adjcustomdim35,adjcustomdim36,adjcustomdim37,adjcustomdim38,adjcustomdim39,adjcustomdim40,adjcustomdim41,adjcustomdim42,adjcustomdim43,adjcustomdim44,adjcustomdim45,adjcustomdim46,adjcustomdim47,adjcustomdim48,adjcustomdim49,adjcustomdim50,model,adjust";

	/**
	 * Comma-joined names of the right-grid fields whose edits are mirrored into the cached map.
	 * propertyChanged checks a field name with String.contains against this whole string, not
	 * against a split list.
	 */
	private static final String property = "adjentity,adjaccount,adjcustomdim1,adjcustomdim2,adjcustomdim3,adjcustomdim4,adjcustomdim5,adjcustomdim6,adjcustomdim7,adjcustomdim8,adjcustomdim9,adjcustomdim10,adjcustomdim11,adjcustomdim12,adjcustomdim13,adjcustomdim14,"
			+ "adjcustomdim15,adjcustomdim16,adjcustomdim17,adjcustomdim18,adjcustomdim19,adjcustomdim20,adjcustomdim21,adjcustomdim22,adjcustomdim23,adjcustomdim24,adjcustomdim25,adjcustomdim26,adjcustomdim27,adjcustomdim28,adjcustomdim29,adjcustomdim30,adjcustomdim31,adjcustomdim32,adjcustomdim33,adjcustomdim34,"
			+ "adjcustomdim35,adjcustomdim36,adjcustomdim37,adjcustomdim38,adjcustomdim39,adjcustomdim40,adjcustomdim41,adjcustomdim42,adjcustomdim43,adjcustomdim44,adjcustomdim45,adjcustomdim46,adjcustomdim47,adjcustomdim48,adjcustomdim49,adjcustomdim50,adjmetric";

	// 自定义维度模型信息
	private DynamicInfoCollection customdimInfo = null;
	/**
	 * 业务预算管理模型
	 */
	private boolean isBgmOrBg = false;
	/**
	 * 业务模型
	 */
	private long bizmodelId = 0;

	/**
	 * Setup runs only when a model id was passed. Order matters: initParams sets the
	 * business-model flag, the two custom-dimension calls prepare the columns and cache, and only
	 * then is data loaded into the grids.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if(getModelId()!=0){
			initParams();
			getAdjcustomdim();
			buildCustomDimInfo();
			initializeData();
		}
	}


	/**
	 * isBgmOrBg and bizmodelId are not restored from the page cache, so most handlers call this
	 * again before reading them. When "isBgm" is absent or false, both keep their initial false
	 * and 0. When it is true, "bizmodelId" is cast directly to Long.
	 */
	public void initParams() {
		Boolean isBgmTemp = (Boolean) getView().getFormShowParameter().getCustomParam("isBgm");
		if(isBgmTemp!=null && isBgmTemp) {
			isBgmOrBg = true;
			bizmodelId = (Long) getView().getFormShowParameter().getCustomParam("bizmodelId");
		}
	}

	/**
	 * Builds the cached map, fills the left grid, then the right grid. When nothing is stored and
	 * "ag" is not "1", only a tip is shown and the grids stay empty. Rows passed in "agjustList"
	 * are added under the empty-string name, so conformRowEntitry refuses to save until that
	 * scheme is renamed.
	 */
	public void initializeData() {
		// 加载已经收藏的调整方案
		Map<String, DynamicObjectCollection> dataEntity = getUserSelectLow();
		if (dataEntity.size() == 0 && !opinionState()) {
			if (isBgmOrBg && !ModelUtil.isBGModel(getModelId())) {
				getView().showTipNotification(ResManager.loadKDString("当前业务模型暂无已收藏的方案。", "EbAdjustProjectPlugin_new_03", "epm-eb-formplugin", new Object[0]));
			} else {
				getView().showTipNotification(ResManager.loadKDString("当前体系暂无已收藏的方案。", "EbAdjustProjectPlugin_new_04", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}

		// 当调整方案组件基础数据未保存时调整明细缓存
		String agjustList = (String) this.getView().getFormShowParameter().getCustomParam("agjustList");
		if (StringUtils.isNotEmpty(agjustList)) {
			DynamicObjectCollection agjustLists = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(agjustList);
			dataEntity.put("", agjustLists);
		}
		IPageCache pageCache = getPageCache();
		pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));

		initLeftEntity();
		buildEntitryRow(dataEntity);
	}

	/**
	 * Selects the last left-grid row: its name becomes leftKey, and every other row is greyed and
	 * locked. Callers run this right after filling the left grid, which must then hold at least
	 * one row.
	 */
	private void setCacheLeftKey(){
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entity");
		String textfield = entity.get(entity.size() - 1).getString("textfield");
		getPageCache().put("leftKey", textfield);
		setEntryLock(textfield);
	}

	/**
	 * Keeps only the row named textfield editable. The index array is sized for every row except
	 * one, relying on scheme names being unique, which leftKeyChange enforces. Rows are locked
	 * only when there are two or more, because a single row is always the active one.
	 */
	private void setEntryLock(String textfield){
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entity");
		EntryGrid control = (EntryGrid) this.getControl("entity");
		int [] index;
		if(entity.size() == 1){
			index = new int[1];
		}else{
			index = new int[entity.size()-1];
		}
		int [] indexOne = new int[1];
		int count = 0;
		for(int i =0; i< entity.size(); i++){
			if(!entity.get(i).getString("textfield").equals(textfield)){
				index[count] = i;
				control.setRowBackcolor("#f2f2f2",index);
				count++;
			}else{
				indexOne[0] = i;
				control.setRowLock(false,indexOne);
			}
		}
		if(entity.size() > 1){
			control.setRowLock(true,index);
		}
		getView().updateView("entity");
	}

	/**
	 * Rebuilds the left grid with one row per cached scheme name, inside beginInit/endInit so the
	 * writes happen in init mode rather than as edits. It then moves leftKey to the last row
	 * through setCacheLeftKey. The empty-map message is skipped when "ag" is "1".
	 */
	public void initLeftEntity() {
		IDataModel dataModel = this.getModel();
		dataModel.deleteEntryData(ENTITY);
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		if (dataEntity.size() ==0 ) {
			if (!opinionState()) {
				if(isBgmOrBg && !ModelUtil.isBGModel(getModelId())) {
					getView().showTipNotification(ResManager.loadKDString("当前业务模型暂无已收藏的方案。", "EbAdjustProjectPlugin_new_03", "epm-eb-formplugin", new Object[0]));
				}else {
					getView().showTipNotification(ResManager.loadKDString("当前体系暂无已收藏的方案。", "EbAdjustProjectPlugin_new_04", "epm-eb-formplugin", new Object[0]));
				}
				return;
			}
		} else {
			dataModel.beginInit();
			for (Map.Entry<String, DynamicObjectCollection> entry : dataEntity.entrySet()) {
				int row = dataModel.createNewEntryRow(ENTITY);
				dataModel.setValue("textfield", entry.getKey(), row);
			}
			dataModel.endInit();
		}
		// 设置默认选中行
		getView().updateView(ENTITY);
		this.setCacheLeftKey();
	}

	/**
	 * True when the form was opened with custom parameter "ag" equal to "1". In that mode
	 * empty-state tips are suppressed and confirming saves without returning rows to the parent.
	 */
	public boolean opinionState() {
		Object isNew = this.getView().getFormShowParameter().getCustomParam("ag");
		if ("1".equals(isNew)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 选择方案中查询已收藏的调账方案
	 */
	public Map<String, DynamicObjectCollection> getUserSelectLow() {
		// 按模型（及业务模型）过滤已收藏的调整方案
		QFilter qfs = new QFilter("model", "=", getModelId());
		// Must run before the isBgmOrBg checks below; without it the business-model filter and
		// entity choice would use stale or default values.
		this.initParams();
		if(isBgmOrBg) {
			qfs.and(new QFilter("bizmodel", "=", bizmodelId));
		}
		DynamicObject[] dynamicObjects = null;
		if (isBgmOrBg) {
			// Business-model favorites are read from a separate entity that also carries the
			// metric field.
			dynamicObjects = BusinessDataServiceHelper.load("bgm_adjustproject_coll", selectFiled + ",adjmetric", qfs.toArray());
		} else {
			dynamicObjects = BusinessDataServiceHelper.load("eb_adjustproject_coll", selectFiled, qfs.toArray());
		}
		DynamicObjectCollection dynamicObjec = new DynamicObjectCollection();
		dynamicObjec.addAll(Arrays.asList(dynamicObjects));

		// Groups records by their adjust value. For example, records named A, B, A become {A:
		// [first, third], B: [second]}. Group order follows iteration of the HashSet below, not
		// load order.
		Map<String, DynamicObjectCollection> dataEntity = new LinkedHashMap<>();
		if (dynamicObjec.size() > 0) {
			// Collects distinct scheme names first; each name then triggers a full pass over the
			// records to pick out its rows.
			Set<String> dynamicSet = new HashSet<>(16);
			for (DynamicObject dynamicObject : dynamicObjec) {
				String adjust = dynamicObject.getString("adjust");
				dynamicSet.add(adjust);
			}
			for (String next : dynamicSet) {
				DynamicObjectCollection dynamicObjecs = new DynamicObjectCollection();
				for (DynamicObject dynamicObject : dynamicObjec) {
					if (next.equals(dynamicObject.getString("adjust"))) {
						dynamicObjecs.add(dynamicObject);
					}
				}
				dataEntity.put(next, dynamicObjecs);
			}

		}
		return dataEntity;
	}
	/**
	 * 通过dataEntity数据构建分录行
	 *
	 * @param dataEntity dataEntity
	 */
	public void buildEntitryRow(Map<String, DynamicObjectCollection> dataEntity) {
		// Clears the right grid and refills it from the scheme named by leftKey. If leftKey
		// matches no key, the grid is left empty and "entityInfo" is not set. Only when rows are
		// loaded is "entityInfo" set to "1", which unlocks the toolbar buttons in click().
		IPageCache pageCache = this.getPageCache();
		String leftKey = pageCache.get("leftKey");
		getModel().deleteEntryData(ENTRYENTITY);
		if (dataEntity.size() > 0) {
			DynamicObjectCollection dynamicObjects = dataEntity.get(leftKey);
			if (dynamicObjects != null) {
				this.getModel().beginInit();
				setEntryValue(dynamicObjects);
				this.getModel().endInit();
				pageCache.put("entityInfo","1");
			}
		}else {
			if(isBgmOrBg && !ModelUtil.isBGModel(getModelId())) {
				getView().showTipNotification(ResManager.loadKDString("当前业务模型暂无已收藏的方案。", "EbAdjustProjectPlugin_new_03", "epm-eb-formplugin", new Object[0]));
			}else {
				getView().showTipNotification(ResManager.loadKDString("当前体系暂无已收藏的方案。", "EbAdjustProjectPlugin_new_04", "epm-eb-formplugin", new Object[0]));
			}
		}
		getView().updateView(ENTRYENTITY);
	}
	/**
	 * Creates one right-grid row per stored record, copying organization, account, the metric in
	 * business mode, and as many custom-dimension slots as are configured. Callers wrap this in
	 * beginInit/endInit.
	 */
	private void setEntryValue(DynamicObjectCollection dynamicObjects){
		int infos = getAdjcustomdim();
		for (DynamicObject dynamicObject : dynamicObjects) {
			int row = getModel().createNewEntryRow(ENTRYENTITY);
			// 此处为单据体内的处理
			getModel().setValue("adjentity", dynamicObject.get("adjentity"), row);
			getModel().setValue("adjaccount", dynamicObject.get("adjaccount"), row);
			if (isBgmOrBg) {
				getModel().setValue("adjmetric", dynamicObject.get("adjmetric"), row);
			}
			// 设置自定义维度
			this.setAdjcustomdin(dynamicObject, row, infos);
		}
	}
	/**
	 * Copies slots 1..infos only. With infos = 3, only adjcustomdim1–3 are set and the other slots
	 * stay empty.
	 */
	private void setAdjcustomdin(DynamicObject dynamicObject, int rowEntity, int infos) {
		if (infos > 0) {
			for (int j = 1; j <= infos; j++) {
				getModel().setValue("adjcustomdim" + j, dynamicObject.get("adjcustomdim" + j), rowEntity);
			}
		}
	}

	/**
	 * Hides all 50 custom-dimension columns, then shows, renames and fills in defaults only for
	 * those listed in the "custom" parameter. The collection is then cached for getCurrentDimNum.
	 */
	public void buildCustomDimInfo() {
		IFormView formView = getView();
		formView.setVisible(Boolean.FALSE, new String[] { "adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12",
				"adjcustomdim13", "adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
				"adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35", "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39",
				"adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50" });
		String custom = (String) this.getView().getFormShowParameter().getCustomParam("custom");
		if (StringUtils.isNotEmpty(custom)) {
			customdimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(custom);
		}
		// Relies on customdimInfo having been set from the "custom" parameter, here or by
		// getAdjcustomdim; it is not given an empty default.
		if (!customdimInfo.isEmpty()) {
			// 为空的自定义维度设置默认成员
			IDataModel dataModel = this.getModel();
			int rowCounts = getModel().getEntryRowCount(ENTRYENTITY);
			EntryGrid grid = getControl(ENTRYENTITY);
			// 设置自定义维度的列名称
			for( DynamicInfoCollection.InfoObject info : customdimInfo.getValues()) {
				String controlkey = (String) info.getValueByPropName("controlkey");
				for (int i = 0; i < rowCounts; i++) {
					// Any row with no member in this column gets the dimension's defMemberId;
					// existing values are not overwritten.
					if(dataModel.getValue(controlkey, i)==null) {
						dataModel.setValue(controlkey, info.getValueByPropName("defMemberId"), i);
					}
				}
				String name = (String) info.getValueByPropName("name");
				grid.setColumnProperty(controlkey, "header", new LocaleString(name));
				formView.setVisible(Boolean.TRUE,new String[] { controlkey });
			}
			formView.updateView(ENTRYENTITY);
		}
		// 缓存自定义维度信息供后续使用
		getPageCache().put(customDimsInfoCache, SerializationUtils.serializeToBase64(customdimInfo));
	}

	/**
	 * 获取自定义维度个数
	 */
	public int getAdjcustomdim() {
		// Re-reads the "custom" parameter on every call and also refreshes the customdimInfo
		// field. The returned count decides how many adjcustomdimN slots the other methods read or
		// write.
		String custom = (String) this.getView().getFormShowParameter().getCustomParam("custom");
		if (StringUtils.isNotEmpty(custom)) {
			customdimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(custom);
		}
		return customdimInfo.getValues().size();
	}
	/**
	 * Wires the toolbar buttons, F7 pre-selection filtering for every dimension field, cell and
	 * row clicks on both grids, and the search box.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { BNT_ADDROW, BNT_DELROW, BNT_SAVE, BNT_EXPORT, BNT_CONFORM, BTN_LSERACHBEF, BTN_LSEARCHAFT });
		EntryGrid entry = (EntryGrid) getControl(ENTRYENTITY);
		EntryGrid entity = (EntryGrid) this.getControl("entity");
		// All 50 custom slots are registered; addF7SelectListeners skips keys whose control is not
		// found.
		addF7SelectListeners("adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12", "adjcustomdim13",
				"adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25", "adjcustomdim26",
				"adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35", "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39",
				"adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50", "adjaccount", "adjentity","adjmetric");
		// Both grids share the same listeners. entryRowClick and cellClick tell them apart by
		// entry key or field key.
		entry.addCellClickListener(this);
		entity.addCellClickListener(this);
		entry.addRowClickListener(this);
		entity.addRowClickListener(this);
		regeistSerachop();
	}

	/**
	 * The anonymous listener captures view, page cache and the left grid at registration time and
	 * hands them to searchEntry.
	 */
	private void regeistSerachop() {
		IFormView view = getView();
		IPageCache pageCache = getPageCache();
		EntryGrid entryGrid = (EntryGrid) this.getControl("entity");
		Search serach = (Search)this.getControl(BNT_SEARCHAP);
		serach.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				// An empty search clears "searchKey", so the previous/next buttons stop working
				// until a new search is entered.
				if(event.getText() == null || "".equals(event.getText())) {
					pageCache.remove("searchKey");
					getView().showTipNotification(ResManager.loadKDString("请输入方案名称后按回车键", "EbAdjustProjectPlugin_5", "epm-eb-formplugin", new Object[0]));
					return;
				}
				//搜索调整组件
				searchEntry(event, entryGrid, pageCache, view);
			}
		});
	}

	/**
	 * 左侧列表内搜索
	 * @param event
	 * @param entryGrid
	 * @param pageCache
	 * @param view
	 */
	private void searchEntry(SearchEnterEvent event, EntryGrid entryGrid, IPageCache pageCache, IFormView view) {
		// Counts hits; it ends at 0 or 1, because the loop stops at the first left-grid row whose
		// name contains the text.
		int ll =0;
		String entityInfo = getPageCache().get("entityInfo");
		// Searching runs only after a scheme's rows have been shown, the same gate click() uses.
		if("1".equals(entityInfo)){
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("entity");
			for (int i = 0;i < entryEntity.size();i++){
				String textfield = entryEntity.get(i).getString("textfield");
				// Plain substring match, case-sensitive. "Q1" finds "Plan Q1 2" but not "plan q1".
				if(textfield.contains(event.getText())){
					pageCache.put("searchKey", event.getText());
					updateEntity(entryGrid, pageCache, i, textfield);
					ll++;
					break;
				}
			}
		}

		if(ll == 0) {
			pageCache.remove("searchKey");
			view.showTipNotification(ResManager.loadKDString( "暂无相关数据", "EbAdjustProjectPlugin_6", "epm-eb-formplugin", new Object[0]));
		}

	}

	/**
	 * Makes row i the active scheme: selects it, stores its name as leftKey, locks the other rows
	 * and reloads the right grid from the cache.
	 */
	private void updateEntity(EntryGrid entryGrid, IPageCache pageCache, int i, String textfield) {
		this.initParams();
		// 更新左侧分录
		entryGrid.selectRows(i);
		pageCache.put("leftKey",textfield);

		this.setEntryLock(textfield);

		entityClickRow();
	}

	/**
	 * 校验全部明细是否为空
	 */
	private boolean checkEntry(DynamicObjectCollection collections) {
		// Returns true as soon as any row has any dimension value set. An empty collection, or one
		// whose rows are all blank, gives false.
		int infos = this.getAdjcustomdim();
		for (DynamicObject collection : collections) {
			// Organization or account alone is enough to count the row as filled.
			if (collection.get("adjentity") != null || collection.get("adjaccount") != null) {
				return true;
			} if(isBgmOrBg) {
				collection.get("adjmetric");
				if (collection.get("adjmetric") != null) {
					return true;
				}
			}
			// Custom slots are scanned only up to the configured count, so values in higher slots
			// are ignored.
			if (infos > 0) {
				for (int j = 1; j <= infos; j++) {
					if (collection.get("adjcustomdim" + j) != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 点击左侧分录方法
	 */
	private void entityClickRow() {
		// Reloads the right grid from the cached map for the current leftKey.
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		buildEntitryRow(dataEntity);
		// 刷新右侧分录
		getView().updateView(ENTRYENTITY);
	}

	/**-----------------基础辅助方法----------------------*/
	/**
	 * 添加F7弹窗监听
	 * @param f7Keys f7控件标识
	 */
	private void addF7SelectListeners(String... f7Keys) {
		// Keys whose control is not found (getControl returns null) are skipped, so unused custom
		// slots do not fail registration.
		BasedataEdit f7 = null;
		for (String f7Key : f7Keys) {
			f7 = (BasedataEdit) this.getControl(f7Key);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * Buttons are ignored until "entityInfo" is "1", that is until a scheme's rows have been
	 * loaded into the right grid.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		String entityInfo = this.getPageCache().get("entityInfo");
		initParams();
		// Previous and next search buttons share one handler that is told which way to move by the
		// key.
		if("1".equals(entityInfo)){
			switch (key) {
				// 添加行
				case BNT_ADDROW:
					this.addRowEntitry();
					break;
				// 删除行
				case BNT_DELROW:
					this.remoRowEntitry();
					break;
				// 保存
				case BNT_SAVE:
					this.saveRowEntitry();
					break;
				// 导出方案
				case BNT_EXPORT:
					this.exportEntitry();
					break;
				// 创建调整方案
				case BNT_CONFORM:
					this.conformRowEntitry();
					break;
				// 搜索上方、下方对比的方案
				case BTN_LSERACHBEF:
				case BTN_LSEARCHAFT:
					upAndDownMove(key);
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Moves the selection to the previous or next left-grid scheme whose name contains the last
	 * search text. Example: names [a1, b, a2, a3], search "a", current a2 (position 1 of [a1, a2,
	 * a3]). "Previous" selects a1 at grid row 0; "next" selects a3 at grid row 3.
	 */
	private void upAndDownMove(String key) {
		//未输入方案名，提示
		if(this.getPageCache().get("searchKey") == null){
			getView().showTipNotification(ResManager.loadKDString("请输入名称后按回车键", "EbAdjustProjectPlugin_7", "epm-eb-formplugin", new Object[0]));
			return;
		}

		String searchKey = this.getPageCache().get("searchKey");

		String leftKey = this.getPageCache().get("leftKey");

		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entity");

		// Matching names are kept in grid order, so positions in this list give the search order.
		List<String> contains = new LinkedList<>();

		for(DynamicObject dynamicObject:entryEntity){
			if(dynamicObject.getString("textfield").contains(searchKey)) {
				contains.add(dynamicObject.getString("textfield"));
			}
		}

		// Compared with the literal key, not BTN_LSERACHBEF; any other key moves forward.
		if("btn_lserachbef".equals(key)){
			for(int i = 0;i<contains.size();i++){
				if(contains.get(i).equals(leftKey)){
					// The current scheme is already the first match, so only a tip is shown.
					if(i==0){
						getView().showTipNotification(ResManager.loadKDString( "选中的是第一行内容。", "EbAdjustProjectPlugin_8", "epm-eb-formplugin", new Object[0]));
					}else{
						EntryGrid entryGrid = (EntryGrid) this.getControl("entity");
						// The neighbouring match's name is looked up again in the grid to get its
						// row index for updateEntity.
						int row = i-1;
						for(int j = 0;j<entryEntity.size();j++) {
							if (contains.get(row).equals(entryEntity.get(j).getString("textfield"))) {
								updateEntity(entryGrid, this.getPageCache(), j, contains.get(row));
							}
						}
					}
				}
			}
		}else{
			for(int i = 0;i<contains.size();i++){
				if(contains.get(i).equals(leftKey)){
					// The current scheme is already the last match, so there is nothing further to
					// move to.
					if(i==contains.size()-1){
						getView().showTipNotification(ResManager.loadKDString( "选中的是最后一行内容。", "EbAdjustProjectPlugin_9", "epm-eb-formplugin", new Object[0]));
					}else{
						EntryGrid entryGrid = (EntryGrid) this.getControl("entity");
						int row = i+1;
						for(int j = 0;j<entryEntity.size();j++) {
							if (contains.get(row).equals(entryEntity.get(j).getString("textfield"))) {
								updateEntity(entryGrid, this.getPageCache(), j, contains.get(row));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 导出方案
	 */
	private void exportEntitry() {
		// 初始化参数
		this.initParams();
		// Copies the current scheme's rows under the localized "请输入方案名称。" prompt text as a new
		// scheme name, then rebuilds both grids. setCacheLeftKey moves the selection to the last
		// left row. saveRowEntitry rejects that prompt text as a name, so the copy must be renamed
		// before it is saved on its own.
		IPageCache pageCache = this.getPageCache();
		// 导出
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		String textfield = pageCache.get("leftKey");
		if (dataEntity.get(textfield) != null) {
			DynamicObjectCollection dynamicObjects = dataEntity.get(textfield);
			// If a scheme with this prompt name already exists, put replaces its rows.
			String noSaveName = ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin", new Object[0]);
			dataEntity.put(noSaveName,dynamicObjects);
			pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
			// 刷新左侧内容
			this.initLeftEntity();
			// 刷新右侧内容
			this.buildEntitryRow(dataEntity);
		}
	}

	/**
	 * 确认框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes answer to the "deleteProject" prompt raised by cellClick does anything; other
		// answers and ids are ignored.
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// initParams runs before deleting so the business-model filter and entity choice are
		// current.
		if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
			this.initParams();
			if("deleteProject".equals(callBackId)) {
				this.deleteEntryEntity();
			}
		}
	}

	/**
	 * 删除调整方案
	 */
	private void deleteEntryEntity() {
		// Deletes the scheme on the first selected left row, both from the cached map and from
		// storage. The removal only happens if that name is a key in the cache.
		IPageCache pageCache = this.getPageCache();
		EntryGrid control = (EntryGrid)getControl("entity");
		int[] selectRows = control.getSelectRows();
		// No selected left row means nothing to delete.
		if(selectRows.length==0) {
			return;
		}
		int selectRow = selectRows[0];
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		DynamicObject entryRowEntity = getModel().getEntryRowEntity("entity", selectRow);
		String textfield = entryRowEntity.getString("textfield");
		// leftKey is cleared first so that initLeftEntity can pick a new current scheme.
		if (dataEntity.get(textfield) != null) {
			pageCache.remove("leftKey");
			dataEntity.remove(textfield);
			// 批量删除
			deleteData(textfield);
			pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
			// With schemes left, both grids are rebuilt and the last row becomes current.
			if(dataEntity.size()>0) {
				// 刷新左侧内容
				this.initLeftEntity();
				// 刷新右侧内容
				this.buildEntitryRow(dataEntity);
			}else {
				// With none left, both grids are cleared and "entityInfo" is removed, which
				// disables the toolbar buttons again.
				getModel().deleteEntryData(ENTITY);
				getModel().deleteEntryData(ENTRYENTITY);
				pageCache.remove("entityInfo");
			}
		}
	}

	/**
	 * Removes every stored favorite with this scheme name for the model, and the business model
	 * when isBgmOrBg is set. Which entity is used depends on AdjustUtil checks against the view,
	 * not on isBgmOrBg.
	 */
	private void deleteData(String textfield) {
		QFilter qFilter = new QFilter("model", "=",getModelId());
		qFilter.and("adjust", "=", textfield);
		if(isBgmOrBg) {
			qFilter.and(new QFilter("bizmodel", "=", bizmodelId));
		}
		try {
			// Same entity choice as saveEntityData, so deletes and inserts hit the same table.
			DeleteServiceHelper.delete(AdjustUtil.isBgm(getView(), 0L) || AdjustUtil.isBG(getView(), 0L) ? "bgm_adjustproject_coll" : "eb_adjustproject_coll",
					qFilter.toArray());
		} catch (Exception e) {
			log.error("eb_adjustproject_coll:delete" + qFilter.toString());
			// The filter is logged, then the failure is rethrown as a business exception with the
			// original message.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * 方案确定
	 */
	private void conformRowEntitry() {
		// No cached schemes means nothing to save or return; the form just closes.
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		if (dataEntity.size() == 0) {
			getView().close();
			return;
		}
		// Any scheme with an empty name, such as the "agjustList" rows stored under "", stops the
		// confirm before anything is written.
		for (Map.Entry<String, DynamicObjectCollection> entry : dataEntity.entrySet()) {
			if (StringUtils.isEmpty(entry.getKey())) {
				throw new KDBizException(ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin", new Object[0]));
			}
		}

		// 保存全部数据
		this.saveData();

		// When not opened with "ag" = "1", rows are handed to the parent after saving. These are
		// the selected right-grid rows, or all rows when none are selected.
		if (!opinionState()) {
			DynamicObjectCollection entryEntity = new DynamicObjectCollection();
			EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
			int[] selectRow = entryentity.getSelectRows();
			// With no selection the live right-grid collection for the current scheme is used as
			// is.
			if (selectRow.length < 1) {
				entryEntity = this.getModel().getEntryEntity("entryentity");
			} else {
				for (int i = 0; i < selectRow.length; i++) {
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow[i]);
					entryEntity.add(entryRowEntity);
				}
			}

			//检测维度成员视图权限
            String viewErrorInfo = checkDimMemberView(entryEntity);
            // View membership is checked first. Any error message aborts the return; the save
            // above has already committed in its own transaction.
            if(StringUtils.isNotEmpty(viewErrorInfo)){
                throw new KDBizException(viewErrorInfo);
            }

			//检测维度成员编辑权限
			String errorInfo = checkDimMemberPerm(entryEntity);
			// Members the user cannot write to also block returning the rows, with per-row
			// messages.
			if(StringUtils.isNotEmpty(errorInfo)){
				throw new KDBizException(errorInfo);
			}

			// The parent receives the rows under the key "import".
			Map<String, DynamicObjectCollection> DynamicObjectMap = new HashMap<>(16);
			DynamicObjectMap.put("import", entryEntity);
			getView().returnDataToParent(DynamicObjectMap);
		}
		this.getView().close();
	}

	/**
	 * Full replace: all stored favorites for the model, and business model when set, are deleted,
	 * then every row of every cached scheme is inserted, inside one new transaction.
	 */
	private void saveData() {
		QFilter qFilter = new QFilter("model", "=",getModelId());
		if(isBgmOrBg) {
			qFilter.and(new QFilter("bizmodel", "=", bizmodelId));
		}

		// 保存，将之前的明细删除，以现在的数据为准 真实删除
		try(TXHandle th = TX.requiresNew()) {
			// Any failure in delete or insert marks the transaction for rollback, so the old
			// favorites stay, and surfaces as a business exception.
			try {
				// Here the entity is chosen by isBgmOrBg, while saveEntityData picks its entity
				// through AdjustUtil.
				DeleteServiceHelper.delete(isBgmOrBg ? "bgm_adjustproject_coll" : "eb_adjustproject_coll", qFilter.toArray());
				List<DynamicObject> objectList = saveEntityData();
				// Schemes renamed or deleted in the grid are persisted only by this
				// delete-then-insert, not by separate updates.
				SaveServiceHelper.save(objectList.toArray(new DynamicObject[] {}));
				this.getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。", "EbAdjustProjectPlugin_19", "epm-eb-formplugin", new Object[0]));
			} catch (Exception e) {
				// 异常回滚
				th.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}

		// 写入交互日志
		String keyName = this.getPageCache().get("leftKey");
		// Reached only after a successful commit. The log entry is keyed by and names only the
		// current scheme, although all schemes were saved.
		MultiLangEnumBridge opName = new MultiLangEnumBridge("方案保存", "EbAdjustProjectPlugin_28", "epm-eb-formplugin");
		MultiLangEnumBridge opDescription = new MultiLangEnumBridge("调整/调剂方案%1$s已成功保存。", "EbAdjustProjectPlugin_29", "epm-eb-formplugin");
		this.writeLog(keyName, "save", opName, opDescription, new String[]{keyName});
	}

	/**
	 * 保存方案
	 */
	private void saveRowEntitry() {
		// Saves all schemes but first requires the current one to have a real name: neither empty
		// nor the placeholder text that exportEntitry uses.
		this.initParams();
		String textfield = this.getPageCache().get("leftKey");
		// The name is compared with the localized prompt string, so the placeholder is recognized
		// in the current language.
		if (ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin", new Object[0]).equals(textfield) || StringUtils.isEmpty(textfield)) {
			throw new KDBizException(ResManager.loadKDString("请输入方案名称。", "EbAdjustProjectPlugin_0", "epm-eb-formplugin", new Object[0]));
		}
		this.saveData();
	}

	/**
	 * 保存方案明细
	 */
	public List<DynamicObject> saveEntityData() {
		// Creates a new storage record per cached row, stamped with the model, the scheme name as
		// adjust, the current user id and, in business mode, the business model and metric.
		// Returns an empty list when the cache is empty.
		List<DynamicObject> addDynamic = new ArrayList<>(16);
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		if (dataEntity.size() > 0) {
			for (Map.Entry<String, DynamicObjectCollection> entry : dataEntity.entrySet()) {
				for (DynamicObject dynamicObject : entry.getValue()) {
					// 新建收藏数据
					DynamicObject dob = BusinessDataServiceHelper.newDynamicObject(!AdjustUtil.isBgm(getView(), 0L) && !AdjustUtil.isBG(getView(), 0L)? "eb_adjustproject_coll" : "bgm_adjustproject_coll");
					dob.set("adjentity", dynamicObject.get("adjentity"));
					dob.set("adjaccount", dynamicObject.get("adjaccount"));
					dob.set("model", getModelId());
					dob.set("adjust", entry.getKey());
					// The current request's user id is converted to long for the userid field.
					dob.set("userid", IDUtils.toLong(RequestContext.get().getUserId()));
					if(isBgmOrBg){
						dob.set("bizmodel", bizmodelId);
						dob.set("adjmetric", dynamicObject.get("adjmetric"));
					}
					// 自定义维度处理
					int infos = getAdjcustomdim();
					if (infos > 0) {
						for (int j = 1; j <= infos; j++) {
							dob.set("adjcustomdim" + j, dynamicObject.get("adjcustomdim" + j));
						}
					}
					addDynamic.add(dob);
				}
			}
		}
		return addDynamic;
	}

	/**
	 * 删除行
	 */
	private void remoRowEntitry() {
		// Deletes the selected right-grid rows of the current scheme. At least one row must remain
		// and must hold some dimension value. Deleting every row, or the only row, is refused.
		this.initParams();
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getPageCache();
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		int[] selectRow = entryentity.getSelectRows();
		if (selectRow.length < 1) {
			getView().showTipNotification(ResManager.loadKDString("请选中需要删除的行。","EbAdjustProjectPlugin_22", "epm-eb-formplugin", new Object[0]));
		} else {
			DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
			// Example: 3 rows with row 1 selected; 1 < 3, so the delete proceeds. With all 3
			// selected, or a single row, the tip is shown instead.
			if (entryEntity.size() > 1 && selectRow.length < entryEntity.size()) {
				DynamicObjectCollection collection = new DynamicObjectCollection();
				DynamicObjectCollection retained = new DynamicObjectCollection();
				List<Integer> index = new ArrayList<>(selectRow.length);
				for (int i : selectRow) {
					index.add(i);
				}
				for (DynamicObject dynamicObject : entryEntity) {
					// seq is 1-based and the selected indexes are 0-based: seq 2 is index 1.
					int seq = (int) dynamicObject.getInt("seq") - 1;
					if (index.contains(seq)) {
						collection.add(dynamicObject);
					} else {
						retained.add(dynamicObject);
					}
				}
				// The rows that would remain must not be all blank; otherwise nothing is deleted.
				if (checkEntry(retained)) {
					this.removeEnrty(model, pageCache, entryEntity, retained);
				} else {
					getView().showTipNotification(ResManager.loadKDString("至少有一行调整明细。","EbAdjustProjectPlugin_23", "epm-eb-formplugin", new Object[0]));
				}
			} else {
				getView().showTipNotification(ResManager.loadKDString("至少有一行调整明细。", "EbAdjustProjectPlugin_23", "epm-eb-formplugin", new Object[0]));
			}
		}
		getView().updateView(ENTRYENTITY);

	}
	/**
	 * Rebuilds the right grid from the retained rows and stores the grid's collection under
	 * leftKey in the cached map.
	 */
	private void removeEnrty(IDataModel model, IPageCache pageCache, DynamicObjectCollection entryEntity, DynamicObjectCollection collection) {
		// Clears the grid before the retained rows are written back in init mode.
		model.deleteEntryData(ENTRYENTITY);
		entryEntity.addAll(collection);
		this.getModel().beginInit();
		this.setEntryValue(entryEntity);
		this.getModel().endInit();


		// The map is re-read and re-serialized so that the deletion survives later handlers, which
		// all read from the cache.
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		String leftKey = pageCache.get("leftKey");
		dataEntity.put(leftKey, entryEntity);
		pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
	}
	/**
	 * 监听分录被点击的事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only left-grid row clicks are acted on; clicking a row switches the right grid to that
		// scheme's rows.
		this.initParams();
		IPageCache pageCache = this.getPageCache();
		EntryGrid source = (EntryGrid) evt.getSource();
		if(ENTITY.equals(source.getEntryKey())){
			// A click on the delete column also fires a row click. The flag set in cellClick
			// consumes that one event so the view does not switch schemes under the confirm
			// dialog.
			if(pageCache.get("cellClick")!=null) {
				pageCache.remove("cellClick");
				return ;
			}
			DynamicObject entity = getModel().getEntryRowEntity("entity", evt.getRow());
			String textfield = entity.getString("textfield");
			String leftKey = pageCache.get("leftKey");
			// Clicking the scheme that is already current does not reload its rows.
			if (StringUtils.equals(textfield, leftKey)) {
				return ;
			}
			// Unlike updateEntity, this does not re-lock the other left-grid rows.
			pageCache.put("leftKey", textfield);
			// 刷新右侧
			Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
			this.buildEntitryRow(dataEntity);
		}
	}
	/**
	 * 获取dataEntity
	 */
	private Map<String, DynamicObjectCollection> getDataEntity() {
		// Each call returns a freshly deserialized copy. Changes only persist if the caller
		// serializes the map back under "dataEntity", as every mutating caller here does.
		IPageCache pageCache = this.getPageCache();
		String data = pageCache.get("dataEntity");
		// With nothing cached, an empty map is returned instead of null.
		Map<String, DynamicObjectCollection> dataEntity = new HashMap<>(16);
		if (StringUtils.isNotEmpty(data)) {
			dataEntity = (Map<String, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(data);
		}
		return dataEntity;
	}
	/**
	 * 属性值修改事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Routes edits: a scheme-name change in the left grid goes to leftKeyChange; a dimension
		// change in the right grid goes to rightEntryChange.
		IPageCache pageCache = this.getPageCache();
		String name = e.getProperty().getName();
		String leftKey = pageCache.get("leftKey");
		this.initParams();
		Map<String, DynamicObjectCollection> dataEntity = getDataEntity();
		// Other fields, such as names not contained in the property string, are ignored.
		if ("textfield".equals(name)) {
			// 左侧修改事件
			this.leftKeyChange(e, pageCache, leftKey, dataEntity);
		} else if (property.contains(name)) {
			// 右侧修改事件
			this.rightEntryChange(pageCache, name, leftKey, dataEntity);
		}
	}
	private void rightEntryChange(IPageCache pageCache, String name, String leftKey, Map<String, DynamicObjectCollection> dataEntity) {
		// The "right_change" flag blocks the re-entrant call fired when this method itself clears
		// a field below.
		String propertyChange = pageCache.get("right_change");
		if("1".equals(propertyChange)){
			return ;
		}
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// Acts only when exactly one right-grid row is selected; otherwise the edit is not copied
		// into the cache.
		if (selectRows.length == 1) {
			// 右侧修改事件
			DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, selectRows[0]);
			DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
			// A duplicate is reported only when the edited row is fully filled and two rows of the
			// grid share the same member combination.
			if (isEntryRowFill(entryRowEntity) && isStringBuffList(entity)) {
				// The flag is set around entryRowEntity.set(name, null), so the event that this
				// reset may fire is ignored.
				pageCache.put("right_change", "1");
				getView().showTipNotification(ResManager.loadKDString("维度组合已存在。", "EbAdjustProjectPlugin_27", "epm-eb-formplugin", new Object[0]));
				entryRowEntity.set(name, null);
				pageCache.put("right_change", null);
			} else {
				// Non-duplicate edits, including incomplete rows, replace the whole scheme's row
				// list in the cache with the current grid.
				DynamicObjectCollection remove = entity;
				dataEntity.put(leftKey, remove);
				pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
			}
		}
	}

	private void leftKeyChange(PropertyChangedArgs e, IPageCache pageCache, String leftKey, Map<String, DynamicObjectCollection> dataEntity) {
		// The "property" flag blocks the re-entrant event fired when a name is reverted below.
		String propertyChange = pageCache.get("property");
		if("1".equals(propertyChange)){
			return ;
		}
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is used.
		String newValue = (String) changeSet[0].getNewValue();
		EntryGrid entryGrid = (EntryGrid) this.getControl("entity");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			return;
		}
		DynamicObject entity = getModel().getEntryRowEntity("entity", selectRows[0]);
		// Renaming to a name that already exists is undone by restoring the old name, keeping
		// names unique as setEntryLock assumes.
		if (dataEntity.get(newValue) != null) {
			pageCache.put("property", "1");
			getView().showTipNotification(ResManager.loadKDString("已存在相同方案名。", "EbAdjustProjectPlugin_25", "epm-eb-formplugin", new Object[0]));
			entity.set("textfield", leftKey);
			pageCache.put("property", null);
		} else {
			// A blank name is reverted silently, so every scheme keeps a non-empty key.
			if (StringUtils.isEmpty(newValue)) {
				pageCache.put("property", "1");
				entity.set("textfield", leftKey);
				pageCache.put("property", null);
			} else {
				// Rename: the rows move from the old key to the new one, and leftKey follows. In
				// the LinkedHashMap case the renamed scheme moves to the end of the map.
				DynamicObjectCollection remove = dataEntity.remove(leftKey);
				dataEntity.put(newValue, remove);
				pageCache.put("leftKey", newValue);
				pageCache.put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
			}
		}
	}

	/**
	 * 校验单据体内的数据，是否填充完整
	 */
	private boolean isEntryRowFill(DynamicObject entryRow) {
		// A null row counts as filled.
		if (entryRow != null) {
			DynamicObject adjentity = (DynamicObject) entryRow.get("adjentity");
			DynamicObject adjaccount = (DynamicObject) entryRow.get("adjaccount");
			// A row is complete only when organization, account, every configured custom slot and,
			// in business mode, the metric all hold members.
			if (adjentity == null || adjaccount == null) {
				return false;
			}
			int infos = getAdjcustomdim();
			if (infos > 0) {
				for (int i = 1; i <= infos; i++) {
					DynamicObject adjcustomdim = (DynamicObject) entryRow.get("adjcustomdim" + i);
					if (adjcustomdim == null) {
						return false;
					}
				}
			}
			// In business mode the metric decides the result; in other modes it is not checked.
			if(isBgmOrBg) {
				DynamicObject adjmetric = (DynamicObject) entryRow.get("adjmetric");
				return adjmetric != null;
			}
		}
		// Reached for non-business rows with all required members set, or for a null row.
		return true;
	}

	/**
	 * 添加一行
	 *
	 */
	private void addRowEntitry() {
		// The new blank row enters the cached map only after a later field edit runs
		// rightEntryChange.
		this.initParams();
		this.getModel().createNewEntryRow("entryentity");
	}

	/**
	 * F7过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg0) {
		// Narrows the member picker for every dimension field except "model" to leaf members with
		// level > 1 of the field's dimension. The model field is limited by the current app. Every
		// branch also gets AdjustUtil's write-permission filter.
		String propName = arg0.getProperty().getName();
		ListShowParameter showP = (ListShowParameter) arg0.getFormShowParameter();
		List<QFilter> qs = showP.getListFilterParameter().getQFilters();
		// The account and generic branches apply the same filters and tree settings.
		if ("adjaccount".equals(propName)) {
			initParams();
			qs.add(getDimQFilter(propName));
			qs.add(new QFilter("isleaf", "=", true));
			showP.setCustomParam("isOnlyLeaf", true);
			arg0.setFormShowParameter(showP);
			LeftTreeF7Parameter f7Parameter = new LeftTreeF7Parameter();
			f7Parameter.setKeepTree(true);
			f7Parameter.setOnlyLeaf(true);
			switchLeftTreeF7(arg0, 0L, f7Parameter);
		} else if (!"model".equals(propName)) {
			initParams();
			qs.add(getDimQFilter(propName));
			qs.add(new QFilter("isleaf", "=", true));
			showP.setCustomParam("isOnlyLeaf", true);
			arg0.setFormShowParameter(showP);
			LeftTreeF7Parameter f7Parameter = new LeftTreeF7Parameter();
			f7Parameter.setKeepTree(true);
			f7Parameter.setOnlyLeaf(true);
			switchLeftTreeF7(arg0, 0L, f7Parameter);
		} else {
			// Re-reads the same filter list and adds only the app model filter.
			qs = showP.getListFilterParameter().getQFilters();
			qs.add(ModelUtil.getModelQfilterByApp(this.getView()));
		}

		// Runs for every field, including "model", with the dimension number resolved from the
		// field key.
		AdjustUtil.setWriteDimMemFilter(qs, getModelId(), bizmodelId, getCurrentDimNumber(propName));


	}

	/**
	 * Resolves a field key to its dimension number through getCurrentDimNum.
	 */
	@Override
	public String getCurrentDimNumber(String controlKey) {
		return getCurrentDimNum(controlKey);
	}

	/**
	 * 获取维度默认的过滤条件
	 */
	private QFilter getDimQFilter(String ctrlKey) {
		// Base filter: current model, level greater than 1, leaf members only. Dimension-specific
		// conditions are added on top.
		QFilter qf = null;
		long modelId = getModelId();
		qf = new QFilter("model", "=", modelId);
		qf.and("level", ">", 1);
		qf.and(new QFilter("isleaf", "=", Boolean.TRUE));
		String dimNum = getCurrentDimNum(ctrlKey);
		// Custom slots are further limited to the dimension configured for that column.
		if (ctrlKey.contains("custom")) {
			qf.and(new QFilter("dimension.number", "=", dimNum));
		} else if ("adjentity".equals(ctrlKey)) {
			qf.and(new QFilter("number", "!=", "RatePreset"));
		} else if ("version".equals(ctrlKey)) {
			qf.and("isactual", "!=", 1);
		} else if ("year".equals(ctrlKey)) {
			qf.and("longnumber", "like", "Year!AllYear!%");
		}
		return qf;
	}

	/**
	 * 获取当前维度
	 */
	private String getCurrentDimNum(String ctrlKey) {
		// Returns null when nothing matches.
		String dimNum = null;
		if (ctrlKey.contains("custom")) {
			// 获取自定义维度
			String customDimStr = this.getPageCache().get(customDimsInfoCache);
			// Custom keys are looked up by controlkey in the cached collection from
			// buildCustomDimInfo, so that method must already have run.
			DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
			dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
		} else {
			// A system field maps to the enum constant whose lowercased number appears in the key.
			// If several constants match, the last one in enum order wins.
			SysDimensionEnum[] dimensionEnums = SysDimensionEnum.values();
			for (SysDimensionEnum dimensionEnum : dimensionEnums) {
				if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
					dimNum = dimensionEnum.getNumber();
				}
			}
		}
		return dimNum;
	}

	/**
	 * Reads "model" from the show parameters on each call; afterCreateNewData treats 0 as no
	 * model.
	 */
	@Override
	public Long getModelId() {
		Object model = this.getView().getFormShowParameter().getCustomParam("model");
		return Convert.toLong(model);
	}

	/**
	 * 单击单元格
	 * @param e
	 */
	public void cellClick(CellClickEvent e){
		// A click on "operationcolumnap" asks for confirmation before deleting a scheme; other
		// columns are ignored.
		this.initParams();
		String entryKey = e.getFieldKey();
		switch (entryKey) {
			// Sets the "cellClick" flag before the confirm so that entryRowClick skips the row
			// click caused by the same gesture.
			case "operationcolumnap":
				this.getPageCache().put("cellClick","1");
				getView().showConfirm(ResManager.loadKDString("是否删除当前方案?", "EbAdjustProjectPlugin_26", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("deleteProject", this));
				break;
			default:
				break;
		}
	}

	/**
	 * Double-clicking keeps only the single selected left-grid row editable. It does not change
	 * leftKey or reload the right grid.
	 */
	public void cellDoubleClick(CellClickEvent e) {
		EntryGrid source = (EntryGrid) e.getSource();
		int[] selectRows = source.getSelectRows();
		// Nothing happens unless exactly one row is selected.
		if(selectRows.length ==1){
			DynamicObject rowEntity = getModel().getEntryRowEntity("entity", selectRows[0]);
			setEntryLock(rowEntity.getString("textfield"));
		}

	}

	/**
	 * 根据text重复性筛选重复数据
	 */
	private boolean isStringBuffList(DynamicObjectCollection event) {
		// True when two rows share the same member combination. Each row's key is built by joining
		// member ids with no separator. Example: two rows with organization id 10 and account id
		// 20 both give "1020", so the set has 1 entry for 2 rows and the result is true.
		Set<String> buffList = new HashSet<>();
		for (DynamicObject dynamicObject : event) {
			StringBuilder stringBuilder = new StringBuilder();
			// A missing member contributes "null" to the key.
			String adjentity = dynamicObject.getString("adjentity.id");
			String adjaccount = dynamicObject.getString("adjaccount.id");
			stringBuilder.append(adjentity).append(adjaccount);
			int infos = getAdjcustomdim();
			if(infos>0){
				for(int i=1;i<=infos;i++){
					stringBuilder.append(dynamicObject.getString("adjcustomdim" + i + ".id"));
				}
			}
			if(isBgmOrBg) {
				stringBuilder.append(dynamicObject.getString("adjmetric.id"));
			}
			buffList.add(stringBuilder.toString());
		}
		// Duplicates shrink the set, so the sizes differ.
		return event.size() != buffList.size();
	}

	/**
	 * 检测维度成员是否具备写入权限
	 */
	private String checkDimMemberPerm(DynamicObjectCollection entryEntity) {
        // Builds one message per row that has members without write permission, in the form
        // "第n行：…" with n 1-based. Rows are joined by ";"; an empty string means all rows pass.
        List<String> errorInfoList = new ArrayList<>(16);
        int rowNum = 0;
        //获取编辑视图Id
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // View ids per dimension for the business model. They are used for organization and custom
        // dimensions; account and metric are checked with view 0.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizmodelId);

		for (DynamicObject dynamicObject : entryEntity) {
            rowNum++;
            StringBuilder errorInfo = new StringBuilder();
			//组织
			if(dynamicObject.get("adjentity") != null){
				// Each permission call returns the members writable under the given view.
				Long entityMemId = dynamicObject.getLong("adjentity.id");
                Long entityViewId = dimViewMap.get(SysDimensionEnum.Entity.getNumber());
                // A null set skips the check for that dimension.
                Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), this.bizmodelId, entityViewId, DimMembPermType.WRITE, true);
				// The reason is added only when the member is missing from a non-null permission
				// set.
				if(writePermMembIds !=null && !writePermMembIds.contains(entityMemId)){
                    errorInfo.append(ResManager.loadKDString("组织成员没有写入权限", "EbAdjustProjectPlugin_1", "epm-eb-formplugin", new Object[0])).append(",");
				}
			}
			//科目
			if(dynamicObject.get("adjaccount") != null){
				Long accountMemId = dynamicObject.getLong("adjaccount.id");
                // Account permissions are looked up with view 0, not a view from dimViewMap.
                Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Account.getNumber(), getModelId(), bizmodelId, 0L, DimMembPermType.WRITE, true);
				if(writePermMembIds!=null && !writePermMembIds.contains(accountMemId)){
                    errorInfo.append(ResManager.loadKDString("科目成员没有写入权限", "EbAdjustProjectPlugin_2", "epm-eb-formplugin", new Object[0])).append(",");
				}
			}
			if(isBgmOrBg) {
				//度量
				if(dynamicObject.get("adjmetric") != null){
					Long metricMemId = dynamicObject.getLong("adjmetric.id");
					// The metric is checked only in business mode, like the other metric handling.
					Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Metric.getNumber(), getModelId(), bizmodelId, 0L, DimMembPermType.WRITE, true);
					if(writePermMembIds!=null && !writePermMembIds.contains(metricMemId)){
                        errorInfo.append(ResManager.loadKDString("度量成员没有写入权限", "EbAdjustProjectPlugin_3", "epm-eb-formplugin", new Object[0])).append(",");
					}
				}
			}
			//自定义维度
			for (DynamicInfoCollection.InfoObject info : customdimInfo.getValues()) {
				// Each configured custom column is checked against its own dimension's view; empty
				// cells are skipped.
				String controlKey = (String) info.getValueByPropName("controlkey");
				if (dynamicObject.get(controlKey) != null) {
					Long dimMemberId = dynamicObject.getLong(controlKey + ".id");
					String dimKeyName = getCurrentDimNumber(controlKey);
                    Long dimViewId = dimViewMap.get(dimKeyName);
                    Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimKeyName, getModelId(), bizmodelId, dimViewId, DimMembPermType.WRITE, true);
					if (writePermMembIds !=null && !writePermMembIds.contains(dimMemberId)) {
						String name = (String) info.getValueByPropName("name");
                        errorInfo.append(name).append(ResManager.loadKDString("成员没有写入权限", "EbAdjustProjectPlugin_4", "epm-eb-formplugin", new Object[0])).append(",");
					}
				}
			}

            // Only the last trailing comma is removed, so reasons stay comma-separated.
            if (StringUtils.isNotEmpty(errorInfo.toString())) {
                errorInfo.deleteCharAt(errorInfo.lastIndexOf(","));
                String rowError = ResManager.loadResFormat("第%1行：%2", "EbAdjustProjectPlugin_new_02", "epm-eb-formplugin", new Object[]{rowNum, errorInfo});
                errorInfoList.add(rowError);
            }

		}
        // Rows are joined with ";"; no failures gives "".
        return String.join(";", errorInfoList);
	}



    /**
     * 检测维度成员是否在当前默认视图中
     */
    private String checkDimMemberView(DynamicObjectCollection entryEntity) {
        // Lists, per row, the organization and custom-dimension members that are missing from the
        // view currently set for the business model. Each row message ends with a newline and rows
        // are joined without a separator. Account and metric are not checked here.
        List<String> errorInfoList = new ArrayList<>(16);
        //获取编辑视图Id
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        int rowNum = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            rowNum++;
            //校验默认视图的维度成员
            Set<String> dimMemberNames = new HashSet<>(16);
            if (dynamicObject.get("adjentity") != null) {
                Long orgId = dynamicObject.getLong("adjentity.id");
                // The view is resolved per row and per dimension from the model cache.
                Long orgViewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizmodelId, SysDimensionEnum.Entity.getNumber());
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
                if(member == null){
                    dimMemberNames.add(dynamicObject.getString("adjentity.name"));
                }
            }
            // Same column list as buildCustomDimInfo, so only configured custom columns are
            // checked.
            for (DynamicInfoCollection.InfoObject info : customdimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                if (dynamicObject.get(controlKey) != null) {
                    Long dimMemberId = dynamicObject.getLong(controlKey + ".id");
                    String dimNumber = getCurrentDimNumber(controlKey);
                    Long dimViewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizmodelId, dimNumber);
                    Member member = modelCacheHelper.getMember(dimNumber, dimViewId, dimMemberId);
                    // A member not found in that view is reported by its display name.
                    if(member == null)
                        dimMemberNames.add(dynamicObject.getString(controlKey + ".name"));
                }
            }
            // Names are collected in a set, so a repeated name appears once.
            if(!dimMemberNames.isEmpty()){
                String errorInfo = String.join(";", dimMemberNames);
                String rowError = ResManager.loadResFormat("第%1行：维度成员“%2”不是当前默认视图的成员。", "EbAdjustProjectPlugin_new_05", "epm-eb-formplugin", new Object[]{rowNum, errorInfo}) + "\n";
                errorInfoList.add(rowError);
            }
        }
        // An empty result lets conformRowEntitry continue to the permission check.
        return String.join("", errorInfoList);
    }
}
