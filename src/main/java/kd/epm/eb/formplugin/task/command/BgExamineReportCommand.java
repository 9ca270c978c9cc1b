/*
 * Opens the examine-result list for the current report or task, either as a new main tab or
 * embedded in a panel of the calling page, depending on the command key. doExecute picks the path
 * from the key. Both paths build a ListShowParameter whose "formCondition" is a Base64-serialized
 * map of filters (model, period, version, data type, templates, entities and process type), drawn
 * from the page cache, the tree focus nodes or task queries. The embedded path reuses an already
 * open sub-page by sending it a refresh message instead of reopening it, and keeps that page id in
 * the page cache. formPlugin, formView and pageCache are only set by the base beforeExecute, so
 * doExecute depends on being run through execute.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

public class BgExamineReportCommand extends BgTaskExecuteCommand implements MainPage {

    /**
     * Set at construction, this selects the branch in doExecute.
     */
    private String key;

    public BgExamineReportCommand(String key) {
        this.key = key;
    }

    @Override
    public void doExecute(IBgTaskExecutePlugin formPlugin) {
        // "examinereport_inlist" and "eb_examine_report_list" share the embedded-list path. Any
        // other key falls to default and shows nothing.
        switch (key) {
            case "examine_report":
                showExamineReport();
                break;
            case "examinereport_inlist":
            case "eb_examine_report_list":
                showInExamineCheckReportList();
                break;
            default:break;
        }
    }

    /**
     * 查看审核结果
     */
    private void showExamineReport() {
        String pkid = pageCache.get("current_report_id");
        // Appending the cached report id to the caller's page id gives each report its own tab
        // page id, so showing the same report again targets the same page id.
        String pageId = formView.getPageId() + pkid;

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_examine_result_report");
        param.setFormId("eb_examine_report_list");

        param.setCustomParam("KEY_MODEL_ID", formPlugin.getModelId());
        param.setCustomParam("modelId", formPlugin.getModelId());
        Map<String, Object> formCondition = new HashMap<>(16);
        formCondition.put("model", formPlugin.getModelId());
        // processId is a one-element list holding the cached current report id.
        formCondition.put("processId", Lists.newArrayList(pkid));

        // On the report query list the process type is looked up from the process plugin's type
        // number. Otherwise a report preparation list maps to REPORT and anything else to TASK.
        if (formPlugin instanceof ReportQueryListPagePlugin) {
            formCondition.put("processType", ProcessTypeEnum.getProcessTypeByNumber((formPlugin.getReportProcessPlugin().getProcessType())));
        } else {
            formCondition.put("processType", formPlugin instanceof ReportPreparationListPlugin ? ProcessTypeEnum.REPORT : ProcessTypeEnum.TASK);
        }
        if (formPlugin instanceof ReportPreparationListPlugin) {
            Long bizModelId = ((ReportPreparationListPlugin) formPlugin).getSchemeBizRange();
            param.setCustomParam("bizModelId", bizModelId);
        }

        // The ReportOrTaskPojo JSON cached on the calling page is passed on only when it is
        // non-blank.
        String reportOrTaskPojoJsonString = CacheUtils.get(formView.getPageCache(), ReportOrTaskPojo.class.getName());
        if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            param.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }

        param.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));

        param.setParentPageId(formView.getPageId());
        param.setPageId(pageId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("parentpageid", formView.getPageId());

        if (NewEbAppUtil.isNewEbForm(formView)) {
            param.setCustomParam("newEbForm", "true");
        }
        // Must run before showForm, because the parameter is read when the form opens.
        addSpecialParam(param, formView);
        formView.showForm(param);
    }


    /**
     * Copies the calling form's "app_special" custom param onto the new form's parameter only when
     * it is non-null.
     */
    private void addSpecialParam(FormShowParameter formShowParameter, IFormView formView) {
        Object specialAppId = formView.getFormShowParameter().getCustomParam("app_special");
        if (specialAppId != null) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }

    private void showInExamineCheckReportList() {
        ListShowParameter showParameter = new ListShowParameter();
        Map<String, Object> showCondition = getExamineReportListShowCondition();
        // When the embedded list is already open, it has just been refreshed with the new
        // condition, so nothing else is shown.
        if (dealBeforeShowInExamineCheckReportList(showParameter, showCondition)) return;
        showParameter.setCustomParam("sourceFrom", pageCache.get("sourceFrom"));
        showParameter.setBillFormId("eb_examine_result_report");
        showParameter.setFormId("eb_examine_report_list");

        if (formPlugin instanceof ReportPreparationListPlugin) {
            Long bizModelId = ((ReportPreparationListPlugin) formPlugin).getSchemeBizRange();
            // A biz range of zero counts as no range: bizModelId is added neither to the parameter
            // nor to the condition.
            if (!(bizModelId == 0)) {
                showParameter.setCustomParam("bizModelId", bizModelId);
                showCondition.put("bizModelId", bizModelId);
            }
            Long schemeId = ((ReportPreparationListPlugin) formPlugin).getSchemeId();
            showParameter.setCustomParam("schemeOrTaskId", schemeId.toString());
        } else if (formPlugin instanceof BgTaskExecutePlugin) {
            // On the task page bizModelId comes from the condition map, which holds it only if the
            // task package row was found. Otherwise the value is null.
            showParameter.setCustomParam("bizModelId", showCondition.get("bizModelId"));
            String taskId = formView.getPageCache().get("current_taskp");
            showParameter.setCustomParam("schemeOrTaskId", taskId);
        }

        String reportOrTaskPojoJsonString = CacheUtils.get(formView.getPageCache(), ReportOrTaskPojo.class.getName());
        if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            showParameter.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }

        // processType is set both inside formCondition and as a separate custom param, with the
        // same REPORT/TASK choice.
        showCondition.put("processType", formPlugin instanceof ReportPreparationListPlugin ? ProcessTypeEnum.REPORT : ProcessTypeEnum.TASK);
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(showCondition));
        showParameter.setCustomParam("KEY_MODEL_ID",  formPlugin.getModelId());
        showParameter.setCustomParam("processType", formPlugin instanceof ReportPreparationListPlugin ? ProcessTypeEnum.REPORT : ProcessTypeEnum.TASK);
        // The list is rendered inside the "flexpanelexalist" container of the current page.
        // Closing it calls back formPlugin with the action id "examineCheckReport".
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelexalist");
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "examineCheckReport"));
        formView.showForm(showParameter);
    }

    /**
     * Returns true when the sub-page recorded under "examineCheckReportSubPageId" still exists,
     * after sending it "refreshPageData" with the Base64 condition. Otherwise it gets a page id
     * for "eb_examinelist_inlist", records it and assigns it to the parameter, so that the next
     * call finds this same page.
     */
    private boolean dealBeforeShowInExamineCheckReportList(ListShowParameter showParameter, Map<String, Object> showCondition) {
        String examineCheckReportSubPageId = pageCache.get("examineCheckReportSubPageId");
        if (formView.getView(examineCheckReportSubPageId) != null) {
            CommandParam commandParam = new CommandParam(formView.getEntityId(), "eb_examinelist_inlist", "refreshPageData", new Object[]{SerializationUtils.serializeToBase64(showCondition)});
            formPlugin.sendMsg(commandParam);
            return true;
        }
        String pageId = getPageIdAndCache(pageCache, "eb_examinelist_inlist");
        pageCache.put("examineCheckReportSubPageId", pageId);
        showParameter.setPageId(pageId);
        return false;
    }

    /**
     * Builds the filter map. On a report preparation list, period, version and data type come from
     * the form's data entity. The template tab takes templates from under the focused tree node
     * and entities from local state, and the org tab does the reverse. On the task page, filters
     * come from the focused task node. "template" and "entity" are added only when non-empty.
     */
    private Map<String, Object> getExamineReportListShowCondition() {
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        Map<String, Object> conditionMap = new HashMap<String, Object>(16);
        Set<Long> templateIdSet = new HashSet<>(16);
        Set<Long> entityIdSet = new HashSet<>(16);
        if (formPlugin instanceof ReportPreparationListPlugin) {
            conditionMap.put("period", dataEntity.getLong("year.id"));
            conditionMap.put("version", dataEntity.getLong("version.id"));
            conditionMap.put("datatype", dataEntity.getLong("datatype.id"));

            Tab lefttab = (Tab) this.formView.getControl("lefttab");
            String currentTab = lefttab.getCurrentTab();
            if ("templatetab".equals(currentTab)) {
                TreeView templateTree = (TreeView) this.formView.getControl("templatetree");
                final Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();

                String cache_templateTree = pageCache.get("templatetree");
                // Templates are collected only when a node is focused and the compressed template
                // tree is in the page cache. The tree is decompressed and searched for the focused
                // node's id.
                if (focusNode != null && focusNode.size() > 0 && org.apache.commons.lang.StringUtils.isNotEmpty(cache_templateTree)) {

                    TreeNode templateTreeCache = (TreeNode) NewGzipUtils.unCompress(cache_templateTree);
                    TreeNode treeNode = templateTreeCache.getTreeNode(focusNode.get("id").toString(), 20);
                    addAllTemplateLeafNode(templateIdSet, treeNode);
                }
                entityIdSet = ((ReportPreparationListPlugin) formPlugin).getReportPreparationListLocal().getEntityIdSet();
            } else {
                TreeView orgTree = (TreeView) this.formView.getControl("orgtree");
                final Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();

                if (focusNode != null && focusNode.size() > 0) {
                    // Org node ids are split on "#", and the second part is taken as the entity
                    // id. For example, "x#123" adds 123, while an id without "#" adds nothing.
                    String[] split = focusNode.get("id").toString().split("#");
                    if (split.length > 1) {
                        entityIdSet.add(IDUtils.toLong(split[1]));
                    }
                }
                templateIdSet = ((ReportPreparationListPlugin) formPlugin).getReportPreparationListLocal().getTemplateIdSet();
            }
        } else if (formPlugin instanceof BgTaskExecutePlugin) {
            TreeView taskTree = (TreeView) this.formView.getControl("tasktree");
            final Map<String, Object> focusNode = taskTree.getTreeState().getFocusNode();
            if (focusNode != null && focusNode.size() > 0) {
                String nodeId = (String) focusNode.get("id");
                // The last character of the node id is its type, and the part before the first "_"
                // is the default package id. For example, "100_200_4" gives type "4", split[0]
                // "100" and split[1] "200".
                String type = nodeId.substring(nodeId.length() - 1);
                String[] split = nodeId.split("_");

                String taskPackageId = split[0];
                // 任务包
                if ("3".equals(type)) {
                    // For a type "3" node, the package id is the first "_" segment of the parent
                    // id.
                    taskPackageId = ((String) focusNode.get("parentid")).split("_")[0];
                } else if ("4".equals(type)) {
                    // 子任务
                    String subTaskId = ((String) focusNode.get("parentid")).split("_")[1];
                    // For a type "4" node, the second segment of the parent id is a subtask id,
                    // and its package comes from eb_task's tasklist. If no row is found, split[0]
                    // is kept.
                    DynamicObject subTask = QueryServiceHelper.queryOne("eb_task", "tasklist.id", new QFilter("id", "=", IDUtils.toLong(subTaskId)).toArray());
                    if (subTask != null) {
                        taskPackageId = subTask.getString("tasklist.id");
                    }
                }
                // Period, version, data type and biz model come from the package row. If there is
                // no row, these keys stay absent.
                DynamicObject object = QueryServiceHelper.queryOne("eb_tasklist", "bizmodel.id,year.id,version.id,datatype.id", new QFilter("id", "=", IDUtils.toLong(taskPackageId)).toArray());
                if (object != null) {
                    conditionMap.put("period", object.getLong("year.id"));
                    conditionMap.put("version", object.getLong("version.id"));
                    conditionMap.put("datatype", object.getLong("datatype.id"));
                    conditionMap.put("bizModelId", object.getLong("bizmodel.id"));
                }
                // The entity filter is the Base64 set cached under "entityIdSetFilter".
                entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("entityIdSetFilter"));
                // A type "4" node filters on the single template id in the second segment of its
                // own id. Other types use the cached "templateIdSetFilter" set.
                if ("4".equals(type)) {
                    templateIdSet.add(IDUtils.toLong(split[1]));
                } else {
                    templateIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(pageCache.get("templateIdSetFilter"));
                }
            }
        }
        if (templateIdSet.size() > 0) {
            conditionMap.put("template", templateIdSet);
        }
        if (entityIdSet.size() > 0) {
            conditionMap.put("entity", entityIdSet);
        }
        return conditionMap;
    }

    /**
     * Recursively adds the ids of all leaves under the node. A node whose children are null or
     * empty counts as a leaf, so a focused leaf yields only its own id.
     */
    private void addAllTemplateLeafNode(Set<Long> templateIdSet, TreeNode treeNode) {
        List<TreeNode> children = treeNode.getChildren();
        if (children != null && children.size() > 0) {
            for (TreeNode child : children) {
                addAllTemplateLeafNode(templateIdSet, child);
            }
        } else {
            templateIdSet.add(IDUtils.toLong(treeNode.getId()));
        }
    }
}
