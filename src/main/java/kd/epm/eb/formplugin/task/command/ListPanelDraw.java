/*
 * Builds the task execution list shown in a form view's "entryentity" grid. It queries
 * task-process rows for the model, task list, task, organisations and the user's role, then joins
 * them with tasks, task lists, templates, dimension members and report-process records to make
 * ListItemInfo rows. build must run queryFromDB, updateControls and fillListPanel in that order.
 * queryFromDB sets displayType (through queryTaskProcessList), reportProcessMap and listData, and
 * the two later steps read them. fillListPanel fills billRefProcessMap and processRowMap, which
 * addSplitNodeSum reads to write split-bill counts. Filter id sets, saved filters and the
 * serialized result list pass through the view's page cache.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Query parameters are fixed at construction, and the remaining state is filled in by the steps of
 * build. billRefProcessMap and processRowMap are only ever added to, so their entries build up
 * over every fillListPanel call on the same instance.
 */
public class ListPanelDraw implements BgTaskExecuteConstant {
    
    private final Log log = LogFactory.getLog(ListPanelDraw.class);
    
    /**
     * displayType is chosen in queryTaskProcessList. A task id gives "3", otherwise an org id
     * gives "2", otherwise it is "1". updateControls then uses it to decide which descriptive
     * columns are visible.
     */
    public static final String DISPLAY_TYPE_TASKPACK = "1";
    public static final String DISPLAY_TYPE_ORG = "2";
    public static final String DISPLAY_TYPE_TASK = "3";
    public static final String ENTRYENTITY = "entryentity";

    private final ReportProcessServiceImpl reportProcessService = ReportProcessServiceImpl.getInstance();
    
    /**
     * taskListId, orgId and taskId are null when the constructor receives an empty string. In that
     * case the queries add no "=" condition for them.
     */
    private final Long modelId;
    private final Long taskListId;
    private Long orgId;
    /**
     * Read only when ReportSubmitRangeController reports org-commit-check status for the view;
     * otherwise the single orgId is used.
     */
    private Set<Long> orgIds;
    private final Long taskId;
    private final String userRole;
    private String filterState;
    private final IFormView view;
    /**
     * Stays null until queryFromDB finds usable rows. It is then sorted, and
     * filterTaskByFilterContain removes rows from it in place.
     */
    public List<ListItemInfo> listData;
    private String displayType = DISPLAY_TYPE_TASKPACK;
    /**
     * Key is "year#datatype#version" built from dimension ids, e.g. "101#202#303", and maps to
     * every template/org pair seen with that combination.
     */
    private final Map<String, List<TemplateEntityDto>> pdvTemplateEntityMap = new HashMap<>(16);
    /**
     * Replaced as a whole in queryFromDB. Lookups go through ListItemInfo.getReportProcessKey,
     * which builds the key from model, template, org, year, data type and version.
     */
    public Map<ReportProcess, ReportProcess> reportProcessMap = new HashMap<>(16);
    /**
     * When true for a supervisor, each row stores its org in orgIdRoot instead of orgId.
     * getReportProcessKey then falls back to orgIdRoot.
     */
    private final Boolean isRoot;
    /**
     * Approve bill id mapped to the report processes shown in the grid that reference it. Filled
     * row by row in fillListPanel.
     */
    private final Map<Long, List<ReportProcess>> billRefProcessMap = new HashMap<>(16);
    /**
     * id-bill,pos_list
     */
    private final Map<String, List<Integer>> processRowMap = new HashMap<>(16); // 拆区的关系
    


    /**
     * Single-organisation mode: orgIds stays null, and an empty orgIdStr means no org condition.
     */
    public ListPanelDraw(Long modelId, String userRole, String taskListIdStr, String orgIdStr, String taskIdStr, String filterState, IFormView view, Boolean isRoot) {
		this.modelId = modelId;
		this.userRole = userRole;
		this.taskListId = StringUtils.isEmpty(taskListIdStr) ? null : Long.valueOf(taskListIdStr);
		this.orgId = StringUtils.isEmpty(orgIdStr) ? null : Long.valueOf(orgIdStr);
		this.taskId = StringUtils.isEmpty(taskIdStr) ? null : Long.valueOf(taskIdStr);
		this.filterState = filterState;
		this.view = view;
		this.isRoot = isRoot;
	}
	
	/**
	 * Multi-organisation mode: orgId and filterState stay null, so displayType can only become "3"
	 * or "1" here.
	 */
	public ListPanelDraw(Long modelId, String userRole, String taskListIdStr, Set<Long> orgIdSet, String taskIdStr,IFormView view, Boolean isRoot) {
		this.modelId = modelId;
		this.userRole = userRole;
		this.taskListId = StringUtils.isEmpty(taskListIdStr) ? null : Long.valueOf(taskListIdStr);
		this.orgIds = orgIdSet;
		this.taskId = StringUtils.isEmpty(taskIdStr) ? null : Long.valueOf(taskIdStr);
		this.view = view;
		this.isRoot = isRoot;
	}
	
	/**
	 * Order matters. queryFromDB sets displayType and listData, which updateControls and
	 * fillListPanel read.
	 */
	public void build(boolean needFilterByContain) {
        queryFromDB(needFilterByContain);
        updateControls();
        fillListPanel();
    }
	
