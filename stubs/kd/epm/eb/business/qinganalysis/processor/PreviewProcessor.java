// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.processor;

public class PreviewProcessor {

    public PreviewProcessor() {
    }

    public PreviewProcessor(Long qingDsId, Object spreadContainer, Object modelCache, Object dataModel) {
    }
}
