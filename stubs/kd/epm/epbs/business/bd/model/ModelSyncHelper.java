// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.business.bd.model;

public class ModelSyncHelper {

    public static void saveEpbsModel(Object toModelID, Object string) {
    }
}
