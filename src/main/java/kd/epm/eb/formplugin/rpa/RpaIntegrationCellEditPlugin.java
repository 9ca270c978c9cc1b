/*
 * Edits the cell mappings between a jq report page and an eb template page, each opened as a child
 * form inside this page, for one RPA integration sheet mapping. The mappings are held as JSON in
 * the page cache under "eb_cache_data". Each entry is keyed by the eb cell as "row#col" and holds
 * a CellMapping with the jq cell key and a normalised "[row,col]" text. The map is loaded from
 * RpaIntegrationCellDao on first use and persisted only through CellMappingService on save.
 * afterCreateNewData must run first, because it opens both child pages and caches their page ids,
 * and almost every helper here resolves the children through those ids. Toolbar clicks arrive in
 * itemClick, and messages from the child pages arrive in dealMsg.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.rpa.CellMappingService;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaXmlOperatorHelper;
import kd.epm.eb.business.rpa.dao.RpaIntegrationCellDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.rpa.entity.RpaIntegrationCell;
import kd.epm.eb.business.rpa.model.CellAreaMapping;
import kd.epm.eb.business.rpa.model.CellMapping;
import kd.epm.eb.business.rpa.model.JQReport;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.rpa.export.JqCsvService;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * RPA数据集成——单元格映射
 *
 */
public class RpaIntegrationCellEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, MainPage {

    /**
     * Used only by saveMappingCell, to log a failure before it is rethrown as a KDBizException.
     */
    private static final Log log = LogFactory.getLog(RpaIntegrationCellEditPlugin.class);
    /**
     * Control key of the spread inside the eb child page; getEbSpreadContainer wraps it.
     */
    private static final String EB_REPORT = "ebreport";
    /**
     * Page-cache keys under which initEbIframe and initJqIframe store the child page ids that
     * getChildView resolves later.
     */
    private static final String EB_PAGE_ID = "eb_page_id";
    private static final String JQ_PAGE_ID = "jq_page_id";
    //所有区域
    private static final String ALL_AREA = "all_area";
    //选中的枚举字段
    private static final String ENUM_FIELD = "enum_field";
    //是否有变更
    private static final String HAS_MODIFY = "hasModify";

    /**
     * String values of the HAS_MODIFY flag; closePage prompts only when the cached flag equals
     * TRUE_STR.
     */
    private static final String TRUE_STR = "true";

    private static final String FALSE_STR = "false";

    //枚举字段配置弹框关闭回调
    private static final String ENUM_CONFIG_CLOSE_CALLBACK = "enumConfigCloseCallback";

