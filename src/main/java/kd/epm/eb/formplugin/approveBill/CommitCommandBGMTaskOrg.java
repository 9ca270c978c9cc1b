/*
 * Commits budget reports for the one organization node chosen in the task tree of the
 * task-execution form. The batch entry point requires exactly one selected node whose id ends in
 * "2". It then parses the task list id from that node id and builds a ListPanelDraw from
 * page-cache values. Reports whose process is missing, under way or completed are dropped, and
 * each remaining report process becomes an ApproveBillRptTemp filled from database records.
 * getApproveBillParams adds the organization number, commit type "2" and the cached selected
 * organization to the submit dimensions that the parent class builds.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

import org.apache.commons.collections4.CollectionUtils;

public class CommitCommandBGMTaskOrg extends CommitCommandBGMTask implements ICommitCommandBGMOrg{
    public CommitCommandBGMTaskOrg(String key) {
        super(key);
    }

    protected String getCommitBTNName() {
        return "orgcommit";
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String key, Collection<ApproveBillRptTemp> rptTemps) {
        // Starts from the parent's bill and only adds to its submit dimensions. The org id must
        // already be set there, because its number is looked up by that id in the Entity
        // dimension's member tree model.
        ApproveBillSubMitInfo bgmBill = super.getApproveBillParams(key,rptTemps);
        DynamicObject dynamicObject =  QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
					"number",new QFilter("id","=",bgmBill.getSubmitDims().getOrgId()).toArray());
        bgmBill.getSubmitDims().setOrgNumber(dynamicObject.getString("number"));
        bgmBill.getSubmitDims().setCommitType("2");
        // "select_org" is copied from the page cache as it is, so it stays null when nothing has
        // stored it.
        String selectOrg = (String) formView.getPageCache().get("select_org");
        bgmBill.getSubmitDims().setSelectOrg(selectOrg);
        return bgmBill;
    }
    protected Collection<ApproveBillRptTemp> getBGMSelectedTempRPTFromViewBatch(IFormView formView) {
        // Organization commits work only on the task-execution form; the report-preparation list
        // and any other plugin get null here.
        if (formPlugin instanceof ReportPreparationListPlugin) {
            return null;
        }
        if (!(formPlugin instanceof BgTaskExecutePlugin)){
            return null;
        }
        Map<String, Object> map = getSelectNodes();
        if (map == null) {
            return null;
        }
        // The last character of the node id is its type and only "2" is accepted: "101_202_2"
        // passes, while "101_202_1" shows the "select an organization" prompt.
        String nodeId = map.get("id").toString();
        String type = nodeId.substring(nodeId.length() - 1);
        if(!"2".equals(type)){
            formView.showMessage(ResManager.loadKDString("请选择一个组织。", "CommitCommand_10", "epm-eb-formplugin"));
            return null;
        }
        // Messages gathered while collecting reports are shown together in one operation result,
        // and then nothing is returned for submission.
        List<String> errorInfo = new ArrayList<>(10);
        Collection<ApproveBillRptTemp> approveBillRptTemps = orgGetTempInfo(formView,errorInfo);
        if (CollectionUtils.isNotEmpty(errorInfo)) {
            String title = ResManager.loadResFormat("组织“%1”提交失败。", "CommitCommand_12", "epm-eb-formplugin");

            OperationResult result = new OperationResult();
            for (String msg : errorInfo) {
                addErrInoResult(result,msg);
            }
            showOperationResult(title, result, pageCache, formView);
            return null;
        }
        return approveBillRptTemps;
    }

	protected Map<String, Object> getSelectNodes(){
        TreeView tasktree = formView.getControl("tasktree");
        List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
        // Zero selected nodes and several selected nodes both show the same prompt and return
        // null, so callers need only a null check.
        if (selectedNodes.size() != 1) {
            formView.showMessage(ResManager.loadKDString("请选择一个组织。", "CommitCommand_10", "epm-eb-formplugin"));
            return null;
        }
        Map<String, Object> map = selectedNodes.get(0);
        return map;
    }

    /**
     * 根据选中组织，从任务列表 中获取选中的任务实体的底稿及其模板信息 然后给ApproveBillRptTemp初始化相应的参数
     */
    private Collection<ApproveBillRptTemp> orgGetTempInfo(IFormView formView,List<String> errorInfo) {
    	// Returns an empty collection when the task list cannot be parsed or the plugin is not the
    	// task-execution form. It returns null only after showing a message.
    	Collection<ApproveBillRptTemp> returns = new ArrayList<>(16);


        // 1. 获取选中节点所属的任务列表 id
        if(formPlugin instanceof BgTaskExecutePlugin) {
            String taskList = getTaskList();
            if (taskList != null) {
                ListPanelDraw listPanelDraw = getListPanelDraw();
                // build(false) fills listData and reportProcessMap, which every later step reads,
                // so it must run first.
                listPanelDraw.build(false);

                List<ListPanelDraw.ListItemInfo> listItemInfos = listPanelDraw.listData;
                if (CollectionUtils.isEmpty(listItemInfos)) {
                    formView.showMessage(ResManager.loadKDString("失败  当前组织及下级组织没有预算表，请检查用户的预算模板权限。", "CommitCommandCommon_2", "epm-eb-formplugin"));
                    return null;
                }


                Iterator<ListPanelDraw.ListItemInfo> iterator = listItemInfos.iterator();
                StringBuilder stringBuilder=new StringBuilder();


                // 过滤掉 已提交 / 已审批的报表
                while (iterator.hasNext()) {
                    ListPanelDraw.ListItemInfo next = iterator.next();
                    // The lookup key is built with the shared StringBuilder. Items with no process
                    // in reportProcessMap are removed along with submitted and approved ones.
                    ReportProcess reportProcessKey = next.getReportProcessKey(stringBuilder);
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(reportProcessKey);
                    if (reportProcess == null) {
                        iterator.remove();
                        continue;
                    }
                    String status = reportProcess.getStatus();
                    // 已提交/ 已审核则跳过
                    if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                            || BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                        iterator.remove();
                        continue;
                    }

                }
                if (CollectionUtils.isEmpty(listItemInfos)) {
                    formView.showMessage(ResManager.loadKDString("该组织下的报表均已提交或已审核，无需重复提交。", "CommitCommandCommon_3", "epm-eb-formplugin"));
                    return null;
                }

                // Maps each remaining list item to its own ReportProcess instance. The sub-task
                // lookup further down depends on that one-to-one pairing.
                Map<ListPanelDraw.ListItemInfo, ReportProcess> taskToReportProcessMap = new HashMap<>(16);

                List<ReportProcess> processList = new ArrayList<>(16);
                for (ListPanelDraw.ListItemInfo listItemInfo : listItemInfos) {
                    ReportProcess reportProcess = listPanelDraw.reportProcessMap.get(listItemInfo.getReportProcessKey(stringBuilder));
                    // When a process equal to this one is already mapped to an earlier item, a
                    // clone gives this item a separate instance. For example, with items A and B
                    // sharing process P, A maps to P and B maps to a clone P'.
                    if (taskToReportProcessMap.containsValue(reportProcess)) {
                        try {
                            reportProcess = reportProcess.clone();
                        } catch (CloneNotSupportedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    taskToReportProcessMap.put(listItemInfo, reportProcess);
                    processList.add(reportProcess);
                }
                // Ids are de-duplicated, so P and its clone P' load a single eb_reportprocess
                // record. The map below is keyed by the Long id so that getId() finds it.
                Object[] load = BusinessDataServiceHelper.load(processList.stream().map(ReportProcess::getId).distinct().toArray(),(IDataEntityType) BusinessDataServiceHelper.newDynamicObject("eb_reportprocess").getDataEntityType());

                Map<Object,DynamicObject> reportProcessDynamicMap = new HashMap<>(16);
                for (Object o : load) {
                    DynamicObject dynamicObject = (DynamicObject) o;
                    reportProcessDynamicMap.put(dynamicObject.getLong("id"),dynamicObject);
                }

                // One temp is built per entry of processList, clones included. With P and P' this
                // gives two temps that share an rptId but have different sub-task ids.
                for (ReportProcess reportProcess : processList) {
                    Long id = reportProcess.getId();
                    DynamicObject processObj = reportProcessDynamicMap.get(id);
                    ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                    // Every process id must have been loaded above; processObj is used without a
                    // null check.
                    approveBillRptTemp.setTempName(processObj.getString("template.name"));
                    approveBillRptTemp.setTempId(processObj.getLong("template.id"));
                    approveBillRptTemp.setTempNumber(processObj.getString("template.number"));
                    approveBillRptTemp.setRptId(id);
                    // Loads the template entity once per process to read its template type.
                    DynamicObject dataTypeObject = BusinessDataServiceHelper.loadSingle(approveBillRptTemp.getTempId(), "eb_templateentity");
                    String templateType = dataTypeObject.getString("templatetype");
                    approveBillRptTemp.setRptType(templateType);
                    // The task list part of the node id must be numeric, or parseLong throws.
                    approveBillRptTemp.setTaskListId(Long.parseLong(taskList));
                    approveBillRptTemp.setOrgId(reportProcess.getEntityId());
                    // An empty status is stored as UNSTARTED, and a null approve bill id is stored
                    // as 0.
                    approveBillRptTemp.setStatus(StringUtils.isEmpty(reportProcess.getStatus()) ? BgTaskStateEnum.UNSTARTED.getNumber():reportProcess.getStatus());
                    approveBillRptTemp.setApproveBillId(reportProcess.getApproveBillId()==null ? 0L : reportProcess.getApproveBillId());
                    for (Map.Entry<ListPanelDraw.ListItemInfo, ReportProcess> entry : taskToReportProcessMap.entrySet()) {
                        // Compares by identity rather than equals, so a clone matches only the
                        // list item it was created for.
                        if (reportProcess == entry.getValue()){
                            approveBillRptTemp.setSubTaskId(entry.getKey().getTaskId());
                        }
                    }

                    returns.add(approveBillRptTemp);
                }
            }
        }


        return returns;
    }

    /**
     * Takes the first selected node of "tasktree" and splits its id on "_". Only ids with exactly
     * three parts give a result: "101_202_2" returns "101", and anything else returns null.
     */
    protected String getTaskList() {
        String taskList = null;
        TreeView tasktree = (TreeView) ((BgTaskExecutePlugin)formPlugin).getControl("tasktree");
        List<Map<String, Object>> selectedNodes = tasktree.getTreeState().getSelectedNodes();
        if (CollectionUtils.isNotEmpty(selectedNodes)) {
            Map<String, Object> map = selectedNodes.get(0);
            String nodeId = (String)map.get("id");
            String[] split = nodeId.split("_");
            if (split.length==3) {
                taskList = split[0];
            }
        }
        return taskList;
    }

    /**
     * Builds a new ListPanelDraw on each call from the model id, the user role and the cached
     * task, organization and filter values. The caller must call build before reading its data.
     */
    protected ListPanelDraw getListPanelDraw() {
        return new ListPanelDraw(formPlugin.getModelId(),((BgTaskExecutePlugin)formPlugin).getUserRole(),
                (String)formView.getPageCache().get("current_taskp"),
                (String)formView.getPageCache().get("current_org"),
                (String)formView.getPageCache().get("current_task"),
                (String)formView.getPageCache().get("filterCache"),formView,false);
    }
}
