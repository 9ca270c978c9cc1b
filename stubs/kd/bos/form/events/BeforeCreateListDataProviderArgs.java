// Stand-in, not the real class: only what this project calls; a list about to load its rows (source: the list), with
// the data provider a listener sets.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {

    private Object source;
    private Object provider;

    public BeforeCreateListDataProviderArgs() {
    }

    public BeforeCreateListDataProviderArgs(Object source) {
        this.source = source;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.provider = listDataProvider;
    }

    public Object getSource() {
        return source;
    }

    public void setListDataProvider(Object mainSubModelBizRuleCreateListDataProvider) {
        this.provider = mainSubModelBizRuleCreateListDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return provider instanceof ListDataProvider ? (ListDataProvider) provider : null;
    }

}
