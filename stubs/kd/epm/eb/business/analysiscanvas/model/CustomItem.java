// Stand-in, not the real class: only what this project calls; an item of a canvas as its stored JSON gives it (id, name,
// title, type and its configuration c), read and written by fastjson through these accessors.
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class CustomItem {

    private String id;
    private String name;
    private String title;
    private String type;
    private JSONObject c;

    public CustomItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getC() {
        return c;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setC(JSONObject c) {
        this.c = c;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(Object id) {
        this.id = id == null ? null : String.valueOf(id);
    }
}
