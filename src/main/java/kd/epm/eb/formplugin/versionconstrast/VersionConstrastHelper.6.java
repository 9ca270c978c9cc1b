package kd.epm.eb.formplugin.versionconstrast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.FixReportUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.VersionConstrastConstants;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportCheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastParam;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class VersionConstrastHelper implements VersionConstrastConstants {

    private static final Log log = LogFactory.getLog(VersionConstrastHelper.class);


    /**
     * Builds the check range for the current report. DataType and Version are first swapped for
     * the report process's own members. Fixed templates get one CheckRange per area; other
     * templates get a single range over all dimension members.
     */
    private ReportCheckRange getReportCheckRange(@NotNull IBgTaskExecutePlugin bgFormPlugin, AbstractReportPlugin reportPlugin, Map<String, Map<String, String>> varValues) {
        IModelCacheHelper modelCache = reportPlugin.getModelCacheHelper();
        IEbSpreadManager spreadManager = reportPlugin.getSpreadManager();
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
        List<CheckRange> mapList = new ArrayList<>(16);
        //查找当前内容范围
        ITemplateModel templateModel = reportPlugin.getTemplateModel();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
        templateModel.initDimensionViewsFromDataSet();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(bgFormPlugin.getModelId());
        // 处理 页面展开成员配置
        Long processId = reportPlugin.getProcessId();
        // Must run before pageDims is filled, so the page dimensions and the later gap filling
        // both use the process's DataType and Version rather than the view's.
        allDimMems = replacePageDim(modelCache, allDimMems, templateModel, processId);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        Map<String, Collection<String>> pageDims = new HashMap<>(pagemembentry.size());
        for (IPageDimensionEntry pageDimensionEntry : pagemembentry) {
            String number = pageDimensionEntry.getDimension().getNumber();
            pageDims.put(number, allDimMems.get(number));
        }


        String entityViewId = reportPlugin.getCurrentEntityViewId();
        String entityNumber = reportPlugin.getCurrentEntityNumber();
        String entityLongNumber = reportPlugin.getCurrentEntityLongNumber();
        FixReportUtils fixReportUtils = new FixReportUtils();
        fixReportUtils.setCurrentOrgNumber(entityNumber);
        fixReportUtils.setCurrentOrgLongNumber(entityLongNumber);
        // 需要先计算出浮动两个轴时，单元格对应的成员
        Map<String, Set<String>>  floatMemberMap = fixReportUtils.getMemberByTemplateScope(null, templateModel, memberPropCache, pageDims, varValues,true);
        Set<String> entityNumberSet = new HashSet<>(16);
        Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(entityViewId), entityNumber);
        entityNumberSet.addAll(orgMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));

        Map<String,List<ReportRelation>> reportRelationMap = templateModel.getReportRelationList(bgFormPlugin.getModelId(), memberPropCache, varValues);

        if(templateModel instanceof FixTemplateModel){
            FixTemplateModel fixModel = (FixTemplateModel) templateModel;
            fixReportUtils.addFloatRelationList(null, fixModel, reportRelationMap, entityNumberSet);
            for(IMultiAreaSetting multiAreaSetting : fixModel.getAreaRanges()){
                String areaIndex = multiAreaSetting.getAreaRangeStart();
                Map<String, Set<String>> areaMemberMap = Maps.newHashMapWithExpectedSize(
                    allDimMems.size());
                Map<String, Collection<kd.epm.eb.common.model.Member>> areaRowColMembers = fixModel.retrieveRowColMembersWithScope(areaIndex);
                if(MapUtils.isEmpty(areaRowColMembers)){
                    continue;
                }
                for(Map.Entry<String, Collection<kd.epm.eb.common.model.Member>> entry : areaRowColMembers.entrySet()){
                    // 处理 范围 和 只用
                    Set<String> areaMembers = new HashSet<>(16);
                    for(kd.epm.eb.common.model.Member member : entry.getValue()){
                        String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                            member.getNumber(), entry.getKey(), varValues);
                        // An ONLY member is taken as is, after variable replacement. Any other
                        // range is expanded through the model cache using the dimension view
                        // resolved for this area.
                        if(RangeEnum.ONLY.getIndex() == member.getRange()){
                            areaMembers.add(realDimByVar);
                        }else{
                            Long dimensionViewId = DimensionViewServiceHelper.getViewId(
                                templateModel.getDimemsionViews(),
                                datasetId,
                                entry.getKey(),
                                areaIndex);
                            List<Member> cacheMems = modelCache.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
                            // A null lookup adds nothing, but the dimension is still put into the
                            // area map below, possibly with an empty set.
                            if(cacheMems != null){
                                areaMembers.addAll(cacheMems.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                        }

                    }
                    areaMemberMap.put(entry.getKey(), areaMembers);
                }
                // 加入范围限制
                if(0 == multiAreaSetting.getFloatOnWhere()){
                    if(MapUtils.isEmpty(floatMemberMap)){
                        continue;
                    }

                    boolean hasEmpty = false;
                    for(Map.Entry<String, Set<String>> dim : areaMemberMap.entrySet()){
                        Set<String> floatMembers = floatMemberMap.get(dim.getKey());
                        Set<String> memNumbers = dim.getValue();
                        if(floatMembers == null){
                            continue;
                        }

                        // Narrows in place. This is only safe because areaMembers is a new set
                        // built for this area.
                        memNumbers.retainAll(floatMembers);
                        if(memNumbers.isEmpty()){
                            hasEmpty = true;
                            break;
                        }
                    }
                    if(hasEmpty){
                        // 跳过
                        continue;
                    }
                }
                // 补全剩余维度
                for(Dimension dimension : dimensionList){
                    String dimNumber = dimension.getNumber();
                    if(areaMemberMap.containsKey(dimNumber)){
                        continue;
                    }
                    // The set from allDimMems is put by reference, not copied. Changing it through
                    // one area's map would change it for every area and for allDimMems.
                    areaMemberMap.put(dimNumber, allDimMems.get(dimNumber)==null? new HashSet<>(16) : allDimMems.get(dimNumber));
                }
                // Relations are looked up by the area's range key. A missing key gives a null
                // relation list.
                mapList.add(new CheckRange(1, dimensionViews,areaMemberMap, reportRelationMap.get(multiAreaSetting.getAreaRange())));
            }
        }else{
            // Non-fixed templates keep their relations under the "dynamic" key.
            mapList.add(new CheckRange(1, dimensionViews, allDimMems, reportRelationMap.get("dynamic")));
        }


        // 报表过程信息
        List<ReportProcess> reportProcessList =
            ReportProcessServiceImpl.getInstance().getReportProcess(
                Lists.newArrayList(processId));

        ReportCheckRange reportCheckRange = new ReportCheckRange();
        reportCheckRange.setDatasetId(templateModel.getTemplateBaseInfo().getDatasetID());
        reportCheckRange.setTemplateId(templateModel.getTemplateBaseInfo().getId());
        reportCheckRange.setReportProcessId(reportPlugin.getProcessId());
        reportCheckRange.setCheckRangeList(mapList);
        reportCheckRange.setBizModelId(templateModel.getTemplateBaseInfo().getBizModel());
        // Requires the process lookup to return at least one entry. get(0) throws on an empty
        // list.
        reportCheckRange.setCurrPeriodId(reportProcessList.get(0).getPeriodId());
        reportCheckRange.setDimRelList(templateModel.getTemplateBaseInfo().getDimRelations());
        reportCheckRange.setDimRelMap(DimensionRelationUtils.getRelationMap(
            bgFormPlugin.getModelId(), reportCheckRange.getBizModelId(), reportCheckRange.getDimRelList()));
        // Receives the finished range, so it runs after every field above is set.
        ApproveUtils.getInstance().filterExamineRangeByCentralBill(
            reportCheckRange,
            ApproveBillHelper.getAppBillIdFromPage(reportPlugin.getView()),
            modelCache);
        return reportCheckRange;
    }

    /**
     * 展开维度成员配置处理
     */
    private Map<String, Set<String>> replacePageDim(IModelCacheHelper modelCache,
        Map<String, Set<String>> allDimMems,
        ITemplateModel templateModel, Long processId) {
        // With no process or no page dimensions, the input map is returned unchanged.
        List<ReportProcess> reportProcessList =
            ReportProcessServiceImpl.getInstance().getReportProcess(
                Lists.newArrayList(processId));
        ReportProcess reportProcess = null;
        if (CollectionUtils.isNotEmpty(
            reportProcessList)) {
            reportProcess = reportProcessList.get(0);
        }
        List<IPageDimensionEntry> pageMems = templateModel.getPagemembentry();
        // 过程为空或展开维度为空时不替换
        if (reportProcess == null || CollectionUtils.isEmpty(
            pageMems)) {
            return allDimMems;
        }
        Map<String, Set<String>> newDimMembers = Maps.newHashMapWithExpectedSize(allDimMems.size());
        for (IPageDimensionEntry pageMem : pageMems) {
            String dimNumber = pageMem.getDimension().getNumber();
            // Only DataType and Version are replaced. Each becomes the single member whose id the
            // process holds, looked up with view 0.
            switch (dimNumber) {
                case "DataType":
                    Long dataTypeId = reportProcess.getDataTypeId();
                    Member member = modelCache.getMember(dimNumber, 0L, dataTypeId);
                    newDimMembers.put(dimNumber,
                        Sets.newHashSet(member.getNumber()));
                    break;
                case "Version":
                    Long versionId = reportProcess.getVersionId();
                    member = modelCache.getMember(dimNumber, 0L, versionId);
                    newDimMembers.put(dimNumber,
                        Sets.newHashSet(member.getNumber()));
                    break;
                default:
                    break;
            }
        }
        // 为空说明界面未出现场景&版本维度
        if (newDimMembers.isEmpty()) {
            return allDimMems;
        }
        // Every other dimension keeps its original member set. A new map is returned and the
        // caller's map is not modified.
        allDimMems.forEach((dimNum, memNumbers) -> {
            if (!newDimMembers.containsKey(dimNum)) {
                newDimMembers.put(dimNum, memNumbers);
            }
        });

        return newDimMembers;
    }

    public void versionconstast(IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin) {
        versionconstast(bgFormPlugin, reportProcessPlugin, false);
    }

    /**
     * 开启版本对比
     *
     * @param bgFormPlugin
     * @param reportProcessPlugin
     */
    public void versionconstast(IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin, boolean isRefresh) {
        // Set only for the database version check, so that failure reaches the caller. Every other
        // failure is logged and handled through dealExceptionNoShowForm instead.
        boolean isVersionCheckError = false;
        try {
            VersionConstrastParam param = buildParam(bgFormPlugin, reportProcessPlugin);
            // Silently does nothing when there is no parameter, no check range, or the row/column
            // tree has no child nodes.
            if (param == null || param.getReportCheckRange() == null || param.getRowCol() == null || param.getRowCol().getRoot() == null || param.getRowCol().getRoot().getChildNode() == null || param.getRowCol().getRoot().getChildNode().isEmpty()) {
                return;
            }

            //校验版本范围
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
            // The check is against 9, 10, 0. The message asks for version 9.10.0 or later of the
            // multidimensional database client and server.
            boolean equalsVersion = ShrekServerHelper.get().equalsVersion(modelCache.getModelobj(),
                    modelCache.getDataSet(param.getReportCheckRange().getDatasetId()),
                    9, 10, 0);
            if (!equalsVersion) {
                isVersionCheckError = true;
                throw new KDBizException(ResManager.loadKDString("请升级多维数据库客户端及服务端版本到9.10.0及以上。", "VersionConstrastHelper_1", "epm-eb-formplugin", new Object[0]));
            }
            reportProcessPlugin.versionconstrast(param, getVersionConstrastView(bgFormPlugin), isRefresh);
            // The process id is recorded only after the comparison ran without throwing.
            // tabSelected relies on this set to reopen the panel.
            addVersionProcessId(bgFormPlugin, reportProcessPlugin.getProcessId());
        } catch (Throwable ex) {
            if (isVersionCheckError) {
                throw ex;
            }
            log.error(ex);
            CommonServiceHelper.dealExceptionNoShowForm(reportProcessPlugin.getView(), "versionconstrast", ex);
        }
    }

    /**
     * 切换案例时清除界面数据
     *
     * @param versionconstrastplugin
     */
    public void clearVersionConstrast(VersionConstrastPlugin versionconstrastplugin) {
        // Without a parent view there is no cache to clear, so this is a no-op.
        if (versionconstrastplugin == null || versionconstrastplugin.getView().getParentView() == null) {
            return;
        }
        versionconstrastplugin.getView().getParentView().getPageCache().remove("versionconstrastprocessid");
        versionconstrastplugin.getView().getParentView().getPageCache().remove("versionconstrast_page_id");
        versionconstrastplugin.getView().sendFormAction(versionconstrastplugin.getView().getParentView());

        String formId = versionconstrastplugin.getView().getParentView().getFormShowParameter().getFormId();
        // Tells the comparison list page to clear its own state as well.
        CommandParam cmd = new CommandParam("bgm_versionconstrast_list", formId, "clearVersionConstrast", new Object[0]);
        versionconstrastplugin.sendMsg(versionconstrastplugin.getView(), cmd);
    }

    /**
     * 增加后台缓存报表Id
     *
     * @param bgFormPlugin
     * @param processId
     */
    private void addVersionProcessId(IBgTaskExecutePlugin bgFormPlugin, Long processId) {
        // Read-modify-write of a JSON string set in the page cache. Ids are stored as strings and
        // duplicates collapse.
        Set<String> vcp = getProcessIds(bgFormPlugin);
        vcp.add(String.valueOf(processId));
        bgFormPlugin.getView().getPageCache().put("versionconstrastprocessid", JSONUtils.toString(vcp));
    }

    /**
     * 删除后台缓存报表Id
     *
     * @param bgFormPlugin
     * @param processIds
     */
    private void removeVersionProcessId(IBgTaskExecutePlugin bgFormPlugin, Set<String> processIds) {
        Set<String> vcp = getProcessIds(bgFormPlugin);
        vcp.removeAll(processIds);
        bgFormPlugin.getView().getPageCache().put("versionconstrastprocessid", JSONUtils.toString(vcp));
    }

    /**
     * 获取已经打开的报表ID
     *
     * @param bgFormPlugin
     * @return
     */
    private Set<String> getProcessIds(IBgTaskExecutePlugin bgFormPlugin) {
        // A missing or empty cache entry yields an empty, mutable set. Callers can add to it or
        // remove from it directly.
        String vp = (String) bgFormPlugin.getView().getPageCache().get("versionconstrastprocessid");
        Set<String> vcp = new HashSet<>();
        if (StringUtils.isNotEmpty(vp)) {
            vcp.addAll((Set) JSONUtils.parse(vp, Set.class));
        }
        return vcp;
    }

    /**
     * 缓存版本对比页面Id
     *
     * @param bgFormPlugin
     * @param pageId
     */
    public void cacheVersionConstrastPageId(IBgTaskExecutePlugin bgFormPlugin, String pageId) {
        bgFormPlugin.getView().getPageCache().put("versionconstrast_page_id", pageId);
    }

    public String getVersionConstrastPageId(IBgTaskExecutePlugin bgFormPlugin) {
        return bgFormPlugin.getView().getPageCache().get("versionconstrast_page_id");
    }

    public Long getProcessId(IFormView versionconstrastview) {
        // The key "currenctprocessId" is spelled as it is in setProcessId. Both must match.
        return IDUtils.toLong(versionconstrastview.getPageCache().get("currenctprocessId"));
    }

    public void setProcessId(IFormView versionconstrastview, Long currentProcessId) {
        versionconstrastview.getPageCache().put("currenctprocessId", String.valueOf(currentProcessId));
    }

    /**
     * 页签切换事件
     *
     * @param bgFormPlugin
     * @param reportProcessPlugin
     */
    public void tabSelected(IBgTaskExecutePlugin bgFormPlugin, @NotNull AbstractReportPlugin reportProcessPlugin) {
        IFormView versionconstrastview = getVersionConstrastView(bgFormPlugin);
        if (versionconstrastview == null) {
            return;
        }
        // A tab whose process ran a comparison gets the panel opened. The comparison view is
        // switched to that process only if it shows a different one.
        if (getProcessIds(bgFormPlugin).contains(String.valueOf(reportProcessPlugin.getProcessId()))) {
            if (!reportProcessPlugin.isOpenVersionConstrast()) {
                reportProcessPlugin.openVersionConstastPanel(true);
            }
            if (reportProcessPlugin.getProcessId().equals(getProcessId(versionconstrastview))) {
                return;
            }
            // The process id has to be set as a custom parameter before "switchprocess" runs, and
            // the actions are sent afterwards.
            versionconstrastview.getFormShowParameter().setCustomParam("processId", String.valueOf(reportProcessPlugin.getProcessId()));
            versionconstrastview.invokeOperation("switchprocess");
            bgFormPlugin.getView().sendFormAction(versionconstrastview);
        } else {
            // Tabs without a comparison close the panel. If full screen was on, flexpanelap8 is
            // made visible again.
            if (reportProcessPlugin.isOpenVersionConstrast()) {
                reportProcessPlugin.openVersionConstastPanel(false);
            }
            if (Boolean.parseBoolean(versionconstrastview.getPageCache().get("showFullScreen"))) {
                bgFormPlugin.getView().setVisible(true, new String[]{"flexpanelap8"});
            }
        }

    }

    public void clearVersionConstrast(VersionConstrastPlugin plugin, Set<String> reportIds) {
        if (plugin == null || plugin.getPageCache() == null) {
            log.info("closeTab-PageCache-null");
            return;
        }
        VersionConstrastHelper helper = new VersionConstrastHelper();
        // Keys are collected first and removed in one batch after the loop.
        List<String> removeKeys = new ArrayList<>(plugin.getPageCache().getAll().size());
        for (String key : plugin.getPageCache().getAll().keySet()) {
            for (String processId : reportIds) {
                // A key is removed when it matches any of the given ids, either through isCacheKey
                // or as "vc_status!" plus the id. The break keeps a key from being added twice.
                if (helper.isCacheKey(key, processId) || ("vc_status!" + processId).equals(key)) {
                    removeKeys.add(key);
                    break;
                }
            }
        }
        plugin.getPageCache().batchRemove(removeKeys);
    }

    /**
     * 关闭页签事件
     *
     * @param bgFormPlugin
     * @param reportIds
     */
    public void closeTab(IBgTaskExecutePlugin bgFormPlugin, Set<String> reportIds) {
        // A null plugin or an empty id set does nothing.
        if (bgFormPlugin == null || reportIds == null || reportIds.isEmpty()) {
            return;
        }

        // The parent's cache entries are cleared even when no comparison view is open. The close
        // message is only sent when one exists.
        removeVersionProcessId(bgFormPlugin, reportIds);
        for (String id : reportIds) {
            bgFormPlugin.getView().getPageCache().remove("versionConstrastResult" + id);
        }

        IFormView versionconstrastview = getVersionConstrastView(bgFormPlugin);
        if (versionconstrastview == null) {
            return;
        }
        CommandParam cmd = new CommandParam(bgFormPlugin.getView().getEntityId(), "bgm_versionconstrast_list", "closeTable", new Object[]{reportIds});
        bgFormPlugin.sendMsg(cmd);
    }

    /**
     * 获取版本对比页
     *
     * @param bgFormPlugin
     * @return
     */
    private IFormView getVersionConstrastView(IBgTaskExecutePlugin bgFormPlugin) {
        // Returns null when no comparison page id has been cached. Callers treat that as
        // "comparison not open".
        String pageId = getVersionConstrastPageId(bgFormPlugin);
        if (StringUtils.isEmpty(pageId)) {
            return null;
        }
        IFormView versionconstrastview = bgFormPlugin.getView().getView(pageId);
        return versionconstrastview;
    }

}
