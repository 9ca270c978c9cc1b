// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.metadata.devportal;

import java.util.List;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {

    public List<AppMenuElement> getAppMenus() {
        return null;
    }
}
