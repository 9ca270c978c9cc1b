// Stand-in, not the real class: only what this project calls; verifyAccount passes a new data source (no id) and one
// created in the current data center (its account id is the request's).
package kd.epm.eb.common.utils;

public class DataSourceUtils {

    public static boolean verifyAccount(Long dataSourceId, String accountId) {
        return dataSourceId == null || dataSourceId == 0L || kd.bos.context.RequestContext.get().getAccountId().equals(accountId);
    }
}
