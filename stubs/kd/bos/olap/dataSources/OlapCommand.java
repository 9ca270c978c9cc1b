// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.olap.dataSources;

public class OlapCommand {

    public OlapCommand() {
    }

    public OlapCommand(Object connection, Object computing) {
    }

    public void executeCompute() {
    }
}
