// Stand-in, not the real class: only what this project calls, with plain defaults; a data mutex over the runner's one JVM.
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
