// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.api;

public class WorkflowElement<T> {

    public String getNumber() {
        return null;
    }
}
