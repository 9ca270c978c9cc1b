// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.portal.service;

import java.util.List;
import kd.bos.portal.service.bo.Version;

public class VersionService {

    public static List<Version> getVersionInfos() {
        return null;
    }
}
