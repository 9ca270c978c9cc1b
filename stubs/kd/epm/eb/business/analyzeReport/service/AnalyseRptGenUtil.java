// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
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
        return null;
    }

    public Set<String> getVarDims(AnalyseRptEntity rptTemp, Object analyseRptGenWebOfficePlugin) {
        return null;
    }
}
