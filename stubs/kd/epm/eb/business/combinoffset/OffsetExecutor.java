// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.combinoffset;

public class OffsetExecutor {

    public OffsetExecutor() {
    }

    public OffsetExecutor(Object param, Object pageId, String traceId) {
    }

    public void execute() {
    }
}