	/**
	 * Editing and import/export controls are always hidden. Supervisors see the executable and
	 * completed counts instead of org and state columns, and other users see the state. The
	 * display type then hides the columns whose value is the same for every row, e.g. a single
	 * task hides the task and task-list columns.
	 */
	protected void updateControls() {
        view.setVisible(false, "btn_save", "btn_commit", "btn_calculate", "import", "export", "btn_dataunit", "multrptpanel", "flexpanelap2", "flexpanelap21", "floatmenuap");
        view.setVisible(true, "flexpanelap1");
        if("supervisor".equals(userRole)) {
            view.setVisible(true, "ls_executablecount","ls_completedcount");
            view.setVisible(false, "ls_orgname", "ls_taskstate");
        } else {
            view.setVisible(true, "ls_taskstate");
            view.setVisible(false, "ls_executablecount","ls_completedcount");
        }
        if(DISPLAY_TYPE_TASKPACK.equals(displayType)) {
            if(!"supervisor".equals(userRole)) {
                view.setVisible(true, "ls_orgname");
            }
            view.setVisible(true, "ls_taskname", "ls_tasklistname", "ls_catalog", "ls_datatype","ls_year", "ls_version");
        } else if(DISPLAY_TYPE_ORG.equals(displayType)) {
            view.setVisible(true, "ls_taskname");
            view.setVisible(false,"ls_orgname", "ls_tasklistname", "ls_catalog", "ls_datatype","ls_year", "ls_version");
        } else if(DISPLAY_TYPE_TASK.equals(displayType)) {
            view.setVisible(false,"ls_orgname", "ls_taskname", "ls_tasklistname", "ls_catalog", "ls_datatype","ls_year", "ls_version");
        }
    }
	
