// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.examine.domain;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;

public class ExamineDto {

    public ExamineDto() {
    }

    public Long getId() {
        return null;
    }

    public Object getFormulaStr() {
        return null;
    }

    public Map<String, java.util.Set<String>> getScopes() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public List<ExamineFormulaExtend> getExamineFormulaExtends() {
        return null;
    }

    public void setId(Object object) {
    }

    public void setName(String name) {
    }

    public void setNumber(String name) {
    }

    public void setDatasetId(Object datasetID) {
    }

    public void setModelId(Object modelID) {
    }

    public void setMainDimension(Object number) {
    }

    public void setFormulaStr(String string) {
    }

    public void setScopes(Map accountMap) {
    }

    public void setExamineCheckTypeEnum(Object object) {
    }

    public void setTolerance(BigDecimal bigDecimal) {
    }

    public void setExamineBehaviorEnum(Object object) {
    }

    public void setDisTempIds(List list) {
    }
}
