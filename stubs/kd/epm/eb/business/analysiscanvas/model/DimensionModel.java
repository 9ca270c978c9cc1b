// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.model;

import java.util.List;

public class DimensionModel {

    public DimensionModel() {
    }

    public boolean getS() {
        return false;
    }

    public String getRelSelectId() {
        return null;
    }

    public String getDim() {
        return null;
    }

    public void setS(boolean s) {
    }

    public void setDim(Object varDim) {
    }

    public void setS(Boolean s) {
    }

    public List<MemberModel> getMems() {
        return null;
    }

    public void setRelSelectId(Object relSelectId) {
    }

    public void setMems(Object mems) {
    }
}
