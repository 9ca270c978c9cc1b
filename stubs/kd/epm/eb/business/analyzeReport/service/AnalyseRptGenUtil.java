// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
// getVarDims: the dimensions the report is opened with (its "json" param); getSaveDataTmpBase: the report record to save.
package kd.epm.eb.business.analyzeReport.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.control.WebOffice;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;

public class AnalyseRptGenUtil {

    public static AnalyseRptGenUtil getInstance() {
        return new AnalyseRptGenUtil();
    }

    public String checkMemberVarValInfo(Object modelId, Map dimMemberVarValInfo, Map refVarInfo) {
        return null;
    }

    public void replaceVar(String wordFileId, List errInfo, Set bookmarks, AnalyseRptEntity templateData, Collection varInfos, Map _paramDimValues, Map dimMemberVarValInfo, WebOffice webOffice) {
    }

    public boolean isOffsetYearVar(String varNum) {
        return false;
    }

    public java.util.Collection<kd.bos.dataentity.entity.DynamicObject> getSaveDataTmpBase(AnalyseRptEntity rptTemp, String dimJson) {
        kd.bos.dataentity.entity.DynamicObject report = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(rptTemp.getFileId(), "eb_analysereport");
        if (report == null) {
            report = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("eb_analysereport");
            report.set("id", rptTemp.getFileId());
        }
        report.set("number", rptTemp.getRptNumber());
        kd.bos.dataentity.entity.LocaleString name = new kd.bos.dataentity.entity.LocaleString();
        Map<String, String> names = kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(String.valueOf(rptTemp.getRptName()), Map.class);
        names.forEach(name::put);
        report.set("name", name);
        report.set("rpttemp", rptTemp.getRptTemp().getId());
        report.set("model", rptTemp.getModelId());
        report.set("dimsjson", dimJson);
        return new java.util.ArrayList<>(java.util.List.of(report));
    }

    public Set<String> getVarDims(AnalyseRptEntity rptTemp, Object analyseRptGenWebOfficePlugin) {
        Object json = ((kd.bos.form.plugin.AbstractFormPlugin) analyseRptGenWebOfficePlugin).getView().getFormShowParameter().getCustomParam("json");
        return json == null ? new java.util.HashSet<>() : new java.util.LinkedHashSet<>(((Map<String, Object>) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json.toString(), Map.class)).keySet());
    }
}