    /**
     * Stores the model id from the show parameter as a string so getModelId can read it back
     * later. It then opens the jq child page before the eb child page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("model", String.valueOf(modelId));
        this.getView().setVisible(false, "sheetmappingbase");
        // 初始化久其报表
        initJqIframe();
        // 初始化eb报表
        initEbIframe();
    }

    /**
     * Routes toolbar clicks to itemClick and registers this plugin for F7 selection on
     * "sheetmappingbase", which afterCreateNewData hides.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit sheetmappingbase = (BasedataEdit) this.getControl("sheetmappingbase");
        sheetmappingbase.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /**
     * Each toolbar key runs one action; keys not listed here fall through with no action.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_mapping":
                mappingCell();
                break;
            case "btn_save":
                saveMappingCell();
                break;
            case "btn_delete":
                deleteMappingCell();
                break;
            case "btn_excelmapping":
                excelMappingCell();
                break;
            case "btn_fieldenum":
                openFieldEnumConfig();
                break;
            case "btn_close":
                closePage();
                break;
        }
    }

    /**
     * Opens the eb template child page inside "splitpanelap1". The page id is built from this
     * page's id and the sheet mapping id, so each editor instance gets its own child. The button
     * states are set from the sheet mapping before the template is checked, so they apply even
     * when the template cannot be loaded. If the template pair or its model is null, the method
     * returns before EB_PAGE_ID is cached and before showForm is called. Later helpers that need
     * the eb child then have no page id to resolve.
     */
    private void initEbIframe() {
        Long sheetMappingId = getSheetMappingId();
        String pageId = "eb_rpa_template_eb_" + getView().getPageId() + "_" + sheetMappingId;
        cachePageId(getPageCache(), "eb_rpa_template_eb", pageId);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_rpa_template_eb");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("splitpanelap1");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        DynamicObject sheetMapping = RpaIntegrationSheetDao.getInstance().loadSingle(getSheetMappingId());
        setUnableBtn(sheetMapping, getRpaIntegrationId());
        long templateId = sheetMapping.getLong("template_id");
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
        if (pair == null) {
            return;
        }
        ITemplateModel templateModel = pair.getLeft();
        if (templateModel == null) {
            return;
        }
        showParameter.setCustomParam("templateid", templateId);
        showParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        showParameter.setCustomParam("TemplateModel", pair.getRight());
        showParameter.setCustomParam("spreadserial", templateModel.getSpreadSerial());
        // An EBFIX template gets FixTemplatePlugin; any other template type gets
        // DynamicTemplatePlugin.
        if (Integer.parseInt(BgTemplateTypeEnum.EBFIX.getNumber()) == templateModel.getTemplateBaseInfo().getTemplatetype()) {
            showParameter.addCustPlugin("kd.epm.eb.formplugin.rpa.report.FixTemplatePlugin");
        } else {
            showParameter.addCustPlugin("kd.epm.eb.formplugin.rpa.report.DynamicTemplatePlugin");
        }
        // The page id is cached before showForm so that messages from the child can be routed back
        // through getChildView.
        this.getPageCache().put(EB_PAGE_ID, pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the jq report child page inside "splitpanelap2". The child receives only the sheet
     * mapping id, and its page id is cached under JQ_PAGE_ID.
     */
    private void initJqIframe() {
        Long sheetMappingId = getSheetMappingId();
        String pageId = "eb_rpa_template_jq_" + getView().getPageId() + "_" + sheetMappingId;
        cachePageId(getPageCache(), "eb_rpa_template_jq", pageId);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rpa_template_jq");
        showParameter.setPageId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("splitpanelap2");
        showParameter.setCustomParam("sheetMappingId", getSheetMappingId());
        this.getPageCache().put(JQ_PAGE_ID, pageId);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs on the "ebSpreadLoadData" message. It writes the jq location text of every stored
     * mapping into its eb cell. For example, a mapping with ebCell "3#2" and jqCell "5#0" puts
     * getNewValue(5, 0), whose row part is 6, into eb row 3, column 2. When there are no mappings,
     * it returns without sending any spread action.
     */
    private void initEbSpread() {
        JSONObject dataCacheMap = getDataCacheMap();
        if (dataCacheMap.isEmpty()) {
            return;
        }
        SpreadContainer ebSpreadContainer = getEbSpreadContainer();
        List<ECell> cells = new ArrayList<>(dataCacheMap.size());
        for (String key : dataCacheMap.keySet()) {
            CellMapping cellMapping = dataCacheMap.getObject(key, CellMapping.class);
            // Both cell keys are split on "#", which relies on the "row#col" form written by
            // cacheMappingData.
            String[] rowColArr = cellMapping.getEbCell().split("#");
            String row = rowColArr[0];
            String col = rowColArr[1];
            String[] mappingValue = cellMapping.getJqCell().split("#");
            String mappingRow = mappingValue[0];
            String mappingCol = mappingValue[1];
            String cellValue = getNewValue(Integer.valueOf(mappingRow), Integer.valueOf(mappingCol));
            ECell eCell = new ECell(Integer.parseInt(row), Integer.parseInt(col), cellValue);
            cells.add(eCell);
        }
        ebSpreadContainer.updateCellValue2(cells);
        sendEbSpreadAction();
    }

    /**
     * 初始化区域
     */
    private void initArea() {
        // Asks CellMappingService for the float areas of the eb template and caches them as JSON.
        // This needs the eb child's report plugin; getTemplateModel throws if that plugin is
        // missing.
        Map<String, List<String>> areaMap = CellMappingService.getFloatArea(getEbSpreadManager(), getTemplateModel());
        this.getPageCache().put(ALL_AREA, JSON.toJSONString(areaMap));
    }

    /**
     * Editing is enabled only when neither the sheet mapping nor the integration scheme has the
     * ENABLE status. An enabled sheet mapping disables the buttons without loading the scheme at
     * all.
     */
    private void setUnableBtn(DynamicObject sheetMapping, Long schemeId) {
        String effectStatus = sheetMapping.getString("effectstatus");
        if (RpaConstants.Status.ENABLE.getValue().equals(effectStatus)) {
            setBtnStatus(false);
            return;
        }
        // The scheme is read through the cache helper, from "eb_rpa_integration", by the scheme id
        // passed in.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "eb_rpa_integration");
        if (!RpaConstants.Status.ENABLE.getValue().equals(effectStatus)
                && !RpaConstants.Status.ENABLE.getValue().equals(scheme.getString("status"))) {
            setBtnStatus(true);
            return;
        }
        setBtnStatus(false);
    }

    /**
     * Enables or disables every editing button together. Visibility does not depend on the status:
     * Excel mapping is shown only for non-zip export, and the field enum button only for zip
     * export.
     */
    private void setBtnStatus(boolean status) {
        getView().setEnable(status, "btn_save", "btn_mapping", "btn_excelmapping", "btn_fieldenum", "btn_delete");
        getView().setVisible(!isZipExport(), "btn_excelmapping");
        getView().setVisible(isZipExport(), "btn_fieldenum");
    }

    /**
     * 打开枚举字段配置页面
     */
    private void openFieldEnumConfig() {
        // Opens the modal enum field dialog. This works only in zip export mode, because
        // getJQReport returns null otherwise. The current enum configuration comes from the page
        // cache first. Only when the cache has none is it read from the sheet mapping's
        // "enumfield" and cached. After that, values returned by the dialog win over the stored
        // one until the next save.
        JQReport jqReport = getJQReport();
        if (jqReport == null) {
            return;
        }
        String enumField = getPageCache().get(ENUM_FIELD);
        if (enumField == null) {
            DynamicObject dyObj = RpaIntegrationSheetDao.getInstance().loadSingle(this.getSheetMappingId());
            enumField = dyObj.getString("enumfield");
            this.getPageCache().put(ENUM_FIELD, enumField);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rpa_field_enum");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        // The caption is the loaded format text with " - " and the report description substituted
        // in.
        showParameter.setCaption(ResManager.loadResFormat("枚举字段配置%1",
                "RpaIntegrationCellEditPlugin_12",
                "epm-eb-formplugin",
                (" - " + jqReport.getDesc())));
        showParameter.setCustomParam("enum_field", enumField);
        showParameter.setCustomParam("jq_report", SerializationUtils.toJsonString(jqReport));
        showParameter.setCloseCallBack(new CloseCallBack(this, ENUM_CONFIG_CLOSE_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Keeps the dialog's return value as a string under ENUM_FIELD, which saveMappingCell passes
     * to the service. A null return leaves the earlier value in place. HAS_MODIFY is not set here,
     * so changing only the enum configuration does not trigger the save prompt in closePage.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (ENUM_CONFIG_CLOSE_CALLBACK.equals(key)) {
            //处理枚举字段配置保存回来的值
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                this.getPageCache().put(ENUM_FIELD, returnData.toString());
            }
        }
    }

    /**
     * Handles commands sent by the child pages after the interface's default handling. Operations
     * other than the four listed here are ignored by this plugin.
     */
    @Override
    public void dealMsg(CommandParam com) {
        MainPage.super.dealMsg(com);
        String operation = com.getOperation();
        if ("hideBtn".equals(operation)) {
            setBtnStatus(false);
        } else if ("lightCell".equals(operation)) {
            handCellLight(com);
        } else if ("clearStyle".equals(operation)) {
            blackPreLight();
        } else if ("ebSpreadLoadData".equals(operation)) {
            initEbSpread();
        }
    }

    /**
     * 清除上次高亮的单元格背景色
     */
    private void blackPreLight() {
        // Resets to white the cells that handCellLight last highlighted, using the row and column
        // lists it cached. Every row-column combination is painted. For example, rows [3,7] with
        // columns [2,4] paint four cells, even if only (3,2) and (7,4) were lit. The cached lists
        // are not cleared, so calling this again repaints the same cells.
        String lightRow = this.getPageCache().get("light_rows");
        String lightCol = this.getPageCache().get("light_cols");
        if (StringUtils.isEmpty(lightRow) || StringUtils.isEmpty(lightCol)) {
            return;
        }
        List<Integer> mappingRows = JSON.parseArray(lightRow, Integer.class);
        List<Integer> mappingCols = JSON.parseArray(lightCol, Integer.class);
        List<CellArea> cellAreaList = new ArrayList<>(mappingRows.size() * mappingCols.size());
        for (Integer mappingRow : mappingRows) {
            for (Integer mappingCol : mappingCols) {
                cellAreaList.add(new CellArea(mappingRow, mappingCol, 1, 1));
            }
        }
        if (CollectionUtils.isNotEmpty(cellAreaList)) {
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            // 背景色，使用十六进制表示
            cellStyleInfo.setBkc("#ffffff");
            AreasStyle areasStyle = new AreasStyle(cellAreaList, cellStyleInfo);
            getEbSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
            sendEbSpreadAction();
        }
    }

    /**
     * 选中单元格联动
     * @param command
     */
    private void handCellLight(CommandParam command) {
        // The command carries selected rows in param 0 and selected columns in param 1. Each
        // combination is looked up as a jq cell key in the reversed map, and the mapped eb cell is
        // painted green. For example, with a mapping of eb "4#1" to jq "10#3", selecting row 10,
        // column 3 lights eb cell (4,1). The previous highlight is cleared first. The new row and
        // column lists are cached even when empty, so the next clear does nothing.
        blackPreLight();
        List<Object> param = command.getParam();
        List<Integer> selRows = (List<Integer>) param.get(0);
        List<Integer> selCols = (List<Integer>) param.get(1);
        List<Integer> mappingRows = new ArrayList<>();
        List<Integer> mappingCols = new ArrayList<>();
        JSONObject dataCacheMap = getDataCacheMap();
        Map<String, String> reverseDataCacheMap = reverseDataCache(dataCacheMap);

        List<CellArea> cellAreaList = new ArrayList<>(selRows.size() * selCols.size());
        for (Integer selRow : selRows) {
            for (Integer selCol : selCols) {
                String key = selRow + "#" + selCol;
                if (reverseDataCacheMap.containsKey(key)) {
                    String locationStr = reverseDataCacheMap.get(key);
                    String[] split = locationStr.split("#");
                    int mappingRow = Integer.parseInt(split[0]);
                    mappingRows.add(mappingRow);
                    int mappingCol = Integer.parseInt(split[1]);
                    mappingCols.add(mappingCol);
                    cellAreaList.add(new CellArea(mappingRow, mappingCol, 1, 1));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(cellAreaList)) {
            CellStyleInfo cellStyleInfo = new CellStyleInfo();
            // 背景色，使用十六进制表示
            cellStyleInfo.setBkc("#00ff00");
            AreasStyle areasStyle = new AreasStyle(cellAreaList, cellStyleInfo);
            getEbSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
            sendEbSpreadAction();
        }
        this.getPageCache().put("light_rows", JSON.toJSONString(mappingRows));
        this.getPageCache().put("light_cols", JSON.toJSONString(mappingCols));
    }


    /**
     * 获取单元格配置
     */
    private JSONObject getDataCacheMap() {
        // Returns a fresh copy of the mapping map on every call, so a caller's edits take effect
        // only after saveDataCacheMap. On a cache miss, the DAO record's refData is parsed, and
        // the mappings of every entry in its "data" array are flattened into one map keyed by eb
        // cell. A later duplicate key overwrites an earlier one. A missing record, empty refData
        // or missing "data" array returns an empty map without caching it, so the DAO is queried
        // again on the next call.
        JSONObject cacheMap = new JSONObject();
        String dataStr = getPageCache().get("eb_cache_data");
        if (StringUtils.isEmpty(dataStr)) {
            RpaIntegrationCell rpaIntegrationCell = RpaIntegrationCellDao.getInstance().load(getRpaIntegrationId(), getSheetMappingId());
            if (rpaIntegrationCell == null) {
                return cacheMap;
            }
            dataStr = rpaIntegrationCell.getRefData();
            if (StringUtils.isEmpty(dataStr)) {
                return cacheMap;
            }
            JSONArray dataArr = JSONObject.parseObject(dataStr).getJSONArray("data");
            if (dataArr == null) {
                return cacheMap;
            }
            dataArr.forEach(data -> {
                CellAreaMapping cellAreaMapping = ((JSONObject) data).toJavaObject(CellAreaMapping.class);
                for (Object obj : cellAreaMapping.getMappings()) {
                    // 有的数据是JSON类型，有的是CellMapping类型
                    CellMapping cellMapping;
                    if (obj instanceof JSONObject) {
                        cellMapping = ((JSONObject) obj).toJavaObject(CellMapping.class);
                    } else {
                        cellMapping = (CellMapping) obj;
                    }
                    cacheMap.put(cellMapping.getEbCell(), cellMapping);
                }
            });
            // 取出来之后缓存
            getPageCache().put("eb_cache_data", JSON.toJSONString(cacheMap));
            return cacheMap;
        }
        // Values parsed from the cache are JSONObjects, not CellMapping instances, so readers use
        // getObject(key, CellMapping.class).
        return JSON.parseObject(dataStr);
    }

    /**
     * Every change to the mappings goes through here, which also raises the HAS_MODIFY flag that
     * closePage checks.
     */
    private void saveDataCacheMap(JSONObject dataCacheMap) {
        getPageCache().put("eb_cache_data", dataCacheMap.toJSONString());
        getPageCache().put(HAS_MODIFY, TRUE_STR);
    }

    /**
     * 详情key和模板key是反过来的，但是样式那里需要详情key
     * @param dataCacheMap
     * @return
     */
    private Map<String, String> reverseDataCache(JSONObject dataCacheMap) {
        // Inverts the map to jq cell key → eb cell key, which highlighting and duplicate checks
        // need. If two eb cells map to the same jq cell, only the one iterated last is kept.
        Map<String, String> reverseDataCacheMap = new HashMap<>(dataCacheMap.size());
        for (String key : dataCacheMap.keySet()) {
            CellMapping cellMapping = dataCacheMap.getObject(key, CellMapping.class);
            reverseDataCacheMap.put(cellMapping.getJqCell(), cellMapping.getEbCell());
        }
        return reverseDataCacheMap;
    }


    /**
     * 获取所有区域信息
     *
     * @return 左上 + 右下，左上 + 右下 ...
     */
    private List<Pair<Integer[], List<Integer[]>>> getAreaInt(String filterArea) {
        // Converts each cached area into a pair: the area's own bounds and the bounds of its float
        // sub-areas, both produced by CellMappingService.getAreaInt. A non-empty filterArea keeps
        // only the entry whose key equals it exactly. A null or empty filter keeps every area.
        // With no areas cached, the result is an empty list.
        Map<String, List<String>> areaMap = getAreaCache();
        if (MapUtils.isEmpty(areaMap)) {
            return Collections.emptyList();
        }
        return areaMap.entrySet().stream()
                .map(entry -> {
                    if (StringUtils.isNotEmpty(filterArea) && !filterArea.equals(entry.getKey())) {
                        return null;
                    }
                    Integer[] allArea = CellMappingService.getAreaInt(Collections.singletonList(entry.getKey())).get(0);
                    List<Integer[]> floatArea = CellMappingService.getAreaInt(entry.getValue());
                    return Pair.of(allArea, floatArea);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Computes the areas lazily on first use through initArea. If they are still blank afterwards,
     * an empty map is returned so that callers skip area checks.
     */
    private Map<String, List<String>> getAreaCache() {
        String areaStr = getPageCache().get(ALL_AREA);
        if (StringUtils.isBlank(areaStr)) {
            initArea();
            areaStr = getPageCache().get(ALL_AREA);
        }
        if (StringUtils.isBlank(areaStr)) {
            return Collections.emptyMap();
        }
        return JSONObject.parseObject(areaStr, Map.class);
    }

    /**
     * When there are unsaved changes, this asks for confirmation with callback id "closePage",
     * which confirmCallBack handles. Otherwise it closes at once.
     */
    private void closePage() {
        String hasModify = getPageCache().get(HAS_MODIFY);
        if (TRUE_STR.equals(hasModify)) {
            this.getView().showConfirm(ResManager.loadKDString("单元格映射已变更，是否保存？", "RpaIntegrationCellEditPlugin_0", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("closePage", this));
        } else {
            this.getView().close();
        }
    }

    /**
     * For the "closePage" prompt, No closes without saving and Yes saves and then closes. If
     * saveMappingCell throws, close is never reached and the page stays open. A No on any other
     * callback just returns.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (MessageBoxResult.No.equals(evt.getResult()) && "closePage".equals(callBackId)) {
            this.getView().close();
            return;
        }
        if (MessageBoxResult.No.equals(evt.getResult())) {
            return;
        }
        if ("closePage".equals(callBackId)) {
            saveMappingCell();
            this.getView().close();
        }
    }

    /**
     * Maps cells automatically by position: each eb cell inside each multi-area range is paired
     * with the jq cell at the same row and column on sheet 0. The area is skipped when no area
     * info matches it. A cell is skipped when it is in neither area code 1 nor 3, when the jq text
     * is not bracketed or cannot be normalised, or when the zip export float checks fail. Each
     * area that produces cells is written and saved on its own, and a tip is shown only when no
     * area produced any mapping.
     */
    private void excelMappingCell() {
        boolean hasMapping = false;
        // EB报表
        IEbSpreadManager spreadManager = getEbSpreadManager();
        List<MultiAreaManager> areaManagers = spreadManager.getMultiAreaManager();
        for (MultiAreaManager areaManager : areaManagers) {
            // 久其报表
            IEbSpreadManager jqSpreadManager = getJqSpreadManager();
            // The map is read again for each area, so mappings saved for an earlier area are
            // carried into the next one.
            JSONObject dataCacheMap = getDataCacheMap();
            String areaRange = areaManager.getAreaRange().toString();
            List<Pair<Integer[], List<Integer[]>>> areaIntList = getAreaInt(areaRange);
            if (CollectionUtils.isEmpty(areaIntList)) {
                continue;
            }
            // A range without a colon is a single cell, so the start and end points are the same.
            // Point.y is used as the row and Point.x as the column.
            String[] areaArr = areaRange.split(":");
            Point startPoint = ExcelUtils.pos2Point(areaArr[0]);
            Point endPoint = areaArr.length == 1 ? ExcelUtils.pos2Point(areaArr[0]) : ExcelUtils.pos2Point(areaArr[1]);
            JQReport jqReport = getJQReport();
            List<ECell> cells = new ArrayList<>();
            // 自动顺序映射，EB报表逐行逐列遍历
            for (int row = startPoint.y; row <= endPoint.y; row++) {
                for (int col = startPoint.x; col <= endPoint.x; col++) {
                    // 判断EB单元格是浮动区域还是固定区域
                    // 非浮动区域或者是浮动区域第一行，那么就认为是固定单元格
                    int isInFloatArea = CellMappingService.isInFloatArea(row, col, areaIntList);
                    // 久其的单元格应该也得是固定单元格
                    if (jqSpreadManager == null || isInFloatArea != 1 && isInFloatArea != 3) {
                        continue;
                    }
                    ECell jqCell = jqSpreadManager.getEbook().getSheet(0).getECell(row, col);
                    // Auto mapping needs jq text wrapped in brackets, such as "[36,1]" or "[MX4]".
                    if (checkNotStandardContent(jqCell)) {
                        continue;
                    }
                    String fixValue = getFixValue(jqCell.valueToString(), jqSpreadManager.getEbook().getSheet(0), row);
                    // 识别不出来，那么就跳过，不给映射
                    if (StringUtils.isEmpty(fixValue)) {
                        continue;
                    }
                    // In zip export mode, the XML report decides whether the jq cell floats. A
                    // null result means the cell is not found, and the float kind must match the
                    // eb area code.
                    if (isZipExport() && jqReport != null) {
                        //xml配置文件下，判断是否是浮动下，注意不能用上面的区域判断
                        Boolean isFloat = JqCsvService.getInstance().isFloat(jqCell.valueToString(), jqReport);
                        if (isFloat == null) {
                            getView().showTipNotification(ResManager.loadKDString("无效单元格不能映射，请检查xml配置文件跟excel模板是否匹配。", "RpaIntegrationCellEditPlugin_11", "epm-eb-formplugin", new Object[0]));
                            continue;
                        }
                        if (isInFloatArea == 1 && !isFloat) {
                            getView().showTipNotification(ResManager.loadKDString("固定单元格不能映射到浮动行。", "RpaIntegrationCellEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                            continue;
                        }
                        if (isInFloatArea == 3 && isFloat) {
                            getView().showTipNotification(ResManager.loadKDString("浮动单元格不能映射到固定区域。", "RpaIntegrationCellEditPlugin_9", "epm-eb-formplugin", new Object[0]));
                            continue;
                        }
                    }
                    Object newValue = getNewValue(row, col);
                    ECell eCell = new ECell(row, col, newValue);
                    cells.add(eCell);
                    // The eb and jq coordinates are the same here, so the key and the jq cell key
                    // are equal, for example "5#3" for both.
                    cacheMappingData(row, col, row, col, fixValue, dataCacheMap);
                    hasMapping = true;
                }
            }
            if (CollectionUtils.isNotEmpty(cells)) {
                getEbSpreadContainer().updateCellValue2(cells);
                sendEbSpreadAction();
                saveDataCacheMap(dataCacheMap);
            }
        }
        if (!hasMapping) {
            getView().showTipNotification(ResManager.loadKDString("无可映射单元格。", "RpaIntegrationCellEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Takes the eb child's current selection, as selRows and selCols, from its page cache. It
     * clears the value and the mapping of each selected cell that has one. The update and save run
     * even when nothing was removed, so any delete with a selection sets HAS_MODIFY. The
     * clearStyle command is handled locally and also sent on to the jq page.
     */
    private void deleteMappingCell() {
        String ebDataStr = getChildView(EB_PAGE_ID).getPageCache().get("eb_report_cell_data");
        if (ebDataStr == null) {
            return;
        }
        JSONObject ebObject = JSONObject.parseObject(ebDataStr);
        List<Object> ebSelRows = ebObject.getJSONArray("selRows");
        List<Object> ebSelCols = ebObject.getJSONArray("selCols");
        JSONObject dataCacheMap = getDataCacheMap();
        SpreadContainer ebSpreadContainer = getEbSpreadContainer();
        List<ECell> cells = new ArrayList<>();
        for (Object ebSelRow : ebSelRows) {
            for (Object ebSelCol : ebSelCols) {
                // The casts expect fastjson to have parsed the selection numbers as Integer.
                Integer ebSelRowInt = (Integer) ebSelRow;
                Integer ebSelColInt = (Integer) ebSelCol;
                // 不包含则不删除
                if (!dataCacheMap.containsKey(ebSelRowInt + "#" + ebSelColInt)) {
                    continue;
                }
                ECell eCell = new ECell(ebSelRowInt, ebSelColInt, null);
                cells.add(eCell);
                dataCacheMap.remove(ebSelRowInt + "#" + ebSelColInt);
            }
        }
        ebSpreadContainer.updateCellValue2(cells);
        sendEbSpreadAction();
        saveDataCacheMap(dataCacheMap);
        CommandParam cmd = new CommandParam("eb_rpa_cellmapping", "eb_rpa_template_jq", "clearStyle");
        dealMsg(cmd);
        sendMsg(getView(), cmd);
    }

    /**
     * Hands the current mappings, ids, eb spread manager, areas and enum configuration to
     * CellMappingService for persistence. The modify flag is reset only after the service returns.
     * Any exception is logged and rethrown as a KDBizException carrying its message, so the flag
     * stays set.
     */
    private void saveMappingCell() {
        try {
            JSONObject dataCacheMap = getDataCacheMap();
            Long sheetMappingId = getSheetMappingId();
            Long rpaIntegrationId = getRpaIntegrationId();
            IEbSpreadManager spreadManager = getEbSpreadManager();
            Map<String, List<String>> areaMap = getAreaCache();
            String enumFieldConfig = this.getPageCache().get(ENUM_FIELD);
            CellMappingService.saveMappingCell(dataCacheMap, sheetMappingId, rpaIntegrationId, spreadManager, areaMap, enumFieldConfig);
            // 取消变更标记
            getPageCache().put(HAS_MODIFY, FALSE_STR);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存",
                    "RpaIntegrationCellEditPlugin_6",
                    "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("RPA集成方案ID“%1$s”，表格映射ID“%2$s”，已保存。",
                    "RpaIntegrationCellEditPlugin_7",
                    "epm-eb-formplugin");
            OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(), this.getView().getModel().getDataEntityType().getName(), null, "save", opName, opDesc, new String[]{String.valueOf(rpaIntegrationId), String.valueOf(sheetMappingId)});
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RpaIntegrationCellEditPlugin_2", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Maps the jq selection onto the eb selection by index: the i-th eb row pairs with the i-th jq
     * row, and the j-th eb column with the j-th jq column, stopping at the shorter list. For
     * example, eb rows [4,5] with jq rows [10] map only eb row 4 to jq row 10. A jq cell that is
     * already mapped is skipped. A new mapping on an eb cell replaces that cell's previous one.
     */
    private void mappingCell() {
        IFormView jqChildFormView = getChildView(JQ_PAGE_ID);
        String jqDataStr = jqChildFormView.getPageCache().get("jq_report_cell_data");
        if (jqDataStr == null) {
            return;
        }
        JSONObject jqObject = JSONObject.parseObject(jqDataStr);
        List<Object> jqSelRows = jqObject.getJSONArray("selRows");
        List<Object> jqSelCols = jqObject.getJSONArray("selCols");

        // 判断是否标准
        IEbSpreadManager spreadManager = getJqSpreadManager();
        // True means every selected jq cell is bracketed. Non-zip export requires that, and zip
        // export rejects it. A mixed selection therefore passes the check in zip export mode.
        boolean isStandardContent = checkNotStandardContent(jqSelRows, jqSelCols, spreadManager);
        if(!isStandardContent && !isZipExport()){
            getView().showTipNotification(ResManager.loadKDString("久其单元格需为：[,]、[]；例如：[36,1]、[MX4]。", "RpaIntegrationCellEditPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if(isStandardContent && isZipExport()){
            getView().showTipNotification(ResManager.loadKDString("接口导出方式不支持带中括号的单元格映射。", "RpaIntegrationCellEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }

        IFormView ebChildFormView = getChildView(EB_PAGE_ID);
        String ebDataStr = ebChildFormView.getPageCache().get("eb_report_cell_data");
        if (ebDataStr == null) {
            return;
        }
        JSONObject ebObject = JSONObject.parseObject(ebDataStr);
        List<Object> ebSelRows = ebObject.getJSONArray("selRows");
        List<Object> ebSelCols = ebObject.getJSONArray("selCols");

        // Stops the whole mapping if any selected eb cell lies in a float area below its first
        // row, or outside the data area.
        if (!checkMappingArea(ebSelRows, ebSelCols)) {
            return;
        }

        JQReport jqReport = getJQReport();
        JSONObject dataCacheMap = getDataCacheMap();
        Map<String, String> reverseDataCacheMap = reverseDataCache(dataCacheMap);
        List<ECell> cells = new ArrayList<>();
        for (int i = 0; i < ebSelRows.size() && jqSelRows.size() >= i + 1; i++) {
            for (int j = 0; j < ebSelCols.size() && jqSelCols.size() >= j + 1; j++) {
                Integer jqSelRowInt = (Integer) jqSelRows.get(i);
                Integer jqSelColInt = (Integer) jqSelCols.get(j);
                String key = jqSelRowInt + "#" + jqSelColInt;
                // 已经映射过的单元格就跳过
                if(reverseDataCacheMap.containsKey(key)){
                    continue;
                }
                // 根据用户选择的单元格拿到实际的单元格
                ECell cell = spreadManager.getEbook().getSheet(0).getECell(jqSelRowInt, jqSelColInt);
                if (cell == null) {
                    continue;
                }
                // 最终可以转化为[x,y]或[单元格]，如果都识别不出来，认为无效
                String fixValue = getFixValue(cell.valueToString(), spreadManager.getEbook().getSheet(0), jqSelRowInt);
                if (StringUtils.isEmpty(fixValue)) {
                    continue;
                }
                Integer ebSelRowInt = (Integer) ebSelRows.get(i);
                Integer ebSelColInt = (Integer) ebSelCols.get(j);
                if (isZipExport() && jqReport != null) {
                    // Classifies the eb target cell against all areas, using the same codes and
                    // checks as excelMappingCell.
                    int isInFloatArea = CellMappingService.isInFloatArea(ebSelRowInt, ebSelColInt, getAreaInt(null));
                    //xml配置文件下，判断是否是浮动下
                    Boolean isFloat = JqCsvService.getInstance().isFloat(cell.valueToString(), jqReport);
                    if (isFloat == null) {
                        getView().showTipNotification(ResManager.loadKDString("无效单元格不能映射，请检查xml配置文件跟excel模板是否匹配。", "RpaIntegrationCellEditPlugin_11", "epm-eb-formplugin", new Object[0]));
                        continue;
                    }
                    if (isInFloatArea == 1 && !isFloat) {
                        getView().showTipNotification(ResManager.loadKDString("固定单元格不能映射到浮动行。", "RpaIntegrationCellEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                        continue;
                    }
                    if (isInFloatArea == 3 && isFloat) {
                        getView().showTipNotification(ResManager.loadKDString("浮动单元格不能映射到固定区域。", "RpaIntegrationCellEditPlugin_9", "epm-eb-formplugin", new Object[0]));
                        continue;
                    }
                }
                Object newValue = getNewValue(jqSelRowInt, jqSelColInt);
                ECell eCell = new ECell(ebSelRowInt, ebSelColInt, newValue);
                cells.add(eCell);
                cacheMappingData(ebSelRowInt, ebSelColInt, jqSelRowInt, jqSelColInt, fixValue, dataCacheMap);
            }
        }
        if (CollectionUtils.isNotEmpty(cells)) {
            getEbSpreadContainer().updateCellValue2(cells);
            sendEbSpreadAction();
            saveDataCacheMap(dataCacheMap);
        }
    }

    /**
     * 缓存单元格映射数据
     *
     * @param ebSelRowInt
     * @param ebSelColInt
     * @param jqSelRowInt
     * @param jqSelColInt
     * @param cellValue
     * @param dataCacheMap
     */
    private void cacheMappingData(Integer ebSelRowInt, Integer ebSelColInt, Integer jqSelRowInt, Integer jqSelColInt, String cellValue, JSONObject dataCacheMap) {
        String ebCell = ebSelRowInt + "#" + ebSelColInt;
        String jqCell = jqSelRowInt + "#" + jqSelColInt;
        dataCacheMap.put(ebCell, new CellMapping(ebCell, jqCell, cellValue));
    }

    /**
     * 存在不符合要求的单元格就返回false
     *
     * @param jqSelRows
     * @param jqSelCols
     * @param spreadManager
     * @return
     */
    private boolean checkNotStandardContent(List<Object> jqSelRows, List<Object> jqSelCols, IEbSpreadManager spreadManager) {
        // Cells are read from sheet 0 of the given manager. An empty selection returns true.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        for (Object selRow : jqSelRows) {
            for (Object selCol : jqSelCols) {
                ECell cell = sheet.getECell((Integer) selRow, (Integer) selCol);
                if (checkNotStandardContent(cell)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the cell is missing, its text is null, or the text does not both start with "["
     * and end with "]". For example, "[MX4]" gives false, while "MX4" and "[36,1" give true.
     */
    private boolean checkNotStandardContent(ECell cell) {
        if (cell == null) {
            return true;
        }
        String valueToString = cell.valueToString();
        if (valueToString == null) {
            return true;
        }
        return !valueToString.startsWith("[") || !valueToString.endsWith("]");
    }

    /**
     * Checks each selected eb cell against all areas and stops at the first cell with code 2 or 4,
     * showing that code's tip. Every other code passes.
     */
    private boolean checkMappingArea(List<Object> ebSelRows, List<Object> ebSelCols) {
        for (Object ebSelRow : ebSelRows) {
            for (Object ebSelCol : ebSelCols) {
                int row = (Integer) ebSelRow;
                int col = (Integer) ebSelCol;
                int isInFloatArea = CellMappingService.isInFloatArea(row, col, getAreaInt(null));
                if (isInFloatArea == 2) {
                    getView().showTipNotification(ResManager.loadKDString("浮动区域只能映射在第一行。", "RpaIntegrationCellEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return false;
                } else if (isInFloatArea == 4) {
                    getView().showTipNotification(ResManager.loadKDString("只能映射在数据区域内。", "RpaIntegrationCellEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 由于CSV报表固定或者浮动都是[行,列]格式
     * 这边将eb的格式也转化为[行,列]进行存储
     *
     * @param value   久其报表选择的单元格，自动映射只有值，手工选择时有[x,y]或[单元格]
     * @param row     行，从0开始
     * @param jqSheet
     * @return
     */
    private String getFixValue(String value, ISheet jqSheet, Integer row) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // 如果已经是[x,y]的形式，直接返回
        if (value.startsWith("[") && value.endsWith("]")) {
            if (value.contains(",")) {
                return value;
            }
            // replaceAll removes every bracket in the text, not only the outer pair.
            value = value.replaceAll("\\[", "").replaceAll("]", "");
        }
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // 重新识别行数
        int maxColumnCount = jqSheet.getMaxColumnCount();
        // 选中的x坐标[,y]会忽略，所以可以在选中坐标所在的那行遍历识别行数
        for (int i = 0; i < maxColumnCount; i++) {
            ECell cell = jqSheet.getECell(row, i);
            if (cell == null) {
                continue;
            }
            String valueToString = cell.valueToString();
            if (StringUtils.isEmpty(valueToString)) {
                continue;
            }
            // 取[,y]的值
            if (valueToString.startsWith("[") && valueToString.endsWith("]") && valueToString.contains(",")) {
                // Takes the part before the first comma and drops the leading "[", so "[36,1]"
                // yields "36".
                String realRow = valueToString.split(",")[0].substring(1);
                return "[" + realRow + "," + value + "]";
            }
        }
        // 无法识别返回一个默认值
        return "[-1," + value + "]";
    }

    /**
     * 获取格式化之后的值 [列,行]
     * 例如[A,1]
     *
     * @param jqSelRowInt
     * @param jqSelColInt
     * @return
     */
    private String getNewValue(Integer jqSelRowInt, Integer jqSelColInt) {
        return "[" + ExcelUtils.int2pos(jqSelColInt) + "," + (jqSelRowInt + 1) + "]";
    }

    /**
     * Resolves a child form from the page id cached under the given key. This needs initEbIframe
     * or initJqIframe to have stored that id.
     */
    private IFormView getChildView(String pageKey) {
        String pageId = getPageCache().get(pageKey);
        return this.getView().getView(pageId);
    }


    /**
     * A new wrapper is created on each call. Its changes reach the client only after
     * sendEbSpreadAction.
     */
    private SpreadContainer getEbSpreadContainer() {
        IFormView childView = getChildView(EB_PAGE_ID);
        return new SpreadContainer(childView, EB_REPORT);
    }

    /**
     * Pushes the queued actions of the eb child page to the client; each cell-value or style
     * update here is followed by this call.
     */
    private void sendEbSpreadAction() {
        this.getView().sendFormAction(getChildView(EB_PAGE_ID));
    }

    /**
     * Uses the first AbstractReportPlugin found on the eb child page and throws when there is
     * none.
     */
    private IEbSpreadManager getEbSpreadManager() {
        AbstractReportPlugin reportPlugin = getReportPlugin(EB_PAGE_ID);
        if (reportPlugin != null) {
            return reportPlugin.getSpreadManager();
        }
        throw new KDBizException("getReportPlugin null");
    }

    /**
     * Same lookup as getEbSpreadManager, but for an AbstractSpreadPlugin on the jq child page.
     */
    private IEbSpreadManager getJqSpreadManager() {
        AbstractSpreadPlugin reportPlugin = getSpreadPlugin(JQ_PAGE_ID);
        if (reportPlugin != null) {
            return reportPlugin.getSpreadManager();
        }
        throw new KDBizException("getSpreadPlugin null");
    }

    private ITemplateModel getTemplateModel() {
        AbstractReportPlugin reportPlugin = getReportPlugin(EB_PAGE_ID);
        if (reportPlugin != null) {
            return reportPlugin.getTemplateModel();
        }
        throw new KDBizException("getReportPlugin null");
    }

    /**
     * Searches the child view's plugin proxy in order and returns the first plugin assignable to
     * AbstractReportPlugin, or null.
     */
    private AbstractReportPlugin getReportPlugin(String pageKey) {
        IFormView childView = getChildView(pageKey);
        FormViewPluginProxy proxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
        Optional<IFormPlugin> optional = proxy.getPlugIns().stream().filter(e -> AbstractReportPlugin.class.isAssignableFrom(e.getClass())).findFirst();
        return (AbstractReportPlugin) optional.orElse(null);
    }

    private AbstractSpreadPlugin getSpreadPlugin(String pageKey) {
        IFormView childView = getChildView(pageKey);
        FormViewPluginProxy proxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
        Optional<IFormPlugin> optional = proxy.getPlugIns().stream().filter(e -> AbstractSpreadPlugin.class.isAssignableFrom(e.getClass())).findFirst();
        return (AbstractSpreadPlugin) optional.orElse(null);
    }

    /**
     * The sheet mapping id and the integration id come from custom parameters that the opener is
     * expected to pass as Long values.
     */
    private Long getSheetMappingId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("sheetMappingId");
    }

    private Long getRpaIntegrationId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("integrationId");
    }

    /**
     * Reads back the model id that afterCreateNewData cached.
     */
    @Override
    public Long getModelId() {
        return IDUtils.toLong(this.getPageCache().get("model"));
    }

    /**
     * Boolean.parseBoolean gives false for null or any text other than "true", so a missing
     * parameter means non-zip export.
     */
    private Boolean isZipExport() {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("isZipExport");
        return Boolean.parseBoolean(customParam);
    }

    /**
     * Only zip export has a jq report. It is cached as JSON under "JQReportData". On a miss, all
     * reports for the integration are loaded from the XML helper and the one matching the
     * lowercased sheet name is picked. A missing entry throws a KDBizException that names the
     * sheet.
     */
    private JQReport getJQReport() {
        if (!isZipExport()) {
            return null;
        }
        JQReport jqReport = getPageCache().get("JQReportData") == null ? null : SerializationUtils.fromJsonString(getPageCache().get("JQReportData"), JQReport.class);
        if (jqReport == null) {
            String sheetName = (String) this.getView().getFormShowParameter().getCustomParam("sheetName");
            Map<String, JQReport> jqReportMap = RpaXmlOperatorHelper.getReport(getRpaIntegrationId());
            jqReport = jqReportMap.get(sheetName.toLowerCase());
            if (jqReport == null) {
                throw new KDBizException(ResManager.loadResFormat("xml配置文件中未找到[%1]的配置，请检查。", "RpaIntegrationCellEditPlugin_13", "epm-eb-formplugin", new Object[]{sheetName}));
            }
            getPageCache().put("JQReportData", SerializationUtils.toJsonString(jqReport));
        }
        return jqReport;
    }
}
