// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
    }

    public boolean isShowDataDimensionMappingColumn(BaseColumn column) {
        return false;
    }

    public List<DataMapDimension> getColumnDataMapDimensions(BaseColumn column) {
        return null;
    }

    public boolean auditTrailIsNoLeaf(Object modelCacheHelper, List dataMapDimensions) {
        return false;
    }

    public List<BaseColumn> getDefaultMainFormColumns(IModelCacheHelper cacheHelper, Long dateSetId, DimFlexInfo mainPanelDimInfo, Object columnCategory, HashSet hashSet) {
        return null;
    }

    public String getNextColumnKey(Set existKeys, Object columnCategory) {
        return null;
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
        return null;
    }

    public String getSuffixNum(String sourceKey) {
        return null;
    }

    public void setDefaultMember(TempDimConfig tempDimConfig, Object dimension) {
    }

    public void checkAndSetNewDims(DimFlexInfo dimFlexInfo, Long modelId, Long dateSetId) {
    }

    public List<RowDimensionColumn> getDefaultRowDimColumns(IModelCacheHelper modelCacheHelper, Long dateSetId, Object rowDims, String category, Set existKeys) {
        return null;
    }
}
