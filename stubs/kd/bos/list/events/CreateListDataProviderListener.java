// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    default void createListDataProvider(BeforeCreateListDataProviderArgs arg0) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
