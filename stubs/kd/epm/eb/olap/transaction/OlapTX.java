// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.transaction;

public class OlapTX {

    public static OlapTXHandle required(String string) {
        return null;
    }
}
