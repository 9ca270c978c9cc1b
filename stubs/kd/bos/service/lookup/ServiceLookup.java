// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;

public class ServiceLookup {

    public static DispatchService lookup(Class classValue, String string) {
        return null;
    }
}
