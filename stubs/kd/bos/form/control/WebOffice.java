// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps its data listeners (the
// runner's bookmarks: event answers them).
package kd.bos.form.control;

import java.util.List;
import kd.bos.form.control.model.WebOfficeMark;

public class WebOffice extends kd.bos.form.control.Control {

    public void addUploadListener(kd.bos.form.control.events.UploadListener analyseTmpWebOfficeBase) {
    }

    public void addDataListener(Object analyseTmpWebOfficeBase) {
        getRunnerListeners().add(analyseTmpWebOfficeBase);
    }

    public void setTrackingMode(String userName, Object object) {
    }

    public void save(String fileName, Object object) {
    }

    public void openNew(Object word) {
    }

    public void open(String docUrl) {
    }

    public void setTitlebar(boolean flag) {
    }

    public void setCaption(String caption) {
    }

    public void setMenubar(boolean flag) {
    }

    public void locateMark(String bookMarkKey) {
    }

    public void getAllBookmarks(String string) {
    }

    public void addMarks(WebOfficeMark[] webOfficeMarks) {
    }

    public void deleteMarks(List list) {
    }

    public void addTable(String varKey, String[][] stringss) {
    }
}
