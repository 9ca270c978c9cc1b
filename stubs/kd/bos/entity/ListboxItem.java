// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity;

public class ListboxItem {

    public ListboxItem() {
    }

    public ListboxItem(String id, String value) {
    }

    public void setId(String id) {
    }

    public void setContent(Object content) {
    }

    public String getId() {
        return null;
    }
}
