/*
 * Drives the editing page of a dynamic analysis template. The template model is loaded lazily from
 * the page cache or the show parameters, and from it the page builds the spreadsheet and the
 * page-view panel. It opens child forms for partitions, base info, metric style, mobile display
 * and formulas, and their close callbacks write results back into the model and the page cache.
 * Saving is a chain of steps: the toolbar save checks the mobile settings against the members the
 * template references, then asks the spread container for row heights and then column widths, each
 * callback storing them in the model's style info. The chain ends in saveTemplateModel, which
 * validates the template and persists its record, related data and settings. The page cache holds
 * the serialized model, the base info, snapshots of dims and members, and dirty flags, while the
 * template is locked on open and save and unlocked on close.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 动态分析表管理类
 */
public class DynamicTemplateProcess extends AbstractReportPlugin implements ITemplateModelSupport,BgmdMainSubController{

	/**
	 * Toolbar whose item clicks registerListener routes to itemClick.
	 */
	private static final String TOOLBARAP = "toolbarap";
	
    /**
     * The partition and mobile setting form ids also serve as page-id suffixes in
     * hasMutexPageOpen, and the metric cell style form id doubles as the close-callback action id
     * that closedCallBack checks.
     */
    private static final String EB_PARTITIONSETTING = "eb_partitionsetting";//分区设置
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";//移动端设置
    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";//指标单元格设置
    private static final String CLOSE_CALLBACK_PARTITIONSETTING = "close_calback_partitionsetting";
    
    /**
     * Used both as a page-cache key and as a show-parameter key; getModelId reads the cache first
     * and writes into it whatever id it finds elsewhere.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    
    private static final String FORM_TEMPLATE_ENTITY = "eb_templateentity";

    /**
     * Name of the template record field and of the page-cache entry holding the variable flag
     * computed from the referenced members; it is also forwarded to the partition form.
     */
    private static final String VARBASEVALUE = "varbaseforeb";
    
    /**
     * Page-cache dirty flag: set when partitions or base info come back from their forms and
     * cleared after a successful save; while it is present, beforeClosed asks before closing.
     */
    private static final String ISDATACHANGED = "isdatachanged";
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB="templatebaseinfoclosecallback_eb";
	//模板模型数据
	private ITemplateModel templateModel = null;

	/**
	 * Key of the spread control this page drives; setSpreadKey can change it.
	 */
	private String spreadKey = "template_spread";


