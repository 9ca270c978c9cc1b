/*
 * Drives a settings form where a spreadsheet control lays out a mobile report display: row 0 and
 * column 0 hold header names and the body holds member-combination cells. On creation the display
 * configuration comes from the parent page's cache or from the stored record; it is turned into a
 * workbook, sent to the client compressed, and the workbook is cached in the page cache. Toolbar
 * items, header edits, pasted sheets and the member picker each change the cached sheet first,
 * push matching cell updates to the client, and then re-cache the workbook. The instance fields
 * are lazy memos that fall back to the page cache when empty, so a change not followed by
 * cacheSpreadBook can be lost on a later call. Pressing OK converts the workbook back into a
 * configuration and hands it to the parent page through the parent's cache.
 */
package kd.epm.eb.formplugin.report.mob;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 移动端报表设置参数界面
 */
public class MobReportSettingPlugin extends AbstractFormPlugin implements SpreadActionListener, ISpreadBaseSupport {

    /**
     * Used only to log how many milliseconds caching the workbook takes.
     */
    private static Log logger = LogFactory.getLog(MobReportSettingPlugin.class);

    /**
     * Custom parameter key for a byte-serialized template base info; getTemplateModel applies it
     * to the parsed template when present.
     */
    private static final String BGTEMPLATE_INFO = "bgtemplate_info";

    /**
     * Serves as a key twice: first in the parent page cache, then as a custom parameter, when
     * getTemplateModel looks for the template JSON.
     */
    private static final String TEMPLATE_MODEL = "TemplateModel";

    /**
     * Control key of the spreadsheet; the same key goes to the action adapter and to the
     * container, so both address one control.
     */
    private static final String SPREADAP = "spreadap";

    /**
     * Page cache key for the byte-serialized selection, written by cacheSpreadSelector and read
     * back by getSpreadSelector.
     */
    private static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";

    //选中的区域
    private String rect;

    //获取区域 ID
    public String getRect() {
        // Memoized on first use from the parent page cache key "rect"; fixed templates use it to
        // find their area setting. If the cache holds null the field stays null and the next call
        // reads the cache again.
        if (rect != null) {
            return this.rect;
        }
        this.rect = getView().getParentView().getPageCache().get("rect");
        return this.rect;
    }

