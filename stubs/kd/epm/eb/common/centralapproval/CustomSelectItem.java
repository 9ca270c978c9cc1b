// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.centralapproval;

public class CustomSelectItem {

    public CustomSelectItem() {
    }

    public CustomSelectItem(String colDimNumber, Object title) {
    }

    public String getKey() {
        return null;
    }

    public Boolean getVisible() {
        return null;
    }

    public Boolean getEnable() {
        return null;
    }

    public void setKey(String key_afterChange) {
    }

    public String getName() {
        return null;
    }

    public Object getMustInput() {
        return null;
    }
}
