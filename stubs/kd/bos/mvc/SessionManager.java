// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {

    public static IFormView getCurrent() {
        return null;
    }
}
