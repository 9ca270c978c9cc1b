// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.taskcenter.plugin;

public class ApprovalPageAddSignPlugin {

    public ApprovalPageAddSignPlugin() {
    }

    public Object getPluginName() {
        return null;
    }
}
