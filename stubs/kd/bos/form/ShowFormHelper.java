// Stand-in, not the real class: createShowListForm gives the list (bos_listf7) of the entity asked for; the rest are plain defaults.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static FormShowParameter createCustomMobileTreeListF7ShowForm(String memberTreemodelByNumber, ListShowParameter listShowParameter, Object primaryField, Object pageRow) {
        return null;
    }

    public static ListShowParameter createShowListForm(Object memberKey, Object multiple) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(String.valueOf(memberKey));
        parameter.setMultiSelect(Boolean.TRUE.equals(multiple));
        return parameter;
    }
}
