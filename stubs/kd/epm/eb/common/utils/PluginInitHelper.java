// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;


public class PluginInitHelper {

    public PluginInitHelper() {
    }

    public PluginInitHelper(Object view) {
    }

    public void initView(Object dynamicReportProcess) {
    }

}
