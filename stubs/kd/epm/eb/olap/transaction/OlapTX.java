// Stand-in, not the real class: only what this project calls, with plain defaults; required gives a handle (the OLAP stand-in writes at once: nothing to commit or roll back).
package kd.epm.eb.olap.transaction;

public class OlapTX {

    public static OlapTXHandle required(String txName) {
        return new OlapTXHandle();
    }
}
