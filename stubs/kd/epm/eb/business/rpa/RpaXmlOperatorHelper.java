// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa;

import java.util.Map;
import kd.epm.eb.business.rpa.model.JQReport;

public class RpaXmlOperatorHelper {

    public static Map<String, JQReport> getReport(long integrationId) {
        return null;
    }

    public static String createXML(long integrationId, Map csvFileMap) {
        return null;
    }

    public static Map<String, JQReport> getReport(Long rpaIntegrationId) {
        return null;
    }
}
