// Stand-in, not the real class: only what this project calls; the data center of an EAS data source is the datacenter
// of its isc_data_source record (the EAS system itself is outside).
package kd.epm.eb.business.easupgrade.utils;

public class EASUpgradeUtils {

    public static String getDataCenter(Long esDbId) {
        kd.bos.dataentity.entity.DynamicObject source = kd.bos.runner.Store.byId("isc_data_source", esDbId);
        return source == null ? null : source.getString("datacenter");
    }
}
