// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension;

import java.util.LinkedList;
import java.util.List;

public class ImportAndExport {

    public static class CustomEntity {

        public CustomEntity() {
        }

        public List<ImportAndExport.CustomEntity> getParent() {
            return null;
        }

        public String getNumber() {
            return null;
        }

        public String getName() {
            return null;
        }

        public Long getId() {
            return null;
        }

        public void setParent(List parent) {
        }

        public void setId(Object longValue) {
        }

        public void setSource(Object intValue) {
        }

        public void setDseq(Object intValue) {
        }

        public void setProperty(Object longValue) {
        }

        public void setNumber(Object customNumber) {
        }

        public void setName(Object customName) {
        }

        public void setParent(LinkedList linkedList) {
        }

        public int getDseq() {
            return 0;
        }

        public Long getProperty() {
            return null;
        }
    }

    public static class Export {

        public static class DimMemberExportBasePlugin {

            public String exportData() {
                return null;
            }
        }

        public static class AccountMemberExport {

            public AccountMemberExport() {
            }

            public AccountMemberExport(String string, Long modelId, Long andCacheDimId, long value) {
            }

            public String exportData() {
                return null;
            }
        }
    }

    public static class MemberEntity {

        public String getNumber() {
            return null;
        }

        public java.util.Map<String, Object> getData() {
            return null;
        }
    }
}
