// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.forecast.model;

public class PredTarget {

    public PredTarget() {
    }

    public void setHashId(String string) {
    }

    public void setName(String string) {
    }

    public void setNumber(String string) {
    }

    public void setSampleName(String string) {
    }

    public void setSampleNumber(String string) {
    }

    public void setDimView(String dimView) {
    }

    public Object getDimView() {
        return null;
    }

    public void setUnPeriodName(String string) {
    }

    public void setUnPeriodNumber(String string) {
    }

    public String getSampleNumber() {
        return null;
    }

    public CharSequence getNumber() {
        return null;
    }

    public String getUnPeriodNumber() {
        return null;
    }

    public Object getDataUnit() {
        return null;
    }

    public CharSequence getHashId() {
        return null;
    }

    public void setDataUnit(Object dataUnit) {
    }
}
