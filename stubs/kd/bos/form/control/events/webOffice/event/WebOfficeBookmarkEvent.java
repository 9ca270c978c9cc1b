// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control.events.webOffice.event;

import java.util.List;

public class WebOfficeBookmarkEvent {

    public Object getId() {
        return null;
    }

    public List<String> getBookmarks() {
        return null;
    }
}
