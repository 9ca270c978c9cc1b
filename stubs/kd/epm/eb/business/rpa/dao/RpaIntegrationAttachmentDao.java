// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; getExcelFileUrl
// gives the url (ffileid) of the integration's Excel attachment, its bos_attachment record (finterid) named .xls/.xlsx, in the store;
// checkAttachmentExisted whether the integration has a bos_attachment record.
package kd.epm.eb.business.rpa.dao;

public class RpaIntegrationAttachmentDao {

    public static RpaIntegrationAttachmentDao getInstance() {
        return new RpaIntegrationAttachmentDao();
    }

    public String getExcelFileUrl(long rpaIntegrationId) {
        return kd.bos.runner.Store.find("bos_attachment", new kd.bos.orm.query.QFilter("finterid", "=", rpaIntegrationId), "id", 0).stream()
                .filter(a -> a.getString("name").toLowerCase().matches(".*\\.xlsx?")).map(a -> a.getString("ffileid")).findFirst().orElse(null);
    }

    public String getExcelFileUrl(Long integrationId) {
        return getExcelFileUrl(integrationId.longValue());
    }

    public boolean checkAttachmentExisted(Long primaryKeyValue) {
        return !kd.bos.runner.Store.find("bos_attachment", new kd.bos.orm.query.QFilter("finterid", "=", primaryKeyValue), null, 0).isEmpty();
    }
}
