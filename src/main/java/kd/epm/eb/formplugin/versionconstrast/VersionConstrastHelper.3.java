package kd.epm.eb.formplugin.versionconstrast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.common.versionconstrast.VersionConstrastSimpleData;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;

public class VersionConstrastHelper implements VersionConstrastConstants {
	private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);



	public List<Member> getMember(String dimNumber, String number, int range, Map<String, List<Long>> viewGroupViewsMap, IModelCacheHelper cachehelper) {
		List<Member> members = new ArrayList<>(10);
		// When the dimension has views, results from every view are concatenated, so a member
		// present in several views appears once per view.
		List<Long> viewIds = viewGroupViewsMap == null ? null : viewGroupViewsMap.get(dimNumber);
		if (viewIds != null && !viewIds.isEmpty()) {
			for (Long viewId : viewIds) {
				List<Member> _members = cachehelper.getMember(dimNumber, viewId, number, range);
				if (_members != null) {
					members.addAll(_members);
				}
			}
			return members;
		} else {
			return cachehelper.getMember(dimNumber, 0L, number, range);
		}

	}


	/**
	 * This returns the first match in view order, or null if no view has it; with no views it
	 * looks in view 0.
	 */
	public Member getMember(String dimNumber, Long memberId, Map<String, List<Long>> viewGroupViewsMap, IModelCacheHelper cachehelper) {
		List<Long> viewIds = viewGroupViewsMap == null ? null : viewGroupViewsMap.get(dimNumber);
		if (viewIds != null && !viewIds.isEmpty()) {
			for (Long viewId : viewIds) {
				Member m = cachehelper.getMember(dimNumber, viewId, memberId);
				if (m != null) {
					return m;
				}
			}
			return null;
		} else {
			return cachehelper.getMember(dimNumber, 0L, memberId);
		}

	}

	public Member getMember(String dimNumber, String memberNumber, Map<String, List<Long>> viewGroupViewsMap, IModelCacheHelper cachehelper) {
		List<Long> viewIds = viewGroupViewsMap == null ? null : viewGroupViewsMap.get(dimNumber);
		if (viewIds != null && !viewIds.isEmpty()) {
			for (Long viewId : viewIds) {
				Member m = cachehelper.getMember(dimNumber, viewId, memberNumber);
				if (m != null) {
					return m;
				}
			}
			return null;
		} else {
			return cachehelper.getMember(dimNumber, 0L, memberNumber);
		}

	}

	/**
	 * 保存版本对比并删除其历史对比报告数据（每个dto只执行一次）
	 */
	private void deleteHistory(VersionConstrastCheckDto dto, DynamicObject vco) {
		// The flag is set before the transaction runs, so a later call with the same dto never
		// saves or deletes again, even if this attempt throws.
		if (dto == null || dto.isHasDeletedHistory()) {
			return;
		} else {
			dto.setHasDeletedHistory(true);
			// requiresNew commits this save and delete apart from any transaction the caller
			// holds.
			try( TXHandle tx = TX.requiresNew("deleteVersionContrastReport")){
				SaveServiceHelper.save(new DynamicObject[]{vco});
				QFilter filter = new QFilter("verconstrast.id", "=", vco.getLong("id"));
				DeleteServiceHelper.delete("bgm_versioncontrastreport", filter.toArray());
			}



		}

	}

	/**
	 * 查询目标报表
	 */
	private DynamicObject queryTargetProcess(VersionConstrastParam param, Long targetversionid, Long targetdatatypeid) {
		DynamicObject curProcess = BusinessDataServiceHelper.loadSingleFromCache(param.getProcessId(), "eb_reportprocess", "id,template.id,entity.id,period.id");
		if (curProcess == null) {
			return null;
		}
		// The target report shares template, entity and period with the current one and differs
		// only in version and data type.
		QFilter filter = new QFilter("model.id", "=", param.getModelId());
		filter.and("template.id", "=", curProcess.getLong("template.id"));
		filter.and("entity.id", "=", curProcess.getLong("entity.id"));
		filter.and("period.id", "=", curProcess.getLong("period.id"));
		filter.and("version.id", "=", targetversionid);
		filter.and("datatype.id", "=", targetdatatypeid);
		DynamicObject targetProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "id,template.id", filter.toArray());
		return targetProcess;
	}

	/**
	 * 判断浮动行是否相同
	 */
	private void queryFloatRows(AbstractFormPlugin plugin, VersionConstrastParam param, DynamicObject vco, VersionConstrastCheckDto dto) {

		if (plugin == null || param == null || param.getFloatRow() == null || vco == null || dto == null) {
			return;
		}
		//是否有浮动行
		if (!param.isHasFloat()) {
			return;
		}
		// Both target fields are cleared first, so any early return below leaves the dto without a
		// target from an earlier run.
		dto.setTargetProcessType(null);
		dto.setTargetSchemeId(null);
		//查询目标结果
		DynamicObject targetProcess = queryTargetProcess(param, vco.getLong("targetversion.id"), vco.getLong("targetdatatype.id"));
		if (targetProcess == null) {
			return;
		}
		ITemplateModel templateModel = ExportHelper.buildTemplateModel(ExportHelper.queryTemplateDynamicObj(targetProcess.getLong("template.id")), plugin.getPageCache(), StringUtils.isNotEmpty(param.getCurrentEntityViewId()) ? IDUtils.toLong(param.getCurrentEntityViewId()) : null);
		templateModel.setModelId(param.getModelId());

		AbstractReportPlugin reportPlugin = new FixReportProcess();
		// For VersionConstrastPlugin the report plugin is bound to the main view rather than the
		// plugin's own view.
		if (plugin instanceof VersionConstrastPlugin) {
			reportPlugin.setView(plugin.getView().getMainView());
		} else {
			reportPlugin.setView(plugin.getView());
		}

		reportPlugin.initialize();
		reportPlugin.setProcessId(targetProcess.getLong("id"));
		reportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(targetProcess.getLong("id"), "eb_reportprocess");
		boolean isFromTask = ProcessTypeEnum.TASK.getNumber().equals(param.getProcessType());
		if (dynamicObject == null) {
			log.info("queryTargetProcess-dynamicObject-null");
			return;
		}
		long modelId = dynamicObject.getLong("model.id");
		Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance().getReportProcessQuote(dynamicObject.getLong("id"), modelId);
		//如果没有报表的引用 直接返回
		if (quotes == null || quotes.isEmpty()) {
			log.info("queryTargetProcess-quotes-null");
			return;
		}
		Long reportOrTaskIdLong = null;
		//当前是报表取编制方案，当前是任务取任务
		if (ProcessTypeEnum.REPORT.getNumber().equals(param.getProcessType())) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(), "eb_schemeassign");
			reportOrTaskIdLong = obj.getLong("scheme.id");
		} else if (param.getProcessType().equals(ProcessTypeEnum.TASK.getNumber())) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(), "eb_taskprocess");
			reportOrTaskIdLong = obj.getLong("task.id");
		}
		//遍历引用类型进行查找
		reportPlugin.setTaskProcessId(0L);
		if (isFromTask) {
			//找当前的任务引用 能不能找到
			ReportProcessQuote quoto = null;
			Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
			if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
				for (ReportProcessQuote q : reportProcessQuotes) {
					// The quote whose task id equals the current task is taken at once; failing
					// that, the first quote the set yields is kept as the fallback, so set order
					// decides which one wins.
					if (IDUtils.isNotNull(param.getTaskProcessId())&&   q.getReportOrTaskIdLong().equals(reportOrTaskIdLong)) {
						quoto = q;
						break;
					}
					if (quoto == null) {
						quoto = q;
					}
				}


				if (quoto != null) {
					reportPlugin.setTaskProcessId(quoto.getSourceId2());
					reportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
				}

			} else {
				log.info("没有找到任务找编制方案看能否找到引用");
				reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
				if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
					ReportProcessQuote next = reportProcessQuotes.iterator().next();
					reportPlugin.setTaskProcessId(next.getSourceId());
					reportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
				}

			}

		} else {
			ReportProcessQuote quoto = null;
			Set<ReportProcessQuote> reportProcessQuotes = quotes.get(ProcessTypeEnum.REPORT);
			if (!CollectionUtils.isEmpty(reportProcessQuotes) && IDUtils.isNotNull(reportOrTaskIdLong)) {

				QFilter qFilter = new QFilter("model", "=", modelId);
				qFilter.and("scheme", "=", reportOrTaskIdLong);
				DynamicObjectCollection id = QueryServiceHelper.query("eb_schemeassign", "id",
						new QFilter[]{qFilter});

				if (!CollectionUtils.isEmpty(id)) {


					Set<Long> idSet = id.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

					// This prefers a quote whose sourceId2 is one of the scheme assignments of
					// this model and scheme; otherwise the first quote iterated is kept.
					for (ReportProcessQuote q : reportProcessQuotes) {
						if (idSet.contains(q.getSourceId2())) {
							quoto = q;
							break;
						}
						if (quoto == null) {
							quoto = q;


						}


					}

					if (quoto != null) {
						reportPlugin.setTaskProcessId(quoto.getSourceId2());
					}
				}


			}

			// If no scheme-based quote was found, this falls back to the first task quote and
			// switches the type to TASK.
			if (IDUtils.isNull(reportPlugin.getTaskProcessId())) {

				reportProcessQuotes = quotes.get(ProcessTypeEnum.TASK);
				log.info("没有找到方案找任务看能否找到引用");
				if (!CollectionUtils.isEmpty(reportProcessQuotes)) {
					ReportProcessQuote next = reportProcessQuotes.iterator().next();
					reportPlugin.setTaskProcessId(next.getSourceId2());
					reportPlugin.setProcessType(ProcessTypeEnum.TASK.getNumber());
				}
			}








		}

		// The dto records a target scheme and type only when a task process id was resolved.
		if (IDUtils.isNull(reportPlugin.getTaskProcessId())) {
			log.info("no-found-taskprocessid");
			return;
		}
		dto.setTargetSchemeId(reportPlugin.getTaskProcessId());
		dto.setTargetProcessType(reportPlugin.getProcessType());


		//处理默认维度值
		Map<String, String> defaultDimMemberMap = new HashMap<>(10);
		IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(param.getModelId());
		if (param.getDefaultDimMember() != null) {
			for (Map.Entry<String, Long> entry : param.getDefaultDimMember().entrySet()) {
				// Version and data type come from the comparison's target, not from the default
				// members; the other dimensions are resolved through their views.
				if (SysDimensionEnum.Version.getNumber().equals(entry.getKey())) {
					defaultDimMemberMap.put(entry.getKey(), cachehelper.getDimension(entry.getKey()).getMember(0L, vco.getLong("targetversion.id")).getNumber());
				} else if (SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
					defaultDimMemberMap.put(entry.getKey(), cachehelper.getDimension(entry.getKey()).getMember(0L, vco.getLong("targetdatatype.id")).getNumber());
				} else {
					defaultDimMemberMap.put(entry.getKey(), this.getMember(entry.getKey(), entry.getValue(), param.getViewGroupViewsMap(), cachehelper).getNumber());
				}
			}
		}

		templateModel = ExportHelper.setDefaultPageDimMapToTemplateModel(defaultDimMemberMap, templateModel, cachehelper);

		reportPlugin.setTemplateModel(templateModel);
		reportPlugin.setCurrentEntityNumber(param.getCurrentEntityNumber());
		reportPlugin.setCurrentEntityLongNumber(param.getCurrentEntityLongNumber());
		reportPlugin.setCurrentEntityViewId(param.getCurrentEntityViewId());
		plugin.getView().getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
		if (StringUtils.isNotEmpty(param.getPeriodId())) {
			plugin.getView().getPageCache().put("CURRENT_PERIOD", param.getPeriodId());
		}

		reportPlugin.setFilterMemberMap(new ArrayList<>(1));
		reportPlugin.afterCreateNewData(null);
		//获取浮动行
		Set<String> targetFloatRows = buildFloatRow(reportPlugin);
		if (targetFloatRows == null || targetFloatRows.isEmpty()) {
			return;
		}
		// After removal only the target's rows that are missing from the current report remain.
		// For example, target {A,B,C} minus current {B} leaves 2 rows.
		targetFloatRows.removeAll(param.getFloatRow());
		if (!targetFloatRows.isEmpty()) {
			VersionConstrastData data = new VersionConstrastData();
			data.setDynamicrow(true);
			data.setMember(ResManager.loadKDString("差异的浮动行", "VersionConstrastHelper_3", "epm-eb-formplugin"));
			data.setCurValue(
					ResManager.loadResFormat("%1%2比%3%4多%5行内容。", "VersionConstrastHelper_4", "epm-eb-formplugin", vco.getString("targetversion.name"),
							vco.getString("targetdatatype.name"), vco.getString("curversion.name"), vco.getString("curdatatype.name"),
							targetFloatRows.size()));
			data.setDiffValue(String.valueOf(targetFloatRows.size()));
			DynamicObject floatObj = buildReport(data, vco, new HashMap<>(), cachehelper, new LinkedList<>());
			if (floatObj != null) {
				// The float-row difference adds 1 to diffcount however many rows differ.
				vco.set("diffcount", vco.getInt("diffcount") + 1);
				// Old comparison reports are deleted before the float report is saved, so the new
				// row is not removed with them.
				deleteHistory(dto, vco);
				try(TXHandle tx= TX.requiresNew("saveVersionContrastFloat")){
					SaveServiceHelper.save(new DynamicObject[]{floatObj});
				}



			}

			// The note is set after buildReport, so the saved float report is built without the
			// row list.
			data.setCurNote(JSONUtils.toString(targetFloatRows));
			dto.setFloatRow(data);
		}
	}

	/**
	 * 获取显示单位
	 */
	private DataUnitEnum getUnit(VersionConstrastParam param) {
		String unit = param.getUnit();
		// An empty unit means YUAN; a non-numeric unit makes parseInt throw.
		DataUnitEnum unitEnum = DataUnitEnum.YUAN;
		if (StringUtils.isNotEmpty(unit)) {
			unitEnum = DataUnitEnum.getEnumByIndex(Integer.parseInt(unit));
		}
		return unitEnum;
	}

	/**
	 * 构建指标样式
	 */
	private Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> buildStyleMap(VersionConstrastParam param) {
		return param.getUnitSetting();
	}


	/**
	 * 查询指标的数据类型和小数位
	 */
	public void queryDecimalnums(IModelCacheHelper modelCache, Map<String, String> metricDataTypes, Map<String, Integer> decimalnums) {

		QFilter filter = new QFilter("model", "=", modelCache.getModelobj().getId());
		filter.and(new QFilter("dimension", "=", modelCache.getDimension(SysDimensionEnum.Metric.getNumber()).getId()));
		DynamicObjectCollection col = QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "id,number,datatype,decimalnum", filter.toArray());
		if (col != null) {
			// If two members share a number, the later row overwrites the earlier in both maps.
			col.forEach(f -> {
				metricDataTypes.put(f.getString("number"), f.getString("datatype"));
				decimalnums.put(f.getString("number"), f.getInt("decimalnum"));
			});

		}

	}

	private Map<String, DataUnitEnum> dataunits =  new HashMap<>();

	/**
	 * The map is filled on first call, keyed by each enum's value.
	 */
	public Map<String, DataUnitEnum> getDataunits(){
		if(dataunits.isEmpty()){
			for(DataUnitEnum dataunit:DataUnitEnum.values()){
				dataunits.put(dataunit.getValue(),dataunit);
			}
		}
		return dataunits;
	}


	/**
	 * 构建精度和单位
	 */
	private void setUnitPrecision(Map<String, Integer> decimalnums, DataUnitEnum unitEnum, Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean,
					BigDecimal>> styleMap, String metricNumber,
			VersionConstrastSimpleData data) {
		kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal> style = styleMap.get(metricNumber);
		// Precision is null for a metric number missing from decimalnums.
		data.setPrecision(decimalnums.get(metricNumber));
		if (style == null) {
			data.setUnit(unitEnum);
		} else {
			// p1 true keeps the report unit; otherwise p2's integer value selects the unit, and an
			// unknown value falls back to YUAN.
			if (style.p1) {
				data.setUnit(unitEnum);
			} else {
				data.setUnit(getDataunits().get(String.valueOf(style.p2.intValue())));
			}
			if (data.getUnit() == null) {
				data.setUnit(DataUnitEnum.YUAN);

			}
		}
	}

	/**
	 * 同步数据
	 */
	private void syncDatas(List<VersionConstrastNode> leafNodes) {
		if (leafNodes != null) {
			//true是清空值
			boolean isClearData = leafNodes.size() > 10000;
			for (VersionConstrastNode node : leafNodes) {
				node.syncData(isClearData);
			}
		}
	}



	private static final double HEIGH = 36;

	public static final String BORDER = "1px solid #D9D9D9";

	private static final String ALIGN_CENTER = "center";

	private static final String ALIGN_TEXT_LEFT = "flex-start";

	private static final String ALIGN_PANEL_LEFT = "flex-start";

	public static final String HEAD_BACKGROUP = "#F2F2F2";

}
