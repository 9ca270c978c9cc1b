/*
 * Serializable holder for four filter parameters: model, business-model and scheme ids as boxed
 * Longs, and a string-keyed map stored as dateFilter. The setters store values as given with no
 * checks or defaults, so any getter returns null until its setter has been called.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.io.Serializable;
import java.util.Map;

public class ValidationFilterParamPOJO  implements Serializable{

    private static final long serialVersionUID = -3593145116333542493L;

    private Long model;

    private Long businessModel;

    private Long scheme;

    /**
     * Holds whatever map the caller passes in; values are typed only as Object.
     */
    private Map<String, Object> dateFilter;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(Long businessModel) {
        this.businessModel = businessModel;
    }

    public Long getScheme() {
        return scheme;
    }

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public Map<String, Object> getDateFilter() {
        return dateFilter;
    }

    public void setDateFilter(Map<String, Object> dateFilter) {
        this.dateFilter = dateFilter;
    }
}
