// Stand-in, not the real class: only what this project calls, a plain data holder (id, number, formula, scopes kept).
package kd.epm.eb.common.examine.domain;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;

public class ExamineDto {

    public ExamineDto() {
    }

    private Long id;
    private String number;
    private Object formulaStr;
    private Map<String, java.util.Set<String>> scopes;

    public Long getId() {
        return id;
    }

    public Object getFormulaStr() {
        return formulaStr;
    }

    public Map<String, java.util.Set<String>> getScopes() {
        return scopes;
    }

    public String getNumber() {
        return number;
    }

    public List<ExamineFormulaExtend> getExamineFormulaExtends() {
        return null;
    }

    public void setId(Object id) {
        this.id = id == null ? null : Long.valueOf(id.toString());
    }

    public void setName(String name) {
    }

    public void setNumber(String name) {
        this.number = name;
    }

    public void setDatasetId(Object datasetID) {
    }

    public void setModelId(Object modelID) {
    }

    public void setMainDimension(Object number) {
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public void setScopes(Map accountMap) {
        this.scopes = accountMap;
    }

    public void setExamineCheckTypeEnum(Object examineCheckTypeEnum) {
    }

    public void setTolerance(BigDecimal tolerance) {
    }

    public void setExamineBehaviorEnum(Object examineBehaviorEnum) {
    }

    public void setDisTempIds(List disTempIds) {
    }
}
