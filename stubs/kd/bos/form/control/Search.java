// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import java.util.function.Consumer;
import java.util.function.Function;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends kd.bos.form.control.Control {

    public void addEnterListener(Consumer<kd.bos.form.control.events.SearchEnterEvent> consumer) {
    }

    public String getSearchKey() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public void addEnterListener(Object reportPreparationListPlugin) {
    }

    public void addEnterListener(SearchEnterListener searchEnterListener) {
    }

    public void setSearchKey(String string) {
    }

}
