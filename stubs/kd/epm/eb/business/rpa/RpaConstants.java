// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.rpa;

public class RpaConstants {

    public enum FileType {
        XLS;

        public Object getValue() {
            return null;
        }
    }

    public enum ExportType {
        ZIP;

        public Object getValue() {
            return null;
        }
    }

    public enum Status {
        ENABLE, DISABLE;

        public Object getValue() {
            return null;
        }

        public boolean getBoolVal() {
            return false;
        }
    }

    public enum EffectStatus {
        EFFECTIVE, NONEFFECTIVE;

        public Object getValue() {
            return null;
        }
    }

    public enum MappingStatus {
        MAPPING, NO_MAPPING;

        public Object getValue() {
            return null;
        }
    }

    public enum RpaLogType {
        MANUAL, RPA;
    }
}
