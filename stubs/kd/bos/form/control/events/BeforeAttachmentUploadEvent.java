// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public class BeforeAttachmentUploadEvent {

    public List<Map<String, Object>> getSourceAttachments() {
        return null;
    }

    public java.util.List<java.util.Map<String, Object>> getCancelAttachments() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }

    public void setMsg(Object msg) {
    }
}
