// Stand-in, not the real class: only what this project calls; a canvas's page settings as its stored JSON gives them (any
// key, e.g. width, bg, url), kept as a JSON object.
package kd.epm.eb.business.analysiscanvas.model;

public class PageConfig extends com.alibaba.fastjson.JSONObject {

    public void setUrl(String imgUrl) {
        put("url", imgUrl);
    }
}
