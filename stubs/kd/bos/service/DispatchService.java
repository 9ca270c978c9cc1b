// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.service;

public class DispatchService {

    public Object invoke(String string, String simpleName, String string2, Object[] objects) {
        return null;
    }
}
