// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

public class ListboxItem {

    public ListboxItem() {
    }

    public ListboxItem(String string, String value) {
    }

    public void setId(String string) {
    }

    public void setContent(Object string) {
    }

    public String getId() {
        return null;
    }
}
