/*
 * Drives a version-comparison panel shown inside a report form: it picks a target version and data
 * type, runs the comparison through VersionConstrastHelper, and renders paged results with
 * optional GPT analysis. Nearly all state lives in the page cache: the comparison pojo and the
 * compressed result dto sit under keys built by getCacheKey, and the two instance fields are only
 * lazy copies of them. When the panel is rebuilt (floating/docked switch, process switch,
 * refresh), getPageCacheMap packs that state into the "versionConstrastCacheMap" show parameter,
 * and loadVersionConstrast unpacks it. Requests to the parent list form go out through sendMsg
 * with CommandParam; the parent's cellClick, insertFloatRows and closeTable messages come back
 * through dealMsg. Clicking a data label opens a detail form after each non-leaf dimension member
 * is expanded to leaf descendants the user may read.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for the comparison panel. It implements SubPage so the parent form can reach it
 * through dealMsg, and it takes constant keys from VersionConstrastConstants.
 */
public class VersionConstrastPlugin extends AbstractFormPlugin implements SubPage, VersionConstrastConstants {

	private static final Log log = LogFactory.getLog(VersionConstrastPlugin.class);

	/**
	 * Per-process status values kept in the page cache: "1" means a comparison is loaded and the
	 * result list panel is shown, "0" means the start panel is shown.
	 */
	private static final String STATUS_NO_QUERY = "0";
	private static final String STATUS_QUERY = "1";

	/**
	 * Fixed buttons must be registered here for click() to receive them. Row and data labels are
	 * created later in onGetControl, which adds their listeners itself.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Container billListContainer = (Container) this.getView().getControl("billlist");
		billListContainer.addClickListener(this);

		this.addClickListeners(new String[] { "btnmin", "btnmax", "btnclose", "btnfloat", "btnstart", "btn_refresh",
				"btn_prev", "btn_nextpage", "btn_tableset", "btn_sorttype", "href_float", "btn_filter", "btnstartgpt",
				"vectorapshowgpt", "vectoraphide", "gptagain", "btn_export" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Status is kept per process, so switching process in the same view does not reuse another
	 * process's status. For example, process 123 uses key "vc_status!123".
	 */
	private String getStatusKey(Long processId) {
		return "vc_status!" + processId;
	}

	/**
	 * A missing cache entry reads as null, which is not "1", so a process that has never been
	 * marked counts as not queried.
	 */
	private boolean isQuery(Long processId) {
		String status = this.getPageCache().get(getStatusKey(processId));
		return STATUS_QUERY.equals(status);
	}

	private void setQuery(Long processId, boolean isQuery) {
		this.getPageCache().put(getStatusKey(processId), isQuery ? STATUS_QUERY : STATUS_NO_QUERY);
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	/**
	 * Removes the cached column setting string. closedCallBack calls this before refillvalue once
	 * the column configuration dialog closes.
	 */
	private void resetUserSetting() {
		this.getPageCache().remove("vc_settingString");
	}

	/**
	 * The GPT check runs before loading, so the GPT panel is already hidden when no GPT is
	 * available. Passing false means the cached comparison parameter is not pushed back into the
	 * show parameter on first open.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.checkGpt();
		loadVersionConstrast(false);
	}

	/**
	 * Only hides the GPT panel; nothing here shows it again when GPT is available.
	 */
	private void checkGpt() {
		boolean hasGpt = VersionConstractGptHelper.checkHasGpt();
		if (!hasGpt) {// 隐藏gpt试算
			this.getView().setVisible(false, new String[] { "gptpanelap" });
		}
	}

	/**
	 * Restores or initialises the panel. If a comparison pojo is cached, the previous result is
	 * rebuilt: filters, the four version/data-type fields, page info, the list panel and the
	 * rendered values. Otherwise the report's own version and data type fill the current fields,
	 * and the target fields come from cached ids. Both paths then set the title buttons, load any
	 * GPT result and set whether export is enabled, except when the report is not found.
	 */
	public void loadVersionConstrast(boolean isSwitchProcess) {
		Long processId = this.getProcessIdFromParameter();
		new VersionConstrastHelper().setProcessId(this.getView(), processId);
		// The custom parameters are snapshotted into the cache only once. getCustomParam reads
		// this snapshot before the live show parameter, and a snapshot that afterDoOperation has
		// already stored is not overwritten.
		if (this.getPageCache()
				.get(new VersionConstrastHelper().getCacheKey(this, "showparameter.setcustomparam")) == null) {
			this.getPageCache().put(
					new VersionConstrastHelper().getCacheKey(this, "showparameter.setcustomparam"),
					JSONUtils.toString(this.getView().getFormShowParameter().getCustomParams()));
		}
		// 初始化页面缓存
		Map<String, String> cacheMap = this.getCacheMapFromParameter();
		// The cache map is the state a previous view packed through getPageCacheMap; putting all
		// of it into the page cache restores the pojo, dto, page info and target ids before
		// anything reads them.
		if (cacheMap != null) {
			this.getPageCache().put(cacheMap);
			// On a process switch the packed comparison parameter becomes the show parameter's
			// "versionconstrastparam", so getParam sees the switched state when no cached snapshot
			// overrides it.
			if (isSwitchProcess && cacheMap
					.get(new VersionConstrastHelper().getCacheKey(this, "versionconstrastparam")) != null) {
				this.getView().getFormShowParameter().setCustomParam("versionconstrastparam", cacheMap
						.get(new VersionConstrastHelper().getCacheKey(this, "versionconstrastparam")));
			}
		}
		VersionConstrastPojo pojo = this.getConstrastVersion();
		if (pojo != null) {

			Long modelId = this.getModelId();
			// 过滤
			this.setFilter(modelId);

			getModel().setValue("curversion", pojo.getCurVersion().getId());
			getModel().setValue("curdatatype", pojo.getCurDataType().getId());
			getModel().setValue("targetversion", pojo.getTargetVersion().getId());
			getModel().setValue("targetdatatype", pojo.getTargetDataType().getId());

			// The process is marked as queried before setMainPanel(isQuery(...)) runs, so the
			// result list panel is the one shown.
			this.setQuery(processId, true);
			// Page info is applied on both sides of setPageInfo. The second call puts the cached
			// page size, current page and sort order back after setPageInfo has run.
			this.loadPageInfo(cacheMap);
			VersionConstrastCheckDto dto = getVersionConstastDto();
			new VersionConstrastHelper().setPageInfo(this, this.getModel(), pojo, dto == null || dto.isEmpty());
			this.loadPageInfo(cacheMap);
			this.setMainPanel(isQuery(processId));
			this.refillvalue();
			this.getView().updateView("targetdatatypelist");
			this.getView().updateView("targetversionlist");
			// The GPT statistics area is shown when a GPT result is already stored, or when this
			// view is the export view.
			if (StringUtils.isNotEmpty(pojo.getGptResult()) || VersionConstrastExportHelper.isExport(getView())) {
				new VersionConstrastHelper().setShowGptStats(this, true);
			}
			VersionConstractGptHelper.setVisableGpt(this, false);

		} else {
			// No comparison has been run yet, so the panel is filled from the report process base
			// information.
			DynamicObject report = new VersionConstrastHelper().loadReportBaseInfo(processId);
			// With no report the pickers are filtered on model 0 and the method returns at once.
			// Title buttons, GPT loading and export enabling are then skipped.
			if (report == null) {
				this.setFilter(0L);
				return;
			}
			Long modelId = report.getLong("model.id");
			// getPageCacheMap copies the "model" entry, so the model id travels to a rebuilt view.
			this.getPageCache().put("model", String.valueOf(modelId));
			this.setFilter(modelId);

			getModel().setValue("curversion", report.getDynamicObject("version"));

			getModel().setValue("curdatatype", report.getDynamicObject("datatype"));

			// 版本对比，保存报表选了 版本和数据类型，处理渲染
			String id = this.getView().getPageCache()
					.get(new VersionConstrastHelper().getCacheKey(this, "targetversion"));
			if (StringUtils.isNotEmpty(id)) {
				getModel().setValue("targetversion", IDUtils.toLong(id));
			} else {
				getModel().setValue("targetversion", null);
			}
			id = this.getView().getPageCache()
					.get(new VersionConstrastHelper().getCacheKey(this, "targetdatatype"));
			if (StringUtils.isNotEmpty(id)) {
				getModel().setValue("targetdatatype", IDUtils.toLong(id));
			} else {
				getModel().setValue("targetdatatype", null);
			}
			this.setMainPanel(isQuery(processId));
			VersionConstractGptHelper.setVisableGpt(this, false);
		}
		this.setTitleButton();

		VersionConstractGptHelper.loadGptResult(this);

		this.setExportEnable();
	}

	/**
	 * Limits both target pickers to enabled members of the given model. The member whose number
	 * equals the Version (or DataType) dimension number is excluded. The disable flag is compared
	 * with the character '0'.
	 */
	private void setFilter(Long modelId) {
		BasedataEdit targetVersion = (BasedataEdit) this.getControl("targetversion");
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("number", "!=", SysDimensionEnum.Version.getNumber());
		filter.and("disable", "=", '0');
		targetVersion.setQFilter(filter);

		filter = new QFilter("model", "=", modelId);
		filter.and("number", "!=", SysDimensionEnum.DataType.getNumber());
		filter.and("disable", "=", '0');
		BasedataEdit targetDatatype = (BasedataEdit) this.getControl("targetdatatype");
		targetDatatype.setQFilter(filter);
	}

	/**
	 * Shows exactly one of the start panel and the result list panel.
	 */
	private void setMainPanel(boolean isQuery) {
		if (isQuery) {
			this.getView().setVisible(false, new String[] { "flexpanelapstart" });
			this.getView().setVisible(true, new String[] { "flexpanelaplist" });
		} else {
			this.getView().setVisible(true, new String[] { "flexpanelapstart" });
			this.getView().setVisible(false, new String[] { "flexpanelaplist" });
		}
	}

	public Long getProcessIdFromParameter() {
		return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("processId"));
	}

