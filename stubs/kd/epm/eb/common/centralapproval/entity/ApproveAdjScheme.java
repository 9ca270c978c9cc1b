// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval.entity;

public class ApproveAdjScheme {

    public ApproveAdjScheme() {
    }

    public void setName(String name) {
    }

    public void setNumber(String number) {
    }

    public void setBusinessModelId(Long businessModelId) {
    }

    public void setModelId(Long modelId) {
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Object getBusinessModelId() {
        return null;
    }

    public Object getModelId() {
        return null;
    }
}
