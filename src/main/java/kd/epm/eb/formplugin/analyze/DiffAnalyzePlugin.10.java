package kd.epm.eb.formplugin.analyze;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.DiffAnalyzeSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Form plugin for difference analysis. The spread manager is kept in the big cache between
 * requests, so each request rebuilds it from that cache.
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport
        ,SpreadActionListener,ClickListener, BeforeF7SelectListener, AfterF7SelectListener
        , IDiffAnalyzePlugin,DiffAnalyzeMenuActions, DiffAnalyzePluginConstant, CellClickListener,
        RowClickEventListener {

    private static final Log log = LogFactory.getLog(DiffAnalyzePlugin.class);

    /**
     * Lazily filled by getSpreadManager(); null means it has not been read in this request yet.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;

    @Override
    public void cacheSpreadManager() {
        // A null manager clears the cache entry, so the next getSpreadManager() builds a fresh one
        // instead of reusing old JSON.
        if(this.spreadManager == null){
            this.setBigCache("spread_manager_cache_key", null);
        }else{
            this.setBigCache("spread_manager_cache_key", DiffAnalyzeSpreadManagerSerializerUtil.toJson(this.spreadManager));
        }
    }

    @Override
    public IDiffAnalyzeSpreadManager getSpreadManager() {
        // Cached JSON wins. Only when the cache is empty is a new manager built, seeded with the
        // current model and dataset ids.
        if (this.spreadManager == null) {
            String serial = this.getBigCache("spread_manager_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                this.spreadManager = DiffAnalyzeSpreadManagerSerializerUtil.read(serial);
            } else {
                this.spreadManager = new DiffAnalyzeSpreadManager();
                this.spreadManager.setModelid(getModelId());
                this.spreadManager.setDatasetid(getDatasetId());
            }
        }
        return spreadManager;
    }

    /**
     * Clears both the field and the cache. Clearing only the field would let getSpreadManager()
     * reload the old serialized manager.
     */
    protected void resetSpreadManager() {
        this.spreadManager = null;
        this.clearBigCache("spread_manager_cache_key");
    }

    /**
     * Stored as the strings "true"/"false"; isHideEmptyRows() treats a missing entry as false.
     */
    public void cacheHideEmptyRows(boolean isHideEmptyRows){
        getPageCache().put("isHideEmptyRows" , isHideEmptyRows ? "true" : "false");
    }

    public boolean isHideEmptyRows(){
        return "true".equals(getPageCache().get("isHideEmptyRows"));
    }
    public void cacheDataUnit(String dataUnit) {
        setCache("dataunit", dataUnit);
    }

    public String getDataUnit(){
        return getCache("dataunit");
    }

    @Override
    public String getBizAppId() {
        return getBizAppId4WF(true);
    }

    /**
     * True only when the scheme dimensions include all three of entity, budget period and audit
     * trail.
     */
    protected boolean validescheme() {
        if (getSchemeDims().containsAll(Arrays.asList(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber()))){
            return true;
        }
        return false;
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getAppIdFromMsgCentral4BGRP(appId,modelId);
    }

    public String getModelCustomKey() {
        return "KEY_MODEL_ID";
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    /**
     * Returns true when a blocking tip page was opened. A non-null "isScheme" page-cache entry
     * skips both checks. A deleted scheme is reported before a cancelled share.
     */
    private boolean check() {
        if (getPageCache().get("isScheme") != null) {
            return false;
        }
        CloseCallBack closeCallBack=new CloseCallBack(this,"closeTip");
        if (!checkSchemeDelete()) {
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("当前报表对应的方案已被删除",
                    "DiffAnalyzePlugin_44", "epm-eb-formplugin", new Object[0]),getView(),closeCallBack);
            return true;
        }
        if (!checkEnjoyCancel()) {
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("当前多维分析表已被取消分享",
                    "DiffAnalyzePlugin_45", "epm-eb-formplugin", new Object[0]),getView(),closeCallBack);
            return true;
        }
        return false;
    }

    /**
     * 检查方案是否仍存在（未被删除）
     */
    private boolean checkSchemeDelete() {
        return QueryServiceHelper.exists("eb_diffanalyzescheme",new QFilter[]{new QFilter("id","=",getSchemeId())});
    }

    /**
     * 检查分享是否仍有效
     */
    private boolean checkEnjoyCancel() {
        // Share revocation only applies to receivers; for anyone else the share is treated as
        // valid.
        if (!isEnjoyedScheme()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(getSchemeId());
    }

    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        return isFormEnjoy != null;
    }

    private boolean isEnjoyedScheme() {
        Long schemeId = getSchemeId();
        return ReportShareHelper.checkIsReceiver(schemeId);
    }

    @Override
    public Long getSchemeId(){
        // Returns 0 when no scheme is selected, and callers pass that 0 on as the scheme id.
        Object analyzeScheme = getModel().getValue("analyzescheme");
        if(analyzeScheme ==null){
            return 0L;
        }

        return  ((DynamicObject)analyzeScheme).getLong("id");
    }

    private Map<String,Object> configMap = null;
    /**
     * Read once per plugin instance; later calls reuse the first result.
     */
    private Map<String,Object> getConfigMap(){
        if(configMap==null){
            configMap = getSchemeConfig().getConfigMap();
        }
        return configMap;
    }

    /**
     * Asks the client for the widths of at most the first 20 columns. For example, 35 real columns
     * request indices 0..19. The result arrives later through the cacheColumnsWidth callback.
     */
    private void getUserDefinedRowColSize() {
        IDiffAnalyzeSpreadManager ebSpreadManager = getSpreadManager();
        int cols = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        if(cols >= 20) {
            cols = 20;
        }
        List<Integer> colwidths = new ArrayList(16);
        for(int i = 0 ; i < cols ; i++) {
            colwidths.add(i);
        }
        getspreadContainer().getColumnsWidth(colwidths.toArray(new Integer[0]), "cacheColumnsWidth");
        log.info("start: cacheColumnsWidth");
    }

    private void setUserDefinedRowColSize() {
        // Each saved entry holds "c" (column index) and "w" (width). Widths are applied one column
        // per call.
        ArrayList<Map<String,Integer>> cachewidths = (ArrayList) UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getSchemeId(),ArrayList.class);
        if(cachewidths!=null&&cachewidths.size()>0){
            for(Map<String,Integer> cachewidth:cachewidths){
                Integer index = cachewidth.get("c");
                Integer width = cachewidth.get("w");
                this.getspreadContainer().setColumnsWidth(Collections.singletonList(index), width);
            }
        }
    }

    /**
     * Client callback for getColumnsWidth. The finally block closes the view on every path,
     * including the early return for null paras.
     */
    public void cacheColumnsWidth(Object paras) {
        log.info("callPluginMethod:cacheColumnsWidth");
        try {
            if(paras == null) {
                return ;
            }
            IDiffAnalyzeSpreadManager spreadManager = getSpreadManager();
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            if(sheet != null) {
                Map<String, Object> parasmap = Map.class.cast(paras);
                ArrayList<Map<String,Integer>> cachewidths = (ArrayList<Map<String,Integer>>) parasmap.get("infos");
                UserSelectUtils.saveWholeUserSelect(this.getView(),this.getSchemeId().longValue(), cachewidths);
            }
        } catch (Exception e) {
            // Logged before rethrowing, because the KDBizException carries only a generic message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。","DiffAnalyzePlugin_47","epm-eb-formplugin",new Object[0]));
        } finally {
            this.getView().close();
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Admin-mode check on toolbar clicks; btn_exit is exempt so the form can always be left.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet(new String[]{"btn_exit"}));
    }

    public void exportSpread() {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        // Cap of 1,000,000 cells. For example, 2,000 rows × 600 columns = 1,200,000 is rejected
        // before any data is loaded.
        int tableSize = sheet.getRealMaxRows() * sheet.getRealMaxCols();
        if (tableSize > 1000000) {
            getView().showErrorNotification(ResManager.loadKDString("超出最大导出单元格数，请减小查询范围后再进行导出。",
                    "DiffAnalyzePlugin_42", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // All rows are loaded before the spread JSON is requested, so the export is not limited to
        // the rows already fetched. Export continues in getSpreadJson4Export.
        this.refreshAllRows();
        this.getspreadContainer().getSpreadJson("getSpreadJson4Export");
    }

    public void getSpreadJson4Export(Object params) {
        // Non-Map callback payloads are ignored and nothing is exported.
        if (params instanceof Map) {
            String spreadserial = ((Map) params).get("data") + "";
            this.getspreadContainer4Export().rebuildSpread(spreadserial);
            List<DiffCellDimMember> rowCellDimMembers = getSpreadManager().getRowCellDimMembers();
            List<DiffCellDimMember> colCellDimMembers = getSpreadManager().getColCellDimMembers();
            List<AreasStyle> areasStyles = new LinkedList<>();
            // Row and column indices are grouped by style id (ti), so each distinct ti yields one
            // AreasStyle. For example, rows 2 and 5 with ti 3 give one style covering both. Null
            // members are skipped and get no style.
            Map<Integer , Set<Integer>> rowStyleInfoSetMap = new HashMap<>(16);
            Map<Integer, Set<Integer>> colStyleInfoSetMap = new HashMap<>(16);
            if (rowCellDimMembers != null) {
                for (int i = 0; i < rowCellDimMembers.size(); i++) {
                    DiffCellDimMember cellDimMember = rowCellDimMembers.get(i);
                    if (cellDimMember != null) {
                        Set<Integer> rows = rowStyleInfoSetMap.computeIfAbsent(cellDimMember.getTi(), f-> new HashSet<>(16));
                        rows.add(i);

                    }
                }
            }
            if (colCellDimMembers != null) {
                for (int i = 0; i < colCellDimMembers.size(); i++) {
                    DiffCellDimMember cellDimMember = colCellDimMembers.get(i);
                    if (cellDimMember != null) {
                        Set<Integer> cols = colStyleInfoSetMap.computeIfAbsent(cellDimMember.getTi(), f-> new HashSet<>(16));
                        cols.add(i);
                    }
                }
            }
            for (Map.Entry<Integer, Set<Integer>> entry : rowStyleInfoSetMap.entrySet()) {
                CellStyleInfo style = new CellStyleInfo();
                style.setTi(entry.getKey());
                List<CellArea> range = new LinkedList<>();
                for (Integer row : entry.getValue()) {
                    // The list index of the row member is used as the sheet row, in column 0.
                    range.add(new CellArea(row, 0, 1, 1));
                }
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(style);
                areasStyle.setRange(range);
                areasStyles.add(areasStyle);
            }
            for (Map.Entry<Integer, Set<Integer>> entry : colStyleInfoSetMap.entrySet()) {
                CellStyleInfo style = new CellStyleInfo();
                style.setTi(entry.getKey());
                List<CellArea> range = new LinkedList<>();
                for (Integer col : entry.getValue()) {
                    // The list index of the column member is used as the sheet column, in row 0.
                    range.add(new CellArea(0, col, 1, 1));
                }
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(style);
                areasStyle.setRange(range);
                areasStyles.add(areasStyle);
            }
            // 默认名
            String fileName = "export";
            // 从方案中获取
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("analyzescheme");
            // With no scheme selected, the file keeps the name "export".
            if (dynamicObject != null) {
                fileName = dynamicObject.getString("name");
            }
            this.getspreadContainer4Export().setCellStyle(areasStyles);
            this.getspreadContainer4Export().exportExcelFile(fileName);
        }
    }

    public void refreshAllRows() {
        if (this.getSpreadManager() == null || this.getSpreadManager().getEbook() == null
                || this.getSpreadManager().getEbook().getSheet(0) == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (sheet != null) {
            Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
            Map<String, Integer> dataMap = new LinkedHashMap<>();
            // Requests the value area from its first row to the last real row, over a fixed column
            // window of 0 to 50.
            dataMap.put("topRow", sheet.getValueAreaRowStart());
            dataMap.put("bottomRow", sheet.getRealMaxRows());
            dataMap.put("leftCol", 0);
            dataMap.put("rightCol", 50);
            dataInfo.put("data", dataMap);
            this.virtualModelCallBack(dataInfo);
        }
    }
    private String defMemberDisplay = null;

    /**
     * Precedence is the cached display settings, then the scheme config, then "1". The value is
     * kept in the field after the first call.
     */
    private String getDefMemberDisplay() {
        if (defMemberDisplay == null) {
            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("defmemberdisplay");
                if (value instanceof String) {
                    defMemberDisplay = (String) value;
                }
            }

            if (defMemberDisplay == null) {
                defMemberDisplay = getSchemeConfig().getDefMemberDisplay();
            }
            if (defMemberDisplay == null) {
                defMemberDisplay = "1";
            }
        }

        return defMemberDisplay;
    }

    private String defEmptyrowDisplay = null;

    /**
     * Unlike the other display getters there is no hard default, so a null result stays null and
     * is looked up again on every call.
     */
    private String getDefEmptyrowDisplay() {
        if (defEmptyrowDisplay == null) {

            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("defemptyrowdisplay");
                if (value instanceof String) {
                    defEmptyrowDisplay = (String) value;
                }
            }

            if (defEmptyrowDisplay == null) {
                defEmptyrowDisplay = getSchemeConfig().getDefEmptyrowDisplay();
            }
        }
        return defEmptyrowDisplay;
    }

    private String defUnitDisplay = null;

    /**
     * Same precedence as the member display, with "0" as the final default.
     */
    private String getDefUnitDisplay() {
        if (defUnitDisplay == null) {
            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("defunitdisplay");
                if (value instanceof String) {
                    defUnitDisplay = (String) value;
                }
            }
            if (defUnitDisplay == null) {
                defUnitDisplay = getSchemeConfig().getDefUnitDisplay();
            }
            if (defUnitDisplay == null) {
                defUnitDisplay = "0";
            }
        }

        return defUnitDisplay;
    }

    private Set<String> hideDimensions = null;

    /**
     * The cached value may be a Set (used as is), another Collection (copied into a HashSet) or a
     * JSON string. If all sources fail it becomes an empty set, never null.
     */
    private Set<String> getHideDimensions() {
        if (hideDimensions == null) {
            String str = getCache("diffDisplaySettings");
            if (StringUtils.isNotEmpty(str)) {
                Map map = SerializationUtils.fromJsonString(str, Map.class);
                Object value = map.get("hide_dimensions");
                if (value instanceof Set) {
                    hideDimensions = (Set<String>) value;
                } else if (value instanceof Collection) {
                    hideDimensions = Sets.newHashSet((Collection<String>) value);
                } else if (value instanceof String) {
                    hideDimensions = SerializationUtils.fromJsonString((String) value, Set.class);
                }
            }

            if (hideDimensions == null) {
                hideDimensions = getSchemeConfig().getHideDimensions();
            }

            if (hideDimensions == null) {
                hideDimensions = new HashSet<>(16);
            }
        }
        return hideDimensions;
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        EntryGrid source = (EntryGrid) cellClickEvent.getSource();
        String key = source.getKey();
        // Only clicks in grid entryentity1 are recorded; the row index is stored as a string.
        if("entryentity1".equals(key)) {
            getPageCache().put("selectRow" , cellClickEvent.getRow() + "");
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
