// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.centralapproval;

import java.util.concurrent.ExecutorService;

public class CentralAppThreadManager {

    public static ExecutorService getCentralAppProPool() {
        return null;
    }
}
