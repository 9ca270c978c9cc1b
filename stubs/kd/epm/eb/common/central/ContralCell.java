// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.model.Member;

public class ContralCell {

    public ContralCell() {
    }

    public Long getTargetEntity() {
        return null;
    }

    public List<Member> getMembers() {
        return null;
    }

    public List<Member> getOrgMembers() {
        return null;
    }

    public void setTargetEntity(long targetId) {
    }

    public void setMembers(ArrayList arrayList) {
    }

    public void setMembers(List members) {
    }

    public void setOrgMembers(ArrayList arrayList) {
    }

    public void setOrgMembers(List chooseOrg) {
    }
}
