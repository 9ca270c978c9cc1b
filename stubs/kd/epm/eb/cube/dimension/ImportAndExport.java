// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.cube.dimension;

import java.util.LinkedList;
import java.util.List;

public class ImportAndExport {

    public static class CustomEntity { // a plain holder of what it is given

        private List<ImportAndExport.CustomEntity> parent;
        private Object id, source, dseq, property, number, name;

        public CustomEntity() {
        }

        public List<ImportAndExport.CustomEntity> getParent() {
            return parent;
        }

        public String getNumber() {
            return (String) number;
        }

        public String getName() {
            return (String) name;
        }

        public Long getId() {
            return (Long) id;
        }

        public void setParent(List parent) {
            this.parent = parent;
        }

        public void setId(Object value) {
            id = value;
        }

        public void setSource(Object value) {
            source = value;
        }

        public void setDseq(Object value) {
            dseq = value;
        }

        public void setProperty(Object value) {
            property = value;
        }

        public void setNumber(Object customNumber) {
            number = customNumber;
        }

        public void setName(Object customName) {
            name = customName;
        }

        public void setParent(LinkedList value) {
            parent = value;
        }

        public int getDseq() {
            return dseq == null ? 0 : (Integer) dseq;
        }

        public Long getProperty() {
            return (Long) property;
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

            public AccountMemberExport(String entityNumber, Long modelId, Long andCacheDimId, long value) {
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
