// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * Every default here ignores its arguments and returns null, 0 or false, so an implementation that
 * overrides nothing keeps no model, dataset, scheme or dimensions and builds nothing.
 */
public interface IDiffAnalyzeSpreadManager extends IEbSpreadManager {

    default Map<String, Long> getDimemsionViews() {
        return null;
    }

    default void setDiffAnalyzeScheme(DiffAnalyzeScheme scheme) {
    }

    default List<DiffCellDimMember> getRowCellDimMembers() {
        return null;
    }

    default List<DiffCellDimMember> getColCellDimMembers() {
        return null;
    }

    default Dimension getColDimension() {
        return null;
    }

    default Long getModelid() {
        return null;
    }

    default Long getDatasetid() {
        return null;
    }

    default void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
    }

    default void setMemberPerm(IMemberPermCache memberPerm) {
    }

    default List<Dimension> getCommonDimension() {
        return null;
    }

    default Dimension getRowDimension() {
        return null;
    }

    default IModelCacheHelper getModelCacheHelper() {
        return null;
    }

    default IEBook getEbook() {
        return null;
    }

    default int getSchemeRowIndex() {
        return 0;
    }

    default int getValueColStart() {
        return 0;
    }

    default boolean isHideEmptyRows() {
        return false;
    }

    default Long getBusmodelid() {
        return null;
    }

    default String getDataUnit() {
        return null;
    }

    default void setDataUnit(String newunit) {
    }

    default Object getValueRowStart() {
        return null;
    }

    default Object getValueRowEnd() {
        return null;
    }

    default void setColDimension(Dimension colDimension) {
    }

    default void buildReportColPartition() {
    }

    default int getMemberDisplayType() {
        return 0;
    }

    default DiffAnalyzeScheme getDiffAnalyzeScheme() {
        return null;
    }

    default void initSpreadManager(Long modelId, long datasetId, DiffAnalyzeScheme diffAnalyzeScheme) {
    }

    default void setRowDimension(Dimension initRowDimension) {
    }

    default void setCommonDimension(List commonDimension) {
    }

    default void setHideEmptyRows(boolean hideEmptyRows) {
    }

    default void setMemberDisplayType(int memberDisplayType) {
    }

    default void buildSpreadManager() {
    }

    default void setModelid(Long modelId) {
    }

    default void setDatasetid(long datasetId) {
    }
}
