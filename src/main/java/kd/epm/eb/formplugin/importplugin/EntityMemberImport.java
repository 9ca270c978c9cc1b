/*
 * Dimension member import form that keeps the base plugin's click and import behaviour.
 */
package kd.epm.eb.formplugin.importplugin;

import java.util.EventObject;

/**
 * @Description 维度导入
 **/
public class EntityMemberImport extends DimMemImportBasePlugin{

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

}
