// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.rpa.dao;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class RpaEntityRefDao {

    public static RpaEntityRefDao getInstance() {
        return new RpaEntityRefDao();
    }

    public void delete(List ids) {
    }

    public DynamicObject[] loadByIntegration(List list) {
        return null;
    }

    public DynamicObject[] load(List ids) {
        return null;
    }

    public List<Long> getEntityIds(Long integrationId) {
        return null;
    }

    public DynamicObject load(Long entityId, long integrationId) {
        return null;
    }

    public Map<Long, Long> loadEntityView(Long integration, List entityIds) {
        return null;
    }

    public void save(List dtoList) {
    }

    public DynamicObject load(Long longValue) {
        return null;
    }

    public boolean entityNumberIsExists(Long id, Long longValue, Long integrationId) {
        return false;
    }

    public boolean numberIsExists(Long id, String number, String reportType, Long integrationId) {
        return false;
    }
}
