/*
 * Runs a dynamic report for Excel requests and returns its results as data rather than drawing a
 * page. The constructor builds a form view for the request, starts the services, marks the page
 * cache with `sourceFrom = excel` and selects the spread. Most entry points then write their
 * output under fixed keys in the spread container's operate map, which is also returned to the
 * caller. Examples are `cellStyle`, `SolutionDimMember`, `rowpartitionDimMems` and the save count.
 * Several page hooks are left empty because there are no controls to show.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOperateReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

public class ExcelDynamicReportProcess extends DynamicReportProcess implements IExcelOpenReportBaseService {

	public ExcelDynamicReportProcess(ExcelOpenReportParams openReportParams, ExcelSpreadContainer spreadContainer){
		// The container is assigned before anything else, because the methods below write into its
		// operate map.
		this.spreadContainer = spreadContainer;
		IFormView view = iniFormView(openReportParams, "eb_executetask");
		setView(view);
		initService();
		this.getPageCache().put("sourceFrom", "excel");
		ExcelSpreadJsAction spreadJsAction = new ExcelSpreadJsAction(this, getSpreadKey());
		spreadJsAction.selectedSpread(this.getPageCache(), openReportParams);
	}

	@Override
	public void cacheSpreadManager() {
		// Besides what the parent caches, the whole spread manager is stored as JSON; a null
		// manager stores null under the key.
		super.cacheSpreadManager();
		// excel需要存放全量的Manager
		this.getPageCache().put("spread_mananger_cache_key", ebSpreadManager == null ? null : EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
	}
	@Override
	protected ExcelOlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea, Map<String, Set<CellDimMember>> alldimensionWithMembers) {
		// The query is bound to this page's id and the rows already refreshed, so results can be
		// matched back to this report.
		return new ExcelOlapQuerySync(this.getTemplateModel(), this.getSpreadManager(), this.getspreadContainer(), this.getView().getPageId(),
				viewArea, this.getRefreshedRows(), alldimensionWithMembers, this.getModelCacheHelper());
	}

	@Override
	public ExcelDynamicReportProcess getReportPlugin(ExcelOpenReportParams openReportParams) {
		// The same instance is returned after the parameters are applied, so it serves as its own
		// plugin.
		setReportPlugin(this, openReportParams);
		return this;
	}

	@Override
	public void initialize() {
		initService();
	}

	@Override
	public void cacheCurTemplateModel(AbstractReportPlugin cachePlugin) {
		// The argument is not used; the current template model is cached through the parent.
		super.cacheTemplateModel();
	} 

	/**
	 * 更新单元格
	 * @param openReportParams
	 * @return
	 */
	public LinkedHashMap<String, Object> cellValueUpdate(ExcelOpenReportParams openReportParams) {
		// Values are updated first, then the number formats of the same cells are read, so the
		// styles reflect the updated sheet.
		pluginCellValueUpdate(openReportParams);
		this.getCellStyle(openReportParams);
		return getSpreadContainer(this).getOperateMaps();
	}

	/**
	 * 视图计算时，插入一个视图计算前的动作
	 */
	public void viewComputeProcess(Object args) {
		// Without a start position there is no cell to resolve, so no rule object is produced.
		String pointStr = getSpreadSelector().getStartPosition();
		if (pointStr == null)
			return;
		// The rule object is written into the operate map only when one is found, so callers must
		// treat a missing key as "no rule".
		ExcelReportShowBizRuleBo reportShowBizRuleBo = new ExcelReportHelper().getBizRuleObjByDimMembs(getFormShowParameter(pointStr));
		if(reportShowBizRuleBo != null) {
			((ExcelSpreadContainer) this.spreadContainer).getOperateMaps().put("ReportShowBizRuleBo", reportShowBizRuleBo);
		}
	}

	/**
	 * 数据钻取回写
	 */
	@Override
	public void drillthrough(final Object param) {
		try {
			ExcelDrillThroughHelper helper01 = new ExcelDrillThroughHelper(getSpreadSelector(),getSpreadManager(),getTemplateModel());
			// The row members are moved into a partition on the helper's model before collecting,
			// so the solution members below include the row context.
			ITemplateModel templateModel_temp = helper01.getTemplateModel().transforRowDimIntoPageDim().collect();
			//获取默认成员
			Map<String,String> defaultmember= helper01.getDefaultMember();
			//获取当前界面视图维成员
			for(Map.Entry<String,PageViewDimMember> stringStringEntry:getSpreadManager().getPageViewDims().entrySet()){
				// Page view members overwrite defaults with the same dimension key, so the current
				// page selection wins.
				defaultmember.put(stringStringEntry.getKey(),stringStringEntry.getValue().getNumber());
			}
			List<AdHocSolutionDimMember> returns = new ExcelReportHelper().getSolutionDimMembers(templateModel_temp, defaultmember,this.getModelCacheHelper());
			// Nothing is written when no solution members are returned, so all three keys are
			// either present together or absent.
			if (returns.size() > 0) {
				LinkedHashMap<String, Object>  operateMaps =  ((ExcelSpreadContainer) this.spreadContainer).getOperateMaps();
				operateMaps.put("SolutionDimMember", returns);
				operateMaps.put("DatasetID", templateModel_temp.getTemplateBaseInfo().getDatasetID());
				operateMaps.put("dimenstionViews", templateModel_temp.getDimensionView());
			}
		}catch(Exception e) {
			// Failures are shown as a notification and not rethrown, so the caller's operate map
			// simply lacks the drill-through keys.
			this.getView().showErrorNotification(e.getMessage());
		}
	}
	
	private void getCellStyle(ExcelOpenReportParams openReportParams) {
		List<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea> returns = new ArrayList<>(16);
		// The value is expected to be a list of maps holding `r` and `c` cell coordinates. For
		// example, `{"r":3,"c":5}` yields the cell at row 3, column 5 of the first sheet.
		List<Object> values = (List<Object>) openReportParams.getValue();
		if (values==null||values.size() == 0) {
			return;
		}
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);
		for (Object object : values) {
			Map<String, Object> jsonMap = (Map<String, Object>)object;
			// Null or empty entries are skipped, so only listed cells get a style.
			if (jsonMap == null || jsonMap.size() == 0) {
				continue;
			}
			int row = Integer.parseInt(jsonMap.get("r").toString());
			int col = Integer.parseInt(jsonMap.get("c").toString());
			ECell cell = sheet.getECellNotAdd(row, col);
			ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea cellArea1 = new ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea(row, col);
			CellStyleInfo style = new CellStyleInfo();
			cellArea1.setStyle(style);
			// Only the cell's formatter is copied into the style; other style properties stay
			// unset.
			style.setFm(((StyleCell) cell).getFormatter());
			returns.add(cellArea1);
		}
		((ExcelSpreadContainer) this.spreadContainer).getOperateMaps().put("cellStyle", returns);
	}

	@Override
	protected void rebuildPageView() {
		ITemplateModel templateModel = this.getTemplateModel();

		// Page view members are rebuilt without drawing a view: the page is not locked,
		// permissions are checked and hidden dimensions are left out.
		setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(), templateModel, this.getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setNeedCheckPerm(true);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(this.getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());
		pageViewPanelDraw.buildWithOutView();
	}

	@Override 
	public void cellClick(SpreadSelector selector) {
		super.cellClick(selector);
		// After the parent handles the click, the member map is resolved for the clicked cell's
		// top-left position.
		this.getMemberMapByCell(selector.getStartRow(), selector.getStartCol());
	}

	protected boolean needSetTemplatePageEntity() {
		return true;
	}

	protected void iniControl() {

	}
	
	@Override
	protected void hideOrShowMenu() {
		
	}

	protected void setPanelVisible() {
	}

	@Override
	public void invokeSpreadJson() {
		super.invokeSpreadJson();
		// The row member index is sent only when an indent column exists.
		if (cellIndetCol >= 0) {
			((ExcelSpreadContainer) this.spreadContainer).getOperateMaps().put("rowpartitionDimMems", getRowpartitionDimMems());
		}
	}

	/**
	 * Returns a JSON-like object that maps each row's member number, on the indented dimension, to
	 * its 1-based row index. For example, with dimNumber `D` and rows holding members `A` and `B`,
	 * the result is `{"dimNumber": "D","A": "1","B": "2"}`. It returns an empty string when there
	 * are no row members or no indent dimension.
	 */
	private String getRowpartitionDimMems(){
		IEbSpreadManager ebSpreadManager = getSpreadManager();
		List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
		if(rowPartitionDimMems == null || rowPartitionDimMems.size() == 0){
			return "";
		}
		List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
		String dimNumber = "";
		Map<Integer, List<ECell>> indentcells = getSpreadManager().getIndentcells();
		// 取第一组非空缩进单元格上的维度编码
		if (indentcells != null && indentcells.size() > 0) {
			for (Map.Entry<Integer, List<ECell>> entry : indentcells.entrySet()) {
				List<ECell> cells = entry.getValue();
				if (cells == null || cells.isEmpty()) {
					continue;
				}
				// The dimension number is taken from the first cell of the first non-empty indent
				// group.
				dimNumber = (String) cells.get(0).getUserObject("dimnumber");
				break;
			}
		}
		if(StringUtils.isEmpty(dimNumber)) {
			return "";
		}
		// If the dimension is not among the row partition dimensions, the index stays 0 and the
		// first dimension's members are used.
		int c = 0;
		for(int i = 0; i < rowpartitionDims.size(); i++){
			if(rowpartitionDims.get(i).compareTo(dimNumber) == 0){
				c = i;
				break;
			}
		}
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append('{');
		stringBuilder.append(String.format("\"%s\": \"%s\",", "dimNumber", dimNumber));
		for(int r = 0; r < rowPartitionDimMems.size(); r++){
			List<CellDimMember> rowPartitionDimMem = rowPartitionDimMems.get(r);
			if(rowPartitionDimMem != null){
				// Rows that are null are skipped, but the index still counts them, so numbering
				// follows the original row positions; repeated member numbers produce repeated
				// keys.
				stringBuilder.append(String.format("\"%s\": \"%s\",", rowPartitionDimMem.get(c).getDimMemberNumber(), r + 1));
			}
		}
		// This removes the trailing comma; there is always at least one, from the `dimNumber`
		// pair.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		stringBuilder.append('}');
		return stringBuilder.toString();
	}
	public void afterSaveReoprt(boolean saveSuss) {
	}
	@Override
	public String getMutexKey() {
		return this.getPageCache().get("mutexKey");
	}

	protected LinkedHashMap<String, Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
		return getSpreadContainer(this).getOperateMaps();
	}

	@Override
	protected void getCells(List<BGCell> datas) {
		// The save count is reported as a string, `"0"` when no cells were saved.
		getSpreadContainer(this).getOperateMaps().put(ExcelApiCommon.KEY_SAVEDATAS, datas.isEmpty() ? "0":datas.size()+"");
	}

	public LinkedHashMap<String, Object> spreadF7LookUpDataSub(LookUpDataArgs args) {
		super.spreadF7LookUpData(args);
		return getSpreadContainer(this).getOperateMaps();

	}

	@Override
	public void subAfterItemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();

		switch (itemKey){
			case "btn_save":
				String modelid=getPageCache().get("KEY_MODEL_ID");
				String processid=getPageCache().get("current_report_id");
				String orgViewId=getPageCache().get("CURRENT_ORG_VIEW");
				// The report status is updated only when both a report id and an org view are
				// cached.
				if(StringUtils.isNotEmpty(processid)&&StringUtils.isNotEmpty(orgViewId)) {
					ApproveBillUtil.updateReportStatus(Long.parseLong(modelid),Long.parseLong(processid),Long.parseLong(orgViewId));
				}
				break;
			default:
				break;
		}

	}

	@Override
	protected void putInSaveDataContext(BgTemplate bgTemplate) {
		// Saves are traced under the template number and tagged as coming from the Excel API.
		OlapTraceServiceHelper.setTraceOpInfo(bgTemplate.getNumber());
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ExcelApi));
	}
}
