package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.ArrayList;
import java.util.List;

public class TemplateCatalog {

    public TemplateCatalog() {
    }

    public void setNumber(Object longNumber) {
    }

    public void setLongNumber(Object longNumber) {
    }

    public void setName(Object text) {
    }

    public void setParentId(Object object) {
    }

    public void setTemplates(List excelReportList) {
    }

    public void setTemplates(ArrayList arrayList) {
    }

    public String getLongNumber() {
        return null;
    }

    public void setId(Object longValue) {
    }

    public void setDesq(Object intValue) {
    }

    public Long getId() {
        return null;
    }

    public void setChilderns(Object childCatalog) {
    }
}
