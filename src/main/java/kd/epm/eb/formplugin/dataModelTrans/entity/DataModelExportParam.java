/*
 * Carries the settings for exporting one model: its id and number, the export type, the option
 * flags and, for partial exports, the filter maps and model parameters. DataModelExportRequest
 * builds one per requested model. The class only stores values and checks nothing, so an unset id
 * or type reaches its readers as null.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

public class DataModelExportParam implements java.io.Serializable {

    /**
     * Starts empty, not null. setFilterMaps stores the caller's map itself, so later changes made
     * by the caller show here, and passing null replaces the empty map.
     */
    private Map<String, Set<Long>> filterMaps = new java.util.HashMap<>();

    private Long modelid;

    private String modelNumber;

    private boolean breakOutput;

    private boolean useEncry;

    private boolean checkDataValiad;

    /**
     * Null until set. When built by DataModelExportRequest it is never null, since any unknown
     * type there becomes DEFAULT. Its isPartial, isSpecialFilter and isMainSubModel methods decide
     * how the export is limited.
     */
    private OutputTypeEnum exportType;

    private boolean useMultiThread;

    private ModelParam modelParam;

    /**
     * Created with the instance and has no setter, so it is never null and is filled through its
     * getter.
     */
    private MainSubLoadModelJsonParam mainSubExportParam = new MainSubLoadModelJsonParam();

    public DataModelExportParam() {
    }

    public Map<String, Set<Long>> getFilterMaps() {
        return filterMaps;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setFilterMaps(Map<String, Set<Long>> redimFilterMap) {
        this.filterMaps = redimFilterMap;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public boolean isBreakOutput() {
        return breakOutput;
    }

    public boolean isUseEncry() {
        return useEncry;
    }

    public boolean isCheckDataValiad() {
        return checkDataValiad;
    }

    public OutputTypeEnum getExportType() {
        return exportType;
    }

    public boolean isUseMultiThread() {
        return useMultiThread;
    }

    public ModelParam getModelParam() {
        return modelParam;
    }

    public MainSubLoadModelJsonParam getMainSubExportParam() {
        return mainSubExportParam;
    }

    public void setModelid(Long id) {
        this.modelid = id;
    }

    public void setModelNumber(String number) {
        this.modelNumber = number;
    }

    public void setCheckDataValiad(boolean checkDataValiad) {
        this.checkDataValiad = checkDataValiad;
    }

    public void setExportType(OutputTypeEnum transType) {
        this.exportType = transType;
    }

    public void setModelParam(ModelParam modelParam) {
        this.modelParam = modelParam;
    }

    public void setBreakOutput(boolean breakOutput) {
        this.breakOutput = breakOutput;
    }

    public void setUseEncry(boolean useEncry) {
        this.useEncry = useEncry;
    }

    public void setUseMultiThread(boolean useMultiThread) {
        this.useMultiThread = useMultiThread;
    }
}
