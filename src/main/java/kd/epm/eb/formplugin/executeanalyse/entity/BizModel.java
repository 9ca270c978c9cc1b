package kd.epm.eb.formplugin.executeanalyse.entity;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.dataSet.BusinessModel;

/**
 * A business model of the budget model together with its datasets, as shown in the analysis
 * scheme trees (business model node, dataset nodes below it).
 */
public class BizModel {

    private Long id;

    private String number;

    private String name;

    /**
     * Starts empty and is never replaced. Datasets are added through getBusModels, which returns
     * this list itself.
     */
    private final List<BusinessModel> busModels = new ArrayList<>(16);

    public BizModel(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public List<BusinessModel> getBusModels() {
        return busModels;
    }
}
