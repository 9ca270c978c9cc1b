// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;

public class CentralScheme {

    public CentralScheme() {
    }

    public Object getCollectEntity() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setCollectEntity(Object longValue) {
    }

    public List<Member> getAccountMembers() {
        return null;
    }

    public List<Member> getEntityMembers() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getBizRangeId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Object getCentralEntity() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Set<Long> getApprovers() {
        return null;
    }

    public void setNumber(String string) {
    }

    public void setName(String string) {
    }

    public void setBizRangeId(Long longValue) {
    }

    public void setCentralEntity(Long longValue) {
    }

    public void setStatus(Boolean booleanValue) {
    }

    public java.util.Set<Long> getAccounts() {
        return null;
    }
}
