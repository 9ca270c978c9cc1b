// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    default void createListColumns(BeforeCreateListColumnsArgs args) {
    }
}
