// Stand-in, not the real class: only what this project calls; it keeps what it is given (the queried user or group, whose
// user infos are the user and the groups given with it).
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.permission.enums.DimMembPermType;

public class UserPermQueryPojo {

    private long modelId;
    private long bizModelId;
    private UserInfo currentUser;
    private List<List<String>> dimGroups;
    private List<UserInfo> userInfos = new java.util.ArrayList<>();
    private List<DimMembPermType> permTypes;
    private Map<String, Set<String>> memberNumberMap;
    private Map<String, Set<String>> groupMemberNumberMap;
    private String formType;
    private boolean needBuildGroupColumn;
    private boolean needBuildDimension;
    private String modelName;
    private String bizModelName;
    private Long viewId;

    public UserPermQueryPojo() {
    }

    public UserPermQueryPojo(long modelId, long bizModelId, Object key, List dimGroups, List value, List permTypes) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.currentUser = (UserInfo) key;
        this.dimGroups = dimGroups;
        userInfos.add(currentUser);
        if (value != null) {
            userInfos.addAll(value);
        }
        this.permTypes = permTypes;
    }

    public void setMemberNumberMap(Map singleMemberMap) {
        memberNumberMap = singleMemberMap;
    }

    public void setGroupMemberNumberMap(Map groupMemberMap) {
        groupMemberNumberMap = groupMemberMap;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public void setNeedBuildGroupColumn(boolean needBuildDimGroup) {
        needBuildGroupColumn = needBuildDimGroup;
    }

    public void setNeedBuildDimension(boolean needBuildDimension) {
        this.needBuildDimension = needBuildDimension;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setBizModelName(String bizModelName) {
        this.bizModelName = bizModelName;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public UserInfo getCurrentUser() {
        return currentUser;
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public Map<String, Set<String>> getMemberNumberMap() {
        return memberNumberMap;
    }

    public Map<String, Set<String>> getGroupMemberNumberMap() {
        return groupMemberNumberMap;
    }

    public boolean isNeedBuildGroupColumn() {
        return needBuildGroupColumn;
    }

    public boolean isNeedBuildDimension() {
        return needBuildDimension;
    }

    public String getFormType() {
        return formType;
    }

    public String getBizModelName() {
        return bizModelName;
    }

    public String getModelName() {
        return modelName;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public List<List<String>> getDimGroups() {
        return dimGroups;
    }

    public Object getViewId() {
        return viewId;
    }
}
