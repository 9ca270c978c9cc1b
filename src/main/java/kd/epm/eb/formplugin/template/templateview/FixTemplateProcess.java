/*
 * Runs the designer page for a fixed-layout budget template. It loads the template model from the
 * page cache or the form parameters, draws each data area onto the spreadsheet control, and
 * handles toolbar clicks, typed cell values, member pickers (F7) and child-form close callbacks.
 * Each of these changes the model and then caches it again. The page cache is the shared state:
 * "TemplateModel" holds the serialized model and "bgtemplate_info" holds the base info, so most
 * handlers call getTemplateModel first and cacheTemplateModel after a change. Saving takes two
 * round trips: actionSave asks the client for the spread JSON, and saveSpreadJson receives it and
 * writes the template record inside a transaction.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateCellHyperLinkUpdateUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitle;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import org.apache.commons.collections4.CollectionUtils;

/**
* @Description 固定模板编制流程-数据布局插件
 *
 * 模板开发/查看
 *
 * @Description 固定模板插件
 *
 */
public class FixTemplateProcess extends AbstractSpreadPlugin
		implements ITemplateModelSupport, BeforeF7SelectListener,EbMembPerm,BgmdMainSubController,ISpreadRightClickSupport {
	
	/**
	 * Key of the toolbar whose item clicks reach itemClick. registerListener subscribes to it.
	 */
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

	/**
	 * Form id of the dynamic column-title page. It is also appended to this page's id to give that
	 * child a fixed page id, so each designer page has at most one title child under a predictable
	 * id.
	 */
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
    /**
     * Page-cache key for the JSON of the dimension whose member F7 is open. spreadF7Click writes
     * it and getCurrentDimNumber reads it back. Both use the literal text rather than this
     * constant.
     */
    private static final String SPREADF7_DIMENSION = "cache_spreadf7_dimension";

    /**
     * Offset signs searched by getNumberName. For a budget-period entry such as "P1+2", the text
     * before the first sign found ("P1") is used as the lookup key.
     */
    private static final List<String> symbol = new ArrayList<>(Arrays.asList("+", "-"));

	/**
	 * Custom-parameter key carrying the template's default member display type to the metric style
	 * page. showMetricStyleForm uses the same literal.
	 */
	private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";//维度成员默认显示方式

	/**
	 * Action id of the child form closed most recently, assigned at the top of closedCallBack.
	 * appendRowsAndCols4SelectedArea reads it so that a float-setting repaint does not move the
	 * per-area property cache a second time.
	 */
	private String actionType; //用于判断操作类型

	/**
	 * Container for the hidden "spread_cache" control, created on demand by
	 * getCacheSpreadContainer. Publishing redraws the published layout into it and takes its JSON,
	 * leaving the visible designer sheet untouched.
	 */
	private ISpreadContainer cacheSpreadContainer;//报表容器

	//浮动样式
	private Map<String, Map<String, Object>> floatStyle = new HashMap<>(10);

	/**
	 * Memoised by getModelCacheHelper(boolean). It stays null until the first call with isCreate
	 * true and is then reused for the life of this plugin instance.
	 */
	private IModelCacheHelper modelCacheHelper;


	/**
	 * Adds nothing to the base initialisation. Listeners are wired in registerListener.
	 */
	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Besides the base listeners, subscribes this plugin to the toolbar so item keys such as
	 * btn_save and btn_publish arrive in itemClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBARAP);
	}

	/**
	 * Initialises the page after the data model exists. The branch depends on whether the base
	 * info already carries a saved id.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Id 0 or null means an unsaved template. Every id check in this class treats both the
		// same way.
		Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
		if (templateid != null && templateid != 0) { // 修改模板

			// 重新构建报表
			this.rebuildSpreadView();
			// The "edit" flag tells saveTemplateModel that this template already exists, so the
			// duplicate-number check against other templates is skipped on save.
			this.getPageCache().put(ISEDIT, "1");
			// Takes the template mutex through TemplateMutexServiceHelper. beforeClosed releases
			// it through unlockReport once the page closes without unsaved changes.
			this.lockReport();

			// Restores the display type saved on the template, so buildSpreadRowColDimension below
			// and getNumberName later use the same name/number format the author last chose.
			setSpreadShowType(getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
			//清理无效维度视图
			FixTemplateProcessHelper.removeInvalidDimensionViews(this.getTemplateModel());
			// Invalid views were just removed. updateView returns a map with one entry per area
			// whose dimensions fall in different views. A non-empty map produces an error and
			// leaves the model uncached. An empty map lets the cleaned model be cached.
			Map<String, String> map = FixTemplateProcessHelper.updateView(this.getTemplateModel(), this.getModelCacheHelper(), true);
			// Each conflict adds one formatted fragment. The fixed suffix asking the user to
			// change the template is appended once after the loop.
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

			// Property header names are reloaded before the member names are refreshed. The true
			// flag makes buildSpreadRowColDimension fetch current member names from the model
			// cache instead of the names stored at save time.
			this.resetDimPropertyName();
			this.buildSpreadRowColDimension(getSpreadShowType(), true);

		} else { // 创建模板
			// New template: an empty book with a single sheet named "Sheet1" is drawn.
			// saveSpreadJson later reads the data table of a sheet with exactly that name.
			IEBook book = new EBook(new String[] { "Sheet1" });
			this.getspreadContainer().rebuildSpread(book.getEmptyJson());
			// Default sheet size is cached because updateAreaAfterBatMembsSet compares area ends
			// with these counts to decide how many rows and columns to append. For an existing
			// template, rebuildSpreadView caches the real counts instead.
			this.getPageCache().put(COLUMNCOUNT, String.valueOf(AbstractESheet.getDefaultMaxCol()));
			this.getPageCache().put(ROWCOUNT, String.valueOf(AbstractESheet.getDefaultMaxRow()));
		}

		// Runs for both branches: draws the viewpoint/page panel, refreshes the unit button and
		// hides the toolbar and context-menu items that do not apply.
		this.rebuildPageView();
		this.refreshBtnUnitStyle();
		this.hideToolbarAndContextMenuItems();
		// A published template loses its Save button. Only Publish stays available.
		if (checkTemplateIsPublish()) {
			this.getView().setVisible(false, new String[] { "btn_save" });
		}

		// The data-unit button stays hidden here even though refreshBtnUnitStyle above still
		// updates its style.
		this.getView().setVisible(false, new String[]{"btn_dataunit"});
		// These two Base64 snapshots (row/column dims and members per dimension) are the baseline
		// that checkMember compares against before saving. actionSave refreshes them after each
		// save attempt.
		getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(this.getTemplateModel().getRowcolDims()));//行列维度
		getView().getPageCache().put("members", SerializationUtils.serializeToBase64(this.dealWithMember()));
		// Copies property selections saved per area into the page cache, under keys built by
		// getAreaCacheKey.
		initDimPropertyData();
        getView().setVisible(false, "spread_cache");
        // The report-section button appears only when isNewEbForm returns false.
        getView().setVisible(!isNewEbForm(), "btn_rptsection");
    }
	
	/**
	 * Dispatches toolbar clicks by item key. Keys without a case go to changebtnUnit, which
	 * ignores everything except the five unit buttons.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Default display type 1. Only the display-type buttons below replace it.
		int showType = 1;
		switch (evt.getItemKey()) {
		case "btn_baseinfo"://基本信息
			this.showBaseInfoForm();
			break;
		case "btn_dimsetting"://拖拽维度列表设置
			this.showDimSettingForm();
			break;
		case "btn_areasetting"://区域设置
			// The area, batch-member, float and mobile-report setting pages exclude each other: if
			// any one of them is open, none of the others opens.
			if (this.hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)){
				return;
			}
			// Without a selection there is no range to turn into an area, so the click ends with
			// an error tip.
			if(this.getSpreadSelector()==null){
				this.getView().showErrorNotification(ResManager.loadKDString("请选择要设置的区域。","FixTemplateProcess_33",  "epm-eb-formplugin"));
				return;
			}
			// When the selection overlaps an existing area, that area (the first match) is edited.
			// Otherwise the selection becomes a new area.
			List<IMultiAreaSetting> areaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
			if(areaSetting!=null&&areaSetting.size()>0){
				// Asks the client for the spread JSON. The reply arrives in
				// showAreaSettingFormSpread, which caches the sheet's row and column count under
				// "point" for the setting page.
				this.getspreadContainer().getSpreadJson("showAreaSettingFormSpread");
				this.showAreaSettingForm(areaSetting.get(0));
			}else {
				// With two or more areas, the new selection must keep the arrangement they already
				// have. If the existing areas sit side by side but the selection would stack below
				// them, the two overlap strings differ and the new area is refused.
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
			// Every area touching the selection is listed in the confirmation. The actual removal
			// happens in confirmCallBack under btn_deletearea_callback, and only if the user
			// confirms.
			List<IMultiAreaSetting>  overlapAreas = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), this.getTemplateModel().getAreaRanges());
			if(overlapAreas!=null&&overlapAreas.size()>0){
				StringBuilder sb = new StringBuilder(ResManager.loadKDString("确认删除数据区域", "FixTemplateProcess_34",  "epm-eb-formplugin"));
				for(IMultiAreaSetting area : overlapAreas){
					sb.append(area.getAreaRange()).append(",");
				}
				// Removes the trailing comma, so two areas read "B2:D5,F2:H5" in the message. When
				// no area overlaps, no dialog is shown at all.
				sb.deleteCharAt(sb.length() - 1);
				sb.append(ResManager.loadKDString("？如确认将删除该区域内所有维度成员相关设置信息。", "FixTemplateProcess_35",  "epm-eb-formplugin"));
				this.getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_deletearea_callback"));
			}
			break;
		case "btn_batchdimemsetting"://批量成员设置
			// Blocked when any page of the mutex group is open, because all of them edit the same
			// area and the last one to close would overwrite the others.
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
			// Chooses the display-type index by button. btn_showsimnamenum is the final fallback
			// of the chained conditional and maps to SIMNAMENUMBER.
			showType = "btn_shownumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() :
					"btn_closenumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NAME.getIndex() :
					"btn_showonlynumber".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.NUMBER.getIndex() :
					"btn_showsimname".equals(evt.getItemKey()) ? MemberDisplayTypeEnum.SIMPLENAME.getIndex() : MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
			// Cached before repainting, because buildSpreadRowColDimension, updateFixMemberCells
			// and getNumberName all read the cached value rather than this local variable.
			setSpreadShowType(showType);
			// Names are refreshed from the model cache as part of switching, so a changed display
			// type also picks up renamed members.
			this.buildSpreadRowColDimension(showType, true);
			this.resetDimPropertyName();
			getView().showSuccessNotification(ResManager.loadKDString("切换成功。", "FixTemplateProcess_36",  "epm-eb-formplugin"));
			break;
		case "btn_refreshname":
			// Re-renders with the current cached display type. Only member names are reloaded;
			// property headers are not touched.
			this.buildSpreadRowColDimension(getSpreadShowType(), true);
			getView().showSuccessNotification(ResManager.loadKDString("刷新维度名称成功。", "FixTemplateProcess_25",  "epm-eb-formplugin"));
			break;
		case "btn_metriccellstyle"://指标单元格样式
			// The metric cell style and display setting buttons open the same form. Its result
			// comes back under eb_metriccellstyle.
			this.showMetricStyleForm();
			break;
		case "btn_displaysetting"://显示设置
			// Same form as btn_metriccellstyle. The page carries both the style list and the
			// default display type.
			this.showMetricStyleForm();
			break;
		case "btn_yearvar":		//年份变量设置
			// Opens the base-year variable page. Its close callback "callBacksetBaseYear" has no
			// handling in closedCallBack.
			this.showYearVarSettingForm();
			break;
		case "btn_floatsetting"://浮动设置
			// The float page shares the area-setting mutex group, so it cannot open while any of
			// the four setting pages is open.
			if (this.hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)){
				return;
			}
			this.showFloatSettingForm();
			break;
		case "btn_save":// 保存
			// Save path. The arrangement check can stop the save with an error. The property
			// check, the sub-model checks and clearing the publish flag then run, in that order,
			// before actionSave.
			if(checkRangeRule()){
				return;
			}
            // Property items of all areas are validated before anything is written.
            checkPropertyExist();//校验属性是否存在
            //添加子模型逻辑
			canDoOperation("btn_save");
            // Id set handed to the main/sub-model controller together with the template number.
            Set<Long> save = new HashSet<>(2);
            save.add(this.getTemplateModel().getTemplateBaseInfo().getId());
            // Marks the sub-model sign for this template number under the save control type.
            updateSubSign("btn_save", this.getTemplateModel().getTemplateBaseInfo().getNumber(), save);
            // Clearing "template_publish" makes checkIsClickPublish false, so saveTemplateModel
            // keeps the record's status and skips the publish-only checks.
            this.getPageCache().put("template_publish", "false"); // 是否是发布
			// Only requests the spread JSON. The record is written later, in saveSpreadJson.
			this.actionSave();
			break;
		case "btn_publish":
			// Publish path. The button is disabled while checks run. Each early return enables it
			// again, and actionSave and saveTemplateModel also enable it when they finish.
			log.error("disable btn_plulish");
			this.getView().setEnable(false, "btn_publish");
			//发布操作
			if(checkRangeRule()){
				// Re-enabled because the arrangement check failed and no save will follow.
				log.error("open btn_plulish");
				this.getView().setEnable(true, "btn_publish");
				return;
			}
			// An open mobile-report settings page stops publishing until that page is saved and
			// closed.
			if (checkMobReport()){
				log.error("open btn_plulish");
				this.getView().setEnable(true, "btn_publish");
				return;
			}
            // Property existence is checked before publish too, as on the save path.
            checkPropertyExist();//校验属性是否存在
            // If any area filters on dimensions that appear in both its row and column dims, the
            // user must confirm first. Publishing then resumes in confirmCallBack under
            // "publish_filter_dim_check".
            boolean filterDimContain = checkFilterDimContainRowAndCol();
            // The confirm dialog replaces the direct call. The break below keeps
            // afterPublishFilterDimCheck from running twice.
            if (filterDimContain) {
                this.getView().showConfirm(
                        ResManager.loadKDString("筛选维度同时包含了列维度和行维度，筛选数据采用整行或列隐藏的形式，可能会影响数据完整性，建议仅使用行维或列维筛选。", "FixTemplateProcess_56", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("publish_filter_dim_check"));
                break;
            }
            // No conflicting filter: publish continues at once.
            afterPublishFilterDimCheck();
			break;
		case "btn_preview"://模板预览
			// The preview needs the live sheet, so the client JSON goes to showPreviewForm.
			this.getspreadContainer().getSpreadJson("showPreviewForm");
			break;
		case "btn_weavedesc":
			// Opens the weave-description page. Its url and description are later read from the
			// page cache by saveWeaveDescAttachment.
			this.openWeaveDescPage();
			break;
		case "btn_formula":
			// A selection that overlaps an outside-area report hyperlink cannot also take formula
			// settings. The tip stops the formula page from opening.
			List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
			if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("该区域已设置联查报表，不允许再设置编制属性",
								"FixTemplateProcess_65", "epm-eb-formplugin"));
				return;
			}
			// Opens the formula page for the current selection. Its result returns under
			// "setFormula".
			TemplateFormulaUtil.getInstance().showFormulaPage(this, this.getSpreadSelector(), this.getTemplateModel(), true);
			break;
		case "btn_mobrptsetting"://移动报表
			// Same mutex group as the area settings.
			if (this.hasMutexPageOpen(EB_MOBREPORTSETTING)){
				return;
			}
			// Opens the mobile setting page as a floating child page with a fixed page id.
			this.onClickMobReportSetting();
			break;
		case "btn_dynamic_title":
			// Opens the dynamic-title page for the selected area.
			this.showDynamicTitleSettingForm();
			break;
		case "updatehyperlink":
			// Repair only works on a saved template, because updateCellInfo writes the cleaned
			// model straight into the stored record selected by id.
			if (this.getTemplateModel() == null || this.getTemplateModel().getTemplateBaseInfo() == null || IDUtils.isNull(this.getTemplateModel().getTemplateBaseInfo().getId())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先保存模板后再使用该功能", "FixTemplateProcess_62", "epm-eb-formplugin"));
				return;
			}
			// The client answers with the spread JSON, which goes to updateCellInfo(Object).
			this.getspreadContainer().getSpreadJson("updateCellInfo");
			break;
		case "btn_rptsection":
			// Opens the report-section form for this template.
			AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(this.getTemplateModel(), this.getView());
			break;

		default:
			// Unit buttons such as btn_unit6 set the data unit. Any other key is ignored.
			changebtnUnit(evt.getItemKey());
			break;
		}

	}

	/**
	 * Opens the column-title page for the area under the selection, or under A1:A1 when nothing is
	 * selected.
	 */
	private void showDynamicTitleSettingForm() {
		// The assignment inside the condition below stores the selection's range in area before it
		// is tested for emptiness.
		String area = null;
		// A1:A1 serves as the fallback lookup key, so the selection-based area search always gets
		// a range.
		if(this.getSpreadSelector()==null || StringUtils.isEmpty(area = this.getSpreadSelector().getRect())){
			area = "A1:A1";
		}
		// Without an area at the position, the title page has nothing to configure.
		IMultiAreaSetting currentArea = this.getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",  "epm-eb-formplugin"));
			return;
		}

		// The start position must split into exactly two parts around ":". Any other shape ends
		// the method silently.
		String startPosition = currentArea.getStartPosition();
		// The second part is read as the reserved title position.
		String[] split = startPosition.split(":");
		if (split.length != 2) {
			return;
		}
		//预留的标题行位置
		String rowPosition = split[1];
		// "0" means no title row was reserved when the area was set up, so there is nowhere to put
		// the titles.
		if ("0".equals(rowPosition)) {
			this.getView().showTipNotification(ResManager.loadKDString("选中的数据区域没有预留动态标题列行。", "FixTemplateProcess_60",  "epm-eb-formplugin"));
			return;
		}

		// The page receives the current titles, the column dims, the row-header count, the range
		// and the start position. Its result returns under callBackDynamicTitleSetting.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(EB_FIXTEMPLATE_TITLE);
		// The page id is derived from this page's id, so each designer page owns a single title
		// child.
		formShowParameter.setPageId(this.getView().getPageId() + EB_FIXTEMPLATE_TITLE);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setCaption(ResManager.loadKDString("列标题设置", "FixTemplateProcess_61", "epm-eb-formplugin"));
		List<String> coldims = currentArea.getColdims();
		// Titles travel Base64-serialized and are replaced wholesale by setDynamicTitle when the
		// page closes.
		formShowParameter.setCustomParam("dynamicTitle", SerializationUtils.serializeToBase64(currentArea.getFixTemplateDynTitle()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
		formShowParameter.setCustomParam("coldims", SerializationUtils.serializeToBase64(coldims));
		// The row-header count goes along with the column dims, giving the page the number of
		// header columns in the area.
		formShowParameter.setCustomParam("rowHeaderSize", currentArea.getRowHeaders().size());
		formShowParameter.setCustomParam("areaRange", currentArea.getAreaRange());
		formShowParameter.setCustomParam("startPosition", startPosition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// Handled by setDynamicTitle, which applies the list to the area overlapping the current
		// selection.
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBackDynamicTitleSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Publish continuation shared by the direct path and the confirm dialog. It sets
	 * "template_publish" to "true" so saveTemplateModel marks the record published, runs the
	 * publish-only checks and rebuilds the export copy.
	 */
	private void afterPublishFilterDimCheck() {
		//添加子模型逻辑
		canDoOperation("btn_publish");
		// Id set for the main/sub-model controller, as on the save path.
		Set<Long> publish = new HashSet<>(2);
		publish.add(this.getTemplateModel().getTemplateBaseInfo().getId());
		// The sign is updated under the save control type on publish as well.
		updateSubSign("btn_save", this.getTemplateModel().getTemplateBaseInfo().getNumber(), publish);
        // Must be set before actionSave, because saveSpreadJson and saveTemplateModel check this
        // flag when the client replies.
        this.getPageCache().put("template_publish", "true"); // 是否是发布
		// Requests the spread JSON. The write and the status change follow in saveSpreadJson.
		this.actionSave();
	}

	/**
	 * Returns true as soon as one area's row dims and column dims each share a dimension with the
	 * filter list. Areas lacking either list are skipped. For example, filters [Entity, Account],
	 * rows [Account] and cols [Period, Entity] give true; cols [Period] alone gives false.
	 */
	private boolean checkFilterDimContainRowAndCol() {
		ITemplateModel templateModel = getTemplateModel();
		// No filters or no areas means there is nothing to conflict.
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
			// Collections.disjoint is true when no element is shared, so both negations together
			// mean the filters touch both axes of the same area.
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
		// Gathers property F7 items from every area and checks them in a single DimPropertyHelper
		// call. Areas without properties add nothing.
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null || CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
			return;
		}
		// The model id comes from getModelId, which may read the page cache, the form parameters
		// or the template model.
		Long modelId = getModelId();
		List<Map<String, String>> allF7items = new ArrayList<>(16);
		for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
			if (areaRange.getDimPropertys() == null) {
				continue;
			}
			// Turns the area's property objects into F7 item maps for this model.
			List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(), modelId);
			if (CollectionUtils.isEmpty(f7items)) {
				continue;
			}
			allF7items.addAll(f7items);
		}
		// One check covers every property referenced by any area.
		DimPropertyHelper.checkPropertyIsExist(modelId, allF7items);
	}

    /**
     * 移动报表设置页面仍打开时，提示先保存移动报表设置
     * @return 是否需要先保存移动报表设置
     */
    private boolean checkMobReport() {

        // "mob_pageid" stores the id of the mobile setting page. closedCallBack removes it under
        // "mobReportSetting", so an entry left behind while the page is gone is caught below.
        String pageId = getPageCache().get("mob_pageid");
        // Child pages are looked up through the main view, because that is where the mobile page
        // was registered.
        IFormView mainPageView = this.getView().getMainView();
        if (StringUtils.isEmpty(pageId) || mainPageView == null) {
            return false;
        }

        // The page counts as open only while the main view can still resolve it. A stale id
        // returns false.
        IFormView childFormView = mainPageView.getView(pageId);
        if (childFormView == null) {
            return false;
        }
        // Returns true after the tip, which makes the publish click enable the button again and
        // stop.
        this.getView().showTipNotification(
                ResManager.loadKDString("请先保存移动报表设置。", "MobReportSettingPlugin_17", "epm-eb-formplugin"));
        return true;
    }

    /**
     * 校验行列规则：多个区域间需保持横向、纵向或无交叉其中一种排列方式，否则提示并返回true
     *
     * @return true=已提示错误信息
     */
    private boolean checkRangeRule() {
        // Fewer than two areas always pass.
        if (getTemplateModel().getAreaRanges().size() > 1) {
            // Only the "rowcol" result is refused, meaning areas that cross in both directions.
            // Purely horizontal, purely vertical or non-crossing layouts pass.
            String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            // True means the error has already been shown and the caller must stop.
            if ("rowcol".equals(existingOverlap)) {
                this.getView().showErrorNotification(ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。", "FixTemplateProcess_24", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true when the form is one of the four mutually exclusive setting forms and any of
     * those four child pages (this page id plus form id) is still resolvable. Any other form id
     * returns false.
     */
    private boolean hasMutexPageOpen(String formId) {
        if (("eb_batchdimemsetting".equals(formId)
            || "eb_fixtemplateareasetting".equals(formId)
            || "eb_floatsetting".equals(formId)
            || "eb_mobreportsetting".equals(formId))) {
            // The same pageId-plus-formId scheme is used by the show methods that set fixed page
            // ids.
            String pageId = this.getView().getPageId();
            return (this.getView().getView(pageId + "eb_batchdimemsetting") != null
                || this.getView().getView(pageId + "eb_fixtemplateareasetting") != null
                || this.getView().getView(pageId + "eb_floatsetting") != null
                || this.getView().getView(pageId + "eb_mobreportsetting") != null);
        }
        return false;
    }

    /**
     * Only templates whose quoted members mark them as variable-based ("1") load the variable map.
     * Otherwise an empty map is passed on.
     */
    private Map<String, Map<String, String>> getTemplateVars() {
        Map<String, Map<String, String>> returns = new HashMap(16);
        // The marker is derived from the quoted members on each call, so it follows the current
        // layout rather than the saved record.
        if ("1".equals(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()))) {
            returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", getModelId());
        }
        return returns;
    }

    /**
     * Thin wrapper so buildSpreadRowColDimension passes the variable map together with each
     * member's name, number and dimension.
     */
    private String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap) {
        return TemplateVarCommonUtil.getVarDimName(name, number, dimKey, varNumberNameMap);
    }

    /**
     * 构建行列维度区域名称
     *
     * @param memberDisplayType 成员显示类型
     * @param needRefreshName   是否从模型缓存刷新成员名称
     */
    private void buildSpreadRowColDimension(int memberDisplayType, boolean needRefreshName) {
        // Collects every member cell of all areas at spread coordinates, optionally refreshes the
        // name from the model cache, formats it for the display type and sends all cells to the
        // spread in a single update. Property cells and hyperlink cells are skipped.
        List<String> longDisplayDimNums = new ArrayList<>(16);
        // Loaded once per call and shared by every cell.
        Map<String, Map<String, String>> varNumberNameMap = getTemplateVars();
        // False: float cells are kept. getListECellFromAreaRanges drops them only when passed
        // true.
        Map<String, List<ECell>> areaCells = getListECellFromAreaRanges(false);
        List<ECell> cells = new LinkedList();
        // Looked up from the model id directly rather than through the memoised helper field.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (areaCells != null) {
            // View ids are cached per dimension number and area start key, e.g. "Account_B2", so
            // each pair is resolved once per call however many cells share it.
            Map<String, Long> viewIdCache = new HashMap<>(16);
            for (Map.Entry<String, List<ECell>> entry : areaCells.entrySet()) {
                String areaIndex = entry.getKey();
                for (ECell e : entry.getValue()) {
                    // Property cells hold property values and hyperlink cells hold link text.
                    // Neither is a member name to reformat.
                    if (TemplateHelper.checkPropertyCell(e) ||
                        e.getUserObject("templateId") != null) {
                        continue;
                    }
                    // The cell value is the member number. The stored name is the fallback when no
                    // refresh happens or the member is not found.
                    String memNumber = String.valueOf(e.getValue());
                    String memName = String.valueOf(e.getUserObject("name"));
                    // With needRefreshName false, names stay as saved in the model. This is
                    // cheaper but can show outdated names.
                    if (needRefreshName) {
                        String dimNumber = String.valueOf(e.getUserObject("dimnumber"));
                        // Cache key is dimension number plus "_" plus area start.
                        Long viewId = viewIdCache.get(dimNumber + "_" + areaIndex);
                        if (viewId == null) {
                            viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(getTemplateModel().getDimensionView(), dimNumber, areaIndex));
                            viewIdCache.put(dimNumber + "_" + areaIndex, viewId);
                        }
                        // Looked up by dimension, view and number. When the member is not found,
                        // the stored name and simple name stay.
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                        if (member != null) {
                            memName = member.getName();

                            // A non-empty simple name overwrites the cell's "simplename", so the
                            // simple-name display types show current data.
                            String simpleName = member.getSimpleName();
                            if(StringUtils.isNotEmpty(simpleName)){
                                e.setUserObject("simplename", simpleName);
                            }
                        }
                    }
                    // Lets TemplateVarCommonUtil replace the name for variable members, using the
                    // map loaded above.
                    memName = getVarDimName(memName, memNumber, String.valueOf(e.getUserObject("dimnumber")), varNumberNameMap);
                    // Sets the text shown in the cell for the chosen display type.
                    setCellValueByDisplayType(memberDisplayType, e, memName, longDisplayDimNums);
                    cells.add(e);
                }
            }
            // Only runs when the model has an area list. getListECellFromAreaRanges returns null
            // otherwise.
            getspreadContainer().updateCellValue2(cells);
        }
    }

    private void buildSpreadRowColDimension(int memberDisplayType) {
        buildSpreadRowColDimension(memberDisplayType, false);
    }

    /**
     * 将 areaRanges 里面的 iSheet 数据，转为 ECell
     */
    private Map<String, List<ECell>> getListECellFromAreaRanges(boolean includeFloatCell) {
        // Maps each area's start key to copies of its cells moved to absolute spread positions by
        // adding the data start point (x is the column, y the row). Example: data start (2,2)
        // turns sheet cell row 1 col 0 into row 3 col 2. Returns null when the model has no area
        // list.
        List<IMultiAreaSetting> areaSettings = getTemplateModel().getAreaRanges();
        if (areaSettings != null) {
            Map<String, List<ECell>> areaCells = new HashMap<>(16);
            // Areas with equal start keys would share one map entry; the later area replaces the
            // earlier one.
            areaSettings.forEach(area -> {
                List<ECell> eCells = new ArrayList<>(16);
                areaCells.put(area.getAreaRangeStart(), eCells);
                // Absolute data start of the area, derived from its range and stored start
                // position.
                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                int startCol = startPoint.x;
                int startRow = startPoint.y;
                ISheet sheet = area.getAreaSheet();
                // packageIntoECells gives the sheet's cells with area-relative row and column
                // indexes.
                List<ECell> originCells = sheet.packageIntoECells();
                for (ECell cell : originCells) {
                    // Float cells are dropped only when the caller asks for it.
                    if (includeFloatCell && cell.isFloatCell()) {
                        continue;
                    }
                    // Property cells never appear in the result.
                    if (TemplateHelper.checkPropertyCell(cell)) {
                        continue;
                    }
                    // New cells are built so the positions can change without touching the area's
                    // own sheet.
                    ECell c = new ECell();
                    c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
                    c.setValue(cell.getValue());
                    if (cell.hasUserObject()) {
                        cell.getUserObject().entrySet().forEach(e -> {
                            c.setUserObject(e.getKey(), e.getValue());
                        });
                    }
                    // Hyperlink cells go back to their sheet-local row and column. The shifted
                    // position set just above is discarded for them.
                    if (cell.getUserObject("templateId") != null) {
                        c.setRowAndCol(cell.getRow(), cell.getCol());
                    }
                    eCells.add(c);
                }
            });
            return areaCells;
        }
        return null;
    }

    /**
     * 保存固定区域信息保存
     */
    private void actionSave() {
        // checkMember returns true when it has already shown a blocking message. Only when it
        // returns false are dynamic titles refreshed and the spread JSON requested. The button and
        // the snapshots below are updated in both cases.
        if (!checkMember()) {
            ITemplateModel templateModel = getTemplateModel();
            List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
            for (IMultiAreaSetting areaSetting : areaSettings) {
                String areaRangeStart = areaSetting.getAreaRangeStart();
                // Absolute start of the area, used to place its dynamic title cells.
                Point areaStartPoint = ExcelUtils.pos2Point(areaRangeStart);
                // Title cells are recomputed from the current area settings, so the saved JSON
                // contains the current title text.
                List<ECell> dynamicTitleCells = FixReportDynamicTitleUtils.getDynamicTitleCells(areaSetting, null, getModelCacheHelper(), areaStartPoint, false);
                // 更新区域的动态标题单元格的显示
                getspreadContainer().updateCellValue2(dynamicTitleCells);
            }

            //更新当前选区
            getspreadContainer().setSelections(new CellArea(0, 0, 1, 1));
            // 获取 spread 数据
            getspreadContainer().getSpreadJson("saveSpreadJson");
        }
        // Re-enabled here because saving a blocked template never reaches saveTemplateModel, which
        // would otherwise enable it.
        getView().setEnable(true, "btn_publish");
        // Refreshes the baseline for the next checkMember comparison. The current layout becomes
        // the reference once the user has been warned or the save has been requested.
        this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(this.getTemplateModel().getRowcolDims()));
        this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
    }

    /**
     * 保存 spreadjson
     *
     * @param o 参数
     */
    public void saveSpreadJson(Object o) {
        // Client reply to actionSave. Locked cells are copied into the model, the serial stored,
        // duplicate cell info removed, and then saveTemplateModel writes the record. A missing
        // model or a non-map reply ends the method silently.
        if (getTemplateModel() == null) {
            return;
        }
        if (!(o instanceof Map)) {
            return;
        }
        // String concatenation turns a missing "data" entry into the text "null" rather than a
        // null reference.
        String spreadserial = ((Map) o).get("data") + "";
        // Parses the client's serialized spread into JSON.
        JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
        // Positions of locked cells in the client sheet. applyLockedCells copies them into the
        // area settings.
        List<Integer[]> lockedCells = DataAndJsonTranslator.getLockedCells(spreadJson);
        // Data table of the sheet named "Sheet1", the name used when an empty book is created.
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(spreadJson, "Sheet1");
        // Must run before saving so the serialized model keeps the client's locking.
        FixTemplateProcessHelper.applyLockedCells(lockedCells, getTemplateModel());
        // Stored on the model and written to the "spreadserial" field by saveTemplateModel.
        this.getTemplateModel().setSpreadSerilal(spreadserial);
        // 去除重复的单元格信息
        updateCellInfo(spreadJson, dataTable, true);
        // 保存区域信息
        saveTemplateModel(spreadJson);
        // After the first successful write the page counts as editing an existing template for
        // later saves.
        getPageCache().put("edit", "1");
    }

    /**
     * 更新单元格信息
     *
     * @param o 参数
     */
    public void updateCellInfo(Object o) {
        // Reply to the repair button: only the spread JSON is parsed, with no data table, and the
        // repair writes the record immediately.
        if (o instanceof Map) {
            String spreadserial = ((Map) o).get("data") + "";
            JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
            // isSave false makes the overload persist and re-cache the cleaned model itself.
            updateCellInfo(spreadJson, null, false);
        }
    }

    /**
     * 更新单元格信息
     *
     * @param spreadJson spread的json
     * @param dataTable  sheet的json
     * @param isSave     是否为保存时调用，非保存时直接写回模板并提示修复成功
     */
    public void updateCellInfo(JSONObject spreadJson, JSONObject dataTable, boolean isSave) {
        // Removes duplicated cell info from the model using the spread JSON. During a save only
        // this in-memory change happens, because saveTemplateModel persists the model afterwards.
        if (getTemplateModel() == null) {
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        // 去除重复的单元格信息
        TemplateCellHyperLinkUpdateUtils.removeRepeatCellInfo(spreadJson, dataTable, templateModel);
        // Repair path (not during a save): the stored record is changed directly.
        if (!isSave) {
            // Loads only the "data" field of the stored template, selected by the current id.
            DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity", "data",
                    new QFilter[]{new QFilter("id", "=", this.getTemplateModel().getTemplateBaseInfo().getId())});
            if (t != null) {
                // Hidden dimensions missing from the dataset are removed first, as in the update
                // branch of saveTemplateModel.
                t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                SaveServiceHelper.save(new DynamicObject[]{t});
            }
            // Re-caches so the next handler sees the repaired model.
            cacheTemplateModel();
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "FixTemplateProcess_63", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Returns true to stop the save after showing a message, false to let it go on. Current
     * row/column dims and members are compared with the snapshots in the page cache, and any size
     * difference or missing entry sets isPageChanged. Account variables are validated. An existing
     * mobile display config must only reference dimensions and members still in the template. A
     * plain layout change produces only a reminder.
     */
    private Boolean checkMember() {
        // Records whether the dims or members differ from the snapshot. By itself it never blocks
        // the save.
        Boolean isPageChanged = false;
        // Current members per dimension, expanded with children, scoped members and period
        // variables by dealWithMember.
        Map<String, Collection<String>> collectionMap = dealWithMember();
        // Snapshot written by afterCreateNewData or by the last actionSave.
        Map<String, Collection<String>> cachedCollectionMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("members"));
        List<String> rowColDims = getTemplateModel().getRowcolDims();
        List<String> cachedRowColDims = SerializationUtils.deSerializeFromBase64(getPageCache().get("rowcoldims"));
        // When either side is empty, the comparison is skipped and isPageChanged stays as it is.
        if (CollectionUtils.isNotEmpty(rowColDims) && CollectionUtils.isNotEmpty(cachedRowColDims)) {
            if (rowColDims.size() != cachedRowColDims.size()) {
                isPageChanged = true;
            }
            for (String rowColDim : rowColDims) {
                if (!cachedRowColDims.contains(rowColDim)) {
                    isPageChanged = true;
                }
            }
        }
        // Account members need an extra check because variable entries must belong to the
        // template's dataset.
        Collection<String> accountNumbers = collectionMap.get(SysDimensionEnum.Account.getNumber());
        if (accountNumbers != null) {
            // Entries starting with "@" are variables. "@CurrentAccount" would be checked; "6001"
            // would not.
            List<String> accountNum = accountNumbers.stream().filter(e -> e.startsWith("@"))
                .collect(Collectors.toList());
            // A non-empty result is an error text that stops the save.
            String checkResult = TemplateVarCommonUtil.checkVarOfAccountByDataSet(accountNum, getModelId(),
                getTemplateModel().getTemplateBaseInfo().getDatasetID());
            if (StringUtils.isNotEmpty(checkResult)) {
                getView().showErrorNotification(checkResult);
                return true;
            }
        }
        // The member-map comparison also needs both sides non-empty. A key missing from the
        // snapshot counts as a change.
        if (!collectionMap.isEmpty() && !cachedCollectionMap.isEmpty()) {
            if (collectionMap.size() != cachedCollectionMap.size()) {
                isPageChanged = true;
            }
            // Each dimension's members are compared by count and membership, e.g. {A,B} against
            // {A,C} sets the flag.
            for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
                String key = collectionEntry.getKey();
                if (cachedCollectionMap.containsKey(key)) {
                    Collection<String> value = collectionEntry.getValue();
                    Collection<String> cachedValue = cachedCollectionMap.get(key);
                    if (value.size() != cachedValue.size()) {
                        isPageChanged = true;
                    }
                    for (String dim : value) {
                        if (!cachedValue.contains(dim)) {
                            isPageChanged = true;
                        }
                    }
                } else {
                    // A dimension absent from the snapshot is new to the layout.
                    isPageChanged = true;
                }
            }
        }

        // Stays null when the template has no mobile configuration, and the method then returns
        // false.
        MobReportDisplayConfig mobReportDisplayConfig = null;
        // The page cache holds the JSON of a config edited in this session, or the marker "clear".
        String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
        // Empty cache: the stored config is loaded from eb_mobreportconfig, Base64-decoded,
        // GZIP-decompressed and parsed from JSON.
        if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig",
                    "mobconfig", new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
            if (dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
                // The decompressed bytes are turned into a String with the platform default
                // charset.
                String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
                    mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
                }
            }
        } else if (!"clear".equals(mobReportDisplayConfigStr)) {
            // The marker "clear" means the user removed the config in this session, so nothing is
            // loaded and the checks below are skipped.
            mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
        }

        // From here on a config exists and its references are validated.
        if (mobReportDisplayConfig != null) {
            // Written back to the page cache so MobReportHelper.saveConfig in saveTemplateModel
            // stores the same value.
            getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
            // Dimension number to member numbers referenced by the mobile config.
            Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
            Map<String, Collection<String>> tempMap = dealWithMember();
            // Every dimension the config uses must still be in the template, with all of its
            // members.
            for (Map.Entry<String, Collection<String>> stringCollectionEntry : mobMap.entrySet()) {
                Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
                // A dimension the template no longer has blocks the save until the mobile settings
                // are updated.
                if (members == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。", "MobReportSettingPlugin_13", "epm-eb-formplugin", new Object[0]));
                    return true;
                }

                // Only the members missing from the template are reported. Config {A,B,C} against
                // template {A,C} names B.
                if (!members.containsAll(stringCollectionEntry.getValue())) {
                    Collection<String> value = stringCollectionEntry.getValue();
                    value.removeAll(members);
                    this.getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin", new Object[]{String.join(",", value)}));
                    return true;
                }
            }

            // Dims or members changed but the config is still consistent: the user is reminded and
            // the save goes on.
            if (isPageChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            // No mobile config: nothing else can block the save.
            return false;
        }

        // Valid config: the save goes on, with or without the reminder.
        return false;
    }

    /**
     * 对成员关联的子成员、变量进行处理
     *
     * @return 维度编码与其成员编码集合的映射
     */
    private Map<String, Collection<String>> dealWithMember() {
        // 从保存的模板获取所有维度 对应的成员，其中数据结构为： <key=模板中维度的number,value=维度成员集合>
        Map<String, Collection<String>> tempMap = getTemplateModel().retrieveQuoteMembersWithChildren(getModelId(), null);
        // 获取模板中的维度信息，其数据结构为：<key=模板中维度的number,value=（自定义、变量）维度集合>，用于后续获取变量、自定义维度中的子成员使用
        Map<String, Collection<kd.epm.eb.common.model.Member>> tempMemberMap = getTemplateModel().retrieveQuoteMembersWithScope();
        // 获取本年度变量的编码
        List<String> vmemberNumers = new ArrayList(8);
        // 本年度变量引用的成员集合
        Collection<String> yearMembers = new ArrayList(8);

        // Walks the dimensions of the expanded member map and merges in the scoped members
        // returned by retrieveQuoteMembersWithScope.
        for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
            Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
            // Scoped members per dimension. A dimension without scoped entries keeps its map set
            // as it is.
            Collection<kd.epm.eb.common.model.Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
            if (vmembers != null) {
                for (kd.epm.eb.common.model.Member vmember : vmembers) {
                    // Budget-period variables whose range is not ONLY need their whole period
                    // tree, so they are collected for expansion instead of being added directly.
                    if (vmember.getDimension().getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())
                        && vmember.getRange() != RangeEnum.ONLY.getIndex()
                        && RangeF7PropertyCataEnum.Var.getIndex().equals(vmember.getType())) {
                        // yearMembers becomes the budget period's member collection itself, so the
                        // contains test below sees every number added so far.
                        yearMembers = members;
                        vmemberNumers.add(vmember.getNumber());
                    } else {
                        // 其他成员，将其编码加入对应的成员集合
                        if (!members.contains(vmember.getNumber()) && vmember.getNumber() != null) {
                            // Any other scoped member's number is added once. A null number is
                            // skipped.
                            members.add(vmember.getNumber());
                        }
                    }
                }
            }

        }
        // 如果预算期间维度中存在变量，需要根据变量获取对应的子成员
        if (CollectionUtils.isNotEmpty(vmemberNumers)) {
            // Expands period variables: the named variables of this model are loaded, their
            // descendants appended level by level, and every row with periodtype "3" not yet
            // present joins the budget-period set.
            List<QFilter> qFilters = new ArrayList<>(8);
            // 获取eb_periodvariable本年度数据
            qFilters.add(new QFilter("model", "=", getModelId()));
            // Variables are matched by number within the current model.
            qFilters.add(new QFilter("number", "in", vmemberNumers));

            // Only id, number and periodtype are needed for the expansion.
            DynamicObjectCollection obj = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype", qFilters.toArray(new QFilter[0]));
            // Ids become strings for the "parentid in" filter used by queryAllChild.
            Set<String> selectIdString = obj.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());
            // 这里用递归获取子项的信息
            queryAllChild(obj, selectIdString);
            // obj now holds the variables plus all their descendants.
            for (DynamicObject object : obj) {
                String number = object.getString("number");
                String periodType = object.getString("periodtype");
                // 未在成员集合中且期间类型为3的，加入预算期间成员集合
                if (!yearMembers.contains(number) && "3".equals(periodType)) {
                    // Assumes the budget period has an entry in tempMap; the variable came from
                    // that dimension's scope.
                    tempMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).add(number);
                }
            }
        }
        // The same map is returned; for each dimension, members, scoped numbers and expanded
        // period variables are merged into one collection.
        return tempMap;
    }

    /**
     * 递归循环数据
     *
     * @param baseQuery     父集合
     * @param selectIdString 父id
     */
    private void queryAllChild (DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        // Each call loads the rows whose parentid is among the given ids, appends them and
        // recurses with their ids. An empty level ends the walk. Example: ids {10} give children
        // {11,12}, then {13}, then nothing, so three rows are appended.
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype", new QFilter("parentid", "in", selectIdString).toArray());
        // Stops at an empty or null result. Without this check the recursion would never end.
        if (childQuery != null && !childQuery.isEmpty()) {
            // Children go into the caller's collection, so the caller's loop sees every level.
            baseQuery.addAll(childQuery);
            // The next level is filtered on these ids.
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            // Recursion depth equals the number of levels below the starting variables.
            queryAllChild(baseQuery, childIds);
        }
    }


    /**
     * 获取表格显示类型，默认为1
     */
    private int getSpreadShowType() {
        // 1 is the default when no display type has been cached yet, the same value itemClick
        // starts from.
        int spreadShowType = 1;
        // The value is cached as a decimal string by setSpreadShowType.
        if (getPageCache().get("spreadShowType") != null) {
            spreadShowType = Integer.parseInt(getPageCache().get("spreadShowType"));
        }
        return spreadShowType;
    }

    /**
     * Stored as a string. getNumberName compares that string directly with "1", "2" and "4".
     */
    private void setSpreadShowType(int spreadShowType) {
        // Shared with updateFixMemberCells, getNumberName and the repaint paths, which all read
        // this cache entry.
        getPageCache().put("spreadShowType", String.valueOf(spreadShowType));
    }


    /**
     * 保存或发布模板
     */
    private void saveTemplateModel(JSONObject spreadJson){
        // Writes the template record. The number must be unique within the model, publishing also
        // requires complete header members in float areas, and view consistency is checked again.
        // An existing record is reloaded, updated and saved in a transaction; a new record gets a
        // generated id. Then the lock, member quotes, weave description, property items, mobile
        // config and the operation log follow. A VarException is shown as a message, and Publish
        // is re-enabled at the end.
        try {
            // Stays 0 until one of the two branches assigns the real or generated id.
            Long tempId = 0L;
            ITemplateModel templateModel =  getTemplateModel();
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            QFilter filter = new QFilter("model","=" ,  bgTemplate.getModelID());
            // Set by afterCreateNewData for existing templates and by saveSpreadJson after each
            // write.
            boolean isEdit = "1".equals(this.getPageCache().get("edit"));
            // 判断当前模型是否已经存在同编码模板
            if (isEdit || !QueryServiceHelper.exists("eb_templateentity", new QFilter[]{new QFilter("number", "=", bgTemplate.getNumber()).and(filter)
                    .and(new QFilter("id", "!=", bgTemplate.getId()))})) {
                // Holds the completeness message. null means complete.
                String msg = null;
                // Publish-only check: header members must be complete in areas that have float
                // settings.
                if(checkIsClickPublish()){
                    // A non-null message stops the publish before anything is written.
                    msg = checkRowColDimMembComplete();
                    if(msg!=null){
                        getView().showTipNotification(msg);
                        return ;
                    }
                }
                // Dimension views that no longer apply are dropped before the view check.
                FixTemplateProcessHelper.removeInvalidDimensionViews(templateModel);
                // Non-empty result: some area mixes dimensions from different views, and the save
                // stops.
                Map<String, String> docInfo = FixTemplateProcessHelper.updateView(templateModel, getModelCacheHelper(),true);
                // Same check and message as on page load. The model was already cleaned above.
                if(!docInfo.isEmpty()){
                    StringBuilder sb = new StringBuilder();
                    for(Map.Entry<String, String> doc : docInfo.entrySet()){
                        // One fragment per conflicting area. The closing sentence is appended
                        // after the loop.
                        String msgTmp = ResManager.loadResFormat("区域%1中维度%2","FixTemplateProcess_27", "epm-eb-formplugin", doc.getKey(),doc.getKey());
                        sb.append(msgTmp);
                    }
                    String string = ResManager.loadKDString("不在同个视图，请修改模板。", "FixTemplateProcess_16",
                            "epm-eb-formplugin", new Object[0]);
                    getView().showErrorNotification(sb.append(string).toString());
                    return;
                }
                // Cached before the record is written, so the page cache matches what is about to
                // be saved even if the write fails.
                cacheTemplateModel();

                // A non-zero id updates the existing record. Otherwise the new-record branch runs.
                if (bgTemplate.getId() != null && bgTemplate.getId().compareTo(0L) != 0) {
                    tempId = bgTemplate.getId();
                    // Reloads the stored record with only the fields this method changes or
                    // compares.
                    DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity","id, number, name, modifier, modifytime, data, dataunit, dataset, varbaseforeb, templatecatalog, spreadserial ,templatestatus,tempversion,isrelation,isreadonly,dimmemdefaultdisplaytype,dimrelationinfo2,floatcalculate,runexaminewhenopen,runrulewhenopen,rptreadonly",
                            new QFilter[]{new QFilter("id","=", bgTemplate.getId())});
                    // The stored catalog may have been deleted since. In that case the model's
                    // root catalog (parent 0) replaces it.
                    Long templatecatalogid = t.getLong("templatecatalog.id");
                    // Existence check on the stored catalog id.
                    if (!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[]{new QFilter("id", "=", templatecatalogid)})) {
                        // Root catalog: the one with parent 0 in this model.
                        QFilter rootqfilter = new QFilter("parent", "=", 0L);
                        DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id", new QFilter[]{filter, rootqfilter});
                        // A model without a root catalog cannot take the template, so the save
                        // aborts with a business exception.
                        if (root == null) {
                            throw new KDBizException(ResManager.loadKDString("模板分类数据异常。", "FixTemplateProcess_8", "epm-eb-formplugin", new Object[0]));
                        }

                        // The template is moved to the root catalog.
                        templatecatalogid = root.getLong("id");
                    }
                    /*如果在模型和分析表已经存在关系数据，则不允许修改只读属性*/
                    if ( Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly"))!=0) {
                        // The read-only flag differs from the stored one. The change is refused
                        // while any report process of this template is underway or completed;
                        // otherwise every report process of the template is set to READONLY or
                        // UNPREPARED to match.
                        boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{
                                new QFilter("model", "=", bgTemplate.getModelID()),
                                new QFilter("template", "=", tempId),
                                new QFilter("status", "in", Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()))
                        });
                        // Shows a tip and returns without writing anything.
                        if (hasInvalidReportStatus) {
                            getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。",
                                    "DynamicTemplateProcess_11", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        // 更新模板引用的分析表状态
                        String updateStatus = "1".equals(bgTemplate.getIsReadOnly())?
                                BgTaskStateEnum.READONLY.getNumber()
                                :BgTaskStateEnum.UNPREPARED.getNumber();
                        // Direct SQL on the "epm" route so every report process of this template
                        // in this model takes the new status in one statement.
                        DB.execute(new DBRoute("epm"),"update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ?", new Object[]{updateStatus,bgTemplate.getModelID(),tempId});
                    }

                    //判断 行被锁定-rptReadOnly
                    if (Boolean.compare(bgTemplate.getRptReadOnly(),  t.getBoolean("rptreadonly"))!=0) {
                        //状态为'7'的分析表改为未准备
                        if (bgTemplate.getRptReadOnly()) {
                            // Turning rptReadOnly on moves report processes in status '7' back to
                            // UNPREPARED. Turning it off changes no status.
                            DB.execute(new DBRoute("epm"),"update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ? and fstatus = '7'", new Object[]{BgTaskStateEnum.UNPREPARED.getNumber(),bgTemplate.getModelID(),tempId});
                        }
                    }

                    // Marks the stored template version as updated successfully.
                    t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                    t.set("templatecatalog", templatecatalogid);
                    t.set("name", bgTemplate.getName());
                    t.set("number", bgTemplate.getNumber());
                    t.set("modifier", UserUtils.getUserId());
                    t.set("modifyTime", TimeServiceHelper.now());
                    t.set("dataunit", bgTemplate.getDataunit());
                    t.set("dataset", bgTemplate.getDatasetID());
                    t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                    // Stored as a boolean from the "1" flag in the base info.
                    t.set("floatcalculate",Boolean.valueOf("1".equals( bgTemplate.getFloatcalculate())));
                    // Only publishing changes the status of an existing record. A plain save keeps
                    // the stored status.
                    if (checkIsClickPublish()) {
                        t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                    }

                    // Recomputed from the current quoted members, so changes to variable usage
                    // reach the record.
                    t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                    // Areas are sorted before serialising, so the stored order follows the
                    // helper's ordering rather than the order of creation.
                    FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());

                    // Base info is detached so the data JSON does not carry it; its values go to
                    // separate fields. It is attached again two lines below.
                    templateModel.setTemplateBaseInfo(null);

                    // Float lock details are taken from the spread JSON that saveSpreadJson
                    // received.
                    FixTemplateProcessHelper.setFloatLockInfo(templateModel, spreadJson);
                    // Hidden dimensions absent from the dataset are removed before serialising.
                    t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                    // Reattached right after serialising, so later steps such as the member quotes
                    // still see the base info.
                    templateModel.setTemplateBaseInfo(bgTemplate);
                    // The serial was stored on the model by saveSpreadJson.
                    t.set("spreadserial", templateModel.getSpreadSerial());
                    // Text flags "1" become booleans for the entity fields.
                    t.set("isreadonly", Boolean.valueOf("1".equals( bgTemplate.getIsReadOnly())));
                    t.set("isrelation", Boolean.valueOf("1".equals( bgTemplate.getIsDimRelation())));
                    // 运行检查与按指标规则运行
                    TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                    // 行被锁定双写
                    if("1".equals(bgTemplate.getIsReadOnly())){
                        // A read-only template always writes rptreadonly true, whatever the base
                        // info says.
                        t.set("rptreadonly", Boolean.valueOf(true));
                    }else{
                        t.set("rptreadonly", bgTemplate.getRptReadOnly());
                    }

                    // Dimension relation entries are rebuilt from the base info's id list; old
                    // rows are cleared first.
                    DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                    // Clearing first keeps earlier relations from surviving the save.
                    dimrelationinfos.clear();
                    List<Long> dimRelations = bgTemplate.getDimRelations();
                    if (dimRelations != null) {
                        for(Long dimRelation : dimRelations) {
                            DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                            basedata.set("fbasedataid", dimRelation);
                            dimrelationinfos.add(basedata);
                        }
                    }

                    // TX.required joins the current transaction or starts one. A KDBizException is
                    // shown, rolled back and not rethrown; any other exception rolls back and
                    // propagates.
                    TXHandle required = TX.required("saveTemplateModel");
                    // Records an exception raised inside, so the finally block can attach close
                    // failures to it as suppressed.
                    Throwable e = null;
                    try {
                        try {
                            // The record is written first. The rule binding and report-section
                            // update below run in the same transaction.
                            SaveServiceHelper.save(new DynamicObject[]{t});
                            // Rules are bound to the template id. The method name says
                            // asynchronous.
                            RuleRelationService.getInstance().asycBindRuleToTemplate(tempId);
                            /*添加更新模板后，修改参数的功能*/
                            AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
                            // On publish the published layout is redrawn in the hidden cache
                            // spread, template hyperlinks hidden, row and column deletions applied
                            // and its JSON requested. The reply goes to cacheSpreadJson, which
                            // stores the export copy.
                            if (checkIsClickPublish()) {
                                // 重画界面
                                getCacheSpreadContainer().rebuildSpread(templateModel.getSpreadSerial());
                                // Hyperlink cells of all areas are hidden in the copy.
                                FixReportRowColDeleteHelper.hiddenTemplateHyperLink(getTemplateModel().getAreaRanges(), getCacheSpreadContainer());
                                // Applies the model's row/column deletions to the copy, using a
                                // preview spread manager built from the model.
                                FixReportRowColDeleteHelper.invokeDeleteRowCol(getTemplateModel(), getCacheSpreadManage(), getCacheSpreadContainer(), getView(),true);
                                // Asynchronous: the export record is written when the client
                                // replies to cacheSpreadJson.
                                getCacheSpreadContainer().getSpreadJson("cacheSpreadJson");
                            }
                        }catch (KDBizException e1){
                            // Business errors become a notification. The rollback and return skip
                            // all post-save steps.
                            getView().showErrorNotification(e1.getMessage());
                            required.markRollback();
                            return;
                        } catch (Exception e1) {
                            // Other failures roll back and propagate to the platform.
                            required.markRollback();
                            throw e1;
                        }

                    } catch (Throwable e1) {
                        // Records the error for the finally block before rethrowing.
                        e = e1;
                        throw e1;
                    } finally {
                        // Always closes the handle. With an error in flight, a failure while
                        // closing is attached as suppressed instead of replacing it.
                        if (required != null) {
                            if (e != null) {
                                try {
                                    required.close();
                                } catch (Throwable e2) {
                                    e.addSuppressed(e2);
                                }
                            } else {
                                required.close();
                            }
                        }
                    }
                } else {
                    // New record: a generated global id, the creator, the model and the EBFIX
                    // type. Status is PUBLISH when publishing, INTERIM otherwise.
                    DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");
                    // The id is generated up front so the rule binding can use it before the base
                    // info is updated.
                    tempId = DBServiceHelper.genGlobalLongId();
                    // Stored as a string in the id field.
                    t.set("id",String.valueOf(tempId));
                    t.set("modifier", UserUtils.getUserId());
                    t.set("creator", UserUtils.getUserId());
                    t.set("name", bgTemplate.getName());
                    t.set("number", bgTemplate.getNumber());
                    t.set("model", bgTemplate.getModelID());
                    t.set("dataunit", bgTemplate.getDataunit());
                    t.set("dataset", bgTemplate.getDatasetID());
                    t.set("templateCatalog", bgTemplate.getCatalog());
                    t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                    t.set("createTime", TimeServiceHelper.now());
                    t.set("modifyTime", TimeServiceHelper.now());
                    t.set("effectivedate", TimeServiceHelper.now());
                    t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                    // Type marker for fixed templates.
                    t.set("templatetype", BgTemplateTypeEnum.EBFIX.getNumber());


                    // Same variable marker as in the update branch.
                    t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()));
                    t.set("isreadonly", Boolean.valueOf("1".equals(bgTemplate.getIsReadOnly())));
                    t.set("isrelation", Boolean.valueOf("1".equals( bgTemplate.getIsDimRelation())));
                    // 运行检查与按指标规则运行
                    TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                    // 行被锁定双写
                    if("1".equals(bgTemplate.getIsReadOnly())){
                        t.set("rptreadonly", Boolean.valueOf(true));
                    }else{
                        t.set("rptreadonly", bgTemplate.getRptReadOnly());
                    }


                    DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                    dimrelationinfos.clear();
                    List<Long> dimRelations = bgTemplate.getDimRelations();
                    if (dimRelations != null) {
                        for(Long dimRelation : dimRelations) {
                            DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                            basedata.set("fbasedataid", dimRelation);
                            dimrelationinfos.add(basedata);
                        }
                    }
                    // Areas sorted as in the update branch.
                    FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                    templateModel.setTemplateBaseInfo(null);


                    // Serialised without base info, which lives in the record's own fields.
                    t.set("data", FixtemplateSerializerUtil.toJson(templateModel));
                    templateModel.setTemplateBaseInfo(bgTemplate);
                    t.set("spreadserial", templateModel.getSpreadSerial());
                    // A new record gets an explicit status on both paths.
                    if (checkIsClickPublish()) {
                        t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                    } else {
                        t.set("templatestatus", TemplateStatus.INTERIM.getValue());
                    }

                    // Same transaction pattern as the update branch, except that every exception
                    // is logged and rethrown.
                    TXHandle required = TX.required("saveTemplateModel");
                    Throwable e = null;
                    try {
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{t});
                            RuleRelationService.getInstance().asycBindRuleToTemplate(tempId);
                            AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
                        } catch (Exception e1) {
                            // Logs the message before the rollback.
                            this.log.error("saveTemplateModel error:{}", e1.getMessage());
                            required.markRollback();
                            throw e1;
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
                    // The generated id goes onto the base info only after the transaction block,
                    // so later saves take the update branch.
                    bgTemplate.setId(tempId);
                    // Both the model and the base info with the new id are cached.
                    cacheTemplateModel(true);
                }

                // Clears the unsaved-changes flag so beforeClosed no longer asks for confirmation.
                setTemplateChange(false);
                // A published template hides Save, as on load.
                if (checkIsClickPublish()) {
                    getView().setVisible(false, new String[]{"btn_save"});
                }


                // For a new template this is the first successful lock, because the id now exists.
                lockReport();
                // These steps run after the transaction handle has been closed, each with its own
                // service calls.
                saveMemberQuote(templateModel);
                // Attaches the weave description cached in this session, if any.
                saveWeaveDescAttachment(tempId);
                // Property records of the template are deleted and recreated from the current
                // areas.
                saveF7Propertyitems();
                // Saves the mobile config cached by checkMember or by the mobile page.
                MobReportHelper.saveConfig(bgTemplate, getPageCache().get("MobReportDisplayConfig"), ModelCacheContext.getOrCreate(templateModel.getModelId()));
                if(checkIsClickPublish()){
                    getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "FixTemplateProcess_28", "epm-eb-formplugin"));
                }else{
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixTemplateProcess_29", "epm-eb-formplugin"));
                }
                // The operation log uses multilingual texts for the operation name and
                // description, with the template name as the argument.
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "DynamicTemplateProcess_12", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("模板“%1$s”已保存。", "DynamicTemplateProcess_13", "epm-eb-formplugin");
                FixTemplateProcess.this.writeLog(bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate.getName()});
            } else {
                // Another template in the same model already uses this number, so nothing is
                // written.
                getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。", "FixTemplateProcess_6", "epm-eb-formplugin", bgTemplate.getNumber()));
                return;
            }
        }catch (VarException e){
            // Variable errors from any of the steps above become a message box instead of
            // propagating.
            getView().showMessage(e.getMessage());
        }
        // Reached on every path that does not throw, including the early returns inside the try.
        log.info("open  btn_plulish end");
        // Publish is re-enabled whatever happened above.
        getView().setEnable(Boolean.valueOf(true), new String[]{"btn_publish"});
    }

    /**
     * 检查数据区域的维度成员设置是否完整
     */
    private String checkRowColDimMembComplete(){
        // Returns a message for the first area with float settings whose column-header rows
        // contain an empty non-float cell, or null when all areas pass.
        ITemplateModel templateModel = getTemplateModel();

        List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
        for(IMultiAreaSetting areaSetting : areaRanges){
            ISheet iSheet = areaSetting.getAreaSheet();

            // Only areas with float info are checked. The loop below still walks other areas but
            // reports nothing for them.
            boolean hasFloat =  areaSetting.getFloatInfos() != null && !areaSetting.getFloatInfos().isEmpty();

            Map<String,List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
            // rowCount is the depth of the column header: column dims plus their property rows.
            // colCount is the width of the row header.
            int rowCount = areaSetting.getColdims().size() + FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            // Both counts include property slots, so they mark where data starts inside the area
            // sheet.
            int colCount = areaSetting.getRowdims().size()+ FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
            // If the sheet has no cells beyond the header rows and columns, this area is skipped
            // and the next area is examined.
            if(iSheet.getRealMaxRows()<=rowCount || iSheet.getRealMaxCols()<=colCount){
                continue;
            }
            // Extra rows used by properties of the column dims walked so far.
            int rowProertyCount =0;
            // Column dims are walked in order, one header row each plus their property rows.
            for(int r = 0;r<areaSetting.getColdims().size();r++){
                String curDim = (String) areaSetting.getColdims().get(r);
                // Only the columns to the right of the row header are checked.
                for(int c = colCount; c<iSheet.getRealMaxCols();c++){
                    log.info("string:{}, row:{} , col:{}",areaSetting.getAreaRange(),r+rowProertyCount, c);
                    // Reads without creating a cell, so a missing cell stays null and counts as
                    // empty.
                    ECell cell = iSheet.getECellNotAdd(r+rowProertyCount,c);
                    if (hasFloat) {
                        // A cell counts as complete when it holds a value or is a float cell.
                        if(cell==null ||(cell.getValue() ==null && !cell.isFloatCell())){
                            return ResManager.loadResFormat("浮动数据区域%1中列维成员设置不完整，不允许发布。","FixTemplateProcess_47",
                                    "epm-eb-formplugin", areaSetting.getAreaRange());
                        }
                    }
                }
                // Example: coldims [Period, Version] where Period has two properties. Period is
                // checked at row 0; after adding 2, Version is checked at row 1+2=3.
                if(propertyMap.get(curDim)!=null)
                    rowProertyCount += propertyMap.get(curDim).size();
            }
        }
        // All areas passed.
        return null;
    }


    /**
     * 判断是否为发布
     */
    private boolean checkIsClickPublish() {
        // Set to "true" by afterPublishFilterDimCheck and to "false" by the save button.
        return "true".equals(this.getPageCache().get("template_publish"));
    }

    private boolean checkTemplateIsPublish() {
        // True when the loaded base info already has the PUBLISH status.
        boolean isPlublish = TemplateStatus.PUBLISH.getValue().equals(this.getTemplateModel().getTemplateBaseInfo().getStatus());
        return isPlublish;
    }

    /**
     * Reply to the area button's JSON request. The sheet's row and column count is cached under
     * "point" for the area setting page.
     */
    public void showAreaSettingFormSpread(Object param) {
        if(param instanceof Map){
            String spreadserial = ((Map)param).get("data")+"";
            JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
            // null when the count cannot be read from the JSON.
            Point point  = DataAndJsonTranslator.getSpreadRowAndColCount(spreadJson);
            // A null point stores null rather than text.
            this.getPageCache().put("point",point == null? null:point.toString());
        }

    }

	/**
	 * 显示区域设置页面
	 */
	@SuppressWarnings("deprecation")
	private void showAreaSettingForm(IMultiAreaSetting areaSetting) {
		// Opens the area setting page. A dimension layout must exist first, because the page
		// assigns row and column dims from it.
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null || templateModel.getRowcolDims() == null
				|| templateModel.getRowcolDims().isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("请设置维度布局。", "FixTemplateProcess_37",
					"epm-eb-formplugin", new Object[] {}));

			return;
		}

		// area and startposition are the range and absolute data start shown on the page.
		String area = null;
		String startposition = null;
		// Existing area: its range and data start, converted to a cell position.
		if (areaSetting != null) {
			area = areaSetting.getAreaRange();
			// The stored start position is turned into absolute coordinates inside the range.
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area, areaSetting.getStartPosition());
			startposition = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
		} else {
			// New area: the selection, or A1:A1, with its top-left cell as data start.
			if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
				area = "A1:A1";
			}
			if (StringUtils.isNotEmpty(area)) {
				// The part before ":" is the top-left cell, e.g. "B2" for "B2:F9".
				startposition = area.split(":")[0];
			}
		}

		/* 新开一个窗口 */
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplateareasetting");
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplateareasetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		// Fixed page id, checked by hasMutexPageOpen and looked up by cellClick to send selected
		// ranges to the page.
		formShowParameter.setPageId(getView().getPageId() + "eb_fixtemplateareasetting");
		formShowParameter.setCustomParam("area", area);
		formShowParameter.setCustomParam("startposition", startposition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("数据区域设置", "FixTemplateProcess_38",
				"epm-eb-formplugin", new Object[] {}));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// The cached base info wins over the one in the form parameters, so edits made in this
		// session reach the child page.
		String templateInfoStr = getPageCache().get("bgtemplate_info");
		if (templateInfoStr == null) {
			templateInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		formShowParameter.setCustomParam("bgtemplate_info", templateInfoStr);

		// Same preference for the model: the page cache first, then the original form parameter.
		String templateModelStr = getPageCache().get("TemplateModel");
		if (templateModelStr == null) {
			templateModelStr = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		formShowParameter.setCustomParam("TemplateModel", templateModelStr);
		// The result returns to closedCallBack under eb_fixtemplateareasetting.
		getView().showForm(formShowParameter);
	}

	/**
	 * 预览
	 */
	public void showPreviewForm(Object param) {
		// Reply to btn_preview. Opens the preview in a new main tab with the live spread serial,
		// the model and the base info.
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin",
				getTemplateModel().getTemplateBaseInfo().getName()));
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("templateid", String.valueOf(getTemplateModel().getTemplateBaseInfo().getId()));
		formShowParameter.setCustomParam("bgtemplate_info",
				this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		
		// 页面有数据更改，不保存前端数据
		if (isDataChanged()) {
			// Unsaved changes make the preview receive saveSpreadJson "false".
			formShowParameter.setCustomParam("saveSpreadJson", "false");
		}
		
		// The outline-reset flag is forwarded when set. cacheSpreadJson reads and removes the same
		// flag.
		if (StringUtils.isNotEmpty(getPageCache().get("resetOutLineInfo"))) {
			formShowParameter.setCustomParam("resetOutLineInfo", getPageCache().get("resetOutLineInfo"));
		}

		// The cached model, then the form parameter, as in the other show methods.
		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}

		// 把spread从前端拿过来
		if (getTemplateModel() != null && param instanceof Map) {
			// The serial comes from the client reply, so the preview shows the current sheet,
			// saved or not.
			String spreadserial = ((Map<?, ?>) param).get("data") + "";
			formShowParameter.setCustomParam("spreadserial", spreadserial);
		}
		formShowParameter.setFormId("eb_fixtemplatepreview");
		// Opens as a new main tab, not as a child modal.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
	}

	/**
	 * 显示维度设置页面
	 */
	@SuppressWarnings("deprecation")
	private void showDimSettingForm() {
		/* 新开一个窗口 */
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplatedimsetting");
		// Opens the dimension layout page modally. Its JSON result, containing the model and
		// formulas to clear, returns under eb_fixtemplatedimsetting.
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplatedimsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		// Modal, so the designer cannot change while the layout is being edited.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("维度设置", "FixTemplateProcess_39",
				"epm-eb-formplugin", new Object[] {}));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// 设置模板对象
		if (getPageCache().get("bgtemplate_info") != null) {
			// The cached base info wins over the one from the form parameters.
			formShowParameter.setCustomParam("bgtemplate_info", getPageCache().get("bgtemplate_info"));
		} else {
			formShowParameter.setCustomParam("bgtemplate_info",
					this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		}

		// The cached model wins over the one from the form parameters.
		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}

		getView().showForm(formShowParameter);
	}

	/**
	 * 显示维度成员批量设置页面
	 */
	private void showBatchDimemSettingForm() {
		// Opens the batch member page for the area under the selection, or under A1:A1.
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
			area = "A1:A1";
		}
		// The area is looked up by the selection range. No area means a tip and no page.
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",
					"epm-eb-formplugin", new Object[] {}));
			return;
		}
		// Cached as "range-rowdims-coldims", e.g. "B2:F9-2-1" for two row dims and one column dim.
		getPageCache().put("current_area",
				currentArea.getAreaRange() + "-" + currentArea.getRowdims().size() + "-" + currentArea.getColdims().size());
		/* 新开一个窗口 */
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_batchdimemsetting");
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_batchdimemsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setPageId(getView().getPageId() + "eb_batchdimemsetting");
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("维度成员批量设置", "FixTemplateProcess_40",
				"epm-eb-formplugin", new Object[] {}));
		// The page receives the area range and returns its result under eb_batchdimemsetting.
		formShowParameter.setCustomParam("currentRange", currentArea.getAreaRange()); // 当前维度范围
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// 设置模板对象
		formShowParameter.setCustomParam("bgtemplate_info",
				this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));

		// The model is read from the page cache first, so unsaved area changes reach the batch
		// page.
		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}

		getView().showForm(formShowParameter);
	}

	/**
	 * 显示基准年份变量设置页面
	 */
	private void showYearVarSettingForm() {
		// Opens the base-year page modally, passing the byte-serialized base info and the model
		// id.
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_setbaseyear");
		formShowParameter.setParentPageId(getView().getPageId());

		// Byte-serialized with ObjectSerialUtil, the same format getTemplateModel reads back.
		formShowParameter.setCustomParam("bgtemplate_info",
				ObjectSerialUtil.toByteSerialized(this.getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		// The callback id is handled by an empty case in closedCallBack.
		final CloseCallBack closeCallBack = new CloseCallBack(this, "callBacksetBaseYear");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * 显示浮动区域页面
	 */
	private void showFloatSettingForm() {
		// Opens the float setting page for the area under the selection, or under A1:A1.
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
			area = "A1:A1";
		}
		// No area at the position means a tip and no page.
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);

		if (currentArea == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",
					"epm-eb-formplugin", new Object[] {}));
			return;
		}
		final FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_floatsetting");
		// Fixed page id, so hasMutexPageOpen and cellClick can find this child.
		formShowParameter.setPageId(getView().getPageId() + "eb_floatsetting");
		formShowParameter.setParentPageId(getView().getPageId());

		formShowParameter.setCustomParam("bgtemplate_info",
				ObjectSerialUtil.toByteSerialized(this.getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		// The page edits only this area. Its result comes back with the batch page's format.
		formShowParameter.setCustomParam("area", currentArea.getAreaRange()); // 当前维度范围

		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// Shares its close handling with the batch member page.
		final CloseCallBack closeCallBack = new CloseCallBack(this, "eb_floatsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every callback first records its action id in actionType, then applies the child's
        // result to the model and caches it.
        super.closedCallBack(closedCallBackEvent);
        // Read by appendRowsAndCols4SelectedArea while this callback is still running.
        actionType = closedCallBackEvent.getActionId();
        // Dispatch by the action id each show method set on its CloseCallBack.
        switch (closedCallBackEvent.getActionId()) {
            // Base info page: the returned bytes replace the template's base info.
            case "templatebaseinfoclosecallback_eb":
                // 模板基础信息设置
                if (closedCallBackEvent.getReturnData() != null) {
                    // The old base info is needed to detect a change of dataset.
                    BgTemplate oldBgTemplate = getTemplateModel().getTemplateBaseInfo();
                    // The page returns byte-serialized base info, read back with the same utility.
                    BgTemplate newBgTemplate = (BgTemplate) ObjectSerialUtil
                            .deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
                    //如果数据集变更，清理维度信息
                    if (oldBgTemplate != null && newBgTemplate != null && !IDUtils.equals(oldBgTemplate.getDatasetID(), newBgTemplate.getDatasetID())) {
                        // Dimension numbers of the old and new datasets are compared as sets.
                        Set<String> oldDims = this.getModelCacheHelper().getDimensionList(oldBgTemplate.getDatasetID()).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                        Set<String> newDims = this.getModelCacheHelper().getDimensionList(newBgTemplate.getDatasetID()).stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                        // Same size and containment means equal sets, e.g. {Account, Entity,
                        // Period} on both sides keeps the layout.
                        boolean hasSameDims = oldDims.size()==newDims.size() && oldDims.containsAll(newDims);
                        // Different dimensions clear the viewpoint, page and row/column dims,
                        // because they may name dimensions the new dataset lacks.
                        if (!hasSameDims) {//数据集维度不同，需要清除视图维度、页维度与行列设置的维度
                            this.getTemplateModel().getViewpointmembentry().clear();
                            this.getTemplateModel().getPagemembentry().clear();
                            this.getTemplateModel().getRowcolDims().clear();
                        }
                    }
                    // The new base info replaces the old one in memory.
                    getTemplateModel().setTemplateBaseInfo(newBgTemplate);
                    //基本信息改了，缓存下模型
                    cacheTemplateModel(true);
                    // The data unit may have changed on the page.
                    this.refreshBtnUnitStyle(); //刷新金额单位状态
                    // Marks the template changed so closing asks for confirmation.
                    setTemplateChange(true);
                }
                break;
            case "eb_fixtemplatedimsetting":
                // Dimension layout page: its JSON result replaces the model and may list formulas
                // to clear.
                if (closedCallBackEvent.getReturnData() != null) {
                    // 模板维度信息
                    String returnDataStr = (String) closedCallBackEvent.getReturnData();
                    // Cast before use. A non-string result would fail on the cast.
                    if (returnDataStr != null) {
                        // A JSON map with optional "templateModel" and "clearFormulas" entries.
                        Map<String, String> returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
                        String templateModelStr = returnData.get("templateModel");
                        if (templateModelStr != null) {
                            // Replaces the field, so every later getTemplateModel call returns the
                            // new model.
                            templateModel = FixtemplateSerializerUtil.read(templateModelStr);
                        }
                        // A JSON set of formula keys that the layout change made invalid.
                        String clearFormulas = returnData.get("clearFormulas");
                        if (clearFormulas != null) {
                            // Parsed into a set. Empty or null skips the clearing.
                            Set<String> toClearFormulas = SerializationUtils.fromJsonString(clearFormulas, Set.class);
                            if (toClearFormulas != null && !toClearFormulas.isEmpty()) {
                                // Removes those formulas from the spread and from the model's
                                // formula map.
                                TemplateFormulaUtil.getInstance().clearFormulas(this.getspreadContainer(), templateModel.getFormulaMap(), toClearFormulas);
                            }
                        }
                        // Cached before the page view is redrawn, which reads the model again.
                        cacheTemplateModel();
                        // 重建页面视图
                        this.rebuildPageView();
                        //data设置，模板改变
                        setTemplateChange(true);
                    }
                }
                break;

            // Batch members and float settings return the same Base64 map: "newAreaSet",
            // "oldAreaRange" and "needRepaint".
            case "eb_batchdimemsetting":
            case "eb_floatsetting":
                //批量维度成员设置、浮动设置
                Object backData = closedCallBackEvent.getReturnData();
                // A null result, e.g. a cancelled page, changes nothing but still clears the
                // page-cache keys below.
                if (backData != null) {
                    // Deserialized from Base64 into a map of the new area, the old range and the
                    // repaint flag.
                    Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
                    IMultiAreaSetting newArea = (IMultiAreaSetting) data.get("newAreaSet");
                    String oldAreaRange = (String) data.get("oldAreaRange");
                    // The float page records the area range for getFloatStyle, which applies the
                    // float styles later and removes the entry.
                    if ("eb_floatsetting".equals(closedCallBackEvent.getActionId()) && newArea != null && CollectionUtils.isNotEmpty(newArea.getFloatInfos())) {
                        getPageCache().put("areaRangeForFloat", newArea.getAreaRange());
                    }
                    // "true" means the header size changed: the area is rebuilt and its header
                    // rows and columns inserted again.
                    if ("true".equals(data.get("needRepaint"))) {
                        // When the range moved, dimension views keyed by the old range follow it
                        // to the new one.
                        if (oldAreaRange != null && newArea != null && !oldAreaRange.equals(newArea.getAreaRange())) {
                            Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
                            originToAdjusted.put(oldAreaRange, newArea.getAreaRange());
                            FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjusted);
                        }
                        // Clears the old area, expands the sheet if needed and lays the new area
                        // out again.
                        updateAreaAfterBatMembsSet(newArea, oldAreaRange);
                    } else {
                        // No repaint: the new area replaces the old one at the same index.
                        templateModel = getTemplateModel();
                        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
                        int areaIndex = 0;
                        IMultiAreaSetting areaSetting;
                        // Finds the index of the area whose range equals the old range.
                        for (int i = 0; i < areaSettings.size(); i++) {
                            if (!areaSettings.get(i).getAreaRange().equals(oldAreaRange)) {
                                continue;
                            }

                            // Remembered for the replacement after the loop.
                            areaIndex = i;
                            areaSetting = areaSettings.get(i);
                            // 保留原区域的动态标题、超链接与行顺序
                            if (newArea != null && "eb_batchdimemsetting".equals(closedCallBackEvent.getActionId())) {
                                // For the batch page, the old area's dynamic titles, hyperlink map
                                // and row order are copied onto the new area before it replaces
                                // the old one.
                                newArea.setFixTemplateDynTitle(areaSetting.getFixTemplateDynTitle());
                                newArea.setCellHyperLinkMap(areaSetting.getCellHyperLinkMap());
                                newArea.setRowSeq(areaSetting.getRowSeq());
                            }
                            break;
                        }

                        // Replaces the area in place. Other areas keep their positions.
                        templateModel.getAreaRanges().set(areaIndex, newArea);
                        cacheTemplateModel();
                        // Repaints the area's cells without clearing hyperlinks.
                        updateFixMemberCells(newArea);
                    }
                    if (oldAreaRange != null && newArea != null) {
                        // Moves the area's property cache key when its range changed.
                        resetAreaPropertyCache(oldAreaRange, newArea.getAreaRange());
                    }
                }
                //自定义页面缓存
                getPageCache().remove("pageid");
                // Row index cached for the float page. cellClick uses it to fill the float range.
                getPageCache().remove("row");
                break;

            case "eb_metriccellstyle":
                //口径单元格样式设置
                Object obj = closedCallBackEvent.getReturnData();
                if (obj != null) {
                    // The metric style page returns a Base64 map with the style list and the
                    // default display type.
                    Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) obj);
                    Object metricCellStyleInfos = map.get("metricCellStyleInfos");
                    Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
                    getTemplateModel().setMetricCellStyleInfo((List) metricCellStyleInfos);
                    // The default display type is stored on the base info, so it is saved into the
                    // record's dimmemdefaultdisplaytype field.
                    getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer) dimMemDefaultShowSetting);
                    // True, because base info changed as well as the model.
                    cacheTemplateModel(true);
                }
                break;


            case "eb_fixtemplateareasetting":
                //区域设置
                if (closedCallBackEvent.getReturnData() instanceof Map) {
                    // Area setting page: the returned model replaces the field wholesale, and
                    // "area" is the new range.
                    Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                    // Read from the page's "TemplateModel" entry.
                    templateModel = FixtemplateSerializerUtil.read(returnData.get("TemplateModel"));
                    //清理 公式信息
                    Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
                    // Range of the area just set, used to find the formulas and links that now
                    // fall inside it.
                    String newArea = returnData.get("area");
                    // Formulas whose key lies inside the new area would overlap member cells, so
                    // they are removed from the model and cleared on the spread.
                    if (formulaMap.size() > 0) {
                        Iterator<Map.Entry<String, Map<String, String>>> iterator = formulaMap.entrySet().iterator();
                        Map<String, Map<String, String>> needRemoveFormulaMap = new HashMap<>(16);
                        while (iterator.hasNext()) {
                            Map.Entry<String, Map<String, String>> next = iterator.next();
                            String key = next.getKey();
                            // isInArea tests whether the formula cell lies inside the new range.
                            if (SpreadAreaUtil.isInArea(key, newArea)) {
                                needRemoveFormulaMap.put(next.getKey(), next.getValue());
                                iterator.remove();
                            }
                        }
                        // Clears exactly the removed entries on the spread.
                        TemplateFormulaUtil.getInstance().clearAllFormulas(this.getspreadContainer(), needRemoveFormulaMap, true);
                    }

                    //清理 落在新区域内的区域外超链接
                    this.clearOutAreaHyperLink(newArea);

                    //需要重绘时，清理所选区域的动态标题
                    if (!"false".equals(returnData.get("needRepaint"))) {
                        // Unless needRepaint is "false", the area matching the new range loses its
                        // dynamic titles, because the header layout may have changed.
                        for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
                            String areaRange = multiAreaSetting.getAreaRange();
                            if (StringUtils.equals(newArea, areaRange)) {
                                //清理掉此区域对应的动态标题
                                multiAreaSetting.getFixTemplateDynTitle().clear();
                            }
                        }
                    }


                    // Cached before the repaint, which reads the model again.
                    cacheTemplateModel();
                    // Same flag as above: "false" skips the whole repaint.
                    if (!"false".equals(returnData.get("needRepaint"))) {
                        // 更新表格上区域的维度视角名称
                        String originArea = returnData.get("originArea");
                        // A moved range takes its dimension views along, e.g. keys ending in "_B2"
                        // become "_C3" when the start moves from B2 to C3.
                        if (originArea != null && newArea != null && !originArea.equals(newArea)) {
                            Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
                            originToAdjusted.put(originArea, newArea);
                            FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjusted);
                        }
                        doAreaSetting(newArea, this.getTemplateModel());
                        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(newArea);
                        if (areaSetting != null) {
                            // Repainted with needClearHyper true, so saved hyperlinks are not
                            // restored on the new layout.
                            this.updateFixMemberCells(areaSetting, true);
                        }
                    }
                    //data设置，模板改变
                    setTemplateChange(true);
                    // Marks that at least one area exists. showBaseInfoForm passes this to the
                    // base info page.
                    setDataArea(true);
                }

                // The insert row/column toolbar item depends on whether areas exist, so the items
                // are recomputed.
                this.hideToolbarAndContextMenuItems();

                //自定义页面缓存
                getPageCache().remove("pageid");
                break;

            case "cellF7":
                //值编辑 维度成员设置
                this.handleCellF7ReturnValues(closedCallBackEvent);
                // Cached even when nothing was picked.
                cacheTemplateModel();
                // Only an actual result marks the template changed.
                if (closedCallBackEvent.getReturnData() != null) {
                    setTemplateChange(true);
                }
                break;
            case "setFormula":
                //公式设置信息
                Object retObj = closedCallBackEvent.getReturnData();
                // A map of formulas from the formula page.
                if (retObj instanceof Map) {
                    handleCellFormulaReturnValue((Map<String, String>) retObj);
                    cacheTemplateModel();
                }
                break;
            case "templateHyperLink":
                //超链接设置
                this.setRangeHyperLink(closedCallBackEvent);
                cacheTemplateModel();
                break;
            // Only the cached page id is removed. The mobile config itself stays in the page
            // cache.
            case "mobReportSetting":
                //自定义页面缓存
                getPageCache().remove("mob_pageid");
                break;
            // Applies the returned title list to the area under the selection.
            case "callBackDynamicTitleSetting":
                this.setDynamicTitle(closedCallBackEvent);
                break;
            case "callBacksetBaseYear":
                break;
        }
    }

    /**
     * 清理落在新区域内的区域外超链接
     */
    private void clearOutAreaHyperLink(String newArea){
        // Removes every outside-area hyperlink whose key range lies inside newArea and clears
        // those cells. It reads the templateModel field directly; the caller has just assigned it.
        Map<String, Map<String, String>> outAreaHyperLink = this.templateModel.getOutAreaHyperLink();
        if (outAreaHyperLink != null && outAreaHyperLink.size() > 0) {
            Iterator<Map.Entry<String, Map<String, String>>> iterator = outAreaHyperLink.entrySet().iterator();
            Map<String, Map<String, String>> needRemoveHyperLinkMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, String>> next = iterator.next();
                String key = next.getKey();
                // Only keys inside the new area are removed. Links elsewhere stay.
                if (SpreadAreaUtil.isInArea(key, newArea)) {
                    needRemoveHyperLinkMap.put(next.getKey(), next.getValue());
                    iterator.remove();
                }
            }
            // Link cells are cleared with the same utility the formulas use.
            TemplateFormulaUtil.getInstance().clearAllFormulas(this.getspreadContainer(), needRemoveHyperLinkMap, true);
        }

    }

    /**
     * 动态标题设置
     */
    private void setDynamicTitle(ClosedCallBackEvent closedCallBackEvent) {
        // The page returns a list of titles for the area under the current selection.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // The list replaces the area's titles as a whole.
            List<FixTemplateDynTitle> fixTemplateDynTitles = (List<FixTemplateDynTitle>) returnData;

            ITemplateModel templateModel = getTemplateModel();
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            // The first area overlapping the selection receives the titles.
            List<IMultiAreaSetting> areaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), areaRanges);
            if (CollectionUtils.isNotEmpty(areaSetting)) {
                IMultiAreaSetting iMultiAreaSetting = areaSetting.get(0);
                // 找到区域，设置动态标题
                Optional<IMultiAreaSetting> first = areaRanges.stream().filter(e -> iMultiAreaSetting.getAreaRange().equals(e.getAreaRange())).findFirst();
                // Set on the matching model area, found by equal range.
                first.ifPresent(e -> e.setFixTemplateDynTitle(fixTemplateDynTitles));
                cacheTemplateModel();
                // Title cells are recomputed relative to the area's top-left cell.
                String areaRangeStart = iMultiAreaSetting.getAreaRangeStart();
                Point areaStartPoint = ExcelUtils.pos2Point(areaRangeStart);
                // Titles are computed with the memoised model cache helper.
                List<ECell> cellList = FixReportDynamicTitleUtils.getDynamicTitleCells(iMultiAreaSetting, null,
                        this.getModelCacheHelper(), areaStartPoint, false);
                this.getspreadContainer().updateCellValue2(cellList);
            }
        }
    }


    /**
     * 设置当前选区的报表超链接
     */
    private void setRangeHyperLink(ClosedCallBackEvent closedCallBackEvent) {
        // The returned JSON has "id", "nu" and "na" (target template id, number and name). Outside
        // all areas, the selection becomes one report-link entry keyed by its range. Inside an
        // area, each selected cell gets the link text and templateId, and its area-relative
        // position is recorded under the key text+id.
        Object template = closedCallBackEvent.getReturnData();
        if (template instanceof JSONObject) {
            // Parsed into a LinkedHashMap, which keeps the key order. An empty map means nothing
            // was picked.
            LinkedHashMap<String, String> linkedHashMap = JSONObject.parseObject(template.toString(), LinkedHashMap.class);
            // An empty result changes nothing.
            if (linkedHashMap.isEmpty()) return;

            // 获取当前选中区域所在的设置
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(this.getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            // Outside areas the link is stored per range in the outside-area map, not per cell.
            if (CollectionUtils.isEmpty(areaSettings)) { //选区不在任何区域内
                String text = linkedHashMap.get("na");
                String rect = this.getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);
                //设置样式
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                // Hyperlink style applied to the whole selection.
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                this.getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));

                List<ECell> cells = new ArrayList<>(16);
                // Every selected cell shows the same localized "report link" text with the target
                // name.
                String name = ResManager.loadResFormat("报表联查：%1", "FixTemplateProcess_64", "epm-eb-formplugin", new Object[] {text});
                for (int i = 0; i < e.getRc(); i++) {
                    for (int i1 = 0; i1 < e.getCc(); i1++) {
                        ECell cell = createCell(e.getR() + i, e.getC() + i1, name);
                        cells.add(cell);
                    }
                }
                // Entries overlapping the selection are replaced, so one range never carries two
                // links.
                List<String> curRactHyperLink = this.getCurRactHyperLink(this.getSpreadSelector(), this.getTemplateModel().getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
                    for (String s : curRactHyperLink) {
                        this.getTemplateModel().getOutAreaHyperLink().remove(s);
                    }
                }
                // A single new entry keyed by the selection range, holding the target number and
                // the display name.
                Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
                Map<String, String> resultMap = new HashMap<>(16);
                resultMap.put("number", linkedHashMap.get("nu"));
                resultMap.put("name", name);
                outAreaHyperLink.put(rect, resultMap);
                // Added to the model's outside-area map. checkRactHasHyperLink guards it against
                // being cleared by typing.
                this.getTemplateModel().getOutAreaHyperLink().putAll(outAreaHyperLink);
                //锁定单元格
                this.getspreadContainer().lockECells(cells);
                // Cells are locked before their text is written.
                this.getspreadContainer().updateCellValue2(cells);
            } else {
                // Inside an area, the first overlapping area holds the link.
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                // 区域无表页时不处理
                if (areaSheet == null) {
                    // An area without a sheet has nowhere to record positions.
                    return;
                }
                // Absolute data start. Positions are stored relative to it.
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());

                // Link text such as "[T01 Sales]" built from the number and name.
                String text = "[" + linkedHashMap.get("nu") + " " + linkedHashMap.get("na") + "]";
                String rect = this.getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);

                //设置样式
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                this.getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));

                List<ECell> cells = new ArrayList<>(16);
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
                for (int i = 0; i < e.getRc(); i++) {
                    for (int i1 = 0; i1 < e.getCc(); i1++) {
                        ECell cell = createCell(e.getR() + i, e.getC() + i1, text);
                        cell.setUserObject("templateId", linkedHashMap.get("id"));
                        cells.add(cell);
                        // Stored relative to the data start: cell row 5 col 4 with data start
                        // (x=2, y=3) is stored as r=2, c=2.
                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC() + i1 - dataPoint.x));
                    }
                }
                //锁定单元格
                this.getspreadContainer().lockECells(cells);
                this.getspreadContainer().updateCellValue2(cells);

                // Link key to the set of positions that carry that link.
                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();

                // Key is text plus id, e.g. "[T01 Sales]123". setCellHyperlink and getTemplateId
                // later split it on "]".
                String key = text + linkedHashMap.get("id");
                // First link in this area: a new map with just this key.
                if (cellHyperLinkInfo == null || cellHyperLinkInfo.size() == 0) {
                    Map<String, Set<CellHyperLinkPOJO>> temp = new HashMap<>(16);
                    temp.put(key, hyperLinkCellList);
                    areaSetting.setCellHyperLinkMap(temp);
                } else {
                    // Existing links: positions move to this key, are removed from every other
                    // key, and keys left empty are dropped.
                    Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = cellHyperLinkInfo.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                        // The same target adds the positions to its set.
                        if (next.getKey().equals(key)) {
                            next.getValue().addAll(hyperLinkCellList);
                        } else {
                            //从其他超链接中去除这些单元格，为空则移除
                            if (CollectionUtils.isNotEmpty(next.getValue())) {
                                // A cell carries at most one link, so other links give up these
                                // positions.
                                next.getValue().removeAll(hyperLinkCellList);
                                if (CollectionUtils.isEmpty(next.getValue())) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // A target seen for the first time gets its own entry.
                    if (!cellHyperLinkInfo.containsKey(key)) {
                        cellHyperLinkInfo.put(key, hyperLinkCellList);
                    }
                    areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                }
            }
            // Cached on both paths.
            this.cacheTemplateModel();
        }
    }

    /**
     * Returns the keys of outside-area links whose ranges overlap the selection. The list is empty
     * when none overlap, and the result is null when nothing is selected or the map is empty.
     */
    public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
        if (spreadSelector != null && !outAreaHyperLink.isEmpty()) {
            String rect = spreadSelector.getRect();
            // isOverlap compares the selection range with each stored range, so a multi-cell
            // selection can match several entries.
            return outAreaHyperLink.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
        }
        // Callers check the result with CollectionUtils, which treats null as empty.
        return null;
    }

    /**
     * The formula utility applies the returned formulas to the selection and records them in the
     * model's formula map.
     */
    private void handleCellFormulaReturnValue(Map<String, String> formulaMap) {
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(this.getSpreadSelector(), this.getspreadContainer(), this.getTemplateModel().getFormulaMap(), formulaMap);
    }

    /**
     * Lays out a configured area in a fixed order: append header rows and columns, mark F7 header
     * cells, write header titles, draw borders. Then the model is stored in the field and cached.
     */
    public void doAreaSetting(final String selectedArea, final ITemplateModel templateModel) {
        // The area whose range equals the selected range.
        final IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        //要做区域的格子有可能没找到
        if (areaSetting == null) {
            // Unknown range: nothing is inserted or styled.
            return;
        }
        // 增加行、列
        appendRowsAndCols4SelectedArea(selectedArea, templateModel);

        // 设置维度单元格
        setF7TypeOnCells(selectedArea, templateModel);

        // 设置行列表头
        setRowColHeaders(selectedArea, templateModel);

        // 区域的额外样式
        extraStylingOnArea(selectedArea, templateModel);

        // Stored so that later getTemplateModel calls return this instance.
        this.templateModel = templateModel;
        cacheTemplateModel();
    }

    /**
     * 刷新因增加成员维度、属性 而改变的站位区域
     */
    public void updateAreaAfterBatMembsSet(IMultiAreaSetting newAreaSet, String oldAreaRange) {
        // Rebuilds an area whose header size changed. Header widths are subtracted from the new
        // range's bottom-right to get the data-only end. The old area is cleared, the sheet
        // expanded if needed, and the area re-added with the data-only range; doAreaSetting then
        // inserts the header rows and columns again.
        if (newAreaSet == null) {
            return;
        }
        // 获取模板对象
        templateModel = getTemplateModel();
        // 暂存变量值
        String newAreaRange = newAreaSet.getAreaRange();
        // getGreenIndex gives the range as indexes; elements 2 and 3 are its right column and
        // bottom row.
        int[] newRangeIndex = SpreadAreaUtil.getGreenIndex(newAreaRange);
        // Header sizes include property slots, so these are the rows and columns doAreaSetting
        // will insert.
        int rowDimSize = newAreaSet.getRowdims().size();
        int colDimSize = newAreaSet.getColdims().size();
        Map<String, List<PropertyObj>> propertyMap = newAreaSet.getDimPropertys();
        // Without properties, the header sizes are just the dim counts.
        if (propertyMap != null) {
            rowDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getRowdims());
            colDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getColdims());
        }
        // 选中区域的最右列列号、最下行行号
        int x_end = newRangeIndex[2];
        // Bottom row index of the new range.
        int y_end = newRangeIndex[3];
        // 去掉维度占用后的区域右下角坐标
        int noDimX = x_end - rowDimSize;
        // Example: x_end 5, y_end 8, 2 row-header columns and 1 column-header row give a data-only
        // end of (3, 7).
        int noDimY = y_end - colDimSize;

        // Current sheet size from the page cache, or the defaults.
        int colCount = getColumnCount();
        int rowCount = getRowCount();

        // 1.清除旧的区域
        clearAreaSetting(oldAreaRange);
        // 2.如果行号、列号超出当前行列，调用spread扩展行列
        if (x_end > colCount || y_end > rowCount) {
            // Only a positive overshoot appends. For example, x_end 60 against 52 columns appends
            // 8 columns.
            expendSheet(y_end - rowCount, x_end - colCount);
        }
        // 3.计算不含维度的区域
        String noDimAreaStr = newAreaRange.split(":")[0] + ":" + ExcelUtils.xy2Pos(noDimX, noDimY);
        // The area temporarily covers only data cells. doAreaSetting extends it again by the
        // header size.
        newAreaSet.setAreaRange(noDimAreaStr);
        // 4.设置区域
        templateModel.addAreaRange(newAreaSet);
        // 5.解析区域
        doAreaSetting(noDimAreaStr, templateModel);
        // 6.填充数据&设置样式
        updateFixMemberCells(newAreaSet);
        // 7. 缓存模板
        cacheTemplateModel();
    }

    /**
     * 更新单元格
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting) {
        //更新数据
        updateFixMemberCells(multiAreaSetting, false);
    }

    /**
     * 把区域内的表格刷到页面显示
     *
     * @param multiAreaSetting 区域表格
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting, boolean needClearHyper) {
        // Draws an area's sheet onto the spread. Member cells get display text and property cells
        // their value; every cell is moved by the data start point, header cells get the dimension
        // style and spans are merged. Saved hyperlinks are restored unless needClearHyper is set.
        // Links on float rows are dropped from the model and their cells unlocked.
        if (multiAreaSetting == null || multiAreaSetting.getAreaSheet() == null) {
            return;
        }
        // The area's own sheet, with area-relative coordinates.
        ISheet areaSheet = multiAreaSetting.getAreaSheet();
        List<ECell> f7Cells = new ArrayList<>(16);
        List<CellArea> spanInfo = new ArrayList<>(16);
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        // 将单元格显示设置
        int spreadShowType = this.getSpreadShowType();
        //锚点坐标信息
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
        // Passed to setCellValueByDisplayType for each cell.
        List<String> longDisplayDimNums = new ArrayList<>(16);//获取详细显示设置的维度
        // 每个固定位置区域的右下角边界坐标
        CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(multiAreaSetting.getAreaRange(), this.getTemplateModel());
        // 行维、列维
        List<String> rowDims = multiAreaSetting.getRowdims();
        List<String> colDims = multiAreaSetting.getColdims();

        // 每个固定位置区域的右下角边界坐标
        String[] areaRange = multiAreaSetting.getAreaRange().split(":");
        // Bottom-right of the area, in absolute coordinates.
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

        // 值区域的起止坐标
        int valueRowStart = dataPoint.y + colDims.size();
        int valueColStart = dataPoint.x + rowDims.size();
        int valueRowEnd = endPoint.y;
        int valueColEnd = endPoint.x;

        //浮动单元格所在的行
        Set<Integer> restHyperLinkCellRow = new HashSet<>(16);
        //区域落在浮动列范围内时，提前调用浮动列样式
        if (dataPoint.x - multiAreaSetting.getRowHeaders().size() >= 0) {
            // When the area has room to the left for its row headers, the header strip from
            // (dataPoint.x minus the row-header count) to dataPoint.x-1 gets the float style
            // early, but only if it lies inside the range the float page recorded.
            Point point = new Point(dataPoint.x - 1, endPoint.y);
            // Recorded by the float page's close callback and removed by getFloatStyle.
            String areaRangeForFloat = this.getPageCache().get("areaRangeForFloat");
            // Empty unless the float page has just returned.
            if (StringUtils.isNotEmpty(areaRangeForFloat)) {
                //起始单元格
                String area = ExcelUtils.xy2Pos((dataPoint.x - multiAreaSetting.getRowHeaders().size()),
                        dataPoint.y) + ":" + ExcelUtils.xy2Pos(point.x, point.y);
                // Only a strip inside the recorded float range is styled.
                if (SpreadAreaUtil.isInArea(area, areaRangeForFloat)) {
                    // Asks for float styling of the strip. The client's reply is handled by
                    // getFloatStyle.
                    FixTemplateProcessHelper.getFloatCellStyleInfo(this.getspreadContainer(), Collections.singletonList(new CellArea(area)));
                }
            }
        }
        //填充数据
        areaSheet.iteratorECells(cell -> {
            // Empty slots in the sheet are skipped.
            if (cell != null) {
                // A new cell carries the spread position, so the area sheet keeps relative
                // coordinates.
                ECell copyCell = new ECell();
                // 处理非浮动单元格
                if (!cell.isFloatCell()) {
                    // 属性单元格直接取值
                    if (!TemplateHelper.checkPropertyCell(cell)) {
                        // Member cells carry their user objects (number, name, dimnumber, ...)
                        // onto the copy.
                        if (cell.hasUserObject()) {
                            copyCell.setUserObject(cell.getUserObject());
                        }
                        // The stored name feeds the display formatting. A missing name shows as
                        // empty text.
                        String cellName = (String) cell.getUserObject("name");
                        // 设置成员名称（复用，影响copyCell）
                        this.setCellValueByDisplayType(spreadShowType, copyCell, cellName != null ? cellName : "", longDisplayDimNums);
                    } else {
                        // Property cells keep their raw value without display formatting.
                        copyCell.setValue(cell.getValue());
                    }
                } else {
                    // Float cells are not copied. Their row is recorded so hyperlinks on that row
                    // are dropped below.
                    restHyperLinkCellRow.add(cell.getRow());
                }
                // 设置坐标
                copyCell.setCol(cell.getCol() + dataPoint.x);
                // Absolute row: area-relative row plus the data start row.
                copyCell.setRow(cell.getRow() + dataPoint.y);

                // 非超链接单元格加入待更新列表
                if (cell.getUserObject("templateId") == null) {
                    // Hyperlink cells are not written here. The restore step below writes them
                    // from the link map.
                    f7Cells.add(copyCell);
                }
                // Each cell gets its own style entry covering the cell or its span.
                AreasStyle areasStyle = new AreasStyle();
                // Merged cells also go into spanInfo, so the spread merges them after the values
                // are written.
                if (cell.getSpanInfo() != null) {
                    CellArea cellSpan = new CellArea(copyCell.getRow(), copyCell.getCol(), cell.getSpanInfo().getRowcount(),
                            cell.getSpanInfo().getColcount());
                    spanInfo.add(cellSpan);
                    // The style covers the whole merged range.
                    areasStyle.setRange(Collections.singletonList(cellSpan));
                } else {
                    // A plain cell is styled as a 1x1 range.
                    areasStyle.setRange(Collections.singletonList(new CellArea(copyCell.getRow(), copyCell.getCol(), 1, 1)));
                }
                // 超链接单元格、维度单元格设置样式
                if (cell.getUserObject("templateId") != null) {
                    // Hyperlink cells keep the link style.
                    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                } else if (dataPoint.y + cell.getRow() < dataCellArea.getR() && dataPoint.x + cell.getCol() < dataCellArea.getC()) {
                    // Cells before the data cell area on both axes are header cells. Float cells
                    // get the float variant of the dimension style.
                    areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell.isFloatCell()));
                }
                areasStyles.add(areasStyle);
            }
        });
        // One container reference for the batch updates below.
        ISpreadContainer spreadContainer = this.getspreadContainer();
        // Cells that lose their link and need unlocking.
        List<CellArea> restCell = new ArrayList<>(16);
        // 回填隐藏的跳转模板单元格
        if (!needClearHyper && multiAreaSetting.getCellHyperLinkMap() != null && multiAreaSetting.getCellHyperLinkMap().size() > 0) {
            // Each link key holds the positions of cells linked to one target.
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : multiAreaSetting.getCellHyperLinkMap().entrySet()) {
                // Empty sets are skipped.
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    // Positions on float rows, removed from the set after the loop.
                    Set<CellHyperLinkPOJO> deleteCell = new HashSet<>(16);
                    for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                        // Without float rows every position is restored.
                        if (CollectionUtils.isNotEmpty(restHyperLinkCellRow)) {
                            // A link on a row that holds a float cell is removed, and its cell is
                            // unlocked below.
                            if (!restHyperLinkCellRow.contains(cellHyperLinkPOJO.getR())) {
                                // Restores the link cell's text, user objects and style.
                                setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                            } else {
                                // Absolute position of the cell to unlock.
                                restCell.add(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1));
                                deleteCell.add(cellHyperLinkPOJO);
                            }
                        } else {
                            setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                        }
                    }
                    // Removed after iterating, so the set is not changed during its own loop.
                    entry.getValue().removeAll(deleteCell);
                }
            }
        }

        // 更新填充数据到格子中
        if (!f7Cells.isEmpty()) {
            // Values first, then styles and spans, then unlocking.
            spreadContainer.updateCellValue2(f7Cells);
        }
        // 刷新格子的样式
        if (!areasStyles.isEmpty()) {
            // All cell styles of the area in one call.
            spreadContainer.setCellStyle(areasStyles);
        }
        // 对spread合并的单元格进行合并
        if (!spanInfo.isEmpty()) {
            // Merges recorded spans after the values are in place.
            spreadContainer.setSpan(spanInfo);
        }
        // 解锁浮动行上被移除超链接的单元格
        if (CollectionUtils.isNotEmpty(restCell)) {
            // Unlocks the cells of links removed from float rows.
            spreadContainer.unlockCells(restCell);
        }
    }

    /**
     * Client reply carrying per-cell styles. For each cell it keeps the back color and the first
     * border found, in the order left, top, right, bottom, keyed by cell position. The styles are
     * then applied to the recorded float area and that record is cleared.
     */
    public void getFloatStyle(Object params) {
        // The field is reset on each reply, so it holds only the cells of this reply.
        floatStyle.clear();
        // Any other shape leaves the map empty, but the update and the clearing below still run.
        if (params instanceof HashMap) {
            Object data = ((HashMap<?, ?>) params).get("data");
            if (data instanceof List) {
                List<?> dataList = (List<?>) data;
                for (Object obj : dataList) {
                    if (obj instanceof HashMap) {
                        Object style = ((HashMap<?, ?>) obj).get("style");
                        Object r = ((HashMap<?, ?>) obj).get("r");
                        Object c = ((HashMap<?, ?>) obj).get("c");
                        // Position text built from column c and row r.
                        String cell = ExcelUtils.xy2Pos((Integer) c, (Integer) r);
                        if (style instanceof HashMap) {
                            // Up to three keys: backColor, borderColor and borderStyle.
                            Map<String, Object> cellStyleMap = new HashMap<>(3);
                            Object backColor = ((HashMap<?, ?>) style).get("backColor");
                            cellStyleMap.put("backColor", backColor);
                            // Put before the border keys are added; the same map instance is
                            // updated afterwards.
                            floatStyle.put(cell, cellStyleMap);
                            // 若有边框设置 则取第一个边框信息
                            Object borderLeft = ((HashMap<?, ?>) style).get("borderLeft");
                            // Only the first border present is used. A cell with both left and top
                            // borders keeps the left one.
                            Object borderTop = ((HashMap<?, ?>) style).get("borderTop");
                            Object borderRight = ((HashMap<?, ?>) style).get("borderRight");
                            Object borderBottom = ((HashMap<?, ?>) style).get("borderBottom");
                            // Left border takes priority over the other three sides.
                            if (borderLeft instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderLeft).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderLeft).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderTop instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderTop).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderTop).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderRight instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderRight).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderRight).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderBottom instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderBottom).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderBottom).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            }
                        }
                    }
                }
            }
        }
        // Applies the collected styles to the float area recorded under "areaRangeForFloat".
        FixTemplateProcessHelper.updateFloatCellStyle(floatStyle, this.getTemplateModel(), this.getspreadContainer(), this.getPageCache().get("areaRangeForFloat"));
        // Removed so the next repaint does not apply float styles again.
        this.getPageCache().remove("areaRangeForFloat");
    }

    /**
     * 设置单元格超链接
     *
     * @param areaSheet       多维模板
     * @param f7Cells         附带超链接的单元格
     * @param areasStyles     设置单元格颜色样式
     * @param entry           KEY为模板名称&ID，VALUE为表中该模板标识的存放位置
     * @param cellHyperLinkPOJO KEY的具体存放位置
     * @param dataPoint       对应Spread单元格坐标[行、列]
     */
    private void setCellHyperlink(ISheet areaSheet, List<ECell> f7Cells, List<AreasStyle> areasStyles, Map.Entry<String, Set<CellHyperLinkPOJO>> entry, CellHyperLinkPOJO cellHyperLinkPOJO, Point dataPoint) {
        // Rebuilds one hyperlink cell from its map key, which is the link text followed by the
        // target id. Splitting "[T01 Sales]123" on "]" gives "[T01 Sales" and "123"; the text is
        // shown with "]" restored and the id is stored as templateId.
        ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
        // A cell missing from the sheet is created at the absolute position.
        if (eCellNotAdd == null) {
            // 区域表格中没有该单元格时新建
            eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
        }
        // Key format set by setRangeHyperLink: text plus target id.
        String key = entry.getKey();
        // Split on "]". A key with more or fewer parts than two is ignored.
        String[] split = key.split("]");
        // Only well-formed keys produce a cell and a style.
        if (split.length == 2) {
            eCellNotAdd.setUserObject("templateId", split[1]);
            eCellNotAdd.setUserObject("templateName", split[0]);
            // The display text gets back the "]" that the split removed.
            eCellNotAdd.setValue(split[0] + "]");
            f7Cells.add(eCellNotAdd);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1)));
            areasStyles.add(areasStyle);
        }
    }


    /**
     * 单元格F7返回值处理
     */
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        // Brings the F7 result into one form. A single DynamicObject becomes a one-row collection,
        // and a map contributes its "result" entry. An empty selection clears the clicked cell.
        // Otherwise one member per row is created, and a single member can fill a whole
        // one-dimensional selection.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // Replaced below by the normalised collection.
        Object result = closedCallBackEvent.getReturnData();
        // A single record becomes one selected row with id, number and name.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(((DynamicObject) result).get("id"));
            row.setNumber(((DynamicObject) result).getString("number"));
            row.setName(((DynamicObject) result).getString("name"));
            rows.add(row);
            // From here on the result is treated as a row collection.
            result = rows;
        } else if (result instanceof Map) {
            // Map results carry the collection under "result".
            result = ((Map<?, ?>) result).get("result");
        }
        // Any other type is ignored.
        if (result instanceof ListSelectedRowCollection) {
            //选中的区域
            SpreadSelector selector = this.getSpreadSelector();
            // 重新计算选中的行列数
            int selectedRows = selector.getEndRow() - selector.getStartRow() + 1;
            // Size comes from the current selection, while the start comes from the cached click
            // position below.
            int selectedCols = selector.getEndCol() - selector.getStartCol() + 1;
            // 获取页面缓存点击的:从选择器点击获得的Selector
            String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
            // The position cached by spreadF7Click wins, so the fill starts at the cell whose F7
            // was opened.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7ClickStr)) {
                // Deserialized with the same byte format spreadF7Click used.
                selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
            }
            // 成员信息
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;

            // One member per selected row, in selection order.
            List<IDimensionMember> members = new ArrayList<>(16);
            int startRow = selector.getStartRow();
            int startCol = selector.getStartCol();

            // An empty selection clears the model cell and the displayed text at the start cell.
            if (coll.size() == 0) {
                // 清空单元格成员
                updateTemplateModelDimMembers(startRow, startCol, null);
                // 清空spread中填填写的成员名称
                setSpreadF7CellValue(startRow, startCol, null);
            } else {
                // Each row becomes a member. Use, simple name and display number come from the
                // row's data map when present.
                for (int i = 0; i < coll.size(); i++) {
                    ListSelectedRow row = coll.get(i);
                    // The primary key is parsed as a long from its text form.
                    DefaultDimMember dfMember = new DefaultDimMember(Long.parseLong(row.getPrimaryKeyValue().toString()),
                            row.getName(), row.getNumber(), 0);
                    // Optional fields are copied only when the data map has them.
                    if (row.getDataMap() != null && row.getDataMap().get("use") != null) {
                        dfMember.setUse(row.getDataMap().get("use").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("simplename") != null) {
                        dfMember.setSimpleName(row.getDataMap().get("simplename").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("shownumber") != null) {
                        dfMember.setShowNumber(row.getDataMap().get("shownumber").toString());
                    }
                    // Members keep the order of the picked rows.
                    members.add(dfMember);
                }
                // 同行或同列多选时只选了一个成员，对所有格子都设置该成员
                if (members.size() == 1 && (selectedRows > 1 || selectedCols > 1)
                        && (selectedRows <= 1 || selectedCols <= 1)) {
                    // One member picked for a single-row or single-column multi-cell selection is
                    // repeated to fill it: three selected cells in a row get three copies.
                    // Selections spanning several rows and columns are not filled.
                    int count = selectedRows > 1 ? selectedRows : selectedCols;
                    DefaultDimMember m = (DefaultDimMember) members.get(0);
                    // Starts at 1 because the original member fills the first cell.
                    for (int i = 1; i < count; i++) {//从第2个重新构造，第一个不变
                        // Copies carry id, name, number, scope, use and simple name.
                        DefaultDimMember cloned = new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope());
                        cloned.setUse(m.getUse());
                        cloned.setSimpleName(m.getSimpleName());
                        members.add(cloned);
                    }
                }
                // 更新成员信息，并返回更新的单元格信息
                Map<String, List<ECell>> cellsMap = updateTemplateModelDimMembers(startRow, startCol, members);
                // Float cells come back as null members, so their names are null too.
                List<Object> names = new ArrayList<>(members.size());
                members.forEach(e -> {
                    names.add(e != null ? e.getName() : null);
                });
                // Names run rightwards or downwards from the start cell, matching
                // updateTemplateModelDimMembers.
                setSpreadF7CellValue(startRow, startCol, names);
                // 设置属性值
                if (cellsMap.containsKey("property")) {
                    // Property cells written for the members are shown as well.
                    setSpreadPropertyValue(startRow, startCol, cellsMap.get("property"));
                }
            }
        }
    }

    /**
     * 设置属性单元格的值
     *
     * @param r             行
     * @param c             列
     * @param propertyCells 属性单元格集合
     */
    private void setSpreadPropertyValue(int r, int c, List<ECell> propertyCells) {
        // Finds the area at (r,c) and shows the property cells there. An empty list or no area
        // does nothing.
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        // Area lookup by absolute position.
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        // Delegates to the overload that takes the area.
        setSpreadPropertyValue(area, propertyCells);
    }

    /**
     * 设置属性单元格的值
     *
     * @param area          区域
     * @param propertyCells 属性单元格集合
     */
    private void setSpreadPropertyValue(IMultiAreaSetting area, List<ECell> propertyCells) {
        // Moves area-relative property cells to absolute positions and writes them. It stops at
        // the first cell beyond the area's bottom-right corner, so later cells in the list are not
        // shown.
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        //设置在页面上显示
        List<ECell> eCells = new ArrayList<>(16);
        if (area == null) {
            return;
        }
        // Range split into its top-left and bottom-right parts.
        String[] areaRange = area.getAreaRange().split(":");
        // 每个固定位置区域的右下角边界坐标
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        // Data start used to move the property cells.
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),
                area.getStartPosition());
        int row = 0;
        int col = 0;
        // Cells arrive in the order setCellProperty produced them.
        for (ECell cell : propertyCells) {
            row = dataPoint.y + cell.getRow();
            col = dataPoint.x + cell.getCol();
            // Past the area edge the loop stops rather than skipping the cell.
            if (row > endPoint.y || col > endPoint.x) {
                break;
            }
            ECell eCell = new ECell();
            eCell.setRow(row);
            eCell.setCol(col);
            eCell.setValue(cell.getValue());
            if (cell.hasUserObject()) {
                eCell.setUserObject(cell.getUserObject());
            }
            eCells.add(eCell);
        }
        // One update for all property cells.
        this.getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }

    /**
     * 设置spreadf7返回的数据
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Inline F7 fill-back. A non-zero id with a name or number sets the member; otherwise the
        // cell is cleared. The model is re-cached before the displayed text changes.
        Map<String, List<ECell>> cellsMap;
        // Both name and number empty also counts as clearing.
        if (arg.getId() != 0L && (!StringUtils.isEmpty(arg.getName()) || !StringUtils.isEmpty(arg.getNumber()))) {
            // Created with scope 10, unlike the 0 used by the picker and typed entries.
            DefaultDimMember dimMem = new DefaultDimMember(arg.getId(), arg.getName(), arg.getNumber(), 10);
            // Reads "use" from the metric member tree by id. A row is found only when the id
            // belongs to that tree.
            DynamicObject currentMetric = QueryServiceHelper.queryOne("epm_metricmembertree",
                    "use",
                    new QFilter("id", "=", arg.getId()).toArray()
            );
            // Only a non-blank use is copied.
            if (currentMetric != null && org.apache.commons.lang.StringUtils.isNotBlank(currentMetric.getString("use"))) {
                dimMem.setUse(currentMetric.getString("use"));
            }
            // Writes the member into the area sheet and returns dim and property cells.
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), Lists.newArrayList(new IDimensionMember[]{dimMem}));
        } else {
            // Clears the cell and its property cells.
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), null);
        }
        // 设置属性值
        if (cellsMap != null && cellsMap.containsKey("property")) {
            // Shows the property values written for the member.
            setSpreadPropertyValue(arg.getR(), arg.getC(), cellsMap.get("property"));
        }
        // 更新模板
        this.cacheTemplateModel();
        // 设置spread中的数值
        setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(new Object[]{arg.getName()}));
    }

    /**
     * 在单元格设置指定的值
     *
     * @param values
     */
    private void setSpreadF7CellValue(int r, int c, List<Object> values) {
        // Writes values starting at (r,c). In an area's column-header rows they run rightwards,
        // elsewhere downwards, and they stop past the area's end. An empty list blanks the single
        // cell. A position outside every area writes nothing.
        if (values == null || values.isEmpty()) {
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        List<ECell> eCells = new ArrayList<>(16);
        // Area lookup by absolute position.
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        // 如果是指标在列维度的区域，则往右填充属性
        // 如果是指标在行维度的区域，则往下填充属性
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        // Range split into its top-left and bottom-right parts.
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        // Data start of the area.
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        // Row index inside the area.
        int areaRowIndex = r - dataPoint.y;
        // Column-header depth: column dims plus their property rows.
        int colSize = area.getColdims().size();
        // Property rows push the boundary between the header rows and the rest downwards.
        if (propertyMap.size() > 0) {
            colSize = colSize + FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
        }
        // Example: 1 column dim with 1 property gives depth 2, so area rows 0 and 1 fill
        // rightwards and row 2 downwards.
        boolean isOnAreaRowPartition = areaRowIndex < colSize;
        for (Object value : values) {
            // Stops once the position passes the area's bottom or right edge.
            if (r > endPoint.y || c > endPoint.x) {
                break;
            }
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(value);
            eCells.add(eCell);
            // Column-header rows advance the column, otherwise the row.
            if (isOnAreaRowPartition) {
                c++;
            } else {
                r++;
            }
        }
        // One update for all written cells.
        getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Type-ahead lookup for a header cell. Only dimension header cells without a float setting
        // get suggestions.
        IDimension dimension = getDimensionOnRowCol(args.getR(), args.getC());
        // Positions that are not dimension headers produce no suggestions.
        if (dimension == null) {
            return;
        }
        // 指定了公式单元格不走查找带回逻辑
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(args.getR(), args.getC(), getTemplateModel().getAreaRanges())) {
            // Float header cells take no member lookup.
            return;
        }
        // Dataset of the template, used for the view and the account filter.
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        // Member entity of the dimension, replaced by the view member entity when the dimension
        // uses views.
        String entity = dimension.getMemberModel();
        // Area at the position, used for its start key.
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(args.getR(), args.getC(), getTemplateModel().getAreaRanges());
        // View id configured for this dimension in this area.
        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("dimension", "=", dimension.getId()));
        qFilters.add(new QFilter("disable", "=", false));
        // Searches enabled members of this dimension and model by name or number, with the
        // client's wildcard parts (left and right) around the trimmed text.
        qFilters.add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight()).or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        // 增加维度视图 因为是维度视图 所以需要特殊处理，视图只过滤维度视图上的父级内容，但是需要所有的层级数据,所以改用视图成员查询
        if (!View.NoViewDimNums.contains(dimension.getNumber())) {
            // Dimensions with views query eb_viewmember restricted to the area's view and that
            // view's member ids.
            entity = "eb_viewmember";
            // Member ids of the view, in this model.
            List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(getModelId(), viewId);
            qFilters.add(new QFilter("view", "=", viewId));
            qFilters.add(new QFilter("memberid", "in", viewMemberIds));
            qFilters.add(new QFilter("dimension.number", "=", dimension.getNumber()));
        }

        // Accounts are also limited to the template's dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            qFilters.add(new QFilter("dataset","=",dataSetId));
        }

        DynamicObjectCollection queryCollection =null;
        ORM orm = ORM.create();
        DataSet ds;
        // Default page size.
        int top = 20;
        // top takes countEnd when that check passes.
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(Integer.valueOf(args.getCountEnd()))){
            top = args.getCountEnd();
        }
        // Ordered by number.
        ds = orm.queryDataSet(this.getClass().getName(), entity, "id,number,name", qFilters.toArray(new QFilter[0]), "number", top);
        // countStart is 1-based, so the offset is one less.
        queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);

        List<Object> arrs = new ArrayList<>(16);
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            List<Object> arr = new ArrayList<>(16);
            final DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        // Matching variables are added to the result rows.
        TemplateVarUtil.addVar2FixLookUp("isNeedVar",getModelId(),dimension,args.getValue().trim(),arrs);
        ECell eCell = new ECell();
        eCell.setRowAndCol(args.getR(), args.getC());
        // The rows go back to the client for the cell at (r,c).
        getspreadContainer().setLookupData(eCell, arrs);
    }

    /**
     * 重建spread，需要从数据库模板分录中读取序列化的spread信息
     */
    @Override
    protected void rebuildSpreadView() {
        // Restores the stored spread serial. Each sheet's column and row counts are cached, the
        // last sheet processed winning, for later expansion checks.
        String spreadSerial = getSpreadSerialFromDb();
        if (spreadSerial != null) {
            // The serial is parsed into spread JSON to read the sheet sizes. A null result skips
            // only the size caching.
            String spreadJson = FixTemplateProcessHelper.parseSpreadSerial(spreadSerial);
            if (spreadJson != null) {
                JSONObject jsonObject = JSON.parseObject(spreadJson);
                // One entry per sheet. With the single "Sheet1" there is one pair of counts.
                jsonObject.getJSONObject("sheets").entrySet().forEach(entry -> {
                    if (entry.getValue() instanceof JSONObject) {
                        getPageCache().put("columnCount", ((JSONObject) entry.getValue()).getString("columnCount"));
                        getPageCache().put("rowCount", ((JSONObject) entry.getValue()).getString("rowCount"));
                    }
                });
            }
            // Rebuilt from the raw serial.
            getspreadContainer().rebuildSpread(spreadSerial);
        }
    }

    /**
     * 从数据库读取模板分录中序列化后的spread信息
     *
     * @return
     */
    private String getSpreadSerialFromDb() {
        // Reads "spreadserial" of the stored template by id.
        QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        // Try-with-resources closes the DataSet on every path.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        // No stored record: the caller does not rebuild.
        return null;
    }

    /**
     * 设置F7单元格类型，只对维度、成员有效
     * 如果是列维度，只有上面区域有F7
     * 如果是行维度，只有侧面区域有F7
     *
     * @param selectedArea  区域编码
     * @param templateModel spread模型
     */
    private void setF7TypeOnCells(String selectedArea, ITemplateModel templateModel) {
        // Marks header cells as F7 pickers. rowCount is the column-header depth and colCount the
        // row-header width, both including property slots. Example: start (1,1), end (6,8), 2
        // column dims and 1 row dim give areaColCount 6-1+1-1=5 and areaRowCount 8-1+1-2=6, so 10
        // column-header cells and 6 row-header cells.
        if (StringUtils.isEmpty(selectedArea)) {
            return;
        }
        if (templateModel == null) {
            return;
        }
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        // One header entry per header row or column. Its type marks a dimension or a property.
        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
        List<IHeaderInfo> colHeaders = areaSetting.getColHeaders();
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        //维度指标F7区域
        List<CellArea> cellAreas = new ArrayList<>(16);
        //指定了公式单元格
        List<CellArea> floatCellAreas = new ArrayList<>(16);
        // Range split into its top-left and bottom-right parts.
        String[] areaRange = areaSetting.getAreaRange().split(":");
        //列维度所占的行数（列的行维度）
        int rowCount = areaSetting.getColdims().size();
        //行维度所占的列数(行的列维度)
        int colCount = areaSetting.getRowdims().size();
        // Property slots widen both header bands.
        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());//加上维度属性所占的行数
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());//加上维度属性所占的列数
        }
        //区域的结束点坐标
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        //区域的起始点坐标
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        // Number of data columns covered by the column-header rows.
        int areaColCount = endPoint.x - dataPoint.x + 1 - colCount;//数据列数(减去列的行维度列数)
        // Number of data rows covered by the row-header columns.
        int areaRowCount = endPoint.y - dataPoint.y + 1 - rowCount;//数据行数(减去行的列维度行数)
        //key:区域 value:行维度列或列维度行的标记（true：维度属性，false：维度）
        Map<String, Boolean> cellAreaMap = new LinkedHashMap<>();
        // True for a Property header, false for a Dimension header, one flag per header row or
        // column.
        List<Boolean> rowFlags = new LinkedList<>();
        List<Boolean> colFlags = new LinkedList<>();
        // Row headers give the flags for the row-header columns.
        for (IHeaderInfo headerInfo : rowHeaders) {//行维度
            rowFlags.add("Property".equals(headerInfo.getType()));//为True则属于“维度属性”
        }
        for (IHeaderInfo headerInfo : colHeaders) {//列维度
            colFlags.add("Property".equals(headerInfo.getType()));
        }
        // Column-header band: rowCount rows across the data columns.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < areaColCount; j++) {
                //每行数据，用行列宽度为1的区域对象表示
                CellArea cellArea = new CellArea(dataPoint.y + i, dataPoint.x + colCount + j, 1, 1);
                cellAreas.add(cellArea);

                //key:区域  value：是否为“维度属性”
                if (i < colFlags.size()) {//属于index < 列维度行数  且不在行维度列内
                    // Only rows with a header entry get a flag. Cells without one fall to the grey
                    // property style.
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, colFlags.get(i));
                }
            }
        }
        // Row-header band: colCount columns down the data rows.
        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < areaRowCount; j++) {
                //每列数据，用行列高宽度为1的区域对象表示
                CellArea cellArea = new CellArea(dataPoint.y + rowCount + j, dataPoint.x + i, 1, 1);
                cellAreas.add(cellArea);
                // Flags only for columns with a header entry.
                if (i < rowFlags.size()) {//属于index < 行维度列数  且不在列维度行内
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, rowFlags.get(i));
                }
            }
        }

        // An area without header bands has nothing to mark.
        if (cellAreas.isEmpty()) {
            return;
        }

        // Receives only the dimension cells, which alone get F7.
        List<CellArea> dimCellAreas = new ArrayList<>(16);
        ISheet table = areaSetting.getAreaSheet();
        // One style entry per header cell.
        cellAreas.forEach(c -> {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(c));
            // getECell works in area coordinates, hence subtracting the data start.
            ECell cell = table.getECell(c.getR() - dataPoint.y, c.getC() - dataPoint.x);

            String key = getCellAreaKey(c);
            // A false flag means a dimension header: dimension style and F7.
            if (cellAreaMap.containsKey(key) && !cellAreaMap.get(key)) { //区域key为False则属于维度（对于行维度属性/列维度属性，不设定F7）
                dimCellAreas.add(c);//维度区域
                //记录指定了公式的单元格
                if (cell != null && cell.isFloatCell()) {
                    floatCellAreas.add(c);
                }
                areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell != null && cell.isFloatCell()));
            } else { //灰色
                // Property headers and cells without a flag get the grey property style and no F7.
                areasStyle.setStyle(FixTemplateProcessHelper.getPropertyCellStyleInfo());
            }
            areasStyles.add(areasStyle);
        });
        // All header styles in one call.
        getspreadContainer().setCellStyle(areasStyles);

        //去掉指定了公式的单元格
        cellAreas.removeAll(floatCellAreas);

        //设置维度单元格的F7区域
        getspreadContainer().setFListCellArea(dimCellAreas, true, false);
    }

    /**
     * 生成区域的key
     *
     * @param cellAreas
     * @return
     */
    private String getCellAreaKey(CellArea cellAreas) {
        // Key "r_c_rc_cc": row 3, column 4, size 1x1 gives "3_4_1_1". A null area gives an empty
        // string.
        String result = "";
        if (cellAreas == null) {
            return result;
        }
        // Equal position and size give equal keys, so the flag map can be looked up by cell.
        result = String.format("%s_%s_%s_%s", cellAreas.getR(), cellAreas.getC(), cellAreas.getRc(), cellAreas.getCc());
        return result;
    }

    /**
     * 额外的区域单元格样式设置
     * 主要是设置单元格的边框样式
     *
     * @param selectedArea
     * @param templateModel
     */
    private void extraStylingOnArea(String selectedArea, ITemplateModel templateModel) {
        // Draws thin black borders on the area's data cells through the helper.
        if (StringUtils.isEmpty(selectedArea)) {
            return;
        }
        if (templateModel == null) {
            return;
        }
        // The style lists have one entry each: a thin line in black.
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBls(Lists.newArrayList("thin"));
        cellStyleInfo.setBlc(Lists.newArrayList("black"));
        // The helper finds the area's data cells from the range and model.
        FixTemplateProcessHelper.setStylesOnDataCellArea(selectedArea, templateModel, getspreadContainer(), cellStyleInfo);
    }

    /**
     * 为行维度和列维度设置标题
     *
     * @param selectedArea  区域编码
     * @param templateModel spread模型
     */
    private void setRowColHeaders(String selectedArea, ITemplateModel templateModel) {
        // Writes dimension and property names into the header corner. Column dims go into the
        // column just left of the data columns, row dims into the row just above the data rows,
        // each at the slot getDimAndPropPos returns. The rightmost row-header cell also gets " \ "
        // and the last column dim's name, e.g. "Entity \ Period". Both header strips are then
        // shaded and centred.
        if (StringUtils.isEmpty(selectedArea)) {
            return;
        }
        if (templateModel == null) {
            return;
        }
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        // Properties per dimension number. Every dimension with properties gets an extra cell per
        // property.
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<String> colDims = areaSetting.getColdims();
        List<String> rowDims = areaSetting.getRowdims();
        //列维度中最后一个维度的名称
        String lastColDimName = null;
        //列多占据的行数
        int rowCount = colDims.size();
        //行维度多占据的列数
        int colCount = rowDims.size();
        // Header sizes include property slots.
        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }

        // Absolute data start, the top-left of the header corner.
        Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        List<ECell> eCells = new ArrayList<>(16);

        // 设置列维度
        IDimension dimension = null;
        int r = startPoint.y;//列维度标头占据的第一行
        int c = startPoint.x + colCount - 1;//列维度标头占据的最后一列
        // Dimensions missing from the dataset are skipped and leave their slots empty.
        for (String dimNumber : colDims) {
            // Looked up in the memoised dataset dimension list.
            dimension = getDimByNumber(dimNumber);
            if (dimension == null) {
                continue;
            }
            lastColDimName = dimension.getName();
            //key：维度或属性编码  value：占据的行
            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
            //获得指定维度占据的行，关联指定维度的属性同时放进去
            int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getColHeaders(), dimNumber, curDimPropIndexes);
            // Placed in the last header column, at the dimension's own row.
            ECell eCell = createCell(r + curDimIndex, c, dimension.getName());
            eCells.add(eCell);
            //若维度存在属性，则渲染属性
            if (propertyMap.containsKey(dimNumber)) {
                // Each property gets a cell at its own row, found through the position map.
                for (PropertyObj property : propertyMap.get(dimNumber)) {
                    Integer index = curDimPropIndexes.get(property.getNumber());
                    // A property without a recorded slot is not drawn.
                    if (index == null) {
                        continue;
                    }
                    ECell propertyCell = createCell(r + index, c, property.getName());
                    String propertyNum = "" ;
                    // The property cell's user object records the first property value's number.
                    if (property.getPropertyValueEntries()!=null && property.getPropertyValueEntries().size()>0){
                        propertyNum = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                    }
                    // Tags the cell as a property header, so checkPropertyCell recognises it and
                    // it is excluded from member handling.
                    TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "", property.getNumber(), property.getName(), propertyNum);
                    eCells.add(propertyCell);
                }
            }
        }

        // 设置行维度
        r = startPoint.y + rowCount - 1;//行维度标头占据的最后一行
        c = startPoint.x;//行维度标头占据的第一列
        ECell crossRowColCell = null;//行维度占据的和列维度占据的交叉单元格
        // Row dims go into the last header row, one column each.
        for (String dimNumber : rowDims) {
            dimension = getDimByNumber(dimNumber);
            if (dimension == null) {
                continue;
            }
            //key：维度或属性编码  value：占据的列
            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
            //获得指定维度占据的列，关联指定维度的属性同时放进去
            int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getRowHeaders(), dimNumber, curDimPropIndexes);
            // Placed in the last header row, at the dimension's own column.
            ECell eCell = createCell(r, c + curDimIndex, dimension.getName());
            eCells.add(eCell);
            //找到最右侧的单元格
            if (crossRowColCell == null || crossRowColCell.getCol() < eCell.getCol()) {
                crossRowColCell = eCell;
            }
            //若维度存在属性，则渲染属性
            if (propertyMap.containsKey(dimNumber)) {
                // Same property handling as for column dims, but advancing by column.
                for (PropertyObj property : propertyMap.get(dimNumber)) {
                    Integer index = curDimPropIndexes.get(property.getNumber());
                    if (index == null) {
                        continue;
                    }
                    ECell propertyCell = createCell(r, c + index, property.getName());
                    String propertyNum = "" ;
                    if (property.getPropertyValueEntries()!=null && property.getPropertyValueEntries().size()>0){
                        propertyNum = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                    }
                    TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "", property.getNumber(), property.getName(), propertyNum);
                    eCells.add(propertyCell);
                    // The corner cell is whichever row-header cell lies furthest right, property
                    // cells included.
                    if (crossRowColCell == null || crossRowColCell.getCol() < propertyCell.getCol()) {
                        crossRowColCell = propertyCell;
                    }
                }
            }
        }
        // No headers to write: styles are left unchanged too.
        if (eCells.isEmpty()) {
            return;
        }

        // Needs at least one row-header cell and one column dimension.
        if (crossRowColCell != null && lastColDimName != null) {
            crossRowColCell.setValue(crossRowColCell.getValue() + " \\ " + lastColDimName);
        }

        // Values first, then the header background.
        getspreadContainer().updateCellValue2(eCells);

        AreasStyle areasStyle = new AreasStyle();
        List<CellArea> cellAreas = new ArrayList<>(16);
        //设置行列维度头背景色
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        // Fixed header background color, centred text.
        cellStyleInfo.setBkc("#66CDAA");
        cellStyleInfo.setHa(HorizontalAlignEnum.Center);
        //列维度标头区域
        CellArea cellAreaCol = new CellArea(startPoint.y, startPoint.x + colCount - 1, rowCount, 1);
        //行维度标头区域
        CellArea cellAreaRow = new CellArea(startPoint.y + rowCount - 1, startPoint.x, 1, colCount);

        // Column header strip: rowCount rows high, in the last header column. Row header strip:
        // colCount columns wide, in the last header row.
        cellAreas.add(cellAreaCol);
        cellAreas.add(cellAreaRow);
        areasStyle.setRange(cellAreas);
        areasStyle.setStyle(cellStyleInfo);
        getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
    }

    /**
     * 创建指定行列和值的单元格
     */
    private ECell createCell(int row, int col, String value) {
        // Position and value only. No user objects are set.
        ECell eCell = new ECell();
        eCell.setRowAndCol(row, col);
        eCell.setValue(value);
        return eCell;
    }
	
	/**
	 * 选中区域右侧 、 下侧插入行列。
	 * @param selectedArea 选中的区域
	 * @param templateModel 模板模型
	 */
	public void appendRowsAndCols4SelectedArea(String selectedArea, ITemplateModel templateModel) {
		// Makes room for the headers of the matching area. rowCount rows and colCount columns are
		// inserted just after its end, unless another area already uses those rows or columns.
		// Formulas are shifted, the range widened, the property cache moved (except from the float
		// page) and the other areas repositioned by the inserted indexes.
		if (templateModel == null ||
			templateModel.getAreaRanges() == null) return;
		// Areas are matched by exact range equality.
		List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
		if (areaRanges == null) return;
		// Only the area equal to selectedArea is processed.
		areaRanges.forEach(area -> {
			if (area.getAreaRange().equals(selectedArea)) {
				String[] areaRange = area.getAreaRange().split(":");
				// Header depth: column dims plus their properties.
				int rowCount = area.getColdims().size();// 区域行数 = 行维度个数 + 属性个数
				int colCount = area.getRowdims().size();// 区域列数 = 列维度个数 + 属性个数
				Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
				if (propertyMap != null) {
					rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
					colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
				}
				// Top-left and bottom-right of the current range.
				Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
				Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
				// Data start of the area.
				Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
				
				// 检查选中区域与其他分区的行列重叠情况
				List<IMultiAreaSetting> otherRanges = new ArrayList<>(areaRanges);
				// Compares against all the other areas.
				otherRanges.removeIf(e -> e.getAreaRange().equals(selectedArea));
				// "row", "col" or "rowcol" tells which axes are shared with other areas, where
				// inserting would shift them too.
				String overlapType = FixTemplateProcessHelper.checkRowColOverlap(selectedArea, otherRanges);
				
				List<Integer> rowindexs = new ArrayList<>(16);
				List<Integer> colindexs = new ArrayList<>(16);
				// Rows are inserted only when no other area shares the rows.
				if(!"row".equals(overlapType) && !"rowcol".equals(overlapType)) {
					for (int i = 0; i < rowCount; i++) {
						// Example: an area ending at row 9 with 2 column dims inserts rows 10 and
						// 11.
						rowindexs.add(endPoint.y + i + 1);
					}
				}
				if(!"col".equals(overlapType) && !"rowcol".equals(overlapType)) {
					for (int i = 0; i < colCount; i++) {
						// Columns right after the area's end, one per row-header column.
						colindexs.add(endPoint.x + i + 1);
					}
				}
				
				// Insert row/column under area
				if (rowindexs.size() > 0 || colindexs.size() > 0) {
					// One insert call for all rows and columns.
					getspreadContainer().insertRowCol(rowindexs, colindexs, false);
				}
				
				// Revise formulas under area
				CellArea cellArea = new CellArea(startPoint.y, dataPoint.x, endPoint.y - startPoint.y + 1, endPoint.x - dataPoint.x + 1);
				// Formula references inside the area shift by colCount columns at the data start
				// column, then by rowCount rows at the data start row over the area widened by
				// colCount.
				getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.x, colCount, dataPoint.x, false);
				
				// Second pass, over the area widened by the columns just accounted for.
				cellArea = new CellArea(dataPoint.y, startPoint.x, endPoint.y - dataPoint.y + 1, endPoint.x - startPoint.x + 1 + colCount);
				getspreadContainer().fieldInsertRowCol(cellArea, dataPoint.y, rowCount, dataPoint.y, true);
				
				// Extend the current area
				String oldAreaRange = area.getAreaRange();
				// Widens the range by the inserted header size.
				String expendedArea = FixTemplateProcessHelper.getExpendedAreaRange(area.getAreaRange(), rowCount, colCount);
				area.setAreaRange(expendedArea);
				// Compared ignoring case, as in resetAreaPropertyCache.
				if(!oldAreaRange.equalsIgnoreCase(expendedArea)){
					// 浮动设置时不重置属性缓存
					if(!"eb_floatsetting".equals(actionType)){
						// The float callback moves the property cache itself, so the move is
						// skipped for it.
						resetAreaPropertyCache(oldAreaRange, expendedArea);
					}
				}
				
				// 参考原行列号对其它分区进行位置变动的重定位
				if(rowindexs.size() > 0 || colindexs.size() > 0){
					// Other areas are found by comparing with the widened range.
					otherRanges = new ArrayList<>(areaRanges);
					otherRanges.removeIf(e -> e.getAreaRange().equals(expendedArea));
					// Other areas shift by the inserted indexes.
					FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, false);
				}
				
				// highlight current extended area
				String[] expendedAreaRange = expendedArea.split(":");
				// Bottom-right of the widened range.
				Point extendedEndPoint = ExcelUtils.pos2Point(expendedAreaRange[1]);
				// Selects the whole widened area, so the user sees its new extent.
				getspreadContainer().setSelections(new CellArea(startPoint.y, startPoint.x, extendedEndPoint.y - startPoint.y + 1, extendedEndPoint.x - startPoint.x + 1));
				
			}
		});
	}
	

	/**
	 * 单元格的点击F7事件
	 * 
	 * @param row
	 *            行坐标
	 * @param col
	 *            列坐标
	 */
	public void spreadF7Click(int row, int col) {
		
		// Opens the member F7 for a header cell. The clicked position is cached as "spreadF7Click"
		// so the close callback fills from this cell even if the selection moves. The dimension is
		// cached for getCurrentDimNumber. Float cells and non-header cells open nothing.
		SpreadSelector spreadSelector = new SpreadSelector(row, col, row, col);
		// Cached before the checks below.
		getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));

		// Only a dimension header cell opens the picker.
		IDimension dimension = getDimensionOnRowCol(row, col);
		if (dimension == null)
			return;
		// Float header cells open no picker.
		if(FixTemplateProcessHelper.hasFloatSettingOnRowCol(row, col, getTemplateModel().getAreaRanges()))
			return;
		
		// Members of this dimension only.
		QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
		// 科目按体系过滤
		if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
			// Accounts are limited to the template's dataset.
			qFilter = qFilter.and(new QFilter("dataset", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID()));
		}
		// Read back by getCurrentDimNumber for permission checks on the "spreadf7" control.
		getPageCache().put("cache_spreadf7_dimension", SerializationUtils.toJsonString(dimension));
		
		// Model id used in the filters and member lookups below.
		long modelId = getModelId();
		// A BasedataEdit control is created so a BeforeF7SelectEvent can be built and
		// beforeF7Select called directly.
		BasedataEdit eb_singletreef7 = new BasedataEdit();
		// Registers this plugin as the control's listener.
		eb_singletreef7.addBeforeF7SelectListener(this);// 注册beforeF7Select监听事件
		eb_singletreef7.setEntryKey(dimension.getMemberModel());// 要关联的业务对象标识
		eb_singletreef7.setKey("spreadf7");// 关联的标识
		eb_singletreef7.setView(getView());
		// Registers the control in the view's index.
		getView().createControlIndex(Lists.newArrayList(new Control[]{eb_singletreef7}));
		eb_singletreef7.getQFilters();
		// Event carrying the list parameter into beforeF7Select.
		BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(eb_singletreef7, 0, null);
		// Multi-select list form on the dimension's member entity.
		ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(dimension.getMemberModel(), true);
		formShowParameter.setShowApproved(true);
		formShowParameter.setShowUsed(true);
		// The dimension id and the multi-select flag go to the list form.
		formShowParameter.setCustomParam("dimId", dimension.getId());
		formShowParameter.setCustomParam("isMul", true);
		
		// 设置默认选择项
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, getTemplateModel().getAreaRanges());
		// Without an area, the dimension and partition parameters stay unset.
		if(area != null){
			// Read back by beforeF7Select to find the view id.
			formShowParameter.setCustomParam("dimNumber", dimension.getNumber());              // 选中维度编码
			formShowParameter.setCustomParam("partition", area.getAreaRangeStart());           // 所在分区
			formShowParameter.setCustomParam("canSwitchView", "false");                        // 禁用视图切换
		}
		
		// The current member of the cell is preselected.
		ECell ecell = FixTemplateProcessHelper.getECellOnRowCol(row, col, getTemplateModel().getAreaRanges());
		// Preselection is only added when nothing is selected yet.
		ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
		// An empty or missing cell preselects nothing.
		if(ecell != null && listSelectedRowCollection.size() == 0){
			// 单元格维度成员编码
			String number = (String)ecell.getUserObject("number");
			// The member number stored on the cell.
			if(StringUtils.isNotEmpty(number)) {
				// 配置参数值，为变量时
				if(TemplateVarCommonUtil.checkIsVar(number, dimension.getNumber())){
					// A variable is preselected through its period variable record.
					DynamicObject periodVar =
							QueryServiceHelper.queryOne("eb_periodvariable", "id",
									new QFilter("model","=",modelId)
											.and("number", "=", number)
											.and("dimension.number", "=", dimension.getNumber()).toArray());
					// Preselected only when the variable exists.
					if(periodVar != null)
						listSelectedRowCollection.add(new ListSelectedRow(periodVar.getLong("id")));
				}else if(area != null){
					// A regular member is found in the area's view to get its id.
					Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(),getTemplateModel().getTemplateBaseInfo().getDatasetID(),dimension.getNumber(), area.getAreaRangeStart());
					// Looked up through the model cache.
					Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimension.getNumber(), viewId, number);
					if(member != null)
						listSelectedRowCollection.add(new ListSelectedRow(member.getId()));					
				}
			}
			
		}
		// Modal, so the selection cannot change while picking.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Adds the model filter and the dimension/dataset filter to the list.
		List<QFilter> qFilters1 = formShowParameter.getListFilterParameter().getQFilters();
		QFilter qfModel = new QFilter("model", "=", modelId);
		qFilters1.add(qfModel);
		if(qFilter != null) {
			qFilters1.add(qFilter);
		}
		// Attaches the list parameter to the event before calling beforeF7Select.
		beforeF7SelectEvent.setFormShowParameter(formShowParameter);
		// Builds the new-style member F7 on this parameter.
		this.beforeF7Select(beforeF7SelectEvent);
		// Makes the picker offer variables.
		formShowParameter.setCustomParam("isNeedVar", "isNeedVar");
		// The result returns to closedCallBack under "cellF7".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "cellF7"));
		getView().showForm(formShowParameter);
	}

	/**
	 * 单元格弹出值选择框
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Builds the multi-select member F7. The view id comes from the page cache under dimNumber
		// plus partition plus "viewId" when present, otherwise from the template's dimension
		// views. Preselected rows become the select ids; permission checks are off and variables
		// are shown.
		ITemplateModel templateModel = this.getTemplateModel();
		// Dataset of the template.
		long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
		ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// Set by spreadF7Click when the cell lies in an area.
		String dimNumber = (String)customParams.get("dimNumber");
		String partition = (String)customParams.get("partition");
		// Page-cache key prefix, e.g. "Entity" plus "B2".
		String sign = dimNumber + partition;
		// 视图ID
		Long viewId = 0L;
		// A view id cached under this key wins.
		if(sign != null && getPageCache().get(sign+ "viewId") != null){
			viewId = Long.parseLong(getPageCache().get(sign+ "viewId"));
		}else{			
			// Otherwise the template's dimension views decide.
			viewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(),dataSetId,dimNumber, partition);
		}
		
		// Linked set keeps the preselection order.
		Set<Long> selected = Sets.newLinkedHashSet();
		ListSelectedRowCollection selRows = formShowParameter.getListSelectedRowCollection();
		if(selRows != null && !selRows.isEmpty()) {
			for(ListSelectedRow row : selRows) {
				selected.add(IDUtils.toLong(row.getPrimaryKeyValue()));
			}
		}
		
		// Model and business model ids for the F7 parameter.
		Long modelId = templateModel.getTemplateBaseInfo().getModelID();
		Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();
		// Multi-select F7 that returns ListSelectedRow objects.
		MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
		f7Param.setBusModelId(busModelId);
		f7Param.setDatasetId(dataSetId);
		f7Param.setViewId(viewId);
		// Permission is not checked in the designer.
		f7Param.setVerifyPermission(false);
		f7Param.setSelectIds(selected);
		f7Param.setHideDecompose(false);
		f7Param.setHideBudgetOccupation(true);
		f7Param.setShowVariable(true);
		f7Param.setCutTree(false);
		f7Param.setCanSelectBudgetPeriodRoot(false);
		
		// Opens the F7 with these settings.
		NewF7Utils.openF7(e, f7Param);
	}

	@Override
	public String getCurrentDimNumber(String controlKey) {
		// Answers the permission interface for the spread F7 control.
		String result = "";
		// Only the "spreadf7" key answers. Other controls get "".
		if ("spreadf7".equalsIgnoreCase(controlKey)) {
			// An empty cache means no dimension is being picked.
			if(StringUtils.isEmpty(getPageCache().get("cache_spreadf7_dimension"))) return "";
			// Parsed back from the JSON cached by spreadF7Click.
			IDimension dimension = (IDimension) SerializationUtils.fromJsonString(getPageCache().get("cache_spreadf7_dimension"), DefaultDimension.class);
			result = dimension.getNumber();
		} 
		return result;
	}
	
	/**
	 * 设置区域的某个行或列为维度成员
	 * @param r 行坐标（0开始）
	 * @param c 列坐标（0开始）
	 * @param members 多选的维度成员
	 */
	private Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, List<IDimensionMember> members) {
		// Writes members into the area sheet from (r,c). A position in the column-header rows
		// fills rightwards, otherwise downwards in the row headers, stopping at the area edge.
		// Float cells are skipped and their members entry set to null. Null or empty members
		// clears the single cell. Returns "dim" and "property" cell lists, or an empty map when
		// nothing was written.
		Map<String, List<ECell>> result = new HashMap<>(16);
		// No area at the position returns the empty map.
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
		if(area == null) return result;
		// 单元格收集
		List<ECell> dimCells = new ArrayList<>(16);
		List<ECell> propertyCells = new ArrayList<>(16);
		// 取值工具
		Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
		ISheet eSheet = area.getAreaSheet();
		area.getRowdims();
		area.getColdims();
		// Range split into its top-left and bottom-right parts.
		String[] areaRange = area.getAreaRange().split(":");
		Point endPoint = ExcelUtils.pos2Point(areaRange[1]);		// 分区范围
		// Data start of the area.
		Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());	// 分区起始 	
		// Position inside the area, in area coordinates.
		int areaRowIndex = r - dataPoint.y;		// 选中行在分区中的下标
		int areaColIndex = c - dataPoint.x;		// 选中列在分区中的下标
		// Highest row and column index inside the area, limiting the fill.
		int maxRowIndexInSheet = endPoint.y - dataPoint.y;	// 行维度的行宽
		int maxColIndexInSheet = endPoint.x - dataPoint.x;	// 列维度的列宽
		// Header depth and width, property slots included.
		int rowCount = area.getColdims().size();// 区域行数 = 行维度个数 + 属性个数
		int colCount = area.getRowdims().size();// 区域列数 = 列维度个数 + 属性个数
		if (propertyMap != null) {
			rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
			colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
		}
		// Example: 2 column dims and 1 property on them give rowCount 3, so area rows 0 to 2 are
		// column headers.
		boolean isRowPartition = areaRowIndex < rowCount;
		// Example: 1 row dim gives colCount 1, so area column 0 is the row header.
		boolean isColPartition = areaColIndex < colCount;
		String dimNum = "";
		Map<String, Integer> propPosMap = null;
		// Column-header rows look up their dimension in the column headers, the others in the row
		// headers.
		if(isRowPartition){
			dimNum = searchDimNum(area.getColHeaders(), areaRowIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getColHeaders(), dimNum);
		}else{
			dimNum = searchDimNum(area.getRowHeaders(), areaColIndex);
			propPosMap = DimPropertyHelper.getPropPosMap(area.getRowHeaders(), dimNum);
		}
		// No dimension at this header slot, e.g. a property row: an error is shown and nothing
		// changes.
		if(StringUtils.isEmpty(dimNum)){				
			// Logs the indexes and headers for diagnosis.
			log.info("searchDimNum return null: r=" + r + ", c=" + c + ", areaRowIndex=" + areaRowIndex + ", rowCount=" + rowCount + ", areaColIndex=" + areaColIndex + ", colCount=" + colCount + ", area.getColHeaders()=" + area.getColHeaders() +", area.getRowHeaders()=" + area.getRowHeaders());
			this.getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "FixTemplateProcess_58", "epm-eb-formplugin", new Object[0]));
			return result;
		}	
		// Member numbers for the property lookup.
		List<String> memberNums = new ArrayList<>(16);
		if (members != null) {
			memberNums = members.stream().map(member -> {
				return member.getNumber();
			}).collect(Collectors.toList());
		}
		// Custom properties per member number, with empty lists for members without any.
		Map<String, List<PropertyObj>> memEntitys = getMembersProperties(memberNums, dimNum);
		if(isRowPartition){
			// 行维度
			if(members != null && !members.isEmpty()){
				// Fills rightwards from the clicked column while members last and the area allows.
				for (int i = 0; i < members.size() && areaRowIndex <= maxRowIndexInSheet && areaColIndex + i <= maxColIndexInSheet; i++) {
					// getECell creates a missing cell, so every position gets a cell.
					ECell cell = eSheet.getECell(areaRowIndex, areaColIndex + i);
					// 对浮动单元格的设置进行过滤
					if(!cell.isFloatCell()){
						// The value is the member number. Display text comes from the "name" user
						// object.
						cell.setValue(members.get(i).getNumber());
						cell.setUserObject("name", members.get(i).getName());
						cell.setUserObject("number", members.get(i).getNumber());
						cell.setUserObject("dimnumber", dimNum);
						// Use, simple name and display number come only from DefaultDimMember.
						if (members.get(i) instanceof DefaultDimMember) {
							cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
							cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
							// "shnum" is set only for a non-empty display number.
							if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
								cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
							}
						}
						// Property cells in the same column, each at its property's row slot.
						List<ECell> propertyCellList = setCellProperty(areaRowIndex, areaColIndex + i, dimNum, members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
						dimCells.add(cell);
						propertyCells.addAll(propertyCellList);	
					}else{
						// Float cells keep their setting. A null here also blanks the shown name.
						members.set(i, null);
					}
				}			
			}else{
				// 维度成员为null，则为清空单元格
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				// The cleared cell is reported so the display is blanked.
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				// Properties of the cleared cell are blanked too.
				List<ECell> propertyCellList = setCellProperty(areaRowIndex, areaColIndex, dimNum, null, propertyMap, propPosMap, null, isRowPartition, eSheet);
				propertyCells.addAll(propertyCellList);
			}
		} else if(isColPartition) {
			if(members != null && !members.isEmpty()){
				// Fills downwards in the row headers.
				for (int i = 0; i < members.size() && areaRowIndex + i <= maxRowIndexInSheet && areaColIndex <= maxColIndexInSheet; i++) {
					ECell cell = eSheet.getECell(areaRowIndex + i, areaColIndex);
					// 对浮动单元格的设置进行过滤
					if(!cell.isFloatCell()){
						cell.setValue(members.get(i).getNumber());
						cell.setUserObject("name", members.get(i).getName());
						cell.setUserObject("number", members.get(i).getNumber());
						cell.setUserObject("dimnumber", dimNum);
						if (members.get(i) instanceof DefaultDimMember) {
							cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
							cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
							if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
								cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
							}
						}
						List<ECell> propertyCellList = setCellProperty(areaRowIndex + i, areaColIndex, dimNum, members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
						dimCells.add(cell);
						propertyCells.addAll(propertyCellList);
					}else{
						members.set(i, null);
					}
				}						
			}else{
				// 维度成员为null，则为清空单元格
				eSheet.setECellToNULL(areaRowIndex, areaColIndex);
				dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));
				List<ECell> propertyCellList = setCellProperty(areaRowIndex, areaColIndex, dimNum, null, propertyMap, propPosMap, null, isRowPartition, eSheet);
				propertyCells.addAll(propertyCellList);
			}
		}
		// Only when something was written are the lists returned. Callers check for the "property"
		// key.
		if(dimCells.size() > 0){
			result.put("dim", dimCells);
			result.put("property", propertyCells);
		}
		return result;
	}


    /**
     * 填充约束维度属性到指定的开始单元格
     *
     * @param r                        开始单元格row
     * @param c                        开始单元格col
     * @param dimNum                   维度编码
     * @param member                   维度成员
     * @param propertyMap              维度属性Map
     * @param propPosMap               维度属性在AreaRange中的位置
     * @param memEntitys               维度成员的属性值
     * @param isRowPartition           是否行划分
     * @param eSheet                   所在sheet
     * @return 返回填充的属性cell
     */
    private List<ECell> setCellProperty(int r, int c, String dimNum, IDimensionMember member, Map<String, List<PropertyObj>> propertyMap,
                                        Map<String, Integer> propPosMap, List<PropertyObj> memEntitys,
                                        Boolean isRowPartition, ISheet eSheet) {
        // For each configured property of the dimension with a known slot, picks the property cell
        // (in the same column for column headers, in the same row for row headers), fills the
        // member's first property value name or null, and tags the cell. Returns copies for
        // display. Without a position map, or when the dimension has no properties, nothing is
        // done.
        List<ECell> result = new ArrayList<>(16);
        // Returns an empty list.
        if (propPosMap == null || !propertyMap.containsKey(dimNum)) {
            return result;
        }
        //成员节点中的属性Map
        Map<String, PropertyObj> memEntityMap = new HashMap<>(16);

        // Member property list turned into a map keyed by property number.
        if (memEntitys != null) {
            // Keyed by property number for the lookup below.
            memEntityMap = memEntitys.stream().collect(Collectors.toMap(entry->entry.getNumber(), entry->entry));
        }

        ECell propertyCell = null;
        Integer pos = null;
        // Properties in their configured order.
        for (PropertyObj property : propertyMap.get(dimNum)) {
            // A property without a slot is skipped.
            if ((pos = propPosMap.get(property.getNumber())) == null) {
                continue;
            }
            if (isRowPartition) {
                // Column headers: the property's row slot, in the member's column.
                propertyCell = eSheet.getECell(pos, c);
            } else {
                // Row headers: the member's row, at the property's column slot.
                propertyCell = eSheet.getECell(r, pos);
            }
            // Empty number for a cleared member.
            String memNum = member == null ? "" : member.getNumber();

            //填充所属的属性值
            String propertyNum = "";
            // A member without this property gets a null value.
            if (memEntityMap.containsKey(property.getNumber())) {
                propertyCell.setUserObject("isproperty", "1");
                List<PropertyMemObj> memPropertys = memEntityMap.get(property.getNumber()).getPropertyValueEntries();
                // Only the first property value is shown.
                if (memPropertys != null && memPropertys.size() > 0) {
                    propertyCell.setValue(memPropertys.get(0).getName());
                    propertyNum = memPropertys.get(0).getNumber();
                } else {
                    propertyCell.setValue(null);
                }
            } else {
                // Also blanks properties of a cleared member.
                propertyCell.setValue(null);
            }

            //行列成员属性ID设置
            TemplateHelper.setPropertyCellUserObject(propertyCell, dimNum, memNum, property.getNumber()
                    , property.getName(), propertyNum);
            // Copies position, value and user objects for the spread update.
            ECell cell = createCell(propertyCell);
            result.add(cell);
        }
        return result;
    }

    /**
     * Copies position, value and user-object map. The map is passed as it is.
     */
    private ECell createCell(ECell cell) {
        ECell eCell = new ECell();
        eCell.setRow(cell.getRow());
        eCell.setCol(cell.getCol());
        eCell.setValue(cell.getValue());
        eCell.setUserObject(cell.getUserObject());
        return eCell;
    }

    /**
     * Member entity of the dimension with this number, or "" when the dataset lacks it.
     */
    private String getMembermodel(String dimNum) {
        String memberModel = "";
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimension.getNumber().equals(dimNum)) {
                memberModel = dimension.getMemberModel();
                break;
            }
        }
        return memberModel;
    }

    /**
     *  取得当前位置(row,col)对应的维度对象。
     *  1、获取区域
     *  2、遍历区域的 固定行头 固定列头，查找row对应的 dimNumber
     */
    private IDimension getDimensionOnRowCol(int row ,int col){
        // Looks up the header dimension number at (row,col) and turns it into the dimension
        // object.
        String dimNumber =  getDimensionNumberOnRowCol(row, col);
        if(dimNumber != null){
            return getDimByNumber(dimNumber);
        }
        return null;
    }

    private String getDimensionNumberOnRowCol(int row ,int col){
        // 获取区域
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, (getTemplateModel()).getAreaRanges());
        // Outside every area there is no dimension.
        if (area == null) {
            return null;
        }
        // Properties per dimension, used in the header sizes.
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        // Data start of the area.
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),area.getStartPosition());
        // Area-relative position.
        int areaRowIndex = row- dataPoint.y;
        int areaColIndex = col- dataPoint.x;
        // 对应的维度
        String dimNum = null;

        // Positions before the data start have no dimension.
        if (area != null &&  areaRowIndex >=0 && areaColIndex >= 0 ) {
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            // Column headers: rows before rowCount at or right of colCount. Row headers: columns
            // before colCount at or below rowCount. The header corner belongs to neither, and
            // property slots return null.
            if (areaRowIndex < rowCount && areaColIndex >= colCount) {
                // 列维度
                if (area.getColHeaders() != null && area.getColHeaders().size() > areaRowIndex) {
                    // The header entry for that row.
                    IHeaderInfo headerInfo = (IHeaderInfo) area.getColHeaders().get(areaRowIndex);
                    // Only Dimension entries give a number.
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            } else if (areaColIndex < colCount && areaRowIndex >= rowCount) {
                // 行维度
                if (area.getRowHeaders() != null && area.getRowHeaders().size() > areaColIndex) {
                    // The header entry for that column.
                    IHeaderInfo headerInfo = (IHeaderInfo) area.getRowHeaders().get(areaColIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
        }
        return dimNum;
    }


    /**
     * Dimension number of the header at pos, or null for a property entry or a position out of
     * range.
     */
    private String searchDimNum(List<IHeaderInfo> headerInfos, int pos) {
        if (headerInfos != null && pos >=0 && headerInfos.size() > pos) {
            IHeaderInfo headerInfo = headerInfos.get(pos);
            if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                return headerInfo.getNumber();
            }
        }
        return null;
    }



    @Override
    public Long getModelId() {
        // The page cache first, then the form parameters, then the template model. The first
        // non-null hit is cached under KEY_MODEL_ID.
        Long _modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
        // Falls back to the form parameter.
        if(IDUtils.isNull(_modelId)){
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID"));
            if(IDUtils.isNotNull(_modelId)){
                getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }
        // Last fallback: the model.
        if(IDUtils.isNull(_modelId)){
            _modelId = getTemplateModel().getModelId();
            if(IDUtils.isNotNull(_modelId)){
                getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }

        return _modelId;
    }





    /**
     * Draws the viewpoint/page panel from a spread manager built on the current model, with
     * dimension ids and names filled in.
     */
    protected void rebuildPageView() {

        // Spread manager built on the current model.
        IEbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(getTemplateModel());

        // getTemplateModelFullInfo fills missing dimension ids and names first.
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), getTemplateModelFullInfo(), spreadManager);
        // Page panel locked, permissions not checked.
        pageViewPanelDraw.setNeedlockpage(true);
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();

    }


    /**
     * 获取clientview 代理.
     * 用于和前端进行页面对象的数据传输.
     */
    public IClientViewProxy getClientViewProxy() {
        // Client proxy of this view, obtained as a service.
        return getView().getService(IClientViewProxy.class);
    }



    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Refreshes the parent list before the check.
        super.beforeClosed(e);
        // Resets the parent list view through its page id.
        refreshEbTemplateListView();
        // Unsaved changes cancel the close and ask. Yes sets "isClose" and closes again; that
        // second close skips the prompt and unlocks.
        if(getPageCache().get("isClose") == null && isDataChanged()){
            getView().showConfirm(ResManager.loadKDString("模板内容已改变但未保存，是否退出？", "FixTemplateProcess_41", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            // The cancel keeps the page open while the dialog shows.
            e.setCancel(true);
        }else {
            // Releases the template lock.
            unlockReport();
        }
    }

    private boolean isDataChanged(){
        // Unset means unchanged.
        String ischanged = getPageCache().get("isdatachanged");
        return ischanged == null ? false : Boolean.parseBoolean(ischanged);
    }

    private void setTemplateChange(boolean ischanged){
        // Stored as "true" or "false".
        getPageCache().put("isdatachanged", String.valueOf(ischanged));
    }

    private void setDataArea(boolean isArea){
        // Passed to the base info page through showBaseInfoForm.
        getPageCache().put("issetarea", String.valueOf(isArea));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        // Dispatch by callback id.
        super.confirmCallBack(m);
        // Callback id of the dialog.
        String key = m.getCallBackId() ;
        // Close confirmation from beforeClosed.
        if("isClose".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                // Set before closing so beforeClosed lets this close through.
                getPageCache().put("isClose", "true");
                getView().close();
            }
        }else if("btn_areasetting_callback".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                // Clears the area under the current selection.
                clearAreaSetting(getSpreadSelector().getRect());
            }
        }else if("btn_areasetting_cellClick_callback".equals(key)){
            if(m.getResult().equals(MessageBoxResult.Yes)){
                // Clears the area, then processes the click again.
                clearAreaSetting(getSpreadSelector().getRect());
                cellClick(getSpreadSelector());
            }
        } else if("btn_deletearea_callback".equals(key)) {
            if(m.getResult().equals(MessageBoxResult.Yes)){
                // Delete area: dimension view keys ending in "_" plus the area start, e.g.
                // "Entity_B2", are removed for each overlapping area, then the areas are cleared.
                String areaRange = getSpreadSelector().getRect();
                // Areas overlapping the selection.
                List<IMultiAreaSetting> listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRange, (getTemplateModel()).getAreaRanges());

                // View map keyed "dimension_areaStart".
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
                if(listAreaSetting != null && dimViews != null && dimViews.size() > 0){
                    for(IMultiAreaSetting area : listAreaSetting){
                        Iterator<Map.Entry<String, Long>> it = dimViews.entrySet().iterator();
                        while(it.hasNext()){
                            Map.Entry<String, Long> entry = it.next();
                            // Matched by the key suffix.
                            if(entry.getKey().endsWith("_" + area.getAreaRangeStart())){
                                it.remove();
                            }
                        }
                    }
                }

                // Removes the areas and their header rows and columns.
                clearAreaSetting(areaRange);
                // Recomputed because no area may remain.
                hideToolbarAndContextMenuItems();

            }
            // Runs even when the user cancelled.
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            // No areas left: the flag goes back to false.
            if(areaRanges.size() == 0){
                setDataArea(false);
            }

        }  else if("clearTemplateHyperLinkConfirm".equals(key)){
            // Cancel does nothing. Outside areas, each overlapping link entry is removed and its
            // top-left cell blanked, restyled and unlocked. Inside an area, every selected cell
            // found in any link set is blanked and its position removed from every set.
            if(m.getResult().equals(MessageBoxResult.Cancel)){
                return;
            }
            List<AreasStyle> areasStyles = new ArrayList<>(16);
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            List<ECell> cells = new ArrayList<>(16);
            // Areas overlapping the selection.
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), (getTemplateModel()).getAreaRanges());
            // Outside every area, the outside-area links are handled.
            if(CollectionUtils.isEmpty(areaSettings)) {
                // Entries overlapping the selection.
                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), (getTemplateModel()).getOutAreaHyperLink());
                if(CollectionUtils.isNotEmpty(curRactHyperLink)){
                    List<CellArea> ranges = new ArrayList<>(curRactHyperLink.size());
                    // The entry's top-left cell is blanked and the entry removed.
                    for(String s : curRactHyperLink){
                        ranges.add(new CellArea(s));
                        CellArea area = new CellArea(s);
                        ECell cell = new ECell();
                        cell.setRowAndCol(area.getR(), area.getC());
                        cell.setValue(null);
                        cells.add(cell);
                        // Removed from the model.
                        getTemplateModel().getOutAreaHyperLink().remove(s);
                    }
                    AreasStyle areasStyle = new AreasStyle();
                    areasStyle.setRange(ranges);
                    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                    areasStyles.add(areasStyle);
                    // Restyled, unlocked and blanked in three calls.
                    getspreadContainer().setCellStyle(areasStyles);
                    getspreadContainer().unlockCells(ranges);
                    getspreadContainer().updateCellValue2(cells);
                }
            } else {

                // First overlapping area.
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                if (areaSheet == null) {
                    return;
                }
                // Data start used for the relative positions.
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);

                // Each selected cell is checked against the link sets.
                for (int i = 0; i < e.getRc() ; i++) {
                    for(int i1 = 0; i1 < e.getCc() ; i1++) {
                        // An area without links skips every cell.
                        if(areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size() == 0){
                            continue;
                        }
                        // Looked up without creating a cell.
                        ECell cell = areaSheet.getECellNotAdd(e.getR() + i, e.getC() + i1);
                        if(cell == null){
                            cell = createCell(e.getR() + i, e.getC() + i1, null);
                        }

                        // Position relative to the data start, as stored in the sets.
                        CellHyperLinkPOJO cellHyperLinkPOJO = new CellHyperLinkPOJO();
                        cellHyperLinkPOJO.setR(e.getR() - dataPoint.y + i );
                        cellHyperLinkPOJO.setC(e.getC() - dataPoint.x + i1);
                        // True when any link set contains this position.
                        boolean hasHyperInfo = false;
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> stringSetEntry : areaSetting.getCellHyperLinkMap().entrySet()) {
                            if (stringSetEntry.getValue().contains(cellHyperLinkPOJO)) {
                                hasHyperInfo = true;
                                break;
                            }
                        }
                        // Only linked cells are blanked and tagged for removal.
                        if (cell != null && hasHyperInfo) {
                            cell.setValue(null);
                            cell.removeUserObject("templateId");
                            cells.add(cell);
                            // Recorded for removal from every set.
                            hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i  - dataPoint.y, e.getC() + i1 - dataPoint.x));

                            AreasStyle areasStyle = new AreasStyle();
                            areasStyle.setRange(Collections.singletonList(e));
                            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                            areasStyles.add(areasStyle);
                        }

                    }
                }

                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                if (cellHyperLinkInfo != null) {
                    // Positions are removed from every set. Keys left empty stay in the map.
                    for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                        entry.getValue().removeAll(hyperLinkCellList);
                    }
                }
                // Writes the changed map back.
                areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                getspreadContainer().setCellStyle(areasStyles);
                getspreadContainer().unlockCells(Collections.singletonList(e));
                getspreadContainer().updateCellValue2(cells);
            }

            cacheTemplateModel();

        } else if("publish_filter_dim_check".equals(key)){
            // Cancel re-enables Publish, which was disabled while the checks ran.
            if(m.getResult().equals(MessageBoxResult.Cancel)){
                getView().setEnable(true, "btn_publish");
                return;
            }
            // Confirmed: publishing continues.
            afterPublishFilterDimCheck();
        } else if("confirmDelOrInsCol".equals(key)){
            // Confirmation from showConfirmDeleteTitle.
            if(m.getResult().equals(MessageBoxResult.Yes)){
                // Parameters cached by askExecute.
                String askExecuteParams = getPageCache().get("askExecuteParams");
                if(StringUtils.isNotEmpty(askExecuteParams)){
                    LinkedHashMap<String, Object> params = (LinkedHashMap) SerializationUtils.deSerializeFromBase64(askExecuteParams);
                    // Replayed without the title check.
                    doAskExecute(params, false);
                }
            }
            // Removed whatever the answer.
            getPageCache().remove("askExecuteParams");
        }
    }

    /**
     * 强制解除区域设置
     *
     * @param areaRage 目标区域
     */
    public void clearAreaSetting(String areaRage) {
        // Removes every area overlapping the range. Data styles are cleared, hyperlink cells
        // blanked, cells unlocked and formulas shifted out of the header bands. The header rows
        // and columns inserted by appendRowsAndCols4SelectedArea are deleted unless another area
        // uses them, the remaining areas repositioned and the area dropped from the model. Nothing
        // happens without a selection.
        List<IMultiAreaSetting> listAreaSetting = null;
        // No selection, no range or no overlapping area: nothing to clear.
        if (getSpreadSelector() == null || areaRage == null || (listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRage, (getTemplateModel()).getAreaRanges())) == null) {
            return;
        }
        // Each overlapping area is removed in turn.
        listAreaSetting.forEach(area -> {
            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            String[] areaRange = area.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            // Data start of the area.
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());

            // Header sizes, property slots included.
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            if (propertyMap != null) {
                rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
                colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            }

            // Styles are cleared on the data cells.
            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(areaRage, getTemplateModel());
            if(dataCellArea != null) {
                getspreadContainer().clearCellsStyle(Lists.newArrayList(dataCellArea));
            }
            /*---------------超链接单元格清除------------------*/

            ISheet areaSheet = area.getAreaSheet();
            List<ECell> eCells = new ArrayList<>(16);
            // The hyperlink cells are blanked before the area goes away.
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
            if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                 for(Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()){
                     if(CollectionUtils.isNotEmpty(entry.getValue())) {
                         for(CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()){
                             // Read without creating a cell.
                             ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
                             if(eCellNotAdd == null){
                                eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
                             }
                             // A cell was created above if missing, so every link position is
                             // blanked.
                             if(eCellNotAdd != null) {
                                 eCellNotAdd.setValue(null);
                                 eCellNotAdd.removeUserObject("templateId");
                                 eCells.add(eCellNotAdd);
                             }
                         }
                     }
                 }
                 // The area's link map is dropped.
                 area.setCellHyperLinkMap(null);
            }
            // Blanks the link cells in one update.
            getspreadContainer().updateCellValue2(eCells);
            /*----------------------------*/
            getspreadContainer().unlockCells(Collections.singletonList(new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y, endPoint.x - startPoint.x)));
            // Formula references inside the area shift back by colCount columns at the data start
            // column, then by rowCount rows at the data start row.
            CellArea cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y + 1 ,endPoint.x - startPoint.x +1);
            // Column pass.
            getspreadContainer().fieldDeleteRowCol(cellArea,  dataPoint.x, colCount, false);
            // Row pass, over the area narrowed by the header columns.
            cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y + 1 ,endPoint.x - startPoint.x +1 - colCount);
            // Done before the rows and columns are deleted below.
            getspreadContainer().fieldDeleteRowCol(cellArea,  dataPoint.y, rowCount, true);

            // Other areas, for the overlap check and the repositioning.
            List<IMultiAreaSetting> otherRanges = new ArrayList((getTemplateModel()).getAreaRanges());
            otherRanges.removeIf(e -> e.getAreaRange().equals(area.getAreaRange()));

            // 行列划分被其他区域占用不用删除
            String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area.getAreaRange(), otherRanges);
            // Indexes counted back from the area's end.
            List<Integer> rowindexs = new ArrayList<>(16);
            List<Integer> colindexs = new ArrayList<>(16);
            // Rows are deleted only when no other area shares them.
            if( !"row".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for(int i = 0; i < rowCount; i++) {
                    // Example: end row 11 with 2 header rows deletes rows 11 and 10.
                    rowindexs.add(endPoint.y - i);
                }
            }
            if( !"col".equals(overlapType) && !"rowcol".equals(overlapType)) {
                for(int i = 0; i < colCount; i++) {
                    // Columns counted back from the area's end.
                    colindexs.add(endPoint.x - i);
                }
            }
            // 删除多余行列
            if (rowindexs.size() > 0 || colindexs.size() > 0) {
                // One delete call for all rows and columns.
                getspreadContainer().deleteRowCol(rowindexs, colindexs);
            }
            // 向前排序其余划分区域
            if(!otherRanges.isEmpty() && (rowindexs.size() > 0 || colindexs.size() > 0)) {
                // Other areas shift back by the deleted indexes.
                FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, true);
            }
            (getTemplateModel()).getAreaRanges().remove(area);
            // Checks the template for outline elements.
            FixTemplateProcessHelper.templateHasOutLineElements(getView(), (getTemplateModel()).getTemplateBaseInfo().getId());
            // Cached after each area.
            cacheTemplateModel();
        });
    }

	/**
	 * Control key of the visible spread. Passed to SpreadJsAction in getSpreadDataModelService.
	 */
	public String getSpreadKey() {
		return "template_spread";
	}

	/**
	 * 移除不在模型维度中的隐藏维度。
	 */
	private ITemplateModel ensureAllDims(ITemplateModel iTemplateModel) {
		// Removes hidden dimensions whose number is not among the dataset's dimensions.
		List<String> allDimNumbers = getAllDims().stream().map(e -> e.getNumber()).collect(Collectors.toList());
		if(iTemplateModel != null) {
			// The model is changed in place and the same instance returned.
			iTemplateModel.getHidedimentry().removeIf(e -> !allDimNumbers.contains(e.getDimension().getNumber()));
		}
		return iTemplateModel;
	}

	/**
	 * Returns the memoised model. The first call reads the model JSON from the page cache or the
	 * form parameter, or uses an empty FixTemplateModel when neither exists, and attaches the base
	 * info deserialised from "bgtemplate_info". A memoised model whose base info, id or model id
	 * is missing has its base info reloaded the same way.
	 */
	public ITemplateModel getTemplateModel() {
		// The memoised path.
		if(null != templateModel) {
			// Base info without an id or model id is reloaded from the cache or the parameter.
			if( templateModel.getTemplateBaseInfo() == null || templateModel.getTemplateBaseInfo().getId() == 0 ||
					templateModel.getTemplateBaseInfo().getModelID() == 0 ){
				// The cached base info wins.
				String templateinfo = getPageCache().get("bgtemplate_info");
				if (StringUtils.isEmpty(templateinfo)) {
					templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
				}
				if( StringUtils.isNotEmpty(templateinfo) ){
					// Replaces the base info on the memoised model.
					templateModel.setTemplateBaseInfo( (BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
				}
			}
			return this.templateModel;
		}
		// First call: the cached model JSON, else the form parameter.
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		// Neither source: an empty fixed-template model.
		if (StringUtils.isEmpty(template)) this.templateModel = new FixTemplateModel();
        else this.templateModel = FixtemplateSerializerUtil.read(template);

        // 读取模板基本信息
        String templateinfo = getPageCache().get("bgtemplate_info");
        // The cached base info wins.
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        // Attached when present.
        if( StringUtils.isNotEmpty(templateinfo) ){
            this.templateModel.setTemplateBaseInfo( (BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
        }

		return this.templateModel;
	}
	
	/**
	 * Builds a new model from the cache on each call. It is not memoised and does not touch the
	 * field.
	 */
	public ITemplateModel getCacheTemplateModel() {
	    String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        ITemplateModel templateModel;
        // Neither source: an empty model.
        if (StringUtils.isEmpty(template)) templateModel = new FixTemplateModel();
        else templateModel = FixtemplateSerializerUtil.read(template);
        
        // 读取模板基本信息
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if( StringUtils.isNotEmpty(templateinfo) ){
            // Base info attached as in getTemplateModel.
            templateModel.setTemplateBaseInfo((BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

	/**
	 * Caches the model only. Base info stays as cached.
	 */
	public void cacheTemplateModel() {
	    cacheTemplateModel(false);
	}

	/**
	 * Nothing is cached until the field holds a model.
	 */
	public void cacheTemplateModel(boolean isCacheBaseInfo) {
		// Null field: nothing is written.
		if (null != templateModel) {
			getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
			if(isCacheBaseInfo){
				// Only callers that changed the base info ask for it to be cached too.
				getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
			}
		}
	}

	/**
	 * Fills missing ids and names of hidden, viewpoint and page dimensions from the dataset
	 * dimensions, in place, and returns the model.
	 */
	private ITemplateModel getTemplateModelFullInfo() {
		ITemplateModel iTemplateModel = getTemplateModel();
		List<IDimension> dimensions = new ArrayList<>(16);
		// Dimensions from three lists, in this order.
		iTemplateModel.getHidedimentry().forEach(e -> dimensions.add(e.getDimension()));
		iTemplateModel.getViewpointmembentry().forEach(e -> dimensions.add(e.getDimension()));
		iTemplateModel.getPagemembentry().forEach(e -> dimensions.add(e.getDimension()));
		// Dimensions without a number are skipped.
		dimensions.forEach(e -> {
			if (e.getNumber() != null) {
				IDimension dimension = getDimByNumber(e.getNumber());
				if (dimension != null) {
					// An id of null or 0 takes the dataset dimension's id.
					if (e.getId() == null || e.getId() == 0) {
						e.setId(dimension.getId());
					}
					// An empty name takes the dataset dimension's name.
					if (StringUtils.isEmpty(e.getName())) {
						e.setName(dimension.getName());
					}
				}
			}
		});
		return iTemplateModel;
	}

	/**
	 * Lock the template only for saved templates on non-examine pages.
	 */
	private void lockReport(){
		// Entities whose id contains "examine" skip locking.
		if(getView().getEntityId().contains("examine")) return;

		// Only a saved template has an id to lock.
		Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
		if( templateid!=null && templateid!=0){
			// Locked by template id and model id.
			TemplateMutexServiceHelper.lock(this.getTemplateModel().getTemplateBaseInfo().getId(), this.getTemplateModel().getModelId());
		}
	}

	/**
	 * Unlocks a saved template. An unsaved one has nothing to release.
	 */
	private void unlockReport(){
		// The id is read from the current base info.
		Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
		if( templateid!=null && templateid!=0 ){
			TemplateMutexServiceHelper.unlock(templateid, this.getTemplateModel().getModelId());
		}
	}

	/**
	 * Refreshes the parent list page named in the "parentpageid" parameter.
	 */
	private void refreshEbTemplateListView() {
		// The parent page id comes from the form parameters.
		CloseCallBackUtil.reSetParentView(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
	}

	/**
	 * Restyles the unit button for the template's data unit.
	 */
	protected void refreshBtnUnitStyle() {
		// parseInt: the unit is numeric text.
		ReportHelper.refreshBtnUnitStyle(Integer.parseInt(this.getDataUnit()), this.getView(), "btn_dataunit");
	}

	/**
	 * Trimmed data unit of the base info.
	 */
	protected String getDataUnit() {
		// Trimmed before parsing.
		return this.getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}

	/**
	 * Sets the data unit from a unit button key. Any other key is ignored.
	 */
	private void changebtnUnit(String itemkey) {
		// The five unit buttons.
		Set<String> unitbtns = Sets.newHashSet("btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8");
		if (!unitbtns.contains(itemkey)) {
			return;
		}
		// The last character is the unit: "btn_unit6" gives "6".
		String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
		this.getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);

		// Cached before the button is restyled.
		this.cacheTemplateModel();
		this.refreshBtnUnitStyle();
	}

	/**
	 * Opens the base info page modally with the byte-serialized base info and the area flag. The
	 * result returns under templatebaseinfoclosecallback_eb.
	 */
	private void showBaseInfoForm() {
		ITemplateModel templateModel = getTemplateModel();
		CloseCallBack closeCallBack = new CloseCallBack(this, "templatebaseinfoclosecallback_eb");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_templateentity");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The model id goes as text.
		formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		// Tells the page whether an area has been set.
		formShowParameter.setCustomParam("issetarea", getPageCache().get("issetarea"));
		formShowParameter.setCaption(ResManager.loadKDString("预算模板", "FixTemplateProcess_22", "epm-eb-formplugin", new Object[0]));
		getView().showForm(formShowParameter);
	}
	
	/**
	 * Opens the metric style page modally with the current default display type and the model.
	 */
	private void showMetricStyleForm() {
		 CloseCallBack closeCallBack = new CloseCallBack(this, "eb_metriccellstyle");
		 FormShowParameter formShowParameter = new FormShowParameter();
		 formShowParameter.setFormId("eb_metriccellstyle");
		 formShowParameter.setCloseCallBack(closeCallBack);
		 formShowParameter.setParentPageId(getView().getPageId());
		 formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		 formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
		 // Current default display type, under "defaultshowsetting".
		 formShowParameter.setCustomParam("defaultshowsetting", getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
		 
		 if(getPageCache().get("TemplateModel") != null) {
			 formShowParameter.setCustomParam("TemplateModel", getPageCache().get("TemplateModel"));
		 }else if(getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			 formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		 }
		 getView().showForm(formShowParameter);
	}
	
	/**
	 * Handles a typed value. Outside areas it checks formulas and report links. Property cells
	 * copy the value into the area sheet. Inside an area but away from header cells, positions
	 * after the data start lose their formula and value, with a tip when a value was typed. On a
	 * non-float header cell the text is resolved to a member by number, name or simple name, then
	 * to a period variable, and otherwise an error text replaces the cell. Float header cells are
	 * blanked.
	 */
	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		// Base handling runs first.
		super.cellValueUpdate(cellValueEvent);
		Object newValue = cellValueEvent.getNewValue();
		ECell eCell = cellValueEvent.getCell();
		int r = eCell.getRow();
		int c = eCell.getCol();
		// Area at the typed position.
		IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
		if (area == null) {
			// Outside areas, an existing formula at the position is checked.
			TemplateFormulaUtil.getInstance().checkExistFormula(getView(), getspreadContainer(), ExcelUtils.xy2Pos(c, r), getTemplateModel().getFormulaMap());
			// 判定是否是报表连查
			checkRactHasHyperLink(ExcelUtils.xy2Pos(c, r), newValue);
			return;
		}

	    // The area's own cell at the position.
	    ECell areaCell = FixTemplateProcessHelper.getECellOnRowCol(r, c, getTemplateModel().getAreaRanges());
	    // Property cells copy the typed value and user objects into the area sheet.
	    if(TemplateHelper.checkPropertyCell(areaCell)) {
	        areaCell.setValue(eCell.getValue());
	        if(eCell.hasUserObject()) {
	            areaCell.setUserObject(eCell.getUserObject());
	        }
	        // Shown again as typed.
	        getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
	        return;
	    }

		// Header dimension at the position, or null for data and corner cells.
		IDimension dimension = getDimensionOnRowCol(r, c);
		if (dimension == null) {
			// Data start of the area.
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
			// Positions after the data start hold no typed formulas or values.
			if (r >= startPoint.y && c >= startPoint.x) {
				// Clears the formula.
				getspreadContainer().setFormula(Lists.newArrayList(new FormulaCell(eCell, "")));
				CellArea cellArea = new CellArea(r, c, 1, 1);
				// Resets the cell.
				getspreadContainer().resetCell(Collections.singletonList(cellArea));
				// A tip only when a value was typed.
				if (newValue != null)
					getView().showTipNotification(
							ResManager.loadKDString("数据区域内不允许设置公式或值。", "FixTemplateProcess_46", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}

		// Float header cells accept no member.
		boolean isFloatCell = (areaCell != null && areaCell.isFloatCell());
		if (!isFloatCell) {
			// Dataset of the template.
			Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
			Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(),
					dataSetId, dimension.getNumber(), area.getAreaRangeStart());

			// Base view of the dataset for this dimension.
			Long baseViewId = getModelCacheHelper().getViewByDataSetAndDimNumber(dataSetId, dimension.getNumber());
			// With no base view the dimension's own member entity is used.
			boolean isBaseView = (IDUtils.isNotNull(baseViewId))? IDUtils.equals(viewId, baseViewId) : true;

			// Members of a non-base view come from eb_viewmember.
			String entity = isBaseView ? dimension.getMemberModel() : "eb_viewmember";
			QFilter qfModel = new QFilter("model", QCP.equals, getModelId());
			// Enabled members of this dimension.
			QFilter qfDimension = new QFilter("dimension", QCP.equals, dimension.getId())
					.and(new QFilter("disable", QCP.equals, false));
			// Accounts are limited to the dataset.
			if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
				qfDimension.and(new QFilter("dataset", QCP.equals, dataSetId));
			}
			// Restricted to the area's view.
			if (!isBaseView) {
				qfDimension.and(new QFilter("view", QCP.equals, viewId));
			}

			// A null value becomes the text "null".
			String numberName = cellValueEvent.getNewValue() + "";
			// Budget periods cut off a "+" or "-" offset before the lookup.
			boolean isPeriod = StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), dimension.getNumber());
			// Matches the number or the name.
			QFilter qfNumberName = new QFilter("number", QCP.equals, getNumberName(numberName, isPeriod))
				.or(new QFilter("name", QCP.equals, getNumberName(numberName, isPeriod)));
			// Entities and custom dimensions also match the simple name.
			if(StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())
				 || StringUtils.equals("epm_userdefinedmembertree",dimension.getMemberModel()) ){
				qfNumberName.or( new QFilter("simplename", QCP.equals, getNumberName(numberName, isPeriod)) );
			}

			// 指标多了use字段
			boolean isMetric = SysDimensionEnum.Metric.getMemberTreemodel().equals(entity);
			// Metric members also read their "use".
			String selectField = isMetric? "id,number,name,use" : "id,number,name";

			// 组织、科目和自定义维度带简称字段
			boolean isExistSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
					|| SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
					|| !SysDimensionEnum.include(dimension.getNumber(), true);
			// Simple name for entity, account and custom dimensions.
			String newSelectField = isExistSimpleName ? (selectField + ",simplename") : selectField;
			// memObj holds the single match; multiMatch marks several.
			DynamicObject memObj = null; boolean multiMatch = false;
			// Loads every matching member.
			DynamicObject[] mems = BusinessDataServiceHelper.load(entity, newSelectField, new QFilter[] {qfModel, qfDimension, qfNumberName });
			if(mems != null) {
				// Only a single hit counts as a match.
				if(mems.length == 1) {
					memObj = mems[0];
				}else if(mems.length > 1){
					// Several hits lead to the message suggesting the number.
					multiMatch = true;
				}
			}

			// Set when the match came from the period variables.
			boolean isVar = false;
			// No member: a period variable is tried.
			if (memObj == null && StringUtils.isNotEmpty(numberName)) {
				isVar = true;
				// The same number-or-name filter on the variable table.
				qfNumberName = new QFilter("number", QCP.equals, getNumberName(numberName, isPeriod))
					.or(new QFilter("name", QCP.equals, getNumberName(numberName, isPeriod)));
				// A single variable row.
				memObj = BusinessDataServiceHelper.loadSingle("eb_periodvariable", selectField,
						new QFilter[] { qfModel, new QFilter("dimension", QCP.equals, dimension.getId()), qfNumberName });
			}

			// Cells returned by updateTemplateModelDimMembers.
			Map<String, List<ECell>> cellsMap = null;
			if (memObj != null) {
				DefaultDimMember dimMem;
				// A variable gets an id-0 member with an "@" number.
				if (isVar) {
					// Built from the typed text and the variable's number.
					dimMem = createVarDimMember(numberName, memObj.getString("number"));
				} else {
					// A regular member keeps id, name and number.
					dimMem = new DefaultDimMember(Long.valueOf(memObj.getLong("id")), memObj.getString("name"),
							memObj.getString("number"), 0);
				}
				// Only a non-blank use is copied.
				if(isMetric && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("use"))){
					dimMem.setUse(memObj.getString("use"));
				}
				// Only copied when the entity has a "simplename" field and it is non-blank.
				if(isExistSimpleName && memObj.getDataEntityType().getProperties().containsKey("simplename")
						&& org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("simplename"))){
					dimMem.setSimpleName(memObj.getString("simplename"));
				}
				// Writes the member into the area sheet.
				cellsMap = updateTemplateModelDimMembers(r, c, Lists.newArrayList(dimMem));
			} else {
				// Clears the cell in the model.
				cellsMap = updateTemplateModelDimMembers(r, c, null);
				if (cellValueEvent.getNewValue() != null) {
					// Several matches: the message suggests the number.
					if(multiMatch) {
						eCell.setValue(ResManager.loadResFormat("存在多个相同维度成员的名称，建议使用维度成员编码复制粘贴：%1。",
								"FixTemplateProcess_49", "epm-eb-formplugin", new Object[] {cellValueEvent.getNewValue(), }));
					}else {
						// No match at all.
						eCell.setValue(ResManager.loadResFormat("维度成员不存在:%1", "FixTemplateProcess_42", "epm-eb-formplugin",
								new Object[] { cellValueEvent.getNewValue(), }));
					}
				}
				// The message replaces the typed text.
				getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
			}
			// Property cells are shown when any were written.
			if (cellsMap != null && cellsMap.containsKey("property") && cellsMap.get("property").size() > 0) {
				setSpreadPropertyValue(r, c, cellsMap.get("property"));
			}
		} else {
			// Float header cells are blanked.
			eCell.setValue(null);
			getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
		}
		AreasStyle areasStyle = new AreasStyle();
		// The dimension style is applied again after the edit.
		areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(isFloatCell));
		areasStyle.setRange(Lists.newArrayList(new CellArea(r, c, 1, 1)));
		getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
		// Non-float cells get F7 again.
		if (isFloatCell == false) {
			getspreadContainer().setFListCellArea(areasStyle.getRange(), true, false);
		}
	}

	/**
	 * 判定区域外的单元格是否设置了报表连查
	 */
	private void checkRactHasHyperLink(String position, Object newValue) {
		// Outside-area link cells: clearing one puts the link name back with an error, while
		// typing text renames the link.
		Map<String, Map<String, String>> outAreaHyperLink = getTemplateModel().getOutAreaHyperLink();
		if (outAreaHyperLink == null || outAreaHyperLink.size() == 0) {
			return;
		}
		for (Map.Entry<String, Map<String, String>> hyperLink : outAreaHyperLink.entrySet()) {
			String rec = hyperLink.getKey();
			// Link ranges overlapping the edited cell.
			if (ExcelUtils.isOverlap(rec, position)) {
				// Clearing: the link name is written back to the range's top-left cell.
				if (newValue == null) {
					CellArea cellArea = new CellArea(rec);
					List<ECell> cells = new ArrayList<>(16);
					ECell cell = new ECell();
					cell.setRowAndCol(cellArea.getR(), cellArea.getC());
					cell.setValue(hyperLink.getValue().get("name"));
					cells.add(cell);
					// Uses the base class's spread container field.
					spreadContainer.updateCellValue2(cells);
					getView().showErrorNotification(
							ResManager.loadKDString("该区域已设置报表联查，无法清除内容。", "FixTemplateProcess_66", "epm-eb-formplugin", new Object[0]));
				} else {
					// Typing renames the link.
					hyperLink.getValue().put("name", String.valueOf(newValue));
				}
			}
		}
	}

	private DefaultDimMember createVarDimMember(String numberName, String dimNumber) {
		String name;
		String number;
		// Text with "@".
		if (numberName.contains("@")) {
			// The last part after "@".
			String[] arr = numberName.split("@");
			name = arr[arr.length - 1];
			number = name;
		} else {
			name = numberName;
			// The "+" offset keeps its last part.
			if (numberName.contains("+")) {
				// Split on the escaped "+".
				String[] offset = numberName.split("\\+");
				number = dimNumber + "+" + offset[offset.length - 1];
			} else if (numberName.contains("-")) {
				// The "-" offset.
				String[] offset = numberName.split("-");
				number = dimNumber + "-" + offset[offset.length - 1];
			} else {
				// No offset: the stored number.
				number = dimNumber;
			}
		}
		// 去除编码中的@
		number = number.replace("@", "");
		// Id 0 with the "@" prefix.
		return new DefaultDimMember(Long.valueOf(0L), name, "@" + number, 0);
	}

    // 期间成员去掉 +/- 之后的部分；部分显示方式下取最后一个冒号之后的部分
    private String getNumberName(String numberName, Boolean isPeriod) {
        // Budget periods use the text before the first "+" or "-" ("FY2025+1" gives "FY2025").
        // Display types other than 1, 2 and 4 use the part after the last ":" ("Sales:S01" gives
        // "S01"). Otherwise the text is unchanged.
        String symbolStrng = symbol.stream().filter(e -> numberName.contains(e)).findAny().orElse(null);
        // Cached display type, or null when never set.
        String spreadShowType = this.getPageCache().get("spreadShowType");
        String result;
        // Budget period with an offset.
        if (StringUtils.isNotEmpty(symbolStrng) && isPeriod) {
            result = numberName.substring(0, numberName.indexOf(symbolStrng));
        } else if (spreadShowType != null && !("4".equals(spreadShowType) || "1".equals(spreadShowType) || "2".equals(spreadShowType))) {
                // The last part after ":".
                String[] arr = numberName.split(":");
                result = arr[arr.length - 1];
        } else {
            result = numberName;
        }
        return result;
    }

    /**
     * Returns the client action handler. Updates from the hidden cache spread are ignored. Other
     * plain value updates (map values skipped) go cell by cell to cellValueUpdate and mark the
     * template changed, and the model is re-cached. askExecute caches row/column parameters so a
     * confirmed replay can run them again.
     */
    protected Object getSpreadDataModelService() {
        // Anonymous handler bound to the visible spread key.
        return new SpreadJsAction(this,getSpreadKey()) {
            @Override
            public void updateCellValue(SpreadEvent event) {
                // Key of the spread that sent the event.
                String key = ((Spread) event.getSource()).getKey();
                // The hidden cache spread sends updates too; they are ignored.
                if ("spread_cache".equals(key)) {
                    return;
                }
                // Base handling first.
                super.updateCellValue(event);
                boolean valueChanged = false;
                // Posted values, one per cell.
                SpreadPostDataInfo data = event.getPostData();
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Integer r = (Integer) e.get("r");
                    Integer c = (Integer) e.get("c");
                    Object val = e.get("v");
                    // Map values are skipped.
                    if (val instanceof Map) {
                        // 只处理普通值的更新
                        continue;
                    }
                    ECell eCell = new ECell();
                    eCell.setRow(r);
                    eCell.setCol(c);
                    // The typed value with the cell position.
                    CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell);
                    ((AbstractSpreadPlugin) plugin).cellValueUpdate(cellValueEvent);
                    // Any cell processed marks the template changed.
                    valueChanged = true;
                }
                // Only real value updates mark the change.
                if (valueChanged) {
                    FixTemplateProcess.this.setTemplateChange(true);
                }
                // Cached after every update.
                FixTemplateProcess.this.cacheTemplateModel();
            }

            // Row/column insert or delete requests from the client.
            @Override
            public void askExecute(SpreadEvent event) {
                // Base handling first.
                super.askExecute(event);
                Spread spread = (Spread) event.getSource();
                SpreadPostDataInfo data = spread.getPostDataInfo();
                // Only requests with parameters are handled.
                if (data.getInvokeParams() != null && data.getInvokeParams().size() > 0) {
                    LinkedHashMap<String, Object> param = data.getInvokeParams();
                    // Cached for the replay from confirmDelOrInsCol.
                    FixTemplateProcess.this.getPageCache().put("askExecuteParams", SerializationUtils.serializeToBase64(param));
                    // Runs with the title check.
                    FixTemplateProcess.this.doAskExecute(param, true);
                }
            }
        };
    }

    /**
     * Deletes run from the highest index down, so earlier removals do not shift later ones:
     * [3,7,5] becomes [7,5,3]. Inserts arrive either as an index list or as selectIndex and count
     * (selectIndex 4, count 3 gives 4,5,6). Each path adjusts the area ranges, moves dimension
     * views to the adjusted ranges and re-caches.
     */
    private void doAskExecute(LinkedHashMap<String, Object> param, boolean needCheckTitle) {
        String method = (String) param.get("method");
        boolean deleteCol = "deleteCol".equals(method);
        boolean deleteRow = "deleteRow".equals(method);
        boolean insertCol = "insertCol".equals(method);
        boolean insertRow = "insertRow".equals(method);
        // Delete path.
        if (deleteCol || deleteRow) {
            if (param.get("data") instanceof List) {
                List<Integer> indexes = (List)param.get("data");
                // Sorted descending in place.
                indexes.sort(Comparator.reverseOrder());
                // 按照从大到小排序
               Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(this.getspreadContainer(), indexes, deleteRow, false, this.getTemplateModel().getAreaRanges(), needCheckTitle);
               // Dimension views follow the adjusted ranges.
               FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjustedRanges);
               // Checks outline elements after deletion.
               FixTemplateProcessHelper.templateHasOutLineElements(this.getView(), this.getTemplateModel().getTemplateBaseInfo().getId());
               // Cached after the change.
               this.cacheTemplateModel();
            }
        } else {
            // Insert path.
            if (insertCol || insertRow) {
                if (param.get("data") instanceof List) {
                    List indexes = (List)param.get("data");
                    // Index list form.
                    Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(this.getspreadContainer(), indexes, insertRow, true, this.getTemplateModel().getAreaRanges(), needCheckTitle);
                    FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjustedRanges);
                    this.cacheTemplateModel();
                } else if (param.get("data") instanceof HashMap) {
                    // selectIndex and count form.
                    Integer selectIndex = (Integer)((Map)param.get("data")).get("selectIndex");
                    Integer count = (Integer)((Map)param.get("data")).get("count");
                    // Capacity from count.
                    List<Integer> indexes = new ArrayList(count.intValue());

                    // Consecutive indexes from selectIndex.
                    for(int i = 0; i < count; ++i) {
                        indexes.add(selectIndex + i);
                    }
                    // Same adjustment as for the list form.
                    Map<String, String> originToAdjustedRanges = FixTemplateProcessHelper.insertDelRowCol(this.getspreadContainer(), indexes, insertRow, true, this.getTemplateModel().getAreaRanges(), needCheckTitle);
                    FixTemplateProcessHelper.adjustDimensionViews(this.getTemplateModel(), originToAdjustedRanges);
                    FixTemplateProcessHelper.templateHasOutLineElements(this.getView(), this.getTemplateModel().getTemplateBaseInfo().getId());
                    this.cacheTemplateModel();
                }
            }
        }
        // Always marks the template changed.
        setTemplateChange(true);
    }

    /**
     * Asks before a column delete inside an area with dynamic titles. Yes replays the cached
     * parameters without the title check.
     */
    public void showConfirmDeleteTitle(Object params) {
        // Yes/No; the answer goes to confirmDelOrInsCol.
        this.getView().showConfirm(ResManager.loadKDString("在数据区域内删除列，会影响已经设置的动态列标题，删除列后需要重新设置，请确认是否继续执行当前列删除操作？", "FixTemplateProcess_67", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDelOrInsCol", this));
    }

    /**
     * Finds a dataset dimension by number, or null.
     */
    private IDimension getDimByNumber(String dimNumber) {
        if (dimNumber == null) {
            return null;
        }
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimNumber.equals(dimension.getNumber())) {
                return dimension;
            }
        }
        return null;
    }



    /**
     * Builds the dataset's dimensions once per plugin instance.
     */
    private List<IDimension> getAllDims() {
        // Memoised after the first call.
        if (allDims == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // Dimensions of the template's dataset.
            List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
            allDims = new ArrayList<>(16);
            dims.forEach(d -> {
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            });
        }

        return allDims;
    }

    /**
     * Routes a selection. With the sequence-column child page open, the column letters of the
     * top-left cell are sent, for selections outside areas only. With another tracked child page
     * open, the range fills that page's field. Otherwise the hyperlink context-menu items are
     * rebuilt. The clear-cells toolbar lock follows whether the selection touches an area.
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        // Page id of the tracked child page.
        String pageId = getPageCache().get("pageid");
        String rect = null;
        // Uses the current selector, not the parameter.
        if (getSpreadSelector() != null) {
            rect = getSpreadSelector().getRect();
        }
        if (rect == null) {
            return;
        }
        // Child pages are found through the main view.
        IFormView mainPageView = this.getView().getMainView();
        IFormView childFormView = null;
        // Areas overlapping the selection.
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
        // Page id of the sequence-column page.
        String seqPageId = getPageCache().get("seq_pageid");
        // The sequence-column page is checked first.
        if (mainPageView != null && (childFormView = mainPageView.getView(seqPageId)) != null) {
            // 序号列选择区域
            if (CollectionUtils.isNotEmpty(areaSettings)) {
                // 序号列必须在数据区域外
                String msg = ResManager.loadKDString("序号列必须在数据区域外，请重新选择", "FixTemplateProcess_57", "epm-eb-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // Range split into its top-left and bottom-right parts.
            String[] split = rect.split(":");
            // Top-left cell.
            String rangeIndex = split[0];
            // Digits removed: "B3" gives "B".
            rangeIndex = rangeIndex.replaceAll("[0-9]", "");
            // Written to the child's "seqcol" field.
            childFormView.getModel().setValue("seqcol", rangeIndex);
            // Sends the change to the child.
            this.getView().sendFormAction(childFormView);
        }else if (mainPageView != null && (childFormView = mainPageView.getView(pageId)) != null) {
            // Model of the child page.
            IDataModel imodel = childFormView.getModel();
            // The area setting page.
            if ("eb_fixtemplateareasetting".equals(((FormView) childFormView).getFormId())) {
                // 设置模型的字段 选择模板区域
                String[] startEndPos = rect.split(":");
                // A single cell fills the start position only while the child has flagged
                // "startfocus".
                if (startEndPos[0].equals(startEndPos[1])) {
                    // Page cache of the child.
                    IPageCache pageCache = childFormView.getPageCache();
                    if (pageCache != null) {
                        // Flag set by the child.
                        String startfocus = pageCache.get("startfocus");
                        if (StringUtils.isNotEmpty(startfocus)) {
                            // The start position is set and the flag removed.
                            imodel.setValue("startposition", startEndPos[0]);
                            pageCache.remove("startfocus");
                        }
                    }
                } else {
                    // A multi-cell selection becomes the area.
                    imodel.setValue("area", rect);
                }
                // Sends the change to the child.
                this.getView().sendFormAction(childFormView);
            } else if (childFormView != null && "eb_floatsetting".equals(((FormView) childFormView).getFormId())) {
                // 设置区域浮动设置
                String row = getPageCache().get("row");
                // Row index cached for the float page.
                if (row != null) {
                    // Fills the float range at that row.
                    imodel.setValue("floatrange", rect, Integer.parseInt(row));
                    this.getView().sendFormAction(childFormView);
                }
            } else if (childFormView != null && "eb_mobreportsetting".equals(((FormView) childFormView).getFormId())) {
                // Builds the selection's member sheet for the mobile page.
                ISheet sheet = getSheetCellDimMems(selector);
                // A mobile plugin instance bound to the child view fills its spread.
                MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                // Selection range cached under "rect".
                getPageCache().put("rect", rect);
                plugin.setView(childFormView);
                plugin.fillSpreadAp(sheet);
                this.getView().sendFormAction(childFormView);
            } else if (childFormView != null && "eb_fixtemplate_title".equals(((FormView) childFormView).getFormId())) {
                // Rows chosen on the title page, Base64-serialized.
                String selectRows = getPageCache().get("selectRows");
                if (StringUtils.isNotEmpty(selectRows)) {
                    // Deserialized into an int array.
                    int[] rows = (int[]) SerializationUtils.deSerializeFromBase64(selectRows);
                    for (int i : rows) {
                        // The selection fills each chosen row.
                        imodel.setValue("titlerange", rect, i);
                    }
                    this.getView().sendFormAction(childFormView);
                }
            }
        } else {
            // 根据选择范围重建模板超链接相关的右键菜单
            getspreadContainer().deleteContextMenuItems(new String[]{"templateHyperLink", "clearTemplateHyperLink", "openHyperLinkTemplate"});
            // Inside areas: context-menu items for the value region.
            if (areaSettings != null) {
                // Only a selection touching exactly one area.
                if (areaSettings.size() == 1) {
                    IMultiAreaSetting area = areaSettings.get(0);
                    List<String> rowDims = area.getRowdims();
                    List<String> colDims = area.getColdims();
                    String[] areaRange = area.getAreaRange().split(":");
                    // Bottom-right of the area.
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
                    // Data start of the area.
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                    // 选择范围在数据值区域内时才添加右键菜单
                    int valueRowStart = dataPoint.y + colDims.size(); // 数据区域的top
                    int valueColStart = dataPoint.x + rowDims.size(); // 数据区域的left
                    int valueRowEnd = endPoint.y;         // 数据区域的bottom
                    int valueColEnd = endPoint.x;         // 数据区域的right
                    // The whole selection must lie in the value region, past the header rows and
                    // columns.
                    if (valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol() && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()) {
                        // Float areas need a row check.
                        if (!CollectionUtils.isEmpty(area.getFloatInfos())) {
                            // 有浮动区域时 选择范围包含浮动行则不能设置模板超链接
                            boolean includeFloatRow = false;
                            // Each float band.
                            for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                                // 选择范围和浮动行范围交叉代表选择了浮动区域
                                int floatRow = dataPoint.y + floatInfo.getRow_offset();
                                int floatEndRow = dataPoint.y + floatInfo.getRowEnd_offset();
                                // Selections crossing a float band get no link items.
                                if (selector.getStartRow() <= floatEndRow && selector.getEndRow() >= floatRow) {
                                    includeFloatRow = true;
                                    break;
                                }
                            }
                            // No float row: link items are added.
                            if (!includeFloatRow) {
                                getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            }
                        } else {
                            // 没有浮动区域
                            getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                            getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                        }
                        // 获取数据区域的超链接信息
                        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
                        // Existing links in the area.
                        if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
                            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                                    // 查找选中单元格上的超链接
                                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(x -> (x.getR() + dataPoint.y) == selector.getStartRow() && (x.getC() + dataPoint.x) == selector.getStartCol()).findFirst();
                                    // A link at the selection's top-left adds "open template".
                                    if (first.isPresent()) {
                                        // Resolves the linked template.
                                        Long templateId = getTemplateId();
                                        if (templateId != null && templateId != 0) {
                                            getspreadContainer().addContextMenuItems("openHyperLinkTemplate", ResManager.loadKDString("联查模板", "FixTemplateProcess_53", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (areaSettings.size() == 0) {
                    // 处理模板区域外的展示内容
                    outAreaShowHyperLinkInfo();
                }
            } else {
                // 处理模板区域外的展示内容
                outAreaShowHyperLinkInfo();
            }
        }
        // Clear-cells is locked when the selection touches an area.
        if (areaSettings != null && areaSettings.size() > 0) {
            // Locked.
            getspreadContainer().lockToolbarItems(Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS), new ArrayList<>(16));
        } else {
            // Unlocked.
            getspreadContainer().lockToolbarItems(new ArrayList<>(16), Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS));
        }
    }

    /**
     * Context menu outside areas. With no formula in the selection, a single cell gets set/clear
     * link items plus "open template" when exactly one link overlaps; a range gets only clear.
     * With a formula, only clear is offered.
     */
    private void outAreaShowHyperLinkInfo() {
        if (this.getTemplateModel() != null) {
            // 获取当前选择区域的公式信息
            List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(this.getSpreadSelector(), getTemplateModel().getFormulaMap());
            // No formula in the selection.
            if (CollectionUtils.isEmpty(curAreaFormulasRec)) {
                // 没有设置公式 可以右键
                // 没有设置公式 不管是选择一个单元格还是选择一个区域都能清空模板超链接设置
                if (this.getSpreadSelector().getStartRow() == this.getSpreadSelector().getEndRow() && this.getSpreadSelector().getStartCol() == this.getSpreadSelector().getEndCol()) {
                    // Set and clear items.
                    getspreadContainer().addContextMenuItems("templateHyperLink", ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                    // Links overlapping the selection.
                    List<String> curRactHyperLink = getCurRactHyperLink(this.getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                    // Exactly one link adds "open template".
                    if (CollectionUtils.isNotEmpty(curRactHyperLink) && curRactHyperLink.size() == 1) {
                        getspreadContainer().addContextMenuItems("openHyperLinkTemplate", ResManager.loadKDString("联查模板", "FixTemplateProcess_53", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                    }
                } else {
                    // 如果选择的范围超过一个单元格 则右键没有设置模板超链接和联查模板
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
                }
            } else {
                // 设置了公式 右键没有模板超链接选项
                getspreadContainer().addContextMenuItems("clearTemplateHyperLink", ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
            }
        }
    }

	/**
	 * Builds a sheet of the selection for the mobile page. Each selected cell inside the first
	 * overlapping area collects member numbers from row-header cells to its left, column-header
	 * cells above and the area's viewpoint members. When that covers all row/column dims minus the
	 * float cells found, the cell gets the map, the float flag and info, and display text.
	 */
	private ISheet getSheetCellDimMems(SpreadSelector selector){
		ISheet sheet=new ESheet();
		if (selector!=null){
			int startRow= selector.getStartRow();
			int endRow=selector.getEndRow();
			int startCol=selector.getStartCol();
			int endCol=selector.getEndCol();
			// Areas overlapping the selection.
			List<IMultiAreaSetting> areas= FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
			if (areas!=null && areas.size()>0) {
				//可用行列维度顺序与setting保持一致
				String[] orderedDimNumbers = getTemplateModel().getRowcolDims().toArray(new String[0]);
				// Number of row/column dims.
				int rowColDimSize = orderedDimNumbers.length;
				if (areas != null && areas.size() > 0) {
					// First area only.
					IMultiAreaSetting area = areas.get(0);
					ISheet eSheet = area.getAreaSheet();
					List<String> rowDims = area.getRowdims();
					List<String> colDims = area.getColdims();
					String[] areaRange = area.getAreaRange().split(":");
					Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
					Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),area.getStartPosition());
					// Data start of the area.
					int dataRowStart = dataPoint.y;
					int dataColStart = dataPoint.x;
					// Views of the area, attached to float cells.
					Map<String,Long> viewIds = DimensionViewServiceHelper.getViewIds(this.getTemplateModel().getDimemsionViews(),areaRange[0]);
					// rowIndex and colIndex are positions in the result sheet.
					for (int row = startRow,rowIndex=0; row <= endRow; row++,rowIndex++) {
						int areaRowIndex = row - dataRowStart;
						// Highest row index inside the area.
						int maxRowIndexInSheet = endPoint.y - dataRowStart;
						for (int col = startCol, colIndex = 0; col <= endCol; col++, colIndex++) {
							int areaColIndex = col - dataColStart;
							int maxColIndexInSheet = endPoint.x - dataColStart;
							// Cells past the area's end are skipped.
							if (areaRowIndex <= maxRowIndexInSheet && areaColIndex <= maxColIndexInSheet) {
								int rows = area.getColdims().size();
								int cols = area.getRowdims().size();
								HashMap<String, String> memNumbers = new HashMap<>(16);
								//列维度悬浮单元
								int floatCnt = 0;
								// Row-header cells to the left. Float cells are counted instead of
								// read.
								for (int memColIndex = areaColIndex - 1; memColIndex >= 0; memColIndex--) {
									ECell cell = eSheet.getECellNotAdd(areaRowIndex, memColIndex);
									if (cell != null) {
										// Counted as missing members.
										if (cell.isFloatCell()) {
											floatCnt++;
										} else if (cell.hasUserObject()) {

											// Member numbers of row dims.
											String dimNumber = (String) cell.getUserObject("dimnumber");
											String memNumber = (String) cell.getUserObject("number");
											// Only row dims are taken from the left.
											if (memNumber != null && rowDims.contains(dimNumber)) {
												memNumbers.put(dimNumber, memNumber);
											}
										}
									}
								}
								// Column-header cells above.
								for (int memRowIndex = areaRowIndex - 1; memRowIndex >= 0; memRowIndex--) {
									ECell cell = eSheet.getECellNotAdd(memRowIndex, areaColIndex);
									if (cell!=null && cell.hasUserObject()) {

										String dimNumber = (String) cell.getUserObject("dimnumber");
										String memNumber = (String) cell.getUserObject("number");
										// Only column dims are taken from above.
										if (memNumber != null && colDims.contains(dimNumber)) {
											memNumbers.put(dimNumber, memNumber);
										}
									}
								}
								// Viewpoint members of the area are added.
								if (area.getAreaViewpointmembentry() != null) {
									area.getAreaViewpointmembentry().forEach(e -> {
										if (e.getDimension() != null && e.getMember() != null) {
											memNumbers.put(e.getDimension().getNumber(), e.getMember().getNumber());
										}
									});
								}
								// Example: 3 dims with 1 float cell found needs at least 2
								// members.
								if (memNumbers.size() >= (rowColDimSize - floatCnt)) {
									// Position in the result sheet.
									ECell eCell = sheet.getECell(rowIndex, colIndex);
									// Flagged float when any float cell was found.
									eCell.setFloatCell(floatCnt>0);
									eCell.setUserObject("memNumbers", memNumbers);

									//处理悬浮单元信息
									if (eCell.isFloatCell()) {
										// The float band containing the row supplies its info and
										// the views.
										if (area.getFloatInfos() != null) {
											for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
												// The row lies in the band.
												if (areaRowIndex >= floatInfo.getRow_offset() && areaRowIndex <= floatInfo.getRowEnd_offset()) {
													eCell.setUserObject("floatInfo", floatInfo);
													eCell.setUserObject("viewIds", viewIds);
													break;
												}
											}
										}
									}

									// Display text of the member combination.
									eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));
								}
							}
						}
					}
				}
			}
		}
		return sheet;
	}

	/**
	 * Creates the helper when missing.
	 */
	public IModelCacheHelper getModelCacheHelper(){
        return getModelCacheHelper(true);
    }

    /**
     * Memoised per plugin.
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate){
		if (modelCacheHelper!=null){
			return modelCacheHelper;
		} else{
			// Created only when asked.
			if (isCreate){
				// Created for the model id of the template.
				modelCacheHelper= ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
			}
			return modelCacheHelper;
		}
	}

	/**
	 * Locks and unlocks toolbar items and hides or shows context items by area presence.
	 */
	private void hideToolbarAndContextMenuItems() {
		// Hidden and shown lists.
		getspreadContainer().lockToolbarItems(getHideToolBarItems(),getShowToolBarItems());
		getspreadContainer().hideContextMenuItems(getHideContextMenuItems(),getShowContextMenuItems());
	}

	/**
	 * View switch and upload are always hidden. Insert row/column is hidden once areas exist.
	 */
	private List<ToolBarItemsEnum> getHideToolBarItems(){
		List<ToolBarItemsEnum> list= Lists.newArrayList(
				ToolBarItemsEnum.SWITCHVIEW,
				ToolBarItemsEnum.UPLOADFILE
		);
		// Areas present.
		if (getTemplateModel().getAreaRanges()!=null && getTemplateModel().getAreaRanges().size()>0){
			list.add(ToolBarItemsEnum.INSERTROWANDCOL);
		}
		return list;
	}

	/**
	 * Insert row/column is shown only without areas.
	 */
	private List<ToolBarItemsEnum> getShowToolBarItems(){
		List<ToolBarItemsEnum> list=new ArrayList<>(16);
		// No areas.
		if (getTemplateModel().getAreaRanges()==null || getTemplateModel().getAreaRanges().size()==0){
			list.add(ToolBarItemsEnum.INSERTROWANDCOL);
		}
		return list;
	}

	/**
	 * Context items always hidden.
	 */
	private List<ContextMenuItemsEnum> getHideContextMenuItems(){
		List<ContextMenuItemsEnum> list=Lists.newArrayList(
				ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.INSERTSHEET,
				ContextMenuItemsEnum.DELETESHEET,
				ContextMenuItemsEnum.SORT,
				ContextMenuItemsEnum.SLICERSORTASCEND,
				ContextMenuItemsEnum.SLICERSORTDESCEND,
				ContextMenuItemsEnum.HIDEROWS,
				ContextMenuItemsEnum.UNHIDEROWS,
				ContextMenuItemsEnum.HIDECOLUMNS,
				ContextMenuItemsEnum.UNHIDECOLUMNS,
				ContextMenuItemsEnum.HIDESHEET,
				ContextMenuItemsEnum.UNHIDESHEET,
				ContextMenuItemsEnum.DELETEROWORCOLUMNS,
				ContextMenuItemsEnum.REMOVESLICER
		);
		return list;
	}

	/**
	 * Row and column insert and delete stay available; they are handled through askExecute.
	 */
	private List<ContextMenuItemsEnum> getShowContextMenuItems(){
		List<ContextMenuItemsEnum> list=new ArrayList<>(16);
		list.add(ContextMenuItemsEnum.INSERTROWS);
		list.add(ContextMenuItemsEnum.INSERTCOLUMNS);
		list.add(ContextMenuItemsEnum.DELETEROWS);
		list.add(ContextMenuItemsEnum.DELETECOLUMNS);
		return list;
	}

	/**
	 * Cached column count, or the sheet default.
	 */
	private Integer getColumnCount(){
		String str = getPageCache().get("columnCount");
		if(str!=null){
			return Integer.valueOf(str);
		}
		// Default when nothing is cached.
		return AbstractESheet.getDefaultMaxCol();
	}

	private Integer getRowCount(){
		String str = getPageCache().get("rowCount");
		if(str!=null){
			return Integer.valueOf(str);
		}
		return AbstractESheet.getDefaultMaxRow();
	}

	/**
	 * Cached as a string.
	 */
	private void cacheRowCount(int rc){
		getPageCache().put("rowCount", String.valueOf(rc));
	}
	/**
	 * Cached as a string.
	 */
	private void cacheColumnCount(int cc){
		getPageCache().put("columnCount", String.valueOf(cc));
	}

	/**
	 * Appends rows and columns when either count is positive; only positive counts are added to
	 * the cached totals.
	 */
	private void expendSheet(int rows,int cols){
		// Either positive triggers the append.
		if (rows>0 || cols>0){
			// Appends on the spread.
			this.getspreadContainer().appendRowCols(rows,cols);

			// Cached total grows.
			if (rows>0){
				cacheRowCount(getRowCount()+rows);
			}
			if(cols>0){
				cacheColumnCount(getColumnCount()+cols);
			}
		}
	}

	/**
	 * Builds member quotes from the model and saves them through the member quote service.
	 */
	public void saveMemberQuote(ITemplateModel templateModel){
		if (templateModel!=null) {
            // Model cache of the template's model.
            IModelCacheHelper modelCacheHelper= ModelCacheContext.getOrCreate(templateModel.getModelId());
            // Template id as the resource.
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			// Quotes built from the model.
			List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId, templateModel, resourceId, modelCacheHelper);
			// Nothing to save when empty.
			if (!quotes.isEmpty()) {
				// Invoked through the dispatch service.
				DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
			}
		}
	}

	/**
	 * Caches property F7 items per area for a saved template.
	 */
	private void initDimPropertyData() {
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		// Unsaved templates skip.
		if(templateid == 0){
			return;
		}
		// Ids of the template's property records.
		List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
		if(propertyPks.size() == 0){
			return;
		}
		// Entity type for loading.
		DynamicObjectType dimPropertySetType = EntityMetadataCache.getDataEntityType("eb_dimproperty");
		Object[] pks = propertyPks.toArray(new Object[propertyPks.size()]);
		// Loaded by id.
		DynamicObject[] dimPropertySetDys = BusinessDataServiceHelper.load(pks,dimPropertySetType);
		if(dimPropertySetDys == null || dimPropertySetDys.length ==0){
			return;
		}else{
			for(int pos = 0; pos < dimPropertySetDys.length; pos ++) {
				// F7 items of each record.
				List<Map<String, String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDys[pos]);
				if(f7items.size()>0) {
					// Area range of the record.
					String area = dimPropertySetDys[pos].getString("arearange");
					// Key "CacheDimPropertySelected_" plus the range.
					String cacheAreaKey = getAreaCacheKey(area);
					getPageCache().put(cacheAreaKey, SerializationUtils.toJsonString(f7items));
				}
			}
		}
	}

	/**
	 * Deletes the template's property records and creates them again from the areas in a new
	 * transaction.
	 */
	private void saveF7Propertyitems() {
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		// Only saved templates have records to delete.
		if(templateid!=null && templateid!=0) {
			// Deleted first.
			TemplateHelper.delDimproperty(Collections.singletonList(templateid));
		}
		List<DynamicObject> dimPropertySetDys = new ArrayList<>(6);
		// One record per area with properties.
		for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
			DynamicObject propertyDy = getF7Propertyitem(areaRange);
			if (propertyDy != null) {
				dimPropertySetDys.add(propertyDy);
			}
		}
		// No properties: nothing saved.
		if (dimPropertySetDys.size() == 0) {
			return;
		}

		// requiresNew opens its own transaction.
		try (TXHandle txHandle = TX.requiresNew("epm_FixSaveF7items")) {
			SaveServiceHelper.save(dimPropertySetDys.toArray(new DynamicObject[dimPropertySetDys.size()]));
		}
	}

	/**
	 * Returns the property record of the area, or null when it has no properties.
	 */
	private DynamicObject getF7Propertyitem(IMultiAreaSetting areaRange){
		DynamicObject dimPropertySetDy = null;
		// No properties.
		if(areaRange.getDimPropertys().size() == 0){
			return dimPropertySetDy;
		}
		Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
		// Existing property records of the template.
		List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
		Long modelId = getTemplateModel().getModelId();
		List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);
		// None: a new record.
		if(propertyPks.size() == 0){
			// Created for the template and area.
			dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items,templateid,areaRange.getAreaRange(), modelId);
		}else{
			// Otherwise the first record is loaded and modified.
			dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0),"eb_dimproperty");
			dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items,dimPropertySetDy);
		}
		return dimPropertySetDy;
	}

	/**
	 * Key "CacheDimPropertySelected_B2:F9" for range "B2:F9".
	 */
	private String getAreaCacheKey(String area){
		String cacheAreaKey = "CacheDimPropertySelected_" + area;
		return cacheAreaKey;
	}

	//按成员编码查询维度成员的自定义属性
	private Map<String,List<PropertyObj>> getMembersProperties(List<String> memNums, String dimNum){
		// Properties per member number.
		Map<String,List<PropertyObj>> allPropertys = new HashMap<>(16);
		Set<String> allKeys = allPropertys.keySet();
		//去除已有的属性值
		Set<String> copyMemNums = new HashSet<>(memNums);
		// Numbers to query.
		copyMemNums.removeAll(allKeys);
		// Queried only when any remain.
		if(copyMemNums.size()>0){
			Map<String,List<PropertyObj>> memEntitys = DimensionPropertyServiceHelper.getInstance()
					.queryMembersCustomProperties(new ArrayList<>(copyMemNums),getModelId(),dimNum);
			allPropertys.putAll(memEntitys);
		}
		//判断成员是否存在属性,如果不存在,置为空列表
		Map<String,List<PropertyObj>> result = new HashMap<>(16);
		// Every requested number gets an entry.
		for(String memNum:memNums){
			if(allPropertys.containsKey(memNum)){
				result.put(memNum,allPropertys.get(memNum));
			}else{
				// An empty list when the member has no properties.
				result.put(memNum,new ArrayList<>(1));
			}
		}
		return result;
	}

	/**
	 * Moves the property cache entry from the old range key to the new one, comparing ranges
	 * without case.
	 */
	private void resetAreaPropertyCache(String oldAreaRange,String newAreaRange) {
		// 区域变化时将属性选择缓存迁移到新区域
		if (!oldAreaRange.equalsIgnoreCase(newAreaRange)) {
			// Old key.
			String oldAreaCacheKey = getAreaCacheKey(oldAreaRange);
			String newAreaCacheKey = getAreaCacheKey(newAreaRange);
			// Copied, then removed.
			getPageCache().put(newAreaCacheKey,getPageCache().get(oldAreaCacheKey));
			getPageCache().remove(oldAreaCacheKey);
		}
	}

	/**
	 * Reloads property headers and property cells of every area, then caches. Any exception shows
	 * a tip.
	 */
	private void resetDimPropertyName(){
		try {
			ITemplateModel templateModel = getTemplateModel();
			// Each area.
			for(IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()){
				// Header properties reloaded.
				Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper
						.reloadHeadDimensionPropertys(getModelId(), multiAreaSetting.getDimPropertys());
				multiAreaSetting.setDimPropertys(newPropertyMap);
				// Cell table of the area.
				List<List<ECell>> ecellLists = multiAreaSetting.getAreaSheet().getTable();
				if(ecellLists == null || ecellLists.size() ==0){
					continue;
				}
				// Property cells updated for the display type.
				List<ECell> updateECells = DimPropertyHelper.getUpdatePropertyCells(ecellLists,getModelId(),getSpreadShowType());
				if(!updateECells.isEmpty()){
					// Moved to absolute positions.
					updateECells = FixTemplateProcessHelper.getRealECells(updateECells,multiAreaSetting);
					ISpreadContainer spreadContainer = getspreadContainer();
					spreadContainer.updateCellValue2(updateECells);
				}
				// Headers redrawn.
				setRowColHeaders(multiAreaSetting.getAreaRange(), templateModel);
			}
			// Cached after all areas.
			cacheTemplateModel();
		} catch (Exception e) {
			// Failure tip.
			getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败！", "FixTemplateProcess_32", "epm-eb-formplugin", new Object[0]));
		}
	}


	/**
	 * Opens the weave-description page modally, passing the template id when saved.
	 */
	private void openWeaveDescPage() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_weavedescription");
		ITemplateModel templateModel = this.getTemplateModel();
		BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
		// Saved templates only.
		if (bgTemplate.getId() != null && bgTemplate.getId() != 0) {
			formShowParameter.setCustomParam("templateId", bgTemplate.getId());
		}

		// Callback "weaveDes".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formShowParameter);
	}

	/**
	 * Saves the cached weave description for a saved template.
	 */
	private void saveWeaveDescAttachment(Long tempId){
		// Unsaved: nothing.
		if(tempId == null || tempId == 0L) {
			return;
		}
		// Cached url and description.
		String url = getPageCache().get("file_url");
		String desc = getPageCache().get("desc_info");
		String weaveId = getPageCache().get("weaveId");
		// Requires a weave id.
		if (!StringUtils.isEmpty(weaveId)){
			// And a url or a description.
			if( !StringUtils.isEmpty(url) || !StringUtils.isEmpty(desc)){
				AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
			}
		}
	}


	/**
	 * Opens the mobile setting page as a floating child with a fixed page id.
	 */
	public void onClickMobReportSetting() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_mobreportsetting");
		formShowParameter.setPageId(this.getView().getPageId() + "eb_mobreportsetting");
		formShowParameter.setParentPageId(this.getView().getPageId());
		// Byte-serialized base info.
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));// 模板基本信息对象
		formShowParameter.setCustomParam("template_id", getTemplateModel().getTemplateBaseInfo().getId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("KEY_BUSMODEL_ID", getTemplateModel().getTemplateBaseInfo().getBizModel());
		formShowParameter.setCustomParam("DATASETID", getTemplateModel().getTemplateBaseInfo().getDatasetID());
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "mobReportSetting"));
		// The cached model, or the form parameter, or a tip.
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else {
			// No model: a tip.
			if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置预算模板。", "MobReportSettingPlugin_16", "epm-eb-formplugin", new Object[0]));
				return;
			} else {
				formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
			}
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * Base name for the main/sub-model controller.
	 */
	@Override
	public String getBaseName(String controlType) {
		return "eb_fixtemplate";
	}

	/**
	 * Save and publish both controlled with "1".
	 */
	@Override
	public Map<String, MainSubControlMsg> getControlTypeMap() {
		Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
		controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
		controlTypeMap.put("btn_publish", new MainSubControlMsg("1"));
		return controlTypeMap;
	}

	/**
	 * Entity checked by the controller.
	 */
	@Override
	public String getDataMeta(String controlType) {
		return "eb_templateentity";
	}

	/**
	 * Number of a saved template with a number.
	 */
	@Override
	public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
		// Empty set otherwise.
		Set<String> set = new HashSet<>(2);
		// Only saved templates with a number.
		if (this.getTemplateModel().getTemplateBaseInfo() != null && this.getTemplateModel().getTemplateBaseInfo().getId() != 0 && StringUtils.isNotEmpty(this.getTemplateModel().getTemplateBaseInfo().getNumber())) {
			set.add(this.getTemplateModel().getTemplateBaseInfo().getNumber());
		}
		return set;
	}

	/**
	 * The template number, or the default.
	 */
	@Override
	public String getMainSubModelNumber() {
		// Number when present.
		if (this.getTemplateModel().getTemplateBaseInfo() != null && StringUtils.isNotEmpty(this.getTemplateModel().getTemplateBaseInfo().getNumber())) {
			return this.getTemplateModel().getTemplateBaseInfo().getNumber();
		}
		// Default from the interface.
		return BgmdMainSubController.super.getMainSubModelNumber();
	}


	/**
	 * True when the stored number differs.
	 */
	@Override
	public Boolean needCheckNumber(String controlType) {
		// Current id.
		Long id = this.getTemplateModel().getTemplateBaseInfo().getId();
		// Only saved templates.
		if (id != 0) {
			QFilter qFilter = new QFilter("id", "=", id);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getDataMeta(controlType), "number", qFilter.toArray());
			// Differs: needs a check.
			if (dynamicObject != null && !StringUtils.equals(this.getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number"))) {
				return true;
			}

		}
		return false;
	}

	/**
	 * 根据当前模板构建预览用的表格管理器
	 *
	 * @throws KDBizException
	 */
	public IEbSpreadManager getCacheSpreadManage() throws KDBizException {
		// Preview manager built from the model.
		ITemplateModel templateModel = this.getTemplateModel();
		// 缓存
		IEbSpreadManager ebSpreadManager = new FixSpreadManager();
		// Initialised on the model.
		ebSpreadManager.initModelObj(templateModel);
		// Numbers hidden, preview mode, no permission check.
		ebSpreadManager.setShowNumber(false);
		ebSpreadManager.setShowMetricNumber(false);
		ebSpreadManager.setIsPreview(true);
		ebSpreadManager.setNeedCheckPerm(false);

		// Built only when areas exist.
		if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
			try {
				ebSpreadManager.buildReportManager(templateModel);
			} catch (KDBizException e) {
				log.error(e);
				// Logged and rethrown.
				throw e;
			}
		}

		return ebSpreadManager;
	}

	/**
	 * Created on demand.
	 */
	public ISpreadContainer getCacheSpreadContainer() {
		// Bound to "spread_cache".
		if (cacheSpreadContainer == null) {
			cacheSpreadContainer = new SpreadContainer(this.getView(), "spread_cache");
		}
		return cacheSpreadContainer;
	}

	/**
	 * Stores the published layout as the template's single export record. Outline elements are
	 * replaced unless "resetOutLineInfo" is "true", the old record deleted, a new one saved and
	 * the flag cleared.
	 */
	public void cacheSpreadJson(Object param) {
		if (this.getTemplateModel() != null && param instanceof Map) {
			// "data" entry as text.
			String spreadserial = ((Map) param).get("data") + "";
			Long templateId = this.getTemplateModel().getTemplateBaseInfo().getId();
            // Replaced unless the flag is "true".
            if (!"true".equals(this.getPageCache().get("resetOutLineInfo"))) {
                // Outline elements replaced.
                spreadserial = FixTemplateProcessHelper.replaceOutlineElements(templateId, spreadserial);
            }
            // The old export record is deleted.
            DeleteServiceHelper.delete("eb_exportinfo", new QFilter[] {new QFilter("template", "=", templateId)});
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
            dynamicObject.set("template", templateId);
            dynamicObject.set("spreadserial", spreadserial);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            // The new record is saved.
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            // The flag is cleared.
            this.getPageCache().remove("resetOutLineInfo");
        }
	}
	
	/**
	 * Blocks selections in an area's value region that touch a float row. Otherwise opens the
	 * single-template picker, preselecting the linked template when it still exists.
	 */
	public void templateHyperLink(Object param) {
		String rect = null;
		SpreadSelector selector = getSpreadSelector();
		if (selector != null) {
			// Only when a range exists.
			if ((rect = selector.getRect()) != null) {
				List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect,
						getTemplateModel().getAreaRanges());
				// Exactly one area.
				if (areaSettings != null && areaSettings.size() == 1) {
					IMultiAreaSetting area = areaSettings.get(0);
					List<String> rowDims = area.getRowdims();
					List<String> colDims = area.getColdims();
					String[] areaRange = area.getAreaRange().split(":");
					Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
					Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),
							area.getStartPosition());
					// Value region: past the header rows and columns.
					int valueRowStart = dataPoint.y + colDims.size();
					int valueColStart = dataPoint.x + rowDims.size();
					int valueRowEnd = endPoint.y;
					int valueColEnd = endPoint.x;
					// Whole selection inside.
					if (valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol()
							&& valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()) {
						// Float bands checked.
						if (CollectionUtils.isNotEmpty(area.getFloatInfos())) {
							boolean includeFloatRow = false;
							// Each float band.
							for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
								int floatRow = dataPoint.y + floatInfo.getRow_offset();
								int floatEndRow = dataPoint.y + floatInfo.getRowEnd_offset();
								// No overlap: next band.
								if (selector.getStartRow() > floatEndRow || selector.getEndRow() < floatRow) {
									continue;
								}
								includeFloatRow = true;
								break;
							}
							// A float row blocks it.
							if (includeFloatRow) {
								this.getView()
										.showTipNotification(ResManager.loadKDStringExt(
												"浮动区域不支持设置模板超链接，请在在固定区域或区域外选中单元格设置。", "BGMD-N-221076",
												"prompt-bgm", new Object[0]));
								return;
							}
						}
					}
				}
			}
		}
		
		// Linked template at the selection.
		Long templateId = getTemplateId();
		FormShowParameter formShowParameter = new FormShowParameter();
		// Single-template picker.
		formShowParameter.setFormId("eb_template_singlef7");
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("businessModel", getTemplateModel().getTemplateBaseInfo().getBizModel());
		formShowParameter.setShowTitle(false);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (templateId != null && templateId != 0L) {
			// Preselected only when it exists.
			boolean exists = QueryServiceHelper.exists("eb_templateentity", templateId);
			if (exists) {
				formShowParameter.setCustomParam("selectId", templateId);
			}
		}
		// Result under "templateHyperLink".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "templateHyperLink"));
		formShowParameter.setCustomParam("templateNumber",getTemplateModel().getTemplateBaseInfo().getNumber());
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * Resolves the template linked at the selection. Outside areas, the first overlapping
	 * outside-area entry's number is used. Inside an area, all selected cells must share one link
	 * key; its number is the first word after dropping "[", e.g. "[T01 Sales]123" gives "T01".
	 * Mixed keys give null.
	 */
	private Long getTemplateId() {
		// No selection: null.
		if (getSpreadSelector()==null||getSpreadSelector().getRect()==null ) {
			return null;
		}
		String rect = getSpreadSelector().getRect();
		// Areas overlapping the selection.
		List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect,getTemplateModel().getAreaRanges());
		// Outside areas.
		if(CollectionUtils.isEmpty(areaSettings)) {
			// Overlapping outside-area entries.
			List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(this.getSpreadSelector(),
					this.templateModel.getOutAreaHyperLink());
			// The first one is used.
			if (CollectionUtils.isNotEmpty(curAreaFormulasRec)) {
				// Map of number and name.
				Map<String, String> map = this.templateModel.getOutAreaHyperLink().get(curAreaFormulasRec.get(0));
				if (map != null && !map.isEmpty()) {
					QFilter qFilter = new QFilter("number", "=", map.get("number"));
					qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity",
							"id", new QFilter[] { qFilter });
					if (dynamicObject != null) {
						return dynamicObject.getLong("id");
					}
				}
			}
			return null;
		}
		// First overlapping area.
		IMultiAreaSetting areaSetting = areaSettings.get(0);
		// Data start.
		Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
		// Only areas with links.
		if(areaSetting.getCellHyperLinkMap()!=null && areaSetting.getCellHyperLinkMap().size()>0) {
			// 区域内设置的超链接
			Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
			// Selection area.
			CellArea e = new CellArea(rect);
			String key = null;
			boolean isTheSameTemplateId = true;
			// Each selected cell.
			l1:for(int i = 0;i<e.getRc();i++) {
				for(int i1=0;i1<e.getCc();i1++) {
					int row = e.getR()+i;
					int col = e.getC()+i1;
					for(Map.Entry<String,Set<CellHyperLinkPOJO>> entry:cellHyperLinkMap.entrySet()) {
						if(CollectionUtils.isNotEmpty(entry.getValue())) {
							// The link at this cell.
							Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(x -> ((x.getR() +dataPoint.y) == row && (x.getC() + dataPoint.x) == col)).findFirst();
							if(first.isPresent()) {
								String key1 = entry.getKey();
								// The first key found is kept.
								if(key==null) {
									key = key1;
									isTheSameTemplateId = true;
									break;
								}
								// The same key: next cell.
								if(key!=null && key.equals(key1)) {
									break;
								}else if(key!=null && !key.equals(key1)){
									// A different key ends the walk.
									isTheSameTemplateId = false;
									break l1;
								}
							}
						}
					}
				}
			}
			// One shared key.
			if(isTheSameTemplateId && key!=null) {
				// Split on "]".
				String[] split = key.split("]");
				if(split.length == 2) {
					// Split on spaces.
					String[] tempInfo = split[0].split(" ");
					if(tempInfo.length>=2) {
						String templateNumber = tempInfo[0];
						// "[" removed.
						templateNumber = templateNumber.replace("[", "");
						QFilter qFilter = new QFilter("number", "=", templateNumber);
						qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
						
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity",
								"id", new QFilter[] { qFilter });
						if (dynamicObject != null) {
							return dynamicObject.getLong("id");
						}else{
							return null;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Asks for confirmation. The answer goes to clearTemplateHyperLinkConfirm.
	 */
	public void clearTemplateHyperLink(Object param) {
		// OK/Cancel.
		this.getView().showConfirm(ResManager.loadKDString("是否清除单元格所选超链接设置",
				"FixTemplateProcess_52", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearTemplateHyperLinkConfirm",this));
	}
	
	/**
	 * Opens the target of the link at the selection's top-left. The key is split on spaces, e.g.
	 * "[T01 Sales]123" gives number "T01". A deleted target or a missing link shows a tip. Outside
	 * areas, only a single overlapping entry is followed.
	 */
	public void openHyperLinkTemplate(Object param) {
		// No parameter or selection: nothing.
		if (param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
			return;
		}
		// Areas overlapping the selection.
		List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
		// Inside an area.
		if (areaSettings != null && areaSettings.size() != 0) {
			IMultiAreaSetting areaSetting = areaSettings.get(0);
			SpreadSelector selector = getSpreadSelector();
			Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
			Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(),
					areaSetting.getStartPosition());
			// Set when a link was found.
			boolean isOpen = false;
			if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
				for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
					// Empty sets skipped.
					if (!CollectionUtils.isNotEmpty(entry.getValue())) {
						continue;
					}
					// Link at the top-left.
					Optional<CellHyperLinkPOJO> first = entry.getValue().stream()
							.filter(x -> (x.getR() + dataPoint.y == selector.getStartRow()
									&& x.getC() + dataPoint.x == selector.getStartCol()))
							.findFirst();
					if (!first.isPresent()) {
						continue;
					}
					// Key of the link.
					String key = entry.getKey();
					// Split on spaces.
					String[] split = key.split(" ");
					if (split.length >= 2) {
						// "[" removed.
						QFilter qFilter = new QFilter("number", "=", split[0].replace("[", ""));
						qFilter.and(new QFilter("model", "=", getModelId()));
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity",
								"id", new QFilter[] { qFilter });
						if (dynamicObject != null) {
							isOpen = true;
							// Opens the template.
							kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject, this.getView(), this);
							break;
						} else {
							// Deleted target.
							isOpen = true;
							this.getView().showTipNotification(
									ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
							break;
						}
					}
				}
			}
			// No link found.
			if (!isOpen) {
				this.getView().showTipNotification(ResManager.loadKDString("当前单元格未设置模板超链接", "FixTemplateProcess_55", "epm-eb-formplugin", new Object[0]));
			}
			return;
		}
		// Outside areas.
		List<String> curRactHyperLink = this.getCurRactHyperLink(getSpreadSelector(),
				this.getTemplateModel().getOutAreaHyperLink());
		// Exactly one.
		if (CollectionUtils.isNotEmpty(curRactHyperLink) && curRactHyperLink.size() == 1) {
			Map<String, String> map = this.getTemplateModel().getOutAreaHyperLink().get(curRactHyperLink.get(0));
			// Number or "".
			QFilter qFilter = new QFilter("number", "=", map.getOrDefault("number", ""));
			qFilter.and(new QFilter("model", "=", getModelId()));
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id",
					new QFilter[] { qFilter });
			if (dynamicObject != null) {
				kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject, this.getView(), this);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
			}
		}
	}
}