	/**
	 * Title buttons follow from two flags. When floating, all of them and the title panel are
	 * hidden. When docked and not full screen, float and max are shown and min is hidden. When
	 * docked and full screen, only min is shown.
	 */
	private void setTitleButton() {
		boolean isFloat = isFloat();
		boolean isMax = Boolean.parseBoolean(this.getPageCache().get("showFullScreen"));
		this.getView().setVisible(!isFloat && !isMax, new String[] { "btnfloat" });
		this.getView().setVisible(!isFloat && !isMax, new String[] { "btnmax" });
		this.getView().setVisible(!isFloat && isMax, new String[] { "btnmin" });
		this.getView().setVisible(!isFloat, new String[] { "titlepanelap" });
	}

	private boolean isFloat() {
		return ShowType.Floating == this.getView().getFormShowParameter().getOpenStyle().getShowType();
	}

	/**
	 * When docked, closing first restores the normal layout through doFullScreenEvent(true) and
	 * returns the "isWrite" flag to the parent. It then hides the parent's panel, records that the
	 * panel is not shown, and pushes these parent changes with sendFormAction. When floating, the
	 * window closes for real only if "isClose" is set. Otherwise a btnfloat click is simulated so
	 * the panel docks back, and the close is cancelled.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (!isFloat()) {
			this.doFullScreenEvent(true);
			this.getView().returnDataToParent(
					Boolean.parseBoolean(this.getPageCache().get("isWrite")));
			IFormView parentView = this.getView().getParentView();
			parentView.setVisible(false, new String[] { "versionconstrastpanel" });
			parentView.getPageCache().put("versionconstastShow", String.valueOf(false));
			this.getView().sendFormAction(parentView);
		} else {
			if (Boolean.parseBoolean(this.getPageCache().get("isClose"))) {
				getView().returnDataToParent(false);
			} else {
				click(new EventObject(this.getControl("btnfloat")));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * Dynamic label keys are decoded before the fixed keys. A row label runs rowClick, a data
	 * label opens the detail form, and only other keys reach the switch.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		Long rowId = new VersionConstrastHelper().getRowId(key);
		if (IDUtils.isNotNull(rowId)) {
			new VersionConstrastHelper().rowClick(this, rowId, getVersionConstastDto(), this.getParam());
			return;
		}
		Long dataId = new VersionConstrastHelper().getDataId(key);
		if (IDUtils.isNotNull(dataId)) {
			this.showDetail(dataId);
			return;
		}

		switch (key) {
		case "btnclose":
			this.doCloseEvent();
			break;
		// btnmax and btnmin both pass the current full-screen flag, so one call toggles the state.
		// With the flag false, the parent panels are hidden and the width becomes 100%. With the
		// flag true, the parent panels are shown again at 700px.
		case "btnmax": {
			boolean showFullScreen = Boolean.parseBoolean(this.getPageCache().get("showFullScreen"));
			this.doFullScreenEvent(showFullScreen);
			break;
		}
		case "btnmin": {
			boolean showFullScreen = Boolean.parseBoolean(this.getPageCache().get("showFullScreen"));
			this.doFullScreenEvent(showFullScreen);
			break;
		}
		// Asks the parent list form to rebuild the panel in the other mode (floating or docked).
		// It passes the current custom params, the target mode !isFloat() and the packed cache map
		// so the new view can restore state.
		case "btnfloat": {
			String formId = this.getView().getParentView().getFormShowParameter().getFormId();
			CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId,
					"switchFloatingVersion", new Object[] { evt, this.getView().getFormShowParameter().getCustomParams(),
							!isFloat(), this.getPageCacheMap() });
			this.sendMsg(this.getView(), cmd);
			break;
		}
		case "btnstart":
			this.doVersionConstrast();
			break;
		// Any pending GPT request is removed first. The refresh itself is requested from the
		// parent form rather than run here.
		case "btn_refresh": {
			VersionConstractGptHelper.removeRequest(this);
			String formId = this.getView().getParentView().getFormShowParameter().getFormId();
			CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId,
					"refreshVersionConstrast",
					new Object[] { evt, this.getView().getFormShowParameter().getCustomParams(), !isFloat(),
							this.getPageCacheMap() });
			this.sendMsg(this.getView(), cmd);
			break;
		}
		case "btn_prev":
			this.setPage(true);
			break;
		case "btn_nextpage":
			this.setPage(false);
			break;
		case "btn_tableset":
			this.listFieldsControl();
			break;
		case "btn_sorttype":
			this.switchSortType();
			break;
		// In the export view the target-report link does nothing. Otherwise it opens the report at
		// the comparison's target version and data type.
		case "href_float":
			if (!VersionConstrastExportHelper.isExport(this.getView())) {
				new VersionConstrastHelper().openReport(this, this.getParam(),
						this.getConstrastVersion().getTargetVersion().getId(),
						this.getConstrastVersion().getTargetDataType().getId());
			}
			break;
		// Clears the cell-click filter only while a comparison cell selection is active.
		case "btn_filter":
			if (new VersionConstrastHelper().isVersionConstrastSelected(this)) {
				new VersionConstrastHelper().clearCellClick(this, this.getModel(), this.getVersionConstastDto(),
						this.getConstrastVersion(), this.getParam());
			}
			break;
		case "btnstartgptstream":
			VersionConstractGptHelper.openGpt(this, false);
			break;
		case "btnstartgpt":
			VersionConstractGptHelper.openGpt(this, true);
			break;
		case "vectoraphide":
			new VersionConstrastHelper().setShowGptStats(this, false);
			VersionConstractGptHelper.setVisableGpt(this, false);
			break;
		case "vectorapshowgpt":
			new VersionConstrastHelper().setShowGptStats(this, true);
			VersionConstractGptHelper.setVisableGpt(this, false);
			break;
		case "gptagain":
			VersionConstractGptHelper.gptagain(this);
			break;
		case "btn_export":
			this.export();
			break;
		default:
			break;
		}

	}

	/**
	 * Polls for GPT output: each "gptCallBack" loads the latest result, then schedules the same
	 * callback again until the cached pojo reports the GPT run as ended. A missing pojo stops the
	 * polling.
	 */
	public void clientCallBack(ClientCallBackEvent e) {
		if ("gptCallBack".equals(e.getName())) {
			log.info("versionconstrast-gpt-clientCallBack");
			VersionConstractGptHelper.loadGptResult(this);
			VersionConstrastPojo pojo = getConstrastVersion();
			if (pojo != null && !pojo.isGptEnd()) {
				this.getView().addClientCallBack("gptCallBack", 1000);
			}
		}
	}

