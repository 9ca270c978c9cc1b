package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.List;
import java.util.Map;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.spread.template.ITemplateModel;

public class ExcelReportQueryDesigner {

    public ExcelReportQueryDesigner() {
    }

    public ExcelReportQueryDesigner(String string, String string2, String templatemodelStr) {
    }

    public BeforeF7SelectEvent getF7Select(Long modelId, Long dataSetId, String f7Key, Map out_params) {
        return null;
    }

    public List<AdHocSolutionDimMember> loadDimsInfoByTemplateModel(ITemplateModel templateModel) {
        return null;
    }

    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map param) {
        return null;
    }
}
