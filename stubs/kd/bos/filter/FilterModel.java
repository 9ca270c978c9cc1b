// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.filter;

import java.util.List;
import kd.bos.entity.filter.FilterScheme;

public class FilterModel {

    public FilterModel() {
    }

    public List<FilterScheme> getSchemeList() {
        return null;
    }

    public void setFormId(Object string) {
    }

    public Object deleteScheme(Object id, StringBuilder errMessage) {
        return null;
    }

    public List<FilterScheme> getAllSchemeList() {
        return null;
    }

    public void updateScheme(Object id, boolean flag, StringBuilder stringBuilder) {
    }

    public List<FilterScheme> getSharedSchemeList() {
        return null;
    }
}