    /**
     * Registers the adapter as this view's ISpreadAction service, so cell edits posted by the
     * client reach the nested adapter's updateCellValue and from there cellValueUpdate and
     * resetSheetStyles.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, new MySpreadActionAdapter(this, getSpreadKey()));
    }

    /**
     * The two buttons are registered, but click acts only on the OK key; the toolbar feeds
     * itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        addClickListeners(new String[]{"btnok", "btncancel"});
    }

    /**
     * Order matters here: the configuration has to be resolved before initSpreadAp, which sets the
     * book field that the menu, autofit and lock steps below read through getSpreadSheet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Records this form's page id under two keys in the parent's cache so the parent page can
        // address this form.
        IPageCache parentPageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
        parentPageCache.put("mob_pageid", getView().getPageId());
        parentPageCache.put("pageid", getView().getPageId());

        String mobReportDisplayConfigStr = getView().getParentView().getPageCache().get("MobReportDisplayConfig");
        // The "clear" marker is turned into null, so it is handled exactly like an absent cached
        // config and the stored record below is queried.
        if ("clear".equals(mobReportDisplayConfigStr)) { //显示配置已被清除
            mobReportDisplayConfigStr = null;
        }
        // 无缓存显示配置 则取保存在数据库中的显示配置
        if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
            // The stored config is Base64 text of GZIP-compressed JSON; it is decoded, inflated
            // and put back into the parent cache so later opens of this form skip the query. A
            // missing record or empty field leaves the string empty.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig", new QFilter[]{new QFilter("template", "=", this.getTemplateId())});
            if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
                mobReportDisplayConfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                getView().getParentView().getPageCache().put("MobReportDisplayConfig", mobReportDisplayConfigStr);
            }
        }
        MobReportDisplayConfig mobReportDisplayConfig;
        // A non-empty string must be JSON of MobReportDisplayConfig; otherwise the new object only
        // carries the template's row and column dimension numbers, which yields an empty layout.
        if (StringUtils.isNotEmpty(mobReportDisplayConfigStr)) {
            mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
        } else { // 仍无显示配置 则通过模板设置展示对应维度
            mobReportDisplayConfig = new MobReportDisplayConfig();
            mobReportDisplayConfig.setDimensions(getTemplateModel().getRowcolDims());
        }
        // Rebuilds the client spread and sets the book field; the calls after it depend on that
        // workbook existing.
        initSpreadAp(mobReportDisplayConfig);
        hideContextMenu();

        // Runs after the rebuild so the column count comes from the new workbook.
        autoFitColumn();
        // 锁数据区
        CellArea dataCellArea = new CellArea(1, 1, getSpreadSheet().getMaxRowCount(), getSpreadSheet().getMaxColumnCount());
        // The full data area from (1,1) to the sheet's size is locked here, as "resetSheetStyles"
        // also does later.
        getspreadContainer().lockCells(Collections.singletonList(dataCellArea));
        getspreadContainer().frozenSheet(new SheetFrozenInfo(1, null, 1, null));
    }

    private void autoFitColumn() {
        // 所有列宽度自适应
        List<Integer> autoFitCols = new LinkedList<>();
        // Builds indices from 0 to maxColumnCount - 1 so every column, header column included, is
        // auto-fitted; with 5 columns the list is [0, 1, 2, 3, 4].
        int maxColumnCount = getSpreadSheet().getMaxColumnCount();
        for (int i = 0; i < maxColumnCount; i++) {
            autoFitCols.add(i);
        }
        getspreadContainer().setColsAutoFit(autoFitCols);
    }

    //隐藏右击菜单
    private void hideContextMenu() {

        // Both lists are sent, but each enum value goes to the hidden list and the shown list
        // stays empty, so the whole context menu is hidden.
        List<MenuItem> showItems = new ArrayList<>(16);
        List<MenuItem> hideItems = new ArrayList<>(16);
        ArrayList<ContextMenuItemsEnum> contextMenuItemsEnums = Lists.newArrayList(ContextMenuItemsEnum.values());
        for (ContextMenuItemsEnum contextMenuItemsEnum : contextMenuItemsEnums) {
            MenuItem menuItem = new MenuItem(contextMenuItemsEnum.getNumber());
            hideItems.add(menuItem);
        }
        getspreadContainer().hideShowContextMenuItems(hideItems, showItems);
    }

    private void initSpreadAp(MobReportDisplayConfig mobReportDisplayConfig) {
        // A null config leaves the spread as it was and caches nothing.
        if (mobReportDisplayConfig == null) {
            return;
        }
        Long busModelId = getBusModelId();
        // Assigning the book field here is what getSpreadSheet and cacheSpreadBook rely on for the
        // rest of this call.
        book = MobReportHelper.configToSpreadBook(mobReportDisplayConfig, getModelCacheHelper(), busModelId);
        byte[] bb;
        try {
            // The payload is the workbook JSON with real row and column positions,
            // GZIP-compressed, Base64-encoded and then sent with a "base64" prefix.
            String sb = book.toJsonWithRealRowCol();
            bb = Base64.getEncoder().encode(GZIPUtils.compress(sb));
        } catch (IOException e) {
            // A compression failure aborts form setup with a business exception that carries the
            // IO message.
            throw new KDBizException(e.getMessage());
        }
        getspreadContainer().rebuildSpread("base64" + new String(bb));
        getspreadContainer().closeToolbar(false);
        // Caching right after the rebuild stores the initial workbook, which getSpreadBook
        // requires on every later call.
        cacheSpreadBook();
    }

    /**
     * 加工数据
     *
     * @param iSheet
     */
    public void fillSpreadAp(ISheet iSheet) {

        // Entry point for placing an incoming sheet at the current selection; an empty incoming
        // table fills nothing, but the selection is still reset at the end.
        if (iSheet.getTable().size() > 0) {
            // With a display config present, the target range is first scanned for existing
            // content before anything is overwritten.
            String mobReportDisplayConfigStr = getView().getParentView().getPageCache().get("MobReportDisplayConfig");
            if (StringUtils.isNotEmpty(mobReportDisplayConfigStr)) {

                // The start coordinates are cached because the answer to the confirm dialog
                // arrives in a later call, confirmCallBack, which reads them back.
                int startRow = getSpreadSelector().getStartRow();
                int startCol = getSpreadSelector().getStartCol();
                getPageCache().put("startRow", String.valueOf(startRow));
                getPageCache().put("startCol", String.valueOf(startCol));
                int endRow = getSpreadSelector().getEndRow();
                int endCol = getSpreadSelector().getEndCol();
                List<ECell> cells = new ArrayList<>(16);
                for (int r = startRow; r <= endRow; r++) {
                    for (int c = startCol; c <= endCol; c++) {
                        ECell eCell = getSpreadSheet().getECell(r, c);
                        // Any cell with a value counts as content except the corner (0,0); a range
                        // whose only value sits at (0,0) is filled without asking.
                        if (eCell.getValue() != null && (r != 0 || c != 0)) {
                            cells.add(eCell);
                        }
                    }
                }
                if (cells.size() > 0) {
                    // The incoming sheet is Base64-serialized into the page cache so
                    // confirmCallBack can replay the fill after Yes; answering No leaves the sheet
                    // untouched.
                    getPageCache().put("iSheet", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(iSheet));
                    getView().showConfirm(ResManager.loadKDString("是否要覆盖？", "MobReportSettingPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("isCover", this));
                } else {
                    fillSpreadAp(iSheet, startRow, startCol);
                }

            } else {
                // Without a cached config there is nothing to overwrite, so the fill happens at
                // once at the selection start.
                fillSpreadAp(iSheet, getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            }
        }

        // The selection returns to the corner cell in every case, including while the confirm
        // dialog is still open.
        getspreadContainer().setSelections(new CellArea(0, 0, 1, 1), true);
    }

    /**
     * 加工数据
     *
     * @param iSheet
     */
    public void fillSpreadAp(ISheet iSheet, int startRow, int startCol) {
        // A start row or column of 0 would put data on the header row or column, so it is refused;
        // a null sheet is skipped silently.
        if (iSheet == null || startRow == 0 || startCol == 0) {
            return;
        }
        // Fixed templates need the area from getRect to match an area setting; without one a tip
        // is shown and nothing changes.
        if (getTemplateModel() instanceof FixTemplateModel) {
            IMultiAreaSetting areaRangeByArea = getTemplateModel().getAreaRangeByArea(getRect());
            if (areaRangeByArea == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据区内数据。", "MobReportSettingPlugin_15", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        List<ECell> updateCells = new ArrayList<>(16);
        List<CellArea> fixMemberAreas = new ArrayList<>(16);
        // Loads or reuses the cached sheet in the field that fillRowColName also writes header
        // cells into.
        sheet = getSpreadSheet();
        int maxRow = sheet.getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();
        // Sizes are cached for the movetonex checks, which compare the selection against them.
        getPageCache().put("maxRow", String.valueOf(maxRow));
        getPageCache().put("maxCol", String.valueOf(maxCol));
        // Null cells and rows left empty are removed in place before iterating.
        ISheet changedSheet = delteEmptyCell(iSheet);
        changedSheet.iteratorECells(cell -> {
            if (cell != null) {
                // Placement uses each cell's own row and column plus the start offset; a cell at
                // (0,2) with start (3,1) lands at (3,3). Targets at or beyond the sheet size are
                // dropped.
                int row = cell.getRow() + startRow;
                int col = cell.getCol() + startCol;
                if (row < maxRow && col < maxCol) {
                    ECell eCell = sheet.getECell(row, col);
                    // Each reset area covers only the landing cell. For example, a cell landing
                    // at (3,3) yields CellArea(3,3,1,1).
                    // The area is collected even when the target cell is missing, so the client
                    // clears it either way.
                    fixMemberAreas.add(new CellArea(row, col, 1, 1));
                    if (eCell != null) {
                        // Copying the user objects carries "memNumbers" and "floatInfo" over,
                        // which fillRowColName and the member picker later read.
                        if (cell.hasUserObject())
                            eCell.setUserObject(cell.getUserObject());
                        // A null value becomes an empty string, and float cells get a "..."
                        // prefix, so a float value "A" shows as "...A".
                        Object v = cell.getValue() == null ? "" : cell.getValue();
                        eCell.setValue(cell.isFloatCell() ? "..." + v : v);
                        // The float flag is what makes cellClick open the member picker for this
                        // cell.
                        eCell.setFloatCell(cell.isFloatCell());
                        updateCells.add(eCell);
                    }
                }
            }
        });
        // The client clears every landing area before any new value is sent.
        getspreadContainer().resetCell(fixMemberAreas);
        // Header names are derived from the copied cells before the data values are pushed.
        fillRowColName(updateCells);

        if (updateCells.size() > 0) {
            getspreadContainer().updateCellValue2(updateCells);
            // Float cells additionally receive the float list style through setFListCells.
            List<ECell> floatCells = updateCells.stream().filter(ECell::isFloatCell).collect(Collectors.toList());
            if (floatCells.size() > 0) {
                setFloatCellStyle(floatCells);
            }
        }
        // Caching last makes the filled workbook visible to getSpreadBook on the next call.
        cacheSpreadBook();
    }

    private ISheet delteEmptyCell(ISheet iSheet) {
        // Mutates the given sheet's table and returns the same object: null cells are dropped from
        // each row, then rows left empty are dropped, so [null, A, null] becomes [A] and a row
        // [null] disappears. Iterator.remove allows removal while iterating without a
        // ConcurrentModificationException.
        List<List<ECell>> table = iSheet.getTable();
        Iterator<List<ECell>> iterator = table.iterator();
        while (iterator.hasNext()) {
            List<ECell> next = iterator.next();
            Iterator<ECell> it = next.iterator();
            while (it.hasNext()) {
                ECell cell = it.next();
                if (cell == null) {
                    it.remove();
                }
            }
            if (next.size() == 0) {
                iterator.remove();
            }
        }
        return iSheet;
    }

    private void fillRowColName(List<ECell> cells) {
        // Writes member names into header column 0 for each row and into header row 0 for each
        // column when exactly one dimension sits on that axis, using each cell's "memNumbers" map
        // of dimension number to member number.
        if (getTemplateModel() instanceof DefaultTemplateModel) {
            IAreaRangeEntry areaRangeEntry = getTemplateModel().getAreaRangeEntry();
            boolean isHideMetric = getTemplateModel().getIsHideMetric();
            // metricInRow may be null; then neither Boolean.TRUE.equals nor Boolean.FALSE.equals
            // matches, so only a hidden metric enables either axis.
            Boolean metricInRow = areaRangeEntry.isMetricInRow();
            List<ECell> updateCells = new ArrayList<>(16);
            List<IDimension> colDimensions = areaRangeEntry.getColdimensions();
            List<IDimension> rowDimensions = areaRangeEntry.getRowdimensions();
            Map<Integer, String> rowNameMap = new HashMap<>(16);
            Map<Integer, String> colNameMap = new HashMap<>(16);

            // 处理行
            if (rowDimensions.size() == 1 && (isHideMetric || Boolean.FALSE.equals(metricInRow))) {
                // Rows get names only when there is one row dimension and the metric is hidden or
                // not on rows.
                IDimension iDimension = rowDimensions.get(0);
                Dimension dimension = getModelCacheHelper().getDimension(iDimension.getNumber());
                for (ECell cell : cells) {
                    Map<String, String> map = (Map<String, String>) cell.getUserObject("memNumbers");
                    if (map != null) { //根据用户对象中的map维度与成员取名称
                        String memberNum = map.get(iDimension.getNumber());
                        if (StringUtils.isNotEmpty(memberNum)) {
                            Member member = dimension.getStructOfMember(memberNum);
                            // The first matching cell in each row decides that row's name; later
                            // cells in the same row are ignored.
                            if (member != null && !rowNameMap.containsKey(cell.getRow())) {
                                rowNameMap.put(cell.getRow(), member.getName());
                            }
                        }
                    }
                }
                for (Map.Entry<Integer, String> next : rowNameMap.entrySet()) {
                    String value = next.getValue();
                    Integer key = next.getKey();
                    // New header cells replace what is in column 0 of the cached sheet; a name
                    // found for row 4 goes to (4,0).
                    ECell eCell = new ECell();
                    eCell.setValue(value);
                    eCell.setRow(key);
                    eCell.setCol(0);
                    this.sheet.setECell(key, 0, eCell);
                    updateCells.add(eCell);
                }
                getspreadContainer().updateCellValue2(updateCells);
            }

            // The list is reused for the column pass, so it is cleared to avoid resending the row
            // headers.
            updateCells.clear();
            // 处理列
            if (colDimensions.size() == 1 && (isHideMetric || Boolean.TRUE.equals(metricInRow))) {
                // Columns mirror the row pass: one column dimension with the metric hidden or on
                // rows, names written to row 0, the first cell per column deciding the name.
                IDimension iDimension = colDimensions.get(0);
                Dimension dimension = getModelCacheHelper().getDimension(iDimension.getNumber());
                for (ECell cell : cells) {
                    Map<String, String> map = (Map<String, String>) cell.getUserObject("memNumbers");
                    if (map != null) {
                        String memberNum = map.get(iDimension.getNumber());
                        if (StringUtils.isNotEmpty(memberNum)) {
                            Member member = dimension.getStructOfMember(memberNum);
                            if (member != null && !colNameMap.containsKey(cell.getCol())) {
                                colNameMap.put(cell.getCol(), member.getName());
                            }
                        }
                    }
                }
                for (Map.Entry<Integer, String> entry : colNameMap.entrySet()) {
                    String value = entry.getValue();
                    Integer key = entry.getKey();
                    ECell eCell = new ECell();
                    eCell.setValue(value);
                    eCell.setRow(0);
                    eCell.setCol(key);
                    this.sheet.setECell(0, key, eCell);
                    updateCells.add(eCell);
                }
                getspreadContainer().updateCellValue2(updateCells);
            }

        } else if (getTemplateModel() instanceof FixTemplateModel) {
            // Fixed templates take their axis dimensions from the area setting of the current
            // rect; a missing setting or an empty axis list means no names are written.
            IMultiAreaSetting areaRangeByArea = getTemplateModel().getAreaRangeByArea(getRect());
            if (areaRangeByArea == null) {
                return;
            }
            List<ECell> updateCells = new ArrayList<>(16);
            List<String> rowDims = areaRangeByArea.getRowdims();
            List<String> colDims = areaRangeByArea.getColdims();
            Map<Integer, String> rowNameMap = new HashMap<>(16);
            Map<Integer, String> colNameMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(rowDims) || CollectionUtils.isEmpty(colDims)) {
                return;
            }
            // 处理行
            if (rowDims.size() == 1) {
                // With one row dimension in the area, names go to column 0 of each row that has a
                // matching member.
                Dimension dimension = getModelCacheHelper().getDimension(rowDims.get(0));
                for (ECell cell : cells) {
                    Map<String, String> map = (Map<String, String>) cell.getUserObject("memNumbers");
                    if (map != null) {
                        String memberNum = map.get(rowDims.get(0));
                        if (StringUtils.isNotEmpty(memberNum)) {
                            Member member = dimension.getStructOfMember(memberNum);
                            if (member != null && !colNameMap.containsKey(cell.getCol())) {
                                rowNameMap.put(cell.getRow(), member.getName());
                            }
                        }
                    }
                }
                for (Map.Entry<Integer, String> entry : rowNameMap.entrySet()) {
                    ECell eCell = new ECell();
                    eCell.setValue(entry.getValue());
                    eCell.setRow(entry.getKey());
                    eCell.setCol(0);
                    this.sheet.setECell(entry.getKey(), 0, eCell);
                    updateCells.add(eCell);
                }
                getspreadContainer().updateCellValue2(updateCells);
            }
            // Cleared so the column pass sends only its own header cells.
            updateCells.clear();

            // 处理列
            if (colDims.size() == 1) {
                // With one column dimension in the area, names go to row 0; the first cell found
                // per column decides the name.
                Dimension dimension = getModelCacheHelper().getDimension(colDims.get(0));
                for (ECell cell : cells) {
                    Map<String, String> map = (Map<String, String>) cell.getUserObject("memNumbers");
                    if (map != null) {
                        String memberNum = map.get(colDims.get(0));
                        if (StringUtils.isNotEmpty(memberNum)) {
                            Member member = dimension.getStructOfMember(memberNum);
                            if (member != null && !colNameMap.containsKey(cell.getCol())) {
                                colNameMap.put(cell.getCol(), member.getName());
                            }
                        }
                    }
                }
                for (Map.Entry<Integer, String> entry : colNameMap.entrySet()) {
                    ECell eCell = new ECell();
                    eCell.setValue(entry.getValue());
                    eCell.setRow(0);
                    eCell.setCol(entry.getKey());
                    this.sheet.setECell(0, entry.getKey(), eCell);
                    updateCells.add(eCell);
                }
                getspreadContainer().updateCellValue2(updateCells);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the "isCover" prompt answered Yes replays the fill, using the sheet and start
        // coordinates cached by fillSpreadAp; any other answer leaves the sheet as it is.
        if ("isCover".equals(callBackId) && MessageBoxResult.Yes.name().equals(e.getResult().name())) {
            ISheet iSheet = (ISheet) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(getPageCache().get("iSheet"));

            String startRow = getPageCache().get("startRow");
            String startCol = getPageCache().get("startCol");
            fillSpreadAp(iSheet, Integer.parseInt(startRow), Integer.parseInt(startCol));

        }
    }

    //重置行列标题背景为灰色、数据区背景为白色，并锁定数据区
    private void resetSheetStyles() {
        // getSpreadSheet has to be called first: it fills the sheet field that the following lines
        // read directly.
        int maxRow = getSpreadSheet().getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();
        AreasStyle headerAreasStyle = new AreasStyle();
        headerAreasStyle.setStyle(new CellStyleInfo().ofBkc("#E6E8EE"));
        // Header areas are row 0 across all columns and column 0 down all rows; for a 10-row,
        // 6-column sheet they are (0,0,1,6) and (0,0,10,1).
        headerAreasStyle.setRange(Arrays.asList(new CellArea(0, 0, 1, maxCol), new CellArea(0, 0, maxRow, 1)));

        AreasStyle dataAreasStyle = new AreasStyle();
        dataAreasStyle.setStyle(new CellStyleInfo().ofBkc("#FFFFFF"));

        // The data area starts at (1,1) and uses the current sheet size, so styling and locking
        // cover rows and columns added since creation.
        CellArea dataCellArea = new CellArea(1, 1, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        dataAreasStyle.setRange(Collections.singletonList(dataCellArea));
        getspreadContainer().setCellStyle(Collections.singletonList(headerAreasStyle));
        getspreadContainer().setCellStyle(Collections.singletonList(dataAreasStyle));

        getspreadContainer().lockCells(Collections.singletonList(dataCellArea));
    }

    private void setFloatCellStyle(List<ECell> eCells) {
        // A null list is ignored.
        if (eCells != null)
            getspreadContainer().setFListCells(eCells, false, false);
    }

    @Override
    public void click(EventObject evt) {
        String clickKey = ((Control) evt.getSource()).getKey();
        // Only the OK key is handled; the form stays open for any other click.
        if (clickKey.equals("btnok")) {
            List<String> rowColDims = getTemplateModel().getRowcolDims();
            // The workbook is converted back using the template's row and column dimension order.
            MobReportDisplayConfig mobReportDisplayConfig = MobReportHelper.spreadBookToConfig(getSpreadBook(), rowColDims);
            // 校验成员组合是否完整
            if (mobReportDisplayConfig != null) {
                // checkComplete returns true when a combination is incomplete; the form then stays
                // open with a tip.
                if (checkComplete(mobReportDisplayConfig.getMembers())) {
                    getView().showTipNotification(ResManager.loadKDString("当前单元格对应的维度组合不完整，请重新选择。",
                            "MobReportSettingPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The config is passed back as JSON; when conversion yields null, "clear" is
                // stored instead, and afterCreateNewData treats that as no cached config.
                getView().getParentView().getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
            } else
                getView().getParentView().getPageCache().put("MobReportDisplayConfig", "clear");
            getView().close();
        }
    }

    private Boolean checkComplete(List<List<String[]>> members) {
        // Returns true once any non-null array holds an empty string. The first empty string sets
        // the flag and jumps to the next group, whose first string then breaks out: for
        // [["a",""],["b"]] the "" sets the flag, "b" triggers the break, and the result is true.
        // Null arrays are skipped, and an empty list gives false.
        boolean hasUncompletedMember = false;
        MembLabel:
        for (List<String[]> member : members) {
            for (String[] strings : member) {
                if (strings == null) {
                    continue;
                }
                List<String> list = Arrays.asList(strings);
                for (String str : list) {
                    if (StringUtils.isEmpty(str)) {
                        hasUncompletedMember = true; // 成员组合不完整
                        continue MembLabel;
                    }
                    if (hasUncompletedMember) {
                        break MembLabel;
                    }
                }
            }

        }
        return hasUncompletedMember;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        SpreadSelector selector = getSpreadSelector();
        // Rows and columns are added five at a time; maxRow and maxCol hold sizes read back from
        // the page cache for the movetonex checks.
        int insertCount = 5;
        int maxRow = 0,maxCol = 0;
        switch (evt.getItemKey()) {
            case "addrow":
                // 在当前选择区域下方添加5行，最多1000行
                int realMaxRows = getSpreadSheet().getMaxRowCount();
                // The sheet is capped at 1000 rows, header row included.
                if (realMaxRows >= 1000) {
                    getView().showTipNotification(ResManager.loadKDString("最多允许1000行。",
                            "MobReportSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // 超出最大行数时只添加到1000行
                if (realMaxRows + insertCount > 1000) {
                    // Near the cap the count shrinks to fit; with 998 rows it becomes 2, reaching
                    // exactly 1000.
                    insertCount = 1000 - realMaxRows;
                }
                for (int i = 0; i < insertCount; i++) {
                    // Inserting repeatedly at the same index pushes earlier inserts down, giving
                    // insertCount new rows directly below the selection.
                    getSpreadSheet().insertRow(selector.getEndRow() + 1);
                }
                // The client insert mirrors the cached insert so both keep the same row indices.
                getspreadContainer().insertRowsBelow(selector.getEndRow(), insertCount, true);
                cacheSpreadBook();

                // Restyling after the insert extends the header grey, data white and lock to the
                // new rows.
                resetSheetStyles();
                // The new row count is cached for the last-row check in movetonex.
                getPageCache().put("maxRow", String.valueOf(getSpreadSheet().getMaxRowCount()));
                break;
            case "delrow":
                // 删除当前选择区域的行，未选中行时提示
                if (selector.getStartRow() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中行。",
                            "MobReportSettingPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // A start row of 0 was refused above as no row selected. Rows are removed from the
                // bottom of the selection upward so the remaining indices stay valid; rows 3 to 5
                // go as 5, 4, 3, and the client receives [5, 4, 3].
                List<Integer> rows = new LinkedList<>();
                for (int i = selector.getEndRow(); i >= selector.getStartRow(); i--) {
                    getSpreadSheet().delRow(i);
                    rows.add(i);
                    // The selection moves to the row above each removed row, never below row 0.
                    getspreadContainer().setSelections(new CellArea(Math.max(i - 1, 0), 0, 1, 1), true);
                }
                getspreadContainer().deleteRowCol(rows, null);
                cacheSpreadBook();
                break;
            case "addcol":
                // 在当前选择区域右侧添加5列，已达50列时提示
                int realMaxCols = getSpreadSheet().getMaxColumnCount();
                // Only sheets already at 50 columns or more are refused; below that the full five
                // columns are added.
                if (realMaxCols >= 50) {
                    getView().showTipNotification(ResManager.loadKDString("最多允许50列。",
                            "MobReportSettingPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                for (int i = 0; i < insertCount; i++) {
                    // Same-index insertion as for rows, placing the new columns right of the
                    // selection.
                    getSpreadSheet().insertColumn(selector.getEndCol() + 1);
                }
                getspreadContainer().insertColsAfter(selector.getEndCol(), insertCount, true);

                resetSheetStyles();
                cacheSpreadBook();

                // The new column count is cached for the last-column check in movetonex.
                getPageCache().put("maxCol", String.valueOf(getSpreadSheet().getMaxColumnCount()));
                break;
            case "delcol":
                // 删除当前选择区域的列，未选中列时提示
                if (selector.getStartCol() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中列。",
                            "MobReportSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                List<Integer> cols = new LinkedList<>();
                // Columns are removed right to left for the same reason as rows, and the selection
                // moves one column left each time.
                for (int i = selector.getEndCol(); i >= selector.getStartCol(); i--) {
                    getSpreadSheet().delColumn(i);
                    cols.add(i);
                    getspreadContainer().setSelections(new CellArea(0, Math.max(i - 1, 0), 1, 1), true);
                }
                getspreadContainer().deleteRowCol(null, cols);
                cacheSpreadBook();

                break;
            case "movetoprev":
                // 将选中的行上移或列左移，已是第1行或第1列时提示
                if (selector.getStartRow() == 0 && selector.getStartCol() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一行或一列。",
                            "MobReportSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Start row 0 with a nonzero column means a column is selected, and start column 0
                // with a nonzero row means a row is selected; index 1 is the first data row or
                // column, so it cannot move forward.
                if (selector.getStartRow() == 1 && selector.getStartCol() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前已经是第1行。",
                            "MobReportSettingPlugin_6", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (selector.getStartCol() == 1 && selector.getStartRow() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前已经是第1列。",
                            "MobReportSettingPlugin_7", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // A data cell selection, with both starts nonzero, is refused with the same tip.
                if (selector.getStartRow() == 0 && selector.getStartCol() != 0) { // 列向前移动
                    move(selector, true, false);
                } else if (selector.getStartCol() == 0 && selector.getStartRow() != 0) { // 行向上移动
                    move(selector, true, true);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一行或一列。",
                            "MobReportSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                cacheSpreadBook();
                break;
            case "movetonex":
                // 将选中的行下移或列右移，已是最后1行或最后1列时提示
                if (selector.getStartRow() == 0 && selector.getStartCol() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一行或一列。",
                            "MobReportSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // 当前为最后一列
                if (selector.getStartCol() == getSpreadSheet().getMaxColumnCount() - 1) {
                    getView().showTipNotification(ResManager.loadKDString("当前已经是最后1列。",
                            "MobReportSettingPlugin_9", "epm-eb-formplugin", new Object[0]));
                    cacheSpreadBook();
                    return;
                }

                // 当前为最后一列
                String maxColStr = getPageCache().get("maxCol");
                // The last-column check runs against both the live sheet size and the size cached
                // by fillSpreadAp or addcol; with 8 columns, a selection at column 7 is refused.
                if (StringUtils.isNotEmpty(maxColStr)) {
                    maxCol = Integer.parseInt(maxColStr);
                    if (selector.getStartCol() == maxCol - 1) {
                        getView().showTipNotification(ResManager.loadKDString("当前已经是最后1列。",
                                "MobReportSettingPlugin_9", "epm-eb-formplugin", new Object[0]));
                        cacheSpreadBook();
                        return;
                    }
                }
                // 当前为最后一行
                if (selector.getStartRow() == getSpreadSheet().getMaxRowCount() - 1) {
                    getView().showTipNotification(ResManager.loadKDString("当前已经是最后1行。",
                            "MobReportSettingPlugin_8", "epm-eb-formplugin", new Object[0]));
                    cacheSpreadBook();
                    return;
                }
                // 当前为最后一行
                String maxRowStr = getPageCache().get("maxRow");
                // Same double check for rows, against the live size and the size cached by
                // fillSpreadAp or addrow.
                if (StringUtils.isNotEmpty(maxRowStr)) {
                    maxRow = Integer.parseInt(maxRowStr);
                    if (selector.getStartRow() == maxRow - 1) {
                        getView().showTipNotification(ResManager.loadKDString("当前已经是最后1行。",
                                "MobReportSettingPlugin_8", "epm-eb-formplugin", new Object[0]));
                        cacheSpreadBook();
                        return;
                    }
                }

                // Dispatch mirrors movetoprev, with false moving the row down or the column right.
                if (selector.getStartRow() == 0 && selector.getStartCol() != 0) { // 列向后移动
                    move(selector, false, false);
                } else if (selector.getStartCol() == 0 && selector.getStartRow() != 0) { // 行向下移动
                    move(selector, false, true);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择一行或一列。",
                            "MobReportSettingPlugin_10", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                cacheSpreadBook();
                break;
            default:
                break;
        }
    }

    /**
     * 行列移动
     *
     * @param selector
     * @param isFoward
     * @param ismoveRow
     */
    private void move(SpreadSelector selector, Boolean isFoward, Boolean ismoveRow) {
        // Only a single row or column moves; a wider selection returns without changing, caching
        // or restyling anything.
        if (ismoveRow) {
            // 目标维度明细多行
            if (selector.getEndRow() - selector.getStartRow() > 0) {
                return;
            }
            int index = selector.getStartRow();
            if (isFoward) {
                moveRowForward(index);
            } else {
                moveRowBack(index);
            }
        } else {
            // 目标维度明细多列
            if (selector.getEndCol() - selector.getStartCol() > 0) {
                return;
            }
            int index = selector.getStartCol();
            if (isFoward) {
                moveLineForward(index);
            } else {
                moveLineBack(index);
            }
        }
        // Caches the swapped workbook, then reapplies header and data styles and the lock to the
        // swapped cells.
        cacheSpreadBook();
        resetSheetStyles();

    }

    private Long getTemplateId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("template_id"));
    }

    @Override
    public Long getModelId() {
        // Keys the model cache used for every dimension and member lookup in this plugin.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    private Long getBusModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID"));
    }

    private Long getDatasetId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("DATASETID"));
    }

    private ITemplateModel getTemplateModel() {
        // Memoized; the template JSON is taken from the parent page cache first, then from this
        // form's custom parameter, then from the "data" field of the template record.
        if (templateModel != null) {
            return this.templateModel;
        }

        IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);


        if (StringUtils.isEmpty(template)) {
            template = (String) getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            // 查询模板
            String selectFields = "id,name,number,templatetype,dataunit,dataset,data";
            // Several fields are selected, but only "data" is read.
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle("eb_templateentity", selectFields, new QFilter("id", "=", getTemplateId()).toArray());
            if (dyna != null) {
                template = dyna.getString("data");
            }
        }
        // The base info from the custom parameter, when present, is set on the parsed model after
        // parsing.
        this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        String baseinfo = (String) getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if (StringUtils.isNotEmpty(baseinfo)) {
            this.templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(baseinfo));
        }
        return this.templateModel;
    }


    private IModelCacheHelper modelCacheHelper = null;

    public IModelCacheHelper getModelCacheHelper() {
        // Created once per plugin instance from the model id and reused for all later lookups.
        if (modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper;
    }


    public String getSpreadKey() {
        return SPREADAP;
    }

    private SpreadContainer spreadContainer = null;

    @Override
    public SpreadContainer getspreadContainer() {
        // Created lazily for the spread key and reused within the instance.
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(this.getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    private SpreadSelector spreadSelector = null;

    public SpreadSelector getSpreadSelector() {
        if (spreadSelector == null) {
            // When the page cache has no selection, a default SpreadSelector(1, 1, 0, 0) is built;
            // it is not written to the cache until setSpreadSelector runs.
            String serial = getPageCache().get(SPREAD_SELECTOR_CACHE_KEY);
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            } else {
                spreadSelector = new SpreadSelector(1, 1, 0, 0);
            }
        }
        return spreadSelector;
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
        // Writing through to the page cache makes the new selection visible to later calls whose
        // field is still empty.
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    public void cacheSpreadSelector() {
        // A null selector stores null under the key.
        if (spreadSelector == null) {
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, null);
        } else {
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }

    /**
     * 左键单击
     *
     * @param selector
     */
    public void cellClick(SpreadSelector selector) {
        // Reads the cell at the selection's top-left; only float cells open the member picker.
        ECell eCell = getSpreadSheet().getECell(selector.getStartRow(), selector.getStartCol());
        if (eCell.isFloatCell()) {
            openMemSelectF7(eCell);
        }
        // The bottom display is cleared on every click.
        showDimensionInfoOnBottom();
    }

    private void openMemSelectF7(ECell eCell) {
        // Cells without a "floatInfo" user object open nothing.
        if (eCell != null && eCell.getUserObject("floatInfo") != null) {
            MultiAreaSetting.FloatInfo floatInfo = (MultiAreaSetting.FloatInfo) eCell.getUserObject("floatInfo");
            List<Map<String, String>> listDimInfos = new ArrayList<>(16);
            for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                // Only float entries that have both a dimension and members are offered; each
                // becomes a map of dimension fields for the picker.
                if (entry.isFloat() && entry.getDimension() != null && entry.getMembers() != null) {
                    String dimNumber = entry.getDimension().getNumber();
                    Dimension d = getModelCacheHelper().getDimension(dimNumber);
                    Map<String, String> dimInfos = new HashMap<>();
                    dimInfos.put("id", String.valueOf(d.getId()));
                    dimInfos.put("name", d.getName());
                    dimInfos.put("number", d.getNumber());
                    dimInfos.put("entity", d.getMemberModel());

                    dimInfos.put("shortnumber", d.getShortNumber());
                    Map<String, String> rangeMembers = new HashMap<>(16);
                    // Maps member number to its scope as text; when a number repeats, the last
                    // scope wins.
                    entry.getMembers().forEach(m -> {
                        String s = rangeMembers.put(m.getNumber(), m.getScope() + "");
                    });
                    dimInfos.put("members", SerializationUtils.toJsonString(rangeMembers));
                    // 如果有选定值，则打开时预加载
                    Object f7mumberInfo = eCell.getUserObject("f7mumberInfo");
                    if (f7mumberInfo != null) {
                        Map<String, Map<String, String>> selectedMems = (Map<String, Map<String, String>>) f7mumberInfo;
                        Map<String, String> map = selectedMems.get(dimNumber);
                        if (map != null)
                            dimInfos.put("selectNumber", map.get("number"));
                    }
                    listDimInfos.add(dimInfos);
                }
            }

            // Opens the picker modally; its result comes back to closedCallBack under the same
            // action id, and viewIds is passed on unchanged.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_mobreport_membsetlist");//弹出维度列表
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("KEY_BUSMODEL_ID", getBusModelId());
            formShowParameter.setCustomParam("DATASETID", getDatasetId());
            formShowParameter.setCustomParam("listDimInfos", SerializationUtils.toJsonString(listDimInfos));
            formShowParameter.setCustomParam("viewIds", eCell.getUserObject("viewIds"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "eb_mobreport_membsetlist"));
            getView().showForm(formShowParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("eb_mobreport_membsetlist".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Only a string return is handled: JSON mapping each dimension number to a map holding
            // at least "number".
            if (returnData instanceof String) {
                Map<String, Map<String, String>> selectedMems = SerializationUtils.fromJsonString((String) returnData, Map.class);
                if (selectedMems == null) {
                    return;
                }
                Map<String, String> selectedMemNumbers = new HashMap<>(16);
                // Reduces each dimension's map to its member number, so {"D1":{"number":"M1"}}
                // gives {"D1":"M1"}.
                selectedMems.forEach((k, v) -> {
                    String s = selectedMemNumbers.put(k, v.get("number"));
                });
                // getECellNotAdd is used so a missing cell is not created; nothing changes then.
                ECell eCell = getSpreadSheet().getECellNotAdd(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
                if (eCell != null) {
                    String[] orderedDimNumbers = getTemplateModel().getRowcolDims().toArray(new String[0]);
                    Map<String, String> memNumbers = (Map<String, String>) eCell.getUserObject("memNumbers");
                    if (memNumbers == null)
                        memNumbers = new HashMap<>(16);
                    // Picked members override entries for the same dimension, and other dimensions
                    // keep their members.
                    memNumbers.putAll(selectedMemNumbers);
                    // The display text is built in the template's dimension order from the merged
                    // numbers.
                    eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getBusModelId()));
                    // The full return is stored so reopening the picker preselects these members.
                    eCell.setUserObject("f7mumberInfo", selectedMems);

                    // Cached before pushing so the workbook and the client agree.
                    cacheSpreadBook();
                    getspreadContainer().updateCellValue2(Collections.singletonList(eCell));
                }
            }

        }
    }

    /**
     * 清空底部的显示内容
     */
    private void showDimensionInfoOnBottom() {
        // Sends null and empty content to clear the bottom display.
        getspreadContainer().setDisplayContent(null, "", null);
    }

    /**
     * 行列标题单元格编辑后同步到缓存的表格
     *
     * @param e
     */
    public void cellValueUpdate(CellValueEvent e) {
        // Only header cells are copied into the cached sheet here; the adapter caches the workbook
        // after all values are processed.
        ECell eCell = e.getCell();
        if (isRowHeaderCell(eCell) || isColHeaderCell(eCell)) {
            getSpreadSheet().getECell(eCell.getRow(), eCell.getCol()).setValue(e.getNewValue());
        }
    }

    private boolean isRowHeaderCell(ECell eCell) {
        // True for row 0 except the corner cell.
        return eCell != null && eCell.getRow() == 0 && eCell.getCol() != 0;
    }

    private boolean isColHeaderCell(ECell eCell) {
        // True for column 0 except the corner cell.
        return eCell != null && eCell.getCol() == 0 && eCell.getRow() != 0;
    }

    private IEBook book = null;

    private IEBook getSpreadBook() {
        if (book == null) {
            // The workbook is byte-serialized in the page cache; when it is missing, a business
            // exception asks the user to reopen the page.
            String str = getPageCache().get("SPREAD_BOOK_CACHE_KEY");
            if (!StringUtils.isNotEmpty(str)) {
                throw new KDBizException(ResManager.loadKDString("缓存数据获取异常。请退出页面重新操作。", "MobReportSettingPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            book = (IEBook) ObjectSerialUtil.deSerializedBytes(str);
        }
        return book;
    }

    private void cacheSpreadBook() {
        long beginTime = System.currentTimeMillis();
        // A null book stores null; the time taken is logged in milliseconds.
        getPageCache().put("SPREAD_BOOK_CACHE_KEY", book == null ? null : ObjectSerialUtil.toByteSerialized(book));
        long endTime = System.currentTimeMillis();
        logger.info("\n cacheSpreadBook spend time = " + (endTime - beginTime));
    }

    private ISheet sheet = null;

    private ISheet getSpreadSheet() {
        // Loads the workbook into the book field if needed and memoizes its first sheet, the only
        // sheet this form uses.
        if (sheet == null) {
            book = getSpreadBook();
            if (book == null) {
                throw new KDBizException(ResManager.loadKDString("缓存数据获取异常。请退出页面重新操作。", "MobReportSettingPlugin_12", "epm-eb-formplugin", new Object[0]));
            }
            sheet = book.getSheet(0);
        }
        return sheet;
    }

    /**
     * Receives the client's value-change posts for the spread and forwards each changed cell to
     * the plugin.
     */
    private static class MySpreadActionAdapter extends SpreadJsAction {

        public MySpreadActionAdapter(kd.bos.form.plugin.AbstractFormPlugin plugin, String spreadkey) {
            super(plugin, spreadkey);
        }

        @Override
        public void updateCellValue(SpreadEvent event) {
            // The source's post data is only checked for values; the values processed are then
            // taken from the event's post data.
            SpreadPostDataInfo data = ((Spread) event.getSource()).getPostDataInfo();
            if (data != null && data.getValues() != null) {
                data = event.getPostData();
                List<LinkedHashMap<String, Object>> values = data.getValues();
                if (values != null) {
                    // Each entry carries "r", "c" and "v"; a CellValueEvent is built with a fresh
                    // cell at (r, c) and v as the new value.
                    for (LinkedHashMap<String, Object> value : values) {
                        getPlugin().cellValueUpdate(new CellValueEvent(null, value.get("v"), new ECell((Integer) value.get("r"), (Integer) value.get("c"))));
                    }
                    // After all values, styles are reapplied and the workbook is cached once.
                    getPlugin().resetSheetStyles();
                    getPlugin().cacheSpreadBook();
                }
            }
        }

        private MobReportSettingPlugin getPlugin() {
            // Casts the base class's plugin field back to this plugin to reach its private
            // helpers.
            return (MobReportSettingPlugin) plugin;
        }
    }


    /**
     * 上移，将当前选中的行和行-1互换
     *
     * @param start
     */
    private void moveRowForward(int start) {

        // Works on the table in sheet order; itemClick refuses row 1, so start is at least 2 and
        // the header row never moves.
        List<List<ECell>> rows = getSpreadSheet().getTable();

        // Null slots become fresh empty cells so pushing them clears stale content at the
        // destination, while the table itself keeps its nulls. With start 3, row 3's cells are
        // relabelled row 2 and row 2's cells row 3.
        List<ECell> selectedRow = fillEmptyCell(rows.get(start));
        for (int j = 0; j < selectedRow.size(); j++) {
            ECell eCell = selectedRow.get(j);
            eCell.setRow(start - 1);
            eCell.setCol(j);
        }
        List<ECell> lastRow = fillEmptyCell(rows.get(start - 1));
        for (int j = 0; j < lastRow.size(); j++) {
            ECell eCell = lastRow.get(j);
            eCell.setRow(start);
            eCell.setCol(j);
        }

        // The selection follows the moved row, spanning 50 columns to match the column cap.
        getspreadContainer().setSelections(new CellArea(start - 1, 0, 1, 50), true);
        getspreadContainer().updateCellValue2(selectedRow);
        getspreadContainer().updateCellValue2(lastRow);

        // Swapping the lists makes the table order match the relabelled row numbers.
        Collections.swap(rows, start, start - 1);

    }


    /**
     * 集合中的空元素填充为空单元格
     *
     * @param list
     * @return
     */
    private List<ECell> fillEmptyCell(List<ECell> list) {
        // Returns a new list of the same length; placeholder cells keep default coordinates, so
        // callers set them.
        List<ECell> collect = new ArrayList<>(16);
        for (ECell eCell : list) {
            if (eCell == null) {
                ECell cell = new ECell();
                collect.add(cell);
            } else {
                collect.add(eCell);
            }
        }
        return collect;
    }

    /**
     * 集合中的空元素填充为空单元格
     *
     * @param list
     * @return
     */
    private List<ECell> fillEmptyCell(List<ECell> list, int row) {
        // Also stamps coordinates on every cell, existing ones changed in place; [A, null] for row
        // 2 gives A at (2,0) and a new cell at (2,1).
        List<ECell> collect = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i++) {
            ECell eCell = list.get(i);
            if (eCell == null) {
                ECell cell = new ECell();
                cell.setRow(row);
                cell.setCol(i);
                collect.add(cell);
            } else {
                eCell.setRow(row);
                eCell.setCol(i);
                collect.add(eCell);
            }
        }
        return collect;
    }

    /**
     * 下移，将当前选中的行记录与行+1互换
     *
     * @param start 起始行(被移动的行索引)
     */
    private void moveRowBack(int start) {
        // Mirror of moveRowForward; itemClick refuses the last row, so row start + 1 exists.
        List<List<ECell>> rows = getSpreadSheet().getTable();

        List<ECell> selectedRow = fillEmptyCell(rows.get(start));
        for (int i = 0; i < selectedRow.size(); i++) {
            ECell eCell = selectedRow.get(i);
            if (eCell != null) {
                eCell.setRow(start + 1);
                eCell.setCol(i);
            }

        }
        List<ECell> lastRow = fillEmptyCell(rows.get(start + 1));
        for (int i = 0; i < lastRow.size(); i++) {
            ECell eCell = lastRow.get(i);
            if (eCell != null) {
                eCell.setRow(start);
                eCell.setCol(i);
            }
        }

        // The selection follows the moved row down one.
        getspreadContainer().setSelections(new CellArea(start + 1, 0, 1, 50), true);
        getspreadContainer().updateCellValue2(selectedRow);
        getspreadContainer().updateCellValue2(lastRow);
        // The list swap keeps the table order matching the relabelled rows.
        Collections.swap(rows, start, start + 1);
    }

    /**
     * 左移，将当前选中的列与列-1互换
     *
     * @param start 起始列(被移动的列索引)
     */
    private void moveLineForward(int start) {
        // For every row, coordinates are stamped, the cells at start and start - 1 trade column
        // labels and places in the table row, and all rows are pushed afterwards; with start 2,
        // the cell at column 2 becomes column 1 and vice versa.
        List<List<ECell>> rows = getSpreadSheet().getTable();

        List<List<ECell>> list = new ArrayList<>(16);
        for (int i = 0; i < rows.size(); i++) {
            List<ECell> row = fillEmptyCell(rows.get(i), i);
            ECell selectedCell = row.get(start);
            selectedCell.setRow(i);
            selectedCell.setCol(start - 1);

            ECell lastCell = row.get(start - 1);
            lastCell.setRow(i);
            lastCell.setCol(start);
            Collections.swap(rows.get(i), start, start - 1);
            list.add(row);
        }
        for (List<ECell> row : list) {
            getspreadContainer().updateCellValue2(row);
        }

        // The selection follows to column start - 1 over 1000 rows, the row cap used by addrow.
        getspreadContainer().setSelections(new CellArea(0, start - 1, 1000, 1), true);
    }

    /**
     * 右移，将当前选中的列与列+1互换
     *
     * @param start 起始列(被移动的列索引)
     */
    private void moveLineBack(int start) {
        // Mirror of moveLineForward toward the right; itemClick refuses the last column, so column
        // start + 1 exists.
        List<List<ECell>> rows = getSpreadSheet().getTable();

        List<List<ECell>> list = new ArrayList<>(16);
        for (int i = 0; i < rows.size(); i++) {
            List<ECell> row = fillEmptyCell(rows.get(i), i);
            ECell selectedCell = row.get(start);
            selectedCell.setRow(i);
            selectedCell.setCol(start + 1);

            ECell lastCell = row.get(start + 1);
            lastCell.setRow(i);
            lastCell.setCol(start);
            Collections.swap(rows.get(i), start, start + 1);
            getspreadContainer().updateCellValue2(row);
            list.add(row);
        }
        for (List<ECell> row : list) {
            getspreadContainer().updateCellValue2(row);
        }

        // The selection follows to column start + 1 over 1000 rows.
        getspreadContainer().setSelections(new CellArea(0, start + 1, 1000, 1), true);
    }
}
