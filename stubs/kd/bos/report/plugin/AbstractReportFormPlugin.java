// Stand-in, not the real class: only what this project calls, with plain defaults; a form plug-in whose view is the host's report view;
// the page-cache helpers keep values in the page cache, putCache/getCache as JSON, the Base64 ones Base64-serialized; getValue: the
// model's value, else the default given.
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.report.IReportView;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.CreateFilterInfoEvent;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.pageinteraction.CommandParam;

public class AbstractReportFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {

    public AbstractReportFormPlugin() {
    }

    public void registerListener(EventObject e) {
    }

    public <T extends kd.bos.form.control.Control> T getControl(String key) {
        return super.getControl(key);
    }

    public void afterCreateNewData(EventObject e) {
    }

    /**
     * This gives null when the view the host set is not an IReportView, so a caller on a plain
     * form view gets null and must check for it.
     */
    public IReportView getView() {
        kd.bos.form.IFormView view = super.getView();
        return view instanceof IReportView ? (IReportView) view : null;
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> sortAndFilterEvents) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true; // as the host's: nothing in the base stops the query
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void click(EventObject evt) {
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void afterBindData(EventObject e) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void beforeCreateFilterInfo(CreateFilterInfoEvent createFilterInfoEvent) {
    }

    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }


    public void addItemClickListeners(String... keys) {
    }

    public void addClickListeners(Object filterKeys) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    /**
     * This is fixed false in this stub, whatever form is open.
     */
    public boolean isNewEbForm() {
        return false;
    }

    public void initialize() {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    /**
     * This is fixed null in this stub: no custom form param is read.
     */
    public Object getCustomFormParam(String key) {
        return null;
    }

    public void addF7SelectListener(Function function, String[] keys) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    /**
     * On a hit, the JSON text is parsed to the given type. On a miss, the result is the supplier's
     * value, or null when the supplier is null, and that value is never stored back in the cache.
     */
    public <T> T getCache(String key, Class type, Supplier supplier) {
        String value = getPageCache() == null ? null : getPageCache().get(key);
        return value != null ? (T) kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(value, type) : supplier == null ? null : (T) supplier.get();
    }

    public void putBase64Cache(String key, List colMembers) {
        super.putBase64Cache(key, colMembers);
    }

    public void beforeBindData(EventObject e) {
    }

    public void addF7SelectListener(Function function, String f7Key) {
    }

    public void removeCache(String key) {
        super.removeCache(key);
    }

    /**
     * The parsed value is turned back into text with String.valueOf, so a cached Long 5 gives "5",
     * and a miss gives null.
     */
    public String getCache(String key, Class type) {
        Object value = getCache(key, type, null);
        return value == null ? null : String.valueOf(value);
    }

    public void search(SearchEvent event) {
    }

    /**
     * The supplier runs only when the Base64 cache holds nothing for the key, and its result is
     * not written to the cache.
     */
    public <T> T getBase64Cache(String key, Supplier supplier) {
        T value = super.getBase64Cache(key);
        return value != null || supplier == null ? value : (T) supplier.get();
    }

    public void putBase64Cache(String key, Map redRolCols) {
        super.putBase64Cache(key, redRolCols);
    }

    /**
     * A null value removes the key rather than storing JSON null. Without a page cache, a non-null
     * value is dropped.
     */
    public void putCache(String key, Object amountPeriod) {
        if (amountPeriod == null) {
            removeCache(key);
        } else if (getPageCache() != null) {
            getPageCache().put(key, kd.bos.dataentity.serialization.SerializationUtils.toJsonString(amountPeriod));
        }
    }

    public void putBase64Cache(String key, SchemeDimension schemeDimension) {
        super.putBase64Cache(key, schemeDimension);
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    /**
     * This is fixed null in this stub: no signed-in user is read.
     */
    public Long getUserId() {
        return null;
    }

    /**
     * This returns false for any value, null included, in this stub.
     */
    public boolean isEmpty(Object newValue) {
        return false;
    }

    /**
     * A missing model and a null model value both yield the default. Any other value, an empty
     * string included, is returned as it is.
     */
    public Object getValue(String controlKey, Object defaultValue) {
        Object value = getModel() == null ? null : getModel().getValue(controlKey);
        return value == null ? defaultValue : value;
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void destory() {
    }

    public void initReportPlugin(Object object) {
    }

    public void setShowType(Object value) {
    }

    public void addClickListeners(String... keys) {
    }

    public void addF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener, String... keys) {
    }
}
