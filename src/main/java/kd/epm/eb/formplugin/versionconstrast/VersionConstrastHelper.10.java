package kd.epm.eb.formplugin.versionconstrast;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;
import kd.epm.eb.common.versionconstrast.VersionConstrastNode;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.utils.ReportOpenUtil;
import org.jetbrains.annotations.NotNull;

public class VersionConstrastHelper implements VersionConstrastConstants {
	private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);

	/**
	 * Opens the target version's report, positioned on the default dimension members. It does
	 * nothing when the plugin is null or no target process is found.
	 */
	public void openReport(VersionConstrastPlugin versionConstrastPlugin, VersionConstrastParam param, Long targetversionid, Long targetdatatypeid) {
		if (versionConstrastPlugin == null) return;

		try {
			// 获取 报表process信息
			DynamicObject targetProcess = queryTargetProcess(param, targetversionid, targetdatatypeid);
			if (targetProcess == null) return;

			ReportProcessPojo pojo = new ReportProcessPojo();
			pojo.setReportProcessIdLong(targetProcess.getLong("id"));
			pojo.setReportOrTaskIdLong(targetProcess.getLong("id"));
			pojo.setReportProcessTypeString(param.getProcessType());

			Map<String, String> dimensionAndMemberNumberMap = null;
			if(param.getDefaultDimMember() != null && !param.getDefaultDimMember().isEmpty()){
				dimensionAndMemberNumberMap = new HashMap<>(10);
				IModelCacheHelper cachehelper = ModelCacheContext.getOrCreate(param.getModelId());
				for (Map.Entry<String, Long> entry : param.getDefaultDimMember().entrySet()){
					dimensionAndMemberNumberMap.put(entry.getKey(), getMember(entry.getKey(), entry.getValue(), param.getViewGroupViewsMap(), cachehelper).getNumber());
				}
				if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.Version.getNumber())){
					// Version and data type are swapped for the target members only when the
					// default members already contain those dimensions. They are looked up under
					// parent id 0.
					dimensionAndMemberNumberMap.put(SysDimensionEnum.Version.getNumber(), cachehelper.getDimension(SysDimensionEnum.Version.getNumber()).getMember(0L, targetversionid).getNumber());
				}
				if (dimensionAndMemberNumberMap.containsKey(SysDimensionEnum.DataType.getNumber())){
					dimensionAndMemberNumberMap.put(SysDimensionEnum.DataType.getNumber(), cachehelper.getDimension(SysDimensionEnum.DataType.getNumber()).getMember(0L, targetdatatypeid).getNumber());
				}
			}

			// The report or task id starts as the process id. It is replaced here by the scheme or
			// task id, and then again below by the dto's target scheme, whichever is set last.
			if (param.getProcessType() != null && IDUtils.isNotNull(param.getTaskProcessId())) {
				if(param.getProcessType().equals(ProcessTypeEnum.REPORT.getNumber())) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(),
							"eb_schemeassign");
					pojo.setReportOrTaskIdLong(dynamicObject.getLong("scheme.id"));
				}else if(param.getProcessType().equals(ProcessTypeEnum.TASK.getNumber())){
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(param.getTaskProcessId(),"eb_taskprocess");
					pojo.setReportOrTaskIdLong(dynamicObject.getLong("task.id"));
				}
			}

			VersionConstrastCheckDto dto = getCurrentDto(versionConstrastPlugin.getView());
			// The dto's target process type and scheme take precedence over everything set above.
			if (dto != null && dto.getTargetProcessType() != null && dto.getTargetSchemeId() != null){
				pojo.setReportProcessTypeString(dto.getTargetProcessType());
				pojo.setReportOrTaskIdLong(dto.getTargetSchemeId());
			}

			ReportOpenUtil.openReoprt(versionConstrastPlugin.getView(), pojo, dimensionAndMemberNumberMap, null, versionConstrastPlugin.getVersionConstastDto().getFloatRow().getCurNote());
			
		} catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealExceptionNoShowForm(versionConstrastPlugin.getView(), "openReport", e);
		}
	}

	public void versionConstrastRemark(Object versionConstrastDto) {
	}

	public void setVersionConstrastSelected(VersionConstrastPlugin versionConstrastPlugin, boolean isSelected) {
		// The flag is stored only as "true" or removed. An absent key reads as false.
		if (isSelected) versionConstrastPlugin.getPageCache().put(getCacheKey(versionConstrastPlugin, "versionConstrastSelected"), Boolean.TRUE.toString());
		else versionConstrastPlugin.getPageCache().remove(getCacheKey(versionConstrastPlugin, "versionConstrastSelected"));
	}

	public boolean isVersionConstrastSelected(VersionConstrastPlugin versionConstrastPlugin) {
		return Convert.toBool(versionConstrastPlugin.getPageCache().get(getCacheKey(versionConstrastPlugin, "versionConstrastSelected")), false);
	}

	public void cellClick(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, SpreadSelector selector, VersionConstrastCheckDto dto, VersionConstrastPojo versionConstrastObj, VersionConstrastParam param) {
		// Further cell clicks are ignored while a selection is active; clearCellClick resets it.
		if (isVersionConstrastSelected(versionConstrastPlugin)) return;
		if (dto == null || versionConstrastObj == null || param == null || dto.getRoot() == null || dto.getRoot().getChildNode().isEmpty()) return;

		dto.filterCellClick(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());
		if (dto.getSelectedNodes() == null || dto.getSelectedNodes().isEmpty()) return;
		versionConstrastPlugin.cacheVersionConstrastDto(dto);
		setVersionConstrastSelected(versionConstrastPlugin, true);
		setPageInfo(versionConstrastPlugin, dataModel, versionConstrastObj, dto == null || dto.isEmpty());
		// After the selection changes, the list goes back to page 1.
		setCurPageInfo(versionConstrastPlugin, dataModel, 1);
		fillValue(versionConstrastPlugin, dataModel, ModelCacheContext.getOrCreate(param.getModelId()), versionConstrastObj, dto, param);
	}

	public void clearCellClick(VersionConstrastPlugin versionConstrastPlugin, IDataModel dataModel, VersionConstrastCheckDto dto, VersionConstrastPojo versionConstrastObj, VersionConstrastParam param) {
		setVersionConstrastSelected(versionConstrastPlugin, false);
		if (dto == null) return;
		dto.setSelectedNodes(null);
		versionConstrastPlugin.cacheVersionConstrastDto(dto);
		setPageInfo(versionConstrastPlugin, dataModel, versionConstrastObj, dto == null || dto.isEmpty());
		setCurPageInfo(versionConstrastPlugin, dataModel, 1);
		fillValue(versionConstrastPlugin, dataModel, ModelCacheContext.getOrCreate(param.getModelId()), versionConstrastObj, dto, param);
	}

	/**
	 * Locates the clicked row's node and asks the list form to position on its top-left cell.
	 */
	public void rowClick(VersionConstrastPlugin versionConstrastPlugin, Long rowId, VersionConstrastCheckDto dto, VersionConstrastParam param) {
		if (versionConstrastPlugin == null || IDUtils.isNull(rowId) || param == null) return;

		String last = versionConstrastPlugin.getPageCache().get("versionConstrastLastRowClick");
		String last1 = rowId + "," + System.currentTimeMillis();
		// The new click is stored before the interval check, so even an ignored click restarts the
		// timing window for the next one.
		versionConstrastPlugin.getPageCache().put("versionConstrastLastRowClick", last1);
		if (StringUtils.isNotEmpty(last)) {
			String[] lss = last.split(",");
			long lasttime = Long.parseLong(lss[1]);
			// 单双击间隔判断
			if ((lss[0].equals(String.valueOf(rowId)) && System.currentTimeMillis() - lasttime < 600) || System.currentTimeMillis() - lasttime < 400) {
				return;
			}
		}

		// 取最上、最左的单元格，发送定位消息
		VersionConstrastNode node = dto.getRoot().indexOf(rowId);
		if (node == null || node.getPoints() == null || node.getPoints().isEmpty()) return;
		Point result = null;
		// Pick the topmost point (smallest y, which is the row), breaking ties by the leftmost
		// (smallest x, which is the column). The message then sends row first, then column.
		for (Point p : node.getPoints()) {
			if (result == null || (p.y < result.y || (p.y == result.y && p.x < result.x))) result = p;
		}
		if (result == null) return;

		String formId1 = versionConstrastPlugin.getView().getParentView().getFormShowParameter().getFormId();
		CommandParam cmd1 = new CommandParam("bgm_versionconstrast_list", formId1, "versionConstrastRowClick", new Object[] {result.y, result.x});
		versionConstrastPlugin.sendMsg(versionConstrastPlugin.getView(), cmd1);
	}

	// 插入spread行时，调整行
	public void insertFloatRows(VersionConstrastPlugin versionConstrastPlugin, VersionConstrastCheckDto dto, int startRow, int count, int startCol, int endCol) {
		// Nothing is adjusted for an empty tree or a non-positive insert count.
		if (versionConstrastPlugin == null || dto == null || dto.getRoot() == null || dto.getRoot().getChildNode() == null || dto.getRoot().getChildNode().isEmpty() || count <= 0) return;
		List<VersionConstrastNode> nodes = new ArrayList<>(16);
		dto.getRoot().getLeafNodes(nodes);
		boolean isChange = insertFloatRows(nodes, startRow, count, startCol, endCol);
		isChange = isChange || insertFloatRows(dto.getSelectedNodes(), startRow, count, startCol, endCol);
		if (isChange) versionConstrastPlugin.cacheVersionConstrastDto(dto);
	}

	private boolean insertFloatRows(List<VersionConstrastNode> nodes, int startRow, int count, int startCol, int endCol) {
		if (nodes == null || nodes.isEmpty() || count <= 0 || startRow < 0 || startCol < 0 || endCol < 0) return false;

		boolean isChange = false;
		for (VersionConstrastNode node : nodes) {
			if (node.getPoints() == null) continue;

			for (Point p : node.getPoints()) {
				// Only points strictly below startRow and inside the inclusive column range move,
				// and they are shifted in place. With startRow 4 and count 2, a point on row 5
				// goes to row 7, while one on row 4 stays.
				if (p.y > startRow && p.x >= startCol && p.x <= endCol) {
					p.y += count;
					isChange = true;
				}
			}
		}
		return isChange;
	}

	// 统计
	public boolean isShowGptStats(VersionConstrastPlugin versionConstrastPlugin) {
		return Convert.toBool(versionConstrastPlugin.getPageCache().get(getCacheKey(versionConstrastPlugin, "showgptstate")), false);
	}

	// 统计
	public void setShowGptStats(VersionConstrastPlugin versionConstrastPlugin, boolean isShow) {
		if (isShow) versionConstrastPlugin.getPageCache().put(getCacheKey(versionConstrastPlugin, "showgptstate"), Boolean.TRUE.toString());
		else versionConstrastPlugin.getPageCache().remove(getCacheKey(versionConstrastPlugin, "showgptstate"));
	}

	public List<String> getShowColumns(@NotNull AbstractFormPlugin formPlugin) {
		List<Map<String, Object>> listColumns = getUserSetting(formPlugin);
		List<String> showColumns = new ArrayList<>(10);
		// The member column is always shown, and always first.
		showColumns.add("member");
		for (Map<String, Object> columns : listColumns) {
			if (ListFieldsControlPlugin.isListColumnVisible(columns, isList(), isLookup())) {
				showColumns.add(StringUtils.toNoEmptyString(columns.get("listFieldKey")));
			}
		}
		return showColumns;
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getUserSetting(@NotNull AbstractFormPlugin formPlugin) {
		String settingString = formPlugin.getPageCache().get("vc_settingString");
		// An empty string is cached when the user has no setting, so the user config service is
		// not queried again for this page.
		if (settingString == null) {
			settingString = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "bgm_versionconstrast_list");
			if (settingString == null) settingString = "";
			formPlugin.getPageCache().put("vc_settingString", settingString);
		}

		List<Map<String, Object>> listColumns = null;
		if (StringUtils.isNotEmpty(settingString)) {
			listColumns = SerializationUtils.fromJsonStringToList(settingString, Map.class);
			if (listColumns != null && !listColumns.isEmpty()) {
				for (Map<String, Object> listColumn : listColumns) {
					new VersionConstrastHelper().setDefaultColumnSet(listColumn);
				}
			}
		}

		// With no saved or parsable setting, the factory column set is used. Saved columns get
		// their captions refreshed from the entity metadata on every call.
		if (listColumns == null || listColumns.isEmpty()) {
			listColumns = new VersionConstrastHelper().createFactorySetColumnMap();
		} else {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("bgm_versioncontrastreport");
			for (Map<String, Object> map : listColumns) {
				if (map == null) continue;
				String listFieldKey = StringUtils.toNoEmptyString(map.get("listFieldKey"));
				if (StringUtils.isEmpty(listFieldKey)) continue;
				map.put("caption", BgRegisterUtils.getFieldName(entityType, listFieldKey));
			}
		}
		return listColumns;
	}

	private String reportFields = null;
	public String getReportFields() {
		// The field list is built once per helper instance and then reused.
		if (reportFields == null) {
			Set<String> fields = new HashSet<>(16);
			// The set removes fields that appear in both lists, and the regex trims spaces around
			// commas. The joined order follows set iteration order, not listing order.
			fields.addAll(Arrays.asList(("id,verconstrast.id,verconstrast.report.id,entity.id,account.id,budgetperiod.id,currency.id,changetype.id,audittrail.id,metric.id,internalcompany.id,dynamicrow," +
					"curvalue,targetvalue,diffvalue,diffrate,curnote,targetnote,unit,precision").split("\\s*,\\s*")));
			fields.addAll(Arrays.asList(VersionConstrastData.queryFields.split("\\s*,\\s*")));
			reportFields = StringUtils.join(fields, ",");
		}
		return reportFields;
	}

	public boolean isLookup() {
		return false;
	}

	public boolean isList() {
		return false;
	}

	public interface IBuildMember {
		void build(@NotNull VersionConstrastNode parentNode, @NotNull Map<Long, Long> memberMap,
				   @NotNull Map<String, String> memberNumberMap,
				   @NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo,
				   @NotNull IModelCacheHelper modelCache);
	}

	/**
	 * Builds display names and notes for each node and collects a report record per call, saving
	 * them in batches.
	 */
	class BuildMemberNames implements IBuildMember {
		private DynamicObject vco = null;
		private LinkedList<Long> ids = null;
		private List<String> orderDims = null;
		private Map<MembersKey, String> attachs = null;
		private List<DynamicObject> reports = null;
		private StringBuilder names = new StringBuilder();

		private BuildMemberNames(@NotNull List<DynamicObject> reports, Map<MembersKey, String> attachs,
								 @NotNull List<String> orderDims, @NotNull LinkedList<Long> ids, @NotNull DynamicObject vco) {

			this.attachs = attachs;
			this.reports = reports;
			this.orderDims = orderDims;
			this.ids = ids;
			this.vco = vco;
		}
		@Override
		public void build(@NotNull VersionConstrastNode node, @NotNull Map<Long, Long> memberMap,
						  @NotNull Map<String, String> memberNumberMap,
						  @NotNull VersionConstrastCheckDto dto, @NotNull VersionConstrastPojo pojo,
						  @NotNull IModelCacheHelper modelCache) {
			// One builder is reused across calls, so it is reset before each name string is built.
			names.setLength(0);
			for (Long dimId : dto.getShowDimensions()) {
				if (names.length() > 0) names.append(",");
				names.append(getMember(modelCache.getDimension(dimId).getNumber(), memberMap.get(dimId), dto.getViewGroupViewsMap(), modelCache).getName());
			}
			node.getData().setMember(names.toString());
			names.setLength(0);
			for (Long dimId : dto.getDimensions()) {
				if (memberMap.get(dimId) == null) continue;
				if (names.length() > 0) names.append(",");
				// fullMember is a list of "dimension:member" pairs separated by commas. Dimensions
				// with no member in memberMap are skipped.
				names.append(modelCache.getDimension(dimId).getName()).append(":").append(getMember(modelCache.getDimension(dimId).getNumber(), memberMap.get(dimId), dto.getViewGroupViewsMap(), modelCache).getName());
			}
			node.getData().setFullMember(names.toString());

			if (attachs != null && !attachs.isEmpty()) {
				// memberNumberMap is changed in place: it is keyed first with the current version
				// and data type, then with the target ones, to look up each note. The target
				// values remain in the map afterwards.
				memberNumberMap.put(SysDimensionEnum.Version.getNumber(), pojo.getCurVersion().getNumber());
				memberNumberMap.put(SysDimensionEnum.DataType.getNumber(), pojo.getCurDataType().getNumber());
				node.getData().setCurNote(attachs.get(buildMemberKey(memberNumberMap, orderDims)));
				memberNumberMap.put(SysDimensionEnum.Version.getNumber(), pojo.getTargetVersion().getNumber());
				memberNumberMap.put(SysDimensionEnum.DataType.getNumber(), pojo.getTargetDataType().getNumber());
				node.getData().setTargetNote(attachs.get(buildMemberKey(memberNumberMap, orderDims)));
			}
			reports.add(buildReport(node.getData(), vco, memberMap, modelCache, ids));

			// Reports are flushed in batches once more than 1000 have built up, i.e. on the
			// 1001st. Any remainder stays in the list for the caller to save.
			if (reports.size() > 1000) {
				deleteHistory(dto, vco);
				// The save runs in its own new transaction, so it commits independently of any
				// surrounding transaction. The list is cleared only after the save returns.
				try(TXHandle tx = TX.requiresNew("saveVersionContrastReport")) {
					SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
					reports.clear();
				}
			}
		}
	}
}
