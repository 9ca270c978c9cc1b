// Stand-in, not the real class: only what this project calls; the bookmarks a WebOffice control answers with (the
// runner's bookmarks: event).
package kd.bos.form.control.events.webOffice.event;

import java.util.List;

public class WebOfficeBookmarkEvent {

    private Object id;
    private List<String> bookmarks;

    public WebOfficeBookmarkEvent() {
    }

    public WebOfficeBookmarkEvent(Object id, List<String> bookmarks) {
        this.id = id;
        this.bookmarks = bookmarks;
    }

    public Object getId() {
        return id;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
