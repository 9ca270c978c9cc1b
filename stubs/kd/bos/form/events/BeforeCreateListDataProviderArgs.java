// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {

    public void setListDataProvider(ListDataProvider listDataProvider) {
    }

    public Object getSource() {
        return null;
    }

    public void setListDataProvider(Object mainSubModelBizRuleCreateListDataProvider) {
    }

}
