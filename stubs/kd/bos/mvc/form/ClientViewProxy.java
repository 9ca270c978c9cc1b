// Stand-in, not the real class: only what this project calls, with plain defaults; the client proxy of a view (an
// IClientViewProxy).
package kd.bos.mvc.form;

import java.util.List;

public class ClientViewProxy implements kd.bos.form.IClientViewProxy {

    public void removeAction(String action) {
    }

    @Override
    public void setFieldProperty(String fieldKey, String property, List attaches) {
    }
}
