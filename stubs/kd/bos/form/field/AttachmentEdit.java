// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field;

import kd.bos.form.BindingContext;

public class AttachmentEdit extends kd.bos.form.control.Control {

    public void addBeforeUploadListener(Object adjustRecordPlugin) {
    }

    public Object getBindingValue(BindingContext bindingContext) {
        return null;
    }
}