	/**
	 * Builds the detail-drill parameter from three records: the comparison row (dataId), its
	 * parent comparison and the report process. For every dimension except Version and DataType it
	 * resolves the row's member. Leaf members go into the detail map, and non-leaf members are
	 * expanded to their leaf numbers and then reduced to those the user may read. The modal detail
	 * form opens with this parameter serialized to JSON; any failure is logged and reported on
	 * this view.
	 */
	private void showDetail(Long dataId) {
		if (IDUtils.isNull(dataId)) {
			return;
		}
		VersionConstrastPojo pojo = this.getConstrastVersion();
		if (pojo == null) {
			return;
		}

		try {
			VersionConstrastDetailParam param = new VersionConstrastDetailParam();
			DynamicObject vcreport = BusinessDataServiceHelper.loadSingleFromCache(dataId, "bgm_versioncontrastreport",
					new VersionConstrastHelper().getReportFields());
			if (vcreport == null) {
				log.info("getParam-vcreport-null");
				return;
			}
			// Maps user-defined dimension id to the selected member id, read from the report row's
			// multi-select "userdefined" field. If one dimension appears in several rows, the last
			// row wins.
			Map<Long, Long> vcuserdefinedMap = new HashMap<>(16);

			{
				QFilter filter = new QFilter("id", "=", dataId);
				DynamicObjectCollection dobjs = QueryServiceHelper.query("bgm_versioncontrastreport",
						"id,userdefined.fbasedata_id,userdefined.fbasedataid,userdefined.fbasedataid.dimension.id",
						filter.toArray());
				if (dobjs != null) {
					for (DynamicObject obj : dobjs) {
						vcuserdefinedMap.put(obj.getLong("userdefined.fbasedataid.dimension.id"),
								obj.getLong("userdefined.fbasedataid"));
					}
				}
			}

			DynamicObject vcmain = BusinessDataServiceHelper.loadSingleFromCache(
					vcreport.getLong("verconstrast.id"), "bgm_versioncontrast",
					"id,report.id,report.template.id,curversion.number,curdatatype.number,targetversion.number,targetdatatype.number");
			if (vcmain == null) {
				log.info("getParam-vcmain-null");
				return;
			}
			DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(vcmain.getLong("report.id"),
					"eb_reportprocess", "id,template.dataset.id,model.id");
			if (report == null) {
				log.info("getParam-report-null");
				return;
			}

			param.setModelId(report.getLong("model.id"));
			param.setDatasetid(report.getLong("template.dataset.id"));
			param.setCurVersion(vcmain.getString("curversion.number"));
			param.setCurDataType(vcmain.getString("curdatatype.number"));
			param.setTargetVersion(vcmain.getString("targetversion.number"));
			param.setTargetDataType(vcmain.getString("targetdatatype.number"));
			// The view-group map comes from the current result dto; it also steers the member
			// lookups and the permission checks below.
			param.setViewGroupViewsMap(getVersionConstastDto().getViewGroupViewsMap());

			VersionConstrastData data = new VersionConstrastData();
			data.build(vcreport);
			DynamicObject metric = BusinessDataServiceHelper.loadSingleFromCache(vcreport.getLong("metric.id"),
					SysDimensionEnum.Metric.getMemberTreemodel(), "id,datatype");
			// Stores the metric's data type, resolved from its "datatype" index, alongside the row
			// data.
			data.setMetricDataType(MetricDataTypeEnum.getByIndex(metric.getString("datatype")));
			param.setData(data);

			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());

			param.setBussModelId(modelCache.getBusModelByDataSet(param.getDatasetid()));

			Set<String> skips = new HashSet<>();
			List<Dimension> dimensions = modelCache.getDimensionList(param.getDatasetid());
			Map<String, String> noDetailNames  = new HashMap<>(10);
			// Version and DataType are skipped because the parameter already carries them as
			// current and target numbers.
			for (Dimension dim : dimensions) {
				if (SysDimensionEnum.Version.getNumber().equals(dim.getNumber())
						|| SysDimensionEnum.DataType.getNumber().equals(dim.getNumber())) {
					continue;
				}
				Long memberId = null;
				// User-defined dimensions read their member from the map built above. Others read
				// the field named after the lower-cased dimension number, so dimension number
				// "ABC" reads "abc.id". A null id skips the dimension with a log line.
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dim)) {
					memberId = vcuserdefinedMap.get(dim.getId());
				} else {
					memberId = vcreport.getLong(dim.getNumber().toLowerCase() + ".id");
				}
				if (IDUtils.isNull(memberId)) {
					log.info("getParam-memberId-null:" + dim.getNumber());
					continue;
				}

