// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class ContralVO {

    public ContralVO() {
    }

    public String getNumber() {
        return null;
    }

    public Object getDescription() {
        return null;
    }

    public Object isEnable() {
        return null;
    }

    public kd.epm.eb.common.cache.impl.Dimension getControlDimension() {
        return null;
    }

    public List<Member> getAccountMembers() {
        return null;
    }

    public Object getBussinessModelId() {
        return null;
    }

    public List<ContralCell> getCells() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setNumber(Object string) {
    }

    public void setDescription(Object localeString) {
    }

    public void setModelId(Long modelId) {
    }

    public void setBussinessModelId(Long bussModelId) {
    }

    public void setControlDimension(Dimension dimension) {
    }

    public void setAccountMembers(List lists) {
    }

    public void setCells(ArrayList arrayList) {
    }

    public void setEnable(Object booleanValue) {
    }
}
