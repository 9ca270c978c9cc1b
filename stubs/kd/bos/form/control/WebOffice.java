// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its data listeners (the
// runner's bookmarks: event answers them, with the id of the last getAllBookmarks) and its upload listeners (save: the host
// stores the document under the given file id and they get afterUpload with it).
package kd.bos.form.control;

import java.util.List;
import kd.bos.form.control.model.WebOfficeMark;

public class WebOffice extends kd.bos.form.control.Control {

    private final List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();
    private String bookmarksId;

    public void addUploadListener(kd.bos.form.control.events.UploadListener analyseTmpWebOfficeBase) {
        uploadListeners.add(analyseTmpWebOfficeBase);
    }

    /** The id the page asked the bookmarks with last (the runner's bookmarks: event answers with it), or null. */
    public String getRunnerBookmarksId() {
        return bookmarksId;
    }

    public void addDataListener(Object analyseTmpWebOfficeBase) {
        getRunnerListeners().add(analyseTmpWebOfficeBase);
    }

    public void setTrackingMode(String userName, Object trackingType) {
    }

    public void save(String fileName, Object fileId) {
        java.util.Map<String, Object> file = new java.util.LinkedHashMap<>();
        file.put("id", fileId);
        file.put("name", fileName);
        file.put("url", fileName);
        kd.bos.form.control.events.UploadEvent uploaded = new kd.bos.form.control.events.UploadEvent(new Object[] {file}, new Object[] {fileName}, getKey());
        new java.util.ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(uploaded));
    }

    public void openNew(Object word) {
    }

    public void open(String docUrl) {
    }

    public void setTitlebar(boolean titlebar) {
    }

    public void setCaption(String caption) {
    }

    public void setMenubar(boolean menubar) {
    }

    public void locateMark(String bookMarkKey) {
    }

    public void getAllBookmarks(String actionId) {
        bookmarksId = actionId;
    }

    public void addMarks(WebOfficeMark[] webOfficeMarks) {
    }

    public void deleteMarks(List bookMarkKeys) {
    }

    public void addTable(String varKey, String[][] stringss) {
    }
}
