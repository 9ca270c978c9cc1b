// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    public Tips() {
    }

    public void setContent(LocaleString content) {
    }

    public void setTriggerType(String triggerType) {
    }

    public void setType(String type) {
    }

    public void setShowIcon(boolean showIcon) {
    }

    public void setLink(boolean link) {
    }

    public void setPlace(String place) {
    }

    public void setIsConfirm(boolean isConfirm) {
    }

    public void setTitle(LocaleString title) {
    }
}
