// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.sonmodel;

import java.util.Set;
import kd.bos.orm.query.QFilter;

public class ControlParam {

    public ControlParam() {
    }

    public ControlParam(Long modelId, String baseName, Object controlType, int modelType, String controlField) {
    }

    public Set<Long> getDeleteIds() {
        return null;
    }

    public Object getDataMete() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public Object getNumbers() {
        return null;
    }

    public String getControlDimensionNumber() {
        return null;
    }

    public int getControlModelType() {
        return 0;
    }

    public void setModelTag(String modelTag) {
    }

    public void setDataMete(String dataMeta) {
    }

    public void setAddAndUpdate(Boolean addAndUpdate) {
    }

    public void setControlDimensionNumber(Object number) {
    }

    public void setDeleteIds(Set mainSubSelectRowIds) {
    }

    public void setNumbers(Set numbers) {
    }

    public void setAddValidateQFilter(QFilter qFilter) {
    }

    public void setCustomQFilter(QFilter customQFilter) {
    }
}
