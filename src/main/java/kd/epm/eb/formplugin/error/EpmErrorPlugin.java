/*
 * Shows an error page whose labelap label, when present, reports a failure with the view's
 * TRACE_ID custom parameter formatted into the localized message.
 */
package kd.epm.eb.formplugin.error;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Label;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;

public class EpmErrorPlugin extends AbstractFormPlugin {
	@Override
    public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		
		Label label = (Label) this.getControl("labelap");
		if (label!=null) {
			String traceId = (String) PluginUtils.getCustomParams(getView(), "TRACE_ID");
	        label.setText(ResManager.loadResFormat("功能发生异常，程序员正在紧张修复中(tranceId:%1)。",
	    			"EpmErrorPlugin_0", "epm-eb-formplugin", traceId));
		}
		

	}
}
