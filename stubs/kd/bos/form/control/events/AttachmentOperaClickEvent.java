// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events;

import java.util.Map;

public class AttachmentOperaClickEvent {

    public String getOperaKey() {
        return null;
    }

    public Map<String, Object> getAttachmentInfo() {
        return null;
    }
}
