package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
        EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {
    /**
     * 模板对象
     */

    private ITemplateModel templateModel = null;
    // 浮动列样式
    private Map<String, Map<String, Object>> floatStyle = new HashMap<>(10);

    /**
     * 刷新因增加成员维度、属性 而改变的站位区域
     */
    public void updateAreaAfterBatMembsSet(IMultiAreaSetting newAreaSet, String oldAreaRange) {
        if (newAreaSet == null) {
            return;
        }
        // 获取模板对象
        templateModel = getTemplateModel();
        // 暂存变量值
        String newAreaRange = newAreaSet.getAreaRange();
        // Index 2 and index 3 of the result are taken as the right-most column and the bottom row
        // of the range.
        int[] newRangeIndex = SpreadAreaUtil.getGreenIndex(newAreaRange);
        int rowDimSize = newAreaSet.getRowdims().size();
        int colDimSize = newAreaSet.getColdims().size();
        Map<String, List<PropertyObj>> propertyMap = newAreaSet.getDimPropertys();
        if (propertyMap != null) {
            // Properties shown for row or column dimensions take up extra header columns or rows,
            // so they count toward the dimension size.
            rowDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getRowdims());
            colDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getColdims());
        }
        // 选中区域的最右列列号、最下行行号
        int x_end = newRangeIndex[2];
        int y_end = newRangeIndex[3];
        // 去掉维度占用后的区域右下角坐标
        int noDimX = x_end - rowDimSize;
        int noDimY = y_end - colDimSize;

        int colCount = getColumnCount();
        int rowCount = getRowCount();

        // 1.清除旧的区域
        clearAreaSetting(oldAreaRange);
        // 2.如果行号、列号超出当前行列，调用spread扩展行列
        if (x_end > colCount || y_end > rowCount) {
            // The sheet is grown only by the amount that the new corner goes past the current row
            // and column counts.
            expendSheet(y_end - rowCount, x_end - colCount);
        }
        // 3.计算不含维度的区域
        String noDimAreaStr = newAreaRange.split(":")[0] + ":" + ExcelUtils.xy2Pos(noDimX, noDimY);
        // The stored range keeps the original start cell but is cut down to the corner computed
        // without the dimension headers, and it is this reduced range that is parsed and cached.
        newAreaSet.setAreaRange(noDimAreaStr);
        // 4.设置区域
        templateModel.addAreaRange(newAreaSet);
        // 5.解析区域
        doAreaSetting(noDimAreaStr, templateModel);
        // 6.填充数据&设置样式
        updateFixMemberCells(newAreaSet);
        // 7. 缓存模板
        cacheTemplateModel();
    }

    /**
     * 更新单元格
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting) {
        //更新数据
        updateFixMemberCells(multiAreaSetting, false);
    }

    /**
     * 把区域内的表格刷到页面显示
     *
     * @param multiAreaSetting 区域表格
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting, boolean needClearHyper) {
        if (multiAreaSetting == null || multiAreaSetting.getAreaSheet() == null) {
            return;
        }
        ISheet areaSheet = multiAreaSetting.getAreaSheet();
        List<ECell> f7Cells = new ArrayList<>(16);
        List<CellArea> spanInfo = new ArrayList<>(16);
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        // 将单元格显示设置
        int spreadShowType = this.getSpreadShowType();
        //锚点坐标信息
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
        List<String> longDisplayDimNums = new ArrayList<>(16);//获取详细显示设置的维度
        // 每个固定位置区域的右下角边界坐标
        CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(multiAreaSetting.getAreaRange(), this.getTemplateModel());
        // 行维、列维
        List<String> rowDims = multiAreaSetting.getRowdims();
        List<String> colDims = multiAreaSetting.getColdims();

        // 每个固定位置区域的右下角边界坐标
        String[] areaRange = multiAreaSetting.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

        // 值区域的起止坐标
        int valueRowStart = dataPoint.y + colDims.size();
        int valueColStart = dataPoint.x + rowDims.size();
        int valueRowEnd = endPoint.y;
        int valueColEnd = endPoint.x;

        //浮动单元格所在的行
        Set<Integer> restHyperLinkCellRow = new HashSet<>(16);
        //区域落在浮动列范围内时，提前调用浮动列样式
        if (dataPoint.x - multiAreaSetting.getRowHeaders().size() >= 0) {
            Point point = new Point(dataPoint.x - 1, endPoint.y);
            // The cached float range is read here and removed in getFloatStyle once the styles
            // have been applied.
            String areaRangeForFloat = this.getPageCache().get("areaRangeForFloat");
            if (StringUtils.isNotEmpty(areaRangeForFloat)) {
                //起始单元格
                String area = ExcelUtils.xy2Pos((dataPoint.x - multiAreaSetting.getRowHeaders().size()),
                        dataPoint.y) + ":" + ExcelUtils.xy2Pos(point.x, point.y);
                if (SpreadAreaUtil.isInArea(area, areaRangeForFloat)) {
                    FixTemplateProcessHelper.getFloatCellStyleInfo(this.getspreadContainer(), Collections.singletonList(new CellArea(area)));
                }
            }
        }
        //填充数据
        areaSheet.iteratorECells(cell -> {
            if (cell != null) {
                ECell copyCell = new ECell();
                // 处理非浮动单元格
                if (!cell.isFloatCell()) {
                    // 属性单元格直接取值
                    if (!TemplateHelper.checkPropertyCell(cell)) {
                        if (cell.hasUserObject()) {
                            copyCell.setUserObject(cell.getUserObject());
                        }
                        String cellName = (String) cell.getUserObject("name");
                        // 设置成员名称（复用，影响copyCell）
                        this.setCellValueByDisplayType(spreadShowType, copyCell, cellName != null ? cellName : "", longDisplayDimNums);
                    } else {
                        copyCell.setValue(cell.getValue());
                    }
                } else {
                    restHyperLinkCellRow.add(cell.getRow());
                }
                // 设置坐标
                copyCell.setCol(cell.getCol() + dataPoint.x);
                copyCell.setRow(cell.getRow() + dataPoint.y);

                // 非超链接单元格加入待更新列表
                if (cell.getUserObject("templateId") == null) {
                    f7Cells.add(copyCell);
                }
                // Each cell gets its own style entry, covering the whole merged span when the cell
                // has one and otherwise a single 1x1 cell; if neither condition below matches, the
                // entry is still sent with no style set.
                AreasStyle areasStyle = new AreasStyle();
                if (cell.getSpanInfo() != null) {
                    CellArea cellSpan = new CellArea(copyCell.getRow(), copyCell.getCol(), cell.getSpanInfo().getRowcount(),
                            cell.getSpanInfo().getColcount());
                    spanInfo.add(cellSpan);
                    areasStyle.setRange(Collections.singletonList(cellSpan));
                } else {
                    areasStyle.setRange(Collections.singletonList(new CellArea(copyCell.getRow(), copyCell.getCol(), 1, 1)));
                }
                // 超链接单元格、维度单元格设置样式
                if (cell.getUserObject("templateId") != null) {
                    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                } else if (dataPoint.y + cell.getRow() < dataCellArea.getR() && dataPoint.x + cell.getCol() < dataCellArea.getC()) {
                    areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell.isFloatCell()));
                }
                areasStyles.add(areasStyle);
            }
        });
        ISpreadContainer spreadContainer = this.getspreadContainer();
        List<CellArea> restCell = new ArrayList<>(16);
        // 回填隐藏的跳转模板单元格
        if (!needClearHyper && multiAreaSetting.getCellHyperLinkMap() != null && multiAreaSetting.getCellHyperLinkMap().size() > 0) {
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : multiAreaSetting.getCellHyperLinkMap().entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    Set<CellHyperLinkPOJO> deleteCell = new HashSet<>(16);
                    for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                        // If no float cells were seen, every stored hyperlink is written back.
                        // Otherwise, a hyperlink on a float row is removed from the setting and
                        // its cell is queued for unlocking instead of being restored.
                        if (CollectionUtils.isNotEmpty(restHyperLinkCellRow)) {
                            if (!restHyperLinkCellRow.contains(cellHyperLinkPOJO.getR())) {
                                setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                            } else {
                                restCell.add(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1));
                                deleteCell.add(cellHyperLinkPOJO);
                            }
                        } else {
                            setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                        }
                    }
                    // The entries are removed after the loop so the set is not changed while it is
                    // being iterated.
                    entry.getValue().removeAll(deleteCell);
                }
            }
        }

        // 更新填充数据到格子中
        if (!f7Cells.isEmpty()) {
            spreadContainer.updateCellValue2(f7Cells);
        }
        // 刷新格子的样式
        if (!areasStyles.isEmpty()) {
            spreadContainer.setCellStyle(areasStyles);
        }
        // 对spread合并的单元格进行合并
        if (!spanInfo.isEmpty()) {
            spreadContainer.setSpan(spanInfo);
        }
        // 解锁浮动行上被移除超链接的单元格
        if (CollectionUtils.isNotEmpty(restCell)) {
            spreadContainer.unlockCells(restCell);
        }
    }

    public void getFloatStyle(Object params) {
        // The float style map is rebuilt on every call; entries whose row or column is not an
        // Integer will throw on the cast.
        floatStyle.clear();
        if (params instanceof HashMap) {
            Object data = ((HashMap<?, ?>) params).get("data");
            if (data instanceof List) {
                List<?> dataList = (List<?>) data;
                for (Object obj : dataList) {
                    if (obj instanceof HashMap) {
                        Object style = ((HashMap<?, ?>) obj).get("style");
                        Object r = ((HashMap<?, ?>) obj).get("r");
                        Object c = ((HashMap<?, ?>) obj).get("c");
                        String cell = ExcelUtils.xy2Pos((Integer) c, (Integer) r);
                        if (style instanceof HashMap) {
                            Map<String, Object> cellStyleMap = new HashMap<>(3);
                            Object backColor = ((HashMap<?, ?>) style).get("backColor");
                            cellStyleMap.put("backColor", backColor);
                            floatStyle.put(cell, cellStyleMap);
                            // 若有边框设置 则取第一个边框信息
                            Object borderLeft = ((HashMap<?, ?>) style).get("borderLeft");
                            Object borderTop = ((HashMap<?, ?>) style).get("borderTop");
                            Object borderRight = ((HashMap<?, ?>) style).get("borderRight");
                            Object borderBottom = ((HashMap<?, ?>) style).get("borderBottom");
                            if (borderLeft instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderLeft).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderLeft).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderTop instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderTop).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderTop).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderRight instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderRight).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderRight).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderBottom instanceof HashMap) {
                                Object color = ((HashMap<?, ?>) borderBottom).get("color");
                                Object borderStyle = ((HashMap<?, ?>) borderBottom).get("style");
                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            }
                        }
                    }
                }
            }
        }
        // The cached float range is passed to the style update and then removed, so each float
        // style request is used once.
        FixTemplateProcessHelper.updateFloatCellStyle(floatStyle, this.getTemplateModel(), this.getspreadContainer(), this.getPageCache().get("areaRangeForFloat"));
        this.getPageCache().remove("areaRangeForFloat");
    }

    /**
     * 设置单元格超链接
     *
     * @param areaSheet       多维模板
     * @param f7Cells         附带超链接的单元格
     * @param areasStyles     设置单元格颜色样式
     * @param entry           KEY为模板名称&ID，VALUE为表中该模板标识的存放位置
     * @param cellHyperLinkPOJO KEY的具体存放位置
     * @param dataPoint       对应Spread单元格坐标[行、列]
     */
    private void setCellHyperlink(ISheet areaSheet, List<ECell> f7Cells, List<AreasStyle> areasStyles, Map.Entry<String, Set<CellHyperLinkPOJO>> entry, CellHyperLinkPOJO cellHyperLinkPOJO, Point dataPoint) {
        // Stored hyperlink coordinates are relative to the area anchor, so the anchor offset is
        // added both for the lookup and for the style range.
        ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
        if (eCellNotAdd == null) {
            // 区域表格中没有该单元格时新建
            eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
        }
        String key = entry.getKey();
        // The key is expected to look like name]id. Only a key that splits into exactly two parts
        // is written back: the id becomes templateId, and the displayed text is the name with its
        // closing bracket restored. Any other key is skipped and adds no cell.
        String[] split = key.split("]");
        if (split.length == 2) {
            eCellNotAdd.setUserObject("templateId", split[1]);
            eCellNotAdd.setUserObject("templateName", split[0]);
            eCellNotAdd.setValue(split[0] + "]");
            f7Cells.add(eCellNotAdd);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1)));
            areasStyles.add(areasStyle);
        }
    }


    /**
     * 单元格F7返回值处理
     */
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Object result = closedCallBackEvent.getReturnData();
        // A single DynamicObject is wrapped into a one-row collection, and a Map is unwrapped
        // through its "result" key, so both can share the collection path below.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(((DynamicObject) result).get("id"));
            row.setNumber(((DynamicObject) result).getString("number"));
            row.setName(((DynamicObject) result).getString("name"));
            rows.add(row);
            result = rows;
        } else if (result instanceof Map) {
            result = ((Map<?, ?>) result).get("result");
        }
        if (result instanceof ListSelectedRowCollection) {
            //选中的区域
            SpreadSelector selector = this.getSpreadSelector();
            // 重新计算选中的行列数
            int selectedRows = selector.getEndRow() - selector.getStartRow() + 1;
            int selectedCols = selector.getEndCol() - selector.getStartCol() + 1;
            // 获取页面缓存点击的:从选择器点击获得的Selector
            String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7ClickStr)) {
                selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
            }
            // 成员信息
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;

            List<IDimensionMember> members = new ArrayList<>(16);
            int startRow = selector.getStartRow();
            int startCol = selector.getStartCol();

            // An empty selection clears both the model's member and the displayed name at the
            // start cell.
            if (coll.size() == 0) {
                // 清空单元格成员
                updateTemplateModelDimMembers(startRow, startCol, null);
                // 清空spread中填填写的成员名称
                setSpreadF7CellValue(startRow, startCol, null);
            } else {
                for (int i = 0; i < coll.size(); i++) {
                    ListSelectedRow row = coll.get(i);
                    // The primary key must be numeric text, otherwise parsing throws.
                    DefaultDimMember dfMember = new DefaultDimMember(Long.parseLong(row.getPrimaryKeyValue().toString()),
                            row.getName(), row.getNumber(), 0);
                    if (row.getDataMap() != null && row.getDataMap().get("use") != null) {
                        dfMember.setUse(row.getDataMap().get("use").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("simplename") != null) {
                        dfMember.setSimpleName(row.getDataMap().get("simplename").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("shownumber") != null) {
                        dfMember.setShowNumber(row.getDataMap().get("shownumber").toString());
                    }
                    members.add(dfMember);
                }
                // 同行或同列多选时只选了一个成员，对所有格子都设置该成员
                if (members.size() == 1 && (selectedRows > 1 || selectedCols > 1)
                        && (selectedRows <= 1 || selectedCols <= 1)) {
                    int count = selectedRows > 1 ? selectedRows : selectedCols;
                    DefaultDimMember m = (DefaultDimMember) members.get(0);
                    for (int i = 1; i < count; i++) {//从第2个重新构造，第一个不变
                        // Copies are built with the same id, name, number and scope, plus use and
                        // simple name; show number is not carried over.
                        DefaultDimMember cloned = new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope());
                        cloned.setUse(m.getUse());
                        cloned.setSimpleName(m.getSimpleName());
                        members.add(cloned);
                    }
                }
                // 更新成员信息，并返回更新的单元格信息
                Map<String, List<ECell>> cellsMap = updateTemplateModelDimMembers(startRow, startCol, members);
                List<Object> names = new ArrayList<>(members.size());
                members.forEach(e -> {
                    names.add(e != null ? e.getName() : null);
                });
                setSpreadF7CellValue(startRow, startCol, names);
                // 设置属性值
                if (cellsMap.containsKey("property")) {
                    setSpreadPropertyValue(startRow, startCol, cellsMap.get("property"));
                }
            }
        }
    }

    /**
     * 设置属性单元格的值
     *
     * @param r             行
     * @param c             列
     * @param propertyCells 属性单元格集合
     */
    private void setSpreadPropertyValue(int r, int c, List<ECell> propertyCells) {
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        setSpreadPropertyValue(area, propertyCells);
    }

    /**
     * 设置属性单元格的值
     *
     * @param area          区域
     * @param propertyCells 属性单元格集合
     */
    private void setSpreadPropertyValue(IMultiAreaSetting area, List<ECell> propertyCells) {
        if (propertyCells == null || propertyCells.isEmpty()) {
            return;
        }
        //设置在页面上显示
        List<ECell> eCells = new ArrayList<>(16);
        if (area == null) {
            return;
        }
        String[] areaRange = area.getAreaRange().split(":");
        // 每个固定位置区域的右下角边界坐标
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),
                area.getStartPosition());
        int row = 0;
        int col = 0;
        for (ECell cell : propertyCells) {
            row = dataPoint.y + cell.getRow();
            col = dataPoint.x + cell.getCol();
            // Property cells that fall past the area's bottom-right corner stop the loop, so every
            // cell after the first one out of range is dropped as well.
            if (row > endPoint.y || col > endPoint.x) {
                break;
            }
            ECell eCell = new ECell();
            eCell.setRow(row);
            eCell.setCol(col);
            eCell.setValue(cell.getValue());
            if (cell.hasUserObject()) {
                eCell.setUserObject(cell.getUserObject());
            }
            eCells.add(eCell);
        }
        this.getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }

    /**
     * 设置spreadf7返回的数据
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Map<String, List<ECell>> cellsMap;
        // A member is set only when the id is nonzero and either a name or a number is present;
        // otherwise the cell's member is cleared.
        if (arg.getId() != 0L && (!StringUtils.isEmpty(arg.getName()) || !StringUtils.isEmpty(arg.getNumber()))) {
            DefaultDimMember dimMem = new DefaultDimMember(arg.getId(), arg.getName(), arg.getNumber(), 10);
            // The use value is looked up from the metric member tree and copied only when it is
            // not blank.
            DynamicObject currentMetric = QueryServiceHelper.queryOne("epm_metricmembertree",
                    "use",
                    new QFilter("id", "=", arg.getId()).toArray()
            );
            if (currentMetric != null && org.apache.commons.lang.StringUtils.isNotBlank(currentMetric.getString("use"))) {
                dimMem.setUse(currentMetric.getString("use"));
            }
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), Lists.newArrayList(new IDimensionMember[]{dimMem}));
        } else {
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), null);
        }
        // 设置属性值
        if (cellsMap != null && cellsMap.containsKey("property")) {
            setSpreadPropertyValue(arg.getR(), arg.getC(), cellsMap.get("property"));
        }
        // 更新模板
        this.cacheTemplateModel();
        // 设置spread中的数值
        setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(new Object[]{arg.getName()}));
    }
}
