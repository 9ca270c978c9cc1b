// Stand-in, not the real class: only what this project calls; lookup gives the scheduler's dispatch service (kd.bos.service.DispatchService).
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;

public class ServiceLookup {

    public static DispatchService lookup(Class serviceClass, String appId) {
        return new DispatchService();
    }
}
