package kd.epm.eb.formplugin.versionconstrast;

import com.google.common.collect.Lists;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Collects, for version comparison, the report cells whose members carry the current version and
 * data type, keyed by dimension id to member id, with their sheet coordinates.
 */
public class VersionConstrastHelper implements VersionConstrastConstants {

	private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);

	/**
	 * Returns null unless the plugin is a fixed report with floating rows; stays null when no area
	 * has float infos, even though the float query still runs.
	 */
	private Set<String> buildFloatRow(AbstractReportPlugin reportPlugin) {
		if(!(reportPlugin instanceof FixReportProcess) || !reportPlugin.getSpreadManager().isHasFloat()) {
			return null;
		}
		Set<String> floatRow = null;
		// Any failure is logged and reported to the view, and the set built so far is returned
		// instead of throwing.
		try{
			FixReportProcess fixPlugin = (FixReportProcess)reportPlugin;
			IModelCacheHelper modelcache = fixPlugin.getModelCacheHelper();
			if (fixPlugin.getTemplateModel() != null && fixPlugin.getTemplateModel().getAreaRanges() != null) {
				for (IMultiAreaSetting area : fixPlugin.getTemplateModel().getAreaRanges()) {
					if(area.getFloatInfos() != null && !area.getFloatInfos().isEmpty()) {
						floatRow = new HashSet<>(16);
						break;
					}
				}
			}
			OlapQuerySync olapQuerySync = new OlapQuerySync(fixPlugin.getTemplateModel(),fixPlugin.getSpreadManager(),fixPlugin.getspreadContainer(), modelcache);
			olapQuerySync.setProcessId(fixPlugin.getTaskProcessId());
			olapQuerySync.setProcessType(fixPlugin.getProcessType());
			Member orgMember =  modelcache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(fixPlugin.getCurrentEntityViewId()), fixPlugin.getCurrentEntityNumber());
			if(orgMember != null) {
				olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
				olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
				fixPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
			}
			List<Map<String, List<MemberCondition>>> filterMemberList = fixPlugin
					.getFilterWithFilterAndCentralized();
			List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
			if (CollectionUtils.isNotEmpty(filterMemberList)) {
				Long modelId = modelcache.getModelobj().getId();
				MemberPropCache memberPropCache = fixPlugin.getModelPropCache(modelId);
				IModelCacheHelper modelCacheHelper = fixPlugin.getModelCacheHelper(modelId);
				Long bizModel = fixPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel();
				ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache,
						modelCacheHelper, filterMemberNumberList, bizModel, fixPlugin.getCurrentEntityNumber());
			}
			if (CollectionUtils.isNotEmpty(filterMemberNumberList)) {
				olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
			}
			List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
			if(floatRows != null && floatRow != null){
				// Key format is area number, then "!dim_item" per floating dimension, e.g.
				// "A1!Account_1001!Entity_E01"; the builder is reset for each row.
				StringBuilder key = new StringBuilder();
				for(FloatRows row:floatRows){
					if(row.getFloatRows() != null){
						for(FloatRows.FloatRow oneRow:row.getFloatRows()){
							key.setLength(0);
							key.append(row.getNumber());
							// Float dimensions and a row's col items are read by the same index,
							// so both lists are assumed to line up in order.
							for(int d=0;d<row.getFloatDims().size();d++){
								key.append("!");
								key.append(row.getFloatDims().get(d)).append("_");
								key.append(oneRow.getColItems().get(d));
							}
							floatRow.add(key.toString());
						}
					}
				}
			}
		}catch (Throwable e) {
			log.error(e);
			CommonServiceHelper.dealException(reportPlugin.getView(), "buildFloatRow", e);
		}
		return floatRow;
	}

	//构建行列
	private VersionConstrastCheckDto buildRowCol(@NotNull IBgTaskExecutePlugin bgFormPlugin, AbstractReportPlugin reportPlugin, Long curversionid, Long curdatatypeid, Map<String, List<Long>> viewGroupViewsMap) {
		// Only dynamic and fixed reports are handled; any other plugin type yields null.
		if (reportPlugin instanceof kd.epm.eb.formplugin.report.reportview.DynamicReportProcess) {
			return buildDynamicReportColRow((kd.epm.eb.formplugin.report.reportview.DynamicReportProcess) reportPlugin, curversionid, curdatatypeid, viewGroupViewsMap);
		} else if (reportPlugin instanceof FixReportProcess) {
			return buildFixReportColRow(bgFormPlugin, (FixReportProcess) reportPlugin, curversionid, curdatatypeid, viewGroupViewsMap);
		}
		return null;
	}

	private VersionConstrastCheckDto buildFixReportColRow(IBgTaskExecutePlugin bgFormPlugin, FixReportProcess reportPlugin, Long curversionid, Long curdatatypeid, Map<String, List<Long>> viewGroupViewsMap) {
		VersionConstrastCheckDto rowCol = new VersionConstrastCheckDto();
		IEbSpreadManager spreadManager=reportPlugin.getSpreadManager();
		// The model cache comes from the task plugin's model id, not from the report plugin.
		IModelCacheHelper modelcache=ModelCacheContext.getOrCreate(bgFormPlugin.getModelId());
		modelcache.getDimensionList(spreadManager.getDatasetid()).forEach(f -> rowCol.getDimensions().add(f.getId()));
		Long versionDimId = modelcache.getDimension(SysDimensionEnum.Version.getNumber()).getId();
		Long datatypeDimId = modelcache.getDimension(SysDimensionEnum.DataType.getNumber()).getId();
		Map<Long, Long> members = new HashMap<>(10);
		Map<Long, Long> pagemembers = new HashMap<>(10);
		Map<Long, Long> rowmembers = new HashMap<>(10);
		if (spreadManager.getPageViewDims() != null) {
            for (Map.Entry<String, PageViewDimMember> f : spreadManager.getPageViewDims().entrySet()) {
            	Long viewId = null;
				try{
					Dimension dim = modelcache.getDimension(f.getKey());
					viewId = DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), dim.getNumber(), null);
					pagemembers.put(dim.getId(), modelcache.getMember(f.getKey(), viewId, f.getValue().getNumber()).getId());
				}catch (Throwable e) {
					log.info("key:" + f.getKey() + " number = " + f.getValue().getNumber() + " viewId = " + viewId);
					throw e;
				}
            }
        }
		// The virtual model callback is asked for rows 0 to 1000000 and columns up to the value
		// area's last column, meant to cover every floating row; failures here are only
		// debug-logged and the scan goes on.
		if(spreadManager.isHasFloat()) {
			try{
				LinkedHashMap dataInfo=new LinkedHashMap(10);
				LinkedHashMap<String ,Integer> data=new LinkedHashMap<>(16);
				dataInfo.put("data",data);
				data.put("topRow",0);
				data.put("bottomRow",1000000);
				data.put("leftCol",0);
				data.put("rightCol",((FixSpreadManager)spreadManager).getValueStartEnds().getX_end());
				reportPlugin.virtualModelCallBack(dataInfo);
			}catch (Throwable e) {
				log.debug("", e);
			}
		}
		for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
			MultiAreaManager.ValueArea valueRowColStart=multiAreaManager.getValueAreaStart();
			int row_start=valueRowColStart.getRow_start(); //数据区域开始的行
			int col_start=valueRowColStart.getCol_start(); //数据区域开始的列
			List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
			List<String> col_dimnums = multiAreaManager.getColpartitionDims();
			int rowHeadDimsCount = row_dimnums.size();
			if (multiAreaManager.getRowHeaders() != null){
				rowHeadDimsCount = multiAreaManager.getRowHeaders().size();
			}
			int colHeadDimsCount = col_dimnums.size();
			int rowSize = multiAreaManager.getRowpartitionDimMems().size();
			int colSize = multiAreaManager.getColpartitionDimMems().size();
			Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
			// Area page dimensions are written into the shared pagemembers map, so they replace
			// report-level entries and also stay for the areas that follow.
			if (areaPageViewDims != null) {
				areaPageViewDims.entrySet().forEach(f -> {
					pagemembers.put(modelcache.getDimension(f.getKey()).getId(),
							modelcache.getMember(f.getKey(),
									DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(),
											spreadManager.getDatasetid(), f.getKey(), multiAreaManager.getAreaIndex()),
									f.getValue().getNumber()).getId());
				});
			}
			//row的计算需要加上列的层级
			for (int y = 0; y <= multiAreaManager.getAreaRange().getY_end() + row_start + colHeadDimsCount; y++) {
				//行坐标
				//浮动情况下行rows(Y)不一定能代表绝对行
				int row = multiAreaManager.getFloatonWhere() == 1 ? y - row_start - colHeadDimsCount : y - row_start;
				// Rows outside the area's partition member list are skipped.
				if (row < 0 || row > rowSize - 1) {
					continue;
				}
				List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
				if (row_dimMembers == null || row_dimMembers.size() == 0) continue;
				//从成员来
				long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
				if (row_dimnums.size() != rowDimCount) {
					continue;
				}
				// rowmembers is reused per row; it must be cleared so members from an earlier row
				// do not leak in.
				rowmembers.clear();
				buildMembers(viewGroupViewsMap, row_dimnums, row_dimMembers, multiAreaManager.getRowDimPosMap(), modelcache, rowmembers);
				//从维度来
				for (Integer x = 0; x <= multiAreaManager.getAreaRange().getX_end() + col_start + rowHeadDimsCount; x++) {
					//列坐标
					int col = multiAreaManager.getFloatonWhere() == 0 ? x - col_start - rowHeadDimsCount : x - col_start;
					if (col < 0 || col > colSize - 1) {
						continue;
					}
					int relativecol = multiAreaManager.getFloatonWhere() == 0 ? col + rowHeadDimsCount : col;
					List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
					if (col_dimMembers == null || col_dimMembers.size() == 0) continue;

					// Order matters: page members first, then row members, then column members, so
					// a later source overrides an earlier one for the same dimension.
					members.clear();
					members.putAll(pagemembers);
					members.putAll(rowmembers);
					buildMembers(viewGroupViewsMap, col_dimnums, col_dimMembers, multiAreaManager.getColDimPosMap(), modelcache, members);
					// A cell is recorded only if both version and data type resolve and equal the
					// current ones; a missing dimension fails the check. The point is the loop's x
					// and y.
					if (curversionid.equals(members.get(versionDimId)) && curdatatypeid.equals(members.get(datatypeDimId))) {
						rowCol.add(members, null, Lists.newArrayList(new Point(x, y)));
					}
				}
			}
		}
		return rowCol;
	}


	private VersionConstrastCheckDto buildDynamicReportColRow(DynamicReportProcess reportPlugin, Long curversionid, Long curdatatypeid, Map<String, List<Long>> viewGroupViewsMap) {
		VersionConstrastCheckDto rowCol = new VersionConstrastCheckDto();
		IEbSpreadManager spreadManager=reportPlugin.getSpreadManager();
		ISheet sheet = spreadManager.getEbook().getSheet(0);
		int valueAreaRowStart = sheet.getValueAreaRowStart();
		int valueAreaColStart = sheet.getValueAreaColStart();
		int realMaxRows = sheet.getRealMaxRows();
		int realMaxCols = sheet.getRealMaxCols();
		List<String> row_dimnums = spreadManager.getRowpartitionDims();
		List<String> col_dimnums = spreadManager.getColpartitionDims();
		IModelCacheHelper modelcache=reportPlugin.getIModelCacheHelper();
		modelcache.getDimensionList(spreadManager.getDatasetid()).forEach(f -> rowCol.getDimensions().add(f.getId()));
		Long versionDimId = modelcache.getDimension(SysDimensionEnum.Version.getNumber()).getId();
		Long datatypeDimId = modelcache.getDimension(SysDimensionEnum.DataType.getNumber()).getId();

		Map<Long, Long> members = new HashMap<>(10);
		Map<Long, Long> pagemembers = new HashMap<>(10);
		Map<Long, Long> rowmembers = new HashMap<>(10);
		if (spreadManager.getPageViewDims() != null) {
			spreadManager.getPageViewDims().entrySet().forEach(f -> {
				pagemembers.put(modelcache.getDimension(f.getKey()).getId(), modelcache.getMember(f.getKey(), DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), spreadManager.getDatasetid(), f.getKey(), null), f.getValue().getNumber()).getId());
			});
		}
		// Dynamic reports index the partition member lists directly by absolute sheet row and
		// column, from the value area start up to but excluding the real max.
		for (int y = valueAreaRowStart; y < realMaxRows; y++) {
			List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(y);
			if (row_dimMembers == null || row_dimMembers.size() == 0) continue;
			rowmembers.clear();
			buildMembers(viewGroupViewsMap, row_dimnums, row_dimMembers, null, modelcache, rowmembers);
			//从维度来
			for (int x = valueAreaColStart; x < realMaxCols; x++) {
				//列坐标
				List<CellDimMember> col_dimMembers = spreadManager.getColpartitionDimMems().get(x);
				if (col_dimMembers == null || col_dimMembers.size() == 0) continue;
				members.clear();
				members.putAll(pagemembers);
				members.putAll(rowmembers);
				buildMembers(viewGroupViewsMap, col_dimnums, col_dimMembers, null, modelcache, members);
				if (curversionid.equals(members.get(versionDimId)) && curdatatypeid.equals(members.get(datatypeDimId))) {
					rowCol.add(members, null, Lists.newArrayList(new Point(x, y)));
				}
			}
		}
		return rowCol;
	}


	/**
	 * Fills rowmembers with dimension id to member id for one header; existing entries for the
	 * same dimension are overwritten.
	 */
	private void buildMembers(Map<String, List<Long>> viewGroupViewsMap, List<String> row_dimnums, List<CellDimMember> row_dimMembers, Map<String, Integer> dimensionIndexMap, IModelCacheHelper modelcache, Map<Long, Long> rowmembers) {
		for (int i = 0; i < row_dimnums.size(); i++) {
			int dimIndex = i;
			// The position map, when given, says where a dimension's member sits in the cell list;
			// otherwise the list is assumed to follow the dimension order.
			if (dimensionIndexMap != null && dimensionIndexMap.get(row_dimnums.get(i)) != null) {
				dimIndex = dimensionIndexMap.get(row_dimnums.get(i));
			}
			//行成员集合
			if (row_dimMembers.get(dimIndex) == null || StringUtils.isEmpty(row_dimMembers.get(dimIndex).getDimMemberNumber())) {
				continue;
			}
			try {
				rowmembers.put(modelcache.getDimension(row_dimnums.get(i)).getId(), getMember(row_dimnums.get(i), row_dimMembers.get(dimIndex).getDimMemberNumber(), viewGroupViewsMap, modelcache).getId());
			} catch (Throwable e) {
				// Logs the header context for diagnosis and rethrows.
				log.info("index = " + i + "row-dimnums = " + JSONUtils.toString(row_dimnums) + " row_dimMembers = " + JSONUtils.toString(row_dimMembers) + "dimensionIndex = " + JSONUtils.toString(dimensionIndexMap));
				throw e;
			}
		}
	}

}
