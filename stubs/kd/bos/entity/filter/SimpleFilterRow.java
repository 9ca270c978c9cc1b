// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.filter;

import java.util.ArrayList;

public class SimpleFilterRow {

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(Object beforeMark, String compareTypeId, String field, Object afterMark, String string, ArrayList arrayList) {
    }

    public String getFieldName() {
        return null;
    }

    public void setFieldName(String string) {
    }
}
