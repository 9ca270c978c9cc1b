// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.function.Function;

public class Builder {

    public static Builder of(Function function) {
        return null;
    }
}
