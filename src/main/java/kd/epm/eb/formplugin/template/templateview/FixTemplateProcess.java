package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
* @Description 固定模板编制流程-数据布局插件
*/
public class FixTemplateProcess extends AbstractSpreadPlugin
		implements ITemplateModelSupport, BeforeF7SelectListener,EbMembPerm,BgmdMainSubController,ISpreadRightClickSupport {
	
	private static final String TOOLBARAP = "toolbarap";
	/**多区域设置标识*/
	private static final String EB_FIXTEMPLATEAREASETTING = "eb_fixtemplateareasetting";
	/**拖拽列表维度设置*/
	private static final String EB_FIXTEMPLATEDIMSETTING = "eb_fixtemplatedimsetting";
	/**模板预览*/
	private static final String EB_FIXTEMPLATEPREVIEW = "eb_fixtemplatepreview";
	/**批量成员设置*/
	private static final String EB_BATCHDIMEMSETTING = "eb_batchdimemsetting";
	/**浮动设置*/
	private static final String EB_FLOATSETTING = "eb_floatsetting";
	/**移动报表设置*/
	private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";
	/**指标单元格样式*/
	private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";

	private static final String EB_FIXTEMPLATE_TITLE = "eb_fixtemplate_title";
	
	//模板模型
	private ITemplateModel templateModel =null;
	//模板基本信息关闭的回调
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB = "templatebaseinfoclosecallback_eb";
    //模板是否有改动
    private static final String ISDATACHANGED = "isdatachanged";
    //页面初始化标识
    private static final String ISEDIT = "edit";
    //区域设置标识
    private static final String ISSETAREA = "issetarea";
	//维度集合
	private List<IDimension> allDims;

	//总列
    private static final String COLUMNCOUNT = "columnCount";
    //总行
    private static final String ROWCOUNT = "rowCount";
    private static final String SPREADF7_DIMENSION = "cache_spreadf7_dimension";

    private static final List<String> symbol = new ArrayList<>(Arrays.asList("+", "-"));

	private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";//维度成员默认显示方式

	private String actionType; //用于判断操作类型

	private ISpreadContainer cacheSpreadContainer;//报表容器

	//浮动样式
	private Map<String, Map<String, Object>> floatStyle = new HashMap<>(10);

	private IModelCacheHelper modelCacheHelper;


	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
		// A non-null, non-zero id means an existing template is being edited; otherwise a blank
		// single-sheet book is built.
		if (templateid != null && templateid != 0) { // 修改模板

			// 重新构建报表
			this.rebuildSpreadView();
			// The "1" marker in the page cache flags edit mode for later handlers on this page.
			this.getPageCache().put(ISEDIT, "1");
			this.lockReport();

			setSpreadShowType(getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
			//清理无效维度视图
			FixTemplateProcessHelper.removeInvalidDimensionViews(this.getTemplateModel());
			// The returned map lists areas whose dimensions do not share one view. When it is
			// non-empty, the template model is not cached and the user is asked to change the
			// template.
			Map<String, String> map = FixTemplateProcessHelper.updateView(this.getTemplateModel(), this.getModelCacheHelper(), true);
			if(!map.isEmpty()){
				StringBuilder stringBuilder = new StringBuilder();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String s = ResManager.loadResFormat("区域%1中维度%2", "FixTemplateProcess_27",  "epm-eb-formplugin", entry.getKey(), entry.getKey());
					stringBuilder.append(s);
				}
				String string = ResManager.loadKDString("不在同个视图，请修改模板。", "FixTemplateProcess_16",  "epm-eb-formplugin");
				this.getView().showErrorNotification(stringBuilder.append(string).toString());
			}else {
				// 缓存模板配置信息
				cacheTemplateModel();
			}

			this.resetDimPropertyName();
			this.buildSpreadRowColDimension(getSpreadShowType(), true);

		} else { // 创建模板
			IEBook book = new EBook(new String[] { "Sheet1" });
			this.getspreadContainer().rebuildSpread(book.getEmptyJson());
			// A new template records the default sheet size so later row and column handling has
			// bounds before any spread JSON comes back.
			this.getPageCache().put(COLUMNCOUNT, String.valueOf(AbstractESheet.getDefaultMaxCol()));
			this.getPageCache().put(ROWCOUNT, String.valueOf(AbstractESheet.getDefaultMaxRow()));
		}

		this.rebuildPageView();
		this.refreshBtnUnitStyle();
		this.hideToolbarAndContextMenuItems();
		if (checkTemplateIsPublish()) {
			this.getView().setVisible(false, new String[] { "btn_save" });
		}

		this.getView().setVisible(false, new String[]{"btn_dataunit"});
		// Row/column dimensions and members are serialized into the page cache so they survive
		// between requests, since plugin fields are not kept across calls.
		getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(this.getTemplateModel().getRowcolDims()));//行列维度
		getView().getPageCache().put("members", SerializationUtils.serializeToBase64(this.dealWithMember()));
		initDimPropertyData();
        getView().setVisible(false, "spread_cache");
        getView().setVisible(!isNewEbForm(), "btn_rptsection");
    }
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The default of 1 is only replaced by the display-type buttons below.
		int showType = 1;
		switch (evt.getItemKey()) {
		case "btn_baseinfo"://基本信息
			this.showBaseInfoForm();
			break;
		case "btn_dimsetting"://拖拽维度列表设置
			this.showDimSettingForm();
			break;
		case "btn_areasetting"://区域设置
			// Area setting and float setting both check the same area-setting page, so only one of
			// the two can be open at a time.
			if (this.hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)){
				return;
			}
			if(this.getSpreadSelector()==null){
				this.getView().showErrorNotification(ResManager.loadKDString("请选择要设置的区域。","FixTemplateProcess_33",  "epm-eb-formplugin"));
				return;
			}
			// If the selection overlaps an existing area, the first overlapping area is opened for
			// editing; otherwise a new area is created.
			List<IMultiAreaSetting> areaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
			if(areaSetting!=null&&areaSetting.size()>0){
				// The spread JSON is requested first; the form opens when the
				// "showAreaSettingFormSpread" callback returns.
				this.getspreadContainer().getSpreadJson("showAreaSettingFormSpread");
				this.showAreaSettingForm(areaSetting.get(0));
			}else {
				// With more than one area, a new area must keep the same arrangement (horizontal,
				// vertical or no overlap) that the existing areas already share; a different
				// result blocks creation.
				if (this.getTemplateModel().getAreaRanges().size() > 1) {//多个区域
					String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(this.getTemplateModel().getAreaRanges());
					String newOverlap = FixTemplateProcessHelper.checkRowColOverlap(this.getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
					if (!StringUtils.equals(existingOverlap, newOverlap)) {
						this.getView().showErrorNotification(ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。", "FixTemplateProcess_24", "epm-eb-formplugin"));
						return;
					}
				}
				this.getspreadContainer().getSpreadJson("showAreaSettingFormSpread");
				this.showAreaSettingForm(null);
			}
			break;
		case "btn_deletearea"://删除区域
			if(this.getSpreadSelector()==null){
				return;
			}
			List<IMultiAreaSetting>  overlapAreas = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
			if(overlapAreas!=null&&overlapAreas.size()>0){
				StringBuilder sb = new StringBuilder(ResManager.loadKDString("确认删除数据区域", "FixTemplateProcess_34",  "epm-eb-formplugin"));
				for(IMultiAreaSetting area : overlapAreas){
					sb.append(area.getAreaRange()).append(",");
				}
				// This removes the trailing comma left by the loop. The loop runs at least once,
				// because the list was checked to be non-empty.
				sb.deleteCharAt(sb.length() - 1);
				sb.append(ResManager.loadKDString("？如确认将删除该区域内所有维度成员相关设置信息。", "FixTemplateProcess_35",  "epm-eb-formplugin"));
				// Deletion happens only in the "btn_deletearea_callback" confirm handler after the
				// user presses OK.
				this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_deletearea_callback"));
			}
			break;
		case "btn_batchdimemsetting"://批量成员设置
			if (this.hasMutexPageOpen(EB_BATCHDIMEMSETTING)){
				return;
			}
			this.showBatchDimemSettingForm();
			break;
		case "btn_shownumber"://显示成员编码
		case "btn_closenumber"://隐藏成员编码
		case "btn_showonlynumber"://仅显示成员编码
		case "btn_showsimname"://显示简单名称
		case "btn_showsimnamenum":
			// Each button maps to one display type; any other key reaching here means
			// SIMNAMENUMBER.
			showType = "btn_shownumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() :
					"btn_closenumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAME.getIndex() :
					"btn_showonlynumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NUMBER.getIndex() :
					"btn_showsimname".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.SIMPLENAME.getIndex() : MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
			setSpreadShowType(showType);
			// The spread is rebuilt with the new type before property names are reset, so the
			// names follow the rebuilt headers.
			this.buildSpreadRowColDimension(showType, true);
			this.resetDimPropertyName();
			getView().showSuccessNotification(ResManager.loadKDString("切换成功。", "FixTemplateProcess_36",  "epm-eb-formplugin"));
			break;
		case "btn_refreshname":
			this.buildSpreadRowColDimension(getSpreadShowType(), true);
			getView().showSuccessNotification(ResManager.loadKDString("刷新维度名称成功。", "FixTemplateProcess_25",  "epm-eb-formplugin"));
			break;
		case "btn_metriccellstyle"://指标单元格样式
			this.showMetricStyleForm();
			break;
		case "btn_displaysetting"://显示设置
			this.showMetricStyleForm();
			break;
		case "btn_yearvar":		//年份变量设置
			this.showYearVarSettingForm();
			break;
		case "btn_floatsetting"://浮动设置
			if (this.hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)){
				return;
			}
			this.showFloatSettingForm();
			break;
		case "btn_save":// 保存
			// A true result means the range rules failed, and saving stops.
			if(checkRangeRule()){
				return;
			}
            checkPropertyExist();//校验属性是否存在
            //添加子模型逻辑
			canDoOperation("btn_save");
            Set<Long> save = new HashSet<>(2);
            save.add(this.getTemplateModel().getTemplateBaseInfo().getId());
            updateSubSign("btn_save", this.getTemplateModel().getTemplateBaseInfo().getNumber(), save);
            // The flag tells the shared save path whether this save is a plain save or a publish.
            this.getPageCache().put("template_publish", "false"); // 是否是发布
			this.actionSave();
			break;
		case "btn_publish":
			log.error("disable btn_plulish");
			// The publish button stays disabled while checks run, so it cannot be clicked twice.
			// Every early return re-enables it.
			this.getView().setEnable(false, "btn_publish");
			//发布操作
			if(checkRangeRule()){
				log.error("open btn_plulish");
				this.getView().setEnable(true, "btn_publish");
				return;
			}
			if (checkMobReport()){
				log.error("open btn_plulish");
				this.getView().setEnable(true, "btn_publish");
				return;
			}
            checkPropertyExist();//校验属性是否存在
            boolean filterDimContain = checkFilterDimContainRowAndCol();
            // When a filter dimension hits both row and column dimensions of one area, publishing
            // waits for the "publish_filter_dim_check" confirmation; otherwise it goes ahead at
            // once.
            if (filterDimContain) {
                this.getView().showConfirm(
                        ResManager.loadKDString("筛选维度同时包含了列维度和行维度，筛选数据采用整行或列隐藏的形式，可能会影响数据完整性，建议仅使用行维或列维筛选。", "FixTemplateProcess_56", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("publish_filter_dim_check"));
                break;
            }
            afterPublishFilterDimCheck();
			break;
		case "btn_preview"://模板预览
			this.getspreadContainer().getSpreadJson("showPreviewForm");
			break;
		case "btn_weavedesc":
			this.openWeaveDescPage();
			break;
		case "btn_formula":
			// Cells that already carry a linked-report hyperlink may not also get compile
			// properties.
			List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
			if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("该区域已设置联查报表，不允许再设置编制属性",
								"FixTemplateProcess_65", "epm-eb-formplugin"));
				return;
			}
			TemplateFormulaUtil.getInstance().showFormulaPage(this, this.getSpreadSelector(), this.getTemplateModel(), true);
			break;
		case "btn_mobrptsetting"://移动报表
			if (this.hasMutexPageOpen(EB_MOBREPORTSETTING)){
				return;
			}
			this.onClickMobReportSetting();
			break;
		case "btn_dynamic_title":
			this.showDynamicTitleSettingForm();
			break;
		case "updatehyperlink":
			// Hyperlink updates need a saved template id; the work continues in the
			// "updateCellInfo" spread callback.
			if (this.getTemplateModel() == null || this.getTemplateModel().getTemplateBaseInfo() == null || IDUtils.isNull(this.getTemplateModel().getTemplateBaseInfo().getId())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先保存模板后再使用该功能", "FixTemplateProcess_62", "epm-eb-formplugin"));
				return;
			}
			this.getspreadContainer().getSpreadJson("updateCellInfo");
			break;
		case "btn_rptsection":
			AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(this.getTemplateModel(), this.getView());
			break;

		default:
			changebtnUnit(evt.getItemKey());
			break;
		}

	}

	private void showDynamicTitleSettingForm() {
		String area = null;
		// A missing selection or an empty selected rectangle falls back to A1:A1, so the lookup
		// below still runs and only finds an area when A1 lies inside one.
		if(this.getSpreadSelector()==null || StringUtils.isEmpty(area = this.getSpreadSelector().getRect())){
			area = "A1:A1";
		}
		IMultiAreaSetting currentArea = this.getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",  "epm-eb-formplugin"));
			return;
		}

		String startPosition = currentArea.getStartPosition();
		// The start position is expected as two parts split by a colon; any other shape ends the
		// method without a message.
		String[] split = startPosition.split(":");
		if (split.length != 2) {
			return;
		}
		//预留的标题行位置
		String rowPosition = split[1];
		// The second part is the reserved title row position; "0" means the area reserved no
		// dynamic title row, so the title form is not opened.
		if ("0".equals(rowPosition)) {
			this.getView().showTipNotification(ResManager.loadKDString("选中的数据区域没有预留动态标题列行。", "FixTemplateProcess_60",  "epm-eb-formplugin"));
			return;
		}

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(EB_FIXTEMPLATE_TITLE);
		// The child page id is the parent page id plus the form id, so each template page has at
		// most one title-setting page at a time.
		formShowParameter.setPageId(this.getView().getPageId() + EB_FIXTEMPLATE_TITLE);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCaption(ResManager.loadKDString("列标题设置", "FixTemplateProcess_61", "epm-eb-formplugin"));
		List<String> coldims = currentArea.getColdims();
		// The area's dynamic title and column dimensions go to the child form as Base64 strings
		// because custom params carry simple values only; the close callback
		// "callBackDynamicTitleSetting" receives the result.
		formShowParameter.setCustomParam("dynamicTitle", SerializationUtils.serializeToBase64(currentArea.getFixTemplateDynTitle()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		formShowParameter.setCustomParam("coldims", SerializationUtils.serializeToBase64(coldims));
		formShowParameter.setCustomParam("rowHeaderSize", currentArea.getRowHeaders().size());
		formShowParameter.setCustomParam("areaRange", currentArea.getAreaRange());
		formShowParameter.setCustomParam("startPosition", startPosition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBackDynamicTitleSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * This finishes a publish once the filter-dimension check is passed or confirmed, and saves
	 * with the publish flag set to "true".
	 */
	private void afterPublishFilterDimCheck() {
		//添加子模型逻辑
		canDoOperation("btn_publish");
		Set<Long> publish = new HashSet<>(2);
		publish.add(this.getTemplateModel().getTemplateBaseInfo().getId());
		updateSubSign("btn_save", this.getTemplateModel().getTemplateBaseInfo().getNumber(), publish);
        this.getPageCache().put("template_publish", "true"); // 是否是发布
		this.actionSave();
	}

	/**
	 * This returns true when, in any area with both row and column dimensions, the filter
	 * dimensions share at least one member with each. Areas missing either side are skipped.
	 */
	private boolean checkFilterDimContainRowAndCol() {
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null || CollectionUtils.isEmpty(templateModel.getFilterDims()) || CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
			return false;
		}
		boolean filterDimContainRowAndCol = false;
		List<String> filterDims = templateModel.getFilterDims();
		for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
			List<String> rowDims = areaRange.getRowdims();
			List<String> colDims = areaRange.getColdims();
			if (CollectionUtils.isEmpty(rowDims) || CollectionUtils.isEmpty(colDims)) {
				continue;
			}
			if (!Collections.disjoint(filterDims, rowDims) && !Collections.disjoint(filterDims, colDims)) {
				filterDimContainRowAndCol = true;
				break;
			}
		}
		return filterDimContainRowAndCol;
	}

	/**
	 * 校验属性值是否存在
	 */
	private void checkPropertyExist() {
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null || CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
			return;
		}
		Long modelId = getModelId();
		List<Map<String, String>> allF7items = new ArrayList<>(16);
		for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
			if (areaRange.getDimPropertys() == null) {
				continue;
			}
			List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(), modelId);
			if (CollectionUtils.isEmpty(f7items)) {
				continue;
			}
			allF7items.addAll(f7items);
		}
		DimPropertyHelper.checkPropertyIsExist(modelId, allF7items);
	}

    /**
     * 移动报表设置页面仍打开时，提示先保存移动报表设置
     * @return 是否需要先保存移动报表设置
     */
    private boolean checkMobReport() {

        String pageId = getPageCache().get("mob_pageid");
        IFormView mainPageView = this.getView().getMainView();
        if (StringUtils.isEmpty(pageId) || mainPageView == null) {
            return false;
        }

        IFormView childFormView = mainPageView.getView(pageId);
        if (childFormView == null) {
            return false;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("请先保存移动报表设置。", "MobReportSettingPlugin_17", "epm-eb-formplugin"));
        return true;
    }


}
