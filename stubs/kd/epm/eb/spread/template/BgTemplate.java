// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.List;

public class BgTemplate {

    public BgTemplate() {
    }

    public Long getId() {
        return null;
    }

    public Object getCatalog() {
        return null;
    }

    public Long getModelID() {
        return null;
    }

    public Long getDatasetID() {
        return null;
    }

    public void setDimMemDefaultDisplayType(Object intValue) {
    }

    public void setFloatcalculate(Object object) {
    }

    public void setDimRelations(List dimRelations) {
    }

    public void setBizModel(Object busModelId) {
    }

    public int getTemplatetype() {
        return 0;
    }

    public String getIsReadOnly() {
        return null;
    }

    public Long getBizModel() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getDataunit() {
        return null;
    }

    public Object getDimMemDefaultDisplayType() {
        return null;
    }

    public void setDataunit(Object changeunit) {
    }

    public String getNumber() {
        return null;
    }

    public Object getIsDimRelation() {
        return null;
    }

    public Object getVarBase() {
        return null;
    }

    public void setDatasetID(Object dataSet) {
    }

    public void setVarBase(Object string) {
    }

    public List<Long> getDimRelations() {
        return null;
    }

    public void setModelID(Object modelId) {
    }

    public void setName(Object tempId) {
    }

    public void setNumber(Object tempId) {
    }

    public void setCatalog(Object value) {
    }

    public void setStatus(Object string) {
    }

    public Boolean getRunExamineWhenOpenBoolean() {
        return null;
    }

    public Boolean getRunRuleWhenOpenBoolean() {
        return null;
    }

    public void setRunExamineWhenOpenBoolean(Object booleanValue) {
    }

    public void setRunRuleWhenOpenBoolean(Object booleanValue) {
    }

    public boolean getRptReadOnly() {
        return false;
    }

    public Object getFloatcalculate() {
        return null;
    }

    public void setId(Object tempId) {
    }

    public void setTemplatetype(Object value) {
    }

    public void setIsReadOnly(Object isReadOnly) {
    }

    public void setIsDimRelation(Object isrelation) {
    }

    public void setDimRelations(ArrayList arrayList) {
    }

    public void setRptReadOnly(Object rptReadOnly) {
    }

    public void setSpreadType(Object index) {
    }

    public Object getStatus() {
        return null;
    }
}
