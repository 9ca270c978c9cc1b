// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.servicehelper;

public class EbOlapServiceHelper {

    public static EbBatchSave getBatchSave() {
        return null;
    }
}
