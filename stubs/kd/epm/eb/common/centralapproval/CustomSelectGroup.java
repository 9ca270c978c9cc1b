// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

import java.util.List;

public class CustomSelectGroup {

    public CustomSelectGroup() {
    }

    /**
     * setKey and setName keep nothing here, so getKey and getName give null.
     */
    public void setKey(String key) {
    }

    public void setName(Object name) {
    }

    public void setSetting(CustomSelectItemSetting setting) {
    }

    public void setCustomSelectItems(List customSelectItems) {
    }

    public List<CustomSelectItem> getCustomSelectItems() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getName() {
        return null;
    }

    public Boolean getDivideShow() {
        return null;
    }

    public CustomSelectItemSetting getSetting() {
        return null;
    }

    public Object getTypeIndex() {
        return null;
    }
}
