// Stand-in, not the real class: only what this project calls; a column of an apply template keeping what is set (BaseColumn's
// properties, read back from the template's JSON), its ColumnEnum type set by its class.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import kd.bos.form.field.ComboItem;

public class EnumColumn extends BaseColumn {

    public EnumColumn() {
        put("type", ColumnEnum.Enum);
    }

    public void setSort(int sort) {
        put("sort", sort);
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public void setIsmustinput(Boolean mustInput) {
        put("ismustinput", mustInput);
    }

    public void setIspullfrommodel(Boolean pullFromModel) {
        put("ispullfrommodel", pullFromModel);
    }

    public void setIsdoubletitle(Boolean doubleTitle) {
        put("isdoubletitle", doubleTitle);
    }

    public void setGrouptitle(String groupTitle) {
        put("grouptitle", groupTitle);
    }

    public void setEnumdata(List comboItemList) {
        put("enumdata", comboItemList);
    }

    public String getKey() {
        return prop("key", String.class);
    }

    public List<ComboItem> getEnumdata() {
        return prop("enumdata", new com.alibaba.fastjson.TypeReference<List<ComboItem>>() {}.getType());
    }
}
