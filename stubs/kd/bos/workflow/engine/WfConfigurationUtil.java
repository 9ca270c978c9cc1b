// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine;

public class WfConfigurationUtil {

    public static Object getCirculationName() {
        return null;
    }

    public static Object getTransferName() {
        return null;
    }

    public static Object getCoordinateName() {
        return null;
    }
}
