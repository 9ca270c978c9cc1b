// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return null;
    }
}
