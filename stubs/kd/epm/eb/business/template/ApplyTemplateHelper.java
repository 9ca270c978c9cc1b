// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.template;

import java.util.List;

public class ApplyTemplateHelper {

    public static String createBillEntityTable(List collect, String tableEndName, boolean isBizTable) {
        return null;
    }
}
