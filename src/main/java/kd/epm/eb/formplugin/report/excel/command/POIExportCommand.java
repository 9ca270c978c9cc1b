/*
 * Runs an Excel export of budget reports as a background task: each ReportExportDataRequest is
 * rendered to a POI workbook by a fixed or dynamic report plugin and merged into one streaming
 * workbook, or, when exporting by organisation, one workbook per organisation is zipped. The
 * result is stored as a temporary download, and progress and status are written to the export log.
 * execute sets the timeout, checks for cancellation, marks the log as exporting and calls
 * doExecute, then afterExecute in a finally block to record partial failures and clear caches. The
 * page cache carries the current organisation, template, process type and export log id to the
 * plugins and download methods. The model cache helper, period, data type and version are filled
 * on first use and reused for every later request. Cancellation is polled between steps through
 * judgeExportCancel.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.POIExportCallerEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxFloatRowException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.POISheetMergeHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表导出
 */
public class POIExportCommand extends AbstractTask implements BgTaskExecuteConstant {

	private static final Log log = LogFactory.getLog(POIExportCommand.class);
	
	/**
	 * View the report plugins are bound to; either passed in by the caller or built without a
	 * client by initFormView.
	 */
	private IFormView formView;
	
	/**
	 * Page-scoped cache that carries the current organisation, template, process type, template
	 * info and export log id from this command to the report plugins and download methods.
	 */
	private IPageCache pageCache;	
	
	/**
	 * Key under which the task constructor stores the export log id; getExportfileId reads it back
	 * whenever status or progress is written.
	 */
	public static final String EXPORTFILE_ID = "exportfileid";	//缓存中导出的文件id
	

	/**
	 * Set only by the task constructor, and only for a non-empty request list; while it is null,
	 * execute and afterExecute return without doing anything.
	 */
	private ReportExportTaskRequest reportExportTaskRequest;
	
	/**
	 * Template id mapped to the float-area row map built by ExportTemplateHelper; it is filled
	 * only for RPA callers and created lazily by getFloatRowRangeMap.
	 */
	private Map<Long, Map<Integer, String>> floatRowRangeMap;

	/**
	 * Template id mapped to its eb_templateentity row (id, name, number), loaded by exportByOrg
	 * and used for sheet names and for labelling dimension errors.
	 */
	private Map<Long, DynamicObject> templateInfoMap = new HashMap<>(16);

	//导出的总时间默认一小时
	public int exportTimeout = 60 * 60;

	/**
	 * Per-report size limit handed to both report processes and shown in the oversize message; the
	 * task constructor replaces the default with the request's value.
	 */
	private int maxExportSize = 2000000;

	/**
	 * Float-row limit passed only to the fixed report process; the task constructor replaces the
	 * default with the request's value.
	 */
	private int maxExportFloatRowSize = 100000;

	/**
	 * Selects the SXSSF row window of the merged workbook (100 rows when true, 100,000 when false)
	 * and is also passed to every mergeWorkBook call.
	 */
	private boolean needFlush = true;


    //超过单个报表导出的最大导出数量限制，不允许导出
	private final Set<String> moreThanMaxExportSizeTemplateInfos = new HashSet<>(16);
    //超过单个报表导出的最大浮动行限制，不允许导出
	private final Set<String> moreThanMaxExportFloatRowSizeTemplateInfos = new HashSet<>(16);

	/**
	 * Maps a dimension error message to the set of "name【number】" labels of the templates that
	 * failed with it; created only at the start of exportByOrg, so it stays null for other export
	 * types and afterExecute checks for null.
	 */
	private Map<String, Set<String>> errorInfoMap = null;
	
	/**
	 * Localized "organisation:" prefix used when labelling a report that exceeds the export size.
	 */
	private static String getOrgTip() {
	    return new MultiLangEnumBridge("组织：", "ControlRuleGroupAddPlugin_7", "epm-eb-formplugin").loadKDString();
	}
	/**
	 * Localized "template:" prefix used in the same oversize label.
	 */
	private static String getTemplateTip() {
        return new MultiLangEnumBridge("模板：", "AdjustBillStateEnum_7", "epm-eb-common").loadKDString();
    }

	/**
	 * Binds to an existing view and its page cache; no task request is set, so execute returns
	 * immediately for an instance built this way.
	 */
	public POIExportCommand(IFormView formView) {
		Objects.requireNonNull(formView);
		this.formView = formView;
		pageCache = formView.getService(IPageCache.class);
	}

	//初始化formView
	public final IFormView initFormView() {
		// Builds a client-less view of form bgm_exportbyorg under a fresh random page id, so that
		// each export task gets its own page cache.
		String formId = "bgm_exportbyorg";
		String pageId = UUID.randomUUID() + "";
		FormShowParameter params = new FormShowParameter();
		params.setPageId(pageId);
		params.setAppId("bgm");
		params.setFormId(formId);
		params.setCacheExpireTime(System.currentTimeMillis() - 7200000L);
		FormConfig cfg = new FormConfig();
		cfg.setEntityTypeId(formId);
		params.setFormConfig(cfg);
		IFormView fv = new FormView();
		// The page cache is registered under the same page id before initialize; it is the cache
		// that the task constructor later reads through getPageCache.
		fv.addService(IPageCache.class, new PageCache(pageId));
		fv.initialize(params);
		IFormController srv = fv.getService(IFormController.class);
		try {
			// loadData is called by reflection on the view's controller; any failure is logged and
			// rethrown as KDBizException with the original message, so the task constructor fails
			// as well.
			MethodUtils.invokeMethod(srv, "loadData", new Object[0]);
		} catch (Exception e) {
			log.error("POIExportCommand:MethodUtils.invokeMethod error:");
			log.error(e);
			throw new KDBizException(e.getMessage());
		}

		return fv;
	}

	/**
	 * Task constructor: a null request or an empty request list leaves every field unset, so
	 * execute later does nothing; otherwise it builds the view, takes the size, float-row and
	 * timeout limits from the request, and stores the export log id in the page cache.
	 */
	public POIExportCommand(ReportExportTaskRequest reportExportTaskRequest) {
		if (reportExportTaskRequest == null) {
			return;
		}
		if (CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
			return;
		}
		IFormView view = initFormView();

		this.formView = view;
		this.pageCache = this.formView.getPageCache();
		this.reportExportTaskRequest = reportExportTaskRequest;
		this.maxExportFloatRowSize = this.reportExportTaskRequest.getMaxExportFloatRowSize();
		this.maxExportSize = this.reportExportTaskRequest.getMaxExportSize();
		this.exportTimeout = this.reportExportTaskRequest.getExportTimeout();
		pageCache.put(EXPORTFILE_ID, reportExportTaskRequest.getExportLogId() + "");
	}


	/**
	 * Leaves the task request null, so execute returns without work until nothing else is set.
	 */
	public POIExportCommand() {
		super();
	}

