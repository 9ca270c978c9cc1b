// Stand-in, not the real class: only what this project calls; getValue gives stand-in codes: ENABLE, EFFECTIVE, MAPPING
// "1" and their opposites "0", the file types xls and xlsx, the export type zip; getBoolVal is true for ENABLE.
package kd.epm.eb.business.rpa;

public class RpaConstants {

    public enum FileType {
        XLS, XLSX;

        public Object getValue() {
            return name().toLowerCase();
        }
    }

    public enum ExportType {
        ZIP;

        public Object getValue() {
            return "zip";
        }
    }

    public enum Status {
        ENABLE, DISABLE;

        public Object getValue() {
            return ordinal() == 0 ? "1" : "0";
        }

        public boolean getBoolVal() {
            return ordinal() == 0;
        }
    }

    public enum EffectStatus {
        EFFECTIVE, NONEFFECTIVE;

        public Object getValue() {
            return ordinal() == 0 ? "1" : "0";
        }
    }

    public enum MappingStatus {
        MAPPING, NO_MAPPING;

        public Object getValue() {
            return ordinal() == 0 ? "1" : "0";
        }
    }

    public enum RpaLogType {
        MANUAL, RPA;
    }
}
