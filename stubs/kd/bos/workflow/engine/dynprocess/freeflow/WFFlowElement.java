// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement extends WFBaseElement {
}
