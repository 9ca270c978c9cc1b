// Stand-in, not the real class: only what this project calls, with plain defaults; a central scheme as an import builds it
// (id, number, name, business model, central and collecting organisation, status, its entity and account members and
// approvers), keeping what is set.
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;

public class CentralScheme {

    private Object id;
    private Object collectEntity;
    private String number;
    private String name;
    private Long bizRangeId;
    private Long centralEntity;
    private Boolean status;
    private final List<Member> accountMembers = new java.util.ArrayList<>();
    private final List<Member> entityMembers = new java.util.ArrayList<>();
    private final Set<Long> approvers = new java.util.LinkedHashSet<>();

    public CentralScheme() {
    }

    public Object getCollectEntity() {
        return collectEntity;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object schemeId) {
        id = schemeId;
    }

    public void setCollectEntity(Object collectEntityId) {
        collectEntity = collectEntityId;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public List<Member> getEntityMembers() {
        return entityMembers;
    }

    public String getNumber() {
        return number;
    }

    public Object getBizRangeId() {
        return bizRangeId;
    }

    public String getName() {
        return name;
    }

    public Object getCentralEntity() {
        return centralEntity;
    }

    public Object getStatus() {
        return status;
    }

    public Set<Long> getApprovers() {
        return approvers;
    }

    public void setNumber(String schemeNumber) {
        number = schemeNumber;
    }

    public void setName(String schemeName) {
        name = schemeName;
    }

    public void setBizRangeId(Long rangeId) {
        bizRangeId = rangeId;
    }

    public void setCentralEntity(Long centralEntityId) {
        centralEntity = centralEntityId;
    }

    public void setStatus(Boolean schemeStatus) {
        status = schemeStatus;
    }

    public java.util.Set<Long> getAccounts() {
        return null;
    }
}
