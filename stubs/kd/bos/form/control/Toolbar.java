// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin;
import kd.epm.eb.formplugin.control.FieldRegisterList;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin;
import kd.epm.eb.formplugin.ruleexec.RuleExecCaseEditPlugin;

public class Toolbar {

    public void addItemClickListener(AnalysisCanvasDesignPlugin analysisCanvasDesignPlugin) {
    }

    public void addItemClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public void addItemClickListener(FieldRegisterList fieldRegisterList) {
    }

    public Object getKey() {
        return null;
    }

    public void addItemClickListener(RuleExecCaseEditPlugin ruleExecCaseEditPlugin) {
    }

    public void itemClick(String string, String string2) {
    }
}
