/*
 * Bundles the inputs for a version comparison detail run: model, business model and dataset ids,
 * the current and target version and data type numbers, the member maps, the comparison data and a
 * view-group-to-views map. Callers fill it through setters and can test readiness with isEmpty,
 * which looks only at the model id, the dataset id and the no-detail member map.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.versionconstrast.VersionConstrastData;

/**
 *<h3>描述：</h3><p>版本对比详情数据执行参数</p><br/>
 */
public class VersionConstrastDetailParam implements Serializable {

    /**
     * Fixed so that serialized instances keep matching this class when its members change
     * compatibly.
     */
    private static final long serialVersionUID = 2688636682857034257L;

    //模型
    private Long modelId = null;
    public void setModelId(Long modelId){
        this.modelId = modelId;
    }
    public Long getModelId(){
        return modelId;
    }

    private Long bussModelId = null;
    public Long getBussModelId() {
        return bussModelId;
    }

    public void setBussModelId(Long bussModelId) {
        this.bussModelId = bussModelId;
    }

    //数据集
    private Long datasetid = null;
    public Long getDatasetid(){
        return datasetid;
    }
    public void setDatasetid(Long datasetid){
        this.datasetid = datasetid;
    }

    //当前填报版本
    private String curVersion = null;
    public String getCurVersion() {
        return curVersion;
    }
    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }

    //当前填报数据类别
    private String curDataType = null;
    public String getCurDataType() {
        return curDataType;
    }
    public void setCurDataType(String curDataType) {
        this.curDataType = curDataType;
    }

    //填报版本
    private String targetVersion = null;
    public String getTargetVersion() {
        return targetVersion;
    }
    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    //填报数据类别
    private String targetDataType = null;
    public String getTargetDataType() {
        return targetDataType;
    }
    public void setTargetDataType(String targetDataType) {
        this.targetDataType = targetDataType;
    }

    //填报明细成员map
    private Map<String, String> detailMemberMap = new HashMap<>(10);

    public Map<String, String> getDetailMemberMap() {
        return detailMemberMap;
    }

    public void setDetailMemberMap(Map<String, String> detailMemberMap) {
        this.detailMemberMap = detailMemberMap;
    }

    //无法明细的成员map
    private Map<String, Set<String>> noDetailMemberMap = new HashMap<>(10);

    public Map<String, Set<String>> getNoDetailMemberMap() {
        return noDetailMemberMap;
    }

    public void setNoDetailMemberMap(Map<String, Set<String>> noDetailMemberMap) {
        this.noDetailMemberMap = noDetailMemberMap;
    }

    /**
     * True when the model id or dataset id counts as null under IDUtils.isNull, or when no member
     * is recorded as impossible to detail. bussModelId, the versions, the data types and
     * detailMemberMap play no part.
     */
    public boolean isEmpty() {
        return  IDUtils.isNull(getModelId())
                || IDUtils.isNull(getDatasetid())
                || getNoDetailMemberMap().isEmpty();
    }

    //数据
    private VersionConstrastData data = null;
    public void setData(VersionConstrastData data) {
        this.data = data;
    }
    public VersionConstrastData getData() {
        return data;
    }

    //视图分组-视图映射
    Map<String, List<Long>> viewGroupViewsMap = null;

    public Map<String, List<Long>> getViewGroupViewsMap() {
        return viewGroupViewsMap;
    }

    public void setViewGroupViewsMap(Map<String, List<Long>> viewGroupViewsMap) {
        this.viewGroupViewsMap = viewGroupViewsMap;
    }
}
