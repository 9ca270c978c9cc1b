/*
 * Dimension-member import plugin whose click override simply delegates to DimMemImportBasePlugin.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.EventObject;

public class ChangeTypeMemberImport extends DimMemImportBasePlugin {
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
