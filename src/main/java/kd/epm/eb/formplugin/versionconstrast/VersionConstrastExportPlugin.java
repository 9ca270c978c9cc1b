/*
 * Dialog plugin that closes on cancel and, on export, hands the form to
 * VersionConstrastExportHelper together with the process id found by VersionConstrastHelper.
 */
package kd.epm.eb.formplugin.versionconstrast;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class VersionConstrastExportPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

        this.addClickListeners(new String[]{"btn_cancel","btn_exportexcel"});

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case "btn_cancel":
                this.getView().close();
                break;
            case "btn_exportexcel":
                // The checkboxgpt value becomes a boolean with true as the fallback, and
                // currententityviewid comes from the custom parameters the dialog was opened with.
                new VersionConstrastExportHelper("0",false,
                        Convert.toBool(this.getModel().getValue("checkboxgpt"),true),
                        this.getView().getFormShowParameter().getCustomParam("currententityviewid")).export(this,new VersionConstrastHelper().getProcessId(getView()));
                break;
        }

    }

}
