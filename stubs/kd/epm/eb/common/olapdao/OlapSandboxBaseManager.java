// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.olapdao;

public class OlapSandboxBaseManager implements IOlapSandboxManager {

    public OlapSandboxBaseManager() {
    }
}
