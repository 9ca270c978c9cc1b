// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return null;
    }
}
