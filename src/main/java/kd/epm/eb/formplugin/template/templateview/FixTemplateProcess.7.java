package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    /**
     * 在单元格设置指定的值
     *
     * @param values
     */
    private void setSpreadF7CellValue(int r, int c, List<Object> values) {
        // With no values, the single target cell is cleared and nothing else in the area is
        // touched.
        if (values == null || values.isEmpty()) {
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        List<ECell> eCells = new ArrayList<>(16);
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        // 如果是指标在列维度的区域，则往右填充属性
        // 如果是指标在行维度的区域，则往下填充属性
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        // Offset of the target row from the first row of the area. For example, an area starting
        // at row 3 with a target at row 5 gives 2.
        int areaRowIndex = r - dataPoint.y;
        int colSize = area.getColdims().size();
        if (propertyMap.size() > 0) {
            colSize = colSize + FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
        }
        // Rows above colSize belong to the column-header band, where values go to the right. Rows
        // below it belong to the row-header band, where values go downward. For example, with
        // colSize 2, offsets 0 and 1 fill right and offset 2 fills down.
        boolean isOnAreaRowPartition = areaRowIndex < colSize;
        for (Object value : values) {
            // Values that would fall past the area's end point are dropped rather than spilling
            // outside the area.
            if (r > endPoint.y || c > endPoint.x) {
                break;
            }
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(value);
            eCells.add(eCell);
            if (isOnAreaRowPartition) {
                c++;
            } else {
                r++;
            }
        }
        // All cells are sent in one update after the loop, so a partial fill is never pushed.
        getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Lookup only runs on cells that map to a dimension. Other cells get no lookup list.
        IDimension dimension = getDimensionOnRowCol(args.getR(), args.getC());
        if (dimension == null) {
            return;
        }
        // 指定了公式单元格不走查找带回逻辑
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(args.getR(), args.getC(), getTemplateModel().getAreaRanges())) {
            return;
        }
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        String entity = dimension.getMemberModel();
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(args.getR(), args.getC(), getTemplateModel().getAreaRanges());
        // The view is resolved per dataset, dimension and area start, so the same dimension can
        // use different views in different areas.
        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("dimension", "=", dimension.getId()));
        qFilters.add(new QFilter("disable", "=", false));
        // Name and number are OR-ed together. The left and right parts come from the request and
        // act as the wildcard pattern around the trimmed input.
        qFilters.add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight()).or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        // 增加维度视图 因为是维度视图 所以需要特殊处理，视图只过滤维度视图上的父级内容，但是需要所有的层级数据,所以改用视图成员查询
        if (!View.NoViewDimNums.contains(dimension.getNumber())) {
            entity = "eb_viewmember";
            List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(getModelId(), viewId);
            qFilters.add(new QFilter("view", "=", viewId));
            qFilters.add(new QFilter("memberid", "in", viewMemberIds));
            qFilters.add(new QFilter("dimension.number", "=", dimension.getNumber()));
        }

        // Account members are further limited to the template's dataset.
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            qFilters.add(new QFilter("dataset","=",dataSetId));
        }

        DynamicObjectCollection queryCollection =null;
        ORM orm = ORM.create();
        DataSet ds;
        // Defaults to 20 rows when the request gives no end count.
        int top = 20;
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(Integer.valueOf(args.getCountEnd()))){
            top = args.getCountEnd();
        }
        ds = orm.queryDataSet(this.getClass().getName(), entity, "id,number,name", qFilters.toArray(new QFilter[0]), "number", top);
        // The start count is 1-based, which is why 1 is subtracted to get the offset. For example,
        // a start of 1 reads from the first row.
        queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);

        List<Object> arrs = new ArrayList<>(16);
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while (iterator.hasNext()) {
            List<Object> arr = new ArrayList<>(16);
            final DynamicObject dynamicObject = iterator.next();
            // Each lookup row is ordered id, number, name. The spread lookup and the variable rows
            // added below rely on this order.
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        // Template variables matching the input are appended to the same result list before it is
        // sent.
        TemplateVarUtil.addVar2FixLookUp("isNeedVar",getModelId(),dimension,args.getValue().trim(),arrs);
        ECell eCell = new ECell();
        eCell.setRowAndCol(args.getR(), args.getC());
        getspreadContainer().setLookupData(eCell, arrs);
    }

    /**
     * 重建spread，需要从数据库模板分录中读取序列化的spread信息
     */
    @Override
    protected void rebuildSpreadView() {
        // Nothing is rebuilt when the template entry has no stored spread.
        String spreadSerial = getSpreadSerialFromDb();
        if (spreadSerial != null) {
            String spreadJson = FixTemplateProcessHelper.parseSpreadSerial(spreadSerial);
            if (spreadJson != null) {
                JSONObject jsonObject = JSON.parseObject(spreadJson);
                // Row and column counts are cached for each sheet. With several sheets, the last
                // sheet visited overwrites the earlier values.
                jsonObject.getJSONObject("sheets").entrySet().forEach(entry -> {
                    if (entry.getValue() instanceof JSONObject) {
                        getPageCache().put("columnCount", ((JSONObject) entry.getValue()).getString("columnCount"));
                        getPageCache().put("rowCount", ((JSONObject) entry.getValue()).getString("rowCount"));
                    }
                });
            }
            // The raw serialized form is passed to the rebuild, not the parsed JSON. The JSON is
            // used only to read the counts.
            getspreadContainer().rebuildSpread(spreadSerial);
        }
    }

    /**
     * 从数据库读取模板分录中序列化后的spread信息
     *
     * @return
     */
    private String getSpreadSerialFromDb() {
        QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            // Only the first matching entry is read. Null means the template has no entry.
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

    /**
     * 设置F7单元格类型，只对维度、成员有效
     * 如果是列维度，只有上面区域有F7
     * 如果是行维度，只有侧面区域有F7
     *
     * @param selectedArea  区域编码
     * @param templateModel spread模型
     */
    private void setF7TypeOnCells(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea)) {
            return;
        }
        if (templateModel == null) {
            return;
        }
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        List<IHeaderInfo> rowHeaders = areaSetting.getRowHeaders();
        List<IHeaderInfo> colHeaders = areaSetting.getColHeaders();
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<AreasStyle> areasStyles = new ArrayList<>(16);
        //维度指标F7区域
        List<CellArea> cellAreas = new ArrayList<>(16);
        //指定了公式单元格
        List<CellArea> floatCellAreas = new ArrayList<>(16);
        String[] areaRange = areaSetting.getAreaRange().split(":");
        //列维度所占的行数（列的行维度）
        int rowCount = areaSetting.getColdims().size();
        //行维度所占的列数(行的列维度)
        int colCount = areaSetting.getRowdims().size();
        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());//加上维度属性所占的行数
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());//加上维度属性所占的列数
        }
        //区域的结束点坐标
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
        //区域的起始点坐标
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        // Width of the top band excluding the row-header columns. For example, an area running
        // from column 2 to column 9 with 3 header columns gives 9 - 2 + 1 - 3 = 5.
        int areaColCount = endPoint.x - dataPoint.x + 1 - colCount;//数据列数(减去列的行维度列数)
        int areaRowCount = endPoint.y - dataPoint.y + 1 - rowCount;//数据行数(减去行的列维度行数)
        //key:区域 value:行维度列或列维度行的标记（true：维度属性，false：维度）
        Map<String, Boolean> cellAreaMap = new LinkedHashMap<>();
        List<Boolean> rowFlags = new LinkedList<>();
        List<Boolean> colFlags = new LinkedList<>();
        for (IHeaderInfo headerInfo : rowHeaders) {//行维度
            // Flags follow the order of the headers, so index i lines up with the i-th header row
            // or column.
            rowFlags.add("Property".equals(headerInfo.getType()));//为True则属于“维度属性”
        }
        for (IHeaderInfo headerInfo : colHeaders) {//列维度
            colFlags.add("Property".equals(headerInfo.getType()));
        }
        // Builds the top band: each header row spans the data columns, one 1x1 area per cell.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < areaColCount; j++) {
                //每行数据，用行列宽度为1的区域对象表示
                CellArea cellArea = new CellArea(dataPoint.y + i, dataPoint.x + colCount + j, 1, 1);
                cellAreas.add(cellArea);

                //key:区域  value：是否为“维度属性”
                if (i < colFlags.size()) {//属于index < 列维度行数  且不在行维度列内
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, colFlags.get(i));
                }
            }
        }
        // Builds the left band: each header column spans the data rows.
        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < areaRowCount; j++) {
                //每列数据，用行列高宽度为1的区域对象表示
                CellArea cellArea = new CellArea(dataPoint.y + rowCount + j, dataPoint.x + i, 1, 1);
                cellAreas.add(cellArea);
                if (i < rowFlags.size()) {//属于index < 行维度列数  且不在列维度行内
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, rowFlags.get(i));
                }
            }
        }

        if (cellAreas.isEmpty()) {
            return;
        }

        List<CellArea> dimCellAreas = new ArrayList<>(16);
        ISheet table = areaSetting.getAreaSheet();
        cellAreas.forEach(c -> {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Lists.newArrayList(c));
            // Sheet cells are addressed relative to the area start, so the absolute position is
            // shifted back.
            ECell cell = table.getECell(c.getR() - dataPoint.y, c.getC() - dataPoint.x);

            String key = getCellAreaKey(c);
            // Only cells flagged false, meaning plain dimensions, get F7. Property cells and
            // unflagged cells are shaded grey instead.
            if (cellAreaMap.containsKey(key) && !cellAreaMap.get(key)) { //区域key为False则属于维度（对于行维度属性/列维度属性，不设定F7）
                dimCellAreas.add(c);//维度区域
                //记录指定了公式的单元格
                if (cell != null && cell.isFloatCell()) {
                    floatCellAreas.add(c);
                }
                areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell != null && cell.isFloatCell()));
            } else { //灰色
                areasStyle.setStyle(FixTemplateProcessHelper.getPropertyCellStyleInfo());
            }
            areasStyles.add(areasStyle);
        });
        getspreadContainer().setCellStyle(areasStyles);

        //去掉指定了公式的单元格
        cellAreas.removeAll(floatCellAreas);

        //设置维度单元格的F7区域
        getspreadContainer().setFListCellArea(dimCellAreas, true, false);
    }

    /**
     * 生成区域的key
     *
     * @param cellAreas
     * @return
     */
    private String getCellAreaKey(CellArea cellAreas) {
        // The key encodes row, column, row count and column count, so two areas match only when
        // all four are equal. Null gives an empty key.
        String result = "";
        if (cellAreas == null) {
            return result;
        }
        result = String.format("%s_%s_%s_%s", cellAreas.getR(), cellAreas.getC(), cellAreas.getRc(), cellAreas.getCc());
        return result;
    }

    /**
     * 额外的区域单元格样式设置
     * 主要是设置单元格的边框样式
     *
     * @param selectedArea
     * @param templateModel
     */
    private void extraStylingOnArea(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea)) {
            return;
        }
        if (templateModel == null) {
            return;
        }
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBls(Lists.newArrayList("thin"));
        cellStyleInfo.setBlc(Lists.newArrayList("black"));
        FixTemplateProcessHelper.setStylesOnDataCellArea(selectedArea, templateModel, getspreadContainer(), cellStyleInfo);
    }

    /**
     * 为行维度和列维度设置标题
     *
     * @param selectedArea  区域编码
     * @param templateModel spread模型
     */
    private void setRowColHeaders(String selectedArea, ITemplateModel templateModel) {
        if (StringUtils.isEmpty(selectedArea)) {
            return;
        }
        if (templateModel == null) {
            return;
        }
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
        if (areaSetting == null) {
            return;
        }
        Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
        List<String> colDims = areaSetting.getColdims();
        List<String> rowDims = areaSetting.getRowdims();
        //列维度中最后一个维度的名称
        String lastColDimName = null;
        //列多占据的行数
        int rowCount = colDims.size();
        //行维度多占据的列数
        int colCount = rowDims.size();
        if (propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }

        Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        List<ECell> eCells = new ArrayList<>(16);

        // 设置列维度
        IDimension dimension = null;
        int r = startPoint.y;//列维度标头占据的第一行
        // Column-dimension titles go in the last row-header column, at the row each dimension
        // occupies.
        int c = startPoint.x + colCount - 1;//列维度标头占据的最后一列
        for (String dimNumber : colDims) {
            dimension = getDimByNumber(dimNumber);
            if (dimension == null) {
                continue;
            }
            lastColDimName = dimension.getName();
            //key：维度或属性编码  value：占据的行
            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
            //获得指定维度占据的行，关联指定维度的属性同时放进去
            int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getColHeaders(), dimNumber, curDimPropIndexes);
            ECell eCell = createCell(r + curDimIndex, c, dimension.getName());
            eCells.add(eCell);
            //若维度存在属性，则渲染属性
            if (propertyMap.containsKey(dimNumber)) {
                for (PropertyObj property : propertyMap.get(dimNumber)) {
                    Integer index = curDimPropIndexes.get(property.getNumber());
                    if (index == null) {
                        continue;
                    }
                    ECell propertyCell = createCell(r + index, c, property.getName());
                    String propertyNum = "" ;
                    if (property.getPropertyValueEntries()!=null && property.getPropertyValueEntries().size()>0){
                        // The first property value entry supplies the property number stored on
                        // the cell. Without entries, the stored number is empty.
                        propertyNum = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                    }
                    TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "", property.getNumber(), property.getName(), propertyNum);
                    eCells.add(propertyCell);
                    r++;
                }
            }
        }

        // 设置行维度
        r = startPoint.y + rowCount - 1;//行维度标头占据的最后一行
        c = startPoint.x;//行维度标头占据的第一列
        ECell crossRowColCell = null;//行维度占据的和列维度占据的交叉单元格
        for (String dimNumber : rowDims) {
            dimension = getDimByNumber(dimNumber);
            if (dimension == null) {
                continue;
            }
            //key：维度或属性编码  value：占据的列
            Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
            //获得指定维度占据的列，关联指定维度的属性同时放进去
            int curDimIndex = DimPropertyHelper.getDimAndPropPos(areaSetting.getRowHeaders(), dimNumber, curDimPropIndexes);
            ECell eCell = createCell(r, c + curDimIndex, dimension.getName());
            eCells.add(eCell);
            //找到最右侧的单元格
            if (crossRowColCell == null || crossRowColCell.getCol() < eCell.getCol()) {
                crossRowColCell = eCell;
            }
            //若维度存在属性，则渲染属性
            if (propertyMap.containsKey(dimNumber)) {
                for (PropertyObj property : propertyMap.get(dimNumber)) {
                    Integer index = curDimPropIndexes.get(property.getNumber());
                    if (index == null) {
                        continue;
                    }
                    ECell propertyCell = createCell(r, c + index, property.getName());
                    String propertyNum = "" ;
                    if (property.getPropertyValueEntries()!=null && property.getPropertyValueEntries().size()>0){
                        propertyNum = ((PropertyMemObj) property.getPropertyValueEntries().get(0)).getNumber();
                    }
                    TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "", property.getNumber(), property.getName(), propertyNum);
                    eCells.add(propertyCell);
                    if (crossRowColCell == null || crossRowColCell.getCol() < propertyCell.getCol()) {
                        crossRowColCell = propertyCell;
                    }
                }
            }
        }
        if (eCells.isEmpty()) {
            return;
        }

        if (crossRowColCell != null && lastColDimName != null) {
            // The corner cell shows "row title \ last column dimension name". The suffix is added
            // only when at least one column dimension resolved.
            crossRowColCell.setValue(crossRowColCell.getValue() + " \\ " + lastColDimName);
        }

        getspreadContainer().updateCellValue2(eCells);

        AreasStyle areasStyle = new AreasStyle();
        List<CellArea> cellAreas = new ArrayList<>(16);
        //设置行列维度头背景色
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc("#66CDAA");
        cellStyleInfo.setHa(HorizontalAlignEnum.Center);
        //列维度标头区域
        CellArea cellAreaCol = new CellArea(startPoint.y, startPoint.x + colCount - 1, rowCount, 1);
        //行维度标头区域
        CellArea cellAreaRow = new CellArea(startPoint.y + rowCount - 1, startPoint.x, 1, colCount);

        cellAreas.add(cellAreaCol);
        cellAreas.add(cellAreaRow);
        areasStyle.setRange(cellAreas);
        areasStyle.setStyle(cellStyleInfo);
        getspreadContainer().setCellStyle(Lists.newArrayList(areasStyle));
    }

    /**
     * 创建指定行列和值的单元格
     */
    private ECell createCell(int row, int col, String value) {
        ECell eCell = new ECell();
        eCell.setRowAndCol(row, col);
        eCell.setValue(value);
        return eCell;
    }

}
