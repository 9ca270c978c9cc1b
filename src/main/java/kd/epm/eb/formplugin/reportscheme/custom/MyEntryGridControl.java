/*
 * Fills a report-process grid one page at a time. For each requested page it gets that page's
 * process ids from ReportPreparationListPlugin and queries eb_reportprocess for them. It orders
 * the rows by template sort order, then by organization order, and enriches them with approval and
 * version-contrast data. It then bulk-writes the rows together with the paging metadata. The
 * plugin is taken from the view's plugin proxy and kept in a field, or constructed when the lookup
 * finds none. After each page change, rows whose ids are in the Base64-serialized "totalSelect"
 * page-cache set are selected again. schemeObj must be set before rendering because it is written
 * into every row.
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.constant.ReportPreparationListConstans;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class MyEntryGridControl extends EntryGrid {
    /**
     * Starts as an empty string, so getCacheId returns null only if null is passed to the setter.
     */
    private String cacheId="";
    private DynamicObject schemeObj;
    private ReportPreparationListPlugin reportPreparationListPlugin;

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    /**
     * With a name, the plugin is looked up by that name. Without one, the first registered plugin
     * is returned, or null when there is no proxy or it holds no plugins.
     */
    private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)view.getService(FormViewPluginProxy.class);
        if (StringUtils.isNotEmpty(pluginName)) {
            plugin = pluginProxy.getPlugin(pluginName);
        } else if (pluginProxy != null && pluginProxy.getPlugIns().size() > 0) {
            plugin = (IFormPlugin)pluginProxy.getPlugIns().get(0);
        }

        return plugin;
    }

    /**
     * A failed lookup leaves the field null, so the lookup is tried again on the next call.
     */
    public ReportPreparationListPlugin getReportPreparationListPlugin(){
        if(reportPreparationListPlugin != null){
            return reportPreparationListPlugin;
        }
        reportPreparationListPlugin = (ReportPreparationListPlugin) getFormPlugin(this.getView(),"kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin");
        return reportPreparationListPlugin;
    }

    /**
     * pageIndex is 1-based: page 3 with 20 rows gives startRowIndex 40. If the page has no ids it
     * returns false and leaves the current rows as they are.
     */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        int startRowIndex = (pageIndex - 1) * pageRows;
        ReportPreparationListPlugin reportPreparationListPlugin = getReportPreparationListPlugin();
        if(reportPreparationListPlugin == null){
            reportPreparationListPlugin = new ReportPreparationListPlugin(getView(), getView().getModel(), getView().getPageCache());
            this.reportPreparationListPlugin = reportPreparationListPlugin;
        }
        List<Long> reportListByPage = reportPreparationListPlugin.initReportProcessList(pageIndex, pageRows, true);

        // Read after the page ids are fetched; it becomes the entry's total row count for the
        // pager, not the size of this page.
        int rowCount = reportPreparationListPlugin.getReportPreparationListLocalSmall().getTotalRowCount();

        if (CollectionUtils.isEmpty(reportListByPage)) {
            return false;
        }
        // Clears the previous page's rows; each page is rendered from scratch.
        deleteEntryData();
        Set<Long> ids = new HashSet<>(reportListByPage);
        List<DynamicObject> reportProcessDynamicList = getReportProcessDynamicList(ids);
        getModel().beginInit();
        //设置分录显示零行
        setEntryPageInfo(pageRows, 0, 0);
        getModel().endInit();

        getModel().beginInit();
        //渲染当前页数据
        this.renderEntryByPage(reportProcessDynamicList);
        setEntryPageInfo(pageRows, rowCount, startRowIndex);
        getModel().endInit();
        return true;
    }

    public List<DynamicObject> getReportProcessDynamicList(Set<Long> ids) {
        QFilter filter = new QFilter("id","in", ids);

        // The constant columns ('' and 0) give every result row the approval, rejection and
        // version-contrast fields that the render methods read, before the update calls further
        // down receive the list.
        DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess", "id, template.name, "
                        + "template.id,template.number, entity, entity.name, entity.number, status, modifydate, modifier.name, "
                        + "submituser.name, submitentity, submitentity.name, submitdate, approvebill, '' as approvedesc, '' as audittype, '' as auditor, '' as rejectopinion, " +
                        "'' as rejecthasmodify, '' as splitbills, 0 as versionconstrast",
                filter.toArray());

        // Maps each process id to its template id and collects the approve-bill ids; both are
        // handed to ApproveUtils with the sorted list.
        Map<Long, Long> processTemplateMap = new HashMap<>(16);
        Set<Long> approveBillIds = new HashSet<>(16);
        for (DynamicObject process : reportProcessDynamicList) {
            processTemplateMap.put(process.getLong("id"), process.getLong("template.id"));
            approveBillIds.add(process.getLong("approvebill"));
        }

        //按照组织排序树解析返回得到的顺序索引
        Map<Long, Integer> orgSeqOfDeep = getReportPreparationListPlugin().getOrgSeqOfDeep();

        //模板排序定义
        Long schemeAssignId = getReportPreparationListPlugin().getCurrentSchemeAssignId();
        Set<Long> templateIdSet = getReportPreparationListPlugin().getReportPreparationListLocal().getTemplateIdSet();
        Map<Long, Integer> templateSortMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(schemeAssignId, templateIdSet);

        // Rows with an empty template number go last, and two such rows compare equal without
        // checking the organization. Otherwise rows compare by template number, and that result is
        // replaced by the sort-map difference when both templates appear in the map. Example:
        // template A is numbered T02 with sequence 1 and template B is T01 with sequence 2, so 1 -
        // 2 = -1 and A sorts first. If only one template is in the map, the number comparison
        // stands.
        List<DynamicObject> processDynamics = reportProcessDynamicList.stream().sorted((o1, o2) -> {
            String templateNum1 = o1.getString("template.number");
            String templateNum2 = o2.getString("template.number");
            long templateId1 = o1.getLong("template.id");
            long templateId2 = o2.getLong("template.id");
            if(StringUtils.isEmpty(templateNum1) && StringUtils.isEmpty(templateNum2)){
                return 0;
            }
            if(StringUtils.isEmpty(templateNum1)){
                return 1;
            }
            if(StringUtils.isEmpty(templateNum2)){
                return -1;
            }
            // The process-to-template map and the approve-bill set are filled for every row before
            // sorting; the comparator adds the same entries again.
            processTemplateMap.put(o1.getLong("id"), templateId1);
            processTemplateMap.put(o2.getLong("id"), templateId2);
            approveBillIds.add(o1.getLong("approvebill"));
            approveBillIds.add(o2.getLong("approvebill"));

            int seq = templateNum1.compareTo(templateNum2);
            if(templateSortMap != null && templateSortMap.size()>0){
                Integer templateSeq1 = templateSortMap.get(templateId1);
                Integer templateSeq2 = templateSortMap.get(templateId2);
                if(templateSeq1 != null && templateSeq2 != null){
                    seq = templateSeq1 - templateSeq2;
                }
            }
            // Only ties reach the organization order; orgs missing from orgSeqOfDeep go last. When
            // the map is null, ties stay 0.
            if(seq == 0 && orgSeqOfDeep != null){
                Integer entitySeq1 = orgSeqOfDeep.get(o1.getLong("entity"));
                Integer entitySeq2 = orgSeqOfDeep.get(o2.getLong("entity"));
                if(entitySeq1 == null && entitySeq2 == null){
                    return 0;
                }
                if(entitySeq1 == null){
                    return 1;
                }
                if(entitySeq2 == null){
                    return -1;
                }
                return entitySeq1.compareTo(entitySeq2);
            }
            return seq;
        }).collect(Collectors.toList());

        // Both update calls receive the already sorted list, so the enrichment does not change the
        // display order.
        ApproveUtils.getInstance().updateProcessDynamics(processDynamics, processTemplateMap, approveBillIds);

        new VersionConstrastHelper().updateProcessDynamics(processDynamics);
        return processDynamics;
    }

    /**
     * After changing the page size, the view is refreshed and selection is restored as for
     * zero-based page 0.
     */
    @Override
    public void setPageRows(int rows) {
        super.setPageRows(rows);
        getView().updateView(this.key);
        selectRow(0);
    }

    /**
     * Writes one row at a time through setValue. The dates are formatted only when non-blank, and
     * versionconstrast is not written here, unlike in the batch variant.
     */
    public void renderEntryByPage(DynamicObject processObj, int index) {
        getModel().setValue("scheme", schemeObj, index);
        getModel().setValue("process", processObj.getLong("id"), index);
        getModel().setValue("reportnumber", processObj.getString("template.number"), index);
        getModel().setValue("reportname", processObj.getString(ReportPreparationListConstans.TEMPLATE_NAME), index);
        getModel().setValue("entityname", processObj.getString(ReportPreparationListConstans.ENTITY_NAME), index);
        getModel().setValue("status", getBgTaskStateDesc(processObj.getString(ReportPreparationListConstans.STATUS)), index);
        String modifydate = processObj.getString(ReportPreparationListConstans.MODIFYDATE);
        if (StringUtils.isNotBlank(modifydate)) {
            getModel().setValue("modifydate", DateTimeUtils.formatFromStr(modifydate), index);
        }
        getModel().setValue("modifier", processObj.getString(ReportPreparationListConstans.MODIFIER_NAME), index);
        getModel().setValue("submituser", processObj.getString(ReportPreparationListConstans.SUBMITUSER_NAME), index);

        getModel().setValue("submitentity", processObj.getString("submitentity" + ".name"), index);
        String submitdate = processObj.getString("submitdate");
        if (StringUtils.isNotBlank(submitdate)) {
            getModel().setValue("submitdate", DateTimeUtils.formatFromStr(submitdate), index);
        }
        getModel().setValue("approvebill", processObj.getLong("approvebill"), index);

        getModel().setValue("approvedesc", processObj.getString("approvedesc"), index);
        getModel().setValue("audittype", processObj.getString("audittype"), index);
        getModel().setValue("rejecthasmodify", processObj.getString("rejecthasmodify"), index);
        getModel().setValue("auditor", processObj.getString("auditor"), index);
        getModel().setValue("rejectopinion", processObj.getString("rejectopinion"), index);
        getModel().setValue("splitbills", processObj.getString("splitbills"), index);
    }

    //渲染数据
    public void renderEntryByPage(List<DynamicObject> reportProcessDynamicList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The field-name array and each addRow array are matched by position; for example
        // "approvedesc" is fifth in both. Adding a column needs both to change together.
        TableValueSetter vs = new TableValueSetter(new String[]{"scheme", "process", "reportnumber", "reportname",
                "approvedesc", "entityname", "status", "modifydate", "modifier", "submituser",
                "submitentity", "submitdate", "approvebill", "audittype", "rejecthasmodify",
                "auditor", "rejectopinion", "splitbills", "versionconstrast"});
        int i = 0;
        for (DynamicObject processObj : reportProcessDynamicList) {
            // Here the dates are formatted without a blank check, and versionconstrast is read as
            // a boolean from the query's 0 placeholder unless an earlier step changed it.
            vs.addRow(new Object[]{schemeObj, processObj.getLong("id"), processObj.getString("template.number"),
                    processObj.getString(ReportPreparationListConstans.TEMPLATE_NAME), processObj.getString("approvedesc"),
                    processObj.getString(ReportPreparationListConstans.ENTITY_NAME), getBgTaskStateDesc(processObj.getString(ReportPreparationListConstans.STATUS)),
                    DateTimeUtils.formatFromStr(processObj.getString(ReportPreparationListConstans.MODIFYDATE)), processObj.getString(ReportPreparationListConstans.MODIFIER_NAME),
                    processObj.getString(ReportPreparationListConstans.SUBMITUSER_NAME), processObj.getString("submitentity" + ".name"),
                    DateTimeUtils.formatFromStr(processObj.getString("submitdate")), processObj.getLong("approvebill"),
                    processObj.getString("audittype"), processObj.getString("rejecthasmodify"), processObj.getString("auditor"),
                    processObj.getString("rejectopinion"), processObj.getString("splitbills"), processObj.getBoolean("versionconstrast")});

        }
        // Rows are always written into BILLLIST_ENTITY, not into the entry named by this control's
        // key.
        model.batchCreateNewEntryRow(ReportPreparationListConstans.BILLLIST_ENTITY, vs);
    }


    /**
     * INCOMPLETE is checked before the enum scan and gets its own localized label instead of the
     * enum name. An unknown or null status yields an empty string.
     */
    private String getBgTaskStateDesc(String status) {
        if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
            return ResManager.loadKDString("审核未通过", "ReportPreparationListPlugin_55",
                    "epm-eb-formplugin", new Object[0]);
        }
        for(BgTaskStateEnum value : BgTaskStateEnum.values()){
            if(StringUtils.equals(value.getNumber(), status)){
                return value.getName();
            }
        }
        return "";
    }
    /**
     * Page size, total row count and start offset are stored per entry key on the data entity
     * state, which the pager reads.
     */
    public void setEntryPageInfo(int pageSize, int rowCount, int startRowIndex) {
        DynamicObject billObj =  this.getModel().getDataEntity(true);
        billObj.getDataEntityState().setEntryPageSize(getKey(), pageSize);
        billObj.getDataEntityState().setEntryRowCount(getKey(), rowCount);
        billObj.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
    }

    public void deleteEntryData() {
        getModel().deleteEntryData(getKey());
    }

    /**
     * pageIndex here is zero-based: the absolute row index is pageIndex × rows per page + j. For
     * example, page 1 with 20 rows and local row 3 gives 23. The template entry reads tprocess.id
     * and every other entry reads process.id. The first match also becomes the focused row, and
     * nothing is selected when no id matches.
     */
    public void selectRow(int pageIndex){
        int pageRow = getPageRow();
        String totalSelect = getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(totalSelect)){
            processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
        List<Integer> containIndex = new ArrayList<>(16);
        for (int j=0; j<entryEntity.size(); j++){
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(j);
            if(dynamicObject!=null){
                long processId;
                if(StringUtils.equals("template_entity", key)){
                    processId = dynamicObject.getLong("tprocess.id");
                } else {
                    processId = dynamicObject.getLong("process.id");
                }
                if(processIds.contains(processId)){
                    containIndex.add(pageIndex*pageRow+j);
                }
            }
        }
        if(containIndex.size()>0){
            int[] rows = new int[containIndex.size()];
            for (int i=0; i<containIndex.size(); i++){
                rows[i] = containIndex.get(i);
            }
            selectRows(rows,rows[0]);
        }
    }

    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        getView().updateView(this.key);
        selectRow(pageIndex-1);
        getView().getPageCache().put("currentPageIndex", String.valueOf(pageIndex));
    }
}
