// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.qinganalysis.processor;

import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;

public class DataProviderProcessor {

    public DataProviderProcessor() {
    }

    public DataProviderProcessor(Object qingAnalysisDS) {
    }

    public QingMeta buildQingMeta(String dsName) {
        return null;
    }

    public QingData getQingData() {
        return null;
    }
}
