// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.form.BindingContext;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;

public class AttachmentEdit {

    public void addBeforeUploadListener(AdjustRecordPlugin adjustRecordPlugin) {
    }

    public Object getBindingValue(BindingContext bindingContext) {
        return null;
    }
}
