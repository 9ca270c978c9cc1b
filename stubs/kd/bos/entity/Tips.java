// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    public Tips() {
    }

    public void setContent(LocaleString localeString) {
    }

    public void setTriggerType(String string) {
    }

    public void setType(String string) {
    }

    public void setShowIcon(boolean flag) {
    }

    public void setLink(boolean flag) {
    }

    public void setPlace(String string) {
    }

    public void setIsConfirm(boolean flag) {
    }

    public void setTitle(LocaleString localeString) {
    }
}
