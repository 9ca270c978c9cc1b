// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc.form;

import java.util.List;

public class ClientViewProxy {

    public void removeAction(String string) {
    }

    public void setFieldProperty(String string, String string2, List attaches) {
    }
}
