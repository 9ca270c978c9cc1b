// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class EbRulebatch {

    private String localeNameString;
    private Long bizctrlrangeLong;
    private Long datasetLong;
    private Long idLong;
    private Long modelLong;
    private String nameString;
    private String numberString;
    private String ruletemplateString;

    public EbRulebatch setLocaleNameString(Object localeNameString) {
        this.localeNameString = localeNameString == null ? null : localeNameString.toString();
        return this;
    }

    public Long getBizctrlrangeLong() {
        return bizctrlrangeLong;
    }

    public Long getDatasetLong() {
        return datasetLong;
    }

    public Long getIdLong() {
        return idLong;
    }

    public String getLocaleNameString() {
        return localeNameString;
    }

    public Long getModelLong() {
        return modelLong;
    }

    public String getNameString() {
        return nameString;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getRuletemplateString() {
        return ruletemplateString;
    }
}