				Member member = new VersionConstrastHelper().getMember(dim.getNumber(), memberId,
						param.getViewGroupViewsMap(), modelCache);
				if (member != null) {
					if (member.isLeaf()) {
						param.getDetailMemberMap().put(dim.getNumber(), member.getNumber());
					} else {
						/**
						 * 这里是为了判断权限，展开层级要从有权限的明细下级开始
						 */
						noDetailNames.put(dim.getNumber(), member.getName());
						Set<String> detail = new HashSet<>(16);
						param.getNoDetailMemberMap().put(dim.getNumber(), detail);
						// The skip set is shared across dimensions and cleared each time, so the
						// log lists only the current dimension's skipped members.
						skips.clear();
						buildDetailMember(member, detail, modelCache, dim, 0L, skips, param.getViewGroupViewsMap());
						if (!skips.isEmpty()) {
							log.info("getParam-skips-dimNumber = " + dim.getNumber() + " numbers = "
									+ JSONUtils.toString(skips.toString()));
						}
					}

				}

			}

			// 去除无权限明细
			for (Map.Entry<String, Set<String>> entry : param.getNoDetailMemberMap().entrySet()) {
				// When the dimension has views in the view group, hasPermIds is the union of
				// readable member ids over all those views; null results are ignored. With no
				// views, view 0 is used.
				Set<Long> hasPermIds = null;
				List<Long> viewIds = param.getViewGroupViewsMap() == null ? null
						: param.getViewGroupViewsMap().get(entry.getKey());
				if (viewIds != null && !viewIds.isEmpty()) {
					for (Long viewId : viewIds) {
						Set<Long> memberPermIds = DimMembPermHelper.getPermMembIds(entry.getKey(),
								param.getModelId(), param.getBussModelId(), viewId, DimMembPermType.READ, true);
						if (memberPermIds != null) {
							if (hasPermIds == null) {
								hasPermIds = new HashSet<>(memberPermIds);
							} else {
								hasPermIds.addAll(memberPermIds);
							}
						}
					}
				} else {
					hasPermIds = DimMembPermHelper.getPermMembIds(entry.getKey(), param.getModelId(),
							param.getBussModelId(), 0L, DimMembPermType.READ, true);
				}
				// If no permission set was obtained, hasPermIds stays null and the expanded
				// numbers are kept unfiltered. Numbers whose member cannot be resolved are
				// dropped.
				if (hasPermIds != null) {
					for (Iterator<String> it = entry.getValue().iterator(); it.hasNext();) {
						String number = it.next();
						Member m = new VersionConstrastHelper().getMember(entry.getKey(), number,
								param.getViewGroupViewsMap(), modelCache);
						if (m == null) {
							log.info("member-null:" + number);
							it.remove();
							continue;
						}
						if (!hasPermIds.contains(m.getId())) {
							it.remove();
						}
					}
					// If every leaf under the selected member is unreadable, a tip names the
					// dimension and member, and the detail form is not opened at all.
					if (entry.getValue().isEmpty()) {
						this.getView().showTipNotification(ResManager.loadResFormat(
								"%1维度的%2成员没有下级明细成员的读取权限。", "VersionConstrastPlugin_13", "epm-eb-formplugin",
								modelCache.getDimension(entry.getKey()).getName(), noDetailNames.get(entry.getKey())));
						return;
					}

				}
			}

			// The detail form inherits all of this view's custom params, plus the model id, the
			// row id and the serialized drill parameter.
			FormShowParameter parameter = new FormShowParameter();
			parameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
			parameter.setCustomParam("modelId", getModelId());
			parameter.setCustomParam("dataid", dataId);
			parameter.setCustomParam("viewdetailparam", JSONUtils.toString(param));
			parameter.setFormId("bgm_versioncontrastdetail");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(parameter);
		} catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealExceptionNoShowForm(this.getView(), "showDetail", e);
		}
	}

	/**
	 * Depth-first walk over direct children that collects the numbers of leaf members. A child
	 * whose aggregation type is SKIP is recorded in skips, and its subtree is not visited. For
	 * example, A has children B (leaf), C (skip) and D, and D has leaf E; then detail becomes {B,
	 * E} and skips becomes {C}. viewId is passed down unchanged. A null member, cache or dimension
	 * adds nothing.
	 */
	private void buildDetailMember(Member member, Set<String> detail, IModelCacheHelper modelCache, Dimension dim,
			Long viewId, Set<String> skips, Map<String, List<Long>> viewGroupViewsMap) {
		if (member == null || modelCache == null || dim == null) {
			return;
		}
		if (member.isLeaf()) {
			detail.add(member.getNumber());
		} else {
			List<Member> childs = new VersionConstrastHelper().getMember(dim.getNumber(), member.getNumber(),
					RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), viewGroupViewsMap, modelCache);
			if (childs != null) {
				for (Member c : childs) {
					// 跳过成员的情况，不用加进来了
					if (AggOprtEnum.SKIP.getSign().equals(c.getAggType())) {
						skips.add(c.getNumber());
					} else {
						buildDetailMember(c, detail, modelCache, dim, viewId, skips, viewGroupViewsMap);
					}
				}
			}
		}

	}

	/**
	 * Needs both a cached pojo and a dto, otherwise it does nothing. Without a GPT result the
	 * report is exported directly. With one, a modal export form opens carrying the packed cache
	 * map, export flag "1", the process id and the current entity view id.
	 */
	private void export() {
		VersionConstrastPojo pojo = this.getConstrastVersion();
		VersionConstrastCheckDto dto = this.getVersionConstastDto();
		if (pojo == null || dto == null) {
			return;
		}
		if (StringUtils.isEmpty(pojo.getGptResult())) {
			new VersionConstrastExportHelper("0", false, false, dto.getCurrentEntityViewId()).export(this,
					pojo.getReportId());
		} else {
			try {
				FormShowParameter parameter = new FormShowParameter();
				parameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
				parameter.getCustomParams().put("versionConstrastCacheMap",
						getPageCacheMap());
				parameter.setCustomParam("exportflag", "1");
				parameter.setCustomParam("processId",
						new VersionConstrastHelper().getProcessId(this.getView()));
				parameter.setCustomParam("currententityviewid",
						dto.getCurrentEntityViewId());

				parameter.setFormId("bgm_versionconstrast_exp");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(parameter);
			} catch (Throwable e) {
				log.error(e);
				CommonServiceHelper.dealExceptionNoShowForm(getView(), "export", new RuntimeException(e));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (afterDoOperationEventArgs == null) {
			return;
		}
		if ("switchprocess".equals(afterDoOperationEventArgs.getOperateKey())) {
			// The packed cache map goes into the show parameter first, because
			// loadVersionConstrast reads it back through getCacheMapFromParameter.
			Map<String, String> pageCacheMap = this.getPageCacheMap();
			this.getView().getFormShowParameter().setCustomParam("versionConstrastCacheMap",
					pageCacheMap);
			if (afterDoOperationEventArgs.getSource() instanceof AbstractOperate) {
				AbstractOperate operation = (AbstractOperate) afterDoOperationEventArgs.getSource();
				// The operation carries the new custom params as JSON. If its "processId" can be
				// parsed, the snapshot is stored under that process's key so loading the switched
				// process finds it. A parse failure leaves 0, and the snapshot is stored under the
				// current key instead.
				String sp = operation.getOption().getVariableValue("showparameter.setcustomparam", null);
				if (StringUtils.isNotEmpty(sp)) {
					Long processId = 0L;
					try {
						@SuppressWarnings("unchecked")
						Map<String, String> map = (Map<String, String>) JSONUtils.parse(sp, Map.class);
						processId = IDUtils.toLong(map.get("processId"));
					} catch (Throwable e) {

					}
					if (IDUtils.isNotNull(processId)) {
						this.getPageCache().put(new VersionConstrastHelper()
								.getCacheKey("showparameter.setcustomparam", processId), sp);
					} else {
						this.getPageCache().put(
								new VersionConstrastHelper().getCacheKey(this, "showparameter.setcustomparam"),
								sp);
					}
				}
			}
			loadVersionConstrast(true);
		} else if ("refreshversionconstrast".equals(afterDoOperationEventArgs.getOperateKey())) {
			// A refresh stores the operation's snapshot under the current key and then reruns the
			// comparison, rather than only re-rendering.
			Map<String, String> pageCacheMap = this.getPageCacheMap();
			this.getView().getFormShowParameter().setCustomParam("versionConstrastCacheMap",
					pageCacheMap);
			if (afterDoOperationEventArgs.getSource() instanceof AbstractOperate) {
				AbstractOperate operation = (AbstractOperate) afterDoOperationEventArgs.getSource();
				String sp = operation.getOption().getVariableValue("showparameter.setcustomparam", null);
				if (StringUtils.isNotEmpty(sp)) {
					this.getPageCache().put(
							new VersionConstrastHelper().getCacheKey(this, "showparameter.setcustomparam"),
							sp);
				}
			}
			this.doVersionConstrast();
		} else if ("gptCallBack".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
			// Each "gptCallBack" operation carries one streamed chunk as a JSON map, which is
			// appended to the displayed GPT result.
			if (afterDoOperationEventArgs.getSource() instanceof AbstractOperate) {
				AbstractOperate operation = (AbstractOperate) afterDoOperationEventArgs.getSource();
				String sp = operation.getOption().getVariableValue("gptCallBack", null);
				if (StringUtils.isNotEmpty(sp)) {
					@SuppressWarnings("unchecked")
					Map<String, String> gptResult = (Map<String, String>) JSONUtils.parse(sp, Map.class);
					VersionConstractGptHelper.appendGptResultStream(this, gptResult);
				}
			}
		}
	}

	/**
	 * Toggles the row-sort flag and saves it on the comparison record as "0" for row sort and "1"
	 * otherwise, the same code doVersionConstrast writes. The result is then re-rendered.
	 */
	private void switchSortType() {
		new VersionConstrastHelper().setRowSort(this, !new VersionConstrastHelper().isRowSort(this));
		VersionConstrastPojo pojo = this.getConstrastVersion();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pojo.getId(), "bgm_versioncontrast", "id,sorttype");
		if (obj != null) {
			obj.set("sorttype", new VersionConstrastHelper().isRowSort(this) ? "0" : "1");
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}
		this.refillvalue();
	}

	/**
	 * Moves one page within bounds. Previous does nothing on page 1, and next does nothing on the
	 * last page; for example, page 3 of 5 goes to 2 or 4.
	 */
	private void setPage(boolean isprev) {
		int curPage = new VersionConstrastHelper().getCurPageInfo(this, this.getModel());
		if (isprev && curPage == 1) {
			return;
		}

		if (!isprev && curPage == new VersionConstrastHelper().getPageCount(this)) {
			return;
		}

		if (isprev) {
			curPage--;
		} else {
			curPage++;
		}
		new VersionConstrastHelper().setCurPageInfo(this, this.getModel(), curPage);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e == null || e.getProperty() == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
			return;
		}

		// Values are compared as non-null strings, so a change that leaves the same text is
		// ignored before any handling.
		String newValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getNewValue());
		String oldValue = StringUtils.toNoEmptyString(e.getChangeSet()[0].getOldValue());

		if (newValue.equals(oldValue)) {
			return;
		}
		if ("textpage".equals(e.getProperty().getName())) {
			// A cleared page box gets its old value back. Text that is not a number converts to -1
			// and is clamped to page 1. Above the page count it is clamped to the maximum; for
			// example, 9 with 5 pages writes 5. Clamped values are written back to "textpage"
			// rather than rendered here.
			if (StringUtils.isEmpty(newValue)) {// 空值重置原来的值
				this.getModel().setValue("textpage", e.getChangeSet()[0].getOldValue());
			} else {
				if (oldValue.equals(newValue)) {
					return;
				}
				int value = Convert.toInt(newValue, -1);
				int max = Math.max(new VersionConstrastHelper().getPageCount(this), 1); // an empty comparison still has its page 1
				if (value < 1) {
					value = 1;
					this.getModel().setValue("textpage", 1);
				} else if (value > max) {
					value = max;
					this.getModel().setValue("textpage", max);
				} else {
					this.refillvalue();
				}

			}
		} else if ("pagesize".equals(e.getProperty().getName())) {
			// A new page size recalculates the page info, then returns to page 1. When already on
			// page 1 the values are refilled directly, because writing 1 again would not register
			// as a change.
			VersionConstrastCheckDto dto = getVersionConstastDto();
			new VersionConstrastHelper().setPageInfo(this, this.getModel(), this.getConstrastVersion(),
					dto == null || dto.isEmpty());
			int oldpage = new VersionConstrastHelper().getCurPageInfo(this, this.getModel());
			if (oldpage != 1) {
				this.getModel().setValue("textpage", 1);
			} else {
				this.refillvalue();
			}
		} else if ("targetversionlist".equals(e.getProperty().getName())
				|| "targetdatatypelist".equals(e.getProperty().getName())) {

			// The combo value is a member number. The matching member of this model is loaded and
			// written to the target field only when it differs from the current one.
			QFilter filter = new QFilter("model", "=", getModelId());
			filter.and("number", "=", newValue);
			if ("targetversionlist".equals(e.getProperty().getName())) {
				DynamicObject v = (DynamicObject) getModel().getValue("targetversion");
				if (v == null || !newValue.equals(v.getString("number"))) {
					getModel().setValue("targetversion",
							BusinessDataServiceHelper
									.loadSingleFromCache(SysDimensionEnum.Version.getMemberTreemodel(),
											"id,number,name", filter.toArray()));
				}
			} else if ("targetdatatypelist".equals(e.getProperty().getName())) {
				DynamicObject v = (DynamicObject) getModel().getValue("targetdatatype");
				if (v == null || !newValue.equals(v.getString("number"))) {
					getModel().setValue("targetdatatype",
							BusinessDataServiceHelper
									.loadSingleFromCache(SysDimensionEnum.DataType.getMemberTreemodel(),
											"id,number,name", filter.toArray()));
				}
			}
			// The comparison reruns only when isFillValue returns false.
			if (!new VersionConstrastHelper().isFillValue(this)) {
				this.doVersionConstrast();
			}
		}

	}

	/**
	 * Re-renders the cached comparison. If the pojo, the dto or the parameter is missing, nothing
	 * is rendered.
	 */
	private void refillvalue() {
		VersionConstrastPojo versionconstrastobj = this.getConstrastVersion();
		VersionConstrastCheckDto dto = getVersionConstastDto();
		VersionConstrastParam param = this.getParam();
		if (versionconstrastobj == null || dto == null || param == null) {
			return;
		}
		new VersionConstrastHelper().fillValue(this, this.getModel(),
				ModelCacheContext.getOrCreate(param.getModelId()), versionconstrastobj, dto, param);
	}

	/**
	 * A tip is shown for each missing target, so both can appear together; the comparison runs
	 * only when both are chosen. Loading is shown for the whole run and hidden in finally, so
	 * early returns also clear it.
	 */
	private void doVersionConstrast() {
		DynamicObject curversion = (DynamicObject) getModel().getValue("curversion");
		DynamicObject curdatatype = (DynamicObject) getModel().getValue("curdatatype");
		DynamicObject targetversion = (DynamicObject) getModel().getValue("targetversion");
		DynamicObject targetdatatype = (DynamicObject) getModel().getValue("targetdatatype");
		if (targetversion == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择对比版本。", "VersionConstrastPlugin_1", "epm-eb-formplugin", new Object[0]));
		}
		if (targetdatatype == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择对比数据类型。", "VersionConstrastPlugin_2", "epm-eb-formplugin", new Object[0]));
		}

		if (targetversion != null && targetdatatype != null) {

			// 对比前处理基础信息
			try {
				this.getView().showLoading(new LocaleString());
				VersionConstrastParam param = this.getParam();
				if (param == null) {
					return;
				}
				// Builds the comparison record from the process, the unit and the four chosen
				// values before the result query runs.
				DynamicObject obj = new VersionConstrastHelper().beforeVersionConstrastObject(
						new VersionConstrastHelper().getProcessId(this.getView()), param.getUnit(), curversion,
						curdatatype, targetversion, targetdatatype);

				if (!new VersionConstrastHelper().isRowSort(this)) {
					obj.set("sorttype", "1");
				}

				if (obj == null) {
					return;
				}

				VersionConstrastPojo pojo = VersionConstrastPojo.of(obj);
				VersionConstrastCheckDto dto = new VersionConstrastHelper().doQueryVersionConstrast(this, obj, pojo,
						param);
				// After the query, the list panel is shown and the page info is reset to page 1
				// before the new pojo and dto are cached.
				this.setMainPanel(true);
				new VersionConstrastHelper().setPageInfo(this, this.getModel(), pojo, dto == null || dto.isEmpty());
				new VersionConstrastHelper().setCurPageInfo(this, this.getModel(), 1);

				// cacheVersionConstrastDto clears the in-memory dto, so setExportEnable and later
				// readers reload it through getCurrentDto instead of keeping the previous result.
				cacheVersionConstrast(pojo);
				cacheVersionConstrastDto(dto);
				new VersionConstrastHelper().setVersionConstrastSelected(this, false);
				VersionConstractGptHelper.setVisableGpt(this, false);
				this.setExportEnable();
				new VersionConstrastHelper().fillValue(this, this.getModel(),
						ModelCacheContext.getOrCreate(param.getModelId()), pojo, dto, param);

				// 设置颜色
				String formId = this.getView().getParentView().getFormShowParameter().getFormId();
				// Asks the parent list form to mark compared cells with colour, using the new dto.
				CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId,
						"remarkVersionConstrastColor", new Object[] { dto });
				this.sendMsg(this.getView(), cmd);

			} catch (Throwable e) {
				log.error(e);
				CommonServiceHelper.dealExceptionNoShowForm(getView(), "doVersionConstrast", e);
			} finally {
				this.getView().hideLoading();
			}
		}
	}

	/**
	 * Export is disabled when there is no dto, or when the dto has no float row and its root has
	 * no child nodes.
	 */
	private void setExportEnable() {
		VersionConstrastCheckDto dto = getVersionConstastDto();
		if (dto == null || (dto.getFloatRow() == null && dto.getRoot().getChildNode().isEmpty())) {
			this.getView().setEnable(false, "btn_export");
		} else {
			this.getView().setEnable(true, "btn_export");
		}

	}

	/**
	 * A string parameter is treated as compressed and uncompressed first; any other value is
	 * serialized to JSON. An empty result gives null, which makes refillvalue and
	 * doVersionConstrast do nothing.
	 */
	public VersionConstrastParam getParam() {
		Object p = this.getCustomParam("versionconstrastparam");
		String jsonString = null;
		if (p instanceof String) {
			jsonString = CommonShowDetail.unCompressDetail((String) p);
		} else {
			jsonString = JSONUtils.toString(p);
		}
		if (StringUtils.isEmpty(jsonString)) {
			return null;
		}
		VersionConstrastParam param = (VersionConstrastParam) JSONUtils.parse(jsonString, VersionConstrastParam.class);
		return param;
	}

	/**
	 * The cached show-parameter snapshot takes priority. When it exists but lacks the key, null is
	 * returned without falling back to the live show parameter.
	 */
	public Object getCustomParam(String key) {
		String showParam = this.getPageCache().get(new VersionConstrastHelper().getCacheKey(this, "showparameter.setcustomparam"));
		if (StringUtils.isNotEmpty(showParam)) {
			@SuppressWarnings("unchecked")
			Map<String, String> cusParam = (Map<String, String>) JSONUtils.parse(showParam, Map.class);
			return cusParam.get(key);
		}
		return this.getView().getFormShowParameter().getCustomParam(key);
	}

	private static Set<String> getProcessCacheKeys() {
		Set<String> keys = new HashSet<>();
		keys.add("constrastVersionObj");
		keys.add("constrastVersionDto");
		return keys;
	}

	/**
	 * Lazy in-memory copy of the cached comparison pojo, filled on the first read that finds a
	 * cached value.
	 */
	private VersionConstrastPojo constrastVersion = null;

	/**
	 * While nothing is cached, the field stays null and each call reads the cache again.
	 */
	public VersionConstrastPojo getConstrastVersion() {
		if (constrastVersion == null) {
			String jsonStr = this.getPageCache().get(new VersionConstrastHelper().getCacheKey(this, "constrastVersionObj"));
			if (!StringUtils.isEmpty(jsonStr)) {
				constrastVersion = (VersionConstrastPojo) JSONUtils.parse(jsonStr, VersionConstrastPojo.class);
			}
		}

		return constrastVersion;
	}
	
	/**
	 * Reads the pojo for the given process without touching the in-memory copy.
	 */
	public VersionConstrastPojo getConstrastVersion(Object processId) {
		VersionConstrastPojo pojo = null;
		String jsonStr = this.getPageCache().get(new VersionConstrastHelper().getCacheKey("constrastVersionObj",processId));
		if (!StringUtils.isEmpty(jsonStr)) {
			pojo = (VersionConstrastPojo) JSONUtils.parse(jsonStr, VersionConstrastPojo.class);
		}
		return pojo;
	}

	public void cacheVersionConstrast(VersionConstrastPojo constrastVersion) {
		this.constrastVersion = constrastVersion;
		this.getPageCache().put(new VersionConstrastHelper().getCacheKey(this, "constrastVersionObj"),
				JSONUtils.toString(constrastVersion));
	}
	
	/**
	 * Writes under another process's key and clears the in-memory copy, so the next
	 * getConstrastVersion() reads the cache again.
	 */
	public void cacheVersionConstrast(VersionConstrastPojo constrastVersion,Object processId) {
		this.constrastVersion = null;
		this.getPageCache().put(new VersionConstrastHelper().getCacheKey("constrastVersionObj",processId),
				JSONUtils.toString(constrastVersion));
	}

	private VersionConstrastCheckDto versionConstastDto = null;

	public VersionConstrastCheckDto getVersionConstastDto() {
		if (versionConstastDto == null) {
			versionConstastDto = new VersionConstrastHelper().getCurrentDto(this.getView());
		}
		return versionConstastDto;
	}

	/**
	 * The dto is stored compressed. The field is cleared, not set, so getVersionConstastDto
	 * fetches it again through getCurrentDto.
	 */
	public void cacheVersionConstrastDto(VersionConstrastCheckDto versionConstastDto) {
		this.versionConstastDto = null;
		this.getPageCache().put(new VersionConstrastHelper().getCacheKey(this, "constrastVersionDto"),
				CommonShowDetail.compressDetail(versionConstastDto));
	}

	/**
	 * Collects the state a rebuilt view needs: every key isCacheKey accepts, the "model" entry,
	 * page size, current page, sort flag, target ids, and the comparison parameter as JSON.
	 */
	private Map<String, String> getPageCacheMap() {
		Map<String, String> cacheMap = new HashMap<>(10);
		for (Map.Entry<String, String> entry : this.getPageCache().getAll().entrySet()) {
			if (new VersionConstrastHelper().isCacheKey(entry.getKey())) {
				cacheMap.put(entry.getKey(), entry.getValue());
			}
		}
		cacheMap.put("model", this.getPageCache().get("model"));
		this.cachePageInfo(cacheMap);
		cacheMap.put(new VersionConstrastHelper().getCacheKey(this, "versionconstrastparam"),
				JSONUtils.toString(this.getView().getFormShowParameter().getCustomParam("versionconstrastparam")));

		return cacheMap;
	}

	/**
	 * Applies only the entries present in the map, so missing page settings keep their current
	 * values.
	 */
	private void loadPageInfo(Map<String, String> cacheMap) {
		if (cacheMap == null) {
			return;
		}
		String key = new VersionConstrastHelper().getCacheKey(this, "onepagesize");
		if (cacheMap.containsKey(key)) {
			new VersionConstrastHelper().setOnePageSize(this, this.getModel(), Integer.parseInt(cacheMap.get(key)));
		}

		key = new VersionConstrastHelper().getCacheKey(this, "curpage");
		if (cacheMap.containsKey(key)) {
			new VersionConstrastHelper().setCurPageInfo(this, this.getModel(), Integer.parseInt(cacheMap.get(key)));
		}

		key = new VersionConstrastHelper().getCacheKey(this, "sorttype");
		if (cacheMap.containsKey(key)) {
			new VersionConstrastHelper().setRowSort(this, Boolean.parseBoolean(cacheMap.get(key)));
		}

	}

	/**
	 * Target ids are written only when a target is selected, so an empty field leaves no entry and
	 * restores as cleared.
	 */
	private void cachePageInfo(Map<String, String> cacheMap) {
		cacheMap.put(new VersionConstrastHelper().getCacheKey(this, "onepagesize"),
				String.valueOf(new VersionConstrastHelper().getOnePageSize(this, this.getModel())));
		cacheMap.put(new VersionConstrastHelper().getCacheKey(this, "curpage"),
				String.valueOf(new VersionConstrastHelper().getCurPageInfo(this, this.getModel())));
		cacheMap.put(new VersionConstrastHelper().getCacheKey(this, "sorttype"),
				String.valueOf(new VersionConstrastHelper().isRowSort(this)));
		if (this.getModel().getValue("targetversion") != null) {
			cacheMap.put(new VersionConstrastHelper().getCacheKey(this, "targetversion"),
					((DynamicObject) this.getModel().getValue("targetversion"))
							.getString("id"));
		}
		if (this.getModel().getValue("targetdatatype") != null) {
			cacheMap.put(new VersionConstrastHelper().getCacheKey(this, "targetdatatype"),
					((DynamicObject) this.getModel().getValue("targetdatatype"))
							.getString("id"));
		}

	}

	/**
	 * Returns null when no cache map was passed, which loadVersionConstrast treats as nothing to
	 * restore.
	 */
	private Map<String, String> getCacheMapFromParameter() {
		@SuppressWarnings("unchecked")
		Map<String, String> cacheMap = (Map<String, String>) this.getView().getFormShowParameter()
				.getCustomParam("versionConstrastCacheMap");
		return cacheMap;
	}

	/**
	 * Adds the two combo properties to a clone of the entity type, so the original type is left
	 * unchanged.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {

		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			log.error(exp);
			CommonServiceHelper.dealExceptionNoShowForm(getView(), "getEntityType", exp);
		}
		registDynamicProps(newMainType);
		e.setNewEntityType(newMainType);
	}

	/**
	 * 注册动态需要属性
	 *
	 * @param newMainType
	 */
	private void registDynamicProps(MainEntityType newMainType) {

		// Both combo properties are marked dbIgnore so they are not stored. Each is added and
		// registered as a simple property so the model can hold their values and propertyChanged
		// fires for them.
		ComboProp bdpackPrp = new ComboProp();
		bdpackPrp.setDbIgnore(true);
		bdpackPrp.setName("targetversionlist");
		bdpackPrp.setDisplayName(new LocaleString("targetversionlist"));
		bdpackPrp.setAlias("");
		newMainType.addProperty(bdpackPrp);
		newMainType.registerSimpleProperty(bdpackPrp);

		bdpackPrp = new ComboProp();
		bdpackPrp.setDbIgnore(true);
		bdpackPrp.setName("targetdatatypelist");
		bdpackPrp.setDisplayName(new LocaleString("targetversionlist"));
		bdpackPrp.setAlias("");
		newMainType.addProperty(bdpackPrp);
		newMainType.registerSimpleProperty(bdpackPrp);

	}

	/**
	 * Supplies controls for keys the form does not declare statically. Row and data labels
	 * register this plugin as their click listener, which is how those keys reach click().
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		if ("targetversionlist".equals(e.getKey()) || "targetdatatypelist".equals(e.getKey())) {
			ComboEdit edit = new ComboEdit();
			edit.setKey(e.getKey());
			edit.setView(this.getView());
			edit.setCaption(new LocaleString(e.getKey()));
			e.setControl(edit);
		} else if ("btn_tableset".equals(e.getKey()) || "btn_sorttype".equals(e.getKey())
				|| "btn_filter".equals(e.getKey())) {
			Vector vector = new Vector();
			vector.setKey(e.getKey());
			vector.setView(this.getView());
			e.setControl(vector);
		} else if ("href_float".equals(e.getKey())) {
			Label label = new Label();
			label.setKey(e.getKey());
			label.setView(this.getView());
			e.setControl(label);
		} else if (IDUtils.isNotNull(new VersionConstrastHelper().getRowId(e.getKey()))) {
			Label label = new Label();
			label.setKey(e.getKey());
			label.setView(this.getView());
			label.addClickListener(this);
			e.setControl(label);
		} else if (IDUtils.isNotNull(new VersionConstrastHelper().getDataId(e.getKey()))) {
			Label label = new Label();
			label.setKey(e.getKey());
			label.setView(this.getView());
			label.addClickListener(this);
			e.setControl(label);
		}
	}

	/**
	 * Opens the column configuration dialog for comparison rows with the current and factory
	 * column sets. Its close callback id "listFieldsControl" is handled in closedCallBack.
	 */
	@SdkInternal
	public void listFieldsControl() {

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bgm_listfieldconfig");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "listFieldsControl");
		parameter.setCloseCallBack(closeCallBack);
		// 参数设查询实体entity
		parameter.setCustomParam("entityId", "bgm_versioncontrastreport");
		List<Map<String, Object>> listColumns = new VersionConstrastHelper().getUserSetting(this);
		parameter.setCustomParam("listColumns", listColumns);
		parameter.setCustomParam("factorySetColumns", new VersionConstrastHelper().createFactorySetColumnMap());
		parameter.setCustomParam("isLookup", new VersionConstrastHelper().isLookup());
		parameter.setCustomParam("ListFieldsControlKey", "bgm_versionconstrast_list");
		parameter.setCustomParam("UserSummaryFieldsKey", "");
		parameter.setCustomParam("isList", new VersionConstrastHelper().isList());
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getActionId().equalsIgnoreCase("listFieldsControl")) {
			this.resetUserSetting();
			this.refillvalue();
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		String eventArgs = e.getEventArgs();
	}

	/**
	 * Clears the comparison state before closing; beforeClosed then runs the docked or floating
	 * close handling.
	 */
	private void doCloseEvent() {
		new VersionConstrastHelper().clearVersionConstrast(this);
		this.getView().close();

	}

	/**
	 * The flag is the current full-screen state. True shows the parent's side panel again and sets
	 * width 700px. False hides it and sets width 100%. The parent panel key depends on the parent
	 * form id; other parents only get the width change. The stored flag is then inverted and the
	 * title buttons updated.
	 */
	private void doFullScreenEvent(boolean showFullScreen) {
		IFormView parentView = this.getView().getParentView();
		String formId = this.getView().getParentView().getFormShowParameter().getFormId();
		if ("eb_analysiscanvas_design".equals(formId)) {// 当前表单为新分析时
			parentView.setVisible(showFullScreen, new String[] { "splitcontainerap" });
		} else if ("bgm_rptpreparation".equals(formId) || "eb_executetask".equals(formId)
				|| "eb_reportquery_new".equals(formId) || "eb_rptpreparation_nbg".equals(formId)) {
			parentView.setVisible(showFullScreen, new String[] { "flexpanelap8" });
		}
		// Rebuilds the panel's metadata as a fixed-size column (no grow, shrink or wrap), so only
		// the width changes between states.
		FlexPanelAp flex = new FlexPanelAp();
		flex.setKey("versionconstrastpanel");
		flex.setGrow(0);
		flex.setShrink(0);
		flex.setDirection("column");
		flex.setWrap(false);

		flex.setWidth(showFullScreen ? new LocaleString("700px") : new LocaleString("100%"));

		parentView.updateControlMetadata("versionconstrastpanel", flex.createControl());

		this.getPageCache().put("showFullScreen", String.valueOf(!showFullScreen));
		this.getView().sendFormAction(parentView);
		this.setTitleButton();
	}

	/**
	 * Handles messages from the parent form. cellClick expects a SpreadSelector first.
	 * insertFloatRows needs at least four Integer arguments and is ignored otherwise. closeTable
	 * passes a set to clearVersionConstrast.
	 */
	public void dealMsg(CommandParam cmd) {
		if ("cellClick".equals(cmd.getOperation())) {
			new VersionConstrastHelper().cellClick(this, this.getModel(), (SpreadSelector) cmd.getParam().get(0),
					getVersionConstastDto(), this.getConstrastVersion(), this.getParam());
		} else if ("insertFloatRows".equals(cmd.getOperation()) && cmd.getParam() != null
				&& cmd.getParam().size() >= 4) {
			new VersionConstrastHelper().insertFloatRows(this, getVersionConstastDto(), (Integer) cmd.getParam().get(0),
					(Integer) cmd.getParam().get(1), (Integer) cmd.getParam().get(2), (Integer) cmd.getParam().get(3));
		} else if ("closeTable".equals(cmd.getOperation())) {
			new VersionConstrastHelper().clearVersionConstrast(this, (Set) cmd.getParam().get(0));
		}
	}

	@Override
	public IDataModel getModel() {
		return super.getModel();
	}


}
