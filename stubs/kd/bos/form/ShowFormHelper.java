// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static FormShowParameter createCustomMobileTreeListF7ShowForm(String memberTreemodelByNumber, ListShowParameter listShowParameter, Object primaryField, Object pageRow) {
        return null;
    }

    public static ListShowParameter createShowListForm(Object memberKey, Object multiple) {
        return null;
    }
}
