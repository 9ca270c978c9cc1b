package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报表填报
 */
public class BgTaskExecutePlugin extends AbstractListPlugin
        implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
        HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener,
        MainPage ,ICustomStatusTabAp, ApproveBillEditSupport {


    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum, boolean isNotFromApprovePage){
    	boolean isApproveBill = isApproveBill();
        // 当前获取组织节点
    	if(!checkCurrentLeftNodeIsOrg() && !isApproveBill){
    		this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "BgTaskExecutePlugin_excel_06", "epm-eb-formplugin"));
    		return;
    	}
    	Map<Long,Long> taskProcessIdMap = new HashMap<>(16);
    	List<Long> selectedReportProcessIdSet = this.getSelectedReportProcessIdSet(taskProcessIdMap);
    	if(CollectionUtils.isEmpty(selectedReportProcessIdSet) && !isApproveBill){
    		this.getView().showTipNotification(ResManager.loadKDString("请选择要导出数据的报表。", "BgTaskExecutePlugin_excel_07", "epm-eb-formplugin"));
    		return;
    	}
    	FormShowParameter formShowParameter = new FormShowParameter();
    	if(isApproveBill){
    		formShowParameter.setFormId("bgm_addexportreport");
			formShowParameter.setCaption(ResManager.loadKDString("导出报表选择","ReportPreparationListPlugin_excel_13", "epm-eb-formplugin", new Object[0]));
			formShowParameter.setCustomParam("pageType", "export");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Long currentReportProcessId = 0L;
            // curProcessId is the current report process only when the caller is not the approve
            // page; otherwise it stays 0.
            if(isNotFromApprovePage){
            	currentReportProcessId = this.getCurrentReportProcessId();
            }
            formShowParameter.setCustomParam("curProcessId", currentReportProcessId);
    		// For an approve bill, the map is rebuilt from every entry row, not just the selected
    		// ones. The selection check above is also skipped, so an empty selection still opens
    		// the page.
    		taskProcessIdMap = this.getAllTaskProcessIds();
    	}else{
    		formShowParameter.setFormId("bgm_reportexport");
    		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
    		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    	}
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(this.getAllProcessIds(true)));
    	formShowParameter.setCustomParam("schemeId", IDUtils.toLong(this.getPageCache().get("current_taskp")));
    	formShowParameter.setCustomParam("sourceType", "eb_tasklist");
    	formShowParameter.setCustomParam("model", this.getModelId());
    	formShowParameter.setCustomParam("period", this.getPeriodId());
    	formShowParameter.setCustomParam("dataType", this.getDataTypeId());
    	formShowParameter.setCustomParam("version", this.getVersionId());
    	formShowParameter.setCustomParam("orgViewId", this.getCurrentOrgViewId());
    	// Here the process type is sent Base64-serialized, while the export list sends
    	// ProcessTypeEnum.TASK.getNumber().
    	formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.TASK));
    	if(taskProcessIdMap.size() != 0){
    		// This takes the value of whichever entry the HashMap iterates first. Its order does
    		// not follow row order, so with several selected rows the row that supplies processId
    		// is not fixed.
    		formShowParameter.setCustomParam("processId", taskProcessIdMap.entrySet().iterator().next().getValue());
    	}
    	formShowParameter.setCustomParam("taskProcessIdMap", SerializationUtils.serializeToBase64(taskProcessIdMap));
    	formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
    	formShowParameter.setCustomParam("exportType", exportTypeEnum);
    	if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
    		formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_08", "epm-eb-formplugin"));
    	}
    	// The filter is attached only for data export, and only when the report process plugin has
    	// a non-empty filter.
    	if (exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA
				&& this.getReportProcessPlugin() != null
        		&& CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
			formShowParameter.setCustomParam("filterInfo",
					ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
		}
    	// The close callback id must match the id checked when this page's close event is handled.
    	formShowParameter.setCloseCallBack(new CloseCallBack(this,"reportExportAddActionId"));
    	this.getView().showForm(formShowParameter);
    }


	private MemberDisplayTypeEnum getShowDimType() {
		// The display type is cached per report process id, so switching reports reads a different
		// key.
		final String dimTypeText = this.getPageCache().get("MemberDisplayType" + this.getCurrentReportProcessId());
		if (dimTypeText != null) {
			// The cached text must be an integer, or parseInt throws NumberFormatException. A
			// number that matches no enum index falls through to NAME.
			final int dimTypeIndex = Integer.parseInt(dimTypeText);
			for (final MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
				if (value.index == dimTypeIndex) {
					return value;
				}
			}
		}
		return MemberDisplayTypeEnum.NAME;
	}


	private boolean isShowEmptyRow() {
		final String isEmptyrowsVisible = this.getPageCache().get("isEmptyrowsVisible");
		if (StringUtils.isEmpty(isEmptyrowsVisible)) {
			// 默认是显示空行的
			return true;
		}
		// Only the exact lowercase text "true" counts; any other non-empty value, such as "TRUE",
		// hides empty rows.
		return StringUtils.equals("true", isEmptyrowsVisible);
	}

	private boolean isShowEmptyCol() {
		final String isEmptycolsVisible = this.getPageCache().get("isEmptycolsVisible");
		if (StringUtils.isEmpty(isEmptycolsVisible)) {
			// 默认是显示空列的
			return true;
		}
		// Same rule as for rows: empty means shown, and only "true" keeps columns shown.
		return StringUtils.equals("true", isEmptycolsVisible);
	}


	private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("modelId", this.getModelId());
		formShowParameter.setCustomParam("templateId", this.getTemplateId());
		formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());

		formShowParameter.setCustomParam("processId", this.getProcessId());
		formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
		formShowParameter.setCustomParam("entityName", this.getExportDataEntityName());
		formShowParameter.setCustomParam("versionName", this.getExportDataVersionName());
		formShowParameter.setCustomParam("orgViewId", this.getCurrentOrgViewId());
		formShowParameter.setCustomParam("exportType", exportTypeEnum);
		formShowParameter
				.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据",
						"BgTaskExecutePlugin_excel_09", "epm-eb-formplugin")
						: ResManager.loadKDString("导出模板", "BgTaskExecutePlugin_excel_10", "epm-eb-formplugin"));

		// 加入是否打印 空行 和显示维度类型
		formShowParameter.setCustomParam("isShowEmptyRow", this.isShowEmptyRow());
		formShowParameter.setCustomParam("isShowEmptyCol", this.isShowEmptyCol());
		// When nothing is cached for the current report, this falls back to NAME.
		final MemberDisplayTypeEnum showDimType = this.getShowDimType();
		formShowParameter.setCustomParam("showDimType", showDimType.index);
		ITemplateModel templateModel = this.getTemplateModel();
		// Without a template model the method returns silently. The parameters already set are
		// dropped and no form opens.
		if (templateModel == null) {
			return;
		}

		String currentDataUnitKey = this.getCurrentDataUnitKey();
		if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
			// Only the last character of the data-unit key is passed on; for example, a key
			// "unit3" sends "3". Without a key, the template's own data unit is used.
			String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
			formShowParameter.setCustomParam("dataUnit", changeunit);
		} else {
			formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
		}
		formShowParameter.setCustomParam("processType", ProcessTypeEnum.TASK.getNumber());
		Map<String, String> defaultDimMemberMap = null;

		defaultDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel);

		formShowParameter.setCustomParam("defaultDimMemberMap",
				SerializationUtils.toJsonString(defaultDimMemberMap));
		formShowParameter.setFormId("bgm_exportreportlist");
		// The close event is routed by this callback id.
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"exportReportList"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("billstatus", this.getBillStatus());
		if (this.getReportProcessPlugin() != null
				&& CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
			formShowParameter.setCustomParam("filterInfo",
					ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
		}
		if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
			formShowParameter.setCaption(ResManager.loadKDString("模板导出", "BgTaskExecutePlugin_excel_11", "epm-eb-formplugin"));
		}
		formShowParameter.setShowTitle(true);
		this.getView().showForm(formShowParameter);
	}


	// 打开规则执行记录列表
	 public void openReportRuleExecList() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("modelId", this.getModelId());
		// Sent as "number-name" of the template, for example "T01-Budget".
		formShowParameter.setCustomParam("template", this.getReportProcessPlugin().getTemplateModel()
				.getTemplateBaseInfo().getNumber()
				+ "-"
				+ this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo()
						.getName());
		formShowParameter.setCustomParam("entityId", this.getCurrentOrgId());
		formShowParameter.setCustomParam("reportProcessId", this.getCurrentReportProcessId());
		// 当前要打开的表的范围

		Map<String, Set<String>> allMembers = this.getReportProcessPlugin().getSpreadManager()
				.getAlldimensionWithMembers();
		formShowParameter.setCustomParam("allMembers", JsonUtils.getJsonString(allMembers));

		Map<String, Long> viewMap = this.getReportProcessPlugin().getTemplateModel().getDimemsionViews();
		formShowParameter.setCustomParam("viewMap", JsonUtils.getJsonString(viewMap));

		formShowParameter.setCustomParam("bizModelId", this.getReportProcessPlugin().getTemplateModel()
				.getTemplateBaseInfo().getBizModel());

		formShowParameter.setFormId("eb_reportruleexeccase");
		formShowParameter.setCaption(
				ResManager.loadKDString("规则执行记录列表", "BgTaskExecutePlugin_excel_13", "epm-eb-formplugin"));
		// The close event is routed by this callback id.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "reportRuleExec"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}

   

    /**
     * 获取当前组织视图ID
     */
    private Long getCurrentOrgViewId(){
        Long taskListId = IDUtils.toLong(this.getPageCache().get("current_taskp"));
        Long bizModeId = this.getBizModelByTaskPack(taskListId);
        // The default view depends on the model, the task pack's business model and the task pack
        // itself.
        return BgTaskDeployListService.getInstance().getDefaultViewId(this.getModelId(),bizModeId,taskListId);
    }

    /**
     * 返回当前任务的预算期间、版本、数据类型
     */
    private Map<String,Long> getDVBByCurrentTaskp(){
        Map<String,Long> map = new HashMap<>(3);
        // Only the three id fields are loaded. If the task pack is not found, the map comes back
        // empty, so callers must handle missing keys.
        DynamicObject taskP = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist", "datatype.id,version.id,year.id");
        if(taskP != null){
            map.put(SysDimensionEnum.DataType.getNumber(),taskP.getLong("datatype.id"));
            map.put(SysDimensionEnum.Version.getNumber(),taskP.getLong("version.id"));
            map.put(SysDimensionEnum.BudgetPeriod.getNumber(),taskP.getLong("year.id"));
        }
        return map;
    }
    
    
	protected Map<String, String> getDVBNameByCurrentTaskp() {
		Map<String, String> map = new HashMap<>(3);
		DynamicObject taskP = BusinessDataServiceHelper.loadSingle(
				IDUtils.toLong(this.getPageCache().get("current_taskp")), "eb_tasklist",
				"datatype.name,version.name,year.name");
		// Same contract as the id version: keyed by dimension number, and empty when the task pack
		// is not found.
		if (taskP != null) {
			map.put(SysDimensionEnum.DataType.getNumber(), taskP.getString("datatype.name"));
			map.put(SysDimensionEnum.Version.getNumber(), taskP.getString("version.name"));
			map.put(SysDimensionEnum.BudgetPeriod.getNumber(), taskP.getString("year.name"));
		}
		return map;
	}

    
    private List<Long> getSelectedReportProcessIdSet(final Map<Long, Long> taskProcessIdMap){
        List<Long> result = new ArrayList<>(16);
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        // With no selection this returns an empty list, never null.
        if(selectRows == null || selectRows.length == 0){
            return result;
        }
        List<Long> processIds = new ArrayList<>(16);
        for(int selectRow : selectRows){
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
            long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
            // Rows lacking either a task process id or a report process id are skipped. Because
            // the map is keyed by report process id, a repeated report process keeps the last task
            // process seen.
            if(IDUtils.isEmptyLong(taskProcessId)){
                continue;
            }
            long reportProcessId = entryRowEntity.getLong("reportprocess.id");
            if(IDUtils.isEmptyLong(reportProcessId)){
                continue;
            }
            processIds.add(reportProcessId);
            taskProcessIdMap.put(reportProcessId, taskProcessId);
        }
        return processIds;
    }
    
    /**
     * Maps report process id to task process id over all entry rows, with the same skip rules as
     * the selected-row version.
     */
    private Map<Long, Long> getAllTaskProcessIds() {
		Map<Long, Long> taskProcessIdMap = new HashMap<>(16);
		DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
		if (entity.size() == 0) {
			return taskProcessIdMap;
		}
		for (DynamicObject entryRowEntity : entity) {
			long taskProcessId = entryRowEntity.getLong("ls_taskprocessid");
			if (IDUtils.isEmptyLong(taskProcessId)) {
				continue;
			}
			long reportProcessId = entryRowEntity.getLong("reportprocess.id");
			if (IDUtils.isEmptyLong(reportProcessId)) {
				continue;
			}
			taskProcessIdMap.put(reportProcessId, taskProcessId);
		}
		return taskProcessIdMap;
	}

    /**
     * 判断是否点击组织
     */
    private boolean checkCurrentLeftNodeIsOrg(){
    	TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode =  tree.getTreeState().getFocusNode();
        if(focusNode == null || focusNode.size() == 0){
            return false;
        }
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        // The node id must split on "_" into exactly three parts, and the third must be "2". For
        // example, "a_1001_2" passes, while "a_1001" or "a_1001_1" give false.
        if(s.length != 3){
            return false;
        }
        if(!"2".equals(s[2])){
            return false;
        }
        return true;
    }

    private long getLeftCurrentEntityId(){
        TreeView tree = this.getControl("tasktree");
        Map<String, Object> focusNode =  tree.getTreeState().getFocusNode();
        if(focusNode == null || focusNode.size() == 0){
        	return 0L;
        }
        String nodeId = focusNode.get("id").toString();
        String[] s = nodeId.split("_");
        if(s.length != 3){
            return 0L;
        }
        if(!"2".equals(s[2])){
            return 0;
        }
        // This returns the middle segment as the id, so "a_1001_2" yields 1001. Every rejected
        // shape yields 0.
        return IDUtils.toLong(s[1]);
    }


    /**
	 * 返回获取到的默认的切片依赖的维度的成员编码，即切片成员编码
	 */
	private Map<String, String> getCurrentDefaultPageDimMemberMap(final ITemplateModel templateModel) {
		Map<String, String> result = new HashMap<String, String>(16);

		// 模板模型中的切片维度
		final List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		for (final IPageDimensionEntry dimensionEntry : pagemembentry) {
			String number = dimensionEntry.getDimension().getNumber();
			Object value = null;
			String f7serial = this.getPageCache().get("f7_mapping_cache");
			if (StringUtils.isNotEmpty(f7serial)) {
				// The F7 mapping is deserialized again for each page dimension. The first F7 key
				// whose mapped dimension number matches wins.
				@SuppressWarnings("unchecked")
				Map<String, String> f7KeyMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
				for (Map.Entry<String, String> entry : f7KeyMap.entrySet()) {
					String entryValue = entry.getValue();
					String key = entry.getKey();
					if (StringUtils.equals(entryValue, number)) {
						value = this.getModel().getValue(key);
						break;
					}
				}
			}
			// Dimensions with no F7 mapping, or with an empty field, are left out of the result
			// rather than mapped to null.
			if (value == null) {
				continue;
			}
			// A non-null field value is assumed to be a DynamicObject that carries a "number"
			// property.
			DynamicObject dynamicObject = (DynamicObject) value;
			result.put(number, dynamicObject.getString("number"));
		}
		return result;
	}
	
	public String getMoreModelNumber() {
		QFBuilder qfBuilder = new QFBuilder();
		String qfilter = "name,number";

		qfBuilder.add(new QFilter("id", "=", this.getModelId()));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", qfilter, qfBuilder.toArray());
		return dynamicObject.getString("number");
	}
	
    private void submitsDetailClick() {
    	//提交详情

        EntryGrid entryGrid = this.getControl("entryentity");
		int[] rows = entryGrid.getSelectRows();

		
		// At least one selected row is required before the submit detail page opens.
		if (rows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一行数据。", "BgTaskExecutePlugin_69", "epm-eb-formplugin"));
			return;
		}
		Set<Long> processids = new HashSet<>(16);
		Set<Long> templateids = new HashSet<>(16);
		Set<Long> tasks = new HashSet<>(16);
		Set<Long> orgs = new HashSet<>(16);
		for (int row : rows) {
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", row);
			// A zero task process id is not collected, and neither is an org id of 0.
			if (dynamicObject.getLong("ls_taskprocessid") != 0) {
			processids.add(dynamicObject.getLong("ls_taskprocessid"));
			}
			tasks.add((Long) dynamicObject.get("ls_taskid"));
			templateids.add((Long) dynamicObject.get("ls_reportid"));
			if (!Objects.equals(dynamicObject.get("ls_orgid"), 0L))
				orgs.add((Long) dynamicObject.get("ls_orgid"));

		}
		List<QFilter> qFilters = new ArrayList<>(16);
		// The supervisor view filters by supervisor, current task pack, and the rows' tasks,
		// templates and non-zero orgs. Other views filter by the selected task process ids and the
		// current user as executor.
		if (isSupervisorView()) {
			qFilters.add(new QFilter("entryentity.supervisor", "=", this.getUserId()));
			qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(this.getPageCache().get("current_taskp"))));
			// Empty id sets add no condition, so they widen the query instead of matching nothing.
			if (!tasks.isEmpty()) {
				qFilters.add(new QFilter("task", "in", tasks));
			}
			if (!templateids.isEmpty()) {
				qFilters.add(new QFilter("template.id", "in", templateids));
			}
			if (!orgs.isEmpty()) {
				qFilters.add(new QFilter("org", "in", orgs));
			}
		} else {
			qFilters.add(new QFilter("id", "in", processids));
			qFilters.add(new QFilter("executors.fbasedataid_id", "=", this.getUserId()));
		}
		openSubmitDetailPage(qFilters);
    
    }

}