	public final void execute() {
		log.info("export start:traceId:" + RequestContext.get().getTraceId());
		// Returning here happens before the try block, so afterExecute is not run for an instance
		// without a request.
		if (reportExportTaskRequest == null) {
			return;
		}
		String errorMessage = "";
		String exportFileId = reportExportTaskRequest.getExportLogId() + "";
		try {
			log.info("--export setTimeout");
			// The timeout is registered under the export log id before any work; a
			// KDEpmExportTimeoutException raised during the export is then turned into a PART_END
			// status below.
			ExportExceptionHelper.getInstance().setTimeout(exportFileId, exportTimeout);
			log.info("--export judgeExportCancel");
			// A cancel requested while the task waited in the queue ends the task here, before its
			// status is switched to EXPORT_ING.
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
			log.info("--export updateExportFileStatus");
			updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_ING.getIndex());
			log.info("--export updateExportLogOrder");
			// Sets this log's queue order to 0 and then asks the log service to recompute the
			// order of the tasks still queued.
			ExportLogService.getInstance().updateExportLogOrder(reportExportTaskRequest.getExportLogId(), 0);
			log.info("--export updateExportLogOrderInQueue");
			ExportLogService.getInstance().updateExportLogOrderInQueue();
			log.info("--export doExecute");
			doExecute();
			log.info("--export doExecute end");
			// Checked again after doExecute, so a cancel that arrives after the download was
			// stored still rewrites the status to EXPORT_CANCEL_END.
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
		} catch (KDEpmExportCancelException exportCancelException) {
			log.info("--export exportCancelException");
			log.error(exportCancelException);
			ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.EXPORT_CANCEL_END.getIndex(), null);
			return;
		} catch (KDEpmExportTimeoutException timeoutException) {
			log.info("--export timeoutException");
			log.error(timeoutException);
			errorMessage = ResManager.loadKDString("导出超时，未能全部导出，请减少报表数量后重试。", "POIExportCommand_007", "epm-eb-formplugin", new Object[0]);
			ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.PART_END.getIndex(), errorMessage);
			return;
		} finally {
			// Runs for every outcome once the try is entered, so oversize and dimension errors are
			// recorded and the cancel and job caches are cleared even when doExecute throws.
			afterExecute();
		}
	}

	//检查导出的模板是否都预览
	private void checkExportTemplateIsPreview(Set<Long> templateIdSet) {
		// A null or empty set means there is nothing to check.
		if (CollectionUtils.isEmpty(templateIdSet)) {
			return;
		}
		// Templates with templatetype "1" are treated as dynamic and removed from the caller's
		// set, since they need no preview; the set passed in is changed in place.
		QFilter qFilter1 = new QFilter("id", "in", templateIdSet);
		qFilter1.and("templatetype", "=", "1");
		DynamicObjectCollection dynamicTemplateQuery = QueryServiceHelper.query("eb_templateentity", "id", qFilter1.toArray());
		Set<Long> dynamicTemplateIds = new HashSet<>(16);
		for (DynamicObject dynamicObject : dynamicTemplateQuery) {
			dynamicTemplateIds.add(dynamicObject.getLong("id"));
		}
		//动态表无需预览，排除掉
		templateIdSet.removeIf(dynamicTemplateIds::contains);
		if (CollectionUtils.isNotEmpty(templateIdSet)) {
			QFilter qFilter = new QFilter("template", "in", templateIdSet);
			// Each eb_exportinfo row found for a template marks that template as previewed;
			// finding none at all fails with the generic message.
			Map<Object, DynamicObject> hasPreViewTemplateInfoMap = BusinessDataServiceHelper.loadFromCache("eb_exportinfo", "template", qFilter.toArray());
			if (hasPreViewTemplateInfoMap.size() == 0) {
				throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。","POIFixReportProcess_03", "epm-eb-formplugin", new Object[0]));
			}
			Map<Long, DynamicObject> hasPreViewTemplateMap = new HashMap<>(16);
			Set<Long> hasNotPreViewTemplateIds = new HashSet<>(16);
			// The missing ids are only worked out when the row count differs from the number of
			// templates; for example, 5 templates with 3 rows leave 2 ids whose numbers are looked
			// up and put in the error.
			if (hasPreViewTemplateInfoMap.size() != templateIdSet.size()) {
				for (Map.Entry<Object, DynamicObject> entry : hasPreViewTemplateInfoMap.entrySet()) {
					DynamicObject value = entry.getValue();
					hasPreViewTemplateMap.put(value.getLong("template.id"), value);
				}
				for (Long templateId : templateIdSet) {
					DynamicObject dynamicObject = hasPreViewTemplateMap.get(templateId);
					//没有预览数据
					if (dynamicObject == null) {
						hasNotPreViewTemplateIds.add(templateId);
					}
				}
			}
			Set<String> hasNotPreViewTemplateNumbers = new HashSet<>(16);
			DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "number", new QFilter[]{new QFilter("id", "in", hasNotPreViewTemplateIds)});
			for (DynamicObject dynamicObject : query) {
				hasNotPreViewTemplateNumbers.add(dynamicObject.getString("number"));
			}
			log.info("exportCommand:hasNotPreViewTemplateNumbers" + SerializationUtils.toJsonString(hasNotPreViewTemplateNumbers));
			// From 1 to 10 missing templates produce a message naming their numbers joined by ";",
			// while more than 10 produce the generic message without names.
			if (hasNotPreViewTemplateNumbers.size() <= 10 && hasNotPreViewTemplateNumbers.size() > 0) {
				throw new KDBizException(ResManager.loadResFormat("请前往预算体系-预算模板列表，对模板“%1”进行预览、发布或模板升级后再导出。", "POIFixReportProcess_02", "epm-eb-formplugin", new Object[]{String.join(";", hasNotPreViewTemplateNumbers)}));
			}
			if (hasNotPreViewTemplateNumbers.size() > 10) {
				throw new KDBizException(ResManager.loadKDString("请前往预算体系-预算模板列表，对导出的模板进行预览、发布或模板升级后再导出。","POIFixReportProcess_03", "epm-eb-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Reads through formView's page cache; on the task path this is the same cache the pageCache
	 * field refers to.
	 */
	private String getExportfileId() {
		return (String) formView.getPageCache().get(EXPORTFILE_ID);
	}

	//检查sheet名称是否重复
	private Set<Long> checkSheetName() {
		// Makes sheet names unique and at most 31 characters (the Excel limit for sheet names),
		// writes each new name back into its request, and returns the template ids of the renamed
		// requests. Requests with a blank name are skipped entirely: not renamed, not counted in
		// index, and their template id is not returned. For example, three requests named "Budget"
		// become "Budget", "Budget1" and "Budget2".
		List<String> sheetNames = new ArrayList<>(16);
		int index = 0;
		Set<Long> templateIdSet = new HashSet<>(16);
		for (ReportExportDataRequest exportDataRequest : reportExportTaskRequest.getExportDataRequests()) {
			String sheetName = exportDataRequest.getSheetName();
			if (StringUtils.isBlank(sheetName)) {
				continue;
			}
			String newSheetName;
			if (sheetNames.contains(sheetName)) {
				//处理sheet名称重复的情况,若sheet名称重复，则在重复的sheet名称后加序号
				if (sheetName.length() > 31 - (index + "").length()) {
					newSheetName = sheetName.substring(0, 31 - (index + "").length()) + index;
				} else {
					newSheetName = sheetName + index;
				}
			} else {
				if (sheetName.length() <= 31) {
					newSheetName = exportDataRequest.getSheetName();
				} else {
					newSheetName = sheetName.substring(0, 31);
				}
			}
			//去重后的名称若还是存在重复，在名称后追加序号
			if (sheetNames.contains(newSheetName)) {
				if (newSheetName.length() > (31 - (index + "").length())) {
					newSheetName = newSheetName.substring(0, 31 - (index + "").length()) + index;
				} else {
					newSheetName = newSheetName + index;
				}
			}
			exportDataRequest.setSheetName(newSheetName);
			sheetNames.add(newSheetName);
			templateIdSet.add(exportDataRequest.getTemplateId());
			index++;
		}
		return templateIdSet;
	}

	//缓存上下文参数
	private void cacheContextParam(ReportExportDataRequest request) {
		// Later requests overwrite these keys, so after a batch the page cache holds the values of
		// the last request; downloadWorkBook reads current_rpt_type from here to choose the
		// temp-file check form.
		pageCache.put("current_org", request.getEntityId() + "");
		pageCache.put("current_rpt", request.getTemplateId() + "");
		pageCache.put("current_rpt_type", request.getProcessType().getNumber());
		pageCache.put("current_processid", request.getReportProcessId() + "");
		pageCache.put("current_report_id", request.getProcessId() + "");
	}

	//初始化报表插件
	private AbstractReportPlugin initReportPlugin(ReportExportDataRequest request, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper, POISpreadContainer container, boolean isRefreshData) {
		// The organisation is resolved in the request's entity view; when it is missing, the error
		// shows both the view id and the organisation id.
		Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
		if (orgMember == null) {
			throw new KDBizException(ResManager.loadResFormat("在组织视图“%1”里找不到组织“%2”。", "", "epm-eb-formplugin", new Object[]{request.getEntityViewId(), request.getEntityId()}));
		}
		// The template type alone decides the plugin: a fixed template gets POIFixReportProcess
		// with the export type and float-row limit, anything else gets POIDynamicReportProcess
		// with only the size limit.
		boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype()));
		if (container != null) {
			// The container may be null; when present it is pointed at this request's sheet before
			// the plugin writes into it.
			container.setCurrentSheet(request.getSheetName());
		}
		Long exportLogId = reportExportTaskRequest.getExportLogId();
		AbstractReportPlugin abstractReportPlugin =
				isFixReport ? new POIFixReportProcess(exportLogId, container, request.getSheetName(), request.getExportTypeEnum(), isRefreshData, maxExportSize, maxExportFloatRowSize) :
						new POIDynamicReportProcess(exportLogId, container, request.getSheetName(), isRefreshData, maxExportSize);

		// setView comes before initialize, and the process ids, template model, default members,
		// entity and filters are all set before afterCreateNewData at the end.
		abstractReportPlugin.setView(this.formView);
		abstractReportPlugin.initialize();//初始化参数
		abstractReportPlugin.setProcessId(request.getProcessId());
		abstractReportPlugin.setTaskProcessId(request.getReportProcessId());
		abstractReportPlugin.setProcessType(request.getProcessType().getNumber());
		abstractReportPlugin.setTemplateModel(templateModel);

		// Default page-dimension members are applied and the returned model is used from here on;
		// the entity entry of its dimension view is replaced with the request's entity view so
		// default-member lookups use the same view as orgMember.
		templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(request.getDefaultDimMemberMap(), templateModel, modelCacheHelper);

		Map<String, Long> dimensionView = templateModel.getDimensionView();
		dimensionView.put(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId());

		abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(request.getDefaultDimMemberMap(), modelCacheHelper, dimensionView));
		abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
		abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
		abstractReportPlugin.setCurrentEntityViewId(request.getEntityViewId() + "");

		((POISpreadContainer) abstractReportPlugin.getspreadContainer()).setPoiHelper(new POIHelper());
		// Template base info and period id are stored in the page cache under fixed keys for code
		// that reads them from there.
		getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		getPageCache().put("CURRENT_PERIOD", request.getPeriodId() + "");
		//设置行列维过滤成员
		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())) {
			if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
				abstractReportPlugin.setFilterMemberMap(request.getFilterMemberList());
			} else {
				//如果单维的新条件配置为空，读取之前的行列维设置
				Map<String, List<MemberCondition>> filterMember = ReportDimFilterUtils.getDefaultFilter(null, modelCacheHelper, orgMember.getNumber(),
						templateModel, getPageCache(), request.getProcessId(), request.getEntityViewId());
				if (filterMember != null && !filterMember.isEmpty()) {
					List<Map<String, List<MemberCondition>>> list = new ArrayList<>(16);
					list.add(filterMember);
					abstractReportPlugin.setFilterMemberMap(list);
					request.setFilterMemberList(list);
				}
			}
		}

		abstractReportPlugin.afterCreateNewData(null);
		// Hidden-row handling runs after afterCreateNewData, under the same condition as the
		// filter setup.
		if (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_DATA || (request.getExportTypeEnum() == ReportExportTypeEnum.EXPORT_TEMPLATE && request.isExportData())){
            abstractReportPlugin.handleFilterHidden(request.getFilterMemberList());
        }
		return abstractReportPlugin;
	}

	/**
	 * The helper is bound to the first non-empty model id seen; later ids, even different ones,
	 * get that same helper. An empty id returns whatever is cached, which is null before the first
	 * real lookup.
	 */
	private IModelCacheHelper getModelCacheHelper(Long modelId) {
		//modelId为空时返回已有的缓存
		if (IDUtils.isEmptyLong(modelId)) {
			return this.modelCacheHelper;
		}
		if (this.modelCacheHelper == null) {
			this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		}
		return this.modelCacheHelper;
	}

	/**
	 * Sends by-organisation exports to exportByOrg; any other type is validated (unique sheet
	 * names, previewed templates) and then written, merged and downloaded as one file.
	 */
	public void doExecute() {
		log.info("exportCommand:traceId:" + RequestContext.get().getTraceId());
		// A task without requests fails with the "no reports to export" message.
		if (reportExportTaskRequest == null ||
				CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
			if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}

		// The first request's export type decides the path for the whole task.
		ReportExportDataRequest request = reportExportTaskRequest.getExportDataRequests().get(0);
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();

		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
			exportByOrg(request);
			return;
		}

		// Sheet names are fixed and previews checked before any workbook is built, so one
		// unpreviewed template fails the whole export.
		Set<Long> templateIdSet = checkSheetName();

		checkExportTemplateIsPreview(templateIdSet);

		String fileName = request.getFileName();

		// The returned list holds at most the single merged base workbook.
		List<Workbook> workbookList = writeToWorkbookV1(POIExportCallerEnum.REPORT);
		if(CollectionUtils.isEmpty(workbookList)){
			// A cancel caught while writing leaves no workbook; it still ends as a cancel.
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
			if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}

		//导出的结果workbook只有1个
		if (workbookList.size() == 1) {
			// A single workbook is uploaded as an .xlsx file; more than one would be zipped under
			// the same file name.
			downloadWorkBook(workbookList.get(0), fileName);
			//导出的结果workbook超过1个,需要打包下载
		} else {
			zipDownloadWorkBook(workbookList, fileName);
		}
		workbookList.clear();
		// A cancel after the download was stored still raises the cancel exception, which execute
		// records as cancelled.
		ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
	}

	/*
	初始化按组织导出的请求数据
	 */
	private boolean initReportExportDataRequestByOrg(ReportPreparationListHelper reportPreparationListHelper, ReportExportDataRequest request, Member exportOrg
			, Map<Long, Map<String, String>> allPageDimMemberMap, Map<String, Long> defaultDimensionNumberIdMap, Set<Long> exportByOrgTemplateIdSet) {
		// Replaces the task's request list with one request per report process of exportOrg and
		// returns true. It returns false when the organisation has no report process, before the
		// list is cleared, so the list still holds the previous organisation's requests; the
		// caller skips writing in that case.
		Long modelId = request.getModelId();
		Long entityViewId = request.getEntityViewId();
		//获取导出组织下所有报表流程
		List<ReportProcess> currentEntityAllReportProcess = reportPreparationListHelper.getCurrentEntityAllReportProcess(modelId, request.getPeriodId(), request.getDataTypeId(), request.getVersionId(), getModelCacheHelper(modelId), entityViewId, request.getSchemeId(), exportOrg.getId(), exportByOrgTemplateIdSet);
		if (CollectionUtils.isEmpty(currentEntityAllReportProcess)) {
			return false;
		}

		//根据模板排序号进行排序
		ReportSchemeTemplateSortService.getInstance().sortTemplateForExport(currentEntityAllReportProcess, exportByOrgTemplateIdSet, request.getReportProcessId());

		//构建请求参数
		reportExportTaskRequest.getExportDataRequests().clear();
		// Cancel is checked before each report process, so a long organisation can be stopped
		// between reports.
		for (ReportProcess entityAllReportProcess : currentEntityAllReportProcess) {
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
			Long templateId = entityAllReportProcess.getTemplateId();
			Map<String, String> dimMemberNumberMap;
			try {
				// A dimension lookup failure does not stop the export: its message is collected
				// under the template's "name【number】" label and that process is skipped. A
				// template missing from templateInfoMap is only logged.
				dimMemberNumberMap = ReportExportHelper.getInstance().getDimMemberNumberMap(formView, allPageDimMemberMap, defaultDimensionNumberIdMap, modelId, request.getPeriodId(), request.getProcessType(), request.getReportProcessId(), entityAllReportProcess.getId(), templateId, exportOrg.getId(), exportOrg.getNumber(), entityViewId, null);
			} catch (KDBizException e) {
				log.error(e);
				//收集维度错误信息
				DynamicObject dynamicObject = templateInfoMap.get(templateId);
				if (dynamicObject != null) {
					String number = dynamicObject.getString("number");
					String name = dynamicObject.getString("name");
					Set<String> strings = errorInfoMap.computeIfAbsent(e.getMessage(), t -> new HashSet<>(16));
					strings.add(name + "【" + number + "】");
				} else {
					log.error("dynamicObject is null.templateId=" + templateId);
				}
				continue;
			}
			// Each new request copies the shared settings of the original first request, with this
			// organisation as entity; period, data type and version are filled later in
			// writeToWorkbookV1 from the cached fields.
			ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest();
			reportExportDataRequest.setModelId(modelId);
			reportExportDataRequest.setProcessType(request.getProcessType());
			reportExportDataRequest.setProcessId(entityAllReportProcess.getId());
			reportExportDataRequest.setReportProcessId(request.getReportProcessId());
			reportExportDataRequest.setDefaultDimMemberMap(dimMemberNumberMap);
			reportExportDataRequest.setExportTypeEnum(request.getExportTypeEnum());
			reportExportDataRequest.setExportData(request.isExportData());
			reportExportDataRequest.setEntityViewId(request.getEntityViewId());
			reportExportDataRequest.setEntityId(exportOrg.getId());
			reportExportDataRequest.setTemplateId(templateId);
			// The sheet is named after the template, or after its id when the template info is
			// missing; checkSheetName then makes the names unique.
			reportExportDataRequest.setSheetName(templateInfoMap.get(templateId) == null ? "" + templateId : templateInfoMap.get(templateId).getString("name"));

			reportExportTaskRequest.getExportDataRequests().add(reportExportDataRequest);
		}
		// The preview check runs for each organisation's rebuilt list; its KDBizException is not
		// caught by exportByOrg, so it ends the whole export.
		Set<Long> templateIdSet = checkSheetName();

		checkExportTemplateIsPreview(templateIdSet);

		return true;
	}

	//按组织导出
	private void exportByOrg(ReportExportDataRequest request) {
		// Only by-organisation requests are handled; any other type returns without effect.
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();
		if (exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
			return;
		}

		Long modelId = request.getModelId();
		Long entityViewId = request.getEntityViewId();
		Long entityId = request.getEntityId();
		RangeEnum exportByOrgRange = request.getExportByOrgRange();
		// The chosen organisation must exist in the entity view, or the export fails with
		// "organisation does not exist".
		Member exportOrg = getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
		if (exportOrg == null) {
			throw new KDBizException(ResManager.loadKDString("导出的组织不存在。", "POIExportCommand_004", "epm-eb-formplugin", new Object[0]));
		}
		log.info("exportByOrg:member != null");
		// Shared by all organisations of this export and passed to ReportExportHelper on each
		// lookup.
		Map<Long, Map<String, String>> allPageDimMemberMap = new HashMap<>(16);
		Map<String, Long> defaultDimensionNumberIdMap = new HashMap<>(16);
		// Data type, version and budget period from the request act as default members, keyed by
		// their dimension numbers.
		defaultDimensionNumberIdMap.put(SysDimensionEnum.DataType.getNumber(), request.getDataTypeId());
		defaultDimensionNumberIdMap.put(SysDimensionEnum.Version.getNumber(), request.getVersionId());
		defaultDimensionNumberIdMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), request.getPeriodId());
		// The organisations to export are taken from the chosen member by the range index of the
		// request.
		List<Member> exportOrgRange = getModelCacheHelper(modelId).getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, exportOrg.getNumber(), exportByOrgRange.getIndex());
		if (CollectionUtils.isEmpty(exportOrgRange)) {
			if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
		ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
		// Only organisations in the entity tree of the scheme and data set are exported; an empty
		// tree, empty range or empty template set each fail before any file is built.
		Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, request.getSchemeId(), request.getDataSetId(), entityViewId);
		if (CollectionUtils.isEmpty(entityTreeIdSet)) {
			if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}

		Set<Long> exportByOrgTemplateIdSet = request.getExportByOrgTemplateIdSet();
		if(CollectionUtils.isEmpty(exportByOrgTemplateIdSet)){
			if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
		// Template rows are loaded once for all organisations and are used for sheet names and
		// error labels.
		DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{new QFilter("id", "in", exportByOrgTemplateIdSet)});
		for (DynamicObject dynamicObject : query) {
			templateInfoMap.put(dynamicObject.getLong("id"), dynamicObject);
		}
		boolean hasCanDownloadWorkBook = false;
		//只导出组织树中包含的组织
		List<Member> collect = exportOrgRange.stream().filter(t -> entityTreeIdSet.contains(t.getId())).collect(Collectors.toList());
		int totalEntitySize = collect.size();
		// Each organisation gets an equal share of the progress bar; for example, 4 organisations
		// give 0.25 each. With no organisations the double division gives Infinity, no file is
		// zipped, and the export fails below.
		ratio = 1.0 / totalEntitySize;
		// All organisations' workbooks are written into one in-memory zip.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
		try {
			errorInfoMap = new HashMap<>(16);
			for (Member member : collect) {
				ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
				boolean hasCanExportRequest = initReportExportDataRequestByOrg(reportPreparationListHelper, request, member, allPageDimMemberMap, defaultDimensionNumberIdMap, exportByOrgTemplateIdSet);
				if (!hasCanExportRequest) {
					continue;
				}
				// The workbook for this organisation is built from the rebuilt request list; an
				// empty result skips the organisation.
				List<Workbook> workbooks = writeToWorkbookV1(POIExportCallerEnum.REPORT);
				log.info("---export by org writeToWorkbookV1 after");
				if (CollectionUtils.isEmpty(workbooks)) {
					continue;
				}
				for (Workbook workbook : workbooks) {
					// Each zip entry is named "number_name" of the organisation.
					zipWorkBook(zipOutputStream, workbook, member.getNumber() + "_" + member.getName());
					hasCanDownloadWorkBook = true;
				}
				// The next organisation's progress starts from the last value reported. For
				// example, with ratio 0.25 and 4 requests, the last report is 3/4 × 0.25 = 0.1875,
				// so the second organisation starts from 0.1875.
				preExportProgress = currentExportProgress;
				currentExportProgress = 0d;
			}

		} catch (KDEpmExportCancelException | KDEpmExportTimeoutException e) {
			log.error(e);
		}
		if (hasCanDownloadWorkBook) {
			try {
				// Closing a ByteArrayOutputStream has no effect, while closing the zip stream
				// writes the archive's end records into it, so the bytes are complete before
				// downWorkBook reads them.
				outStream.close();
				zipOutputStream.close();
				downWorkBook(outStream, request.getFileName());
			} catch (IOException e) {
				log.error("exportByOrg:outStream.close error:");
				log.error(e);
			}
			ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
		} else {
			// When no organisation produced a workbook, the job cache entry is removed and the
			// export fails with "no reports to export".
			if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
				ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
			}
			throw new KDBizException(ResManager.loadKDString("暂无可导出报表。", "POIExportCommand_001", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * Cached model helper, created from the first non-empty model id by getModelCacheHelper.
	 */
	private IModelCacheHelper modelCacheHelper = null;

	/**
	 * Period, data type and version are shared by all requests, and across organisations; they are
	 * read once from the first report process found and then reused.
	 */
	private Long periodId = 0L;
	private Long dataTypeId = 0L;
	private Long versionId = 0L;

	/**
	 * Renders every request through doExportRequest and merges the results into one SXSSF
	 * workbook, updating progress after each merged request. The returned list is empty, or holds
	 * only that base workbook.
	 */
	public List<Workbook> writeToWorkbookV1(POIExportCallerEnum caller) {
		List<Workbook> workbookList = new ArrayList<>(16);
		if (reportExportTaskRequest == null || CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
			return workbookList;
		}
		SpreadUtils.SetLicenseKey(true);
		//以第一个请求的信息作为本次导出的公共信息
		ReportExportDataRequest reportExportDataRequest = reportExportTaskRequest.getExportDataRequests().get(0);
		Long modelId = reportExportDataRequest.getModelId();
		String fileName = reportExportDataRequest.getFileName();
		ReportExportTypeEnum exportTypeEnum = reportExportDataRequest.getExportTypeEnum();
		log.info("exportCommand:modelId:" + modelId);
		// One container is reused for all requests; doExportRequest resets its per-request state.
		POISpreadContainer spreadContainer = new POISpreadContainer(reportExportTaskRequest.getExportLogId(), fileName, false);

		ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(spreadContainer);
		int requestIndex = 0;
		Workbook baseWorkBook = null;
		// Shared by every merge call so that styles already copied into the base workbook can be
		// reused by key.
		Map<String, Short> styleMap = new HashMap<>(16);
		String workbookType = "";
		int totalSize = reportExportTaskRequest.getExportDataRequests().size();
		try {

			for (ReportExportDataRequest request : reportExportTaskRequest.getExportDataRequests()) {
				//期间、数据类型或版本为空时，查询报表流程表获取
				if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) | IDUtils.isEmptyLong(versionId)) {
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "period, datatype, version",
							new QFilter[]{new QFilter("id", "=", request.getProcessId())});
					if (dynamicObject != null) {
						periodId = dynamicObject.getLong("period");
						dataTypeId = dynamicObject.getLong("datatype");
						versionId = dynamicObject.getLong("version");
					}
				}
				request.setPeriodId(periodId);
				request.setDataTypeId(dataTypeId);
				request.setVersionId(versionId);
				ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
				DoExportRequestReturn requestReturn = doExportRequest(request, getModelCacheHelper(modelId), exportTemplateHelper, spreadContainer, caller);
				// A null result means the report was skipped (over a limit or with no sheet); it
				// neither advances requestIndex nor updates progress.
				if (requestReturn == null) {
					continue;
				}
				Workbook workbook = requestReturn.getWorkbook();
				workbookType = requestReturn.getRequestType();
				//若第一个sheet，直接将对应的workbook赋值给新的建立的对象，后续合并的workbook都在此workbook上合并
				if (baseWorkBook == null) {

					// The first workbook becomes the base, wrapped with a row window of 100 or
					// 100,000, compressed temp files and a shared strings table; the later
					// workbooks are merged into it.
					baseWorkBook = new SXSSFWorkbook((XSSFWorkbook) workbook, needFlush ? 100 : 100_000, true, true);
				} else {
					int colOffset = 0;
					int rowOffset = 0;
					//包含页维度时行偏移2行
					if ((ReportExportTypeEnum.EXPORT_DATA == request.getExportTypeEnum() && request.getIncludePageDim())
							|| ReportExportTypeEnum.EXPORT_BY_ORG == request.getExportTypeEnum()) {
						rowOffset = 2;
					} else if (ReportExportTypeEnum.EXPORT_TEMPLATE == request.getExportTypeEnum()) {
						DynamicObject dynamicObject = ExportHelper.queryTemplateDynamicObj(request.getTemplateId());
						ITemplateModel templateModel = ExportHelper.buildTemplateModel(dynamicObject, getPageCache(), request.getEntityViewId());
						rowOffset = exportTemplateHelper.getTemplateRowOffset(templateModel, false);
						colOffset = 1;
					}
					POISheetMergeHelper.mergeWorkBook(needFlush, baseWorkBook, workbook, workbookType, styleMap, reportExportTaskRequest.getExportLogId(), colOffset, rowOffset);
				}
				// The index is read before it is incremented, so progress lags by one request; for
				// example, 4 requests report 0%, 25%, 50% and 75%.
				updateExportFileProgress(getExportfileId(), getRatio(requestIndex, totalSize));
				requestIndex++;
				// References to the rendered workbook are dropped so it can be collected before
				// the next request is rendered.
				spreadContainer.setWorkbook(null);
				requestReturn.setWorkbook(null);
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
				}
			}
		} catch (KDEpmExportCancelException | KDEpmExportTimeoutException e) {
			log.info("---export writeToWorkbookV1 exportCancelException");
			log.error(e);
			return workbookList;
		} finally {
			// For a template export of more than one request, the helper's other-sheets workbook
			// is merged in last, with no log id and zero offsets; this also runs after a cancel.
			if (totalSize > 1 && exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
				POISheetMergeHelper.mergeWorkBook(needFlush, baseWorkBook, exportTemplateHelper.getOtherSheetWorkBook(), workbookType, styleMap, null, 0, 0);
			}
			if (baseWorkBook != null) {
				workbookList.add(baseWorkBook);
			}
		}
		return workbookList;
	}

	/**
	 * Carries one request's workbook together with its type, "dynamic" or "fix", to the merge
	 * step.
	 */
	static class DoExportRequestReturn {
		private Workbook workbook;
		private String requestType;

		public Workbook getWorkbook() {
			return workbook;
		}

		public void setWorkbook(Workbook workbook) {
			this.workbook = workbook;
		}

		public String getRequestType() {
			return requestType;
		}

		public void setRequestType(String requestType) {
			this.requestType = requestType;
		}
	}

	/**
	 * Renders one request into a workbook. It returns null when the report is over a size limit or
	 * produced no sheet; otherwise it returns the workbook with its first sheet renamed and
	 * unprotected, plus its type, after the data held by the plugins has been cleared.
	 */
	private DoExportRequestReturn doExportRequest(ReportExportDataRequest request, IModelCacheHelper modelCacheHelper, ExportTemplateHelper exportTemplateHelper
			, POISpreadContainer spreadContainer, POIExportCallerEnum caller) {
		log.info("---begin export doExportRequest");
		DoExportRequestReturn result = new DoExportRequestReturn();
		IEbSpreadManager noRefreshDataSpreadManager = null;
		//缓存导出的组织、模板、流程类型和报表流程id，部分地方需要引用
		cacheContextParam(request);
		long modelId = request.getModelId();
		DynamicObject dynamicObject = ExportHelper.queryTemplateDynamicObj(request.getTemplateId());
		ITemplateModel templateModel = ExportHelper.buildTemplateModel(dynamicObject, getPageCache(), request.getEntityViewId());
		templateModel.setModelId(modelId);
		ExportExceptionHelper.getInstance().judgeExportCancel(reportExportTaskRequest.getExportLogId());
		// A data unit on the request replaces the template's own unit, stored as text.
		if (request.getDataUnit() != null) {
			templateModel.getTemplateBaseInfo().setDataunit(request.getDataUnit() + "");
		}
		//isExportData为true，需要获取最新数据
		boolean isRefreshData = true;
		ReportExportTypeEnum exportTypeEnum = request.getExportTypeEnum();

		if (exportTypeEnum != ReportExportTypeEnum.EXPORT_DATA && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
			isRefreshData = request.isExportData();
		}
		// The container is reused between requests, so its rebuild flag, style map, enum map and
		// enum items are reset here.
		spreadContainer.setHasRebuild(false);
		spreadContainer.setNewCellStyleMap(new HashMap<>(16));
		spreadContainer.setEnumRowColMap(new HashMap<>(16));
		spreadContainer.setCurrentCellEnumItems(new ArrayList<>(16));
		AbstractReportPlugin abstractReportPlugin;
		try {
			log.info("export initReportPlugin begin.");
			//初始化导出所需信息
			abstractReportPlugin = initReportPlugin(request, templateModel, modelCacheHelper, spreadContainer, isRefreshData);
		} catch (KDEpmExportMaxException e) {
			log.error(e);
			log.error("report {} more than max export size.", request.getReportProcessId());
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
			String reportInfo = getTemplateTip() + templateModel.getTemplateBaseInfo().getNumber() + " " + templateModel.getTemplateBaseInfo().getName();
			if (member != null) {
			    reportInfo = reportInfo + "，" + getOrgTip() + member.getNumber() + " " + member.getName();
			}
			moreThanMaxExportSizeTemplateInfos.add(reportInfo);
			return null;
		} catch (KDEpmExportMaxFloatRowException e) {
			log.error("report {} more than max export float row size.", request.getReportProcessId());
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), request.getEntityViewId(), request.getEntityId());
			String reportInfo = templateModel.getTemplateBaseInfo().getNumber();
			if (member != null) {
			    reportInfo = reportInfo + " " + member.getNumber();
			}
			moreThanMaxExportFloatRowSizeTemplateInfos.add(reportInfo);
			return null;
		}
		Workbook workbook = spreadContainer.getWorkbook();
		// No workbook or no current sheet means nothing to merge.
		if (workbook == null || spreadContainer.getSheet() == null) {
			return null;
		}
		Sheet sheet = workbook.getSheet(request.getSheetName());
		// Template exports detect whether filters are included: two or more filter maps count, or
		// a single map with more than one key that contains "templateFilter". For example,
		// {templateFilter, Account} counts, while {templateFilter} alone does not.
		if (exportTypeEnum != ReportExportTypeEnum.EXPORT_DATA && exportTypeEnum != ReportExportTypeEnum.EXPORT_BY_ORG) {
			boolean isIncludeFilter = false;
			if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
				List<Map<String, List<MemberCondition>>> filterMemberList = request.getFilterMemberList();
				if (filterMemberList.size() >= 2) {
					isIncludeFilter = true;
				} else if (filterMemberList.size() == 1) {
					Map<String, List<MemberCondition>> stringListMap = filterMemberList.get(0);
					if (stringListMap.size() > 1 && stringListMap.containsKey("templateFilter")) {
						isIncludeFilter = true;
					}
				}

			}
			//不刷新数据的报表插件
			AbstractReportPlugin noRefreshDataAbstractReportPlugin = null;
			//导出表样包含数据时，另外初始化一个不刷新数据的报表插件
			if (request.isExportData()) {
				// With data included, a second plugin on a fresh container renders the template
				// without refreshing data, and supplies the spread manager that the template
				// layout is read from.
				noRefreshDataAbstractReportPlugin =
						initReportPlugin(request, templateModel, modelCacheHelper, new POISpreadContainer(), false);
				//处理动态表的包含表头状态
				if (abstractReportPlugin instanceof POIDynamicReportProcess && isIncludeFilter) {
					setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);
				}
				noRefreshDataSpreadManager = noRefreshDataAbstractReportPlugin.getSpreadManager();
			} else {
				noRefreshDataSpreadManager = abstractReportPlugin.getSpreadManager();
			}
			// With a single request, the rendered workbook itself serves as the other-sheets
			// workbook.
			if (reportExportTaskRequest.getExportDataRequests().size() == 1) {
				exportTemplateHelper.setOtherSheetWorkBook(workbook);
			}
			exportTemplateHelper.handleExportTemplateWorkbook(sheet, templateModel, noRefreshDataSpreadManager, abstractReportPlugin, noRefreshDataAbstractReportPlugin, modelCacheHelper, request, isIncludeFilter);
		} else {
			// Data and by-org exports: dynamic reports first hide empty rows or columns, then
			// member display is rebuilt by the chosen display option.
			if (abstractReportPlugin instanceof POIDynamicReportProcess) {
				setIsShowEmptyRowAndCol(abstractReportPlugin, spreadContainer, request);
			}
			//构建spread维度信息
			setShowDimNameAndNumberInfo(abstractReportPlugin, spreadContainer, request);

			Boolean includePageDim = request.getIncludePageDim();
			Boolean divideCell = request.getDivideCell();
			//拆分合并单元格
			if (divideCell) {
				divideCell(workbook, request.getSheetName(), request.isRemoveRange());
			}
			//是否导出页维度
			if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
				includePageDim(workbook, request.getSheetName(), templateModel, templateModel.getPagemembentry(), request.getEntityViewId(), modelCacheHelper, spreadContainer);
			}
		}
		//构建浮动行的相关数据
		if (caller == POIExportCallerEnum.RPA) {
			buildFloatAreaRow(request.getTemplateId(), abstractReportPlugin);
		}

		// Displayed-value formatting is a model-level option and is never applied to template
		// exports.
		if (CommonUtils.exportFormatValue(modelId) && exportTypeEnum != ReportExportTypeEnum.EXPORT_TEMPLATE) {
			formatCellValue(sheet);
		}
		workbook.setSheetName(0, request.getSheetName());
		// 判断是否受保护，然后解除保护
		Sheet sheetAt = workbook.getSheetAt(0);
		// protectSheet(null) removes the protection from the first sheet.
		if (sheetAt.getProtect()) {
			sheetAt.protectSheet(null);
		}

		result.setWorkbook(workbook);
		log.info("---begin export doExportRequest gc");
		//手动释放资源
		String workbookType;
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			workbookType = "dynamic";
			POIDynamicReportProcess poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
			poiDynamicReportProcess.setWorkbook(null);
			((POISpreadContainer) poiDynamicReportProcess.getspreadContainer()).setWorkbook(null);
			poiDynamicReportProcess.setSpreadContainer(null);
			IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
			IEBook ebook = spreadManager.getEbook();
			Iterator<ISheet> iterator = ebook.iterator();
			while (iterator.hasNext()) {
				ISheet next = iterator.next();
				next.getTable().clear();
			}
			if (noRefreshDataSpreadManager != null) {
				IEBook ebook1 = noRefreshDataSpreadManager.getEbook();
				Iterator<ISheet> iterator1 = ebook1.iterator();
				while (iterator1.hasNext()) {
					ISheet next = iterator1.next();
					next.getTable().clear();
				}
			}
		} else {
			workbookType = "fix";
			POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
			poiFixReportProcess.setWorkbook(null);
			((POISpreadContainer) poiFixReportProcess.getspreadContainer()).setWorkbook(null);
			poiFixReportProcess.setSpreadContainer(null);
			FixSpreadManager fixSpreadManager = (FixSpreadManager) abstractReportPlugin.getSpreadManager();
			for (MultiAreaManager multiAreaManager : fixSpreadManager.getMultiAreaManager()) {
				multiAreaManager.getData().getDataSheet().getTable().clear();
				multiAreaManager.getData().getDataSheet().clear();
			}
			if (noRefreshDataSpreadManager != null) {
				FixSpreadManager fixSpreadManager1 = (FixSpreadManager) noRefreshDataSpreadManager;
				for (MultiAreaManager multiAreaManager : fixSpreadManager1.getMultiAreaManager()) {
					multiAreaManager.getData().getDataSheet().getTable().clear();
					multiAreaManager.getData().getDataSheet().clear();
				}
			}
		}
		result.setRequestType(workbookType);
		return result;
	}

	/**
	 * 格式化单元格值，去除百分比和千分位符。
	 */
	private void formatCellValue(Sheet sheet) {

		// Replaces each non-integer numeric cell with the number as its format displays it. For
		// example, 0.12345 with format "0.00%" shows "12.35%", which parses to 12.35 and becomes
		// 0.1235; 1234.567 with "#,##0.00" becomes 1234.57. Integer values are left unchanged.
		DataFormatter dataFormatter = new DataFormatter();

		for (Row r : sheet) {
			for (Cell c : r) {
				CellType cellType = c.getCellType();
				if (cellType == CellType.NUMERIC) {
					double cellValue = c.getNumericCellValue();
					//过滤掉整数
					if (cellValue % 1.0 == 0) {
						continue;
					}
					CellStyle cellStyle = c.getCellStyle();
					if (cellStyle != null) {
						//记录下单元格此时格式化后的值
						String formattedValue = dataFormatter.formatRawCellContents(cellValue, cellStyle.getDataFormat(), cellStyle.getDataFormatString());
						try {
							// parseNumericString strips only %, comma, $, €, £, ° and the letter
							// m; any other symbol makes the parse throw, and the cell then keeps
							// the formatted text instead of a number.
							double v = parseNumericString(formattedValue);
							if (formattedValue.contains("%")) {
								v = v / 100;
							}
							c.setCellValue(v);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							c.setCellValue(formattedValue);
						}
					}
				}
			}
		}
	}


	/**
	 * 将格式化后带单位的字符串转后为数字形式
	 */
	private double parseNumericString(String str) {
		// 去除特殊字符和单位
		String cleanedValue = str.replaceAll("[%,$€£°m]", "");
		// 转换为双精度浮点数
		return Double.parseDouble(cleanedValue);
	}


	/**
	 * A fresh helper reads the float-area rows from the plugin's area managers; a later request
	 * for the same template overwrites the entry.
	 */
	private void buildFloatAreaRow(long templateId, AbstractReportPlugin abstractReportPlugin) {
		ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
		Map<Integer, String> floatAreaRow = exportTemplateHelper.getFloatAreaRow(abstractReportPlugin.getSpreadManager().getMultiAreaManager());
		getFloatRowRangeMap().put(templateId, floatAreaRow);
	}


	/**
	 * The plugin is first given the container's workbook, then member display is rebuilt with the
	 * first option that is set, in this order: number, name and number, name, simple name, simple
	 * name and number, long number, long name, long name and number. For example, name and number
	 * both set give NUMBER. With no option set, nothing is rebuilt.
	 */
	private void setShowDimNameAndNumberInfo(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		boolean showDimName = request.isShowDimName();
		boolean showDimNumber = request.isShowDimNumber();
		boolean showDimNameNumber = request.isShowDimNameNumber();
		boolean showDimSimNameNumber = request.isShowDimSimNameNumber();
		boolean showDimLongNumber = request.isShowDimLongNumber();
		boolean showDimLongName = request.isShowDimLongName();
		boolean showDimLongNameNumber = request.isShowDimLongNameNumber();
		boolean showSimName = request.isShowSimName();
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			((POIDynamicReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
		} else {
			((POIFixReportProcess) abstractReportPlugin).setWorkbook(spreadContainer.getWorkbook());
		}
		//重新构建spread浮动维度信息，按选项优先级取第一个生效的显示方式
		if (showDimNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
		}  else if (showDimNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
		} else if (showDimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
		} else if (showSimName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
		} else if (showDimSimNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
		} else if (showDimLongNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
		} else if (showDimLongName) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
		} else if (showDimLongNameNumber) {
			abstractReportPlugin.buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
		}
	}

	/**
	 * Only dynamic reports are affected: empty rows and columns are hidden by the request flags,
	 * and display is rebuilt for number or name and number only. doExportRequest then calls
	 * setShowDimNameAndNumberInfo, which can rebuild the display again.
	 */
	private void setIsShowEmptyRowAndCol(AbstractReportPlugin abstractReportPlugin, POISpreadContainer spreadContainer, ReportExportDataRequest request) {
		if (abstractReportPlugin instanceof POIDynamicReportProcess) {
			POIDynamicReportProcess poiDynamicReportProcess = ((POIDynamicReportProcess) abstractReportPlugin);
			poiDynamicReportProcess.setWorkbook(spreadContainer.getWorkbook());
			poiDynamicReportProcess.hideShowEmptyRows(request.isShowEmptyRow());
			poiDynamicReportProcess.hideShowEmptyCols(request.isShowEmptyCol());
			if (request.isShowDimNumber()) {
				//重新构建spread浮动维度信息
				poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
			} else if (request.isShowDimNameNumber()) {
				poiDynamicReportProcess.buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
			}
		}
	}

	/**
	 * 拆分合并单元格
	 * workbook:已存在值的对象
	 * sheetName:sheet名称，为空时取第一个sheet
	 * removeRange:是否移除合并区域
	 */
	private void divideCell(Workbook workbook, String sheetName, boolean removeRange) {
		// Every region index is collected before the loop, so when removeRange is set all merged
		// regions are removed, including those skipped for an empty value. The top-left value is
		// copied only into cells that already exist; cells that are missing are not created.
		Sheet sheetAt = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0); //获取Sheet页
		List<CellRangeAddress> mergedRegions = sheetAt.getMergedRegions();  //获取所有的合并单元格
		Set<Integer> removeIndex = new HashSet<>(16);
		for (int i = 0; i < mergedRegions.size(); i++) {
			removeIndex.add(i);
		}
		for (CellRangeAddress mergedRegion : mergedRegions) {//循环拆分单元格
			int firstRow = mergedRegion.getFirstRow();
			int lastRow = mergedRegion.getLastRow();
			int firstColumn = mergedRegion.getFirstColumn();
			int lastColumn = mergedRegion.getLastColumn();
			Row row = sheetAt.getRow(firstRow);
			if (row == null) {
				continue;
			}
			Cell cell = row.getCell(firstColumn);
			if (cell == null) {
				continue;
			}
			//获取合并单元格的值
			Object cellValue = POIHelper.getCellValue(cell);
			if (cellValue == null) {
				continue;
			}
			if (StringUtils.isBlank(cellValue.toString())) {
				continue;
			}
			//复制合并单元格的值到所有被合并的单元格中
			for (int i = firstRow; i <= lastRow; i++) {
				for (int j = firstColumn; j <= lastColumn; j++) {
					Row row1 = sheetAt.getRow(i);
					if (row1 != null) {
						Cell cell1 = row1.getCell(j);
						if (cell1 != null) {
							POIHelper.setCellValue((XSSFSheet) sheetAt, i, j, cellValue);
						}
					}
				}
			}
		}
		if (removeRange) {
			sheetAt.removeMergedRegions(removeIndex);
		}
	}


	/**
	 * 将页维放到导出sheet的前两行：第一行为维度名称，第二行为维度成员名称
	 */
	private void includePageDim(Workbook workbook, String sheetName, ITemplateModel templateModel, List<IPageDimensionEntry> pagemembentry, long orgViewId, IModelCacheHelper modelCacheHelper, POISpreadContainer poiSpreadContainer) {
		// Moves the sheet content down two rows and writes page dimensions into rows 0 and 1.
		// Merged regions, freeze panes, pictures and data validations are shifted by the same two
		// rows, and a failure in moving panes, pictures or validations is logged without stopping
		// the export.
		Map<String, Long> dimemsionViews = templateModel.getDimemsionViews();
		Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : workbook.getSheetAt(0);
		CellStyle cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.LEFT);
		int lastRowNum = sheet.getLastRowNum();
		/*
		 * 需要将所有的合并单元格行数+2
		 */
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
		Set<Integer> deleteIndex = new HashSet<>(16);
		for (int i = 0; i < mergedRegions.size(); i++) {
			deleteIndex.add(i);
			CellRangeAddress cellAddresses = mergedRegions.get(i);
			if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn() && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
				continue;
			}
			cellAddresses.setFirstRow(cellAddresses.getFirstRow() + 2);
			cellAddresses.setLastRow(cellAddresses.getLastRow() + 2);
			newMergedRegions.add(cellAddresses);
		}
		sheet.removeMergedRegions(deleteIndex);
		//向下空2行
		POIHelper.shiftRows(0, lastRowNum, 2, sheet, poiSpreadContainer, false);
		//重新添加带偏移的合并单元格
		for (CellRangeAddress mergedRegion : newMergedRegions) {
			sheet.addMergedRegion(mergedRegion);
		}

		//移动冻结区域
		try {
			// The freeze pane is recreated two rows lower; for example, a pane frozen below row 3
			// becomes frozen below row 5.
			PaneInformation paneInformation = sheet.getPaneInformation();
			if (paneInformation != null) {
				short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
				short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
				boolean freezePane = paneInformation.isFreezePane();
				if (freezePane) {
					sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition + 2, paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow() + 2);
				}
			}
		} catch (Exception e) {
			log.error(e);
			log.error("move paneInformation has exception.");
		}

		//移动图片
		try {
			Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();
			if (pictureDrawing != null) {
				for (Iterator iterator = pictureDrawing.iterator(); iterator.hasNext(); ) {
					Shape shape = (Shape) iterator.next();
					if (shape instanceof XSSFPicture) {
						XSSFPicture xssfPicture = (XSSFPicture) shape;
						XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();
						clientAnchor.setRow1(clientAnchor.getRow1() + 2);
						clientAnchor.setRow2(clientAnchor.getRow2() + 2);
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
			log.error("move pictureDrawing has exception.");
		}

		//移动下拉框 - 数据验证
		try {
			// The validation list is read before the sheet's validation element is removed, and
			// each validation is added back with its regions moved two rows down; for example,
			// B3:B10 becomes B5:B12.
			List<? extends DataValidation> dataValidations = sheet.getDataValidations();
			if (CollectionUtils.isNotEmpty(dataValidations)) {
				((XSSFSheet)sheet).getCTWorksheet().unsetDataValidations();
				for (DataValidation dataValidation : dataValidations) {
					CellRangeAddressList regions = dataValidation.getRegions();
					if (regions != null) {
						CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
						if (cellRangeAddresses != null) {
							for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
								cellRangeAddress.setFirstRow(cellRangeAddress.getFirstRow() + 2);
								cellRangeAddress.setLastRow(cellRangeAddress.getLastRow() + 2);
							}
						}
					}
					DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation.getValidationConstraint(), dataValidation.getRegions());
					sheet.addValidationData(validation);
				}
			}
		} catch (Exception e) {
			log.error(e);
			log.error("move dataValidations has exception.");
		}


		//先处理维度头和维度成员
		//构造维度头
		Row dimRow = sheet.getRow(0);
		if (dimRow == null) {
			dimRow = sheet.createRow(0);
		}
		//构造维度成员
		Row memberRow = sheet.getRow(1);
		if (memberRow == null) {
			memberRow = sheet.createRow(1);
		}
		// Heights are in twentieths of a point, so 300 gives 15-point rows.
		dimRow.setHeight((short) 300);
		memberRow.setHeight((short) 300);
		for (int i = 0; i < pagemembentry.size(); i++) {
			IPageDimensionEntry pageDimensionEntry = pagemembentry.get(i);
			IDimension dimension = pageDimensionEntry.getDimension();
			List<IDimensionMember> members = pageDimensionEntry.getMembers();
			IDimensionMember dimensionMember = members.get(0);
			Cell cell = dimRow.createCell(i);
			Dimension dimension1 = modelCacheHelper.getDimension(dimension.getNumber());
			cell.setCellValue(dimension1 == null ? "" : dimension1.getName());
			cell.setCellStyle(cellStyle);

			Cell memberCell = memberRow.createCell(i);
			memberCell.setCellStyle(cellStyle);
			// The entity dimension is looked up in the request's organisation view rather than in
			// the template's dimension view.
			Member member = modelCacheHelper.getMember(dimension.getNumber(), dimemsionViews.get(dimension.getNumber()), dimensionMember.getNumber());
			if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
				member = modelCacheHelper.getMember(dimension.getNumber(), Long.valueOf(orgViewId), dimensionMember.getNumber());
			}

			memberCell.setCellValue(member == null ? "" : member.getName());
		}

	}

	/**
	 * Writes the workbook to a temporary file, sends a download action to the view and marks the
	 * log EXPORT_END with the URL. An IOException marks the log EXPORT_FAIL and is rethrown as
	 * KDException; in either case an SXSSF workbook's temp files are disposed and the workbook is
	 * closed.
	 */
	public void downloadWorkBook(Workbook workbook, String fileName) {
		if (workbook == null) {
			return;
		}
		try {
			String url = ImportAndExportUtil.writeFile(workbook, fileName, 60 * 60 * 12);
			// The temp-file check is registered only when a process type was cached: TASK uses
			// eb_executetask and any other type uses bgm_rptpreparation, with 60*60*12 as its last
			// argument, whereas the zip paths pass 10000.
			String processType = formView.getPageCache().get("current_rpt_type");
			if (StringUtils.isNotEmpty(processType)) {
				//添加临时文件检查参数
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 60 * 60 * 12);
			}
			IClientViewProxy iClientViewProxy = formView.getService(IClientViewProxy.class);
			iClientViewProxy.addAction("download", url);

			String exportFileId = getExportfileId();
			updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
		} catch (IOException ex) {
			String exportFileId = getExportfileId();
			log.info("--export downloadWorkBook update failed");
			updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
			throw new KDException(ex.getMessage());
		} finally {
			try {
				if (workbook instanceof SXSSFWorkbook) {
					SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) workbook;
					deleteSXSStempFile(sxssfWorkbook);
				}
				workbook.close();
			} catch (IOException ex) {
				log.error(ex);
			}
		}
	}

	/**
	 * dispose deletes the temporary files that back an SXSSF workbook on disk.
	 */
	public void deleteSXSStempFile(SXSSFWorkbook workbook) {
		workbook.dispose();
	}
	private void updateExportFileStatus(String exportFileId, String url, String status) {
		ExportLogService.getInstance().updateExportFileStatus(exportFileId, url, status, null);
	}

	private void updateExportFileProgress(String exportFileId, String progress) {
		ExportLogService.getInstance().updateExportFileProgress(exportFileId, progress);
	}

	/**
	 * Share of progress given to each organisation in a by-org export; it is 1 for other exports
	 * and is not used by them.
	 */
	private double ratio = 1d;
	/**
	 * Cumulative progress at the start of the current organisation.
	 */
	private double preExportProgress = 0d;
	/**
	 * Last by-org progress value reported, copied into preExportProgress when an organisation
	 * finishes.
	 */
	private double currentExportProgress = 0d;

	/**
	 * Formats progress as a whole percentage with DecimalFormat rounding (half-even). For other
	 * exports 1 of 4 gives "25%". For by-org exports, 2 of 4 with ratio 0.25 and start 0.25 gives
	 * 0.375, shown as "38%". A zero total gives "0%".
	 */
	public String getRatio(Integer number1, Integer number2) {
		DecimalFormat df = new DecimalFormat("0");
		if (number2 != 0) {
			if (reportExportTaskRequest.getExportDataRequests().get(0).getExportTypeEnum() == ReportExportTypeEnum.EXPORT_BY_ORG) {
				double percentProgress = (float) ((double) number1 / number2) * ratio + preExportProgress;
				currentExportProgress = percentProgress;
				return df.format(percentProgress * 100) + "%";
			} else {
				return df.format((float) ((double) number1 / number2) * 100.0F) + "%";
			}
		} else {
			return "0" + "%";
		}
	}

	public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
		ImportAndExportUtil.zipWorkBook(zipOutputStream, workbook, excelFileName);
	}

	/**
	 * 下载导出的压缩包
	 */
	private void downWorkBook(ByteArrayOutputStream outStream, String fileName) {
		// Any failure while storing the zip only marks the log EXPORT_FAIL and is not rethrown;
		// the output stream is closed in every case.
		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 60 * 60 * 12);
			String processType = getPageCache().get("current_rpt_type");
			if (StringUtils.isNotEmpty(processType)) {
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 10000);
			}
			IClientViewProxy iClientViewProxy = formView.getService(IClientViewProxy.class);
			iClientViewProxy.addAction("download", url);

			String exportFileId = getExportfileId();
			updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());
		} catch (Exception exception) {
			String exportFileId = getExportfileId();
			log.info("--export downWorkBook update failed");
			updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
				log.error("epm-eb:exportdata");
				log.error(e);
			}
		}
	}

	/**
	 * Each workbook becomes a zip entry named after its first sheet; an error while zipping is
	 * rethrown as KDBizException, while an error while storing the zip only marks the log
	 * EXPORT_FAIL.
	 */
	private void zipDownloadWorkBook(List<Workbook> workbooks, String fileName) {
		if (CollectionUtils.isEmpty(workbooks)) {
			return;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
		try {
			for (Workbook workbook : workbooks) {
				zipWorkBook(zipOutputStream, workbook, workbook.getSheetName(0));
			}
		} catch (Exception exception) {
			log.error("epm-eb:exportdata");
			log.error(exception);
			throw new KDBizException("system is error, please call manager." + exception.getMessage());
		} finally {
			try {
				// The zip stream is closed before the bytes are read, which writes the archive's
				// end records.
				outStream.close();
				zipOutputStream.close();
			} catch (IOException e) {
				log.error("epm-eb:exportdata");
				log.error(e);
			}
		}

		try {
			ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 60 * 60 * 12);
			String processType = getPageCache().get("current_rpt_type");
			if (StringUtils.isNotEmpty(processType)) {
				//添加临时文件检查参数
				ImportAndExportUtil.addTempFileCheck(url, ProcessTypeEnum.TASK.getNumber().equals(processType) ? "eb_executetask" : "bgm_rptpreparation", ApplicationTypeEnum.BGM.getAppnum(), 10000);
			}
			IClientViewProxy iClientViewProxy = formView.getService(IClientViewProxy.class);
			iClientViewProxy.addAction("download", url);
			String exportFileId = getExportfileId();
			updateExportFileStatus(exportFileId, url, ExportFileStatusEnum.EXPORT_END.getIndex());

		} catch (Exception exception) {
			String exportFileId = getExportfileId();
			log.info("--export zipDownloadWorkBook update failed");
			updateExportFileStatus(exportFileId, null, ExportFileStatusEnum.EXPORT_FAIL.getIndex());
		}
	}

	/**
	 * Collects the oversize, float-row and dimension-error messages and, if there are any, sets
	 * the log to PART_END with them, replacing a status such as EXPORT_END set by the download. It
	 * then clears the cancel flag and the job cache entry for this task.
	 */
	protected void afterExecute() {
		if (reportExportTaskRequest == null) {
			return;
		}
		List<String> errorMessageList = new ArrayList<>(16);
		String errorMessage = "";
		if (CollectionUtils.isNotEmpty(moreThanMaxExportSizeTemplateInfos)) {
			errorMessage = ResManager.loadResFormat("报表：%1超过单个报表导出的最大浮动行限制%2，不允许导出。", "POIExportCommand_005", "epm-eb-formplugin", new Object[]{String.join(";", moreThanMaxExportSizeTemplateInfos), maxExportSize});
			errorMessageList.add(errorMessage);
		}
		if (CollectionUtils.isNotEmpty(moreThanMaxExportFloatRowSizeTemplateInfos)) {
			errorMessage = ResManager.loadResFormat("报表：%1超过单个报表导出的最大浮动行限制%2，不允许导出。", "POIExportCommand_006", "epm-eb-formplugin", new Object[]{String.join(";", moreThanMaxExportFloatRowSizeTemplateInfos), maxExportFloatRowSize});
			errorMessageList.add(errorMessage);
		}

		if (errorInfoMap != null && errorInfoMap.size() > 0) {
			List<String> errorInfos = new ArrayList<>(16);
			for (Map.Entry<String, Set<String>> entry : errorInfoMap.entrySet()) {
				String key = entry.getKey();
				Set<String> value = entry.getValue();
				for (String s : value) {
					errorInfos.add(ResManager.loadResFormat("%1:%2", "", "epm-eb-formplugin", new Object[]{s, key}));
				}
			}
			// Each template label is paired with its message and the pairs are joined by a
			// full-width semicolon; for example, {msgA: {T1【001】, T2【002】}} gives
			// "T1【001】:msgA；T2【002】:msgA".
			errorMessage = String.join("；", errorInfos);
			errorMessageList.add(errorMessage);
		}
		if (CollectionUtils.isNotEmpty(errorMessageList)) {
			// The separate message groups are joined with ";" into the single PART_END message.
			ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "", null, ExportFileStatusEnum.PART_END.getIndex(), String.join(";", errorMessageList));
		}
		ExportExceptionHelper.getInstance().removeCancelExportLogIdCache(reportExportTaskRequest.getExportLogId());
		if (reportExportTaskRequest != null && CollectionUtils.isNotEmpty(reportExportTaskRequest.getExportDataRequests())) {
			ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()), reportExportTaskRequest);
		}
	}


	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	/**
	 * Replaces the list on the task request, which only the task constructor sets.
	 */
	public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
		reportExportTaskRequest.setExportDataRequests(exportDataRequests);
	}

	/**
	 * Created on first access, so callers never receive null.
	 */
	public Map<Long, Map<Integer, String>> getFloatRowRangeMap() {
		if (floatRowRangeMap == null) {
			floatRowRangeMap = new HashMap<>(16);
		}
		return floatRowRangeMap;
	}

	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
	}

	@Override
	public MessageHandler getMessageHandle() {
		return super.getMessageHandle();
	}

	/**
	 * Takes effect only when set before writeToWorkbookV1 builds the base workbook.
	 */
	public void setNeedFlush(boolean needFlush) {
		this.needFlush = needFlush;
	}
}
