// Stand-in, not the real class: only what this project calls; getBatchSave gives a batch writing the cube cells (EbBatchSave).
package kd.epm.eb.business.servicehelper;

public class EbOlapServiceHelper {

    public static EbBatchSave getBatchSave() {
        return new EbBatchSave();
    }
}
