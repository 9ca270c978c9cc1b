// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.common.utils.pkgversioncheck;

public class PkgVersionCheckService {

    public static PkgVersionCheckService getInstance() {
        return new PkgVersionCheckService();
    }

    public boolean checkPkgVersionOverOrDefault(String className, String version, boolean defaultValue) {
        return false;
    }
}