	/**
	 * Page-cache flag set to "true" once partitions have come back; it is passed to the base info
	 * form.
	 */
	private static final String ISSETAREA = "issetarea";
	/**
	 * Page-cache key for byte-serialized dimension properties keyed by dimension number, kept
	 * across display toggles to avoid repeated queries.
	 */
	private static final String ALLPROPERTYCACHEKEY = "AllPropertyCacheKey";
	/**
	 * Show-parameter key under which the metric style form receives the default member display
	 * type.
	 */
	private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";

    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//先更新模板属性，再创建表
		updateDimProperty();
		// Dimension properties are updated before the base class builds the sheet, so the sheet is
		// built from the updated model.
		super.afterCreateNewData(e);
        // Locks the template, then records dims and members as opened; checkMember compares later
        // states against these snapshots to decide whether to warn about mobile settings.
        lockReport();
		//行列维度快照
		getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
		//行列数据快照
		getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
		// Restores the saved dimension property selection into the page cache before any display
		// toggle reads it.
		initDimPropertyData();
		//如果是新下财务报表的时候，需要隐藏出具报表按钮
		getView().setVisible(!isNewEbForm(),"btn_rptsection");
	}
	
	protected void rebuildPageView() {
		rebuildPageView(getTemplateModel());
	}
	
	protected void rebuildSpreadReportView() {
		rebuildSpreadView(getTemplateModel());
	}
	
	/**
	 * Left empty: this page adds no lock controllers of its own.
	 */
	protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
		
	}
	
	/**
	 * Lock context built from the current spread manager and the lazily loaded model.
	 */
	protected SpreadLockContext getSpreadContext() {
		return new SpreadLockContext(getSpreadManager(), getTemplateModel());
	}
	
	protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
		//添加自定义单元格样式控制器(度量)
		spreadStyleControls.add(new SheetMetricDimStyleController());
		//添加自定义单元格样式控制器(行列宽高)
		spreadStyleControls.add(new SheetRowColWidthController());
		//添加自定义单元格样式控制器(列维文字居中)
		spreadStyleControls.add(new ColDimCenterController());
	}

	@Override
	protected void beforeSetSpreadJson() {
		super.beforeSetSpreadJson();
	}

	/**
	 * Trims the stored unit; a null base info or unit makes this throw.
	 */
	protected String getDataUnit() {
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}
	
	/**
	 * Dispatches on the toolbar item key; any key not matched above falls through to
	 * changebtnUnit, which ignores all but the unit buttons.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		
		//分区设置
		if("btn_partitionsetting".equals(evt.getItemKey())) {
			// Opens nothing while either the partition or the mobile settings page is already open
			// as a child of this page.
			if (hasMutexPageOpen(EB_PARTITIONSETTING)) {
				return;
			}
			showPartitionSettingForm();
		}
		//保存
		else if ("btn_save".equals(evt.getItemKey())){
			// The save branch is asynchronous: actionSave only starts the chain of container
			// callbacks that ends in saveTemplateModel, so these checks run before any size is
			// read.
			canDoOperation("btn_save");
			//检验维度属性是否已删除
			checkPropertyExist();
			// updateSubSign receives the save control type, the template number and a one-element
			// set with the template id.
			Set<Long> save=new HashSet<>(2);
			save.add(getTemplateModel().getTemplateBaseInfo().getId());
			updateSubSign("btn_save",getTemplateModel().getTemplateBaseInfo().getNumber(),save);
			actionSave();
		}
		//显示编码开关
		else if ("btn_shownumber".equals(evt.getItemKey())) {
			getF7PropertyMap();
			Map<String, List<PropertyObj>> allPropertysMap = getPropertysMap();
			// Each display toggle re-renders only the header cells of the sheet, with the chosen
			// display type and the selected dimension properties.
			buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(),allPropertysMap);
        }
		//关闭编码开关
		else if("btn_closenumber".equals(evt.getItemKey())) {
            Map<String, List<PropertyObj>> allPropertysMap = getPropertysMap();
			buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(),allPropertysMap);
        }
        //只显示编码
        else if("btn_showonlynumber".equals(evt.getItemKey())) {
            Map<String, List<PropertyObj>> allPropertysMap = getPropertysMap();
            buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(),allPropertysMap);
        }
		//显示简称
		else if ("btn_showsimname".equals(evt.getItemKey())){
			Map<String, List<PropertyObj>> allPropertysMap = getPropertysMap();
			buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(),allPropertysMap);
		}
		//简称加编码
		else if ("btn_showsimnamenum".equals(evt.getItemKey())){
			Map<String, List<PropertyObj>> allPropertysMap = getPropertysMap();
			buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(),allPropertysMap);
		}
		// 进入显示设置面板
		else if ("btn_displaysetting".equals(evt.getItemKey())) {
			// The display settings button and the metric cell style button open the same form.
			showMetricStyleForm();
		}
		//指标单元格样式设置
		else if ("btn_metriccellstyle".equals(evt.getItemKey())) {
			showMetricStyleForm();
		}
		//刷新
		else if ("refresh".equals(evt.getItemKey())) {
			//刷新模板模型数据
			refreshTemplateModel();
			//刷新维度属性数据
			updateDimProperty();
			//重构模板模型
            refreshSpread();
		}
		//基本信息
		else if ("btn_baseinfo".equals(evt.getItemKey())) {
			showBaseInfoForm();
		}
		//维度编制情况描述
		else if ("btn_weavedesc".equals(evt.getItemKey())){
			openWeaveDescPage();
		}
		//公式
		else  if ("btn_formula".equals(evt.getItemKey())) {
			TemplateFormulaUtil.getInstance().showFormulaPage(this, getSpreadSelector(), getTemplateModel(),false);
		}
		//出具报表
		else if ("btn_rptsection".equals(evt.getItemKey())){
			AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(getTemplateModel(),getView());
		}
		//移动端设置
		else if ("btn_mobrptsetting".equals(evt.getItemKey())){
			if (hasMutexPageOpen(EB_MOBREPORTSETTING)) {
				return;
			}
			onClickMobReportSetting();
		} else {
			// Every other key reaches here; only the unit buttons change anything.
			changebtnUnit(evt.getItemKey());
		}
	}

	/**
	 * 校验保存维度属性是否已删除
	 *
	 */
	private void checkPropertyExist(){
		// Nothing to check when no property selection is cached; otherwise the helper validates
		// each cached item against the model.
		String f7SelectedStr = getPageCache().get("CacheDimPropertySelected");

		if (StringUtils.isEmpty(f7SelectedStr)) {
			return;
		}
		List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
		DimPropertyHelper.checkPropertyIsExist(getModelId(),f7items);
	}
	/**
	 * 移动端配置
	 */
	private void onClickMobReportSetting(){
		// The child page id is this page id plus the form id, which hasMutexPageOpen uses to
		// detect an open mobile settings page.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(EB_MOBREPORTSETTING);
		formShowParameter.setPageId(getView().getPageId()+EB_MOBREPORTSETTING);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setCustomParam("template_id", getTemplateModel().getTemplateBaseInfo().getId()+"");
		formShowParameter.setCustomParam(KEY_MODEL_ID, getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
		formShowParameter.setCustomParam("KEY_BUSMODEL_ID", getTemplateModel().getTemplateBaseInfo().getBizModel());
		formShowParameter.setCustomParam("DATASETID", getTemplateModel().getTemplateBaseInfo().getDatasetID());
		// The model cached on this page, which includes unsaved edits, is preferred over the one
		// the page was opened with; with neither, a tip is shown and no form opens.
		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else {
			if(getView().getFormShowParameter().getCustomParam("TemplateModel")==null){
				getView().showTipNotification(ResManager.loadKDString("请设置预算模板。","MobReportSettingPlugin_16", "epm-eb-formplugin"));
				return;
			}
			formShowParameter.setCustomParam("TemplateModel",getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		getView().showForm(formShowParameter);
	}

	/**
	 * 扫描选择范围内的单元数据，封装成SheetData
	 * @param selector 选择范围
	 * @return SheetData
	 */
	private ISheet getSheetCellDimMems(SpreadSelector selector){
		// Builds a sheet indexed from the selection's top-left cell, so selecting C4:D5 fills
		// cells (0,0) through (1,1) of the result.
		ISheet sheet = new ESheet();
		//先找出模型维度的顺序
		String[] orderedDimNumbers = getTemplateModel().getRowcolDims().toArray(new String[0]);
		for(int row = selector.getStartRow(), rowIndex = 0; row<=selector.getEndRow(); row++, rowIndex++) {
			for(int col = selector.getStartCol(), colIndex=0; col<=selector.getEndCol(); col++, colIndex++) {
				//check单元格维度成员
				Map<String, CellDimMember> rowDimMems = getSpreadManager().getRowpartitionDimMemsByRow(row);
				Map<String, CellDimMember> colDimMems = getSpreadManager().getColpartitionDimMemsByCol(col);
				if(rowDimMems==null || rowDimMems.size()==0 || colDimMems==null || colDimMems.size()==0)
					continue;
				HashMap<String, String> memNumbers = new HashMap<>(16);
				// Property cells are skipped so memNumbers holds only real members, one per
				// dimension; a column member overwrites a row member of the same dimension since
				// it is put last.
				rowDimMems.forEach((k,v)->{if(!v.isProperty()){memNumbers.put(k, v.getDimMemberNumber()); }});
				colDimMems.forEach((k,v)->{if(!v.isProperty()){memNumbers.put(k, v.getDimMemberNumber()); }});
				ECell eCell  = sheet.getECell(rowIndex, colIndex);
				eCell.setUserObject("memNumbers", memNumbers);
				eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));
			}
		}
		return sheet;
	}
	
	//展示基本信息的form单据
	private void showBaseInfoForm() {
		// Base info travels as a byte-serialized string; the form's return value is stored back
		// verbatim under bgtemplate_info by closedCallBack.
		ITemplateModel templateModel = getTemplateModel();
		CloseCallBack closeCallBack = new CloseCallBack(this, TEMPLATEBASEINFOCLOSECALLBACK_EB);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(FORM_TEMPLATE_ENTITY);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		formShowParameter.setCustomParam(ISSETAREA, getPageCache().get(ISSETAREA));
		formShowParameter.setCaption(ResManager.loadKDString("预算模板", "DynamicTemplateProcess_0", "epm-eb-formplugin", new Object[0]));
		getView().showForm(formShowParameter);

	}
	
	/**
	 * A true result from checkMember means a blocking tip was shown, so the size-reading chain
	 * that leads to saveTemplateModel is not started; the snapshots are refreshed in either case.
	 */
	private void actionSave() {
		if (!checkMember()){
			getUserDefinedRowColSize();
		}
		getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
		getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
	}

	@SuppressWarnings("unchecked")
	private Boolean checkMember(){
		Boolean isPageChanged = false;
		//行列数据快照
		Map<String, Collection<String>> collectionMap = dealWithMember();
		Map<String, Collection<String>> cachedCollectionMap = (Map<String, Collection<String>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("members"));
		//行列维度是否发生变化
		List<String> rowcolDims = getTemplateModel().getRowcolDims();
		List<String> cachedrowcolDims = (List<String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("rowcoldims"));
		// Dims count as changed when the sizes differ or a current dim is missing from the
		// snapshot, e.g. [A,B] against [A,C]; the test is skipped when either list is empty.
		if(CollectionUtils.isNotEmpty(rowcolDims) && CollectionUtils.isNotEmpty(cachedrowcolDims)){
			if(rowcolDims.size() != cachedrowcolDims.size()){
				isPageChanged = true;
			}
			for (String rowcolDim : rowcolDims){
				if(!cachedrowcolDims.contains(rowcolDim)){
					isPageChanged = true;
				}
			}
		}
		//维度成员是否发生变化（减少，新增）
		if(!collectionMap.isEmpty() && !cachedCollectionMap.isEmpty()){
			if(collectionMap.size() != cachedCollectionMap.size()){
				isPageChanged = true;
			}
			for(Map.Entry<String, Collection<String>> collectionEntry: collectionMap.entrySet()){
				String key = collectionEntry.getKey();
				if(cachedCollectionMap.containsKey(key)){
					Collection<String> value = collectionEntry.getValue();
					Collection<String> cachedValue = cachedCollectionMap.get(key);

					if(value.size() != cachedValue.size()){
						isPageChanged = true;
					}
					for (String dim :value){
						if(!cachedValue.contains(dim)){
							isPageChanged = true;
						}
					}
				}
				else {
					isPageChanged = true;
				}
			}
		}

		//移动端审核
		MobReportDisplayConfig mobReportDisplayConfig = null;
		// The config comes from the page cache when the mobile form has set it, where the value
		// "clear" leaves it null; when the cache is empty it is loaded from the stored record,
		// Base64-decoded and GZIP-uncompressed into JSON.
		String mobReportDisplayConfigStr = getView().getPageCache().get("MobReportDisplayConfig");

		if(StringUtils.isEmpty(mobReportDisplayConfigStr)){
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig",
					"mobconfig",new QFilter[]{new QFilter("template","=", getTemplateModel().getTemplateBaseInfo().getId())});
			if(dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))){
				String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
				if(kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)){
					mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
				}
			}
		}
		else if(!"clear".equals(mobReportDisplayConfigStr)) {
			mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
		}

		if(mobReportDisplayConfig != null){
			// Caching the resolved config lets saveTemplateModel pass it to
			// MobReportHelper.saveConfig and spares the database read on the next save.
			getPageCache().put("MobReportDisplayConfig",SerializationUtils.toJsonString(mobReportDisplayConfig));
			Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
			Map<String, Collection<String>> tempMap = dealWithMember();
			for(Map.Entry<String, Collection<String>> stringCollectionEntry:mobMap.entrySet()){
				// A dimension used by the mobile config but absent from the template's members
				// blocks the save.
				Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
				if(members == null){
					getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。",
							"MobReportSettingPlugin_13", "epm-eb-formplugin"));
					return true;
				}
				if(!members.containsAll(stringCollectionEntry.getValue())){
					Collection<String> value = stringCollectionEntry.getValue();
					// removeAll leaves only the offending members for the message; e.g. config
					// members {x,y,z} against template members {x,y} reports z.
					value.removeAll(members);
					getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin",String.join(",",value)));
					return true;
				}
			}
			if(isPageChanged){
				getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14", "epm-eb-formplugin"));
			}

		}
		return false;
	}

	/**
	 * Starts from the referenced members with their children and adds scope members not already
	 * present; the returned map's collections are the ones built by
	 * retrieveQuoteMembersWithChildren, changed in place.
	 */
	private Map<String, Collection<String>> dealWithMember(){
		Map<String, Collection<String>> tempMap = getTemplateModel().retrieveQuoteMembersWithChildren(getModelId(), null);
		Map<String, Collection<Member>> tempMemberMap = getTemplateModel().retrieveQuoteMembersWithScope();
		for(Map.Entry<String, Collection<String>> tempCollectionEntry:tempMap.entrySet()){
			Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
			Collection<Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
			if(vmembers !=null) {
				for (Member vmember : vmembers) {
					if (!members.contains(vmember.getNumber()) && vmember.getNumber() != null) {
						// Numbers starting with "@" are variables and are expanded through every
						// column and row partition instead of being added as they are.
						if (vmember.getNumber().startsWith("@")) {
							Set<kd.epm.eb.common.cache.impl.Member> memberSet = new HashSet<>(16);
							for (RowColPartition rowColPartition : getTemplateModel().getPartitionSetting().getColPartition()) {
								resolveVar(members, vmember, memberSet, rowColPartition);
							}
							for (RowColPartition rowColPartition : getTemplateModel().getPartitionSetting().getRowPartition()) {
								resolveVar(members, vmember, memberSet, rowColPartition);
							}
						} else {
							members.add(vmember.getNumber());
						}
					}
				}
			}
		}
		return tempMap;
	}

	/**
	 * Finds entries of the variable's dimension that hold this exact variable member, lets
	 * TemplateVarUtil fill memberSet, and adds the resulting member numbers; memberSet is shared
	 * by the caller across all partitions.
	 */
	private void resolveVar(Collection<String> members, Member vmember, Set<kd.epm.eb.common.cache.impl.Member> memberSet, RowColPartition rowColPartition) {
		for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
			if(!rowColDimensionEntry.getDimension().getNumber().equals(vmember.getDimension().getNumber())){
				continue;
			}
			for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
				if(!member.getNumber().equals(vmember.getNumber())){
					continue;
				}
				Set<String> objects = new LinkedHashSet<>();
				TemplateVarUtil.addVar2DimLst(getModelId(),rowColDimensionEntry.getDimension(),member,memberSet,objects,null);
				if(CollectionUtils.isNotEmpty(memberSet)) {
					members.addAll(memberSet.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
				}
				if(CollectionUtils.isNotEmpty(memberSet)) {
					members.addAll(memberSet.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
				}
			}
		}
	}
	/**
	 * 获取用户自己规划的表格的列宽高
	 */
	private void getUserDefinedRowColSize(){
		// Collects indices 0..n-1 of the used columns and rows, e.g. three used columns give
		// [0,1,2]; the column indices wait in the page cache until cacheRowHeight asks for their
		// widths.
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		int cols = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
		int rows = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();
		List<Integer> rowheigths = new ArrayList<>(16);
		List<Integer> colwidths = new ArrayList<>(16);
		for (int i = 0; i < cols; i++) {
			colwidths.add(i);
		}
		for (int i = 0; i < rows; i++) {
			rowheigths.add(i);
		}
		getPageCache().put("cacheColumnsWidth", ObjectSerialUtil.toByteSerialized(colwidths));
		// First link of the save chain: the container reports the heights to cacheRowHeight.
		getspreadContainer().getRowsHeight(rowheigths,"cacheRowHeight");
	}
	@SuppressWarnings("unchecked")
	public void cacheColumnsWidth(Object paras) {
		logger.info("callPluginMethod:cacheColumnsWidth");
		try {
			if (paras == null) {
				return;
			}
			ITemplateModel templateModel = this.getTemplateModel();
			StyleInfo styleInfo = templateModel.getStyleInfo();
			if (styleInfo == null) {
				// A fresh StyleInfo is set into the model further down, once the widths are in it.
				styleInfo = new StyleInfo();

			}
			Map<String, Object> parasmap = Map.class.cast(paras);
			ArrayList<Map<String, Integer>> infos = (ArrayList<Map<String, Integer>>) parasmap.get("infos");
			for (Map<String, Integer> colwidth : infos) {
				Integer w = colwidth.get("w");
				if (w != null && w != 0) {
					styleInfo.putColWidth(String.valueOf(colwidth.get("c")), w);
				} else {
					styleInfo.getColWidths().remove(String.valueOf(colwidth.get("c")));
				}
			}

			templateModel.setStyleInfo(styleInfo);
			this.cacheTemplateModel();
			this.getspreadContainer().callbackAction("saveTemplateModel");
		} catch (Exception e) {
			this.logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public void cacheRowHeight(Object paras) {
		logger.info("callPluginMethod:cacheRowHeight");
		try {
			if (paras == null) {
				return;
			}
			ITemplateModel templateModel = this.getTemplateModel();
			StyleInfo styleInfo = templateModel.getStyleInfo();
			if (styleInfo == null) {
				styleInfo = new StyleInfo();
				templateModel.setStyleInfo(styleInfo);
			}
			Map<String, Object> parasmap = Map.class.cast(paras);
			// 取到行数据之后
			ArrayList<Map<String, Integer>> infos = (ArrayList<Map<String, Integer>>) parasmap.get("infos");
			// Rows at the default 20, or with a null or zero height, are not stored; e.g.
			// {r:0,h:20} and {r:1,h:35} store only "1" to 35.
			int defaultHeight = 20;
			styleInfo.getRowHeigths().clear();
			//只记录非默认行高
			for (Map<String, Integer> info : infos) {
				Integer h = info.get("h");
				if (h != null && h != 0 && h != defaultHeight) {
					styleInfo.putRowHeigth(String.valueOf(info.get("r")), h);
				}
			}

			this.cacheTemplateModel();
			// Continues the chain by asking for the widths of the column indices cached by
			// getUserDefinedRowColSize, with cacheColumnsWidth as the receiver.
			this.getspreadContainer().getColumnsWidth((List<Integer>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("cacheColumnsWidth")), "cacheColumnsWidth");
		} catch (Exception e) {
			this.logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}
	private void changebtnUnit(String itemkey) {
		// Only these five keys change the unit.
		Set<String> unitbtns = Sets.newHashSet(new String[]{"btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8"});
		if (unitbtns.contains(itemkey)) {
			// The key's last character becomes the data unit, e.g. btn_unit6 sets "6"; the model
			// is re-cached so the next save carries it.
			String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
			this.getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
			this.cacheTemplateModel();
		}

	}

	@Override
	public String getSpreadKey() {
		return spreadKey;
	}

	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
		return Lists.newArrayList(
				ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.INSERTROWS,
				ContextMenuItemsEnum.INSERTCOLUMNS,
				ContextMenuItemsEnum.INSERTROWMANY,
				ContextMenuItemsEnum.INSERTCOLUMNMANY,
				ContextMenuItemsEnum.DELETEROWS,
				ContextMenuItemsEnum.DELETECOLUMNS,
				ContextMenuItemsEnum.INSERTSHEET,
				ContextMenuItemsEnum.DELETESHEET,
				ContextMenuItemsEnum.SORT,
				ContextMenuItemsEnum.SLICERSORTASCEND,
				ContextMenuItemsEnum.SLICERSORTDESCEND,
				ContextMenuItemsEnum.INSERTCOMMENT,
				ContextMenuItemsEnum.RICHTEXT,
				ContextMenuItemsEnum.EDITCOMMENT,
				ContextMenuItemsEnum.DELETECOMMENT,
				ContextMenuItemsEnum.TOGGLECOMMENT,
				ContextMenuItemsEnum.HIDEROWS,
				ContextMenuItemsEnum.UNHIDEROWS,
				ContextMenuItemsEnum.HIDECOLUMNS,
				ContextMenuItemsEnum.UNHIDECOLUMNS,
				ContextMenuItemsEnum.HIDESHEET,
				ContextMenuItemsEnum.UNHIDESHEET,
				ContextMenuItemsEnum.REMOVESLICER,
				ContextMenuItemsEnum.INSERTROWORCOLUMNS,
				ContextMenuItemsEnum.CELLSFORMAT
		);
	}

	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(
				ToolBarItemsEnum.FONTSTYLE,
				ToolBarItemsEnum.FONTDECORATION,
				ToolBarItemsEnum.FOREANDBACKCOLOR,
				ToolBarItemsEnum.CELLSBORDER,
				ToolBarItemsEnum.CLEARCELLS,
				ToolBarItemsEnum.CELLSFORMAT,
				ToolBarItemsEnum.WORDWRAP,
				ToolBarItemsEnum.TEXTALIGN,
				ToolBarItemsEnum.TEXTINDENT,
				ToolBarItemsEnum.LOCKCELLS,
				ToolBarItemsEnum.MERGECELLS,
				ToolBarItemsEnum.INSERTROWANDCOL,
				ToolBarItemsEnum.FROZENSHEETS,
				ToolBarItemsEnum.SWITCHVIEW,
				ToolBarItemsEnum.UPLOADFILE,
				ToolBarItemsEnum.VERTICALALIGN
		);
	}

	/**
	 * Returns null, not an empty list, when the spread manager has no metric row; the column
	 * variant behaves the same way.
	 */
	protected List<Integer> getHideMetricRowIndex() {
		Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
		if (metricRowIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricRowIndex);
			return indexList;
		}
		return null;
	}
	
	protected List<Integer> getHideMetricColIndex() {
		Integer metricColIndex = getSpreadManager().getMetricColIndex();
		if (metricColIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricColIndex);
			return indexList;
		}
		return null;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		//页面分区弹出窗回调
		if (closedCallBackEvent.getActionId().equals(CLOSE_CALLBACK_PARTITIONSETTING)) {
			// The partition page has closed, so cellClick stops forwarding selections to it.
			getPageCache().remove("pageid");
			if (closedCallBackEvent.getReturnData() != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
				// The returned model replaces the field outright; any formulas named in
				// clearFormulas, a JSON set, are passed with the new model's formula map to
				// TemplateFormulaUtil.clearFormulas before the refresh.
				templateModel = (ITemplateModel) returnData.get("templateModel");
				String clearFormulas =  (String)returnData.get("clearFormulas");
				//若有需要清空的公式，则执行清空操作
				if(clearFormulas!=null){
					Set<String> toClearFormulas = SerializationUtils.fromJsonString(clearFormulas, Set.class);
					if(toClearFormulas!=null && !toClearFormulas.isEmpty()){
						TemplateFormulaUtil.getInstance().clearFormulas(this.getspreadContainer(), templateModel.getFormulaMap(), toClearFormulas);
					}
				}
				//刷新spread
				getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
				// Keeps the cached variable flag in line with the returned base info for the next
				// partition form.
				getPageCache().put(VARBASEVALUE,templateModel.getTemplateBaseInfo().getVarBase());
				refreshSpread();
				// Marks the page dirty so beforeClosed asks before closing, and records that
				// partitions have been set for the base info form.
				getPageCache().put(ISDATACHANGED,"true");
				getPageCache().put(ISSETAREA, "true");
			}
		} else if (closedCallBackEvent.getActionId().equals(TEMPLATEBASEINFOCLOSECALLBACK_EB)) {
			//基本信息
			if (closedCallBackEvent.getReturnData() != null) {
				// Stored verbatim; getTemplateModel and saveTemplateModel deserialize it with
				// ObjectSerialUtil.
				getPageCache().put("bgtemplate_info", (String) closedCallBackEvent.getReturnData());
				getPageCache().put(ISDATACHANGED,"true");
			}
		} else if (closedCallBackEvent.getActionId().equals(EB_METRICCELLSTYLE)){
			//指标单元格设置
			Object obj = closedCallBackEvent.getReturnData();
			if(obj != null ){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String,Object>)SerializationUtils.deSerializeFromBase64((String)obj);
				Object metricCellStyleInfos = map.get("metricCellStyleInfos");
				Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
				getTemplateModel().setMetricCellStyleInfo((List)metricCellStyleInfos);
				// Cast to Integer, so a missing defaultShowSetting is stored as null.
				getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer)dimMemDefaultShowSetting);
				cacheTemplateModel();
			}
		}else if(closedCallBackEvent.getActionId().equals("setFormula")){
			Object retObj = closedCallBackEvent.getReturnData();
			if(retObj instanceof Map){
				// Formula entries from the formula page are applied to the selected cells and the
				// model's formula map, then the model is re-cached.
				handleCellFormulaReturnValue((Map<String,String>)retObj);
				cacheTemplateModel();
			}
		}
	}
	
	/**
	 * 处理弹出框返回的数据，并处理相应表格单元格的公式
	 */
	private void handleCellFormulaReturnValue(Map<String,String> formulaMap){
		TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(getSpreadSelector(), getspreadContainer(), getTemplateModel().getFormulaMap(), formulaMap);
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		//返回数据到父页面
		refreshEbTemplateListView();
		
		if (getPageCache().get("isClose") == null && getPageCache().get(ISDATACHANGED) != null ) {
			getView().showConfirm(
					ResManager.loadKDString("分区已改变但未保存，确认退出？","DynamicTemplateProcess_1", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("isClose"));
			e.setCancel(true);
		} else {
			unlockReport();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent m) {
		super.confirmCallBack(m);
		String key = m.getCallBackId();
		// Only a Yes answer to the isClose confirm closes the page; any other answer leaves it
		// open and locked.
		if ("isClose".equals(key) && m.getResultValue().equals(MessageBoxResult.Yes.name())) {
			getPageCache().put("isClose", "true");
			getView().close();
		}
	}

	
	private void refreshEbTemplateListView() {
		// Resets the parent view named by the parentpageid show parameter.
		CloseCallBackUtil.reSetParentView(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
	}
	
	/**
	 * The report manager is built only when both row and column partitions exist; otherwise only
	 * the indents are applied and the current manager is set again. A build error is shown and the
	 * method returns before indenting.
	 */
	protected void rebuildSpreadView(ITemplateModel templateModel) {
		// 创建spread模型
		if (templateModel.getPartitionSetting() != null
				&& templateModel.getPartitionSetting().getRowPartition().size() > 0
				&& templateModel.getPartitionSetting().getColPartition().size() > 0) {
			// Caches variables for the view spread type before the report manager is built.
			setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
			try {
				getSpreadManager().buildReportManager(templateModel);
			} catch (KDBizException e){
				logger.error(e);
				getView().showErrorNotification(e.getMessage());
				return;
			}
		}
		//单元格缩进
		dealCellsIndent(getSpreadManager());
		//设置为当前模型
		setEbSpreadManager(getSpreadManager());
	}
	
	protected void rebuildPageView(ITemplateModel templateModel) {
		// 编制页面刷新
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(true);
		pageViewPanelDraw.setNeedCheckPerm(false);
		pageViewPanelDraw.build();
	}

	@SuppressWarnings("unchecked")
	public void saveTemplateModel(Object paras) {
		try {
			logger.info("callPluginMethod:saveTemplateModel");
			Long tempId = 0L;
			BgTemplate bgTemplate = null;
			// Base info edited on this page wins over what the page was opened with.
			if (getPageCache().get("bgtemplate_info") != null) {
				bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(getPageCache().get("bgtemplate_info"));
			} else {
				bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
			}

			// 编码判重
			QFilter filter = new QFilter("model", "=", bgTemplate.getModelID());
			if (QueryServiceHelper.exists(FORM_TEMPLATE_ENTITY, new QFilter[] {
					new QFilter("number", "=", bgTemplate.getNumber()).and(filter).and(new QFilter("id", "!=", bgTemplate.getId())) }))
			{
				getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。", "DynamicTemplateProcess_2", "epm-eb-formplugin", new Object[] { bgTemplate.getNumber() }));
				return;
			}
			// 校验是否已进行分区设置
			String data = getPageCache().get("TemplateModel");
			// A substring test on the cached model JSON: a model without partition data stops the
			// save here.
			if (StringUtils.isEmpty(data) || !data.contains("partitionSetting")) {
				getView().showTipNotification(ResManager.loadKDString("请进行分区设置。", "DynamicTemplateProcess_8", "epm-eb-formplugin", new Object[0]));
				return;
			}
			templateModel = getTemplateModel();
			
			// A non-null, non-zero id means an existing record to update; otherwise a new record
			// is created.
			if (bgTemplate.getId() != null && bgTemplate.getId().compareTo(0L) != 0) {
				tempId = bgTemplate.getId();
				DynamicObject t = BusinessDataServiceHelper.loadSingle(FORM_TEMPLATE_ENTITY,
				"id, number, name, modifier, modifytime, tempversion,data, dataunit, dataset, varbaseforeb, templatecatalog, isreadonly, isrelation,dimrelationinfo2,dimmemdefaultdisplaytype,floatcalculate,runexaminewhenopen,runrulewhenopen,rptreadonly", new QFilter[] { new QFilter("id", "=", bgTemplate.getId()) });
						 
			// 判断是否目录被删除了 若是 则保存到根目录
			Long templatecatalogid = t.getLong("templatecatalog.id");

			// If the stored catalog no longer exists, the template moves to the model's root
			// catalog, the one whose parent is 0; a model without a root catalog aborts the save.
			boolean exists = QueryServiceHelper.exists("eb_templatecatalog", new QFilter[] { new QFilter("id", "=", templatecatalogid) });
			if (!exists) {
				QFilter rootqfilter = new QFilter("parent", "=", 0L);
				DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id", new QFilter[] { filter, rootqfilter });
				if (root == null) {
					throw new KDBizException(ResManager.loadKDString("模板分类数据异常。", "DynamicTemplateProcess_4", "epm-eb-formplugin", new Object[0]));
				}
				templatecatalogid = root.getLong("id");
			}

			//只读属性变更时，校验是否存在已提交、已审核的报表
			if (Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly"))
					!= 0) {
				//校验报表是否存在
				boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess",
						new QFilter[] {
								new QFilter("model", "=", bgTemplate.getModelID()),
								new QFilter("template", "=", tempId),
								new QFilter("status", "in", Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()))
						});
				//若存在，则提示
				if (hasInvalidReportStatus) {
					// Read-only changed while report instances of this template are underway or
					// completed: the save stops here with nothing written.
					getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。", "DynamicTemplateProcess_11", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					//正常更改,同步更改报表实例状态
					String updateStatus = "1".equals(bgTemplate.getIsReadOnly())?
							BgTaskStateEnum.READONLY.getNumber() :
							BgTaskStateEnum.UNPREPARED.getNumber();
					// Otherwise every report process of this template is set to READONLY when
					// read-only is turned on and to UNPREPARED when it is turned off.
					DB.execute(new DBRoute("epm"),
							"update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ?",
							new Object[]{updateStatus, bgTemplate.getModelID(), tempId});
				}
			}

			//只读且参与编制的报表同步状态
			if (Boolean.compare(bgTemplate.getRptReadOnly(), t.getBoolean("rptreadonly"))
					!= 0 && bgTemplate.getRptReadOnly()) {
				// Runs only when rptreadonly goes from false to true; this template's report
				// processes in status '7' go back to UNPREPARED.
				DB.execute(new DBRoute("epm"),
						"update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ? and fstatus = '7'",
						new Object[]{BgTaskStateEnum.UNPREPARED.getNumber(), bgTemplate.getModelID(), tempId});
			}

			t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
			t.set("templatecatalog", templatecatalogid);
			t.set("name", bgTemplate.getName());
			t.set("number", bgTemplate.getNumber());
			t.set("modifier", UserUtils.getUserId());
			t.set("modifyTime", TimeServiceHelper.now());
			t.set("dataunit", bgTemplate.getDataunit());
			t.set("dataset", bgTemplate.getDatasetID());
			t.set("dimmemdefaultdisplaytype",bgTemplate.getDimMemDefaultDisplayType());
			// The variable flag is recomputed from the members the model references, so it matches
			// the data being saved rather than the cached value.
			bgTemplate.setVarBase(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));

			t.set(VARBASEVALUE,bgTemplate.getVarBase());
			// Base info is set into the model before serializing, so the stored JSON carries the
			// edited base info.
			templateModel.setTemplateBaseInfo(bgTemplate);
			t.set("data", TemplateModelJSONUtil.toJSONString(templateModel));
			t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
			t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
			t.set("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
			TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
			// Read-only templates always store rptreadonly as true, whatever the base info says.
			if ("1".equals(bgTemplate.getIsReadOnly())){
				t.set("rptreadonly",true);
			}else {
				t.set("rptreadonly",bgTemplate.getRptReadOnly());
			}
			DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
			List<Long> dimRelations = bgTemplate.getDimRelations();
			// Dimension relations are replaced wholesale: cleared, then one row added per relation
			// id.
			dimrelationinfos.clear();
			if (dimRelations!=null) {
				for(Long dimRelation : dimRelations) {
					DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
					basedata.set("fbasedataid", dimRelation);
					dimrelationinfos.add(basedata);
				}
			}

				// The record save, the rule binding and the report section update share one
				// transaction; any exception marks it for rollback and is rethrown, and a failure
				// while closing is attached to the original as suppressed.
				TXHandle required = TX.required("");
				Throwable e = null;

				try {
					try {
						SaveServiceHelper.save(new DynamicObject[]{t});
						RuleRelationService.getInstance().bindRuleToTemplate(tempId);
						AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
					} catch (Exception ex) {
						required.markRollback();
						throw ex;
					}
				} catch (Throwable e1) {
					e = e1;
					throw e1;
				} finally {
					if (required != null) {
						if (e != null) {
							try {
								required.close();
							} catch (Throwable e1) {
								e.addSuppressed(e1);
							}
						} else {
							required.close();
						}

					}

				}

			} else {
				// New templates get a globally generated id, the DYNAMIC template type, and
				// creation, modify and effective times all set to now.
				DynamicObject t = ORM.create().newDynamicObject(FORM_TEMPLATE_ENTITY);
				tempId = DBServiceHelper.genGlobalLongId();
				t.set("id", String.valueOf(tempId));
				t.set("modifier", UserUtils.getUserId());
				t.set("creator", UserUtils.getUserId());
				t.set("name", bgTemplate.getName());
				t.set("number", bgTemplate.getNumber());
				t.set("model", bgTemplate.getModelID());
				t.set("dataunit", bgTemplate.getDataunit());
				t.set("dataset", bgTemplate.getDatasetID());
				t.set("templateCatalog", bgTemplate.getCatalog());
				t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
				t.set("dimmemdefaultdisplaytype",bgTemplate.getDimMemDefaultDisplayType());
				t.set("createTime", TimeServiceHelper.now());
				t.set("modifyTime", TimeServiceHelper.now());
				t.set("effectivedate", TimeServiceHelper.now());
				// 设置分析表类型
				t.set("templatetype", BgTemplateTypeEnum.DYNAMIC.getNumber());
				bgTemplate.setVarBase(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));

				t.set(VARBASEVALUE,bgTemplate.getVarBase());
				templateModel.setTemplateBaseInfo(bgTemplate);
				t.set("data", TemplateModelJSONUtil.toJSONString(templateModel));
				t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
				t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
				TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
				if ("1".equals(bgTemplate.getIsReadOnly())){
					t.set("rptreadonly",true);
				}else {
					t.set("rptreadonly",bgTemplate.getRptReadOnly());
				}
				DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
				dimrelationinfos.clear();
				List<Long> dimRelations = bgTemplate.getDimRelations();
				if (dimRelations!=null) {
					for(Long dimRelation : dimRelations) {
						DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
						basedata.set("fbasedataid", dimRelation);
						dimrelationinfos.add(basedata);
					}
				}

				TXHandle required = TX.required("");
				Throwable e = null;

				try {
					try {
						SaveServiceHelper.save(new DynamicObject[]{t});
						RuleRelationService.getInstance().bindRuleToTemplate(tempId);
						AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
					} catch (Exception ex) {
						required.markRollback();
						throw ex;
					}
				} catch (Throwable e1) {
					e = e1;
					throw e1;
				} finally {
					if (required != null) {
						if (e != null) {
							try {
								required.close();
							} catch (Throwable e1) {
								e.addSuppressed(e1);
							}
						} else {
							required.close();
						}

					}

				}

				// The generated id is written back into base info and cached, so the next save
				// takes the update branch and the number check excludes this record.
				bgTemplate.setId(Long.parseLong(t.getString("id")));
				getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(bgTemplate));
			}

			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicTemplateProcess_10", "epm-eb-formplugin", new Object[0]));
			// Clearing the dirty flag lets the page close without the unsaved-changes prompt.
			this.getPageCache().put(ISDATACHANGED, null);
            // A newly created template can be locked only now that it has an id.
            lockReport();
			//保存维度成员引用
			ITemplateModel iTemplateModel = this.getTemplateModel();
			iTemplateModel.setTemplateBaseInfo(bgTemplate);
			// These follow-up saves run after the template transaction has closed, so a failure in
			// them does not undo the stored template.
			saveMemberQuote(iTemplateModel);
			// 保存维度描述pageCache的文件信息
			saveWeaveDescAttachment(tempId);
			// 保存维度属性
			saveF7items();
			//保存移动端设置
			MobReportHelper.saveConfig(bgTemplate,getPageCache().get("MobReportDisplayConfig"),getModelCacheHelper());
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "DynamicTemplateProcess_12", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("模板“%1$s”已保存。", "DynamicTemplateProcess_13", "epm-eb-formplugin");
			this.writeLog(bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate.getName()});
		} catch(Exception e){
			logger.error(e);
			// VarException messages are shown in a message box; every other failure is rethrown as
			// a KDBizException.
			if (e instanceof VarException) {
				this.getView().showMessage(e.getMessage());
			} else {
				throw new KDBizException(e.getMessage());
			}
		}
	}
	

	/**
	 * 显示指标标签vPanel
	 */
	private void showMetricStyleForm() {
		// Its close callback id equals the form id, and closedCallBack reads the style infos and
		// default display type from the return.
		CloseCallBack closeCallBack = new CloseCallBack(this, EB_METRICCELLSTYLE);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(EB_METRICCELLSTYLE);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam(KEY_MODEL_ID, getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
		// Passes the current default member display type so the form can show it.
		formShowParameter.setCustomParam(DIMMEMBER_DEFAULTSHOWTYPE,(Integer)getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		getView().showForm(formShowParameter);
	}
	
	
	/**
	 * 显示分区面板
	 */
	private void showPartitionSettingForm() {
		// Defaults to A1 when there is no selection; the partition form receives this as its
		// starting position.
		String startPos = "A1";
		if(getSpreadSelector()!=null){
			startPos = getSpreadSelector().getStartPosition();
		}
		CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_PARTITIONSETTING);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(EB_PARTITIONSETTING);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("分区设置", "DynamicTemplateProcess_6", "epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("startPos", startPos);
		formShowParameter.setCustomParam(KEY_MODEL_ID, getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
		// Each value prefers the page cache, which holds unsaved edits, over the show parameter
		// the page was opened with.
		if(getPageCache().get("bgtemplate_info")!=null)
			formShowParameter.setCustomParam("bgtemplate_info", getPageCache().get("bgtemplate_info"));
		else 
			formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		if (this.getPageCache().get("TemplateModel") != null)
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null)
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		if (this.getPageCache().get(VARBASEVALUE) != null)
			formShowParameter.setCustomParam(VARBASEVALUE, this.getPageCache().get(VARBASEVALUE));
		else if (this.getView().getFormShowParameter().getCustomParam(VARBASEVALUE) != null)
			formShowParameter.setCustomParam(VARBASEVALUE, this.getView().getFormShowParameter().getCustomParam(VARBASEVALUE));
		getView().showForm(formShowParameter);
	}

	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	@Override
	public ITemplateModel getTemplateModel() {
		// Lookup order: the field, then the cached JSON, then the show parameter, then a blank
		// model from TemplateFactory. Base info is then overridden from the cache or the show
		// parameter when either holds it.
		if (templateModel != null) {
			return templateModel;
		}
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template))
			template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		if (StringUtils.isEmpty(template))
			templateModel = TemplateFactory.buildTemplateModel();
		else
			templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
		// 获取模板基本信息
		String templateinfo = getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo))
			templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		if (StringUtils.isNotEmpty(templateinfo))
			templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
		return templateModel;
	}
	
	
	/**
	 * Writes the field, not a fresh lookup, so it throws if the model was never loaded; base info
	 * is cached separately because getTemplateModel overrides the model's base info from that
	 * entry.
	 */
	public void cacheTemplateModel() {
		getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
	}
	
	@Override
	public void cellClick(SpreadSelector selector) {
		// Runs only while a child page id is cached under pageid; closing the partition page
		// removes it.
		String pageId = (String) this.getPageCache().get("pageid");
		if (pageId == null)
			return;
		if (getSpreadSelector() != null) {
			IFormView mainPageView = this.getView().getMainView();
			if (mainPageView == null) {
				return;
			}
			IFormView childFormView = mainPageView.getView(pageId);

			if (childFormView == null) {
				return;
			}
			// The partition page asks for the next selection by setting startfocus; the selection
			// start fills its firstgrid field once, and the flag is then removed.
			if(EB_PARTITIONSETTING.equals(childFormView.getFormShowParameter().getFormId())){
				IPageCache pageCache = childFormView.getPageCache();
				if (pageCache != null) {
					String startfocus = pageCache.get("startfocus");
					if (StringUtils.isNotEmpty(startfocus)) {
						IDataModel imodel = childFormView.getModel();
						imodel.setValue("firstgrid", getSpreadSelector().getStartPosition());
						getView().sendFormAction(childFormView);
						pageCache.remove("startfocus");
					}
				}
			} else if(EB_MOBREPORTSETTING.equals(childFormView.getFormShowParameter().getFormId())){
				// For the mobile settings page, the member combinations of the selected cells are
				// pushed into its spread, and the selection rectangle is cached under rect.
				ISheet sheet = getSheetCellDimMems(selector);
				MobReportSettingPlugin plugin = new MobReportSettingPlugin();
				getPageCache().put("rect", getSpreadSelector().getRect());
				plugin.setView(childFormView);
				plugin.fillSpreadAp(sheet);
				getView().sendFormAction(childFormView);
			}
		}
	}

	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
	}
	
	
	/**
	 * 刷新分析表模型表，刷新为服务器中缓存的模型表
	 */
	private void refreshTemplateModel() {
		// Discards unsaved edits by reloading the stored JSON into the field and the cache;
		// failures are only logged and the current model stays.
		Long id = getTemplateModel().getTemplateBaseInfo().getId();
		try {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_templateentity");
			String template = dynamicObject.getString("data");
			templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
			getPageCache().put("TemplateModel", template);
		} catch (Exception e) {
			logger.error(e);
		}
	}

    /**
     * 锁定表样数据
     */
    private void lockReport() {
		// Pages whose entity id contains "examine" never lock.
		if(getView().getEntityId().contains("examine")){
			return;
		}
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        // Unsaved templates, with a null or zero id, are not locked; unlockReport applies the same
        // test.
        if (templateid!=null && templateid!= 0) {
            TemplateMutexServiceHelper.lock(getTemplateModel().getTemplateBaseInfo().getId(), getTemplateModel().getModelId());
        }
    }
	
	/**
     * 解锁表样数据
     */
    private void unlockReport(){
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid!=null && templateid!= 0) {
            TemplateMutexServiceHelper.unlock(templateid, getTemplateModel().getModelId());
        }
    }

	/**
	 * 虚拟模型回调
	 */
	@Override
	public void virtualModelCallBack(Object dataInfo) {
		try {
			if (dataInfo instanceof LinkedHashMap<?, ?>) {
				
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	public void setSpreadKey(String spreadKey) {
		this.spreadKey = spreadKey;
	}

	/**
	 * 根据引用关系保存数据
	 * @param templateModel
	 */
	public void saveMemberQuote(ITemplateModel templateModel){
		// Builds quote rows for the members the template references and hands them to the
		// MemberQuoteService save through DispatchServiceHelper; nothing is dispatched when the
		// builder returns none.
		if(templateModel != null) {
			IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
			Long resourceId = templateModel.getTemplateBaseInfo().getId();
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(),datasetId,templateModel, resourceId, modelCacheHelper);

			if (!quotes.isEmpty()) {
				DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
			}
		}
	}
	/**
	 * 保存维度属性设置到数据库
	 *
	 */
	private void saveF7items(){
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		String f7SelectedStr = getPageCache().get("CacheDimPropertySelected");
		// An empty selection deletes the template's stored property settings.
		if (StringUtils.isEmpty(f7SelectedStr)) {
			TemplateHelper.delDimproperty(Collections.singletonList(templateid));
			return;
		}
		List<Map<String, String>> f7items = SerializationUtils.fromJsonString(f7SelectedStr, List.class);
		List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);

		DynamicObject dimPropertySetDy = null;
		// Creates a settings record on the first save, otherwise modifies the first existing one.
		if(propertyPks.size() == 0){
			Long modelId = getTemplateModel().getModelId();
			dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items, templateid,"", modelId);
		}
		else{
			dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0),
					"eb_dimproperty");
			dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items, dimPropertySetDy);
		}

		// Saved in its own new transaction, independent of any transaction of the caller; a close
		// failure is attached to the original exception as suppressed.
		TXHandle h = TX.requiresNew("epm_DynamicSaveF7items");
		Throwable e = null;
		try{
			SaveServiceHelper.save(new DynamicObject[]{dimPropertySetDy});
		}catch(Throwable ex){
			e = ex;
			throw ex;

		}finally{
			if (h != null){
				if (e != null){
					try {
						h.close();
					} catch (Throwable ex) {
						e.addSuppressed(ex);
					    }
				}else{
						h.close();
					}
			}

		}
	}
	/**
	 * 初始化维度属性数据(回填)
	 *
	 */
	private void initDimPropertyData(){
		// Unsaved templates, or templates without a settings record or items, leave the cache
		// untouched.
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		if(templateid == 0L) return;
		//先查询是否已创建了相应的属性设置单据
		List<Long> propertyDyIds = TemplateHelper.isExistsPropertySetDy(templateid);
		if(propertyDyIds.size() == 0) return;

		DynamicObject dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyDyIds.get(0),
				"eb_dimproperty");
		if(dimPropertySetDy == null) return;
		List<Map<String, String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDy);
		if(f7items.size()>0) {
			getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
		}
	}
	private Map<String, List<PropertyObj>> getPropertysMap(){
		Map<String, List<PropertyObj>> result = new LinkedHashMap<>();
        Map<String, List<PropertyObj>> allPropertysMap = getAllPropertysMap();
        List<Map<String, String>> f7MapLst = getF7PropertyMap();
		// Empty when no property is selected or the partition dims have no properties; otherwise
		// the helper filters all properties down to the selected ones.
		if(f7MapLst.size() == 0 || allPropertysMap.size() == 0) return result;
		result = TemplateHelper.filterDimPropertysByNum(allPropertysMap,f7MapLst);
		return result;
	}

	private List<Map<String, String>> getF7PropertyMap() {
		List<Map<String, String>> result = new ArrayList<>(16);
		String f7dimPropertyJson = getPageCache().get("CacheDimPropertySelected");
		if (StringUtils.isEmpty(f7dimPropertyJson)) {
			return result;
		}
		result = SerializationUtils.fromJsonString(f7dimPropertyJson, List.class);
		return result;
	}
	/**
	 * point.x is the column and point.y the row. Page-view members are added first, and partition
	 * dims then map to that cell's member, or to null when the dim has no member there. If the row
	 * or column has no partition members at all, its dims are left out instead of being set to
	 * null.
	 */
	public Map<String,String> getAllDimMembNumByCell(Point point){
		IEbSpreadManager spreadManager = getSpreadManager();
		CellDimMember cellDimMember = null;
		Map<String,String> dimNums = new HashMap<>(16);
		if(spreadManager!=null) {
			for(Map.Entry<String, PageViewDimMember> pvMemb:spreadManager.getPageViewDims().entrySet()){
				dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
			}
			Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
			for (String dimNum : spreadManager.getColpartitionDims()) {
				if (colPartMembs != null) {
					cellDimMember = colPartMembs.get(dimNum);
					if (cellDimMember != null) {
						dimNums.put(dimNum,cellDimMember.getDimMemberNumber());
					} else {
						dimNums.put(dimNum,null);
					}
				}
			}
			Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
			for (String dimNum : spreadManager.getRowpartitionDims()) {
				if (rowPartMembs != null) {
					cellDimMember = rowPartMembs.get(dimNum);
					if (cellDimMember != null) {
						dimNums.put(dimNum,cellDimMember.getDimMemberNumber());
					} else {
						dimNums.put(dimNum,null);
					}
				}
			}
		}
		return dimNums;
	}

	private Map<String,List<PropertyObj>> getAllPropertysMap(){
		Map<String,List<PropertyObj>> allPropertyMap = new LinkedHashMap<>();
		List<String> allDimsNum = new ArrayList<>(16);
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		// Column partition dims come before row partition dims in the list.
		allDimsNum.addAll(ebSpreadManager.getColpartitionDims());
		allDimsNum.addAll(ebSpreadManager.getRowpartitionDims());
		if(allDimsNum.size() > 0){
			allPropertyMap = getPropertyMapByDimNum(allDimsNum);
		}
		return allPropertyMap;
	}

	/**
	 * 根据维度编码获取所有的属性
	 * @param allDimsNum
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map<String,List<PropertyObj>> getPropertyMapByDimNum(List<String> allDimsNum){
		// Only dims missing from the page cache are queried, and a dim with no properties is
		// cached as an empty list so it is not queried again; e.g. with A cached, a request for
		// [A,B] queries only B.
		Map<String,List<PropertyObj>> result = new HashMap<>(16);
		Map<String,List<PropertyObj>> cachePropertyMap = new HashMap<>(16);
		if(getPageCache().get(ALLPROPERTYCACHEKEY) != null){
			cachePropertyMap = (Map<String,List<PropertyObj>>)ObjectSerialUtil.deSerializedBytes(
					getPageCache().get(ALLPROPERTYCACHEKEY));
		}
		Set<String> cacheDims = cachePropertyMap.keySet();
		List<String> queryDims = allDimsNum.stream().filter(dimNum -> !cacheDims.contains(dimNum)).collect(Collectors.toList());
		if(queryDims.size() > 0) {
			Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance()
					.queryDimensionPropertysByNum(getTemplateModel().getModelId(),queryDims);
			for (String queryDim : queryDims) {
				if (propertyMap.containsKey(queryDim)) {
					cachePropertyMap.put(queryDim, propertyMap.get(queryDim));
				} else {
					cachePropertyMap.put(queryDim, new ArrayList<>(16));
				}
			}
		}
		for(String dimNum : allDimsNum){
			result.put(dimNum,cachePropertyMap.get(dimNum));
		}
		// The whole cache is serialized again, not just this request's dims.
		getPageCache().put(ALLPROPERTYCACHEKEY,ObjectSerialUtil.toByteSerialized(cachePropertyMap));

		return result;
	}

	@Override
	protected void beforeResolveStyles() {
		// Reads the templateModel field directly, so the model must already be loaded; the
		// properties of every row and column dim are queried on each call to set the header
		// titles.
		super.beforeResolveStyles();
		//设置行列维度标题名称
		Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(templateModel);
		List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());
		Map<String, List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance()
				.queryDimensionPropertysByNum(templateModel.getModelId(), rowColDims);
		setTitleDimName(templateModel, propertyMap);
	}

	/**
	 * 模板引用了变量时，获取变量编码与名称的映射
	 */
	private Map<String, Map<String, String>> getTemplateVars() {
		// Queries variable mappings only when the referenced members yield the flag "1"; otherwise
		// it returns an empty map.
		Map<String, Map<String, String>> returns = new HashMap<>(16);
		if ("1".equals(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()))) {
			returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", getTemplateModel().getModelId());
		}
		return returns;
	}

	private String getVarDimName(String name, String number, String dimKey,
			Map<String, Map<String, String>> varNumberNameMap) {
		return TemplateVarCommonUtil.getVarDimName(name, number, dimKey, varNumberNameMap);
	}

	@Override
	public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
		List<String> longDisplayDimNums = new ArrayList<>(16);
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
		int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
		int maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();
		int startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();
		int startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();
		// Column dims stack as header rows and row dims as header columns; e.g. 2 column dims with
		// 1 selected property give rows = 3.
		int rows = ebSpreadManager.getColpartitionDims().size();
		int cols = ebSpreadManager.getRowpartitionDims().size();
		if (propertyMap != null) {
			rows += DimPropertyHelper.getPropertyCount(propertyMap, ebSpreadManager.getColpartitionDims());
			cols += DimPropertyHelper.getPropertyCount(propertyMap, ebSpreadManager.getRowpartitionDims());
		}
		Map<String, Map<String, String>> varNumberNameMap = getTemplateVars();
		List<ECell> cells = new LinkedList<>();
		//列维度区域
		for (int row = startrow - rows; row < startrow; row++) {
			for (int col = startcol - cols; col < maxcol; col++) {
				ECell cell = sheet.getECellNotAdd(row, col);
				// Property cells carry their text under memname; member cells need a non-empty
				// value and a number.
				if (DimPropertyHelper.checkPropertyCell(cell) && cell.getUserObject("memname") != null) {
					String memName = cell.getUserObject("memname").toString();
					setCellValueByDisplayType(memberDisplayType, cell, memName, longDisplayDimNums);
					cells.add(cell);
				} else if (cell != null && cell.getValue() != null
						&& StringUtils.isNotEmpty(String.valueOf((Object) cell.getValue()))
						&& cell.getUserObject("number") != null) {
					// The stored name is preferred over the displayed value, so repeated toggles
					// do not build on text already formatted.
					String name = Objects.isNull(cell.getUserObject("name")) ? String.valueOf((Object) cell.getValue())
							: String.valueOf((Object) cell.getUserObject("name"));
					String memName = getVarDimName(name, cell.getUserObject("number").toString(),
							String.valueOf((Object) cell.getUserObject("dimnumber")), varNumberNameMap);
					setCellValueByDisplayType(memberDisplayType, cell, memName, longDisplayDimNums);
					cells.add(cell);
				}
			}
		}
		//行维度区域
		for (int row = startrow; row < maxrow; row++) {
			// Row header band: rows from the value area start to the last used row, columns left
			// of the value area.
			for (int col = startcol - cols; col < startcol; col++) {
				ECell cell = sheet.getECellNotAdd(row, col);
				// Unlike the column band, a property cell here also needs a value.
				if (DimPropertyHelper.checkPropertyCell(cell) && cell.getValue() != null
						&& cell.getUserObject("memname") != null) {
					String memName = cell.getUserObject("memname").toString();
					setCellValueByDisplayType(memberDisplayType, cell, memName, longDisplayDimNums);
					cells.add(cell);
				} else if (cell != null && cell.getValue() != null
						&& StringUtils.isNotEmpty(String.valueOf((Object) cell.getValue()))
						&& cell.getUserObject("number") != null) {
					String name = Objects.isNull(cell.getUserObject("name")) ? String.valueOf((Object) cell.getValue())
							: String.valueOf((Object) cell.getUserObject("name"));
					String memName = getVarDimName(name, cell.getUserObject("number").toString(),
							String.valueOf((Object) cell.getUserObject("dimnumber")), varNumberNameMap);
					setCellValueByDisplayType(memberDisplayType, cell, memName, longDisplayDimNums);
					cells.add(cell);
				}
			}
		}
		// All changed cells are sent to the container in one update.
		getspreadContainer().updateCellValue2(cells);
	}
	protected void switchAdjustRecordPanel() {

	}
	/**
	 * Only re-caches the spread manager; this page fetches no cell data.
	 */
	protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData) {
		cacheSpreadManager();
	}
	/**
	 * Dimension relation checks are skipped on this page.
	 */
	protected void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager) {
		return;
	}
	/**
	 * Permission checks are off, and the book holds one sheet named after the template number with
	 * style cells enabled; uses the templateModel field directly.
	 */
	protected void initSpreadManager() {
		IEbSpreadManager ebSpreadManager = new EbSpreadManager();
		ebSpreadManager.setNeedCheckPerm(false);
		ebSpreadManager.initModelObj(templateModel);
		String[] bookNames = {templateModel.getTemplateBaseInfo().getNumber()};
		IEBook ieBook = new EBook(bookNames);
		ebSpreadManager.setEbook(ieBook);
		ieBook.getSheet(0).setStyleCell(true);
		setEbSpreadManager(ebSpreadManager);
	}
	/**
	 * Returns the model unchanged when there is no partition setting, and re-caches it only when
	 * the helper reports a change.
	 */
	public ITemplateModel updateDimProperty(){
		ITemplateModel templateModel = getTemplateModel();
		if(templateModel == null || templateModel.getPartitionSetting() ==null)return templateModel;
		if(TemplateHelper.updateDimProperty(templateModel)){
			cacheTemplateModel();
		}
		return templateModel;
	}

	/**
	 * 维度打开编编制情况描述页
	 */
	private void openWeaveDescPage() {
		// Unsaved templates open the page without a templateId parameter.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_weavedescription");
		ITemplateModel templateModel = getTemplateModel();
		BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
		if (bgTemplate.getId() != null && bgTemplate.getId() != 0) {
			formShowParameter.setCustomParam("templateId", bgTemplate.getId());
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}
	/**
	 * Needs a saved id and a weaveId, plus a file url or a description; otherwise nothing is
	 * saved.
	 */
	private void saveWeaveDescAttachment(Long tempId) {
		if(tempId == null || tempId == 0L){
			return;
		}
		String url = getPageCache().get("file_url");
		String desc = getPageCache().get("desc_info");
		String weaveId = getPageCache().get("weaveId");
		if (StringUtils.isEmpty(weaveId) || (StringUtils.isEmpty(url) && StringUtils.isEmpty(desc))) {
			return;
		}
		AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
	}
	@Override
	protected void afterResolveStyles() {
		// Formula cell values are computed after styles, so they are the values that end up in the
		// cells.
		super.afterResolveStyles();
		//公式单元格计算并赋值
		replaceFormulaCellValue();
	}
	/**
	 * 替换公式单元格的值,还涉及到取数的公式
	 * @see TemplateFormulaUtil#replaceFormulaCellValue(IEbSpreadContainer, Map, Map)
	 */
	@SuppressWarnings("unchecked")
	protected void replaceFormulaCellValue(){
		ITemplateModel templateModel = getTemplateModel();
		String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
		Long modelId = templateModel.getModelId();
		// Entity view id stays 0 when no current entity view is known.
		Long entityViewId = 0L;
		String currentEntityViewId = getCurrentEntityViewId();
		if(StringUtils.isNotEmpty(currentEntityViewId)){
			entityViewId = IDUtils.toLong(currentEntityViewId);
		}

		//不包含主体维，则取页面主体维的成员
		String entityPageView = null;
		// When Entity is not among the row and column dims, the name of the first member the
		// spread manager holds for it is passed on; it stays null when there is none or the model
		// cache cannot find it.
		if(!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())){
			Set<String> numbers = (Set<String>) getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
			if(numbers!=null && !numbers.isEmpty()){
				String entityNumberPageView = numbers.iterator().next();
				Long viewId = (Long) templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
				kd.epm.eb.common.cache.impl.Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
				if(member!=null){
					entityPageView = member.getName();
				}
			}
		}

		Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(),getTaskProcessId(),
				getCurrentEntityNumber(),dataUnit,modelId, MemberDisplayTypeEnum.NAME.getIndex(),
				entityViewId,entityPageView);
		TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(),templateModel.getFormulaMap(), datasMap);
	}
	@Override
	public Long getModelId(){
		Long _modelId;
		_modelId = IDUtils.toLong(getPageCache().get(KEY_MODEL_ID));
		//检查缓存中是否有model,如果没有则获取客户化参数KEY_MODEL_ID，并设置到PageCache
		if(IDUtils.isNull(_modelId)){
			_modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), KEY_MODEL_ID));
			if (IDUtils.isNotNull(_modelId)) {
				getPageCache().put(KEY_MODEL_ID, _modelId.toString());
			}
		}
		//检查缓存中是否有model,如果没有则从ITemplateModel模型中读取
		if(IDUtils.isNull(_modelId)){
			_modelId = getTemplateModel().getModelId();
			if(IDUtils.isNotNull(_modelId))
				getPageCache().put(KEY_MODEL_ID, _modelId.toString());
		}
		return _modelId;
	}

	/**
	 * Partition and mobile settings pages exclude each other: either one open as a child of this
	 * page blocks opening both.
	 */
	private boolean hasMutexPageOpen(String formId){
		if(EB_PARTITIONSETTING.equals(formId) || EB_MOBREPORTSETTING.equals(formId)) {
			String pageId = getView().getPageId();
			if (getView().getView(pageId + EB_PARTITIONSETTING) != null ||
					getView().getView(pageId + EB_MOBREPORTSETTING)!= null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getBaseName(String controlType) {
		return "eb_dynamictemplate";
	}
	@Override
	public Map<String, MainSubControlMsg> getControlTypeMap() {
		Map<String,MainSubControlMsg> controlTypeMap = new HashMap<>(16);
		controlTypeMap.put("btn_save",new MainSubControlMsg("1"));
		return controlTypeMap;
	}
	@Override
	public String getMainSubModelNumber() {
		// Falls back to the interface default when the template has no number yet.
		if(getTemplateModel().getTemplateBaseInfo()!=null && StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())){
			return getTemplateModel().getTemplateBaseInfo().getNumber();
		}
		return BgmdMainSubController.super.getMainSubModelNumber();
	}
	@Override
	public String getDataMeta(String controlType) {
		return FORM_TEMPLATE_ENTITY;
	}
	/**
	 * True only for a saved template whose edited number differs from the stored one; e.g. stored
	 * "T01" and edited "T02" give true.
	 */
	@Override
	public Boolean needCheckNumber(String controlType) {
		Long id = getTemplateModel().getTemplateBaseInfo().getId();
		if (id != 0) {
			QFilter qFilter = new QFilter("id", "=", id);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDataMeta(controlType), "number", qFilter.toArray());
			if (dynamicObject != null && !StringUtils.equals(getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number"))) {
				return true;
			}
		}
		return false;
	}
	@Override
	public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
		Set<String> set = new HashSet<>(2);
		if(getTemplateModel().getTemplateBaseInfo()!=null && getTemplateModel().getTemplateBaseInfo().getId()!=0L
				&& StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())){
			set.add(getTemplateModel().getTemplateBaseInfo().getNumber());
		}
		return set;
	}
}
