package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixTaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,ApproveBillEditSupport {
	private Log log = LogFactory.getLog(FixReportProcess.class);
	private Map<String, Long> defaultDimMember;
	private Map<String, String> cellMember;

	private Map<String,QFilter> extraQfilter=new HashMap<>(16);
	protected ITemplateModel templateModel = null;
	/**
	 * 钻取缓存key
	 */
	private String drillthrough_key;
	private Log logger = LogFactory.getLog(FixReportProcess.class);

	@Override
	public ITemplateModel getTemplateModel() {
		// Returns the model already built on this instance, so the steps below run only once per
		// plugin instance; later changes to the page cache or data unit are not picked up until
		// the field is cleared or replaced through setTemplateModel.
		if (templateModel != null) {
			return templateModel;
		}
		String template = getPageCache().get("TemplateModel");
		if (StringUtils.isEmpty(template)) {
			template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		if (StringUtils.isEmpty(template)) {
			templateModel = new FixTemplateModel();
		} else {
			templateModel = FixtemplateSerializerUtil.read(template);
			if (StringUtils.isNotBlank(getCurrentEntityViewId())){
				long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
				Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
				// The entity view is applied only when the id is positive and the template has an
				// Entity page dimension.
				if (currentEntityViewId > 0 && optional.isPresent()) {
					templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
				}
			}


		}
		//更新BizModel属性
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			// The business model is filled from the dataset only when it is still missing.
			if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
				Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
				templateBaseInfo.setBizModel(bizModelId);
			}
			templateModel.setTemplateBaseInfo(templateBaseInfo);
		}
		if (IDUtils.isNotNull(getProcessId())) {
			// 读取缓存中已切换的数据单位
			String changedUnit = getPageCache().get("cacheDataUnit" + getProcessId());
			// A data unit switched for this process overrides the unit saved in the template; the
			// cache key is "cacheDataUnit" followed by the process id.
			if (templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(changedUnit)) {
				templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
			}
		}
		setTemplatePageEntity(templateModel);
		// Every area range gets the user style from the system parameters of the template's model.
		templateModel.getAreaRanges().forEach(multiAreaSetting -> multiAreaSetting.setUserStyle(getUserStyleFromSysParam(templateModel.getModelId())));
		// 如果报表属于中央报表，且模板配置了筛选维度，则只隐藏中央关系对应的筛选维度，展示其他筛选维度
		if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
			ApproveBillInfo approveBillInfo = getApproveBillInfo();
			if (approveBillInfo != null) {
				// 中央关系-已配置的维度
				Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
				log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(), centralRelDimInfo);
				// This removes the dimensions in place from the cached model's filter list, so
				// they stay removed for the life of this instance.
				templateModel.getFilterDims().removeAll(centralRelDimInfo);
				log.info("after hidden filter:{}", templateModel.getFilterDims());
			}
		}

		return templateModel;
	}

	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	private BgTemplate getTemplateBaseInfo() {
		BgTemplate baseInfo = null;
		String templateinfo = this.getPageCache().get("bgtemplate_info");
		if (StringUtils.isEmpty(templateinfo)) {
			templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		if (StringUtils.isNotEmpty(templateinfo)) {
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}

	@Override
	public Long getModelId() {
		// Lookup order is page cache, show-parameter custom param, template base info, then
		// template model. The first non-null id found is written back to the page cache, so later
		// calls stop at the first step.
		Long _modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		if (IDUtils.isNull(_modelId)) {
			_modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID"));
			if (IDUtils.isNotNull(_modelId)) {
				this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		if (IDUtils.isNull(_modelId)) {
			// 从模板中取
			BgTemplate bgTemplate = getTemplateBaseInfo();
			if (bgTemplate != null) {
				_modelId = bgTemplate.getModelID();
			} else {
				// This can build and keep the template model as a side effect.
				_modelId = getTemplateModel().getModelId();
			}
			if (IDUtils.isNotNull(_modelId)) {
				this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		return _modelId;
	}

	public void cacheTemplateModel() {
		if (templateModel != null) {
			getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
		}
	}

	protected String getDataUnit() {
		// Expects the template base info and its data unit to be set; surrounding spaces are
		// removed.
		return getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
	}

	/**
	 * 从页面缓存反序列化报表的spread管理器，已加载时直接返回
	 */
	@Override
	public IEbSpreadManager getSpreadManager() {
		if (ebSpreadManager != null)
			return ebSpreadManager;
		String serial = this.getPageCache().getBigObject("spread_mananger_cache_key");
		// 仅接受包含areaManager的序列化内容
		if (StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
			ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
		}
		return ebSpreadManager;

	}

	@Override
	public void cacheSpreadManager() {
		cacheSpreadManager(false);
	}

	/**
	 * 缓存spread管理器到页面缓存；isDefer为true时只做标记，在destory时统一写入
	 */
	public void cacheSpreadManager(boolean isDefer) {
		// With isDefer set, nothing is written now; destory writes the manager once, so repeated
		// calls during one request serialize it only once.
		if (isDefer) {
			isCacheSpreadManager = true;
		} else {
			// A null manager writes null to the cache.
			this.getPageCache().putBigObject("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
	}

	/**
	 * 销毁时回写延迟缓存的数据
	 */
	@Override
	public void destory() {
		// The deferred write runs after super.destory, and the flag is reset either way so the
		// next request starts clean.
		super.destory();
		if (isCacheSpreadManager) {
			this.getPageCache().putBigObject("spread_mananger_cache_key",
					ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(ebSpreadManager));
		}
		isCacheSpreadManager = false;
	}

	/**
	 * Prefers the live manager over the cached text, so changes not yet cached are included.
	 */
	public String getSpreadManagerSerial() {
		if (ebSpreadManager == null) {
			return (String) this.getPageCache().getBigObject("spread_mananger_cache_key");
		} else {
			return FixSpreadManagerSerializerUtil.toJson(ebSpreadManager);
		}
	}

	@Override
	public Map<String, Long> getDefaultDimMember() {
		return defaultDimMember;
	}

	@Override
	public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
		this.defaultDimMember = defaultDimMember;
		// 将默认组织缓存到pageCache
		if (this.defaultDimMember != null) {
			Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
			if (Objects.nonNull(defaultOrgId)) {
				this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
			}
		}
	}

	@Override
	public Map<String, String> getCellMember() {
		return cellMember;
	}

	@Override
	public void setCellMember(Map<String, String> cellMember) {
		this.cellMember = cellMember;
	}

	@Override
	public Map<String, QFilter> getExtraQfilter() {
		return extraQfilter;
	}

	@Override
	public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
		this.extraQfilter = extraQfilter;
	}

	public String getDrillthrough_key() {
		return this.drillthrough_key;
	}

	public void setDrillthrough_key(String drillthrough_key) {
		this.drillthrough_key = drillthrough_key;
	}

	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {

		return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS,
				ContextMenuItemsEnum.INSERTROWS, ContextMenuItemsEnum.INSERTCOLUMNS, ContextMenuItemsEnum.INSERTROWMANY,
				ContextMenuItemsEnum.INSERTCOLUMNMANY, ContextMenuItemsEnum.DELETEROWS, ContextMenuItemsEnum.DELETECOLUMNS,
				ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET, ContextMenuItemsEnum.SORT, ContextMenuItemsEnum.SLICERSORTASCEND,
				ContextMenuItemsEnum.SLICERSORTDESCEND, ContextMenuItemsEnum.INSERTCOMMENT, ContextMenuItemsEnum.RICHTEXT, ContextMenuItemsEnum.EDITCOMMENT,
				ContextMenuItemsEnum.DELETECOMMENT, ContextMenuItemsEnum.TOGGLECOMMENT, ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,
				ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS, ContextMenuItemsEnum.HIDESHEET, ContextMenuItemsEnum.UNHIDESHEET,
				ContextMenuItemsEnum.REMOVESLICER,ContextMenuItemsEnum.DELETEROWORCOLUMNS,ContextMenuItemsEnum.INSERTROWORCOLUMNS
		);
	}

	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(ToolBarItemsEnum.FONTSTYLE, ToolBarItemsEnum.FONTDECORATION, ToolBarItemsEnum.FOREANDBACKCOLOR,
				ToolBarItemsEnum.CELLSBORDER, ToolBarItemsEnum.CLEARCELLS, ToolBarItemsEnum.CELLSFORMAT, ToolBarItemsEnum.TEXTALIGN, ToolBarItemsEnum.TEXTINDENT,
				ToolBarItemsEnum.LOCKCELLS, ToolBarItemsEnum.MERGECELLS, ToolBarItemsEnum.DATAVALIDATION, ToolBarItemsEnum.INSERTROWANDCOL, ToolBarItemsEnum.FROZENSHEETS,
				ToolBarItemsEnum.SWITCHVIEW, ToolBarItemsEnum.UPLOADFILE, ToolBarItemsEnum.VERTICALALIGN);
	}

	protected List<Integer> getHideMetricColIndex() {
		return null;
	}

	protected List<Integer> getHideMetricRowIndex() {
		return null;
	}

	protected String getSpreadSerialFromDb() {
		QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null);
		) {
			// Returns null when no template row matches the id.
			if (!dataSet.hasNext()) {
				return null;
			}
			return dataSet.next().getString("spreadserial");
		}
	}

	protected SpreadLockContext getSpreadContext() {
		return null;
	}

	protected FixSpreadLockContext getFixSpreadContext() {
		// A new context is built on every call from the current spread manager and template model.
		return new FixSpreadLockContext(getSpreadManager(), getTemplateModel());
	}

	@Override
	protected SpreadStyleControlContext getSpreadStyleControlContext() {
		return null;
	}

	protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
		FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(getSpreadManager(), getTemplateModel());
		return spreadStyleControlContext;
	}

	/**
	 * Built-in lock controllers are added first, in this fixed order, and custom ones from the
	 * bgm_report_lock_fix form config are appended after them. The approve bill is queried once
	 * and shared by the approve-lock and adjust-decompose controllers.
	 */
	protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
		spreadLockControls.add(new FixPageViewDimNoLeafController(getView()));
		ApproveBillInfo approveBillInfo=ApproveBillHelper.queryBill(getApproveBillId());
		spreadLockControls.add(new FixTaskFlowLockCellController(getView()));
		spreadLockControls.add(new FixApproveNeedLockCellController(getReportProcessId4ApproveLock(),getView(),approveBillInfo));
		spreadLockControls.add(new FixNoLeafCellLockController());
		spreadLockControls.add(new RealFixNoLeafCellLockController());
		spreadLockControls.add(new DimRelationLockController(getView()));
		spreadLockControls.add(new FixRollCellLockController());
		spreadLockControls.add(new FixDataLockCellLockController());
		spreadLockControls.add(new AdjustDecomposeCellLockController(getView(),approveBillInfo));
		spreadLockControls.add(new FixActualChangesLeafCellLockController());
		spreadLockControls.add(new FixMetricCellLockController());
		FormConfig bgm_report_control_fix = FormMetadataCache.getFormConfig("bgm_report_lock_fix");

		bgm_report_control_fix.getPlugins().forEach(p -> {
			try {
				if (p.isEnabled()) {
					// Only enabled plugins whose class directly declares ISpreadLockControl are
					// used; an interface inherited from a superclass or through a sub-interface is
					// not matched. The class needs an accessible no-arg constructor, and a class
					// that fails to load or instantiate is logged and skipped.
					Class<?> aClass = Class.forName(p.getClassName());
					Class<?> iSpreadLockControlClass = ISpreadLockControl.class;
					Class<?>[] interfaces = aClass.getInterfaces();
					for (Class<?> anInterface : interfaces) {
						if (anInterface.equals(iSpreadLockControlClass)) {
							ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
							spreadLockControls.add(customControl);
						}
					}
				}
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				logger.error("获取自定义样式控制器失败", e);
			}
		});

	}

	protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
		spreadStyleControls.add(new FixSheetMetricDimStyleController());
		spreadStyleControls.add(new FixEnumMetricCellController());
		FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_style_fix");

		bgm_report_style_fix.getPlugins().forEach(p -> {
			try {
				if (p.isEnabled()) {
					// Same rule as for lock controllers: only enabled plugins whose class directly
					// declares ISpreadStyleControl and has an accessible no-arg constructor are
					// added, after the built-in style controllers.
					Class<?> aClass = Class.forName(p.getClassName());
					Class<?> iSpreadLockControlClass = ISpreadStyleControl.class;
					Class<?>[] interfaces = aClass.getInterfaces();
					for (Class<?> anInterface : interfaces) {
						if (anInterface.equals(iSpreadLockControlClass)) {
							ISpreadStyleControl customControl = (ISpreadStyleControl) aClass.newInstance();
							spreadStyleControls.add(customControl);
						}
					}
				}
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				logger.error("获取自定义样式控制器失败", e);
			}
		});

	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Only the "cellf7" control is replaced, so its close callback reaches this plugin.
		if ("cellf7".equals(e.getKey())) {
			e.setControl(new CellF7Control(this));
		}
	}

	//for control can closedCallBack
	private static class CellF7Control extends Control implements ICloseCallBack {

		private IFormPlugin formPlugin;

		public CellF7Control(IFormPlugin formPlugin) {
			this.formPlugin = formPlugin;
		}

		@Override
		public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
			formPlugin.closedCallBack(closedCallBackEvent);
		}

	}


	@Override
	public Map<String, String> getDimMapping() {
		String f7serial = this.getPageCache().get("f7_mapping_cache");
		// Falls back only when the cached value is null. The cache key is f7_mapping_cache, while
		// the show-parameter key is f7_mapping_key.
		if (f7serial == null) {
			f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
		}
		// When neither source has a value, a new empty map is returned.
		Map<String, String> dim_f7Key = new HashMap<>(16);
		if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
			dim_f7Key = (Map) ObjectSerialUtil.deSerializedBytes(f7serial);
		}
		return dim_f7Key;
	}
}
