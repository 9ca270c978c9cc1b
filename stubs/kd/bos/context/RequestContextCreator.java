// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createForThreadPool() {
        return null;
    }

    public static void restoreForThreadPool(RequestContext context) {
    }
}
