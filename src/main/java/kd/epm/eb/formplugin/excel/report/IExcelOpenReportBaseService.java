/*
 * Drives an Excel-side budget report session through a report plugin: each entry point gets the
 * plugin from getReportPlugin, feeds it the request parameters and returns the plugin's
 * spread-container operation map, which collects what the Excel client needs. loadReport is the
 * core sequence: it seeds the page cache, loads the template entity into a template model, runs
 * task and validity checks, opens the report in the plugin, then publishes page-dimension filters
 * and defaults, multi-area ranges and dimension views into the operation map. Later calls
 * (refresh, virtual-model callback, relation lookup) reuse the plugin's template model and
 * page-cache entries such as "CURRENT_PERIOD" written during opening. Save clicks are gated by
 * report-process status and locked organisations, and a close click releases the mutex lock when
 * one is needed.
 */
package kd.epm.eb.formplugin.excel.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.SpreadUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * excel-获取excel数据基类
 */
public interface IExcelOpenReportBaseService extends IRptMutexSupport{

    /**
     * Interface fields are implicitly static and final, so every implementation shares this one
     * logger.
     */
    Log logger = LogFactory.getLog(IExcelOpenReportBaseService.class);

    /**
     * 获取分析加载具体类<br>
     * @return {@link AbstractReportPlugin}
     */
    default AbstractReportPlugin getReportPlugin(ExcelOpenReportParams openReportParams) {
        // The default gives no plugin, so every entry point below returns null (or an empty map
        // for getPageRelation) unless an implementation overrides this to supply the plugin for
        // the request.
        return null;
    }

    default void cacheMutexKey(ExcelOpenReportParams openReportParams, AbstractReportPlugin plugin){
        if (openReportParams!= null){
            // The key joins the org id, template id and the Version, DataType and BudgetPeriod
            // filter ids with commas; for example org 1, template 2, version 3, data type 4 and
            // period 5 give "1,2,3,4,5". A filter missing from the map is printed as "null".
            // getBaseInfo and getDimFilterParams must both be non-null here.
            String mutexKey = String.format("%s,%s,%s,%s,%s",
                    openReportParams.getBaseInfo().getOrgId(),
                    openReportParams.getBaseInfo().getTemplateId(),
                    openReportParams.getDimFilterParams().get("Version"),
                    openReportParams.getDimFilterParams().get("DataType"),
                    openReportParams.getDimFilterParams().get("BudgetPeriod")
            );
            // Stored in the plugin's page cache under "mutexKey"; nothing is cached when the
            // parameters are null.
            plugin.getPageCache().put("mutexKey", mutexKey);
            ExcelApiCommon.doLog("Excel_mutexKey",  logger);
        }
    }

    /**
     * The mutex-support enable switch has no effect for this service.
     */
    @Override
    default void setEnable(boolean bool){

    }

    /**
     * 释放锁
     */
    default void pageRelease(AbstractReportPlugin plugin){
        // Runs only when isNeedMutexLock reports that a lock is in use; the key comes from the
        // page-cache entry "eb_rpt_mutexkey".
        if (isNeedMutexLock()){
            getAppCacheMutexRequestService().releaseMutexLock(plugin.getPageCache()
                    .get("eb_rpt_mutexkey"), true);
        }
    }

