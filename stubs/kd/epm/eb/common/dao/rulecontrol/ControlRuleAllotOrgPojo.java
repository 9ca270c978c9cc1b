// Stand-in, not the real class: a plain holder of the allotted-org data of one control rule; the
// obligatory dimension ids also give each dimension's index in a member row.
package kd.epm.eb.common.dao.rulecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlRuleAllotOrgPojo {

    private Long ruleId;
    private Date effectiveDate;
    private Date invalidDate;
    private Map<Long, Map<Long, Set<Integer>>> oblIndex = new HashMap<>();
    private Long maxCountNoOblDimId;
    private Integer maxNoOblDimCount = 0;
    private Map<Long, Set<Long>> noOblMembers = new HashMap<>();
    private String userDefineDimCompose;
    private Integer userDefineDimCount = 0;
    private Set<Long> allMemberDimIds = new HashSet<>();
    private List<Long[]> oblMembers = new ArrayList<>();
    private Long[] oblDimIds;
    private Map<Long, Integer> oblDimIndexes = new HashMap<>();

    public ControlRuleAllotOrgPojo() {
    }

    public Map<Long, Map<Long, Set<Integer>>> getOblIndex() {
        return oblIndex;
    }

    public Long getMaxCountNoOblDimId() {
        return maxCountNoOblDimId;
    }

    public Integer getMaxNoOblDimCount() {
        return maxNoOblDimCount;
    }

    public Map<Long, Set<Long>> getNoOblMembers() {
        return noOblMembers;
    }

    public String getUserDefineDimCompose() {
        return userDefineDimCompose;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    public Set<Long> getAllMemberDimIds() {
        return allMemberDimIds;
    }

    public void setOblMembers(List<Long[]> oblMembers) {
        this.oblMembers = oblMembers;
    }

    public Long[] getOblDimIds() {
        return oblDimIds;
    }

    public void setOblDimIds(Long[] oblDimIds) {
        this.oblDimIds = oblDimIds;
        oblDimIndexes = new HashMap<>();
        if (oblDimIds != null) {
            for (int i = 0; i < oblDimIds.length; i++) {
                oblDimIndexes.put(oblDimIds[i], i);
            }
        }
    }

    public List<Long[]> getOblMembers() {
        return oblMembers;
    }

    public void setUserDefineDimCompose(String userDefineDimCompose) {
        this.userDefineDimCompose = userDefineDimCompose;
    }

    public void setUserDefineDimCount(Integer userDefineDimCount) {
        this.userDefineDimCount = userDefineDimCount;
    }

    public void setMaxNoOblDimCount(int max) {
        this.maxNoOblDimCount = max;
    }

    public void setMaxCountNoOblDimId(Long maxCountControlDimId) {
        this.maxCountNoOblDimId = maxCountControlDimId;
    }

    public void setOblIndex(Map<Long, Map<Long, Set<Integer>>> ruleDimMembersIndexMap) {
        this.oblIndex = ruleDimMembersIndexMap;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Integer getUserDefineDimCount() {
        return userDefineDimCount;
    }

    public Map<Long, Integer> getOblDimIndexes() {
        return oblDimIndexes;
    }
}
