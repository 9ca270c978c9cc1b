// Stand-in, not the real class: only what this project calls, with plain defaults; no saved filter scheme (the lists are empty).
package kd.bos.filter;

import java.util.List;
import kd.bos.entity.filter.FilterScheme;

public class FilterModel {

    public FilterModel() {
    }

    public List<FilterScheme> getSchemeList() {
        return new java.util.ArrayList<>();
    }

    public void setFormId(Object formId) {
    }

    public Object deleteScheme(Object id, StringBuilder errMessage) {
        return null;
    }

    public List<FilterScheme> getAllSchemeList() {
        return new java.util.ArrayList<>();
    }

    public void updateScheme(Object id, boolean flag, StringBuilder stringBuilder) {
    }

    public List<FilterScheme> getSharedSchemeList() {
        return new java.util.ArrayList<>();
    }
}