	/**
	 * 设置列表内容
	 */
	protected void fillListPanel() {
		// The grid is cleared before the empty check, so a query with no rows still leaves an
		// empty grid. Approval descriptions are fetched for every process id in reportProcessMap.
		IDataModel dataModel = view.getModel();
		// 删除界面显示的数据
		dataModel.deleteEntryData(ENTRYENTITY);
		Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(getProcessIds());
		// Returning here skips beginInit, so no endInit or updateView is owed.
		if(listData == null || listData.size() <= 0) {
			return;
		}
		// 请参考接口batchCreateNewEntryRow的注释
		dataModel.beginInit();
		TableValueSetter vs = new TableValueSetter();
		// State code mapped to the indexes of rows in that state. Rows with no matching report
		// process are grouped under "".
		Map<String, Set<Integer>> colorMap = new HashMap<>(16);
		Iterator<ListItemInfo> iterator = listData.iterator();
		int i = 0;
		StringBuilder stringBuilder = new StringBuilder();
		while(iterator.hasNext()) {
			ListItemInfo data = iterator.next();
			vs.set("ls_catalog", data.catalog, i);
			vs.set("ls_taskListName", data.taskListName, i);
			vs.set("ls_year", data.year, i);
			vs.set("ls_datatype", data.dataType, i);
			vs.set("ls_version", data.version, i);
			vs.set("ls_taskname", data.taskName, i);
            vs.set("ls_taskid", data.taskId, i);
			vs.set("ls_reportname", data.templateName, i);
            vs.set("ls_templatenumber", data.templateNumber, i);
			vs.set("ls_reportid", data.templateId, i);
			vs.set("ls_reporttype", data.templateType, i);
			vs.set("ls_orgname", data.orgName, i);
			vs.set("ls_orgid", data.orgId, i);
			vs.set("ls_executablecount", data.executableCount, i);
			vs.set("ls_completedcount", data.completedCount, i);

			// The same key construction as in queryFromDB. The builder argument is only checked
			// for null.
			ReportProcess reportProcessKey = data.getReportProcessKey(stringBuilder);
			ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
			if(reportProcess!=null){
			    String status = reportProcess.getStatus();
                vs.set("reportprocess",reportProcess.getId(),i);
                vs.set("ls_taskstate", status, i);
                if(reportProcess.getSubmitDate()!=null){
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formatStr = formatter.format(reportProcess.getSubmitDate());
                    vs.set("ls_submitdate",DateTimeUtils.formatFromStr(formatStr),i);
                }
                vs.set("ls_submituser",StringUtils.isNotEmpty(reportProcess.getSubmitUserName())?reportProcess.getSubmitUserName():"",i);
                vs.set("ls_submitentity",StringUtils.isNotEmpty(reportProcess.getSubmitEntityName())?reportProcess.getSubmitEntityName():"",i);
                vs.set("approvebill",reportProcess.getBillno(),i);
                vs.set("approvedesc",approveDescMap.get(reportProcess.getId()),i);
                Long approveBillId = reportProcess.getApproveBillId();
                // Only rows whose process points at a nonzero approve bill take part in split
                // counting. For example, process 11 on bill 22 at row 3 adds 3 to
                // processRowMap["11-22"].
                if(approveBillId!=null&&approveBillId!=0){
                    List<ReportProcess> reportProcesses = billRefProcessMap.computeIfAbsent(approveBillId, k -> new ArrayList<>(16));
                    reportProcesses.add(reportProcess);
                    processRowMap.computeIfAbsent(reportProcess.getId()+"-"+approveBillId, (key) -> new LinkedList<>()).add(i);
                }
            }else {
                vs.set("ls_taskstate", "", i);
            }
			vs.set("ls_begindate", data.taskBeginTime, i);
			vs.set("ls_enddate", data.taskDeadline, i);

			vs.set("ls_executor", data.executor, i);
			vs.set("ls_taskprocessid", data.taskProcessId, i);
			vs.set("ls_tasklistid", data.taskListId, i);
			vs.set("ls_modifiedtime", data.modifydate, i);
			// Reads back the state just set (an empty string when no process matched) so the row
			// index can be grouped by state for colouring.
			String ls_taskstate = vs.get("ls_taskstate", i).toString();
			// A fresh set from getOrDefault is empty and gets stored. A stored set already holds
			// at least one index, so it is not put again.
			Set<Integer> orDefault = colorMap.getOrDefault(ls_taskstate, new HashSet<>());
			if(orDefault.isEmpty()){
				colorMap.put(ls_taskstate, orDefault);
			}
			orDefault.add(i);
			i++;
		}
		// Runs before batchCreateNewEntryRow so that the "splitbills" values land in the same
		// batch as the other columns.
		addSplitNodeSum(vs);
		((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(ENTRYENTITY, vs);
		// Styles are applied after the rows exist and before endInit.
		setStateColor(colorMap);
		dataModel.endInit();
		view.updateView(ENTRYENTITY);
	}
	
	/**
	 * Returns an empty set rather than null, so getApproveDescMap always receives a collection.
	 */
	private Set<Long> getProcessIds(){
		Set<Long> processIds = new HashSet<>(16);
		if(reportProcessMap==null||reportProcessMap.size()==0){
			return processIds;
		}
		return reportProcessMap.values().stream().map(ReportProcess::getId).collect(Collectors.toSet());
	}
	
	/**
	 * Cell styles are built from the state-to-rows map by BgTaskExecuteHelper. Nothing is set when
	 * that helper returns no styles.
	 */
	private void setStateColor(Map<String, Set<Integer>> map) {
		List<CellStyle> styleList= BgTaskExecuteHelper.getStyleList(map);
		if(CollectionUtils.isEmpty(styleList)){
			return;
		}
		EntryGrid entryGrid = (EntryGrid)view.getControl(ENTRYENTITY);
		entryGrid.setCellStyle(styleList);
	}
	
    /**
     * Only the presence of the "approveBill" custom parameter matters; its value is never parsed.
     */
    private boolean isApproveBill() {
        boolean flag = false;
        String idstr = (String) view.getFormShowParameter().getCustomParam("approveBill");
        
        if(StringUtils.isNotEmpty(idstr)) {
            flag = true;
        }
        return flag;
    }
	
    /**
     * "taskProcessIds" holds a JSON list of ids, which becomes an "id in" filter. The method
     * returns null, meaning no restriction, when the parameter or the list is empty.
     */
    private QFilter getTaskPrecessIdQfilter() {
        String idstr = (String) view.getFormShowParameter().getCustomParam("taskProcessIds");
        if(StringUtils.isEmpty(idstr)) {
            return null;
        }
        
        List<Long> ids = IDUtils.toLongs(SerializationUtils.fromJsonString(idstr, List.class));
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return new QFilter("id", "in", ids);
    }
    
    /**
     * The query is capped at one row, so a non-empty result only tells that a matching task
     * process exists.
     */
    public List<Map<String, Object>> hasTaskProcessList(final Long templateId){
    	return queryTaskProcessList(null,templateId,true);
    }
    
    public List<Map<String, Object>> getTaskProcessList(final Long templateId){
		return queryTaskProcessList(null, templateId ,false);
    }
    
    public List<Map<String, Object>> getTaskProcessList(final Set<Long> orgIds, final Long templateId){
		return queryTaskProcessList(orgIds, templateId ,false);
    }
	
	/**
	 * Three stages share one QFBuilder, cleared between them: task lists of the model, tasks in
	 * those lists, and task-process rows of those tasks. An empty result at either earlier stage
	 * returns an empty list with no further query.
	 */
	private List<Map<String, Object>> queryTaskProcessList(final Set<Long> orgIds, final Long templateId, final boolean hasData){
		QFBuilder builder = new QFBuilder();
		
		// 任务组
        builder.add("model", "=", modelId);
        if(taskListId != null) {
            builder.add("id", "=", taskListId);
        }
		List<Object> taskListIds = TaskUtils.queryTaskListId(builder);
		if(taskListIds.isEmpty()) {
			return Collections.emptyList();
		} 
		// 任务 
		builder.clear();
		builder.add("taskList", "in", taskListIds);
		List<Object> taskIds = TaskUtils.queryTaskIds(builder, isApproveBill());
		if(taskIds.isEmpty()) {
			return Collections.emptyList();
		}
		// 填报进度 
		builder.clear();
		// A chosen task narrows the search to that task. Otherwise every task found in the second
		// stage is used.
		if(taskId != null) {
			builder.add("task", "=", taskId);
		} else {
			builder.add("task", "in", taskIds);
		}
        QFilter qFilter = getTaskPrecessIdQfilter();
        if(qFilter != null) {
            builder.add(qFilter);
        }
		if(IDUtils.isNotEmptyLong(templateId)) {
		    builder.add("template", "=", templateId);
        }
		builder.add("templatetype", "=", "eb_templateentity");
        // In org-commit-check mode an empty orgIds yields no rows at all, rather than rows for
        // every org.
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(view)) {
            if(CollectionUtils.isEmpty(orgIds)){
                return Collections.emptyList();
            }
            builder.add("org.id", "in", orgIds);
        } else if (orgId != null) {
                builder.add("org.id", "=", orgId);
        }
		// Supervisors see processes they supervise. Other users see only processes where they are
		// an executor, unless the view is an approve-bill or budget form, which adds no user
		// condition.
		if("supervisor".equals(userRole)) {
		    builder.add("entryentity.supervisor", "=", UserUtils.getUserId());
		} else if(!isApproveBill() && !BudgetFormHelper.isBudgetForm(view)) {
			builder.add("executors.fbasedataid_id", "=", UserUtils.getUserId());
		}
		
		// Set on every call, including hasTaskProcessList, so whichever query runs last decides
		// the columns shown by updateControls. For example, taskId null and orgId 5 give "2".
		displayType = taskId != null ? DISPLAY_TYPE_TASK : orgId != null ? DISPLAY_TYPE_ORG : DISPLAY_TYPE_TASKPACK;
		DataSet dataset = null;
		// queryFromDB reads these columns back from the row maps under the keys "id", "taskid",
		// "orgid", "template" and "tempseq".
		String fields = "id,state,org.id as orgId,task.id as taskId,template,tempseq";
		List<Map<String, Object>> rst;
		try{
			if(hasData){
				// The trailing 1 is the row limit (top) used by hasTaskProcessList.
				dataset = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", fields, builder.toArray(), null,1);
			}else{
				dataset = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", fields , builder.toArray(), null);
			}
			rst = CommonServiceHelper.transDataSet(dataset);
		} finally {
	        if (dataset != null){
	        	dataset.close();
	        }
        }
		return rst;
	}
	
	/**
	 * 查询填报情况数据
	 */
	private void queryFromDB(boolean needFilterByContain) {

		List<Map<String, Object>> rst;
        if(ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(view)){
              rst = getTaskProcessList(orgIds,0L);
        }else{
            rst = getTaskProcessList(0L);
        }
		// 是否是主管
		boolean isSupvervisor = false;
        if ("supervisor".equals(userRole)) {
            isSupvervisor = true;
        }
		Map<Long, ListItemInfo> itemInfoMap = new HashMap<>(16);
		// Supervisor aggregation key. It is the arithmetic sum of the ids in use, e.g. task 10
		// plus template 20 gives 30 when no task or org is selected.
		Long key = 0L;
		
		//for filter
		Set<Long> taskIdSet = new HashSet<>(16),templateIdSet = new HashSet<>(16),entityIdSet = new HashSet<>(16),assignerIdSet = new HashSet<>(16);
		// When no rows come back, listData keeps its previous value and the id sets stay empty, so
		// cacheFilterId writes nothing.
		if (rst != null && !rst.isEmpty()) {
    		Set<Long> taskIds = Sets.newLinkedHashSet();
    		for (Map<String,Object> row : rst){
    			taskIds.add(IDUtils.toLong(row.get("taskid")));
    			templateIdSet.add(IDUtils.toLong(row.get("template")));
    			entityIdSet.add(IDUtils.toLong(row.get("orgid")));
            }
    		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    		Dimension orgDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
    		Dimension verDim = modelCache.getDimension(SysDimensionEnum.Version.getNumber());
    		Dimension periodDim = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
    		Dimension dtDim = modelCache.getDimension(SysDimensionEnum.DataType.getNumber());

    		// Tasks, task lists and templates are each loaded in one batch by id, then looked up
    		// per row in the second pass.
    		Map<Long, DynamicObject> taskMap = TaskUtils.queryTask(new QFBuilder("id", "in", taskIds), isApproveBill());
    		Set<Long> taskListIds = taskMap.values().stream().map(task -> task.getLong("tasklist.id")).collect(Collectors.toSet());
    		// 任务组
    		Map<Long, DynamicObject> taskListMap = TaskUtils.queryTaskList(new QFBuilder("id", "in", taskListIds));
    		//模板
    		Map<Long, DynamicObject> templateMap = TemplateUtils.queryTemplate(modelCache.getModelobj().isModelByNewEB(),new QFBuilder("id", "in", templateIdSet));
    		// 过滤出本任务组
    		DynamicObject taskPkgObj = taskListMap.get(taskListId);
    		// A null or unknown taskListId returns here, before filter ids are cached and before
    		// any filtering, leaving listData unchanged.
    		if(taskPkgObj == null) {
    			log.error("taskPkgObj is null. return! id:{}", taskListId);
    			return;
    		}

			// Report processes are fetched for this task list's year, data type and version,
			// across every queried org and template.
			List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(modelId,
					taskPkgObj.getLong("year"),
					taskPkgObj.getLong("datatype"),
					taskPkgObj.getLong("version"),
					entityIdSet,
					templateIdSet);
			ReportProcess.addOtherMessage(reportProcessList);
			reportProcessMap = reportProcessService.convertReportProcessListToCombinationMap(reportProcessList);
    		// A LinkedList, because filterTaskByFilterContain removes rows through the iterator.
    		listData = new LinkedList<>();

    		// A row is skipped when its task, task list, template, report process or any of the
    		// org, data type, version and year members cannot be found.
    		for (Map<String, Object> row : rst) {
    			Long _taskId = IDUtils.toLong(row.get("taskid"));
    			Long _orgId = IDUtils.toLong(row.get("orgid"));
    			Long _templateId = IDUtils.toLong(row.get("template"));
    			Long taskProcessId = IDUtils.toLong(row.get("id"));
    			
    			
    			DynamicObject task = taskMap.get(_taskId);
    			if(task == null) {
    				continue;
    			}
    			Long _taskListId = task.getLong("tasklist.id");
    			DynamicObject taskList = taskListMap.get(_taskListId);
    			
    			DynamicObject template = templateMap.get(_templateId);
    			
    			if(taskList == null || template == null ) {
    				continue;
    			}

    			
    			
    			Long datatype = taskList.getLong("datatype");
    			Long version = taskList.getLong("version");
    			Long year = taskList.getLong("year");
    			// Uses the year, data type and version of the row's own task list, which need not
    			// match those used in the report-process query above.
    			ReportProcess reportProcess = reportProcessMap.get(ReportProcess.buildReportProcessCombination(modelId, _templateId, _orgId, year, datatype, version));
    			if(reportProcess==null) {
    				continue;
    			}
    			String state = reportProcess.getStatus();
    			//for filter
    			String orgViewIdStr = (String)view.getPageCache().get("currentOrgViewId");
    			Member orgMember = orgDim.getMember(IDUtils.toLong(orgViewIdStr), _orgId);
    			Member dtMember = dtDim.getMember(null, datatype);
    			Member verMember = verDim.getMember(null, version);
    			Member yearMember = periodDim.getMember(null, year);
    			if(orgMember==null||dtMember==null||verMember==null||yearMember==null){
    				continue;
    			}


    			String keyStr = year+"#"+datatype+"#"+version;
    			List<TemplateEntityDto> templateEntityDtos = pdvTemplateEntityMap.computeIfAbsent(keyStr, t -> new ArrayList<>(16));

				templateEntityDtos.add(new TemplateEntityDto(_templateId,_orgId));

    			
    			// 检查是否已加入， 任务组+组织+报表
    			ListItemInfo listItemInfo = null;
    			// The key gets coarser as the selection narrows. With a task chosen it includes
    			// the task list and org; with only an org chosen it drops the task list.
    			if(isSupvervisor) {
    				if(taskId != null) {
    					key = _taskListId + _orgId + _taskId + _templateId;
    				} else if(orgId != null) {
    					key = _orgId + _taskId + _templateId;
    				} else {
    					key = _taskId + _templateId;
    				}
    				listItemInfo = itemInfoMap.get(key);
    			}
    			
    			//for filter
                entityIdSet.add(_orgId);
                taskIdSet.add(_taskId);
                templateIdSet.add(_templateId);
                
                // A repeated supervisor key only adds to the existing row's counters and creates
                // no new row.
                if(listItemInfo != null) { // 只统计 完成及可填报
                	if(BgTaskStateEnum.COMPLETED.getNumber().equals(state)) {
                		listItemInfo.completedCount++;
                	} else {
                		listItemInfo.executableCount++;
                	}
                	continue;
                }
                listItemInfo =  new ListItemInfo();
                listItemInfo.taskBeginTime = task.getDate("beginTime");
                listItemInfo.taskDeadline = task.getDate("deadline");
                // In this case orgId stays null, so the DTO's org id and the "org.id" filter value
                // are null for the row.
                if(isSupvervisor && isRoot) {
                	listItemInfo.orgIdRoot = _orgId;
                } else {
                	listItemInfo.orgId = _orgId;
                }
                listItemInfo.taskName = task.getString("name");
                listItemInfo.taskSeq = task.getInt("taskseq");
                
                listItemInfo.taskListName = taskList.getString("name");
                listItemInfo.catalog = taskList.getString("catalog");
                
                listItemInfo.year = yearMember.getName();
                listItemInfo.dataType = dtMember.getName();
                listItemInfo.version = verMember.getName();
                
                listItemInfo.taskId = _taskId;
                listItemInfo.taskListId = _taskListId;
                listItemInfo.orgName = orgMember.getName();
                listItemInfo.orgLongNumber = orgMember.getLongNumber();
                
                listItemInfo.templateId = _templateId;
                listItemInfo.templateType = template.getString("templatetype");
                listItemInfo.templateName = template.getString("name");
                listItemInfo.templateNumber = template.getString("number");
                
                listItemInfo.taskProcessId = taskProcessId;
                listItemInfo.tempSeq = (Integer) row.get("tempseq");
                
                // A fresh row counts itself once, as either completed or executable, based on the
                // report-process status.
                listItemInfo.executableCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 0 : 1;
                listItemInfo.completedCount = BgTaskStateEnum.COMPLETED.getNumber().equals(state) ? 1 : 0;
                
                listItemInfo.yearId = year;
        		listItemInfo.dataTypeId = datatype;
        		listItemInfo.versionId = version;
        		listItemInfo.modelId = this.modelId;
        		listItemInfo.modifydate = task.getDate("modifydate");
                
                listData.add(listItemInfo);
                
                if(isSupvervisor) {
                	itemInfoMap.put(key, listItemInfo);
                }
            }
    		
    		// Executor names are loaded only for supervisors, whose rows are not limited to their
    		// own processes.
    		if(isSupvervisor) { // 主管查看报表情况, 取执行人
    			fillTaskProcessExecutors();
    		}
    		
    		// Sort order is task list id, then org long number, then task sequence, then template
    		// sequence.
    		listData.sort((d1, d2) -> {
    			int re = d1.taskListId.compareTo(d2.taskListId);
    			if(re == 0) {
    				re = d1.orgLongNumber.compareTo(d2.orgLongNumber);
    				if(re == 0) {
    					re = Integer.compare(d1.taskSeq, d2.taskSeq);
    					if(re == 0) {
    						re = Integer.compare(d1.tempSeq, d2.tempSeq);
    					}
    				}
    			}
    			return re;
    		});
		}
		cacheFilterId(taskIdSet,templateIdSet,entityIdSet,assignerIdSet);
		
		// Filtering runs only when requested, or always in org-commit-check mode, where a default
		// state filter may apply.
		if(! needFilterByContain && !ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(view)){
			return;
		}
		filterTaskByFilterContain();
	}
	
	/**
	 * Collectors.toMap requires each row's task process id to be distinct and throws
	 * IllegalStateException on a repeat. Names are deduplicated in a set and joined with commas,
	 * so their order is not fixed.
	 */
	private void fillTaskProcessExecutors() {
		if(CollectionUtils.isNotEmpty(listData)) {
			Map<Long, ListItemInfo> itemInfoMap = listData.stream().collect(Collectors.toMap(e->e.taskProcessId, e->e));
			DynamicObject[] load = BusinessDataServiceHelper.load("eb_taskprocess", "id,executors", new QFilter("id", "in", itemInfoMap.keySet()).toArray());
			if(load != null && load.length > 0) {
				for(DynamicObject object : load) {
					DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
					if(CollectionUtils.isEmpty(executors)) {
						continue;
					}
					Set<String> names = executors.stream().map(e->e.getString("fbasedataid.name")).collect(Collectors.toSet());
					ListItemInfo listItemInfo = itemInfoMap.get(object.getLong("id"));
					if(!names.isEmpty() && listItemInfo != null) {
						listItemInfo.executor = StringUtils.join(names.toArray(), ",");
					}
				}
			}
		}
	}
	/**
	 * Only non-empty sets are written. An empty set leaves whatever an earlier build stored under
	 * that key.
	 */
	private void cacheFilterId(Set<Long> taskIdSet,Set<Long> templateIdSet,Set<Long> entityIdSet,Set<Long> assignerIdSet){
		if (!taskIdSet.isEmpty()){
			view.getPageCache().put("taskIdSetFilter", SerializationUtils.serializeToBase64(taskIdSet));
		}
		if (!templateIdSet.isEmpty()){
			view.getPageCache().put("templateIdSetFilter", SerializationUtils.serializeToBase64(templateIdSet));
		}
		if (!entityIdSet.isEmpty()){
			view.getPageCache().put("entityIdSetFilter", SerializationUtils.serializeToBase64(entityIdSet));
		}
		if (!assignerIdSet.isEmpty()){
			view.getPageCache().put("assignerIdSetFilter", SerializationUtils.serializeToBase64(assignerIdSet));
		}
	}
	
	/**
	 * Keeps a row only if it passes every saved filter in "qFilters", at least one filter in each
	 * group in "fastFilters", and the overdue check. Kept rows are serialized as TaskReportDto
	 * into "myTaskList", and removed rows are dropped from listData itself, so fillListPanel shows
	 * only the survivors.
	 */
	private void filterTaskByFilterContain(){
		List<QFilter> qFilters = new ArrayList<>(10);
		String qFilterStr = view.getPageCache().get("qFilters");
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(qFilterStr)){
			qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
		}
		// Any saved filter on "state" or "ls_taskstate" counts as the user having chosen a state.
		Optional<QFilter> optional = qFilters.stream().filter(qFilter -> "state".equals(qFilter.getProperty())
				|| ("ls_taskstate".equals(qFilter.getProperty())
		)
		).findAny();
		boolean containState = optional.isPresent();
		//未指定状态过滤时，多组织提交模式下按默认状态过滤
		if (!containState){
		    if(ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(view)){
                qFilters.add(new QFilter("state", "in", ReportSubmitRangeController.RPTFILTERSTATUS));
            }
		}
		
		String fastFilterStr = (String) view.getPageCache().get("fastFilters");
		List<List<QFilter>> fastFilters = new ArrayList<>(16);
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(fastFilterStr)){
			fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
		}
		// An empty list caches "" so readers of "myTaskList" do not see results from an earlier
		// run.
		if (CollectionUtils.isEmpty(listData)){
			view.getPageCache().put("myTaskList", "");
			return;
		}
		view.getPageCache().get("needDefaultQuery");
		QFilter defaultFilter = null;
		Iterator<ListItemInfo> iterator = listData.iterator();
		StringBuilder stringBuilder = new StringBuilder();
		Map<Long, String> approveDescMap = ApproveUtils.getInstance().getApproveDescMap(getProcessIds());
		List<TaskReportDto> myTaskList = new ArrayList<>(listData.size());
		while (iterator.hasNext()){
			ListItemInfo next = iterator.next();
			// Each row is evaluated against a property map keyed by both grid field names and
			// entity paths.
			Map<String, Object> propMap = getPropsMap(next,stringBuilder);
			ConditionUtils utils = ConditionUtils.get();
			ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
			evaluator.setValues(propMap);
			boolean needRemove = defaultFilter != null && !utils.run(defaultFilter, evaluator);
			if (!needRemove) {
				// Saved filters are combined with AND: the first failing one marks the row for
				// removal.
				for (QFilter qFilter : qFilters) {
					if (!utils.run(qFilter, evaluator)) {
						needRemove = true;
						break;
					}
				}
			}
			if (!needRemove) {
				// Within a fast-filter group a single match is enough, but every group has to
				// match.
				for (List<QFilter> fastFilterList : fastFilters) {
					boolean fastCheck = false;
					for (QFilter qFilter : fastFilterList) {
						if ("like".equalsIgnoreCase(qFilter.getCP())){
							qFilter.__setCP("LiKe");
						}
						if (utils.run(qFilter, evaluator)) {
							fastCheck = true;
							break;
						}
					}
					if (!fastCheck) {
						needRemove = true;
						break;
					}
				}
			}
			// The overdue check can remove a row even when all filters pass.
			if (checkOverDue(next,stringBuilder)){
				needRemove = true;
			}
			if (needRemove) {
				iterator.remove();
			}else {
				TaskReportDto taskReportDto = getTaskReportDto(next, approveDescMap, stringBuilder);
				myTaskList.add(taskReportDto);
			}
		}
		view.getPageCache().put("myTaskList", SerializationUtils.serializeToBase64(myTaskList));
	}
	
	/**
	 * Report-process fields are filled only when a process matches the row's key. The org id comes
	 * from orgId alone, so it is null for rows stored under orgIdRoot.
	 */
	private TaskReportDto getTaskReportDto(ListItemInfo itemInfo,Map<Long, String> approveDescMap,StringBuilder stringBuilder){
		TaskReportDto taskReportDto = new TaskReportDto();
		ReportProcess reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
		ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
		if (reportProcess!=null){
			taskReportDto.setReportProcessId(reportProcess.getId());
			taskReportDto.setTaskState(reportProcess.getStatus());
			if(reportProcess.getSubmitDate()!=null){
				taskReportDto.setSubmitDate(DateFormatUtils.format(reportProcess.getSubmitDate(),"yyyy-MM-dd HH:mm:ss"));
			}
			taskReportDto.setSubmitUserName(StringUtils.isNotEmpty(reportProcess.getSubmitUserName())?reportProcess.getSubmitUserName():"");
			taskReportDto.setSubmitEntityName(StringUtils.isNotEmpty(reportProcess.getSubmitEntityName())?reportProcess.getSubmitEntityName():"");
			taskReportDto.setApproveBillNo(reportProcess.getBillno());
			taskReportDto.setApproveDesc(approveDescMap.get(reportProcess.getId()));
		}
		taskReportDto.setTaskId(itemInfo.taskId);
		taskReportDto.setTaskName(itemInfo.taskName);
		taskReportDto.setTaskPackageId(itemInfo.taskListId);
		taskReportDto.setTaskPackageName(itemInfo.taskListName);
		taskReportDto.setStartDate(itemInfo.taskBeginTime);
		taskReportDto.setEndDate(itemInfo.taskDeadline);
		taskReportDto.setOrgId(itemInfo.orgId);
		taskReportDto.setOrgName(itemInfo.orgName);
		taskReportDto.setTaskType(itemInfo.catalog);
		taskReportDto.setPeriodName(itemInfo.year);
		taskReportDto.setDataTypeName(itemInfo.dataType);
		taskReportDto.setVersionName(itemInfo.version);
		taskReportDto.setTemplateId(itemInfo.templateId);
		taskReportDto.setTemplateName(itemInfo.templateName);
		taskReportDto.setTemplateNumber(itemInfo.templateNumber);
		taskReportDto.setTemplateType(itemInfo.templateType);
		taskReportDto.setExecutableCount(itemInfo.executableCount);
		taskReportDto.setCompletedCount(itemInfo.completedCount);
		taskReportDto.setExecutorName(itemInfo.executor);
		taskReportDto.setTaskProcessId(itemInfo.taskProcessId);
		taskReportDto.setModifyDate(itemInfo.modifydate);
		return taskReportDto;
	}
	
	/**
	 * Returns true when the row is to be removed, and only when "overdue" is set in the page
	 * cache. A row is removed if it has no deadline, if its deadline day is today or later, or if
	 * its process state is neither NOTPREPARED nor PREPARED. A row with no matching process is
	 * kept once past the deadline. The fixed-width "yyyy-MM-dd" strings compare in date order.
	 */
	private boolean checkOverDue(ListItemInfo itemInfo, StringBuilder stringBuilder){
		String overdue = (String) view.getPageCache().get("overdue");
		if (StringUtils.isNotEmpty(overdue)){
			//逾期的判断方式：当前时间在截止时间之后，状态是已指派或报表准备就绪
			Date endDate = itemInfo.taskDeadline;
			if (endDate == null) {
				return true;
			}
			String endDateStr = DateFormatUtils.format(endDate, "yyyy-MM-dd"); // 任务截止日期
			String currDateStr = DateFormatUtils.format(new Date(), "yyyy-MM-dd"); // 当前日期
			if (currDateStr.compareTo(endDateStr) <= 0) {
				return true;
			}
			ReportProcess reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
			ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
			if (reportProcess!=null){
				String taskStateCode = reportProcess.getStatus();
				if (!ReportQueryStatusEnum.NOTPREPARED.getNumber().equals(taskStateCode) && !ReportQueryStatusEnum.PREPARED.getNumber().equals(taskStateCode)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * State is stored under both "ls_taskstate" and "state", and "" when there is no process. This
	 * lets filters saved against either name evaluate.
	 */
	private Map<String, Object> getPropsMap(ListItemInfo itemInfo,StringBuilder stringBuilder) {
		Map<String, Object> propMap = new HashMap<>(16);
		ReportProcess reportProcessKey = itemInfo.getReportProcessKey(stringBuilder);
		ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);
		if(reportProcess!=null){
			String status = reportProcess.getStatus();
			propMap.put("ls_taskstate", status);
			propMap.put("state", status);
		}else {
			propMap.put("ls_taskstate", "");
			propMap.put("state", "");
		}
		propMap.put("ls_taskname", itemInfo.taskName);
		propMap.put("task.id", itemInfo.taskId);
		propMap.put("template", itemInfo.templateId);
		propMap.put("template.id", itemInfo.templateId);
		propMap.put("template.name", itemInfo.templateName);
		propMap.put("ls_orgname", itemInfo.orgName);
		propMap.put("org.id", itemInfo.orgId);
		propMap.put("org.name", itemInfo.orgName);
		propMap.put("ls_begindate", itemInfo.taskBeginTime);
		propMap.put("task.begintime", itemInfo.taskBeginTime);
		propMap.put("ls_enddate", itemInfo.taskDeadline);
		propMap.put("task.deadline", itemInfo.taskDeadline);
		propMap.put("task.modifydate", itemInfo.modifydate);
		propMap.put("task.name", itemInfo.taskName);
		propMap.put("task.tasktemplate.name", itemInfo.templateName);
		return propMap;
	}




	/**
	 * One grid row. It is Serializable because rows are kept in the page cache through
	 * TaskReportDto lists.
	 */
	public static class ListItemInfo implements Serializable{
		
		private Long taskListId;
		private String taskListName;

		private Long taskId;
		private String taskName;
		private int taskSeq = 0;

		private Long orgId;
        private Long orgIdRoot; // 拆区节点orgid
		private String orgName;
		private String orgLongNumber;//该节点组织长编码，用于排序
		
		private Long templateId;
		private String templateName;
        private String templateNumber;
		private String templateType;

		private Long taskProcessId;
		private int tempSeq = 0;
		
		private String executor;
		
		private Date taskBeginTime;
        private Date taskDeadline;
		
		/**
		 * Start at 0 or 1 for a new row. In supervisor mode they are raised each time another task
		 * process maps to the same aggregation key.
		 */
		private int executableCount = 0;
		private int completedCount = 0;
		
		private Long yearId;
		private Long dataTypeId;
		private Long versionId;
		private Long modelId;
		private Date modifydate;
		
        private String catalog;
        private String year;
        private String dataType;
        private String version;

        /**
         * Returns null when given a null builder. The org part uses orgId, falling back to
         * orgIdRoot for supervisor root rows.
         */
        public ReportProcess getReportProcessKey(StringBuilder stringBuilder) {
			if(stringBuilder==null) {
				return null;
			}
        	Long id = this.orgId == null ? this.orgIdRoot : this.orgId;
        	return ReportProcess.buildReportProcessCombination(this.modelId, this.templateId, id, this.yearId, this.dataTypeId, this.versionId);
		}
		
		public Long getTaskId() {
			return taskId;
		}

        


	}
	


	
	
	

	
	/**
	 * For each approve bill referenced by the grid, gets its sub approve bills. For processes that
	 * submitted for their own entity, it writes the number of those bills matching the template
	 * into "splitbills" on every row of that process. Nothing happens when no bills are referenced
	 * or none have sub bills.
	 */
	private void addSplitNodeSum(TableValueSetter vs) {
		if (billRefProcessMap.size() == 0 || processRowMap.size() == 0) {
			return;
		}
		Set<Long> refBills = billRefProcessMap.keySet();
		// 审批流，主要是判断是不是都是拆分节点
		Map<Long, List<ApproveBillInfo>> subApproveBillLists = ApproveBillHelper.getSubApproveBillLists(refBills, false);
		if (subApproveBillLists.size() == 0) {
			return;
		}
		for (Map.Entry<Long, List<ReportProcess>> entry : billRefProcessMap.entrySet()) {
			Long approveBill = entry.getKey();
			List<ApproveBillInfo> approveBillInfos = subApproveBillLists.get(approveBill);
			if (approveBillInfos == null || approveBillInfos.size() == 0) {
				continue;
			}
			List<ReportProcess> processes = entry.getValue();
			for (ReportProcess process : processes) {
				// Skips processes with no approve bill and processes whose entity differs from the
				// submitting entity.
				if (process.getApproveBillId() == 0 || !process.getEntityId().equals(process.getSubmitEntity())) {
					// 被引用的不做处理
					continue;
				}
				Long templateId = process.getTemplateId();
				// The bills are filtered by the process's template. When none match, the rows keep
				// no "splitbills" value.
				List<ApproveBillInfo> filterBills = ApproveUtils.getInstance().getFilterBills(approveBillInfos, templateId);
				// 是否有不已提交节点
				if (filterBills.size() == 0) {
					continue;
				}
				List<Integer> rowsIndex = processRowMap.get(process.getId()+"-"+approveBill);
				if (rowsIndex != null) {
					for (int index : rowsIndex) {
						vs.set("splitbills", filterBills.size(), index);
					}
				}
			}
		}
	}
}
