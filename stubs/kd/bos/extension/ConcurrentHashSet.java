// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.extension;

import java.util.ArrayList;

public class ConcurrentHashSet<T> extends ArrayList<String> {
}
