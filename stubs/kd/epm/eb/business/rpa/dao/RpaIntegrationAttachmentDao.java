// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa.dao;

public class RpaIntegrationAttachmentDao {

    public static RpaIntegrationAttachmentDao getInstance() {
        return new RpaIntegrationAttachmentDao();
    }

    public String getExcelFileUrl(long rpaIntegrationId) {
        return null;
    }

    public String getExcelFileUrl(Long integrationId) {
        return null;
    }

    public boolean checkAttachmentExisted(Long longValue) {
        return false;
    }
}
