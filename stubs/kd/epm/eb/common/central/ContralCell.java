// Stand-in, not the real class: only what this project calls; a range row of a control scheme: its target organisation, the
// members of the control dimension and the organisation members (serializable: pages keep cells in their page cache).
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.model.Member;

public class ContralCell implements java.io.Serializable {

    private Long targetEntity;
    private List<Member> members;
    private List<Member> orgMembers;

    public ContralCell() {
    }

    public Long getTargetEntity() {
        return targetEntity;
    }

    public List<Member> getMembers() {
        return members;
    }

    public List<Member> getOrgMembers() {
        return orgMembers;
    }

    public void setTargetEntity(long targetId) {
        this.targetEntity = targetId;
    }

    public void setMembers(ArrayList arrayList) {
        this.members = arrayList;
    }

    public void setMembers(List members) {
        this.members = members;
    }

    public void setOrgMembers(ArrayList arrayList) {
        this.orgMembers = arrayList;
    }

    public void setOrgMembers(List chooseOrg) {
        this.orgMembers = chooseOrg;
    }
}
