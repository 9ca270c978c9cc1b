// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin;
import kd.epm.eb.formplugin.memberf7.memberF7New.MemberLeftTreeF7;
import kd.epm.eb.formplugin.report.query.ReportShareListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.reportscheme.ReportSchemeListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.BgTaskPackageListPlugin;
import kd.epm.eb.formplugin.versioncopy.VersionDataValidationPlugin;

public class FilterContainer {

    public void getContext() {
    }

    public void setBillFormId(String string) {
    }

    public void addFilterContainerInitListener(ReportSchemeListPlugin reportSchemeListPlugin) {
    }

    public void addSearchClickListener(Function function) {
    }

    public void addBeforeF7SelectListener(Function function) {
    }

    public void addFilterContainerInitListener(ReportPreparationListPlugin reportPreparationListPlugin) {
    }

    public void setTitle(LocaleString localeString) {
    }

    public void addFilterContainerInitListener(AnalysisCanvasListPlugin analysisCanvasListPlugin) {
    }

    public void addFilterContainerInitListener(BgTaskPackageListPlugin bgTaskPackageListPlugin) {
    }

    public void addAfterSearchClickListener(Function function) {
    }

    public void addFilterContainerInitListener(BgTaskExecutePlugin bgTaskExecutePlugin) {
    }

    public void addBeforeF7SelectListener(ReportShareListPlugin reportShareListPlugin) {
    }

    public void addFilterContainerInitListener(ReportShareListPlugin reportShareListPlugin) {
    }

    public void addSearchClickListener(Consumer consumer) {
    }

    public void addSearchClickListener(MemberLeftTreeF7 memberLeftTreeF7) {
    }

    public void addFilterContainerInitListener(VersionDataValidationPlugin versionDataValidationPlugin) {
    }

    public Map<String, Object> createClientConfig() {
        return null;
    }
}
