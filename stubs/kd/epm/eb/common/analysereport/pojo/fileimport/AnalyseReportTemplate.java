// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.analysereport.pojo.fileimport;

import java.util.List;

/**
 * Every getter here gives null and the setters and six-argument constructor drop their values,
 * unlike the library's template, which keeps them.
 */
public class AnalyseReportTemplate {

    public AnalyseReportTemplate() {
    }

    public AnalyseReportTemplate(String number, String name, String bizModelNum, String bizModelName, String description, String status) {
    }

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getBizModel() {
        return null;
    }

    public Object getBizModelName() {
        return null;
    }

    public void setNumber(Object string) {
    }

    public void setName(Object string) {
    }

    public void setBizModel(Object string) {
    }

    public String getDescription() {
        return null;
    }

    public String getStatus() {
        return null;
    }

    public List<AnalyseTemplateRelVal> getRelValList() {
        return null;
    }

    public String getTempFileUrl() {
        return null;
    }

    public String getTempFileName() {
        return null;
    }

    public void setBizModelId(Long bizModelId) {
    }

    public void setRelValList(List validRelValList) {
    }

    public Object getBizModelId() {
        return null;
    }

    public void addRelVal(AnalyseTemplateRelVal analyseTemplateRelVal) {
    }

    public void setTempFileUrl(String url) {
    }

    public void setTempFileName(String tempFileName) {
    }
}
