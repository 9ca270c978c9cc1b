/*
 * Carries the dimensions a roll init works on: source and target data type and version, source
 * period, the srcTrial and tarTrial pair, and separately set actual source data type, version and
 * period and an actual target period. It also carries the roll type, the intiType string and a log
 * record id. The constructor fills the data type, version, trial and source period fields, and the
 * rest are set afterwards. getProgressKey combines a model id with logRecordId, so setLogRecordId
 * runs before the key is built.
 */
package kd.epm.eb.formplugin.rollingbudget;

import kd.epm.eb.common.model.Dimension;

public class RollInitObject {

    private Dimension tarTrial;

    private Dimension srcTrial;

    private Dimension actualSrcDataType;

    private Dimension actualSrcVersion;

    private Dimension actualSrcPeriod;

    private Dimension actualTarPeriod;

    private String rollType;

    private String intiType;

    private Dimension srcDataType;

    private Dimension tarDataType;

    private Dimension srcPeriod;

    private Dimension srcVersion;

    private Dimension tarVersion;

    private Long logRecordId;

    public RollInitObject() {
    }

    public RollInitObject(Dimension srcDataType, Dimension tarDataType, Dimension srcVersion, Dimension tarVersion, Dimension srcAT, Dimension tarAT, Dimension srcPeriod, Dimension tarPeriod) {
        this.srcDataType = srcDataType;
        this.tarDataType = tarDataType;
        this.srcVersion = srcVersion;
        this.tarVersion = tarVersion;
        // The srcAT and tarAT arguments fill the srcTrial and tarTrial fields.
        this.srcTrial = srcAT;
        this.tarTrial = tarAT;
        this.srcPeriod = srcPeriod;
    }

    public Dimension getTarTrial() {
        return tarTrial;
    }

    public Dimension getSrcTrial() {
        return srcTrial;
    }

    /**
     * The actual source dimensions are set apart from the constructor and stay null until these
     * setters run; they sit beside srcDataType, srcVersion and srcPeriod rather than replacing
     * them.
     */
    public void setActualSrcDataType(Dimension acSrcDT) {
        this.actualSrcDataType = acSrcDT;
    }

    public void setActualSrcVersion(Dimension acSrcVersion) {
        this.actualSrcVersion = acSrcVersion;
    }

    public void setActualSrcPeriod(Dimension srcPrePeriod) {
        this.actualSrcPeriod = srcPrePeriod;
    }

    public void setActualTarPeriod(Dimension tarPrePeriod) {
        this.actualTarPeriod = tarPrePeriod;
    }

    public void setRollType(String rollType) {
        this.rollType = rollType;
    }

    public void setIntiType(String intiType) {
        this.intiType = intiType;
    }


    public Dimension getActualSrcDataType() {
        return actualSrcDataType;
    }

    public Dimension getSrcDataType() {
        return srcDataType;
    }

    public Dimension getTarDataType() {
        return tarDataType;
    }

    public Dimension getActualSrcPeriod() {
        return actualSrcPeriod;
    }

    public Dimension getSrcPeriod() {
        return srcPeriod;
    }

    public Dimension getActualSrcVersion() {
        return actualSrcVersion;
    }

    public Dimension getSrcVersion() {
        return srcVersion;
    }

    public Dimension getTarVersion() {
        return tarVersion;
    }

    public Long getLogRecordId() {
        return logRecordId;
    }

    public String getIntiType() {
        return intiType;
    }

    public void setLogRecordId(Long logRecordId) {
        this.logRecordId = logRecordId;
    }

    public String getRollType() {
        return rollType;
    }

    /**
     * Key of the shared cache entry holding the progress of this roll: one per model and roll
     * record, so two rolls of one model do not share a progress bar.
     */
    public String getProgressKey(long modelId) {
        // Example: model 5 with record 12 gives eb_rollinit_progress_5_12; before setLogRecordId
        // runs, the key ends in _null and is shared by every such roll of the model.
        return "eb_rollinit_progress_" + modelId + "_" + logRecordId;
    }
}
