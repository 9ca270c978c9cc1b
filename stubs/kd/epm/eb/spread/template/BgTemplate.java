// Stand-in, not the real class: the template's base info (serializable, it travels in the page cache), keeping what is set.
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.List;

public class BgTemplate implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Object catalog;
    private Long modelID;
    private Long datasetID;
    private Object dimMemDefaultDisplayType;
    private Object floatcalculate;
    private List<Long> dimRelations;
    private Long bizModel;
    private int templatetype;
    private String isReadOnly;
    private String name;
    private String dataunit;
    private String number;
    private Object isDimRelation;
    private Object varBase;
    private Object status;
    private Boolean runExamineWhenOpen;
    private Boolean runRuleWhenOpen;
    private boolean rptReadOnly;
    private Object spreadType;

    public BgTemplate() {
    }

    private static Long toLong(Object o) {
        return o == null || String.valueOf(o).isEmpty() ? null : o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o));
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    public Long getId() {
        return id;
    }

    public Object getCatalog() {
        return catalog;
    }

    public Long getModelID() {
        return modelID;
    }

    public Long getDatasetID() {
        return datasetID;
    }

    public void setDimMemDefaultDisplayType(Object dimMemDefaultDisplayType) {
        this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
    }

    public void setFloatcalculate(Object floatcalculate) {
        this.floatcalculate = floatcalculate;
    }

    public void setDimRelations(List dimRelations) {
        this.dimRelations = dimRelations == null ? null : new ArrayList<>(dimRelations);
    }

    public void setBizModel(Object busModelId) {
        this.bizModel = toLong(busModelId);
    }

    public int getTemplatetype() {
        return templatetype;
    }

    public String getIsReadOnly() {
        return isReadOnly;
    }

    public Long getBizModel() {
        return bizModel;
    }

    public String getName() {
        return name;
    }

    public String getDataunit() {
        return dataunit;
    }

    public Object getDimMemDefaultDisplayType() {
        return dimMemDefaultDisplayType;
    }

    public void setDataunit(Object changeunit) {
        this.dataunit = text(changeunit);
    }

    public String getNumber() {
        return number;
    }

    public Object getIsDimRelation() {
        return isDimRelation;
    }

    public Object getVarBase() {
        return varBase;
    }

    public void setDatasetID(Object dataSet) {
        this.datasetID = toLong(dataSet);
    }

    public void setVarBase(Object varBase) {
        this.varBase = varBase;
    }

    public List<Long> getDimRelations() {
        return dimRelations;
    }

    public void setModelID(Object modelId) {
        this.modelID = toLong(modelId);
    }

    public void setName(Object tempId) {
        this.name = text(tempId);
    }

    public void setNumber(Object tempId) {
        this.number = text(tempId);
    }

    public void setCatalog(Object value) {
        this.catalog = value;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public Boolean getRunExamineWhenOpenBoolean() {
        return runExamineWhenOpen;
    }

    public Boolean getRunRuleWhenOpenBoolean() {
        return runRuleWhenOpen;
    }

    public void setRunExamineWhenOpenBoolean(Object runExamineWhenOpen) {
        this.runExamineWhenOpen = runExamineWhenOpen == null ? null : Boolean.valueOf(String.valueOf(runExamineWhenOpen));
    }

    public void setRunRuleWhenOpenBoolean(Object runRuleWhenOpen) {
        this.runRuleWhenOpen = runRuleWhenOpen == null ? null : Boolean.valueOf(String.valueOf(runRuleWhenOpen));
    }

    public boolean getRptReadOnly() {
        return rptReadOnly;
    }

    public Object getFloatcalculate() {
        return floatcalculate;
    }

    public void setId(Object tempId) {
        this.id = toLong(tempId);
    }

    public void setTemplatetype(Object value) {
        this.templatetype = value == null ? 0 : Integer.parseInt(String.valueOf(value));
    }

    public void setIsReadOnly(Object isReadOnly) {
        this.isReadOnly = text(isReadOnly);
    }

    public void setIsDimRelation(Object isrelation) {
        this.isDimRelation = isrelation;
    }

    public void setDimRelations(ArrayList dimRelations) {
        setDimRelations((List) dimRelations);
    }

    public void setRptReadOnly(Object rptReadOnly) {
        this.rptReadOnly = rptReadOnly != null && Boolean.parseBoolean(String.valueOf(rptReadOnly));
    }

    public void setSpreadType(Object index) {
        this.spreadType = index;
    }

    public Object getStatus() {
        return status;
    }
}
