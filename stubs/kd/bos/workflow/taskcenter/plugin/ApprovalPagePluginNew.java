// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.taskcenter.plugin;

public class ApprovalPagePluginNew {

    public ApprovalPagePluginNew() {
    }

    public Object getPluginName() {
        return null;
    }
}
