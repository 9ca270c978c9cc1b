// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.constant;

import java.util.List;

public class TempUserPermConstant {

    public static List<String> HIDE_COLS;

    public static List<String> TEMPLATE_SHOW_COLS;

    public static List<String> TEMPLATE_SHOW_COLS_NAMES;

    public static List<String> USER_SHOW_COLS;

    public static List<String> USER_SHOW_COLS_NAMES;

    public static List<String> ENTITY_SHOW_COLS;

    public static List<String> ENTITY_SHOW_COLS_NAMES;
}
