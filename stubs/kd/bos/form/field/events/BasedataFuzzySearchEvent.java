// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.field.events;

import java.util.List;

public class BasedataFuzzySearchEvent {

    public List<Object> getQueryData() {
        return null;
    }
}
