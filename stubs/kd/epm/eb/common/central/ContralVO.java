// Stand-in, not the real class: only what this project calls; a control scheme: its id, number, description, model, business
// model, control dimension (kept as the model cache's dimension), account members, range cells and enable flag.
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class ContralVO {

    private Long id;
    private String number;
    private Object description;
    private Long modelId;
    private Long bussinessModelId;
    private kd.epm.eb.common.cache.impl.Dimension controlDimension;
    private List<Member> accountMembers;
    private List<ContralCell> cells;
    private Object enable;

    public ContralVO() {
    }

    public Long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }

    public Object getDescription() {
        return description;
    }

    public Object isEnable() {
        return enable;
    }

    public kd.epm.eb.common.cache.impl.Dimension getControlDimension() {
        return controlDimension;
    }

    public List<Member> getAccountMembers() {
        return accountMembers;
    }

    public Object getBussinessModelId() {
        return bussinessModelId;
    }

    public List<ContralCell> getCells() {
        return cells;
    }

    public void setId(Object longValue) {
        this.id = longValue == null ? null : Long.valueOf(longValue.toString());
    }

    public void setNumber(Object string) {
        this.number = string == null ? null : string.toString();
    }

    public void setDescription(Object localeString) {
        this.description = localeString;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setBussinessModelId(Long bussModelId) {
        this.bussinessModelId = bussModelId;
    }

    public void setControlDimension(Dimension dimension) {
        this.controlDimension = new kd.epm.eb.common.cache.impl.Dimension();
        controlDimension.setId(dimension.getId());
        controlDimension.setNumber(dimension.getNumber());
        controlDimension.setName(dimension.getName());
    }

    public void setAccountMembers(List lists) {
        this.accountMembers = lists;
    }

    public void setCells(ArrayList arrayList) {
        this.cells = arrayList;
    }

    public void setEnable(Object booleanValue) {
        this.enable = booleanValue;
    }
}
