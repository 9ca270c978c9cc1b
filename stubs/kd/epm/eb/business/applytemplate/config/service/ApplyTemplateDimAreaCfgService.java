// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// getDefaultMainFormColumns gives one column per row dimension (RowDimensionColumn) and per column dimension (DimensionColumn)
// of the dimension area (getDefaultRowDimColumn(s): one per row dimension), keyed by getNextColumnKey (<category>_<n>, the first n not taken),
// shown with the first display option; synModifyBizRowDimColumnMemberRange gives the business plan tables' row columns of a
// row dimension the member ranges of the main form's column;
// a data, measure or calculated column shows the members its dimensions map to (getColumnDataMapDimensions).
package kd.epm.eb.business.applytemplate.config.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;

public class ApplyTemplateDimAreaCfgService {

    public static ApplyTemplateDimAreaCfgService getInstance() {
        return new ApplyTemplateDimAreaCfgService();
    }

    public void synModifyBizRowDimColumnMemberRange(List columns, RowDimensionColumn rowDimensionColumn, List bizTableConfigList) {
        Set<Object> tabKeys = new HashSet<>();
        bizTableConfigList.forEach(c -> tabKeys.add(((kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig) c).getTabKey()));
        for (Object column : columns) {
            if (column instanceof RowDimensionColumn && tabKeys.contains(((RowDimensionColumn) column).getBizPlanTabKey())
                    && java.util.Objects.equals(((RowDimensionColumn) column).getDimNumber(), rowDimensionColumn.getDimNumber())) {
                ((RowDimensionColumn) column).setDimensionMemberRanges(rowDimensionColumn.getDimensionMemberRanges());
            }
        }
    }

    public boolean isShowDataDimensionMappingColumn(BaseColumn column) {
        return getColumnDataMapDimensions(column) != null;
    }

    public List<DataMapDimension> getColumnDataMapDimensions(BaseColumn column) {
        if (column instanceof kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn) {
            return ((kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn) column).getDataMapDimensions();
        } else if (column instanceof kd.epm.eb.common.applytemplatecolumn.MeasureColumn) {
            return ((kd.epm.eb.common.applytemplatecolumn.MeasureColumn) column).getDataMapDimensions();
        } else if (column instanceof kd.epm.eb.common.applytemplatecolumn.CalculateColumn) {
            return ((kd.epm.eb.common.applytemplatecolumn.CalculateColumn) column).getDataMapDimensions();
        }
        return null;
    }

    public boolean auditTrailIsNoLeaf(Object modelCacheHelper, List dataMapDimensions) {
        return false;
    }

    public List<BaseColumn> getDefaultMainFormColumns(IModelCacheHelper cacheHelper, Long dateSetId, DimFlexInfo mainPanelDimInfo, Object columnCategory, HashSet existKeys) {
        List<BaseColumn> columns = new java.util.ArrayList<>();
        for (String dimNumber : mainPanelDimInfo.getRowDims()) {
            RowDimensionColumn column = new RowDimensionColumn();
            columns.add(dimensionColumn(column, cacheHelper.getDimension(dimNumber), getNextColumnKey(existKeys, columnCategory), columnCategory, columns.size() + 1));
        }
        for (String dimNumber : mainPanelDimInfo.getColDims()) {
            kd.epm.eb.common.applytemplatecolumn.DimensionColumn column = new kd.epm.eb.common.applytemplatecolumn.DimensionColumn();
            column.setDimNumber(dimNumber);
            column.setDimensionId(cacheHelper.getDimension(dimNumber).getId());
            column.setTitle(cacheHelper.getDimension(dimNumber).getName());
            column.setKey(getNextColumnKey(existKeys, columnCategory));
            column.setCategory(String.valueOf(columnCategory));
            column.setSort(columns.size() + 1);
            column.setShowOptionEnum(kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum.values()[0]);
            columns.add(column);
        }
        return columns;
    }

    private static BaseColumn dimensionColumn(RowDimensionColumn column, Dimension dimension, String key, Object columnCategory, int sort) {
        column.setDimNumber(dimension.getNumber());
        column.setDimensionId(dimension.getId());
        column.setTitle(dimension.getName());
        column.setKey(key);
        column.setCategory(String.valueOf(columnCategory));
        column.setSort(sort);
        column.setShowOptionEnum(kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum.values()[0]);
        return column;
    }

    @SuppressWarnings("unchecked")
    public String getNextColumnKey(Set existKeys, Object columnCategory) {
        int index = 1;
        while (existKeys.contains(columnCategory + "_" + index)) {
            index++;
        }
        existKeys.add(columnCategory + "_" + index);
        return columnCategory + "_" + index;
    }

    public void deleteBasicSettingData(Long templateId) {
    }

    public String[] translateMessage(String eventArgs) {
        return null;
    }

    public boolean checkExistBasicSettingData(Long templateId) {
        return false;
    }

    public void setDefaultMember(DataMapDimension mapDimension, Dimension dimension) {
    }

    public RowDimensionColumn getDefaultRowDimColumn(IModelCacheHelper modelCacheHelper, Long dateSetId, String dimNumber, String category, Set existKeys) {
        return (RowDimensionColumn) dimensionColumn(new RowDimensionColumn(), modelCacheHelper.getDimension(dimNumber), getNextColumnKey(existKeys, category), category, 0);
    }

    public String getSuffixNum(String sourceKey) {
        return null;
    }

    public void setDefaultMember(TempDimConfig tempDimConfig, Object dimension) {
    }

    public void checkAndSetNewDims(DimFlexInfo dimFlexInfo, Long modelId, Long dateSetId) {
    }

    public List<RowDimensionColumn> getDefaultRowDimColumns(IModelCacheHelper modelCacheHelper, Long dateSetId, Object rowDims, String category, Set existKeys) {
        List<RowDimensionColumn> columns = new java.util.ArrayList<>();
        for (Object dimNumber : (java.util.Collection<?>) rowDims) {
            columns.add(getDefaultRowDimColumn(modelCacheHelper, dateSetId, String.valueOf(dimNumber), category, existKeys));
        }
        return columns;
    }
}