    /**
     * excel加载报表数据
     *
     * @param openReportParams 打开报表入参
     */
    default AbstractReportPlugin loadReport(ExcelOpenReportParams openReportParams) {
        // 插件
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        // Without a plugin nothing is loaded, and callers such as pluginExcelRefresh pass the null
        // on as their own result.
        if (plugin == null){
            return null;
        }
        // 1. 结合读取授权文件
        SpreadUtils.SetLicenseKey(true);
        // 2. 设置缓存
        cacheContextParam(openReportParams, plugin);
        // 3. 设置部分入参
        plugin.setCurrentEntityViewId(openReportParams.getBaseInfo().getOrgViewId() + "");
        plugin.setCurrentEntityNumber(openReportParams.getBaseInfo().getOrgNumber());
        // Loads the template row by id; the result is null when no template has that id.
        DynamicObject queryDyn = queryTemplateDynamicObj(openReportParams.getBaseInfo().getTemplateId());
        // Parses the stored template JSON, or builds an empty model of the template's type, and
        // caches the raw data; a null row gives a tip notification and a null model.
        ITemplateModel templateModel = buildTemplateModel(queryDyn, plugin.getPageCache());
        if(templateModel == null){
            // The plugin is returned unopened so the caller still gets its operation map,
            // including any notification already raised.
            return plugin;
        }
        // The request's model id is set on the model; getPageFilter later uses it to pick the
        // model cache.
        templateModel.setModelId(openReportParams.getBaseInfo().getModelId());
        // The request's data unit overrides the template's stored data unit only when one is
        // supplied.
        if (openReportParams.getDataUnit() != null){
            templateModel.getTemplateBaseInfo().setDataunit(openReportParams.getDataUnit()+"");
        }
        // 4. 处理任务流数据
        if (ExcelReportCheck.checkTaskMonitor(openReportParams, getSpreadContainer(plugin))){
            // A true result from the task-monitor check stops the load before the report is
            // opened.
            return plugin;
        }
        // 5. 校验
        if(!ExcelReportCheck.checkVailad(templateModel, openReportParams, getSpreadContainer(plugin))){
            // A failed validity check also stops the load with the plugin unopened.
            return plugin;
        }
        // 【实体】维度使用打开组织的视图
        Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
                .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(
                        entry.getDimension().getNumber())).findFirst();
        // Only when Entity is a page dimension, its view is forced to the opening organisation's
        // view so Entity members resolve in that view.
        if (optional.isPresent()) {
            templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(),
                    openReportParams.getBaseInfo().getOrgViewId());
        }
        // 6. 打开报表
        openReport(plugin, openReportParams, templateModel);
        // 7. 获取 pageDims
        getPageDims(openReportParams, templateModel, plugin);
        // 8. 获取多区域范围
        getAreaInfos(plugin);
        // 9. 获取视图维度信息
        getViewInfos(templateModel, plugin);
        // openReport must run before getPageDims, because getPageFilter and getPageDefault use the
        // plugin's spread manager without a null check and read "CURRENT_PERIOD" from the page
        // cache.
        return plugin;
    }

    /**
     * 缓存相关上下文参数
     *
     * @param openReportParams 打开报表入参
     * @param plugin 插件
     */
    default void cacheContextParam(ExcelOpenReportParams openReportParams, AbstractReportPlugin plugin) {
        // Each value is stringified with + "", so null ids are stored as "null"; the plugin and
        // later calls read these keys back from the same page cache.
        plugin.getPageCache().put("current_org", openReportParams.getBaseInfo().getOrgId() + "");
        plugin.getPageCache().put("CURRENT_ORG_VIEW", openReportParams.getBaseInfo().getOrgViewId() + "");

        // "current_rpt" holds the template id and "current_rpt_type" the report type number that
        // setReportPluginAndTemplateModel also tests.
        plugin.getPageCache().put("current_rpt", openReportParams.getBaseInfo().getTemplateId() + "");
        plugin.getPageCache().put("current_rpt_type", openReportParams.getBaseInfo().getReportType());
        // "current_processid" takes the task process id, while "current_report_id" below takes the
        // report process id.
        plugin.getPageCache().put("current_processid", openReportParams.getBaseInfo().getTaskProcessId() + "");
        plugin.getPageCache().put("current_processtype", openReportParams.getBaseInfo().getProcessType() + "");

        plugin.getPageCache().put("current_report_id", openReportParams.getBaseInfo().getProcessId() + "");
        // getPageFilter and getPageRelation parse this entry back with IDUtils.toLong to get the
        // period for dimension relations.
        plugin.getPageCache().put("CURRENT_PERIOD", openReportParams.getDimFilterParams().get("BudgetPeriod") + "");

        // The model id is cached as text for later lookups by key.
        plugin.getPageCache().put("KEY_MODEL_ID", openReportParams.getBaseInfo().getModelId() + "");
    }

    /**
     * 选择范围
     *
     * @param openReportParams 打开报表入参
     * @return the spread selector
     */
    default SpreadSelector getSpreadSelector(ExcelOpenReportParams openReportParams){
        // The start row and column fill both corners, so the selection is the single starting
        // cell; start row 3 and column 5 give a 3,5 to 3,5 selection.
        return new SpreadSelector(openReportParams.getStartrow(), openReportParams.getStartcol(), openReportParams.getStartrow(), openReportParams.getStartcol());
    }

    /**
     * 初始化 formView
     *
     * @param openReportParams 初始化参数
     * @param formId the form id
     * @return the i form view
     */
    default IFormView iniFormView(ExcelOpenReportParams openReportParams, String formId) {
        // The show parameter is bound to the request's page cache id and the "bgm" app so the view
        // and its cache share one page id.
        FormShowParameter params = new FormShowParameter();
        params.setPageId(openReportParams.getPageCacheId());
        params.setAppId("bgm");
        FormConfig cfg = new FormConfig();
        // The form id becomes the entity type of the form config.
        cfg.setEntityTypeId(formId);
        params.setFormConfig(cfg);
        // The view wraps the spread container of the request's plugin, so view output lands in the
        // same container as the plugin's.
        IFormView fv = new ExcelFormView(getSpreadContainer(getReportPlugin(openReportParams)));
        // The page cache service is added before initialize so initialisation can already use it.
        fv.addService(IPageCache.class, new PageCache(openReportParams.getPageCacheId()));
        fv.initialize(params);
        return fv;
    }

    /**
     * 设置基础报表参数<br>
     * @param plugin 报表加载
     * @param openReportParams 打开报表入参
     */
    default void setReportPlugin(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams){
        // Copies the report process id, task process id and process type from the request onto the
        // plugin.
        plugin.setProcessId(openReportParams.getBaseInfo().getProcessId());
        plugin.setTaskProcessId(openReportParams.getBaseInfo().getTaskProcessId());
        plugin.setProcessType(openReportParams.getBaseInfo().getProcessType());
    }

    /**
     * 设置报表参数<br>
     * @param plugin 报表加载
     * @param openReportParams 打开报表入参
     * @param templateModel 模板数据
     */
    default void setReportPlugin(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel){
        // Base process values are set first, then the org view and template model that the member
        // lookup and filters below need.
        setReportPlugin(plugin, openReportParams);
        plugin.setCurrentEntityViewId(openReportParams.getBaseInfo().getOrgViewId()+"");
        plugin.setTemplateModel(templateModel);

        // 设置 entry
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(openReportParams.getBaseInfo().getModelId());
        // Looks up the opening organisation in the Entity dimension under the request's org view;
        // the org must exist in the model cache for that view, since its number is read without a
        // null check.
        Member orgMember =  modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                openReportParams.getBaseInfo().getOrgViewId(),
                openReportParams.getBaseInfo().getOrgId());
        plugin.setCurrentEntityNumber(orgMember.getNumber());
        // 可用于提取报表页面的筛选器信息
        plugin.setTemplatePageEntity(templateModel);
        // Default members and extra filters are computed from the request and template, then
        // serialized into the page cache by openReport.
        plugin.setDefaultDimMember(getDefaultDimMember(openReportParams));
        plugin.setExtraQfilter(getExtraQfilter(templateModel, openReportParams));
    }

    /**
     * 缓存当前模板数据，默认不处理
     * @param plugin  插件
     */
    default void cacheCurTemplateModel(AbstractReportPlugin plugin){

    }

    /**
     * 设置报表参数<br>
     * @param plugin 报表加载
     * @param openReportParams 打开报表入参
     * @param templateModel 模板数据
     */
    default void setReportPluginAndTemplateModel(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel){
        // A fixed (EBFIX) report uses the freshly built model; other types keep the plugin's
        // existing model, which must be non-null, and only swap in the new base info.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber().equals(openReportParams.getBaseInfo().getReportType());
        if(isFixReport){
            setReportPlugin(plugin, openReportParams, templateModel);
        }else{
            ITemplateModel iTemplateModel = plugin.getTemplateModel();
            iTemplateModel.setTemplateBaseInfo(templateModel.getTemplateBaseInfo());
            setReportPlugin(plugin, openReportParams, iTemplateModel);
            // The reference check skips copying when both lists are the same object, since
            // clearing one would then empty the other before addAll.
            if (templateModel.getPagemembentry() != iTemplateModel.getPagemembentry()) {
                // Copies the plugin's page entries into the passed model so later page-filter code
                // sees the same page dimensions as the plugin.
                templateModel.getPagemembentry().clear();
                templateModel.getPagemembentry().addAll(iTemplateModel.getPagemembentry());
            }
        }

        // 从 SpreadManager 同步维度视图
        if(plugin.getSpreadManager() != null){
            // When a spread manager exists, the model's dimension views are replaced by the
            // manager's map.
            templateModel.setDimemsionViews(plugin.getSpreadManager().getDimemsionViews());
        }
    }

    /**
     * 打开报表<br>
     * @param plugin 报表加载
     * @param openReportParams 打开报表入参
     * @param templateModel 模板数据
     */
    default void openReport(AbstractReportPlugin plugin, ExcelOpenReportParams openReportParams, ITemplateModel templateModel){
        // The plugin must be configured before the cache hook and before its defaults and filters
        // are read for serialization.
        setReportPluginAndTemplateModel(plugin, openReportParams, templateModel);
        cacheCurTemplateModel(plugin);
        // Default members and extra filters are byte-serialized into the page cache so later
        // requests on the same page can restore them.
        plugin.getPageCache().put("excelDefaultDimMember", ObjectSerialUtil.toByteSerialized(plugin.getDefaultDimMember()));
        plugin.getPageCache().put("extraQfilter", ObjectSerialUtil.toByteSerialized(plugin.getExtraQfilter()));
        // Called last, once the plugin holds the model and parameters, to run the plugin's open
        // logic with no event.
        plugin.afterCreateNewData(null);
    }

    /**
     * 获取默认维度
     * @param openReportParams 打开报表指定成员
     * @return the map 默认维度成员
     */
    default Map<String, Long> getDefaultDimMember(ExcelOpenReportParams openReportParams){
        // The request's dimension filter map is used as is, keyed by dimension number such as
        // "Version", "DataType" or "BudgetPeriod", with member ids as values.
        return openReportParams.getDimFilterParams();
    }

    /**
     * 获取extraQfilter
     * @param templateModel 模板数据
     * @param openReportParams 获取extraQfilter
     * @return the map
     */
    default Map<String, QFilter> getExtraQfilter(ITemplateModel templateModel, ExcelOpenReportParams openReportParams){
        // ----- 【实体】 默认成员是组织
        Map<String, QFilter> extraFilters = new HashMap<>(16);
        // The Entity filter can be null when the org or template id is missing; it is still put in
        // the map under Entity.
        extraFilters.put(SysDimensionEnum.Entity.getNumber(), getEntityFilter(openReportParams));
        // ----- 【科目】维度按模板的数据集过滤
        extraFilters.put(SysDimensionEnum.Account.getNumber(), new QFilter("dataset", "=",templateModel.getTemplateBaseInfo().getDatasetID()));
        return extraFilters;
    }

    /**
     * 获取组织筛选
     * @param openReportParams 打开报表入参
     * @return the Q filter
     */
    default QFilter getEntityFilter(ExcelOpenReportParams openReportParams){
        Long orgId = openReportParams.getBaseInfo().getOrgId();
        Long templateId = openReportParams.getBaseInfo().getTemplateId();
        Long processId = openReportParams.getBaseInfo().getTaskProcessId();
        Long modelId = openReportParams.getBaseInfo().getModelId();
        QFilter qFilter = null;

        // No filter is built unless both the org id and template id are set; the method then
        // returns null.
        if(IDUtils.isNotNull(orgId) && IDUtils.isNotNull(templateId)){
            // Every built filter starts by limiting to the request's model.
            qFilter = new QFilter("model", "=", modelId);

            // Parses the template's organisation number range for the task process, treating it as
            // a task process type.
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(modelId, templateId, processId, ProcessTypeEnum.TASK);
            if(CollectionUtils.isNotEmpty(tmplOrgs)){
                QFilter qFilter2 = new QFilter("id", "=", orgId)
                        .or(new QFilter("number", "in", tmplOrgs));

                // With a non-empty range the result is model = m AND (id = org OR number in
                // range); for org 10 and range {A, B} members 10, A and B pass. An empty range
                // leaves only the model condition.
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * Excel多区域
     *
     * @param plugin the plugin
     */
    default void getAreaInfos(AbstractReportPlugin plugin) {

        IEbSpreadManager ebSpreadManager = plugin.getSpreadManager();
        // Without a spread manager or multi-area list nothing is published and KEY_AREAINFOS stays
        // unset.
        if (ebSpreadManager == null){
            return;
        }
        if (ebSpreadManager.getMultiAreaManager() == null){
            return;
        }

        // One range string per area, in the manager's order, sized to the area count.
        List<String> areaInfos = new ArrayList<>(ebSpreadManager.getMultiAreaManager().size());
        for (MultiAreaManager area : ebSpreadManager.getMultiAreaManager()) {
           areaInfos.add(area.getAreaRange().toString());
        }
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_AREAINFOS, areaInfos);
    }

    /**
     * 获取Excel的pageDims：页面维度过滤成员及默认成员
     *
     * @param openReportParams 获取过滤参数
     * @param templateModel 模板数据
     * @param plugin 插件
     */
    default void getPageDims(ExcelOpenReportParams openReportParams, ITemplateModel templateModel, AbstractReportPlugin plugin) {
        // Filters are published before defaults; both go into the same operation map.
        getPageFilter(openReportParams, templateModel, plugin);
        getPageDefault(plugin);
    }

    /**
     * Excel获取视图维度信息
     *
     * @param templateModel 模板数据
     * @param plugin 插件
     */
    default void getViewInfos(ITemplateModel templateModel, AbstractReportPlugin plugin) {
        // Publishes the model's dimension-view information for the client.
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_DIMENSTIONVIEWINFOS, templateModel.getDimensionView());
    }
    /**
     * 解析页面维度的可选成员
     *
     * @param openReportParams 打开报表入参
     * @param templateModel 模板数据
     * @param plugin 插件
     */
    default void getPageFilter(ExcelOpenReportParams openReportParams, ITemplateModel templateModel, AbstractReportPlugin plugin) {
        // Permission checking is switched on before the page member scope is resolved.
        plugin.getSpreadManager().setNeedCheckPerm(true);

        Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream()
                .filter(entry -> SysDimensionEnum.Entity.getNumber().equals(
                        entry.getDimension().getNumber())).findFirst();
        // Entity's view is set to the opening organisation's view here as well, so scope
        // resolution uses it when this method runs on its own.
        if (optional.isPresent()) {
            templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(),
                    openReportParams.getBaseInfo().getOrgViewId());
        }
        Map<String, Set<Member>> pagedim_boundary = plugin.getSpreadManager().resolvePageMemberScope(templateModel);
        // With no resolved scope, no page filters are published at all.
        if(pagedim_boundary==null){
            return;
        }

        // The report process id is unboxed to a primitive long, so it must be set in the request.
        long reportProcessId = openReportParams.getBaseInfo().getProcessId();
        IFormView view = plugin.getView();
        // Relation ids and the per-dimension relation map for this report process drive the
        // narrowing below.
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        //获取隐藏维度
        List<IViewPointDimensionEntry> hideDimEntry = templateModel.getViewpointmembentry();
        // Fixed viewpoint dimensions map dimension number to member number in template order; a
        // repeated dimension keeps its last member.
        Map<String, String> hideDimMap =  new LinkedHashMap<>(hideDimEntry.size());
        for(IViewPointDimensionEntry hideMem : hideDimEntry) {
            String dimNum = hideMem.getDimension().getNumber();
            String memNum = hideMem.getMember().getNumber();
            hideDimMap.put(dimNum, memNum);
        }

        Long modelId = templateModel.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The business model is found through the template's dataset, and the period comes from
        // the page-cache entry written by cacheContextParam.
        Long bizModelId =  modelCache.getBusModelByDataSet(templateModel.getTemplateBaseInfo().getDatasetID());
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));

        // Holds dimension number to allowed member numbers; dimensions whose scope is empty or
        // missing are left out.
        Map<String,List<String>> pageFilters = new HashMap<>(pagedim_boundary.size());

        for(IPageDimensionEntry pagemem : templateModel.getPagemembentry()) {
            String dimnumber = pagemem.getDimension().getNumber();
            Set<Member> members = pagedim_boundary.get(dimnumber);
            // Member numbers are taken from the resolved scope for each page dimension.
            if(members != null && members.size() > 0) {
                List<String> filterNumbers = new ArrayList<>();
                members.forEach(mem ->filterNumbers.add(mem.getNumber()));

                // Only dimensions with a relation are narrowed, to members related under the fixed
                // viewpoint members, period and business model.
                if(dimRelationMap.containsKey(dimnumber)) {
                    Set<String> dimRelMemSet = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, dimnumber,periodId,
                            hideDimMap,dimRelationMap,dimRelationList);
                    // The intersection is a view over a new set, not over filterNumbers, so
                    // clearing the list does not change it; scope {A, B, C} with related {B, C, D}
                    // leaves B and C, in hash order.
                    Sets.SetView<String> validNumSet = Sets.intersection(Sets.newHashSet(filterNumbers), dimRelMemSet);

                    filterNumbers.clear();
                    filterNumbers.addAll(validNumSet);
                }
                pageFilters.put(dimnumber,filterNumbers);
            }
        }
        // Publishes the filters under KEY_PAGEDIMFILTERS for the client's page-dimension pickers.
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_PAGEDIMFILTERS, pageFilters);
    }

    /**
     * Answers which members of one target dimension are allowed, given the viewpoint members and
     * the members already chosen on other dimensions; it relies on the template model and period
     * cached when the report was opened.
     */
    default LinkedHashMap<String,Object> getPageRelation(ExcelOpenReportParams openReportParams){
        // 插件
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            // Without a plugin an empty map is returned rather than null.
            return new LinkedHashMap<>(1);
        }
        // The report process id must be set, since it is unboxed here.
        long reportProcessId = openReportParams.getBaseInfo().getProcessId();
        IFormView view = plugin.getView();
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);

        ITemplateModel templateModel = plugin.getTemplateModel();
        //获取隐藏维度
        List<IViewPointDimensionEntry> hideDimEntry = templateModel.getViewpointmembentry();
        // Starts from the viewpoint dimensions, dimension number to member number.
        Map<String, String> preDimMap =  new LinkedHashMap<>(hideDimEntry.size());
        for(IViewPointDimensionEntry hideMem : hideDimEntry) {
            String dimNum = hideMem.getDimension().getNumber();
            String memNum = hideMem.getMember().getNumber();
            preDimMap.put(dimNum, memNum);
        }
        Long modelId = templateModel.getModelId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId =  modelCache.getBusModelByDataSet(templateModel.getTemplateBaseInfo().getDatasetID());
        // The period is read from the page cache filled when the report was opened.
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        String targetDim = openReportParams.getTargetDim();
        // 添加其他选定维度的成员
        preDimMap.putAll(openReportParams.getDimMember());

        Map<String, Object> result = new HashMap<>(2);
        // "filter" stays false when the target dimension has no relation, telling the client not
        // to restrict it.
        result.put("filter", false);
        // With a relation, "filter" becomes true and "members" holds the related member numbers.
        if (dimRelationMap.containsKey(targetDim)){
            Set<String> relationMembers = DimensionRelationUtils.getRelationMemNum(modelCache, bizModelId, targetDim, periodId,
                    preDimMap,dimRelationMap,dimRelationList);
            result.put("filter", true);
            result.put("members", relationMembers);
        }
        // The result goes under KEY_RELATION_DIM_MEM and the whole operation map is returned.
        LinkedHashMap<String,Object> operateMaps =  getSpreadContainer(plugin).getOperateMaps();
        operateMaps.put(ExcelApiCommon.KEY_RELATION_DIM_MEM, result);
        return operateMaps;
    }

    /**
     * 获取页面维度的默认成员
     *
     * @param plugin 插件
     */
    default void getPageDefault(AbstractReportPlugin plugin) {
        // Publishes the spread manager's page view dimensions as the defaults.
        getSpreadContainer(plugin).getOperateMaps().put(ExcelApiCommon.KEY_PAGEDIMDEFAULTS, plugin.getSpreadManager().getPageViewDims());
    }

    /**
     * 查询模板实体动态数据
     *
     * @param templateId 模板标识
     * @return the dynamic object
     */
    default DynamicObject queryTemplateDynamicObj(Long templateId){
        // Only these fields are loaded; buildTemplateModel reads them, including model, dataset
        // and business-model ids through their references.
        String selectFields="id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isreadonly,isrelation,dimrelationinfo,dimrelationinfo2,data,varbaseforeb";
        // Loads a single template entity by id, or null when none matches.
        return BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields,new QFilter("id", "=",templateId).toArray());
    }

    /**
     * 构建 templateModel
     *
     * @param dyna 动态模板实体
     * @param pageCache 预算缓存
     * @return the ITemplate model
     */
    default ITemplateModel buildTemplateModel(DynamicObject dyna, IPageCache pageCache){
        if (dyna == null){
            // A missing template is reported to the user as a tip notification and no model is
            // built.
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u68c0\u67e5\u9884\u7b97\u6a21\u677f\u662f\u5426\u5df2\u5220\u9664\u3002", "IExcelOpenReportBaseService_1","epm-eb-formplugin"));
            return null;
        }
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dyna.getLong("id"));
        templateBaseInfo.setName(dyna.getString("name"));
        templateBaseInfo.setNumber(dyna.getString("number"));
        templateBaseInfo.setTemplatetype(dyna.getInt("templatetype"));
        templateBaseInfo.setDataunit(dyna.getString("dataunit"));
        templateBaseInfo.setModelID(dyna.getLong("model.id"));
        templateBaseInfo.setCatalog(dyna.getLong("templateCatalog.id"));
        templateBaseInfo.setDatasetID(dyna.getLong("dataset.id"));
        // The relation flag is stored as "1" or "0" text.
        templateBaseInfo.setIsDimRelation(dyna.getBoolean("isrelation") ? "1" : "0");
        DynamicObjectCollection dimrelationinfos = dyna.getDynamicObjectCollection("dimrelationinfo2");
        // Relation ids come from the rows of the multi-select field, one id per row.
        List<Long> dimRelations = (List<Long>) dimrelationinfos.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        templateBaseInfo.setDimRelations(dimRelations);
        templateBaseInfo.setVarBase(dyna.getString("varbaseforeb"));
        // The variable base is also cached in the page cache for later requests.
        pageCache.put("varbaseforeb", dyna.getString("varbaseforeb"));
        Long busModelId = dyna.getLong("dataset.businessmodel.id");
        templateBaseInfo.setBizModel(busModelId);

        // 获取 TemplateModel
        ITemplateModel templateModel = null;
        String data = dyna.getString("data");
        // Stored JSON is parsed when present; otherwise an empty model is created from the
        // template type number as text.
        if(!StringUtils.isEmpty(data)){
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel = TemplateFactory.buildTemplateModel(String.valueOf(templateBaseInfo.getTemplatetype()));
        }
        if(templateModel != null){
            templateModel.setTemplateBaseInfo(templateBaseInfo);
            if (templateModel.getAreaRanges() != null){

                // When the model's report color type is "1", every area range is marked to use the
                // user style; otherwise each is marked not to.
                boolean isUserStyle = "1".equals(CommonUtils.getReportColorType(templateBaseInfo.getModelID()));
                templateModel.getAreaRanges().forEach(multiAreaSetting->multiAreaSetting.setUserStyle(isUserStyle));
            }
        }
        // The raw data is cached even when empty, so the cache mirrors what this template holds.
        pageCache.put("TemplateModel", data);
        return templateModel;
    }

    /**
     * 获取 容器
     * @param plugin 插件
     * @return the spread container
     */
    default ExcelSpreadContainer getSpreadContainer(AbstractReportPlugin plugin){
        // The plugin's container must be an ExcelSpreadContainer; any other type fails the cast.
        return (ExcelSpreadContainer)plugin.getspreadContainer();
    }

    /**
     * 初次更新
     * @param openReportParams 打开报表入参
     * @return the LinkedHashMap 容器操作
     */
    default LinkedHashMap<String, Object> pluginExcelFirstRefreshData(ExcelOpenReportParams openReportParams){
        // The reset hook runs before loading so implementations can adjust the parameters first.
        this.reSetExcelOpenReportParams(openReportParams);
        AbstractReportPlugin plugin = loadReport(openReportParams);
        if (plugin == null){
            return null;
        }
        // The mutex key is cached only after a successful load, since it uses the loaded plugin's
        // page cache.
        cacheMutexKey(openReportParams, plugin);
        // Clearing "excellock" before processMutex makes the value read back below reflect only
        // this run's lock handling.
        getView().getPageCache().remove("excellock");
        processMutex();
        LinkedHashMap<String, Object>  operateMaps = getSpreadContainer(plugin).getOperateMaps();
        operateMaps.put("excellock", getView().getPageCache().get("excellock"));
        // Passes the cached open-time examine flag to the client with the lock state.
        operateMaps.put("runexaminewhenopen", CacheUtils.getBoolean(getView().getPageCache(),"runexaminewhenopen"));
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * 被动刷新
     * @param openReportParams 打开报表入参
     * @return the LinkedHashMap 容器操作
     */
    default LinkedHashMap<String, Object> pluginExcelRefresh(ExcelOpenReportParams openReportParams){
        // Passive refresh reloads the report the same way as the first refresh, but without any
        // mutex handling.
        this.reSetExcelOpenReportParams(openReportParams);
        AbstractReportPlugin plugin = loadReport(openReportParams);
        if (plugin == null){
            return null;
        }

        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * 虚拟模型回显
     * @param openReportParams 打开报表入参
     * @return the LinkedHashMap 容器操作
     */
    default LinkedHashMap<String, Object> pluginExcelVirtualModelCallBack(ExcelOpenReportParams openReportParams){
        this.reSetExcelOpenReportParams(openReportParams);
        // No reload here: the plugin's existing template model is reused and reapplied before the
        // callback.
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            return null;
        }
        setReportPluginAndTemplateModel(plugin, openReportParams, plugin.getTemplateModel());
        // The callback gets the selected rectangle in the map shape built by getVirtualParams.
        plugin.virtualModelCallBack(getVirtualParams(openReportParams));
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * 值修正
     * @param openReportParams 打开报表入参
     * @return the LinkedHashMap 容器操作
     */
    default LinkedHashMap<String, Object> pluginCellValueUpdate(ExcelOpenReportParams openReportParams){
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            return null;
        }
        // The old paste info is removed first so the value copied back below comes only from this
        // update.
        plugin.getPageCache().remove("floatPasteInfoMap");
        // The cell update runs through the Excel spread action, which may write paste info and an
        // update flag to the page cache.
        new ExcelSpreadJsAction(plugin, plugin.getSpreadKey()).cellValueUpdate(openReportParams);
        getSpreadContainer(plugin).getOperateMaps().put("floatPasteInfoMap", plugin.getPageCache().get("floatPasteInfoMap"));
        getSpreadContainer(plugin).getOperateMaps().put("isValueUpdate", plugin.getPageCache().get("isValueUpdate"));
        // The new value is echoed back with the page-cache results for the client.
        getSpreadContainer(plugin).getOperateMaps().put("newValue", openReportParams.getValue());
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * 转换成LinkedHashMap
     *
     * @param openReportParams 打开报表入参
     * @return the LinkedHashMap
     */
    default LinkedHashMap<String, Object> convertJsonMap2LinkedHashMap(ExcelOpenReportParams openReportParams){
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            return null;
        }
        // The conversion is done by the Excel spread action for this plugin.
        return new ExcelSpreadJsAction(plugin, plugin.getSpreadKey()).convertJsonMap2LinkedHashMap(openReportParams);
    }

    /**
     * 点击按钮
     * @param openReportParams 打开报表入参
     * @return the LinkedHashMap 容器操作
     */
    default LinkedHashMap<String, Object> pluginItemClick(ExcelOpenReportParams openReportParams){
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            return null;
        }
        // The save checks run only for "btn_save" with base info and a set report process id;
        // other clicks skip to the plugin.
        if ("btn_save".equals(openReportParams.getValue()) && openReportParams.getBaseInfo() != null
                && IDUtils.isNotNull(openReportParams.getBaseInfo().getProcessId())){
            // 检查状态
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_reportprocess", "status",
                    new QFilter[]{new QFilter("id", "=", openReportParams.getBaseInfo().getProcessId())});
            // With no process row found, the status check is skipped and saving goes on.
            if (dynamicObject != null) {
                String status = dynamicObject.getString("status");
                // Reports in the completed or underway state cannot be saved; an error is shown
                // and the plugin's click is never run.
                if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                        || BgTaskStateEnum.UNDERWAY.getNumber().equals(status)){
                    getView().showErrorNotification( ResManager.loadKDString("\u5f53\u524d\u62a5\u8868\u5df2\u63d0\u4ea4\u6216\u5df2\u5ba1\u6838\uff0c\u4e0d\u5141\u8bb8\u4fdd\u5b58\u3002", "IExcelOpenReportBaseService_2","epm-eb-formplugin"));
                    return getSpreadContainer(plugin).getOperateMaps();
                }
            }

            // 检查被锁定的组织
            if(ProcessTypeEnum.TASK.getNumber().equals(openReportParams.getBaseInfo().getProcessType())){
                Long taskProcessId = openReportParams.getBaseInfo().getTaskProcessId();
                QFilter qFilter = new QFilter("id", "=", taskProcessId);
                DynamicObject taskProcess = QueryServiceHelper.queryOne("eb_taskprocess", "task.name", qFilter.toArray());
                // When the task process row is missing, the lock check is skipped.
                if (taskProcess != null) {
                    String taskName = taskProcess.getString("task.name");
                    Long reportId = openReportParams.getBaseInfo().getProcessId();
                    // The map's keys are used as organisation ids in the name query below.
                    Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(Collections.singleton(reportId));

                    // Any locked organisation blocks the save with one message listing them.
                    if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(lockedOrgRptMap)) {
                        StringBuilder message = new StringBuilder();
                        message.append(ResManager.loadKDString("\u4ee5\u4e0b\u7ec4\u7ec7\u7684\u4efb\u52a1\u672a\u542f\u52a8\uff0c\u8bf7\u68c0\u67e5\u524d\u7f6e\u4efb\u52a1\u662f\u5426\u5df2\u5b8c\u6210\u3002","BgTaskExecutePlugin_113","epm-eb-formplugin")).append("\r\n");

                        DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree", "id,name",
                                new QFilter[]{new QFilter("id", "in", lockedOrgRptMap.keySet())});
                        // Lines are numbered from 1, each naming an organisation and the task
                        // name.
                        for (int i = 0; i < orgList.size(); i++) {
                            DynamicObject org = orgList.get(i);
                            String orgName = org.getString("name");
                            message.append(ResManager.loadResFormat("%1.\u7ec4\u7ec7\uff1a\u201c%2\u201d\uff0c\u5b50\u4efb\u52a1:\u201c%3\u201d\u3002",
                                    "BgTaskExecutePlugin_111","epm-eb-formplugin",i + 1,orgName,taskName));
                            message.append("\n\r");
                        }
                        getView().showErrorNotification(message.toString());
                        return getSpreadContainer(plugin).getOperateMaps();
                    }
                }
            }
        }

        // The flag is set for every click that reaches this point, not only saves.
        plugin.getPageCache().put("isFromItemClickSave", "true");
        plugin.getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, null);
        // The item key is the request value as text, so the value must be non-null.
        ItemClickEvent event = new ItemClickEvent(plugin,openReportParams.getValue().toString(), "");
        // The plugin handles the click first, then the base follow-up, then the implementation
        // hook.
        plugin.itemClick(event);
        afterItemClick(event, plugin);
        subAfterItemClick(event);
        return getSpreadContainer(plugin).getOperateMaps();
    }

    /**
     * 点击后子方法
     * @param event 点击事件
     */
    default void subAfterItemClick(ItemClickEvent event){

    }

    /**
     * 点击后更新
     * @param event event
     * @param plugin 插件
     */
    default void afterItemClick(ItemClickEvent event, AbstractReportPlugin plugin){
        // Only "btn_close" triggers follow-up work, releasing the mutex lock; other keys do
        // nothing here.
        switch (event.getItemKey()){
            case "btn_close":
                pageRelease(plugin);
                break;
            default:
                break;
        }
    }

    /**
     * 重置打开报表入参，供子类扩展
     * @param openReportParams 打开报表入参
     */
    default void reSetExcelOpenReportParams(ExcelOpenReportParams openReportParams){
        // The default leaves the parameters unchanged; implementations can override it to adjust
        // them before a load.
        openReportParams.getDimFilterParams();
    }

    /**
     * 转换 getVirtualParams
     * @param openReportParams 获取用户选择的区域数据
     * @return the map 格式不对，做转换
     */
    default Map<String, Map<String,Integer>> getVirtualParams(ExcelOpenReportParams openReportParams){
        // For start row 2, end row 5, start column 1 and end column 3 the result is {"data":
        // {topRow 2, bottomRow 5, leftCol 1, rightCol 3}}.
        Map<String, Map<String,Integer>> dataInfo = new LinkedHashMap<>(16);
        Map<String,Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow", openReportParams.getStartrow());
        dataMap.put("bottomRow", openReportParams.getEndrow());
        dataMap.put("leftCol", openReportParams.getStartcol());
        dataMap.put("rightCol", openReportParams.getEndcol());
        dataInfo.put("data", dataMap);
        return dataInfo;
    }

    /**
     * pluginGetCellDimInfo 点击后，获取匹配的纬度
     * 透传插件的 cellClick 方法
     * @param openReportParams 打开excel
     * @return the map 获取单元格过滤的维度成员
     */
    default LinkedHashMap<String,Object> pluginGetCellDimInfo(ExcelOpenReportParams openReportParams){
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            return null;
        }
        // cellClick on the single-cell selection fills the operation map with the cell's dimension
        // members.
        plugin.cellClick(getSpreadSelector(openReportParams));
       return getSpreadContainer(plugin).getOperateMaps();
    }


    /**
     * 调用插件参数
     * @param openReportParams 参数
     * @param methodName 方法
     * @return the LinkedHashMap 结果
     */
    default LinkedHashMap<String, Object> invokePluginMethod(ExcelOpenReportParams openReportParams, String methodName){
        AbstractReportPlugin plugin = getReportPlugin(openReportParams);
        if (plugin == null){
            return null;
        }
        // The cell is clicked first so the checks below can see what the click put in the
        // operation map.
        plugin.cellClick(getSpreadSelector(openReportParams));
        if (plugin instanceof ExcelFixReportProcess){
            // For fixed reports an empty operation map after the click means the cell carries no
            // valid value, so an error is returned instead.
            if (getSpreadContainer(plugin).getOperateMaps() == null || getSpreadContainer(plugin).getOperateMaps().size() == 0){
                getSpreadContainer(plugin).getOperateMaps().put("Error",  ResManager.loadKDString("\u8bf7\u9009\u62e9\u6709\u6548\u6570\u503c\u7684\u5355\u5143\u683c\u3002","FixDrillThroughHelper_1","epm-eb-formplugin"));
                return getSpreadContainer(plugin).getOperateMaps();
            }
        }else{
            // 检测参数的行列，是否在操作范围之内
            int realCol = plugin.getSpreadManager().getEbook().getSheet(0).getRealMaxCols();
            int realRow = plugin.getSpreadManager().getEbook().getSheet(0).getRealMaxRows();
            if (openReportParams.getStartcol() > realCol-1 || openReportParams.getStartrow() > realRow-1){
                getSpreadContainer(plugin).getOperateMaps().put("Error", ResManager.loadKDString("\u8bf7\u9009\u62e9\u6709\u6548\u6570\u503c\u7684\u5355\u5143\u683c\u3002","FixDrillThroughHelper_1","epm-eb-formplugin"));
                return getSpreadContainer(plugin).getOperateMaps();
            }
        }

        // The method name is passed both as the call target and as the "invokemethod" parameter.
        Map<String,String> param = new HashMap<>(1);
        param.put("invokemethod", methodName);
        // The plugin method is called through the spread action, and its output lands in the same
        // operation map returned below.
        new SpreadJsAction(plugin, plugin.getSpreadKey()).callPluginMethod(methodName,param);
        return getSpreadContainer(plugin).getOperateMaps();
    }

}
