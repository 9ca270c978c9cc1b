package kd.epm.eb.formplugin.report.designer;

import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;

public class ReportQueryDesignerHelper {

    public static ReportQueryDesignerHelper getInstance() {
        return null;
    }

    public Map<String, Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel, Long dataSetId) {
        return null;
    }

    public void checkDimensionisAll(ITemplateModel templateModel) {
    }

    public String getControlKeyByDimNum(Long modelId, Long dataSetId, String dimNumber, String suffix) {
        return null;
    }

    public Map<String, String> getAllF7Map(Long modelId, Long dataSetId, boolean flag) {
        return null;
    }
}
