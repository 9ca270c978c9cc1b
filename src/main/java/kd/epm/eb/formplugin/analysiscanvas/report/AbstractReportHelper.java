/*
 * Prepares a spreadsheet-backed analysis canvas report for one custom item and leaves the
 * data-specific steps (spread JSON, locking, cell styles, caching the spread manager) to
 * subclasses. The constructor captures the item, report model, template, model cache and form
 * view, and loads variable values when the template is parameterized. Helper methods fill the
 * spread manager with formulas, out-of-area hyperlinks, and page and hidden dimension members.
 * Work operations queue toolbar, context-menu and workbook commands on one shared command
 * container. buildSpreadCommand then copies that queue into the report model, so it has to run
 * after every step that adds commands.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.control.CmdSpreadContainer;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

public abstract class AbstractReportHelper implements IReportHelper{

    private static final Log log = LogFactory.getLog(AbstractReportHelper.class);

    protected CustomItem customItem;
    protected ReportModel reportModel;
    protected IModelCacheHelper modelCache;
    protected ITemplateModel templateModel;
    /**
     * Not set by the constructor; it stays null until a subclass assigns it, which is why
     * setCacheVar checks for null.
     */
    protected IEbSpreadManager spreadManager;
    protected IFormView formView;
    /**
     * Makes page-cache keys unique per custom item on the same view; for item id 123 the template
     * is stored under "templateModelCacheKey_123".
     */
    protected String pageCacheKeySuffix;
    /**
     * Variable values used to resolve parameterized members; an empty map when the template has no
     * variables, so callers never need a null check.
     */
    protected Map<String, Map<String, String>> varValues;


    /**
     * Always a CmdSpreadContainer, which lets buildSpreadCommand cast it and read the queued
     * commands.
     */
    private final ISpreadContainer spreadContainer;

    public AbstractReportHelper(CustomItem customItem, ReportModel reportModel, ITemplateModel templateModel,
                                IModelCacheHelper modelCache, IFormView formView) {
        this.customItem = customItem;
        this.reportModel = reportModel;
        this.templateModel = templateModel;
        this.modelCache = modelCache;
        this.formView = formView;
        this.pageCacheKeySuffix = "_" + customItem.getId();
        this.spreadContainer = new CmdSpreadContainer();

        // Variable values are looked up by the analysis process type, the template's model and
        // this item's id.
        if (TemplateVarUtil.isVarTemplate(templateModel)) {
            this.varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.ANALYSIS.getNumber(), templateModel.getModelId(),
                    IDUtils.toLong(customItem.getId()), templateModel.getTemplateBaseInfo().getVarBase());
        } else {
            this.varValues = Collections.emptyMap();
        }
    }



    /**
     * Converts each queued command map into the {"k": key, "v": [value]} shape. For example,
     * {"lockCell": x} becomes {"k": "lockCell", "v": [x]}. The result replaces the report model's
     * command list.
     */
    public void buildSpreadCommand() {
        List<Map<String, Object>> cmdList = ((CmdSpreadContainer) this.spreadContainer).getCmdList();

        List<Map<String, Object>> commands = new ArrayList<>(cmdList.size());
        cmdList.forEach(cmd -> {
            // Only the first entry of each command map is used; any further entries in the same
            // map are dropped.
            Map.Entry<String, Object> entry = cmd.entrySet().iterator().next();
            if (entry == null) {
                return;
            }
            commands.add(ImmutableMap.of("k", entry.getKey(), "v", new Object[]{entry.getValue()}));
        });
        this.reportModel.setCommands(commands);

    }

    /**
     * Tags the spread manager with this item's id as process id and the analysis process type;
     * does nothing before a subclass has set the manager.
     */
    protected void setCacheVar() {
        if (null != getSpreadManager()) {
            getSpreadManager().setProcessId(IDUtils.toLong(customItem.getId()));
            getSpreadManager().setProcessType(ProcessTypeEnum.ANALYSIS.getNumber());
        }
    }

    /**
     * 初始化公式
     * @param templateModel
     * @param ebSpreadManager
     */
    protected  void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager){
        // Copies into a new top-level map so the manager's map can change without touching the
        // template's; the inner maps are still shared.
        Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
        formulaMap.putAll(templateModel.getFormulaMap());
        ebSpreadManager.setFormulaMap(formulaMap);
    }

    /**
     * 初始化区域外超链接
     * @param templateModel
     * @param ebSpreadManager
     */
    protected  void initOutAreaHyperLink(ITemplateModel templateModel,IEbSpreadManager ebSpreadManager){
        // Same shallow copy as the formula map: only the outer map is new.
        Map<String, Map<String, String>> hyperLink = new HashMap<>(16);
        hyperLink.putAll(templateModel.getOutAreaHyperLink());
        ebSpreadManager.setOutAreaHyperLink(hyperLink);
    }


    /**
     * For each report dimension, picks a member: the first listed member when getS() is true,
     * otherwise the value in filterDim. It resolves that member in the model cache under the
     * dimension's view. Dimensions whose member is not found are skipped. Found members become the
     * only member of that dimension and its page-view member, replacing any earlier entry.
     */
    protected void initPageDim(ReportModel reportModel,IEbSpreadManager spreadManager,IModelCacheHelper modelCache,Map<String,String> filterDim) {
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        // 页面维度
        reportModel.getDims().forEach(dimModel -> {
            final String dimNumber = dimModel.getDim();
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
            final String memNumber;
            if(dimModel.getS()){
                // Assumes a dimension with getS() true lists at least one member.
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }
            final Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memNumber);
            if(null == member) {
                return;
            }
            // Replaces the dimension's member set with a single member, narrowing it to this page
            // selection.
            spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(member.getNumber()));
            final PageViewDimMember pageViewDimMember = new PageViewDimMember(member.getNumber(), member.isLeaf());
            // Only the Metric dimension carries the member's use value, and only when it is not
            // empty.
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                if (StringUtils.isNotEmpty(member.getUse())) {
                    pageViewDimMember.setUse(member.getUse());
                }
            }
            spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
        });
    }

    /**
     * Does the same as initPageDim for the template's viewpoint (hidden) dimensions, taking each
     * member from the template entry instead of the report model.
     */
    protected void initHideDim(IEbSpreadManager spreadManager, ITemplateModel templateModel, IModelCacheHelper modelCache) {
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            IDimensionMember entryMember = entry.getMember();
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
            // 隐藏维度也支持参数化, 因此干脆处理隐藏维度的参数化
            if(TemplateVarCommonUtil.checkIsVar(entryMember.getNumber(), dimNumber)) {
                // Writes the resolved real member back into the template entry, so the template
                // keeps the concrete member after this call.
                entryMember.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(),
                        entry.getMember().getNumber(), dimNumber, varValues));
            }
            final Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, entryMember.getNumber());
            if(null == member) {
                continue;
            }
            // As with page dimensions, the hidden dimension is narrowed to exactly one member.
            spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(member.getNumber()));
            final PageViewDimMember pageViewDimMember = new PageViewDimMember(member.getNumber(), member.isLeaf());
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                if (StringUtils.isNotEmpty(member.getUse())) {
                    pageViewDimMember.setUse(member.getUse());
                }
            }
            spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
        }
    }

    @Override
    public IFormView getView() {
        return this.formView;
    }

    @Override
    public ISpreadContainer getSpreadContainer() {
        return this.spreadContainer;
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        return this.spreadManager;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        return this.templateModel;
    }

    /**
     * Stores the template data and its base info as JSON under keys suffixed with this item's id,
     * so several canvas items on one view keep separate entries.
     */
    void cacheTemplate(String templateData) {
        formView.getPageCache().put("templateModelCacheKey" + this.pageCacheKeySuffix, templateData);
        formView.getPageCache().put("templateBaseCacheKey" + this.pageCacheKeySuffix, JSON.toJSONString(this.templateModel.getTemplateBaseInfo()));
    }

    /**
     * Empty hook that subclasses may override to run before styles are resolved.
     */
    protected void beforeResolveStyles(){};

    abstract void invokeSpreadJson();

    /**
     * Applies the interaction settings in order: hide or lock items, add custom menu entries, then
     * set workbook options. Each step only queues commands on the container.
     */
    protected void invokeWorkOperations() {
        // 操作 批注, 插行 等等
        hideToolbarAndContextMenuItems();
        addContextMenuItems();
        setWorkbookOptions();
    }

    /**
     * Empty hook that subclasses may override to run after styles are resolved.
     */
    protected void afterResolveStyles(){};

    protected abstract void resolveSpreadLock();

    abstract void resolveSpreadLockController(List<ISpreadLockControl> lockControls);

    abstract void lockAllData();

    abstract void setCellStyles();

    abstract void resolveSpreadStyleController(List<ISpreadStyleControl> styleControls);

    abstract void cacheSpreadManager();

    /**
     * Sends a command only for a list that is non-null and non-empty, so a subclass returning null
     * or an empty list adds nothing to the queue.
     */
    private void hideToolbarAndContextMenuItems() {
        List<ToolBarItemsEnum> lockToolBarItems = getHideToolBarItems();
        List<ContextMenuItemsEnum> hideContextItems = getHideContextMenuItems();
        if (lockToolBarItems != null && lockToolBarItems.size() > 0) {
            this.getSpreadContainer().lockToolbarItems(lockToolBarItems, new ArrayList<>());
        }
        if (hideContextItems != null && hideContextItems.size() > 0) {
            this.getSpreadContainer().hideContextMenuItems(hideContextItems, new ArrayList<>());
        }
    }

    protected abstract List<ToolBarItemsEnum> getHideToolBarItems();

    /*
     * 隐藏右键菜单中的清除、插入、删除、排序、批注、隐藏等项
     */
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        // Builds a new mutable list on each call, so an override can take the list from super and
        // add or remove items.
        return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS, ContextMenuItemsEnum.INSERTROWS,
                    ContextMenuItemsEnum.INSERTCOLUMNS, ContextMenuItemsEnum.INSERTROWMANY,
                    ContextMenuItemsEnum.INSERTFLOATROWS, ContextMenuItemsEnum.INSERTCOLUMNMANY,
                    ContextMenuItemsEnum.DELETEROWS, ContextMenuItemsEnum.DELETECOLUMNS,
                    ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET,
                    ContextMenuItemsEnum.SORT,
                    ContextMenuItemsEnum.SLICERSORTASCEND ,ContextMenuItemsEnum.SLICERSORTDESCEND,
                    ContextMenuItemsEnum.INSERTCOMMENT, ContextMenuItemsEnum.RICHTEXT, ContextMenuItemsEnum.EDITCOMMENT,
                    ContextMenuItemsEnum.DELETECOMMENT, ContextMenuItemsEnum.TOGGLECOMMENT,
                    ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,
                    ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS,
                    ContextMenuItemsEnum.HIDESHEET, ContextMenuItemsEnum.UNHIDESHEET,
                    ContextMenuItemsEnum.REMOVESLICER);
    }

    /**
     * Always adds the compute-process entry. The smart-prediction entry is added only when the
     * prediction service enables it for the current model. Both apply to the viewport area.
     */
    protected void addContextMenuItems() {
        this.getSpreadContainer().addContextMenuItems("viewComputeProcess", ResManager.loadKDString("计算过程", "AnalysisCanvasReportConfigPlugin_5", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));

        if (PredictParamService.getInstance().isShow(modelCache.getModelobj().getId())) {
            this.getSpreadContainer().addContextMenuItems("predictData", ResManager.loadKDString("智能预测", "AnalysisCanvasReportConfigPlugin_6", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
        }
    }

    protected void setWorkbookOptions() {
        WorkbookOptions workbookOptions = new WorkbookOptions();
        workbookOptions.setGrayAreaBackColor("#ffffff");
        workbookOptions.setClipBoardOptions(1);
        // A missing "designMode" entry parses as false, so the context menu stays enabled unless
        // design mode is set explicitly.
        boolean designMode = Boolean.parseBoolean(getView().getPageCache().get("designMode"));
        if (designMode) {
            workbookOptions.setAllowContextMenu(false);
        }

        // Options are queued as a single command, after the toolbar and context-menu commands.
        this.getSpreadContainer().setWorkbookOptions(workbookOptions);
    }

}
