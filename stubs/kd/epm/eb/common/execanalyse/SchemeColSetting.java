// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

public class SchemeColSetting {

    public SchemeColSetting() {
    }

    public boolean getShow() {
        return false;
    }

    public SchemeColType getColType() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getShowName() {
        return null;
    }

    public String getAnalyseInfo() {
        return null;
    }

    public Object getDesc() {
        return null;
    }

    public boolean getNew() {
        return false;
    }

    public Long getId() {
        return null;
    }

    public void setShowName(String string) {
    }

    public void setDesc(String string) {
    }

    public void setId(long id) {
    }

    public void setNew(boolean flag) {
    }

    public void setColType(Object object) {
    }

    public void setSchemeId(Long schemeId) {
    }

    public void setShow(Object flag) {
    }

    public void setAnalyseInfo(String exprDisplay) {
    }

    public void setFormula(Object object) {
    }

    public int getOrder() {
        return 0;
    }

    public String getFormula() {
        return null;
    }

    public void setOrder(Object order) {
    }

    public Long getSchemeId() {
        return null;
    }

    public void setId(Long pkId) {
    }

    public void setNumber(Object object) {
    }

    public void setSchemeId(long schemeId) {
    }
}
