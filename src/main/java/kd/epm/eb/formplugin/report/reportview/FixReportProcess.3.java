package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Report view plugin for fixed-area templates. It handles float members, toolbar actions, cell
 * clicks, cell locking and cell styles.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,
        ApproveBillEditSupport {
    private Log log = LogFactory.getLog(FixReportProcess.class);
    private Log logger = LogFactory.getLog(FixReportProcess.class);
    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;
    /**
     * 记录被锁定的单元格（行&列）
     */
    private Set<String> lockedCells = new HashSet<>(16);

    /**
     * 是否首次刷新数据
     */
    private boolean isFirstRefreshData = false;

    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if (viewArea != null && getSpreadManager() != null && getSpreadManager().isHasFloat()) {
            // Every area is refreshed only when the overlap check reports "row".
            boolean refreshAllAreas = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
            AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer(), getTemplateModel());
            // A single area keeps "col" without running the overlap check. Only with two or more
            // areas is it computed.
            String areaOverLap = "col";
            if (getTemplateModel().getAreaRanges().size() > 1) {
                areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            }
            autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
            autoFloatHelper.setAreaOverLap(areaOverLap);
            autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
            autoFloatHelper.setFilterMemberList(getFilterWithFilterAndCentralized());
            // The row span is end minus start. For example, start 0 and end 50 pass 50.
            autoFloatHelper.autoFloatByMember(floatRows,viewArea.getEndrow() - viewArea.getStartrow(), refreshAllAreas);

            this.insertedRowCols = autoFloatHelper.getInsertedRowCols();
            this.updatedRowCols = autoFloatHelper.getUpdatedRowCols();
            //插入浮动成员后的区域读数是原来的, 需要排除插入的行读数
            if (!isFirstRefreshData) {
                refreshRows = getRefreshedRows();
                if (updatedRowCols != null && updatedRowCols.size() > 0) {
                    log.info("viewAreaToRefresh: refreshFloatMembers updatedRowCols=" + updatedRowCols);
                    // Rows whose float members were rewritten in place are not refreshed from the
                    // stale read either.
                    boolean rowRemoved = refreshRows.removeIf(e -> updatedRowCols.contains(e));
                    if (rowRemoved) {
                        log.info("viewAreaToRefresh: after removing updatedRows, refreshRows=" + refreshRows);
                    }
                }
                if (insertedRowCols != null) {
                    // The smallest inserted index marks where the shifted block begins.
                    Integer insertRowStart = insertedRowCols.stream().min(Integer::compareTo).get();
                    if (viewArea.getEndrow() > insertRowStart) {
                        log.info("viewAreaToRefresh: " + viewArea + " floatMembersInserted start row=" + insertRowStart);
                        // Drop every refresh row at or after the first inserted row, because those
                        // rows shifted down and their values still come from the layout before
                        // insertion. For example, with inserted rows {12, 13} and refresh rows {5,
                        // 10, 12, 20}, only {5, 10} remain. This applies only when the view area
                        // ends past row 12.
                        boolean rowRemoved = refreshRows.removeIf(e -> e != null && e >= insertRowStart);
                        if (rowRemoved) {
                            log.info("viewAreaToRefresh: after removing insertedRows, refreshRows=" + refreshRows);
                        }
                    }
                }
                // Cache after the float insertion so later requests rebuild the sheet with the
                // inserted members.
                cacheSpreadManager(); //缓存修改后的表格信息
            }
        }
    }

    protected void initSpreadManager() {
        ITemplateModel templateModel = this.getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        this.initFormulaMap(templateModel, ebSpreadManager);
        this.initOutAreaHyperLink(templateModel, ebSpreadManager);
        this.setEbSpreadManager(ebSpreadManager);
    }

    private void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        // The outer map is a fresh HashMap, but the inner maps are shared with the template model.
        Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
        formulaMap.putAll(templateModel.getFormulaMap());
        ebSpreadManager.setFormulaMap(formulaMap);
    }

    private void initOutAreaHyperLink(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
        outAreaHyperLink.putAll(templateModel.getOutAreaHyperLink());
        ebSpreadManager.setOutAreaHyperLink(outAreaHyperLink);
    }


    protected void rebuildSpreadReportView() {
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        this.setEbSpreadManager(ebSpreadManager);
    }

    @Override
    protected void invokeSpreadJson() {
        boolean resolveSpread = true;
        String serial = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial", new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
        // A non-empty serial stored for this template already carries the inserted and deleted
        // areas. In that case the database serial is not loaded and the row/column deletion is not
        // applied again.
        if (dynamicObject != null) {
            serial = dynamicObject.getString("spreadserial");
            //存在序列化对象时，外部已经设置插入删除区域，不重复设置
            if (StringUtils.isNotEmpty(serial)) {
                resolveSpread = false;
            }
        }
        if (resolveSpread) {
            serial = getSpreadSerialFromDb();
        }
        getspreadContainer().rebuildSpread(serial);
        getspreadContainer().closeToolbar();
        // The flag is true only when the serial came from getSpreadSerialFromDb.
        this.invokeDeleteRowCol(resolveSpread);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try {
            String key = evt.getItemKey();
            switch (key) {
                case "btn_close":
                    getView().close();
                    break;
                case "btn_save":
                    saveReportData();
                    //浮动区保存后按缓存参数决定是否全量刷新
                    if (getSpreadManager() != null && getSpreadManager().isHasFloat()) {
                        String booleanStr = getView().getPageCache().get("refresh_boolean_CacheKey");
                        // A missing key or "true" means a full refresh. Any other text parses as
                        // false.
                        if (StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)) {
                            refreshSpreadAfterSave();
                        }
                        // The key is removed so the setting affects this save only.
                        getView().getPageCache().remove("refresh_boolean_CacheKey");
                    } else {
                        // Fixed areas clear the pending refresh rows, then re-read only the last
                        // viewed area.
                        removeRefreshRows();
                        this.refreshCellData(true, getLastViewArea(), true);
                    }

                    break;
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    dataUnitChange(key);
                    break;
                case "show_dimname":
                case "show_dimnumber":
                case "show_dimnamenumber":
                case "btn_showsimname":
                case "btn_showsimnamenum":
                case "btn_showlongnumber":
                case "btn_showlongname":
                case "btn_showlongnamenum":
                    int memberDisplayType = getMemberDisplayTypeFromBtnKey(key);
                    // The display type is cached before the row and column dimensions are rebuilt
                    // with it.
                    this.cacheMemberDisplayType(memberDisplayType);
                    this.buildSpreadRowColDimension(memberDisplayType, null);
                    this.resetDimPropertyName();
                    // The manager is cached before the formula values are replaced for the new
                    // display type.
                    this.cacheSpreadManager();//缓存模板配置
                    replaceFormulaCellValue(memberDisplayType);//切换维度显示方式时对模板的公式值进行替换
                    break;
                case "data_update":
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                default:
            }
        } finally {
            // The operation log is written even if a handler throws.
            logger.info(stats.toString());
        }

    }

    @Override
    public void cellClick(SpreadSelector selector) {
        Long modelId = getModelId();
        // In admin mode the click stops here, before the base selection handling.
        if (AdminModelUtil.checkAdminModeNeedResult(modelId, getView())) {
            return;
        }
        super.cellClick(selector);
        showDimensionInfoOnBottom(selector);

        // Menu items are removed and re-added on each click so they match the current manager.
        // They are added only when a process id is set, and "predictData" also needs the model's
        // predict setting.
        getspreadContainer().deleteContextMenuItems(new String[]{"clearSelectArea", "relQueryExecuteRecord", "predictData"});
        showSortMenu(selector);
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager != null) {
            if (IDUtils.isNotEmptyLong(spreadManager.getProcessId())) {
                getspreadContainer().addContextMenuItems("clearSelectArea",
                        ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin"),
                        new ContextMenuWorkArea().setViewport(true)
                );
                getspreadContainer().addContextMenuItems("relQueryExecuteRecord",
                        ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin"),
                        new ContextMenuWorkArea().setViewport(true)
                );
                if (PredictParamService.getInstance().isShow(modelId)) {
                    getspreadContainer().addContextMenuItems("predictData",
                            ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin"),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                }
            }
        }
        showTemplateHyperLink(selector);
        if(canQuickAnalyze()){
            (new QuickAnalyzeMenuList(this.getSpreadManager(), selector, this.getspreadContainer())).displayMenuItems();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * f7点击
     */
    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, 1, 1);
        // The clicked cell is cached in serialized form so the F7 result can be written back to
        // it.
        getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        // Multi-select is used unless "selectExist" is exactly "true", including when the key is
        // absent.
        boolean multiSelect = !"true".equals(getPageCache().get("selectExist"));
        openF7Form(areaInfo, multiSelect, getView());
    }

    @Override
    protected void resolveSpreadLock() {
        // This entry point always pushes the lock styles to the view.
        resolveSpreadLock(true);
    }

    /**
     * 处理spread格子锁定
     */
    private FixSpreadLockContext resolveSpreadLock(boolean updateView) {
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadLockController(spreadStyleControls);
        FixSpreadLockContext controlContext = getFixSpreadContext();
        // With no context or no spread manager there is nothing to lock, so the method returns
        // null.
        if (controlContext == null || controlContext.getEbSpreadManager() == null) {
            return null;
        }
        controlContext.setFormView(this.getView());
        boolean spreadLockContextIsStop = false;
        // Controllers run in list order, and the first one that sets the stop flag skips the rest.
        for (ISpreadLockControl style : spreadStyleControls) {
            style.controlfix(controlContext);
            if (controlContext.isStopcommand()) {
                spreadLockContextIsStop = true;
                break;
            }
        }
        // The flag is written as "true" or "false". It is not written at all when the method
        // returns null above.
        getPageCache().put("spreadLockContextIsStop", String.valueOf(spreadLockContextIsStop));
        if (controlContext.getAreasStyles().size() > 0) {
            if(updateView){
                getspreadContainer().setCellStyle(controlContext.getAreasStyles());
            } else{
                //保存时候如果不全量刷新,需要把锁定单元加入记录
                if (!spreadLockContextIsStop) {
                    for (AreasStyle areasStyle : controlContext.getAreasStyles()) {
                        List<CellArea> range = areasStyle.getRange();
                        if (CollectionUtils.isNotEmpty(range)) {
                            for (CellArea cellArea : range) {
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                // Ranges are half-open, and each cell is stored as "row&col". For
                                // example, r=3, rc=2, c=1, cc=2 records 3&1, 3&2, 4&1 and 4&2.
                                for (int i = r; i < (r + rc); i ++) {
                                    for (int j = c; j < (c+ cc); j++) {
                                        lockedCells.add(i + "&" + j);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return controlContext;
    }

    @Override
    public void setCellStyles() {
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadStyleController(spreadStyleControls);
        FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
        spreadStyleControlContext.setFormView(getView());
        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));
        // Styles and enum cells are sent only when there is something to send.
        if (spreadStyleControlContext.getAreasStyles().size() > 0) {
            getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
        if (spreadStyleControlContext.getEnumCells().size() > 0) {
            getspreadContainer().setFListCells(spreadStyleControlContext.getEnumCells(), true, true);
        }
    }

}
