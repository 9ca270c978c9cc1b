package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionContextNoPage;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.formula.MapExpressionContext;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class BgApplyBillBasePlugin extends AbstractBasePlugin implements   EntryGridBindDataListener, CellClickListener, TabSelectListener,BeforeF7SelectListener, RowClickEventListener, UploadListener, AttachmentDownloadListener , AttachmentOperaClickListener, SelectRowsEventListener,IApplyBill, MainPage {
    protected static final Log log = LogFactory.getLog(BgApplyBillBasePlugin.class);


    /**
     * Recalculates every formula column of one grid row from the model and writes the results
     * back. The full formula map goes to the parser so one formula can see the other formula
     * columns.
     */
    private void setOneEntryNeedUpdatedColumnValue(List<BaseColumn> columns, int rowindex, BigDecimal unitData, Set<String> currencyKeys) {
        Map<String, String> allFormula = new HashMap<>(16);
        Map<String, String> allFormulaColName = new HashMap<>(16);
        for (BaseColumn column : columns) {
            String formula = null;
            String key = column.getKey();
            ColumnEnum type = column.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) column;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) column;
                    formula =  numberColumn.getFormula();
                    break;
                case DimensionData:
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                    formula = dimensionDataColumn.getFormula();
                    break;
            }
            if (!StringUtils.isEmpty(formula)) {
                allFormula.put(key, formula);
                allFormulaColName.put(key, column.getTitle());
            }
        }
        //公式
        allFormula.forEach((colKey, colFormula) -> {
            try {
                Iexpression exp = ExpressionParseHelper.parse(colFormula, allFormula);
                ExpressionContext context = new ExpressionContext(rowindex, this.getView(), this.getModel());
                context.setUnitData(unitData);
                context.setCurrencyColumnKeys(currencyKeys);
                exp.setContext(context);
                BigDecimal calculate = exp.calculate();
                if (calculate != null) {
                    calculate = deleNumberProces(calculate,10);
                    if (currencyKeys.contains(colKey)) {
                        // Exact division with no rounding mode: 12345.6 / 10000 gives 1.23456. A
                        // quotient with no finite decimal form, or a zero unit, throws, and the
                        // catch below turns that into a KDBizException.
                        calculate = calculate.divide(unitData);
                    }
                    calculate = checkNumSize(calculate, allFormulaColName.get(colKey));
                }
                // A null result is still written and clears the cell.
                this.getModel().setValue(colKey, calculate, rowindex);
            } catch (Exception e1) {
                log.error(e1);
                // The first failing column aborts the rest; columns already written keep their new
                // values.
                throw new KDBizException(e1.getMessage());
            }
        });

    }

    /**
     *  更新所有带公式的列
     * @param mainEntityKey  true : 只更新主体实体， false : 只跟新业务实体
     */
    private void updateCalculateData(BgApplyENtryInfo entryInfoFromFormParam,
                                     Map<String, List<Object[]>> billDataFromDB,
                                     boolean mainEntityKey) {

        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
            // && binds tighter than ||. With true only main entities are kept; with false only
            // business entities are kept.
            if(mainEntityKey && !isMainEntry(entityKey) || !mainEntityKey && !isBizEntry(entityKey))
                continue;
            // needUpUnit is false here, so values from the database are not divided by the unit.
            this.updateCalculateData(billDataFromDB.get(entityKey), entityKey, entryTemplateConfig, false);
        }
    }

    /**
     * importDatas maps a grid row index to that row's values keyed by column key. Results are
     * written to the model at that row index. Only calculated and number columns are included, not
     * dimension-data columns.
     */
    protected void updateCalculateDataByValueMap(Map<Integer, Map<String, Object>> importDatas ,
                                                 List<BaseColumn> calCols,
                                                 String  entryKey){
        // Empty input returns early; null input is not handled.
        if(importDatas.size() == 0 || calCols.size() == 0)
            return;
        BgApplyENtryInfo applyENtryInfoCache = this.getEntryInfoFromFormParam();
        EntryTemplateConfig templateConfig = applyENtryInfoCache.getEntryTemplateConfig().get(entryKey);
        Map<String, String> toCalculateColumn = new HashMap<>(16);
        for (BaseColumn calCol : calCols) {
            String key = calCol.getKey();
            String formula = null;
            ColumnEnum type = calCol.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) calCol;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) calCol;
                    formula = numberColumn.getFormula();
                    break;
                default:
            }
            if (!StringUtils.isEmpty(formula)) {
                toCalculateColumn.put(key, formula);
            }
        }
        if (!toCalculateColumn.isEmpty()) {
            MapExpressionContext context = new MapExpressionContext();
            // entryKey must have a template config, or this throws.
            context.setUnitData(this.getUnitData(templateConfig.getUnit()));
            context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
            //遍历公式集合
            for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
                String columnKey = calInfo.getKey();
                String formula = calInfo.getValue();
                try {
                    Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
                    exp.setContext(context);
                    //遍历行
                    for (Map.Entry<Integer, Map<String, Object>> importData : importDatas.entrySet()) {
                        // One context is reused, and each row's value map replaces the previous
                        // one before calculating.
                        context.setRowDataValueMap(importData.getValue());
                        BigDecimal calculate = exp.calculate();
                        if (calculate != null) {
                            calculate = deleNumberProces(calculate,10);
                            if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
                                // RoundingMode.DOWN keeps the dividend's scale and truncates:
                                // 100.00 divided by 3 gives 33.33. The other methods divide
                                // exactly instead.
                                calculate = calculate.divide(context.getUnitData(),RoundingMode.DOWN);
                            }
                        }
                        this.getModel().setValue(columnKey, calculate, importData.getKey());
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
                }
            }

        }
    }



    /**
     * 更新所有带公式的列
     * @param allRowData  该实体内的数据行
     */
    protected void updateCalculateData(List<Object[]> allRowData,
                                       EntryTemplateConfig templateConfig,
                                       boolean needUpUnit){
        if (allRowData == null || allRowData.isEmpty()){
            return;
        }
        Map<String, String> toCalculateColumn = new HashMap<>(16);
        List<BaseColumn> columns = templateConfig.getEntryColumns();
        for (BaseColumn column : columns) {
            String formula = null;
            String key = column.getKey();
            ColumnEnum type = column.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) column;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) column;
                    formula =  numberColumn.getFormula();
                    break;
                case DimensionData:
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                    // Dimension-data formulas count only when getOpenCalFormula is set, unlike the
                    // single-row update.
                    if(dimensionDataColumn.getOpenCalFormula())
                        formula = dimensionDataColumn.getFormula();
                    break;
            }
            if (!StringUtils.isEmpty(formula)) {
                toCalculateColumn.put(key, formula);
            }
        }
        if(!toCalculateColumn.isEmpty()){
            ExpressionContextNoPage context = new ExpressionContextNoPage();
            // Without needUpUnit the context gets no unit or currency keys, and results are never
            // divided.
            if (needUpUnit){
                context.setUnitData(this.getUnitData(templateConfig.getUnit()));
                context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
            }
            Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
            context.setColumnIndex(columnIndex);
            //遍历公式集合
            for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
                String columnKey = calInfo.getKey();
                String formula = calInfo.getValue();
                try {
                    Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
                    exp.setContext(context);
                    //遍历行
                    for (Object[] rowData : allRowData) {
                        context.setRowData(rowData);
                        BigDecimal calculate = exp.calculate();
                        if (calculate != null) {
                            calculate = deleNumberProces(calculate,10);
                            if (needUpUnit){
                                if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
                                    calculate = calculate.divide(context.getUnitData());
                                }
                            }
                        }
                        // Every formula column must appear in columnIndex, or unboxing the missing
                        // index throws.
                        rowData[columnIndex.get(columnKey)] = calculate;
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
                }
            }
        }

    }

    /**
     * 更新所有带公式的列
     * @param allRowData  该实体内的数据行
     */
    protected void updateCalculateData(List<Object[]> allRowData,
                                       String entityName,
                                       Map<String, EntryTemplateConfig> entryTemplateConfig,
                                        boolean needUpUnit ){
        if (allRowData == null || allRowData.isEmpty()){
            return;
        }
        EntryTemplateConfig templateConfig = entryTemplateConfig.get(entityName);
        boolean mainEntry = this.isMainEntry(entityName);
        List<String> sumhcolumnkeys = new ArrayList<>(16);
        //主体实体需要校验行
        if(mainEntry){
            // The business entity key comes from the main key by text replacement, so
            // "entryentity1" becomes "bizentryentity1". Every occurrence is replaced, and a
            // missing business config fails on the next line.
            String bizEntityKey = entityName.replace("entryentity", "bizentryentity");
            EntryTemplateConfig bizTempconfig = entryTemplateConfig.get(bizEntityKey);
            // Only the values of getBizSumColumns are collected; for non-main entities this list
            // stays empty, so no row is ever skipped below.
            sumhcolumnkeys = bizTempconfig.getBizSumColumns().values().stream().map(s -> s).collect(Collectors.toList());
        }
        String busPlanDetailKey = templateConfig.getBusPlanDetailKey();
        Map<String, String> toCalculateColumn = new HashMap<>(16);
        List<BaseColumn> columns = templateConfig.getEntryColumns();
        for (BaseColumn column : columns) {
            String formula = null;
            String key = column.getKey();
            ColumnEnum type = column.getType();
            switch (type) {
                case Cal:
                    CalculateColumn calculateColumn = (CalculateColumn) column;
                    formula = calculateColumn.getFormula();
                    break;
                case NumberC:
                    NumberColumn numberColumn = (NumberColumn) column;
                    formula =  numberColumn.getFormula();
                    break;
                case DimensionData:
                    DimensionDataColumn dimensionDataColumn = (DimensionDataColumn) column;
                    if(dimensionDataColumn.getOpenCalFormula())
                        formula = dimensionDataColumn.getFormula();
                    break;
            }
            if (!StringUtils.isEmpty(formula)) {
                toCalculateColumn.put(key, formula);
            }
        }

        if(!toCalculateColumn.isEmpty()){
            ExpressionContextNoPage context = new ExpressionContextNoPage();
            if (needUpUnit){
                context.setUnitData(this.getUnitData(templateConfig.getUnit()));
                context.setCurrencyColumnKeys(templateConfig.getCurrencyColumnKeys());
            }
            Map<String, Integer> columnIndex = templateConfig.getColumnIndex();
            context.setColumnIndex(columnIndex);
            //遍历公式集合
            for (Map.Entry<String, String> calInfo : toCalculateColumn.entrySet()) {
                String columnKey = calInfo.getKey();
                String formula = calInfo.getValue();
                try {
                    Iexpression exp = ExpressionParseHelper.parse(formula, toCalculateColumn);
                    exp.setContext(context);
                    //遍历行
                    for (Object[] rowData : allRowData) {
                        context.setRowData(rowData);
                        BigDecimal calculate = exp.calculate();
                        if (calculate != null) {
                            calculate = deleNumberProces(calculate,10);
                            if (needUpUnit){
                                if (templateConfig.getCurrencyColumnKeys().contains(columnKey)) {
                                    calculate = calculate.divide(context.getUnitData());
                                }
                            }
                        }
                        // The busPlanDetailKey cell is read only for sum columns, so it must be
                        // non-null on those rows or toString throws. Rows whose cell reads "1"
                        // keep their existing sum value; the result is computed but dropped.
                        if(sumhcolumnkeys.contains(columnKey) && rowData[columnIndex.get(busPlanDetailKey)].toString().equals("1")){
                            continue;
                        }
                        rowData[columnIndex.get(columnKey)] = calculate;
                    }
                } catch (Exception e) {
                    log.error(e);
                    throw new KDBizException(e, new ErrorCode("updateCalculateData", e.getMessage()));
                }
            }
        }

    }

    /**
     * Finds every column whose key equals updateKey, in every entity, and reacts according to the
     * column type value. Types 1, 2, 3 and 5 only cast and change nothing.
     */
    private void setNeedUpdatedColumnValue(Map<String, EntryTemplateConfig> entryTemplateConfig, String updateKey, int rowIndex,
                                           Object newValue,boolean isEmpty,String sourceKey) {
        // The cache is per model, and dimViewMap maps a dimension number to the view used for
        // member lookup.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String mapkey = entry.getKey();
            Map<String, Long> dimViewMap = modelCache.getViewsByDataSet(entry.getValue().getDatasetId());
            List<BaseColumn> list = entry.getValue().getEntryColumns();
            for (BaseColumn column : list) {
                String key = column.getKey();
                if (key.equals(updateKey)) {
                    ColumnEnum type = column.getType();
                    switch (type.getValue()){
                        case 1:
                            DimensionColumn dimensionColumn = (DimensionColumn)column;
                            break;
                        case 2:
                            MeasureColumn measureColumn = (MeasureColumn) column;
                            break;
                        case 3:
                            TextColumn textColumn = (TextColumn) column;
                            break;
                        case 4:
                            RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) column;
                            String dimensionrelationidtype = relationDimensionColumn.getDimensionrelationidtype();//是否为工作流交互下的维关联多维条件
                            // Workflow-interaction relations are handled entirely by
                            // updateFixValue.
                            if(StringUtils.equals("epm_multidimrelation",dimensionrelationidtype)){//工作流交互下的维关联多维条件
                                this.updateFixValue(entryTemplateConfig,updateKey,rowIndex,newValue,isEmpty);
                            }else { //非交互下的，维关联多维条件
                                // An empty new value clears this column and every fixed-value
                                // column. Keys starting with "biz" clear every row; other entities
                                // are set without a row index.
                                if(newValue==null||"".equals(newValue)){
                                    int entryRowCount = getModel().getEntryRowCount(mapkey);
                                    if (entryRowCount < 1) {
                                        break;
                                    }

                                    if(mapkey.startsWith("biz")){
                                        for (int i = 0; i < entryRowCount; i++) {
                                            getModel().setValue(updateKey, null, i);
                                        }
                                    }else{
                                        getModel().setValue(updateKey, null);
                                    }


                                    for (BaseColumn baseColumn : list) {
                                        if(ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()){
                                            if(mapkey.startsWith("biz")){
                                                for (int i = 0; i < entryRowCount; i++) {
                                                    getModel().setValue(baseColumn.getKey(), null, i);
                                                }
                                            }else{
                                                getModel().setValue(baseColumn.getKey(), null);
                                            }
                                        }
                                    }
                                }else{
                                    // A non-empty new value must be a DynamicObject carrying an
                                    // id.
                                    DynamicObject newValueDyn = (DynamicObject) newValue;
                                    long newId = newValueDyn.getLong("id");
                                    long dimensionId = relationDimensionColumn.getDimensionId();//主维设置
                                    long relationDimensionId = relationDimensionColumn.getRelationDimensionId();//关联维设置
                                    long dimensionBussSchemeId = relationDimensionColumn.getDimensionBussSchemeId();//业务方案设置
                                    //根据业务方案id查找出维关联多维对应的维度，判断哪个维是主维
                                    QFilter qFilter = new QFilter("id", "=", dimensionBussSchemeId);
                                    String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";
                                    DynamicObject[] load = BusinessDataServiceHelper.load("epm_dimensionrelation", select, new QFilter[]{qFilter});
                                    //一个业务方案对应多行数据（一对多对应的所有维度及其左右顺序，数据按左主右次排现存）
                                    if(load==null||load.length==0){
                                        log.info("epm_dimensionrelation is empty.");
                                        // A return here ends the whole method, so later columns
                                        // and entities are not processed. The breaks at
                                        // entryRowCount < 1 only leave the switch.
                                        return;
                                    }
                                    DynamicObjectCollection objects = load[0].getDynamicObjectCollection("entryentity");
                                    // At least two relation rows are needed. The first two give
                                    // the primary and related dimension numbers, lowercased to
                                    // match the cache keys.
                                    if(objects.size()<2)
                                        return;
                                    String num1 = ((DynamicObject) objects.get(0)).getString("dimension.number").toLowerCase();
                                    String num2 = ((DynamicObject) objects.get(1)).getString("dimension.number").toLowerCase();
                                    //qFilter2:通过业务方案id查找多维交互,查找结果按照（左主右次关系）
                                    QFilter qFilter2 = new QFilter("relationid", "=", dimensionBussSchemeId);
                                    Map<Object, DynamicObject> querys = BusinessDataServiceHelper.loadFromCache("epm_dimmemberrelation", "dimension1,dimension2", new QFilter[]{qFilter2});
                                    int entryRowCount = getModel().getEntryRowCount(mapkey);
                                    if (entryRowCount < 1) {
                                        break;
                                    }

                                    // Pairs are visited in map order. Each pair that matches
                                    // neither side clears the column and the fixed-value columns.
                                    // The first pair that does match sets the counterpart id and
                                    // leaves the loop, so clears from pairs visited before it
                                    // remain.
                                    for (DynamicObject query : querys.values()) {
                                        long id1 = query.getLong("dimension1");
                                        long id2 = query.getLong("dimension2");
                                        //新成员为主维
                                        if (newId == id1) {
                                            // The new member is on the primary side, so the
                                            // related member's id is written into the column.
                                            getModel().setValue(updateKey, id2, rowIndex);
                                            // 当是校验申请单和审批单模型时 不需要再更新前动参和后动参
                                            if(!isApplyBill() && !isApplyAuditBill()){
                                                // The text cell is only written outside apply and
                                                // audit bills. Property-change handling is switched
                                                // off around that write.
                                                setNeedDealPropchange(false);
                                                Member member = modelCache.getMember(num1, dimViewMap.get(num1), id1);
                                                if(member == null)
                                                    return;
                                                getModel().setValue(updateKey + "_text", getCellData(member.getName(), member.getNumber()), rowIndex);
                                                setNeedDealPropchange(true);
                                            }
                                            break;
                                            //新成员为关联维
                                        } else if (newId == id2) {
                                            // The new member is on the related side, so the
                                            // primary member's id is written.
                                            getModel().setValue(updateKey, id1, rowIndex);
                                            // 当是校验申请单和审批单模型时 不需要再更新前动参和后动参
                                            if(!isApplyBill() && !isApplyAuditBill()){
                                                setNeedDealPropchange(false);
                                                Member member = modelCache.getMember(num2, dimViewMap.get(num2), id2);
                                                if(member == null)
                                                    return;
                                                getModel().setValue(updateKey + "_text", getCellData(member.getName(), member.getNumber()), rowIndex);
                                                setNeedDealPropchange(true);
                                            }
                                            break;
                                        } else {
                                            //未满足维关联多维需继续置空
                                            if(mapkey.startsWith("biz")){
                                                for (int i = 0; i < entryRowCount; i++) {
                                                    getModel().setValue(updateKey, null, i);
                                                }
                                            }else{
                                                getModel().setValue(updateKey, null, rowIndex);
                                            }

                                            for (BaseColumn baseColumn : list) {
                                                if(ColumnEnum.FixedValue.getValue() == baseColumn.getType().getValue()){
                                                    if(mapkey.startsWith("biz")){
                                                        for (int i = 0; i < entryRowCount; i++) {
                                                            getModel().setValue(baseColumn.getKey(), null, i);
                                                        }
                                                    }else{
                                                        getModel().setValue(baseColumn.getKey(), null);
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }

                            }
                            break;
                        case 5:
                            RelationValueColumn relationValueColumn = (RelationValueColumn) (Object) column;
                            break;
                        case 6:
                            this.handleCalculateColumnUpdate(rowIndex,updateKey,column,entry.getKey(),entry.getValue());
                            break;
                        case 7:
                            this.handleNumberColumnUpdate(rowIndex,updateKey,column, entry.getKey(),entryTemplateConfig,entry.getValue());
                            break;
                        case 11:
                            this.handleRowDimonsionUpdate(entry.getValue(), sourceKey, (RowDimensionColumn) column, mapkey, updateKey, rowIndex, newValue, modelCache);
                            break;
                        case 12:
                            // Dimension-data updates run only when rowIndex falls within the
                            // grid's loaded rows.
                            if (!checkBillEntity(entry.getKey(), rowIndex)) {
                                this.handleDimonsionDataColumnUpdate(rowIndex,updateKey,column,entry.getKey(),entryTemplateConfig,entry.getValue());
                            }
                            break;
                        default:
                    }
                }
            }

        }
    }

    // 行号超出分录表格已加载的数据行时返回 true
    protected boolean checkBillEntity(String entrykey, int rowIndex) {
        EntryGrid entryGrid = getView().getControl(entrykey);
        if (entryGrid != null) {
            DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
            if (dataentity.length < rowIndex + 1) {
                return true;
            }
        }
        return false;
    }
}
