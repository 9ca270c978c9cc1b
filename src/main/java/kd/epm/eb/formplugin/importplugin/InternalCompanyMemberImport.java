/*
 * Internal company member import plugin; its click only delegates to DimMemImportBasePlugin.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.EventObject;

/**
 * 内部公司成员导入
 */
public class InternalCompanyMemberImport extends DimMemImportBasePlugin {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
