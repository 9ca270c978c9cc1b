// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseRptGenWebOfficePlugin;
import kd.epm.eb.formplugin.applytemplate.FormColumnSettingPlugin;
import kd.epm.eb.formplugin.bizRuleGroup2.BizRuleManagePlatformPlugin;
import kd.epm.eb.formplugin.task.BgSubTaskEditPlugin;
import kd.epm.eb.formplugin.taskflow.TaskTransformRelationPlugin;

public class MulBasedataEdit {

    public MulBasedataEdit() {
    }

    public void click() {
    }

    public void addBeforeF7SelectListener(BgSubTaskEditPlugin bgSubTaskEditPlugin) {
    }

    public void addAfterF7SelectListener(BgSubTaskEditPlugin bgSubTaskEditPlugin) {
    }

    public List<QFilter> getQFilters() {
        return null;
    }

    public void addBeforeF7SelectListener(TaskTransformRelationPlugin taskTransformRelationPlugin) {
    }

    public void setKey(String controlKey) {
    }

    public void setModel(Object model) {
    }

    public void setView(Object view) {
    }

    public void setFieldKey(String controlKey) {
    }

    public void setEntryKey(String string) {
    }

    public void addBeforeF7SelectListener(FormColumnSettingPlugin formColumnSettingPlugin) {
    }

    public void addBeforeF7SelectListener(AnalyseRptGenWebOfficePlugin analyseRptGenWebOfficePlugin) {
    }

    public String getFieldKey() {
        return null;
    }

    public void addBeforeF7SelectListener(BizRuleManagePlatformPlugin bizRuleManagePlatformPlugin) {
    }
}
