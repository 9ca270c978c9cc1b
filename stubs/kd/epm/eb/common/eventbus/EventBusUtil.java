// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.eventbus;

import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.eventbus.event.MemberChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;

public class EventBusUtil {

    public static void asyncPost(PropValueChangeEvent propValueChangeEvent) {
    }

    public static void asyncPost(MemberChangeEvent memberChangeEvent) {
    }

    public static void asyncPost(DataSetAddDimEvent addDimEvent) {
    }

    public static void asyncPost(FactoryChangeEvent factoryChangeEvent) {
    }
}
