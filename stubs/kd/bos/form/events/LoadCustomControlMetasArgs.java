// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs {

    public List<Map<String, Object>> getItems() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public void setFormWidth(String string) {
    }
}
