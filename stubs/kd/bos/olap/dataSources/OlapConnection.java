// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.olap.dataSources;

public class OlapConnection {

    public void Close() {
    }
}
