// Stand-in, not the real class: only what this project calls, with plain defaults; its enter listeners are kept (the runner's searchenter:),
// and the text typed into it (getSearchKey).
package kd.bos.form.control;

import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends kd.bos.form.control.Control {

    public void addEnterListener(Consumer<kd.bos.form.control.events.SearchEnterEvent> consumer) {
        getRunnerListeners().add(consumer);
    }

    private String searchKey;

    public String getSearchKey() {
        return searchKey;
    }

    public String getKey() {
        return super.getKey();
    }

    public void addEnterListener(Object reportPreparationListPlugin) {
        getRunnerListeners().add(reportPreparationListPlugin);
    }

    public void addEnterListener(SearchEnterListener searchEnterListener) {
        getRunnerListeners().add(searchEnterListener);
    }

    public void setSearchKey(String searchText) {
        searchKey = searchText;
    }

}
