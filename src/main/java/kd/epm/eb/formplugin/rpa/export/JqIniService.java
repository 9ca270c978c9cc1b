package kd.epm.eb.formplugin.rpa.export;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.rpa.dao.RpaEntityRefDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;

/**
 * The INI file that goes with an organisation's workbook in an Excel export: what the robot fills in (the organisation of
 * the report system mapped to the entity, the period, version and data type of the scheme), the workbook and its package,
 * the sheets and their templates, and the rows of each float area.
 */
public class JqIniService {

    /**
     * Holder-class idiom: the instance is built on the first getInstance call, and JVM class
     * initialization keeps that thread-safe without locking.
     */
    private static class InnerClass {
        private static final JqIniService instance = new JqIniService();
    }

    public static JqIniService getInstance() {
        return InnerClass.instance;
    }

    private JqIniService() {
    }

    /**
     * floatRowRangeMap must map a template id to a map of row number to range text. It is cast
     * unchecked below, so any other value type fails with ClassCastException only while iterating.
     */
    public String createINIFile(DynamicObject rpaScheme, Long entityId, String fileName, String downloadFileName, Map floatRowRangeMap) {
        long integrationId = rpaScheme.getLong("rpaintegration.id");
        DynamicObject entityRef = RpaEntityRefDao.getInstance().load(entityId, integrationId);
        StringBuilder ini = new StringBuilder();
        ini.append("[task]\r\n");
        line(ini, "file", fileName);
        line(ini, "package", downloadFileName);
        // With no entity mapping for this integration, entityRef is null and the entity keys are
        // still written, with empty values.
        line(ini, "entity", entityRef == null ? null : entityRef.getString("number"));
        line(ini, "entityname", entityRef == null ? null : entityRef.getString("name"));
        line(ini, "reporttype", entityRef == null ? null : entityRef.getString("reporttype"));
        line(ini, "period", rpaScheme.getString("period.number"));
        line(ini, "version", rpaScheme.getString("version.number"));
        line(ini, "datatype", rpaScheme.getString("datatype.number"));
        DynamicObjectCollection sheets = RpaIntegrationSheetDao.getInstance().query(integrationId, null);
        // The [sheets] header is left out entirely when the integration has no sheets.
        if (sheets != null && !sheets.isEmpty()) {
            ini.append("[sheets]\r\n");
            sheets.forEach(sheet -> line(ini, sheet.getString("sheetname"), sheet.getString("template")));
        }
        ((Map<Object, Map<Integer, String>>) floatRowRangeMap).forEach((templateId, rows) -> {
            // E.g. template 12 with row 3 mapped to "A5:F9" gives "[float_12]" and then "3=A5:F9".
            ini.append("[float_").append(templateId).append("]\r\n");
            rows.forEach((row, range) -> line(ini, String.valueOf(row), range));
        });
        return ini.toString();
    }

    private void line(StringBuilder ini, String key, Object value) {
        // Lines end in CRLF, and a null value gives "key=" rather than dropping the key.
        ini.append(key).append('=').append(value == null ? "" : value).append("\r\n");
    }
}
