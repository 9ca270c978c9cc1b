package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);

    private List<Map<String, Set<String>>> currentTemplateFilter;

    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        // The cache key is the current report id with "filterMemberCache" appended. When nothing
        // is cached, or the template has no filter dimensions, a new empty list is returned.
        String filterMemberCacheStr = getPageCache().get(getCurrentReportId() + "filterMemberCache");
        if (StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        List<String> filterDims = getTemplateModel().getFilterDims();
        if (CollectionUtils.isEmpty(filterDims)) {
            return new ArrayList<>(16);
        }

        Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
        // A cached value may hold one map or a list of maps, and this branch handles the
        // single-map form. The map's keys are pruned in place, and it is returned wrapped in an
        // unmodifiable one-element list.
        if (result instanceof HashMap) {
            Map<String, List<MemberCondition>> map = (Map<String, List<MemberCondition>>) result;
            List<String> needRemove = new ArrayList<>(16);
            // Keys to drop are collected first and removed afterwards, because removing while
            // iterating keySet would throw ConcurrentModificationException. Only "templateFilter",
            // the entity "$default" key and the template's own filter dimensions survive.
            for (String s : map.keySet()) {
                if (s.equals("templateFilter") || s.equals(SysDimensionEnum.Entity.getNumber() + "$default") || filterDims.contains(s)) {
                    continue;
                }
                needRemove.add(s);
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (String s : needRemove) {
                    map.remove(s);
                }
            }
            return Collections.singletonList(map);
        }
        // Any result other than a HashMap is taken to be the list form and pruned the same way,
        // map by map.
        List<Map<String, List<MemberCondition>>> list = (List<Map<String, List<MemberCondition>>>) result;

        for (Map<String, List<MemberCondition>> map : list) {
            List<String> needRemove = new ArrayList<>(16);
            for (String s : map.keySet()) {
                if (s.equals("templateFilter") || s.equals(SysDimensionEnum.Entity.getNumber() + "$default") || filterDims.contains(s)) {
                    continue;
                }
                needRemove.add(s);
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (String s : needRemove) {
                    map.remove(s);
                }
            }
        }
        return list;
    }

    private List<Map<String, Set<String>>> getTemplateFilter() {
        // The resolved filter is built once per plugin instance, and later calls return the same
        // list even if the page cache changes.
        if (currentTemplateFilter != null)
            return currentTemplateFilter;

        List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterMemberMap();
        // The field is assigned before resolveFilterMember fills it, so the resolver writes
        // straight into the cached list.
        currentTemplateFilter = new ArrayList<>(filterMemberMap.size());
        Long modelId = getModelId();
        MemberPropCache memberPropCache = getModelPropCache(modelId);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(filterMemberMap, memberPropCache, modelCacheHelper, currentTemplateFilter, bizModel, getCurrentEntityNumber());
        return currentTemplateFilter;
    }

    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        if (CollectionUtils.isEmpty(filterMemberList)) {
            getPageCache().remove("hiddenRowAndColInfo");
            return;
        }
        Long modelId = getModelId();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        MemberPropCache memberPropCache = getModelPropCache(modelId);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList, bizModel, getCurrentEntityNumber());
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }

        // "col" is kept as the default when there is only one area range, because the overlap
        // check runs only for multiple areas.
        String areaOverLap = "col";

        if (getTemplateModel().getAreaRanges().size() > 1)
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());

        // Sets merge row and column indexes hidden by several areas, so each index is passed once
        // to setRowsVisible or setColumnsVisible.
        Set<Integer> rowHidden = new HashSet<>(16);
        Set<Integer> colHidden = new HashSet<>(16);

        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(multiAreaManager, filterMemberNumberList, areaOverLap, getSpreadManager().getDimemsionViews(), 0, rowHidden, colHidden);
        }

        if (CollectionUtils.isNotEmpty(rowHidden)) {
            spreadContainer.setRowsVisible(new ArrayList<Integer>(rowHidden), false);
        }

        if (CollectionUtils.isNotEmpty(colHidden)) {
            spreadContainer.setColumnsVisible(new ArrayList<Integer>(colHidden), false);
        }

        // The hidden indexes are stored as JSON under "row" and "col". An empty filter list
        // removes this entry instead.
        Map<String, Set<Integer>> map = new HashMap<>(16);
        map.put("row", rowHidden);
        map.put("col", colHidden);
        getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(map));
    }

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }

    protected String getReportProcessId4ApproveLock() {
        return ReportHelper.getReportProcessId4ApproveLock(getPageCache(), getApproveBillId(), getSpreadManager());
    }

    private Boolean isUserStyle = null;

    // 样式类型
    //    特殊的颜色。userStyle== true；
    //    使用基础颜色。userStyle== false
    private boolean getUserStyleFromSysParam(Long modelId) {
        // The colour type is read once, and the modelId of later calls is ignored.
        if (isUserStyle == null)
            isUserStyle = "1".equals(CommonUtils.getReportColorType(modelId));
        return isUserStyle;
    }

    protected void refreshOlapData(OlapQuerySync olapQuerySync, Map<String, Set<CellDimMember>> allDimMems) {

        Counter counter = new Counter();
        // The same counter is passed to refreshFixCellData, so query and refresh share it.
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        // The query input and output are kept in the page cache only when log caching is enabled,
        // and this happens before the cells are refreshed.
        if (this.logCacheEnabled()) {
            this.getPageCache().put("enableLogCache_queryDataInput", SerializationUtils.toJsonString(allDimMems));
            this.getPageCache().put("enableLogCache_queryDataOutput", SerializationUtils.toJsonString(datas));
        }

        olapQuerySync.refreshFixCellData(datas, counter);
    }

    protected void switchAdjustRecordPanel() {
        // The panel is rebuilt only when an adjust page model is cached for this process. The base
        // page JSON is read from the parent plugin's view, for either of the two supported parent
        // types.
        if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            AbstractFormPlugin plugin = null;
            String json = null;
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin) parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin) parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            if (plugin != null && json != null) {
                Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(json, HashMap.class);
                try {
                    AdjustRecordHelper.showAllRecords(plugin, this, pageJson);
                } catch (Exception e) {
                    log.error("error", e);
                }
            }
        }
    }


    public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager){
        //判断维度成员值，是否满足维度成员关系
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        // The period comes from the page cache entry "CURRENT_PERIOD".
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));

        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap,
                dimRelationMap, dimRelationList);

        // A member combination outside the dimension relations stops the approval adjustment with
        // a business exception.
        if (isInvalid) {
            throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin", new Object[0]));
        }
    }
}
