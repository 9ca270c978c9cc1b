// Stand-in, not the real class: a plain OLAP log page over the change log that the OLAP stand-in keeps ("shrek_log" records,
// see ShrekOlapServiceHelper). afterCreateNewData sets the model (custom param KEY_MODEL_ID, else model) and calls initData;
// the member picker of a dimension of getDimensionList (control key: the dimension number in lower case) opens on a click
// (openF7) and what it returns is cached for getMemberNumbersFromCache/getMemberIdsFromCache; item "btn_query" (when
// validate finds nothing missing) lists the log rows of the model whose members lie in getMemberMap, newest first, into
// entry "entryentity" (time, user, members, value, oldvalue, command, traceid); switchPage opens the page again with
// the changed params.
package kd.epm.epbs.formplugin.log.olap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.epm.epbs.common.util.IDUtils;

public class AbstractOlapLogPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements kd.bos.form.field.events.BeforeF7SelectListener {

    public AbstractOlapLogPlugin() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("model", getModelId());
        initData();
    }

    protected void initData() {
    }

    protected boolean isCreateDimComponent() {
        return IDUtils.isNotNull(getModelId());
    }

    public Long getModelId() {
        Object model = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        return IDUtils.toLong(model != null ? model : getView().getFormShowParameter().getCustomParam("model"));
    }

    protected Optional<String> validate() {
        return IDUtils.isNotNull(getModelId()) ? Optional.empty() : Optional.of("请选择体系。");
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    public MobileFormShowParameter getFormShowParameter() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        return parameter;
    }

    /** The page again with the params the consumer changes. */
    public void switchPage(Consumer consumer) {
        consumer.accept(getView().getFormShowParameter().getCustomParams());
        getModel().deleteEntryData("entryentity");
        getModel().setValue("model", getModelId());
        initData();
    }

    public List<Long> getMemberIdsFromCache(String f7Key) {
        String ids = getPageCache().get("f7ids_" + f7Key);
        return ids == null ? null : java.util.Arrays.stream(ids.split(",")).filter(s -> !s.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
    }

    /** Control key (the dimension number in lower case) → dimension number, for the dimensions of getDimensionList. */
    public Map<String, String> getDimMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        getDimensionList().forEach(d -> mapping.put(d.getNumber().toLowerCase(), d.getNumber()));
        return mapping;
    }

    public List<String> getMemberNumbersFromCache(String f7key) {
        String numbers = getPageCache().get("f7numbers_" + f7key);
        return numbers == null ? null : java.util.Arrays.stream(numbers.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    public List<kd.epm.epbs.common.cache.model.Dimension> getDimensionList() {
        return Collections.emptyList();
    }

    protected Map<String, Set<String>> getMemberMap() {
        return Collections.emptyMap();
    }

    protected void openF7(String f7Key, String dimNumber) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((kd.bos.form.control.Control) evt.getSource()).getKey();
        if (isCreateDimComponent() && getDimMapping().containsKey(key)) {
            openF7(key, getDimMapping().get(key));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (getDimMapping().containsKey(event.getActionId()) && event.getReturnData() instanceof ListSelectedRowCollection) {
            List<ListSelectedRow> rows = (ListSelectedRowCollection) event.getReturnData();
            getPageCache().put("f7ids_" + event.getActionId(), rows.stream().map(r -> String.valueOf(r.getPrimaryKeyValue())).collect(Collectors.joining(",")));
            getPageCache().put("f7numbers_" + event.getActionId(), rows.stream().map(ListSelectedRow::getNumber).collect(Collectors.joining(",")));
            getModel().setValue(event.getActionId(), rows.stream().map(ListSelectedRow::getName).collect(Collectors.joining(",")));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_query".equals(evt.getItemKey())) {
            query();
        }
    }

    private void query() {
        Optional<String> missing = validate();
        if (missing != null && missing.isPresent()) {
            getView().showTipNotification(missing.get());
            return;
        }
        Long modelId = getModelId();
        Map<String, Set<String>> members = getMemberMap();
        List<String> dims = getDimensionList().stream().map(kd.epm.epbs.common.cache.model.Dimension::getNumber).collect(Collectors.toList());
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject log : kd.bos.runner.Store.find("shrek_log", null, null, 0)) {
            if (modelId.equals(IDUtils.toLong(log.get("model"))) && members.entrySet().stream()
                    .allMatch(m -> !log.getValues().containsKey(m.getKey()) || m.getValue().contains(log.getString(m.getKey())))) {
                logs.add(log);
            }
        }
        logs.sort(java.util.Comparator.comparing((DynamicObject l) -> (Date) l.get("time")).thenComparing(l -> l.getLong("id")).reversed());
        getModel().deleteEntryData("entryentity");
        for (DynamicObject log : logs) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("time", log.get("time"), row);
            getModel().setValue("user", log.get("user"), row);
            getModel().setValue("members", dims.stream().map(d -> d + ":" + log.getString(d)).collect(Collectors.joining(", ")), row);
            getModel().setValue("value", log.get("FMONEY"), row);
            getModel().setValue("oldvalue", log.get("oldvalue"), row);
            getModel().setValue("command", log.get("command"), row);
            getModel().setValue("traceid", log.get("traceid"), row);
        }
        getView().updateView("entryentity");
    }
}
