package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * List plugin for report preparation: builds an org tab and a template tab on the left and pages
 * report process ids for the entities and templates picked there.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
        TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    // 当前用户在方案模板与主体范围内的模板权限明细
    private TemplateUserQueryResult userTemplatePermDetails = null;

    private IModelCacheHelper modelCacheHelper = null;
    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;

    public void initTreeData() {
        // With no scheme assigned, the import and export buttons are disabled and hidden and the
        // method returns before the template and entity id sets are set, so they keep whatever
        // they held before.
        Boolean schemeAssigned = checkSchemeAssign();
        if (!schemeAssigned) {
            getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            return;
        }
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = this.getModelId();
        Long schemeId = this.getSchemeId();
        Long dataSetId = this.getSchemeBizRange();
        Long entityViewId = this.getSchemeOrgViewId();

        // From an approval bill or the relation graph, the ranges are narrowed to templates and
        // entities that occur in that bill's report processes and also lie in the user's
        // permission within the scheme. userTemplatePermDetails is not set on this path.
        if (this.isApproveBill() || this.isFromRelationGraph()) {
            Set<Long> templatePermInScheme = this.getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
            Set<Long> entityPermInScheme = this.getTemplateEntityPermHelper().getEntityPermInScheme(schemeId, this.getModelCacheHelper(), entityViewId);
            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(null);
            Set<Long> entityIdFromApprove = new HashSet<>(16);
            Set<Long> templateIdFromApprove = new HashSet<>(16);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                if (templatePermInScheme.contains(reportProcess.getTemplateId())) {
                    templateIdFromApprove.add(reportProcess.getTemplateId());
                }
                if (entityPermInScheme.contains(reportProcess.getEntityId())){
                    entityIdFromApprove.add(reportProcess.getEntityId());
                }
            }
            this.getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
            this.getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
        } else {
            // Without an entity range only the buttons are hidden; the template range and the
            // permission details are still loaded below.
            Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId, dataSetId, entityViewId);

            // 如果不存在主体范围集合，禁用并隐藏导入导出按钮
            if (CollectionUtils.isEmpty(entityTreeIdSet)) {
                getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
                getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            }

            // 查模板树的范围
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId, schemeId);
            this.userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateTreeIdSet, entityTreeIdSet, entityViewId);

            this.getReportPreparationListLocal().setEntityIdSet(entityTreeIdSet);
            this.getReportPreparationListLocal().setTemplateIdSet(templateTreeIdSet);
        }

    }

    /**
     * 统计当前主体全部范围内属于方案主体范围的主体数量
     */
    private Integer getCurrentEntityCount() {
        // Counts members of the ALL range of the left-selected entity that are also in the scheme
        // entity set. For example, range {1, 2, 3} and set {2, 3, 9} give 2.
        long leftCurrentEntityId = this.getLeftCurrentEntityId();
        Set<Long> currentEntityAllRange = this.getReportPreparationListHelper()
                .parseEntityRangeIdSet(this.getModelCacheHelper(), this.getSchemeOrgViewId(), leftCurrentEntityId,
                        kd.epm.eb.common.enums.RangeEnum.ALL.getIndex());
        int count = 0;
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        for (Long aLong : currentEntityAllRange) {
            if (entityIdSet.contains(aLong)) {
                count++;
            }
        }
        return count;
    }

    private void buildLeftTree() {
        // The org tab turns on the collaboration controls before building its tree. Any other tab
        // builds the template tree.
        if (StringUtils.equals("orgtab", this.getCurrentTab())) {
            // 协同可用
            ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
            // 协同可见
            ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true, null);

            this.buildOrgTree();
        } else {
            this.buildTemplateTree();
        }
    }

    public ReportPreparationListPlugin() {
    }

    /**
     * When built with an explicit view, model and page cache, the getters below return these
     * instead of the framework's, so the plugin can be driven from outside the form lifecycle.
     */
    public ReportPreparationListPlugin(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache != null)
            return pageCache;
        return super.getPageCache();
    }

    @Override
    protected IDataModel getModel() {
        if (dataModel != null)
            return dataModel;
        return super.getModel();
    }

    @Override
    public IFormView getView() {
        if (formView != null)
            return formView;
        return super.getView();
    }

    public List<ReportProcess> getCurrentEntityAllReportProcessList() {
        Set<Long> templateIds = this.getReportPreparationListLocal().getTemplateIdSet();
        return this.getReportPreparationListHelper()
                .getCurrentEntityAllReportProcess(this.getModelId(), this.getPeriodId(),
                        this.getDataTypeId(), this.getVersionId(), this.getModelCacheHelper(),
                        this.getSchemeOrgViewId(), this.getSchemeId(),
                        this.getLeftCurrentEntityId(),
                        templateIds);
    }

    /**
     * Returns an empty list whenever a required dimension, range, cache helper or left-tree
     * selection is missing. Only after those checks does it choose between the approval path and
     * the database path.
     */
    public List<Long> initReportProcessList(int startPage, int pageSize, boolean userSmallCache) {
        List<Long> reportProcessIdByPage = new ArrayList<>(16);
        QFilter qFilter = this.filterReportProcessListByFilter();
        Long modelId = this.getModelId();
        Map<Long, Set<Map<String, Object>>> templateEntityRangeMap = this.getTemplateEntityPermHelper().getTemplateEntityRangeMap(this.getSchemeId());
        if (templateEntityRangeMap == null){
            return reportProcessIdByPage;
        }
        Long periodId = this.getPeriodId();
        Long dataTypeId = this.getDataTypeId();
        Long versionId = this.getVersionId();
        if (IDUtils.isEmptyLong(modelId)) {
            return reportProcessIdByPage;
        }
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            // 未选择类型维度数据
            return reportProcessIdByPage;
        }

        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        Set<Long> entityIdSet = this.getReportPreparationListLocal().getEntityIdSet();
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet)) {
            return reportProcessIdByPage;
        }

        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        if (modelCacheHelper == null) {
            return reportProcessIdByPage;
        }

        String currentTab = this.getCurrentTab();
        Set<Long> filterTemplateIds = new HashSet<>(16);
        // The entity ids cached from the last left-tree read are reused only when userSmallCache
        // is true and the cache is non-empty. Otherwise the tree is read again and the cache is
        // refreshed.
        Set<Long> filterEntityIds = this.getReportPreparationListLocalSmall().getCurrentLeftEntityIds();
        if ("orgtab".equals(currentTab)) {
            if (!userSmallCache || CollectionUtils.isEmpty(filterEntityIds)) {
                // 从左边树获取勾选的主体
                Boolean orgAllChildChkValue = this.getOrgAllChildChkValue();
                filterEntityIds = new HashSet<>(this.getLeftTreeNodeIds(orgAllChildChkValue));
                this.getReportPreparationListLocalSmall().setCurrentLeftEntityIds(filterEntityIds);
            }

            if (CollectionUtils.isEmpty(filterEntityIds)) {
                return reportProcessIdByPage;
            }
            filterTemplateIds.addAll(templateIdSet);
            // When the page cache holds a Base64-serialized id set under "templateEntityIds", the
            // template filter becomes its intersection with the scheme templates.
            final String templateEntityIdStr = this.getPageCache().get("templateEntityIds");
            if (StringUtils.isNotEmpty(templateEntityIdStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                filterTemplateIds = filterTemplateIds.stream().filter(ids::contains).collect(Collectors.toSet());

            }
        } else {
            // On the template tab the tree supplies templates, and the entities are the cached
            // left ids plus the whole scheme entity set.
            filterTemplateIds = new HashSet<>(this.getLeftTreeNodeIds(false));
            if (CollectionUtils.isEmpty(filterTemplateIds)) {
                return reportProcessIdByPage;
            }
            if (CollectionUtils.isEmpty(filterEntityIds)) {
                filterEntityIds = new HashSet<>(16);
            }
            filterEntityIds.addAll(entityIdSet);
        }
        if (this.isApproveBill() || this.isFromRelationGraph()) {
            int totalRowCount = 0;
            // Groups matching rows by entity in the order the approval returns them. The total
            // count is stored before paging, so it covers every match and not just one page.
            Map<Long, List<Map<String, Long>>> entityRowMap = new LinkedHashMap<>(16);
            List<ReportProcess> reportProcessFromApprove = this.getReportProcessFromApprove(qFilter);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();
                Long reportProcessId = reportProcess.getId();
                if (filterEntityIds.contains(reportProcess.getEntityId())
                        && filterTemplateIds.contains(templateId)) {
                    List<Map<String, Long>> entityMapList = entityRowMap.computeIfAbsent(entityId, t -> new ArrayList<>(16));
                    Map<String, Long> stringLongMap = new LinkedHashMap<>(16);
                    stringLongMap.put("id", reportProcessId);
                    stringLongMap.put("template", templateId);
                    entityMapList.add(stringLongMap);
                    totalRowCount++;
                }
            }
            this.getReportPreparationListLocalSmall().setTotalRowCount(totalRowCount);
            return this.getOrgTabReportProcessIdListByPage(startPage, pageSize, filterEntityIds, entityRowMap, templateEntityRangeMap);
        } else {
            return this.getReportProcessIdListByPage(modelId, periodId, versionId, dataTypeId, startPage, pageSize, filterEntityIds, filterTemplateIds, qFilter, templateEntityRangeMap);
        }
    }

    /**
     * 从数据库获取报表进程
     */
    private List<Long[]> queryReportProcessList(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds,
                                                Set<Long> filterEntityIds, QFilter qFilter) {
        // Each row is {id, entity, template}, ordered by template number ascending.
        QFilter filter = this.buildQFilter(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);
        List<Long[]> ids = new LinkedList<>();
        try (final DataSet reportDataSet = QueryServiceHelper.queryDataSet("queryReportProcessList", "eb_reportprocess",
                "id, entity, template", filter.toArray(), "template.number asc")) {
            if (reportDataSet != null) {
                reportDataSet.forEach(row -> ids
                        .add(new Long[]{row.getLong(0), row.getLong(1), row.getLong(2)}));
            }
        }
        return ids;
    }
    /**
     * 计算报表进程的数量
     */
    private int queryReportProcessListCount(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds,
                                            Set<Long> filterEntityIds, QFilter qFilter) {
        QFilter filter = this.buildQFilter(modelId, periodId, versionId, dataTypeId, filterTemplateIds, filterEntityIds, qFilter);

        try (final DataSet reportDataSet = QueryServiceHelper.queryDataSet("queryReportProcessListCount", "eb_reportprocess",
                "count(id)", filter.toArray(), "")) {
            // A count query with no row gives 0.
            if (reportDataSet != null && reportDataSet.hasNext()) {
                return reportDataSet.next().getInteger(0);
            }
        }
        return 0;
    }

    /**
     * 构建查询过滤条件
     */
    @NotNull
    private QFilter buildQFilter(Long modelId, Long periodId, Long versionId, Long dataTypeId, Set<Long> filterTemplateIds, Set<Long> filterEntityIds, QFilter qFilter) {
        final QFilter filter = new QFilter("model", "=", modelId);
        filter.and("period", "=", periodId);
        filter.and("version", "=", versionId);
        filter.and("datatype", "=", dataTypeId);

        // An empty or null id set adds no condition on that field, which leaves the field
        // unrestricted rather than matching nothing.
        if (CollectionUtils.isNotEmpty(filterTemplateIds)) {
            // A single id uses "=" instead of "in".
            if (filterTemplateIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterTemplateIds);
                filter.and("template", "=", temp.get(0));
            } else {
                filter.and("template", "in", filterTemplateIds);
            }
        }
        if (CollectionUtils.isNotEmpty(filterEntityIds)) {
            if (filterEntityIds.size() == 1) {
                List<Long> temp = new ArrayList<>(filterEntityIds);
                filter.and("entity", "=", temp.get(0));
            } else {
                filter.and("entity", "in", filterEntityIds);
            }
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        return filter;
    }

    /**
     * 将传入的集合按每份200个拆分，少于210个时不拆分
     */
    private List<List<Long>> divideCollectionToPart(List<Long> entitySortIds) {
        // The result always holds at least one part, and that part is empty when the input is
        // empty.
        int countInPart = 0;
        List<List<Long>> partList = new ArrayList<>(16);
        List<Long> part = new ArrayList<>(16);
        partList.add(part);
        // Below 210 ids everything stays in one part, so a trailing part never has fewer than 10
        // ids. For example, 450 ids give parts of 200, 200 and 50, and 210 ids give 200 and 10.
        if (entitySortIds.size() < 210) {
            part.addAll(entitySortIds);
        } else {
            int partSize = 200;
            for (Long filterEntityId : entitySortIds) {
                if (countInPart < partSize) {
                    part.add(filterEntityId);
                } else {
                    // Once a part holds 200 ids, a new part starts with the current id. The
                    // counter is reset to 0 and then incremented to 1 for that id.
                    countInPart = 0;
                    part = new ArrayList<>(16);
                    part.add(filterEntityId);
                    partList.add(part);
                }
                countInPart++;
            }
        }

        return partList;
    }

}
