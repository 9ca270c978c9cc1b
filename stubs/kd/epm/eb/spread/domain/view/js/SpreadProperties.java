// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.domain.view.js;

public class SpreadProperties {

    public static class UpdataValueMethod {

        public static class R {

            public static String k() {
                return null;
            }
        }

        public static class C {

            public static String k() {
                return null;
            }
        }

        public static class V {

            public static String k() {
                return null;
            }
        }
    }
}
