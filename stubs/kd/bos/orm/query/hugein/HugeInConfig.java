// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.query.hugein;

public class HugeInConfig {

    public static int inMaxSize() {
        return 0;
    }
}
