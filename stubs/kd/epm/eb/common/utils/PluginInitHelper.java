// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;

public class PluginInitHelper {

    public PluginInitHelper() {
    }

    public PluginInitHelper(Object view) {
    }

    public void initView(DynamicReportProcess dynamicReportProcess) {
    }

    public void initView(FixReportProcess fixReportProcess) {
    }
}
