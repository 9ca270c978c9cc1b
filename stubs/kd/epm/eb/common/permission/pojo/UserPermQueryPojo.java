// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class UserPermQueryPojo {

    public UserPermQueryPojo() {
    }

    public UserPermQueryPojo(long modelId, long bizModelId, Object key, List dimGroups, List value, List permTypes) {
    }

    public void setMemberNumberMap(Map singleMemberMap) {
    }

    public void setGroupMemberNumberMap(Map groupMemberMap) {
    }

    public void setFormType(String formType) {
    }

    public void setNeedBuildGroupColumn(boolean needBuildDimGroup) {
    }

    public void setNeedBuildDimension(boolean needBuildDimension) {
    }

    public void setModelName(String modelName) {
    }

    public void setBizModelName(String bizModelName) {
    }

    public void setViewId(Long viewId) {
    }

    public UserInfo getCurrentUser() {
        return null;
    }

    public List<UserInfo> getUserInfos() {
        return null;
    }

    public long getModelId() {
        return 0L;
    }

    public long getBizModelId() {
        return 0L;
    }

    public Map<String, Set<String>> getMemberNumberMap() {
        return null;
    }

    public Map<String, Set<String>> getGroupMemberNumberMap() {
        return null;
    }

    public boolean isNeedBuildGroupColumn() {
        return false;
    }

    public boolean isNeedBuildDimension() {
        return false;
    }

    public String getFormType() {
        return null;
    }

    public String getBizModelName() {
        return null;
    }

    public String getModelName() {
        return null;
    }

    public List<DimMembPermType> getPermTypes() {
        return null;
    }

    public List<List<String>> getDimGroups() {
        return null;
    }

    public Object getViewId() {
        return null;
    }
}
