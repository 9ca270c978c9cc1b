// Stand-in, not the real class: only what this project calls, with plain defaults; getReport(long), and (Long), gives a report per sheet
// mapping of the integration in the store (by lower-case sheet name), createXML lists the CSV files of an export.
package kd.epm.eb.business.rpa;

import java.util.Map;
import kd.epm.eb.business.rpa.model.JQReport;

public class RpaXmlOperatorHelper {

    public static Map<String, JQReport> getReport(long integrationId) {
        Map<String, JQReport> reports = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject sheet : kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao.getInstance().query(integrationId, null)) {
            reports.put(sheet.getString("sheetname").toLowerCase(), new JQReport());
        }
        return reports;
    }

    public static String createXML(long integrationId, Map csvFileMap) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n<files integration=\"" + integrationId + "\">\r\n");
        ((Map<String, org.apache.commons.lang3.tuple.Pair<String, StringBuilder>>) csvFileMap).forEach((sheet, file) ->
                xml.append("  <file sheet=\"").append(sheet).append("\" name=\"").append(file.getLeft()).append(".csv\"/>\r\n"));
        return xml.append("</files>\r\n").toString();
    }

    public static Map<String, JQReport> getReport(Long rpaIntegrationId) {
        return getReport(rpaIntegrationId.longValue());
    }
}
