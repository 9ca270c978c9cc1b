// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.pkgversioncheck;

public class PkgVersionCheckService {

    public static PkgVersionCheckService getInstance() {
        return null;
    }

    public boolean checkPkgVersionOverOrDefault(String string, String string2, boolean flag) {
        return false;
    }
}
