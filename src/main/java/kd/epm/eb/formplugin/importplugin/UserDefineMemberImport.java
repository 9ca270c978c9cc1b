/*
 * User-defined dimension member import plugin whose click simply delegates to
 * DimMemImportBasePlugin.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.EventObject;

/**
 * 自定义维度导入
 */
public class UserDefineMemberImport extends DimMemImportBasePlugin {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
