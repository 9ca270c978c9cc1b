// Stand-in, not the real class: the runner that plays the host. It opens a plug-in as the host does and
// delivers events to it, printing what the view shows.
package kd.bos.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * Usage: {@code <plug-in class> <form id> <app id> [key=value ...] [event ...]}. A custom param value {@code 12L} is
 * a Long, {@code [a,b]} a list of strings, {@code {k=v,k2=12L}} a map of such values. Events, delivered in order:
 * {@code click:<key>}, {@code item:<key>} (toolbar item), {@code change:<field>=<value>} (a value {@code ml:text} is a
 * multi-language text), {@code op:<operation key>[/<type>][=<entry>]} (the source is an operation of the type's class: Save for
 * save, ...; a newentry adds a row to the entry), {@code select:<id>[/<entry id>][,<id>]} (the list rows selected),

 * {@code closed:<actionId>[=<return data>]}, {@code tree:<node id>}, {@code f7:<field>} (before the field's selection
 * list opens) — click, item, f7 and tree go to the plug-in and to the other listeners added to the control;
 * {@code parent:<form id>} the form the page is opened from (the parent view; default runner_home); {@code
 * data:<file>} loads a data file into the

 * store before the open (see {@link Store}). Form, list and base-data plug-ins are opened; a task
 * ({@code AbstractTask}) is executed with the key=value params; an operation plug-in gets its validators added and
 * run; a web-API plug-in ({@code IBillWebApiPlugin}) gets {@code doCustomService} with the params. Each line printed
 * is {@code [kind] text}; {@code [refused]} means the open was cancelled in preOpenForm. More events (README "Start"):
 * {@code confirm:}, {@code rows:}, {@code link:}, {@code progress:}, {@code bookmarks:}, {@code gpt:}, {@code parentcache:}, {@code kind:}, {@code mulcombo:}.
 */
public class HostRunner {

    private static final List<String> EVENTS = List.of("click", "item", "change", "op", "closed", "tree", "f7", "select", "data", "custom", "init", "parent", "filter", "upload", "confirm", "rows", "link", "parentcache", "progress", "bookmarks", "gpt", "kind", "search", "child", "back", "check", "tab", "opplugin", "listrow", "mainorg", "cell", "page", "basedata", "default", "display", "query", "taskclick", "control", "expand", "mulcombo", "qing", "searchenter", "listbox", "code", "report", "columns", "user");

    /** The class of an operation by its type. */
    private static final Map<String, String> OPERATIONS = Map.of("save", "kd.bos.entity.operate.Save", "submit", "kd.bos.entity.operate.Submit",
            "unsubmit", "kd.bos.entity.operate.UnSubmit", "delete", "kd.bos.entity.operate.Delete", "donothing", "kd.bos.entity.operate.Donothing",
            "new", "kd.bos.form.operate.New", "close", "kd.bos.form.operate.formop.Close");

    private final PrintStream out;
    private final List<String> shown = new ArrayList<>();
    private final Map<String, RunnerView> views = new LinkedHashMap<>();
    private int failed;
    private final List<String> savePlugins = new ArrayList<>();
    private final java.util.Set<String> displayOnly = new java.util.HashSet<>();

    /**
     * The host's save operation of a dimension member (epm_*membertree), before the save: a number that the member's dimension
     * holds already is refused (false, a failed validate result); else the member gets its long number (the parent's + "!" + its
     * number) and its parent is no longer a leaf.
     */
    private boolean checkMember(kd.bos.dataentity.entity.DynamicObject data, OperationResult result) {
        String number = data.getString("number");
        for (kd.bos.dataentity.entity.DynamicObject o : Store.find(Store.entityName(data), null, null, 0)) {
            if (!String.valueOf(o.getPkValue()).equals(String.valueOf(data.getPkValue())) && number != null && number.equals(o.getString("number"))
                    && java.util.Objects.equals(o.getLong("dimension"), data.getLong("dimension"))) {
                kd.bos.entity.validate.ValidateResult refused = new kd.bos.entity.validate.ValidateResult();
                refused.addErrorInfo(new kd.bos.entity.validate.ValidationErrorInfo("", data.getPkValue(), 0, 0, "number", "number",
                        "number " + number + " exists in the dimension", null));
                result.getValidateResult().getValidateErrors().add(refused);
                result.setSuccess(false);
                show("validation error", "number " + number + " exists in the dimension");
                return false;
            }
        }
        Object parentValue = data.get("parent");
        kd.bos.dataentity.entity.DynamicObject parent = parentValue instanceof kd.bos.dataentity.entity.DynamicObject
                ? (kd.bos.dataentity.entity.DynamicObject) parentValue : Store.byId(data, parentValue);
        data.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
        if (parent != null) {
            parent.set("isleaf", false);
            Store.save(parent);
        }
        return true;
    }

    /**
     * A member saved under a view member (the page's parentId names an eb_viewmember, as for a view dimension): the host's save
     * adds it to that view (once) and returns the view member's id as the operation's message.
     */
    private void addViewMember(RunnerView view, kd.bos.dataentity.entity.DynamicObject data, OperationResult result) {
        kd.bos.dataentity.entity.DynamicObject under = Store.byId("eb_viewmember", view.getFormShowParameter().getCustomParam("parentId"));
        Object viewId = under == null ? null : under.get("view") != null ? under.get("view") : view.getFormShowParameter().getCustomParam("viewId");
        if (under == null || Store.find("eb_viewmember", null, null, 0).stream().anyMatch(m -> java.util.Objects.equals(m.get("view"), viewId)
                && String.valueOf(m.getLong("memberid")).equals(String.valueOf(data.getPkValue())))) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject member = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("eb_viewmember"));
        for (String field : List.of("model", "dimension", "number", "shownumber", "name", "dseq", "enable")) {
            member.set(field, data.get(field));
        }
        member.set("view", viewId);
        member.set("memberid", data.getPkValue());
        member.set("parent", under);
        member.set("isleaf", true);
        member.set("longnumber", under.getString("longnumber") + "!" + data.getString("number"));
        member.set("level", under.getInt("level") + 1);
        member.set("showself", true);
        Store.save(member);
        under.set("isleaf", false);
        Store.save(under);
        result.setMessage(String.valueOf(member.getPkValue()));
    }

    /** A copy of the record without the fields the form only shows (display:), as its entity holds it. */
    private kd.bos.dataentity.entity.DynamicObject entityOnly(kd.bos.dataentity.entity.DynamicObject data) {
        kd.bos.dataentity.entity.DynamicObject o = new kd.bos.dataentity.entity.DynamicObject(data.getDataEntityType());
        o.getValues().putAll(data.getValues());
        o.getValues().keySet().removeAll(displayOnly);
        return o;
    }

    public HostRunner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: <plug-in class> <form id> <app id> [key=value ...] [click:<key> | item:<key> | change:<field>=<value>"
                    + " | op:<key>[/<type>][=<entry>] | closed:<actionId>[=<data>] | tree:<nodeId> | f7:<field> | select:<id>[/<entryId>][,<id>] | filter:<field>[,<field>] | upload:<panel>=<file> | data:<file>"
                    + " | confirm:<Yes|No> | rows:<entry>=<row>[,<row>] | link:<field>[=<row>] | progress:<bar> | bookmarks:<control>=<mark>[,<mark>] | gpt:<action>"
                    + " | parentcache:<key>=<value>] ...");
            System.exit(2);
        }
        new HostRunner(System.out).run(args);
    }

    /** The view of an open page, by page id. */
    IFormView view(Object pageId) {
        return views.get(String.valueOf(pageId));
    }

    /** A page opened as a child page (a test's, behind the licence): its view by its page id, so its child pages find it as their parent. */
    void opened(RunnerView view) {
        views.put(view.getPageId(), view);
    }

    /** The lines shown so far. */
    public List<String> shown() {
        return shown;
    }

    void show(String kind, String text) {
        String line = "[" + kind + "] " + text;
        shown.add(line);
        out.println(line);
    }

    static String text(Object o) {
        if (o instanceof LocaleString) {
            return ((LocaleString) o).getLocaleValue();
        }
        if (o instanceof Object[]) {
            return Arrays.toString((Object[]) o);
        }
        return String.valueOf(o);
    }

    static Object defaultValue(Class<?> t) {
        if (t == boolean.class) {
            return false;
        }
        if (t == char.class) {
            return '\0';
        }
        if (t.isPrimitive() && t != void.class) {
            return t == long.class ? 0L : t == double.class ? 0d : t == float.class ? 0f : t == short.class ? (short) 0 : t == byte.class ? (byte) 0 : 0;
        }
        return null;
    }

    /** Opens (or executes) the plug-in and delivers the events; returns the lines shown. */
    public List<String> run(String... args) throws Exception {
        String className = args[0];
        String formId = args[1];
        String appId = args[2];
        Map<String, String> params = new LinkedHashMap<>();
        List<String> events = new ArrayList<>();
        for (String a : Arrays.asList(args).subList(3, args.length)) {
            int colon = a.indexOf(':');
            if (colon > 0 && EVENTS.contains(a.substring(0, colon))) {
                if (a.startsWith("data:")) {
                    show("data", Store.load(Path.of(a.substring(5))) + " records from " + a.substring(5));
                } else if (a.startsWith("user:")) { // user:<id>: the user signed in to the host (default 1)
                    RequestContext.get().userId = Long.parseLong(a.substring(5));
                } else {
                    events.add(a);
                }
            } else if (a.contains("=")) {
                params.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("neither an event nor key=value: " + a);
            }
        }
        if (className.contains("+")) {
            // <class>+<class>: a form whose metadata lists several plug-ins, opened from the home page as openChild opens one
            FormShowParameter form = new FormShowParameter();
            form.setFormId(formId);
            form.setAppId(appId);
            params.forEach((k, v) -> form.setCustomParam(k, customParam(v)));
            FormShowParameter home = new FormShowParameter();
            home.setFormId("runner_home");
            home.setPageId("runner-home");
            RunnerView homeView = new RunnerView(this, home, "runner_home");
            homeView.shownLast = form;
            views.put("runner-home", homeView);
            openChild(null, homeView, className, events);
            return shown;
        }
        Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
        if (plugin instanceof kd.bos.schedule.executor.AbstractTask) {
            show("task", className);
            step(plugin, "execute", new Class<?>[] {RequestContext.class, Map.class}, RequestContext.get(), new LinkedHashMap<String, Object>(params));
            show("task", "done");
        } else if (plugin instanceof kd.bos.bill.IBillWebApiPlugin) {
            show("api", className + " " + params);
            // the request's JSON body as the host parses it: a JSON value (with quoted names) gives its lists and maps, any
            // other value is typed as a custom param is (96L a Long, int:1 an Integer, true a Boolean)
            Map<String, Object> body = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.put(e.getKey(), e.getValue().matches("[\\[{](.*\".*)?[\\]}]")
                        ? new com.fasterxml.jackson.databind.ObjectMapper().readValue(e.getValue(), Object.class) : customParam(e.getValue()));
            }
            Object result = step(plugin, "doCustomService", new Class<?>[] {Map.class}, body);
            show("api result", describe(result));
        } else if (plugin instanceof kd.bos.entity.plugin.AbstractOperationServicePlugIn) {
            runOperationPlugin(plugin, formId, params);
        } else {
            open(plugin, formId, appId, params, events);
        }
        return shown;
    }

    private static String describe(Object o) {
        if (o == null) {
            return "null";
        }
        if (o.getClass().getName().startsWith("kd.bos.")) {
            StringBuilder b = new StringBuilder(o.getClass().getSimpleName());
            for (String getter : List.of("getSuccess", "isSuccess", "getErrorCode", "getMessage", "getData")) {
                try {
                    b.append(' ').append(getter).append('=').append(text(o.getClass().getMethod(getter).invoke(o)));
                } catch (ReflectiveOperationException ignored) {
                    // not a member of this result
                }
            }
            return b.toString();
        }
        return text(o);
    }

    /** Runs the validators of the operation plug-ins registered with opplugin: on the data; false (and their errors in the result) when any reports one. */
    private boolean validate(kd.bos.dataentity.entity.DynamicObject data, OperationResult result) throws Exception {
        boolean valid = true;
        for (String name : savePlugins) {
            Object opPlugin = Class.forName(name).getDeclaredConstructor().newInstance();
            kd.bos.entity.plugin.AddValidatorsEventArgs e = new kd.bos.entity.plugin.AddValidatorsEventArgs();
            step(opPlugin, "onAddValidators", new Class<?>[] {kd.bos.entity.plugin.AddValidatorsEventArgs.class}, e);
            for (Object v : e.getValidators()) {
                if (v instanceof kd.bos.entity.validate.AbstractValidator) {
                    ((kd.bos.entity.validate.AbstractValidator) v).setDataEntities(new kd.bos.entity.ExtendedDataEntity[] {new kd.bos.entity.ExtendedDataEntity(data, 0)});
                    step(v, "validate", new Class<?>[0]);
                    for (kd.bos.entity.operate.result.OperateErrorInfo info : ((kd.bos.entity.validate.AbstractValidator) v).validateResult.getAllErrorInfo()) {
                        show("validation error", info.getMessage());
                        valid = false;
                    }
                    if (!((kd.bos.entity.validate.AbstractValidator) v).validateResult.getAllErrorInfo().isEmpty()) {
                        result.getValidateResult().getValidateErrors().add(((kd.bos.entity.validate.AbstractValidator) v).validateResult);
                    }
                }
            }
        }
        return valid;
    }

    private void runOperationPlugin(Object plugin, String formId, Map<String, String> params) throws Exception {
        // the data entity the operation runs on: one record of the form's entity with the key=value fields
        kd.bos.dataentity.entity.DynamicObject data = new kd.bos.dataentity.entity.DynamicObject(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(formId));
        params.forEach(data::set);
        kd.bos.entity.plugin.AddValidatorsEventArgs e = new kd.bos.entity.plugin.AddValidatorsEventArgs();
        show("operation plug-in", plugin.getClass().getName());
        step(plugin, "onAddValidators", new Class<?>[] {kd.bos.entity.plugin.AddValidatorsEventArgs.class}, e);
        for (Object v : e.getValidators()) {
            show("validator", v.getClass().getName());
            if (v instanceof kd.bos.entity.validate.AbstractValidator) {
                ((kd.bos.entity.validate.AbstractValidator) v).setDataEntities(new kd.bos.entity.ExtendedDataEntity[] {new kd.bos.entity.ExtendedDataEntity(data, 0)});
            }
            step(v, "validate", new Class<?>[0]);
            if (v instanceof kd.bos.entity.validate.AbstractValidator) {
                for (kd.bos.entity.operate.result.OperateErrorInfo info : ((kd.bos.entity.validate.AbstractValidator) v).validateResult.getAllErrorInfo()) {
                    show("validation error", info.getMessage());

                }
            }

        }
    }

    private void open(Object plugin, String formId, String appId, Map<String, String> params, List<String> events) throws Exception {
        boolean list = plugin instanceof kd.bos.list.plugin.AbstractListPlugin;
        // the show parameter of the form's kind: a base-data form (a base plug-in's, or any form opened with a pkId) gets a
        // BaseShowParameter (a BillShowParameter) with the pkId, a bill plug-in's form a BillShowParameter; kind:base or kind:bill
        // says what the form's metadata makes a form whose plug-in is a plain form plug-in
        String kind = events.stream().filter(e -> e.startsWith("kind:")).map(e -> e.substring(5)).findFirst().orElse("");
        events.removeIf(event -> event.startsWith("kind:"));
        // opplugin:<class>: an operation plug-in that the form's metadata registers for its save (the host runs its validators)
        events.stream().filter(e -> e.startsWith("opplugin:")).map(e -> e.substring(9)).forEach(savePlugins::add);
        events.removeIf(event -> event.startsWith("opplugin:"));
        // display:<field>[,<field>]: fields the form shows that its entity doesn't hold (its metadata): a save leaves them out
        events.stream().filter(e -> e.startsWith("display:")).forEach(e -> displayOnly.addAll(Arrays.asList(e.substring(8).split(","))));
        events.removeIf(event -> event.startsWith("display:"));
        FormShowParameter p = plugin instanceof kd.bos.base.AbstractBasePlugIn || !list && params.containsKey("pkId") || kind.equals("base") ? new kd.bos.base.BaseShowParameter()
                : plugin instanceof kd.bos.bill.AbstractBillPlugIn || kind.equals("bill") ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        p.setFormId(list ? "bos_list" : formId);
        if (list) {
            p.setBillFormId(formId);
        }
        p.setAppId(appId);
        p.setPageId("runner-" + formId);
        // the status the host opens a form in unless told otherwise (status=EDIT: the status the opener passes)
        p.setStatus(kd.bos.bill.OperationStatus.valueOf("EDIT".equalsIgnoreCase(params.get("status")) || "VIEW".equalsIgnoreCase(params.get("status")) ? params.get("status").toUpperCase() : "ADDNEW"));
        // A value written as digits followed by L (model=1L) is passed as a Long, as the host passes ids.
        params.forEach((k, v) -> p.setCustomParam(k, customParam(v)));
        // the page the form is opened from: the app's home page, or the form given by parent:<form id>
        // (parent:<form id>=<id>: that page shows the store record of that id, as a bill page opened with its pkId)
        String parentForm = events.stream().filter(e -> e.startsWith("parent:")).map(e -> e.substring(7)).findFirst().orElse("runner_home");
        events.removeIf(event -> event.startsWith("parent:"));
        String parentPk = parentForm.contains("=") ? parentForm.substring(parentForm.indexOf('=') + 1) : null;
        parentForm = parentForm.contains("=") ? parentForm.substring(0, parentForm.indexOf('=')) : parentForm;
        FormShowParameter home = new FormShowParameter();
        home.setFormId(parentForm);
        home.setAppId(appId);
        home.setPageId("runner-home");
        views.put("runner-home", new RunnerView(this, home, parentForm));
        if (parentPk != null) {
            kd.bos.dataentity.entity.DynamicObject shown = Store.recordOfId(parentPk); // the page's own copy, as a pkId page's (below)
            ((RunnerModel) views.get("runner-home").getModel()).load(shown == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(shown.getPkValue(), shown.getDataEntityType()));
        }
        // parentcache:<key>=<value>: what the parent page holds in its page cache (e.g. the model it shows)
        for (String event : events) {
            if (event.startsWith("parentcache:")) {
                views.get("runner-home").getPageCache().put(event.substring(12, event.indexOf('=')), event.substring(event.indexOf('=') + 1));
            }
        }
        events.removeIf(event -> event.startsWith("parentcache:"));
        p.setParentPageId("runner-home");
        p.setParentFormId(parentForm);
        RunnerView view = new RunnerView(this, p, formId);
        int firstChild = events.indexOf(events.stream().filter(event -> event.startsWith("child:")).findFirst().orElse(null));
        List<String> own = firstChild < 0 ? events : events.subList(0, firstChild); // a child page's init: events are its own
        init(view, own);
        own.removeIf(event -> event.startsWith("init:") || event.startsWith("control:") || event.startsWith("mulcombo:") || event.startsWith("columns:") || event.startsWith("page:"));
        // basedata:<field>=<entity>: a base-data field of the form's metadata (an entry field a page builds): set with an id it holds the record
        own.stream().filter(event -> event.startsWith("basedata:")).forEach(event -> ((RunnerModel) view.getModel()).baseDataFields
                .put(event.substring(9, event.indexOf('=')), event.substring(event.indexOf('=') + 1)));
        own.removeIf(event -> event.startsWith("basedata:"));
        // default:<entry>.<field>=<value>: the default of an entry field in the form's metadata (each new row of the entry gets it)
        own.stream().filter(event -> event.startsWith("default:")).forEach(event -> ((RunnerModel) view.getModel()).rowDefaults
                .computeIfAbsent(event.substring(8, event.indexOf('.')), k -> new java.util.HashMap<>())
                .put(event.substring(event.indexOf('.') + 1, event.indexOf('=')), Store.parseValue(event.substring(event.indexOf('=') + 1))));
        own.removeIf(event -> event.startsWith("default:"));
        views.put(p.getPageId(), view);

        show("open", plugin.getClass().getName() + " form=" + formId + " app=" + appId + (params.isEmpty() ? "" : " params=" + params));
        view.plugins(List.of(plugin));
        step(plugin, "setView", new Class<?>[] {IFormView.class}, view);
        // before initialize the host loads the form's metadata: the plug-in may add custom controls, with the show parameter as source
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        step(plugin, "loadCustomControlMetas", new Class<?>[] {kd.bos.form.events.LoadCustomControlMetasArgs.class}, metas);
        customMetas(view, metas.getItems());
        step(plugin, "initialize", new Class<?>[0]);
        step(plugin, "registerListener", new Class<?>[] {EventObject.class}, new EventObject(view));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        int failures = failed;
        step(plugin, "preOpenForm", new Class<?>[] {PreOpenFormEventArgs.class}, pre);
        if (pre.isCancel()) {
            show("refused", text(pre.getCancelMessage()));
            return;
        }
        if (failed > failures) {
            show("not opened", formId);
            return;
        }
        entityType(List.of(plugin), view);
        // pkId=<id>: a bill opened for an existing record, as the host opens it with a pkId: the store record, in view status
        // (status=<status>: the status the opener passes, e.g. EDIT); the model holds its own copy, as the host's: only a save writes the store
        kd.bos.dataentity.entity.DynamicObject record = params.containsKey("pkId") ? Store.recordOfId(params.get("pkId").replaceAll("L$", "")) : null;
        record = record == null ? null : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType());
        if (record != null) {
            p.setStatus(kd.bos.bill.OperationStatus.valueOf(params.getOrDefault("status", "VIEW").toUpperCase()));
            // the pkId keeps the param's type, as the opening page passes it (pkId=5 a text, pkId=5L a Long)
            ((kd.bos.bill.BillShowParameter) p).setPkId(customParam(params.get("pkId")));
            ((RunnerModel) view.getModel()).load(displayOnly.isEmpty() ? record : entityOnly(record));
            // the source of afterLoadData: the bill view of the page, with its show parameter
            kd.bos.mvc.bill.BillView billView = new kd.bos.mvc.bill.BillView();
            billView.initialize(p);
            step(plugin, "afterLoadData", new Class<?>[] {EventObject.class}, new EventObject(billView));
        } else {
            step(plugin, "createNewData", new Class<?>[] {kd.bos.entity.datamodel.events.BizDataEventArgs.class}, new kd.bos.entity.datamodel.events.BizDataEventArgs());
            step(plugin, "afterCreateNewData", new Class<?>[] {EventObject.class}, new EventObject(view.getModel()));
        }
        step(plugin, "beforeBindData", new Class<?>[] {EventObject.class}, new EventObject(view));
        step(plugin, "afterBindData", new Class<?>[] {EventObject.class}, new EventObject(view));
        view.bindGrids();
        view.bindMobTables();
        show("opened", formId);
        ((RunnerModel) view.getModel()).plugin = plugin; // from now on a value the page sets raises propertyChanged (not while it opens)
        // filter:<field>,<field>: the common filter columns the list's metadata gives its filter container
        String columns = events.stream().filter(e -> e.startsWith("filter:")).map(e -> e.substring(7)).findFirst().orElse(null);
        events.removeIf(event -> event.startsWith("filter:"));
        // mainorg:<field>: the list's main organisation field (its metadata): the host gives setFilter the value of that field's
        // filter column (<field>.name) as the main-organisation filter (<field> in [<value>])
        String mainOrg = events.stream().filter(e -> e.startsWith("mainorg:")).map(e -> e.substring(8)).findFirst().orElse(null);
        events.removeIf(event -> event.startsWith("mainorg:"));
        // report:<class>: the report's list data plug-in (the form's metadata names it): a search the page starts (ReportFilter.search(),
        // the report view's refresh()) runs it after the event, as a query:<class> event
        view.reportQuery = events.stream().filter(e -> e.startsWith("report:")).map(e -> "query:" + e.substring(7)).findFirst().orElse(null);
        events.removeIf(event -> event.startsWith("report:"));
        List<kd.bos.filter.FilterColumn> filterColumns = list && columns != null ? filterContainerInit(plugin, view, columns) : List.of();
        if (list) {
            kd.bos.form.events.SetFilterEvent filter = new kd.bos.form.events.SetFilterEvent(view.getControl("billlistap", kd.bos.list.BillList.class)); // raised by the list, as the host's
            filterColumns.stream().filter(c -> mainOrg != null && c.getFieldName().startsWith(mainOrg + ".")).map(c -> ((kd.bos.filter.CommonFilterColumn) c).getRunnerDefaultValue())
                    .filter(v -> v != null).findFirst().ifPresent(v -> filter.setMainOrgQFilter(new kd.bos.orm.query.QFilter(mainOrg, "in", new ArrayList<>(List.of(Long.valueOf(v.toString()))))));
            step(plugin, "setFilter", new Class<?>[] {kd.bos.form.events.SetFilterEvent.class}, filter);
            if (view.controlOf("billlistap") instanceof kd.bos.list.BillList) { // the setFilter listeners the page added to its list
                kd.bos.form.events.SetFilterEvent given = new kd.bos.form.events.SetFilterEvent(view.controlOf("billlistap"));
                ((kd.bos.list.BillList) view.controlOf("billlistap")).getSetFilterListeners().stream().filter(l -> !forwardsToSetFilter(l, plugin))
                        .forEach(l -> step(l, "setFilter", new Class<?>[] {kd.bos.form.events.SetFilterEvent.class}, given));
                filter.getQFilters().addAll(kd.bos.list.BillList.runnerNewFilters(given, Store.filters(filter.getMergeQFilters())));
            }
            view.setListFilters(filter);
            show("list filter", kd.bos.orm.query.QFilter.runnerText(filter.getMergeQFilters()) + (filter.getOrderBy() == null ? "" : " order by " + filter.getOrderBy()));
        }

        Object page = plugin;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).startsWith("child:")) {
                int back = backOf(events, i);
                page = openChild(page, view, events.get(i).substring(6), events.subList(i + 1, back));
                i = back;
            } else {
                page = renew(List.of(page), view).get(0);
                deliver(page, view, events.get(i));
            }
            while (!view.invoked.isEmpty()) { // a save the page invoked runs as the host runs it, with the same plug-in
                deliver(page, view, "op:" + view.invoked.remove(0));
            }
            if (view.searched && view.reportQuery != null) {
                view.searched = false;
                deliver(page, view, view.reportQuery);
            }
        }
    }

    /**
     * Each event is a new request, as the host serves it: a new instance of each of the page's plug-ins (setView, initialize,
     * registerListener); what the old ones kept in fields and the listeners they added to the page's controls are gone.
     */
    private List<Object> renew(List<Object> plugins, RunnerView view) throws Exception {
        retired.addAll(plugins);
        view.clearListeners();
        List<Object> fresh = new ArrayList<>();
        for (Object old : plugins) {
            fresh.add(old.getClass().getDeclaredConstructor().newInstance());
        }
        view.plugins(fresh);
        fresh.forEach(c -> step(c, "setView", new Class<?>[] {IFormView.class}, view));
        fresh.forEach(c -> step(c, "initialize", new Class<?>[0]));
        fresh.forEach(c -> step(c, "registerListener", new Class<?>[] {EventObject.class}, new EventObject(view)));
        ((RunnerModel) view.getModel()).plugin = fresh.get(0);
        return fresh;
    }

    /** A multi-base-data field's rows as a report filter holds them: the records picked (a row without one stays). */
    private static kd.bos.dataentity.entity.DynamicObjectCollection picked(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection records = new kd.bos.dataentity.entity.DynamicObjectCollection();
        rows.forEach(r -> records.add(r.getValues().get("fbasedataid") instanceof kd.bos.dataentity.entity.DynamicObject ? r.getDynamicObject("fbasedataid") : r));
        return records;
    }

    /**
     * closed:<actionId>=shown:<param>[<index>]: the element at that index of the list the page passed to the form it showed last in
     * that custom param (a Base64-serialized list is read back): the row a dialog returns of those it was given.
     */
    private static Object shown(RunnerView view, String arg) {
        Object given = view.shownLast.getCustomParam(arg.substring(0, arg.indexOf('[')));
        given = given instanceof String ? kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) given) : given;
        return ((List<?>) given).get(Integer.parseInt(arg.substring(arg.indexOf('[') + 1, arg.indexOf(']'))));
    }

    /** The plug-in a callback names: an instance of an earlier request stands for the page's plug-in of this one. */
    private Object current(Object target, Object plugin) {
        return retired.contains(target) && target.getClass() == plugin.getClass() ? plugin : target;
    }

    /**
     * init:<field>=<value>: what the form's metadata gives a field of a new record (a default, a check box's false);
     * init:<entry>[<row>].<field>=<value>: a default row of an entry (of the page or of a child page)
     */
    /** The controls the plug-ins added to the form's metadata: shown by their labels' texts, their keys the page's own (onGetControl). */
    private static void customMetas(RunnerView view, Object items) {
        if (items instanceof List) {
            ((List<?>) items).forEach(i -> customMetas(view, i));
        } else if (items instanceof Map) {
            if (((Map<?, ?>) items).get("id") != null) {
                view.updateControlMetadata(((Map<?, ?>) items).get("id"), items);
            }
            if (((Map<?, ?>) items).get("key") != null) {
                view.addCustomControls(String.valueOf(((Map<?, ?>) items).get("key")));
            }
            customMetas(view, ((Map<?, ?>) items).get("items"));
        }
    }

    private static void init(RunnerView view, List<String> events) throws ClassNotFoundException {
        for (String event : events) {
            for (String field : event.startsWith("columns:") ? event.substring(event.indexOf('=') + 1).split(",") : new String[0]) { // columns:<grid>=<field>,...: its column fields
                kd.bos.form.field.FieldEdit edit = new kd.bos.form.field.FieldEdit();
                edit.setKey(field);
                ((kd.bos.form.control.EntryGrid) view.getControl(event.substring(8, event.indexOf('=')), kd.bos.form.control.EntryGrid.class)).getItems().add(edit);
            }
            if (event.startsWith("control:")) { // control:<key>=<class>: the type the form's metadata gives that control
                view.getControl(event.substring(8, event.indexOf('=')), Class.forName(event.substring(event.indexOf('=') + 1)));
            }
            if (event.startsWith("mulcombo:")) { // mulcombo:<field>=<value>:<name>[,<value>:<name>][/<default>]: a multi-select combo's items and default
                String[] given = event.substring(event.indexOf('=') + 1).split("/", 2);
                List<kd.bos.entity.ValueMapItem> items = new ArrayList<>();
                for (String item : given[0].split(",")) {
                    items.add(new kd.bos.entity.ValueMapItem("", item.substring(0, item.indexOf(':')), new LocaleString(item.substring(item.indexOf(':') + 1))));
                }
                kd.bos.entity.property.MulComboProp combo = new kd.bos.entity.property.MulComboProp();
                combo.setComboItems(items);
                combo.setDefValue(given.length > 1 ? given[1] : null);
                ((kd.bos.form.field.MulComboEdit) view.getControl(event.substring(9, event.indexOf('=')), kd.bos.form.field.MulComboEdit.class)).setRunnerProperty(combo);
            }
            if (event.startsWith("page:")) { // page:<tab key>=<page key>: the page of a tab that the form's metadata shows first (the tab's current page)
                view.tab(event.substring(5, event.indexOf('='))).activeTab(event.substring(event.indexOf('=') + 1));
            }
            if (event.startsWith("basedata:")) { // a child page's basedata: too (what its form's metadata names)
                ((RunnerModel) view.getModel()).baseDataFields.put(event.substring(9, event.indexOf('=')), event.substring(event.indexOf('=') + 1));
            }
            if (event.startsWith("default:")) { // a child page's default:<entry>.<field>=<value> too (the entry field's default in its form's metadata)
                ((RunnerModel) view.getModel()).rowDefaults.computeIfAbsent(event.substring(8, event.indexOf('.')), k -> new java.util.HashMap<>())
                        .put(event.substring(event.indexOf('.') + 1, event.indexOf('=')), Store.parseValue(event.substring(event.indexOf('=') + 1)));
            }
            if (event.startsWith("init:")) {
                String field = event.substring(5, event.indexOf('='));
                kd.bos.dataentity.entity.DynamicObject holder = view.getModel().getDataEntity();
                java.util.regex.Matcher inRow = java.util.regex.Pattern.compile("(\\w+)\\[(\\d+)]\\.(\\w+)").matcher(field);
                if (inRow.matches()) {
                    kd.bos.dataentity.entity.DynamicObjectCollection rows = holder.getDynamicObjectCollection(inRow.group(1));
                    while (rows.size() <= Integer.parseInt(inRow.group(2))) {
                        rows.addNew();
                    }
                    holder = rows.get(Integer.parseInt(inRow.group(2)));
                    field = inRow.group(3);
                }
                holder.set(field, Store.parseValue(event.substring(event.indexOf('=') + 1)));
            }
        }
    }

    /**
     * child:<plug-in class>[+<plug-in class>] (events up to back:): the form the page showed last opens as its child page (its parent view is the
     * page, its show parameter the one the page built) with that plug-in and gets those events; when it closes, the page's close
     * callback gets closedCallBack with what the child returned to it (returnDataToParent), as the host does: in a new request,
     * with a new instance of the page's plug-in (setView, initialize, registerListener; what the old one kept in its fields is
     * gone), which then gets the page's later events. Returns the page's plug-in.
     */
    /** The back: that closes the child: at i (a child's own child: ... back: pairs within, its child pages, skipped). */
    private static int backOf(List<String> events, int i) {
        int back = i + 1;
        for (int depth = 0; back < events.size() && !(events.get(back).equals("back:") && depth == 0); back++) {
            depth += events.get(back).startsWith("child:") ? 1 : events.get(back).equals("back:") ? -1 : 0;
        }
        return back;
    }

    private Object openChild(Object page, RunnerView parent, String className, List<String> events) throws Exception {
        FormShowParameter p = parent.shownLast != null ? parent.shownLast : ((RunnerView) view("runner-home")).shownLast; // or what it opened in the main page
        if (className.contains("@")) { // child:<class>@<form id>: the form of that id the page showed (last), e.g. one of two it shows in containers
            p = parent.shownForms.getOrDefault(className.substring(className.indexOf('@') + 1), ((RunnerView) view("runner-home")).shownForms.get(className.substring(className.indexOf('@') + 1)));
            className = className.substring(0, className.indexOf('@'));
        }
        if (p == null) { // the page showed no form: the child's events go nowhere
            show("not opened", className + ": the page showed no form");
            return page;
        }
        List<Object> plugins = new ArrayList<>(); // child:<class>+<class>: the form's plug-ins, the first the page's
        for (String name : className.split("\\+")) {
            plugins.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        Object child = plugins.get(0);
        p.getCustomParams().replaceAll((k, v) -> shownParam(v)); // the page gets its params as the host's show parameter carries them
        p.setParentPageId(parent.getPageId());
        if (p.getAppId() == null) { // a form shown without an app opens in its opener's app
            p.setAppId(parent.getFormShowParameter().getAppId());
        }
        if (p.getPageId() == null) { // the page id the opener set, else one of the form's
            p.setPageId("runner-" + p.getFormId());
        }
        RunnerView view = new RunnerView(this, p, p.getFormId());
        int nested = events.indexOf(events.stream().filter(event -> event.startsWith("child:")).findFirst().orElse(null));
        init(view, nested < 0 ? events : events.subList(0, nested)); // the child's init: events, before it opens
        views.put(p.getPageId(), view);
        show("open", className + " form=" + p.getFormId() + " parent=" + parent.getPageId());
        view.plugins(plugins);
        plugins.forEach(c -> step(c, "setView", new Class<?>[] {IFormView.class}, view));
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(p);
        plugins.forEach(c -> step(c, "loadCustomControlMetas", new Class<?>[] {kd.bos.form.events.LoadCustomControlMetasArgs.class}, metas));
        customMetas(view, metas.getItems());
        plugins.forEach(c -> step(c, "initialize", new Class<?>[0]));
        plugins.forEach(c -> step(c, "registerListener", new Class<?>[] {EventObject.class}, new EventObject(view)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, p);
        plugins.forEach(c -> step(c, "preOpenForm", new Class<?>[] {PreOpenFormEventArgs.class}, pre));
        if (pre.isCancel()) {
            show("refused", text(pre.getCancelMessage()));
            return page;
        }
        entityType(plugins, view);
        // shown with the pkId of a store record (of the form's entity where it has that id): the page opens that record as a pkId page does (its model a copy, afterLoadData)
        Object shownPk = p instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) p).getPkId() : null;
        kd.bos.dataentity.entity.DynamicObject record = shownPk == null ? null : Store.byId(p.getFormId(), shownPk) != null ? Store.byId(p.getFormId(), shownPk) : Store.recordOfId(shownPk);
        if (record != null) {
            ((RunnerModel) view.getModel()).load(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType()));
            kd.bos.mvc.bill.BillView billView = new kd.bos.mvc.bill.BillView();
            billView.initialize(p);
            plugins.forEach(c -> step(c, "afterLoadData", new Class<?>[] {EventObject.class}, new EventObject(billView)));
        } else {
            plugins.forEach(c -> step(c, "createNewData", new Class<?>[] {kd.bos.entity.datamodel.events.BizDataEventArgs.class}, new kd.bos.entity.datamodel.events.BizDataEventArgs()));
            plugins.forEach(c -> step(c, "afterCreateNewData", new Class<?>[] {EventObject.class}, new EventObject(view.getModel())));
        }
        plugins.forEach(c -> step(c, "beforeBindData", new Class<?>[] {EventObject.class}, new EventObject(view)));
        plugins.forEach(c -> step(c, "afterBindData", new Class<?>[] {EventObject.class}, new EventObject(view)));
        view.bindGrids(); // its grids and mobile tables are bound, as the top-level open binds them
        view.bindMobTables();
        show("opened", p.getFormId());
        if (child instanceof kd.bos.list.plugin.AbstractListPlugin) { // a list page: the filters its opener gave it (listFilterParameter) and its setFilter's
            view.openerFilters.addAll(p.getListFilterParameter().getQFilters());
            show("list filter", kd.bos.orm.query.QFilter.runnerText(view.reloadListFilters()));
        }
        ((RunnerModel) view.getModel()).plugin = child;
        for (int i = 0; i < events.size(); i++) {
            String event = events.get(i);
            if (event.startsWith("child:")) { // its own child page
                int back = backOf(events, i);
                plugins.set(0, openChild(plugins.get(0), view, event.substring(6), events.subList(i + 1, back)));
                i = back;
            } else if (!event.startsWith("init:") && !event.startsWith("control:") && !event.startsWith("basedata:") && !event.startsWith("default:") && !event.startsWith("mulcombo:") && !event.startsWith("columns:") && !event.startsWith("page:")) {
                plugins = renew(plugins, view);
                deliver(plugins.get(0), view, event);
            }
        }
        if (view.closed && p.getCloseCallBack() != null) {
            Object target = p.getCloseCallBack().getPlugin();
            if (target instanceof String) { // CloseCallBack(<plug-in name>, <action id>): the parent page's plug-in of that class
                target = page != null && target.equals(page.getClass().getName()) ? page : parent.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugin((String) target);
            }
            if (target == page || current(target, page) == page) {
                page = renew(List.of(page), parent).get(0);
                target = page;
            }
            ClosedCallBackEvent closed = new ClosedCallBackEvent(child, p.getCloseCallBack().getActionId(), view.returned);
            closed.setView(parent);
            step(target, "closedCallBack", new Class<?>[] {ClosedCallBackEvent.class}, closed);
        }
        return page;
    }

    /** The host builds the page's data model: each plug-in's getEntityType with the form's main entity type; the model is of the type one sets. */
    private void entityType(List<Object> plugins, RunnerView view) {
        RunnerModel model = (RunnerModel) view.getModel();
        for (Object plugin : plugins) {
            kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
            step(plugin, "getEntityType", new Class<?>[] {kd.bos.entity.datamodel.events.GetEntityTypeEventArgs.class}, e);
            model.entityType = e.getNewEntityType() != null ? e.getNewEntityType() : model.entityType;
        }
    }

    /** A custom param as the host's show parameter carries it: a record a JSONObject of its fields (a record among them likewise). */
    private static Object shownParam(Object v) {
        if (!(v instanceof kd.bos.dataentity.entity.DynamicObject)) {
            return v;
        }
        com.alibaba.fastjson.JSONObject fields = new com.alibaba.fastjson.JSONObject(true);
        ((kd.bos.dataentity.entity.DynamicObject) v).getValues().forEach((k, f) -> fields.put(k, shownParam(f)));
        return fields;
    }

    /** The plug-in instances of requests served before (a page's plug-in after its child closed): their listeners no longer get events. */
    private final java.util.Set<Object> retired = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** The host inits a list's filter container before setFilter: the plug-in's filterContainerInit, then the container's listeners. */
    private List<kd.bos.filter.FilterColumn> filterContainerInit(Object plugin, RunnerView view, String columns) {
        List<kd.bos.filter.FilterColumn> common = new ArrayList<>();
        for (String field : columns.split(",")) {
            kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn(field);
            column.setRunnerContext((kd.bos.list.plugin.AbstractListPlugin) plugin);
            common.add(column);
        }
        kd.bos.form.control.events.FilterContainerInitEvent init = new kd.bos.form.control.events.FilterContainerInitEvent(common);
        step(plugin, "filterContainerInit", new Class<?>[] {kd.bos.form.events.FilterContainerInitArgs.class}, new kd.bos.form.events.FilterContainerInitArgs(init));
        for (Object listener : view.listeners(null, kd.bos.filter.FilterContainer.class)) {
            step(listener, "filterContainerInit", new Class<?>[] {kd.bos.form.control.events.FilterContainerInitEvent.class}, init);
        }
        common.forEach(c -> show("filter column", c.getFieldName() + " = " + ((kd.bos.filter.CommonFilterColumn) c).getRunnerDefaultValue()));
        return common;
    }

    /** The store records <entity>:<id>,<id> as a collection (property values, eb_custompropertyvalue, as the range picker flags them: type 2). */
    static kd.bos.dataentity.entity.DynamicObjectCollection records(String v) {
        String entity = v.substring(0, v.indexOf(':'));
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        Arrays.stream(v.substring(v.indexOf(':') + 1).split(",")).map(id -> Store.byId(entity, id.trim())).filter(o -> o != null).forEach(o -> {
            kd.bos.dataentity.entity.DynamicObject row = "eb_custompropertyvalue".equals(entity) ? new kd.bos.dataentity.entity.DynamicObject(o.getDynamicObjectType()) : o;
            if (row != o) {
                row.getValues().putAll(o.getValues());
                row.set("type", "2");
            }
            rows.add(row);
        });
        return rows;
    }

    /** The members <model id>:<dimension number>:<number>,<number> of the model cache, as a member picker returns them (a list). */
    static List<Object> members(String v) {
        String[] at = v.split(":", 3);
        kd.epm.eb.common.cache.IModelCacheHelper cache = kd.epm.eb.common.cache.ModelCacheContext.getOrCreate(Long.valueOf(at[0]));
        List<Object> members = new ArrayList<>();
        for (String number : at[2].split(",")) {
            members.add(kd.epm.eb.common.model.Member.loadFormCache(cache.getMember(at[1], null, number.trim())));
        }
        return members;
    }

    /** The members <model id>:<dimension number>:<number>,<number>[/float], each alone, as the range member picker returns them (fixed, or floating). */
    static Object range(String v) {
        kd.epm.eb.spread.template.dimension.RowColDimMember range = new kd.epm.eb.spread.template.dimension.RowColDimMember();
        range.setFloat(v.endsWith("/float"));
        List<Object> members = new ArrayList<>();
        for (Object m : members(v.replaceFirst("/float$", ""))) {
            kd.epm.eb.common.model.Member member = (kd.epm.eb.common.model.Member) m;
            members.add(new kd.epm.eb.spread.template.dimension.DefaultDimMember(member.getId(), member.getName(), member.getNumber(), 10));
        }
        range.setMembers(members);
        return range;
    }

    /**
     * A custom param: {@code 12L} a Long, {@code int:12} an Integer, {@code true}/{@code false} a Boolean, {@code [a,b]} a list of
     * strings, {@code {k=v,k2=12L}} a map of such values, {@code json:<JSON>} the lists and maps of the JSON (what an opener sets
     * as objects), else the string (JSON too: a page gets the text its opener set).
     */
    static Object customParam(String v) {
        if (v.matches("int:-?\\d+") || "true".equals(v) || "false".equals(v)) {
            return Store.parseValue(v);
        }
        if (v.startsWith("json:")) {
            return com.alibaba.fastjson.JSON.parse(v.substring(5));
        }
        if (v.matches("\\{[^{}\"]*=[^{}\"]*}")) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String e : v.substring(1, v.length() - 1).split(",")) {
                if (e.contains("=")) {
                    map.put(e.substring(0, e.indexOf('=')), customParam(e.substring(e.indexOf('=') + 1)));
                }
            }
            return map;
        }
        return v.matches("-?\\d+L") ? (Object) Long.valueOf(v.substring(0, v.length() - 1))
                : v.matches("\\[[^\"{}\\[\\]]*]") ? new java.util.ArrayList<>(Arrays.stream(v.substring(1, v.length() - 1).split(","))
                        .map(e -> e.matches("-?\\d+L") ? customParam(e) : e).toList()) : v;
    }

    private static Control control(RunnerView view, String key) {
        Control c = new Control();
        c.setKey(key);
        c.setView(view);
        c.setModel(view.getModel());
        return c;
    }

    /** An event to the page's plug-in, as the host serves it (also a test's page behind the licence: BehindTheLicence.event). */
    void deliver(Object plugin, RunnerView view, String event) throws Exception {
        // {cache:<key>} in an event: the value the page (or else the last page it opened) keeps in its page cache under that key,
        // which the browser holds too (e.g. a key the page sent to a control) and sends back
        java.util.regex.Matcher cached = java.util.regex.Pattern.compile("\\{cache:([^{}]+)}").matcher(event);
        while (cached.find()) {
            String key = cached.group(1);
            String value = null;
            for (RunnerView opened : views.values()) {
                value = opened.getPageCache().get(key) == null ? value : opened.getPageCache().get(key);
            }
            value = view.getPageCache().get(key) == null ? value : view.getPageCache().get(key);
            event = event.replace(cached.group(), String.valueOf(value));
        }
        String kind = event.substring(0, event.indexOf(':'));
        String arg = event.substring(event.indexOf(':') + 1);
        show("event", event);
        switch (kind) {
            case "click": {
                Control c = view.controlOf(arg) instanceof kd.bos.form.control.Label ? (Control) view.controlOf(arg) : new kd.bos.form.control.Button(); // a label the page built: itself
                c.setKey(arg);
                c.setView(view);
                BeforeClickEvent before = new BeforeClickEvent(c);
                List<Object> targets = targets(plugin, view.listeners(arg, null));
                int failedBefore = failed; // an exception in beforeClick stops the click, as in the host
                for (Object t : targets) {
                    if (!before.isCancel() && failed == failedBefore) {
                        step(t, "beforeClick", new Class<?>[] {BeforeClickEvent.class}, before);
                    }
                }
                if (!before.isCancel() && failed == failedBefore) {
                    EventObject click = new EventObject(c);
                    targets.forEach(t -> step(t, "click", new Class<?>[] {EventObject.class}, click));
                }
                break;
            }
            case "item": {
                // the source: the toolbar the plug-in listens to (the first it got), else the form's main toolbar
                Control toolbar = (Control) view.firstControl(kd.bos.form.control.Toolbar.class);
                if (toolbar == null) {
                    toolbar = new kd.bos.form.control.Toolbar();
                    toolbar.setKey("toolbarap");
                    toolbar.setView(view);
                    toolbar.setModel(view.getModel());
                }
                BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, arg);
                List<Object> targets = targets(plugin, view.listeners(null, kd.bos.form.control.Toolbar.class));
                int failedBefore = failed; // an exception in beforeItemClick stops the click, as in the host
                for (Object t : targets) {
                    if (!before.isCancel() && failed == failedBefore) {
                        step(t, "beforeItemClick", new Class<?>[] {BeforeItemClickEvent.class}, before);
                    }
                }
                if (!before.isCancel() && failed == failedBefore) {
                    ItemClickEvent click = new ItemClickEvent(toolbar, arg, arg);
                    targets.forEach(t -> step(t, "itemClick", new Class<?>[] {ItemClickEvent.class}, click));
                }
                break;
            }
            case "change": {
                String field = arg.substring(0, arg.indexOf('='));
                Object value = Store.parseValue(arg.substring(arg.indexOf('=') + 1));
                if (value instanceof String && ((String) value).startsWith("@") && ((String) value).contains(":")) {
                    String[] ref = ((String) value).substring(1).split(":", 2);
                    value = Store.byId(ref[0], ref[1]);
                } else if (value instanceof String && ((String) value).matches("\\[@[^\\[\\]]*:[^\\[\\]]*]")) {
                    // [@entity:1,@entity:2]: a multi-base-data value, the records chosen
                    List<Object> chosen = new ArrayList<>();
                    for (String item : ((String) value).substring(1, ((String) value).length() - 1).split(",")) {
                        String[] ref = item.trim().substring(1).split(":", 2);
                        chosen.add(Store.byId(ref[0], ref[1]));
                    }
                    value = chosen;
                }
                // change:<entry>[<row>].<field>=<value> sets the field of that entry row
                java.util.regex.Matcher inRow = java.util.regex.Pattern.compile("(\\w+)\\[(\\d+)]\\.(\\w+)").matcher(field);
                kd.bos.dataentity.entity.DynamicObject holder = view.getModel().getDataEntity();
                int row = inRow.matches() ? Integer.parseInt(inRow.group(2)) : 0;
                if (inRow.matches()) {
                    kd.bos.dataentity.entity.DynamicObjectCollection rows = holder.getDynamicObjectCollection(inRow.group(1));
                    while (rows.size() <= row) {
                        ((RunnerModel) view.getModel()).newRow(rows); // with the defaults of the entry's fields
                    }
                    holder = rows.get(row);
                    field = inRow.group(3);
                    ((RunnerModel) view.getModel()).setEntryCurrentRowIndex(inRow.group(1), row); // the edited cell's row is the entry's current row
                    view.entryGrid(inRow.group(1)).selectRows(row, true); // and its grid's focused (selected) row, as in the host
                }
                // the host's beforeFieldPostBack first: a cancel (or an exception) keeps the value from the model
                kd.bos.form.events.BeforeFieldPostBackEvent post = new kd.bos.form.events.BeforeFieldPostBackEvent(view.getControl(field, kd.bos.form.field.FieldEdit.class), field, value, row);
                int failedBefore = failed;
                step(plugin, "beforeFieldPostBack", new Class<?>[] {kd.bos.form.events.BeforeFieldPostBackEvent.class}, post);
                if (post.isCancel() || failed != failedBefore) {
                    break;
                }
                Object old = holder == view.getModel().getDataEntity() ? view.getModel().getValue(field) : holder.get(field);
                value = "".equals(value) && (old instanceof kd.bos.dataentity.entity.DynamicObject || ((RunnerModel) view.getModel()).metadataEntity(field) != null)
                        ? null : value; // a base-data field cleared holds null, as the host's picker clears it (a text field keeps "")
                value = RunnerModel.decimal(value, old); // typed into a decimal field: a BigDecimal
                holder.set(field, value);
                if (value instanceof ArrayList) { // the records chosen: the multi-base-data rows the field then holds, as the host's type of them
                    value = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection();
                    ((kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) value).addAll(holder.getDynamicObjectCollection(field));
                }
                ChangeData change = new ChangeData(holder, row, old, value);
                ((RunnerModel) view.getModel()).changingEntry = inRow.matches() ? inRow.group(1) : null;
                step(plugin, "propertyChanged", new Class<?>[] {PropertyChangedArgs.class}, new PropertyChangedArgs(
                        RunnerModel.property(field, inRow.matches() ? inRow.group(1) : view.getModel().getDataEntityType().getName()), new ChangeData[] {change}));
                ((RunnerModel) view.getModel()).changingEntry = null;
                break;
            }
            case "op": {
                // op:<key>[/<type>]: the operation of the type's class (Save for save, ...), the key's type when it names one;
                // =<entry>: the entry the operation's metadata names (a newentry adds a row to it)
                String entry = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
                arg = entry == null ? arg : arg.substring(0, arg.indexOf('='));
                String type = arg.contains("/") ? arg.substring(arg.indexOf('/') + 1) : arg;
                arg = arg.contains("/") ? arg.substring(0, arg.indexOf('/')) : arg;
                FormOperate op = OPERATIONS.containsKey(type) ? (FormOperate) Class.forName(OPERATIONS.get(type)).getDeclaredConstructor().newInstance() : new FormOperate();
                op.setOperateKey(arg);
                op.setType(type);
                op.setListSelectedData(view.getSelectedRows());
                BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
                int failedBefore = failed;
                step(plugin, "beforeDoOperation", new Class<?>[] {BeforeDoOperationEventArgs.class}, before);
                if (failed > failedBefore) { // an exception in beforeDoOperation stops the operation, as in the host
                    break;
                }
                if (before.isCancel()) {
                    show("operation cancelled", arg + (before.getCancelMessage() == null ? "" : ": " + text(before.getCancelMessage())));
                    break;
                }
                OperationResult result = new OperationResult();
                result.setSuccess(true);
                if (list(plugin)) { // a list's operation: the selected rows' ids are its success pk ids, as the host gives them
                    op.getListSelectedData().forEach(row -> result.getSuccessPkIds().add(row.getPrimaryKeyValue()));
                }
                if ("newentry".equals(type) && entry != null) { // the host's new entry row (the entry's defaults), the entry's focused row
                    int added = view.getModel().createNewEntryRow(entry);
                    ((RunnerModel) view.getModel()).setEntryCurrentRowIndex(entry, added);
                    view.entryGrid(entry).selectRows(added, true);
                    show("entry row", entry + "[" + added + "] added");
                    kd.bos.entity.property.EntryProp entryProp = new kd.bos.entity.property.EntryProp() {
                        @Override
                        public String getName() {
                            return entry;
                        }
                    };
                    step(plugin, "afterAddRow", new Class<?>[] {kd.bos.entity.datamodel.events.AfterAddRowEventArgs.class}, // as the host's model
                            new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(entryProp, new kd.bos.entity.datamodel.RowDataEntity[] {
                                    new kd.bos.entity.datamodel.RowDataEntity(added, view.getModel().getEntryRowEntity(entry, added))}));
                } else if ("submit".equals(type) && plugin instanceof kd.bos.list.plugin.AbstractListPlugin && op.getListSelectedData() != null && !op.getListSelectedData().isEmpty()) {
                    // a list's submit: each selected bill is submitted (billstatus B) and saved
                    for (kd.bos.entity.datamodel.ListSelectedRow row : op.getListSelectedData()) {
                        kd.bos.dataentity.entity.DynamicObject bill = Store.recordOfId(row.getPrimaryKeyValue());
                        if (bill != null) {
                            bill.set("billstatus", "B");
                            Store.save(bill);
                            show("submitted", Store.entityName(bill) + " " + bill.getPkValue());
                        }
                    }
                } else if ("delete".equals(type) && list(plugin)) { // a list's delete: each selected record of the list's entity is deleted from the store
                    for (kd.bos.entity.datamodel.ListSelectedRow row : op.getListSelectedData()) {
                        if (Store.delete(view.getBillFormId(), row.getPrimaryKeyValue()) > 0) {
                            show("deleted", view.getBillFormId() + " " + row.getPrimaryKeyValue());
                        }
                    }
                } else if (("save".equals(type) || "submit".equals(type)) && !(list(plugin) && view.getModel().getDataEntity().getValues().keySet().stream()
                        .allMatch("id"::equals))) { // the host's save: the form's data goes to the store (a list's empty data, with no row selected: nothing)
                    kd.bos.dataentity.entity.DynamicObject data = view.getModel().getDataEntity();
                    if ("submit".equals(type) && data.getValues().containsKey("billstatus")) { // a bill's submit submits it
                        data.set("billstatus", "B");
                    }
                    if (!validate(data, result)) { // a registered operation plug-in's validator refuses: nothing is saved
                        result.setSuccess(false);
                        show("operation failed", arg);
                        step(plugin, "afterDoOperation", new Class<?>[] {AfterDoOperationEventArgs.class}, new AfterDoOperationEventArgs(op, arg, result));
                        break;
                    }
                    boolean member = Store.entityName(data).matches("epm_\\w*membertree");
                    if (member && !checkMember(data, result)) { // the member save operation refuses a number the dimension holds
                        show("operation failed", arg);
                        step(plugin, "afterDoOperation", new Class<?>[] {AfterDoOperationEventArgs.class}, new AfterDoOperationEventArgs(op, arg, result));
                        break;
                    }
                    ((RunnerModel) view.getModel()).saving(); // the current user and the time as its modifier and modify time
                    kd.bos.dataentity.entity.DynamicObject saved = displayOnly.isEmpty() ? data : entityOnly(data);
                    saved = (kd.bos.dataentity.entity.DynamicObject) kd.bos.dataentity.utils.OrmUtils.clone(saved, true, false); // the store's own, as the page's is
                    Store.save(saved);
                    data.set("id", saved.getPkValue());
                    for (Map<String, Object> file : view.uploads.values().stream().flatMap(List::stream).toList()) { // its attachment panels' files, saved with it (once)
                        if (Store.find("bos_attachment", List.of(new kd.bos.orm.query.QFilter("finterid", "=", data.getPkValue()), new kd.bos.orm.query.QFilter("ffileid", "=", file.get("url"))), null, 0).isEmpty()) {
                            kd.epm.eb.spread.utils.AttachmentHelper.saveAttachmentData(List.of(file), data.getPkValue(), view.getFormShowParameter().getFormId());
                        }
                    }
                    if (member) {
                        addViewMember(view, data, result);
                    }
                    view.getModel().setDataChanged(false); // saved: the page holds no unsaved change
                    result.getSuccessPkIds().add(data.getPkValue());
                    show("saved", Store.entityName(data) + " " + data.getPkValue());
                }
                step(plugin, "afterDoOperation", new Class<?>[] {AfterDoOperationEventArgs.class}, new AfterDoOperationEventArgs(op, arg, result));
                break;
            }
            case "custom": {
                // custom:<control key>/<event name>[=<args>]: what a custom control sends to the plug-in
                int eq = arg.indexOf('=');
                String head = eq < 0 ? arg : arg.substring(0, eq);
                step(plugin, "customEvent", new Class<?>[] {kd.bos.form.events.CustomEventArgs.class}, new kd.bos.form.events.CustomEventArgs(plugin,
                        head.substring(0, head.indexOf('/')), head.substring(head.indexOf('/') + 1), eq < 0 ? null : arg.substring(eq + 1)));
                if (head.endsWith("/select") && eq > 0) { // a spreadsheet's selection (A2, A1:C3): the control then raises the plug-in's cellClick
                    String[] range = arg.substring(eq + 1).split(":");
                    kd.epm.eb.common.utils.Point start = kd.epm.eb.common.utils.ExcelUtils.pos2Point(range[0]);
                    kd.epm.eb.common.utils.Point end = kd.epm.eb.common.utils.ExcelUtils.pos2Point(range[range.length - 1]);
                    step(plugin, "cellClick", new Class<?>[] {kd.epm.eb.ebSpread.domain.view.SpreadSelector.class},
                            new kd.epm.eb.ebSpread.domain.view.SpreadSelector(start.y, start.x, end.y, end.x));
                }
                break;
            }
            case "upload": {
                // upload:<panel key>=<file>: the user uploads a file into an attachment panel; the host keeps it in the temp-file cache
                // (<file> the download url of a file a page offered, e.g. an exported workbook: that file of the temp-file cache)
                Path file = Path.of(arg.substring(arg.indexOf('=') + 1));
                byte[] bytes = java.nio.file.Files.exists(file) ? java.nio.file.Files.readAllBytes(file) : kd.bos.cache.CacheFactory.getCommonCacheFactory()
                        .getTempFileCache().getInputStream(arg.substring(arg.indexOf('=') + 1)).readAllBytes();
                String url = arg.substring(arg.indexOf('=') + 1); // a url's file has the name the cache saved it under
                String name = java.nio.file.Files.exists(file) ? file.getFileName().toString() : ((kd.bos.cache.tempfile.TempFileCacheDownloadable) kd.bos.cache.CacheFactory
                        .getCommonCacheFactory().getTempFileCache()).get(url.replaceAll(".*configKey=([^&]*).*", "$1"), url.substring(url.lastIndexOf("&id=") + 4)).getFilename();
                Map<String, Object> attachment = new LinkedHashMap<>();
                attachment.put("name", name);
                attachment.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(name, new java.io.ByteArrayInputStream(bytes), 7200));
                attachment.put("size", (long) bytes.length);
                view.uploaded(arg.substring(0, arg.indexOf('='))).add(attachment);
                kd.bos.form.control.events.UploadEvent uploaded = new kd.bos.form.control.events.UploadEvent(new Object[] {attachment}, new Object[] {attachment.get("name")});
                for (Object listener : view.listeners(arg.substring(0, arg.indexOf('=')), null)) {
                    step(listener, "upload", new Class<?>[] {kd.bos.form.control.events.UploadEvent.class}, uploaded);
                    step(listener, "afterUpload", new Class<?>[] {kd.bos.form.control.events.UploadEvent.class}, uploaded);
                }
                break;
            }
            case "closed": {
                // closed:<actionId>[=<return data>]: rows:<id>,<id> the rows a list picker returns, records:<entity>:<id>,<id>
                // the store records as a DynamicObjectCollection (what a member range picker returns), members:/range: the model's members as the
                // member picker (a list) and the range member picker (a RowColDimMember) return them, else a value as a custom param's
                int eq = arg.indexOf('=');
                String data = eq < 0 ? null : arg.substring(eq + 1);
                ClosedCallBackEvent closed = new ClosedCallBackEvent(plugin, eq < 0 ? arg : arg.substring(0, eq),
                        data == null ? null : data.startsWith("rows:") ? RunnerView.rows(data.substring(5), view.listShown) : data.startsWith("records:") ? records(data.substring(8))
                                : data.startsWith("members:") ? members(data.substring(8)) : data.startsWith("range:") ? range(data.substring(6)) : data.startsWith("shown:") ? shown(view, data.substring(6)) : customParam(data));
                closed.setView(view);
                step(plugin, "closedCallBack", new Class<?>[] {ClosedCallBackEvent.class}, closed);
                break;
            }
            case "f7": {
                // f7:<field>[=<id>[,<id>]]: the field's selection list opens; with ids the user picks those rows: the list's close
                // callback (where the page set one) gets them, else they go into the field and its listeners get afterF7Select
                String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
                Control field = new kd.bos.form.field.BasedataEdit();
                field.setKey(key);
                field.setView(view);
                FormShowParameter list = new FormShowParameter();
                list.setFormId("bos_listf7");
                list.setParentPageId(view.getPageId());
                kd.bos.form.field.events.BeforeF7SelectEvent f7 = new kd.bos.form.field.events.BeforeF7SelectEvent(field, RunnerModel.property(key), list);
                String entry = ((RunnerModel) view.getModel()).entryKeyOf(key);
                entry = entry != null ? entry : view.entryListing(key); // no row holds it yet: the entry whose grid lists it as a column (columns:)
                if (entry != null) { // a field of an entry: the F7 of the cell of the entry's current row
                    f7.setRow(view.getModel().getEntryCurrentRowIndex(entry));
                }
                for (Object t : targets(plugin, view.listeners(key, null))) {
                    if (!f7.isCancel()) {
                        step(t, "beforeF7Select", new Class<?>[] {kd.bos.form.field.events.BeforeF7SelectEvent.class}, f7);
                    }
                }
                if (!f7.isCancel()) {
                    show("show form", f7.getFormShowParameter() + (f7.getCustomQFilters().isEmpty() ? "" : " filters=" + kd.bos.orm.query.QFilter.runnerText(f7.getCustomQFilters())));
                    if (!key.equals(arg)) {
                        kd.bos.entity.datamodel.ListSelectedRowCollection picked = RunnerView.rows(arg.substring(key.length() + 1));
                        kd.bos.form.CloseCallBack back = f7.getFormShowParameter().getCloseCallBack();
                        if (back != null) {
                            ClosedCallBackEvent closed = new ClosedCallBackEvent(current(back.getPlugin(), plugin), back.getActionId(), picked);
                            closed.setView(view);
                            step(current(back.getPlugin(), plugin), "closedCallBack", new Class<?>[] {ClosedCallBackEvent.class}, closed);
                        } else {
                            Object value = picked.size() == 1 ? picked.get(0).getPrimaryKeyValue()
                                    : picked.stream().map(kd.bos.entity.datamodel.ListSelectedRow::getPrimaryKeyValue).collect(java.util.stream.Collectors.toList());
                            if (entry != null && f7.getRow() >= 0) { // into that cell, as the host's cell picker sets it
                                ((RunnerModel) view.getModel()).changingEntry = entry;
                                view.getModel().setValue(key, value, f7.getRow());
                                ((RunnerModel) view.getModel()).changingEntry = null;
                            } else {
                                view.getModel().setValue(key, value);
                            }
                            kd.bos.form.field.events.AfterF7SelectEvent after = new kd.bos.form.field.events.AfterF7SelectEvent(field, picked);
                            targets(plugin, view.listeners(key, null)).forEach(t -> step(t, "afterF7Select", new Class<?>[] {kd.bos.form.field.events.AfterF7SelectEvent.class}, after));
                        }
                    }
                }
                break;
            }
            case "confirm": {
                // confirm:<Yes|No|OK|Cancel>: the user answers the confirm asked last; its listener's plug-in (else the page's) gets confirmCallBack
                // (only a confirm shown with a listener and not yet answered: else there is nothing to answer)
                kd.bos.form.ConfirmCallBackListener asked = view.confirmListener;
                if (asked == null) {
                    break;
                }
                Object target = asked != null && asked.getPlugin() != null ? current(asked.getPlugin(), plugin) : plugin;
                kd.bos.form.events.MessageBoxClosedEvent answer = new kd.bos.form.events.MessageBoxClosedEvent(target,
                        asked == null ? null : asked.getCallBackId(), kd.bos.form.MessageBoxResult.valueOf(arg), view.confirmCustomValue);
                view.confirmListener = null;
                step(target, "confirmCallBack", new Class<?>[] {kd.bos.form.events.MessageBoxClosedEvent.class}, answer);
                break;
            }
            case "tab": {
                // tab:<tab key>=<page key>: the user selects a page of a tab: it becomes the current page and its select listeners get
                // tabSelected (activeTab); a tab that has none: the tab's plug-in (and each other listener of the tab) gets it
                Object tab = view.controlOf(arg.substring(0, arg.indexOf('=')));
                boolean listened = tab instanceof kd.bos.form.container.Tab && !((kd.bos.form.container.Tab) tab).getRunnerSelectListeners().isEmpty();
                if (tab instanceof kd.bos.form.container.Tab) {
                    step(tab, "activeTab", new Class<?>[] {Object.class}, arg.substring(arg.indexOf('=') + 1));
                }
                if (listened) {
                    break;
                }
                kd.bos.form.control.events.TabSelectEvent selected = new kd.bos.form.control.events.TabSelectEvent(tab, arg.substring(arg.indexOf('=') + 1));
                targets(plugin, view.listeners(arg.substring(0, arg.indexOf('=')), null)).forEach(t -> step(t, "tabSelected",
                        new Class<?>[] {kd.bos.form.control.events.TabSelectEvent.class}, selected));
                break;
            }
            case "search": {
                // search:<field>: the user clicks search in the filter container after choosing in the column of that field
                Map<String, List<Object>> common = new java.util.HashMap<>();
                common.put("FieldName", new ArrayList<>(List.of(arg)));
                Map<String, Object> values = new java.util.HashMap<>();
                values.put("customfilter", new ArrayList<>());
                step(plugin, "filterContainerSearchClick", new Class<?>[] {kd.bos.form.events.FilterContainerSearchClickArgs.class},
                        new kd.bos.form.events.FilterContainerSearchClickArgs(common, values));
                break;
            }
            case "listbox": {
                // listbox:<key>=<item id>: the user clicks that item of the list box: its click listeners get listboxClick
                String key = arg.substring(0, arg.indexOf('='));
                kd.bos.form.control.events.ListboxEvent click = new kd.bos.form.control.events.ListboxEvent(view.getControl(key), arg.substring(key.length() + 1));
                for (Object l : view.listeners(key, null)) {
                    step(l, "listboxClick", new Class<?>[] {kd.bos.form.control.events.ListboxEvent.class}, click);
                }
                break;
            }
            case "searchenter": {
                // searchenter:<key>=<text>: the user types the text into the search box of that key and presses Enter: its enter
                // listeners get search (a listener given as a function: accept)
                String key = arg.substring(0, arg.indexOf('='));
                ((kd.bos.form.control.Search) view.getControl(key, kd.bos.form.control.Search.class)).setSearchKey(arg.substring(key.length() + 1)); // the box keeps it
                kd.bos.form.control.events.SearchEnterEvent enter = new kd.bos.form.control.events.SearchEnterEvent(view.getControl(key), arg.substring(key.length() + 1));
                for (Object l : view.listeners(key, null)) {
                    step(l, l instanceof java.util.function.Consumer ? "accept" : "search", new Class<?>[] {l instanceof java.util.function.Consumer
                            ? Object.class : kd.bos.form.control.events.SearchEnterEvent.class}, enter);
                }
                break;
            }
            case "code": // code:<key>=<text>: the user types the text into the code editor of that key, which keeps it (CodeEdit.getText())
                ((kd.bos.form.control.CodeEdit) view.getControl(arg.substring(0, arg.indexOf('=')), kd.bos.form.control.CodeEdit.class)).setText(arg.substring(arg.indexOf('=') + 1));
                break;
            case "select":
                view.select(arg);
                break;
            case "query": {
                // query:[<list data plug-in class>]: the user searches on a report page: the report filter's search listeners get
                // search; with the page's values as the filter the page's verifyQuery (false stops) and beforeQuery, then the
                // report's list data plug-in (the form's metadata names it) gets query; the rows of its data set are shown, then afterQuery
                kd.bos.report.events.SearchEvent search = new kd.bos.report.events.SearchEvent();
                for (Object l : view.listeners(null, kd.bos.report.filter.ReportFilter.class)) {
                    step(l, l instanceof java.util.function.Consumer ? "accept" : "search", new Class<?>[] {l instanceof java.util.function.Consumer
                            ? Object.class : kd.bos.report.events.SearchEvent.class}, search);
                }
                if (!arg.isEmpty()) {
                    kd.bos.entity.report.FilterInfo filter = new kd.bos.entity.report.FilterInfo();
                    kd.bos.dataentity.entity.DynamicObject page = view.getModel().getDataEntity();
                    for (String field : new ArrayList<>(page.getValues().keySet())) {
                        Object v = page.get(field);
                        if (v != null) {
                            filter.addFilterItem(field, v instanceof java.util.Collection || v instanceof Object[] ? picked(page.getDynamicObjectCollection(field)) : v);
                        }
                    }
                    kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam();
                    param.setFilter(filter);
                    if (Boolean.FALSE.equals(step(plugin, "verifyQuery", new Class<?>[] {kd.bos.entity.report.ReportQueryParam.class}, param))) {
                        break;
                    }
                    step(plugin, "beforeQuery", new Class<?>[] {kd.bos.entity.report.ReportQueryParam.class}, param);
                    Object rows = step(Class.forName(arg).getDeclaredConstructor().newInstance(), "query",
                            new Class<?>[] {kd.bos.entity.report.ReportQueryParam.class, Object.class}, param, null);
                    kd.bos.algo.RowMeta meta = rows instanceof kd.bos.algo.DataSet ? ((kd.bos.algo.DataSet) rows).getRowMeta() : null;
                    view.reportRows.clear();
                    for (Object row : rows instanceof kd.bos.algo.DataSet ? (kd.bos.algo.DataSet) rows : List.of()) {
                        List<String> values = new ArrayList<>();
                        kd.bos.dataentity.entity.DynamicObject listed = new kd.bos.dataentity.entity.DynamicObject();
                        for (int i = 0; i < ((kd.bos.algo.Row) row).size(); i++) {
                            values.add(((kd.bos.algo.Row) row).getString(i));
                            listed.set(meta.getFieldName(i), ((kd.bos.algo.Row) row).get(meta.getFieldName(i)));
                        }
                        view.reportRows.add(listed);
                        show("report row", values.toString());
                    }
                    step(plugin, "afterQuery", new Class<?>[] {kd.bos.entity.report.ReportQueryParam.class}, param);
                }
                break;
            }
            case "taskclick": {
                // taskclick: the user clicks the finished background task of the job dispatched last: the host creates the
                // job's click class by its name (JobFormInfo.setClickClassName) and calls its click
                Object taskClick = kd.bos.schedule.form.JobForm.clickLast(view.getMainView());
                show("task click", taskClick == null ? "no click class" : taskClick.getClass().getName());
                if (taskClick != null) {
                    step(taskClick, "click", new Class<?>[] {kd.bos.schedule.form.event.ClickEventArgs.class}, new kd.bos.schedule.form.event.ClickEventArgs());
                }
                break;
            }
            case "qing": {
                // qing:<limit>: the BI host calls the page's data provider: its meta (getMeta with the form id), then its rows,
                // <limit> a page (getData with the page id and the start row), until a page comes back null or empty
                show("qing meta", String.valueOf(step(plugin, "getMeta", new Class<?>[] {String.class}, view.getFormShowParameter().getFormId())));
                for (int start = 0; ; ) {
                    Object page = step(plugin, "getData", new Class<?>[] {String.class, int.class, int.class}, view.getPageId(), start, Integer.parseInt(arg));
                    List<Object[]> rows = page == null ? null : ((kd.bos.entity.qing.QingData) page).getRows();
                    if (rows == null || rows.isEmpty()) {
                        break;
                    }
                    rows.forEach(r -> show("qing row", Arrays.toString(r)));
                    start += rows.size();
                }
                break;
            }
            case "gpt": {
                // gpt:<action>: the GPT platform invokes the action with the run's key=value params; its answer is shown
                Map<String, String> gptParams = new LinkedHashMap<>();
                view.getFormShowParameter().getCustomParams().forEach((k, v) -> gptParams.put(String.valueOf(k), String.valueOf(v)));
                show("gpt result", describe(step(plugin, "invokeAction", new Class<?>[] {String.class, Map.class}, arg, gptParams)));
                break;
            }
            case "bookmarks": {
                // bookmarks:<control key>=<bookmark>[,<bookmark>]: the WebOffice control answers with the document's bookmarks
                // (the event's id is the one the page asked them with: getAllBookmarks(id); else the control key)
                String key = arg.substring(0, arg.indexOf('='));
                Object asked = view.controlOf(key) instanceof kd.bos.form.control.WebOffice ? ((kd.bos.form.control.WebOffice) view.controlOf(key)).getRunnerBookmarksId() : null;
                kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent answer = new kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent(
                        asked != null ? asked : key, new ArrayList<>(Arrays.asList(arg.substring(arg.indexOf('=') + 1).split(","))));
                for (Object l : view.listeners(key, null)) {
                    step(l, "onGetAllBookmarks", new Class<?>[] {kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent.class}, answer);
                }
                break;
            }
            case "progress": {
                // progress:<bar key>: the progress bar ticks: its listeners' onProgress; the progress and text they set are shown
                kd.bos.form.control.events.ProgressEvent tick = new kd.bos.form.control.events.ProgressEvent(view.controlOf(arg));
                for (Object l : view.listeners(arg, null)) {
                    step(l, "onProgress", new Class<?>[] {kd.bos.form.control.events.ProgressEvent.class}, tick);
                }
                show("progress", arg + " " + tick.getProgress() + (tick.getText() == null ? "" : " " + text(tick.getText())));
                break;
            }
            case "link": {
                // link:<field>[=<row>]: the user clicks a hyperlink cell: in a list (of the row selected) the plug-in's
                // billListHyperLinkClick, then the hyperlink listeners of the list (also after a cancel, which only stops the host's
                // own open; the event a BillListHyperLinkClickEvent of that row) or of the page's entry grids; a cell of an
                // entry grid whose rows hold the field (also on a list's page) reaches that grid's hyperlink listeners; a list's click
                // not cancelled (nor stopped by an error) opens the row's bill: beforeShowBill with its show parameter (as the runner
                // opens a form with a pkId, a BaseShowParameter: the list's bill form, the row's pkId, EDIT), then the page shows it
                String field = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
                int row = arg.contains("=") ? Integer.parseInt(arg.substring(arg.indexOf('=') + 1)) : 0;
                kd.bos.form.control.EntryGrid holding = view.gridHolding(field);
                boolean inList = list(plugin) && holding == null;
                Control source = holding != null ? holding : (Control) view.firstControl(inList ? kd.bos.list.BillList.class : kd.bos.form.control.EntryGrid.class);
                if (source == null && inList) {
                    source = new kd.bos.list.BillList();
                    source.setKey("billlistap");
                    source.setView(view);
                }
                if (source instanceof kd.bos.form.control.EntryGrid) { // the clicked cell's row becomes the entry's current row
                    ((RunnerModel) view.getModel()).setEntryCurrentRowIndex(((kd.bos.form.control.EntryGrid) source).getEntryKey(), row);
                }
                kd.bos.form.events.HyperLinkClickEvent click = inList ? new kd.bos.form.events.BillListHyperLinkClickEvent(source, field, row,
                        ((kd.bos.list.BillList) source).getCurrentSelectedRowInfo()) : new kd.bos.form.events.HyperLinkClickEvent(source, field, row);
                kd.bos.form.events.HyperLinkClickArgs clickArgs = new kd.bos.form.events.HyperLinkClickArgs(click);
                int failures = failed;
                if (inList) {
                    step(plugin, "billListHyperLinkClick", new Class<?>[] {kd.bos.form.events.HyperLinkClickArgs.class}, clickArgs);
                }
                for (Object l : holding != null ? view.listeners(holding.getKey(), null) : view.listeners(null, inList ? kd.bos.list.BillList.class : kd.bos.form.control.EntryGrid.class)) {
                    if (l instanceof java.util.function.Consumer) {
                        ((java.util.function.Consumer<Object>) l).accept(click);
                    } else {
                        step(l, "hyperLinkClick", new Class<?>[] {kd.bos.form.events.HyperLinkClickEvent.class}, click);
                    }
                }
                kd.bos.entity.datamodel.ListSelectedRow clicked = inList ? ((kd.bos.form.events.BillListHyperLinkClickEvent) click).getCurrentRow() : null;
                if (clicked != null && !clickArgs.isCancel() && failed == failures) {
                    kd.bos.base.BaseShowParameter bill = new kd.bos.base.BaseShowParameter();
                    bill.setFormId(view.getBillFormId());
                    bill.setPkId(clicked.getPrimaryKeyValue());
                    bill.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
                    kd.bos.list.events.BeforeShowBillFormEvent before = new kd.bos.list.events.BeforeShowBillFormEvent(source, bill);
                    step(plugin, "beforeShowBill", new Class<?>[] {kd.bos.list.events.BeforeShowBillFormEvent.class}, before);
                    if (!before.isCancel() && failed == failures) {
                        view.showForm(bill);
                    }
                }
                break;
            }
            case "rows": {
                // rows:<entry>=<row>[,<row>]: the user selects rows of an entry (tree-entry) grid; the first is the entry's current row;
                // rows:<entry>= (no rows): the user unticks every row, the grid's selection is cleared
                String key = arg.substring(0, arg.indexOf('='));
                int[] rows = Arrays.stream(arg.substring(arg.indexOf('=') + 1).split(",")).filter(r -> !r.isBlank()).mapToInt(r -> Integer.parseInt(r.trim())).toArray();
                kd.bos.form.control.EntryGrid grid = view.entryGrid(key);
                List<Integer> before = Arrays.stream(grid.getSelectRows()).boxed().collect(java.util.stream.Collectors.toList());
                grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                if (rows.length > 0) {
                    ((RunnerModel) view.getModel()).setEntryCurrentRowIndex(key, rows[0]);
                }
                kd.bos.form.control.events.SelectRowsEvent selected = new kd.bos.form.control.events.SelectRowsEvent(grid,
                        Arrays.stream(rows).boxed().collect(java.util.stream.Collectors.toList()), before); // its select-rows listeners get the change
                new ArrayList<>(grid.selectRowsListeners).forEach(t -> step(t, "selectRowsChange", new Class<?>[] {kd.bos.form.control.events.SelectRowsEvent.class}, selected));
                if (rows.length == 0) {
                    break;
                }
                kd.bos.form.control.events.RowClickEvent click = new kd.bos.form.control.events.RowClickEvent(grid, rows[0]);
                new ArrayList<>(grid.rowClickListeners).forEach(t -> step(t, "entryRowClick", new Class<?>[] {kd.bos.form.control.events.RowClickEvent.class}, click));
                break;
            }
            case "expand": {
                // expand:<entry>=<row>: the user expands a row of a tree-entry grid: the page keeps it among the expanded rows and
                // the plug-in gets queryTreeNodeChildren for it (the row's id as the node)
                String key = arg.substring(0, arg.indexOf('='));
                if (view.controlOf(key) instanceof kd.bos.form.control.TreeView) { // expand:<tree>=<node id>: the user opens a tree's node
                    TreeNodeEvent open = new TreeNodeEvent(view.controlOf(key), null, arg.substring(arg.indexOf('=') + 1).trim()); // then the tree's node-query listeners
                    targets(plugin, new ArrayList<>(view.listeners(key, null).stream().filter(l -> l instanceof kd.bos.form.control.events.TreeNodeQueryListener)
                            .collect(java.util.stream.Collectors.toList()))).forEach(t -> step(t, "queryTreeNodeChildren", new Class<?>[] {TreeNodeEvent.class}, open));
                    break;
                }
                int row = Integer.parseInt(arg.substring(arg.indexOf('=') + 1).trim());
                kd.bos.form.control.TreeEntryGrid grid = (kd.bos.form.control.TreeEntryGrid) view.entryGrid(key);
                Object id = view.getModel().getEntryEntity(key).get(row).get("id");
                grid.getExpandNodes().add(String.valueOf(id));
                TreeNodeEvent expand = new TreeNodeEvent(grid, null, id);
                expand.setRowKey(row);
                step(plugin, "queryTreeNodeChildren", new Class<?>[] {TreeNodeEvent.class}, expand);
                break;
            }
            case "cell": {
                // cell:<entry>=<field>,<row>: the user clicks a cell of an entry grid: its row becomes the entry's current row, the
                // page's plug-in and the grid's cell-click listeners get cellClick
                String key = arg.substring(0, arg.indexOf('='));
                String[] at = arg.substring(arg.indexOf('=') + 1).split(",");
                kd.bos.form.control.EntryGrid grid = view.entryGrid(key);
                ((RunnerModel) view.getModel()).setEntryCurrentRowIndex(key, Integer.parseInt(at[1].trim()));
                kd.bos.form.control.events.CellClickEvent cellClick = new kd.bos.form.control.events.CellClickEvent(grid, Integer.parseInt(at[1].trim()), at[0].trim());
                targets(plugin, view.listeners(key, null)).forEach(t -> step(t, "cellClick", new Class<?>[] {kd.bos.form.control.events.CellClickEvent.class}, cellClick));
                break;
            }
            case "listrow": {
                // listrow:<list key>=<id>[,<id>][/double]: the user clicks (or double-clicks) rows of a list: they become its
                // selected rows, then its row-click (double-click) listeners get listRowClick (listRowDoubleClick)
                boolean doubleClick = arg.endsWith("/double");
                String rowIds = arg.substring(arg.indexOf('=') + 1, doubleClick ? arg.length() - 7 : arg.length());
                kd.bos.list.BillList clicked = (kd.bos.list.BillList) view.controlOf(arg.substring(0, arg.indexOf('=')));
                view.select(rowIds);
                kd.bos.list.events.ListRowClickEvent rowClick = new kd.bos.list.events.ListRowClickEvent(clicked, RunnerView.rows(rowIds));
                targets(plugin, clicked.getRowClickListeners(doubleClick)).forEach(t -> step(t, doubleClick ? "listRowDoubleClick" : "listRowClick",
                        new Class<?>[] {kd.bos.list.events.ListRowClickEvent.class}, rowClick));
                break;
            }
            case "check": {
                // check:<tree key>=<node id>[,<node id>]: the user checks nodes of a tree: checked in its state, then its check listeners' treeNodeCheck
                kd.bos.form.control.TreeView checkTree = (kd.bos.form.control.TreeView) view.controlOf(arg.substring(0, arg.indexOf('=')));
                for (String id : arg.substring(arg.indexOf('=') + 1).split(",")) {
                    checkTree.checkNodes(List.of(id));
                    kd.bos.form.control.events.TreeNodeCheckEvent checked = new kd.bos.form.control.events.TreeNodeCheckEvent(checkTree, id, true);
                    targets(plugin, view.listeners(arg.substring(0, arg.indexOf('=')), null)).forEach(t -> step(t, "treeNodeCheck",
                            new Class<?>[] {kd.bos.form.control.events.TreeNodeCheckEvent.class}, checked));
                }
                break;
            }
            case "tree":
                kd.bos.form.control.TreeView clicked = view.focusTrees(arg); // the source: the tree that holds the node, else the plug-in's tree
                Object tree = clicked != null ? clicked : view.firstControl(kd.bos.form.control.TreeView.class);
                TreeNodeEvent node = new TreeNodeEvent(tree != null ? tree : control(view, "treeview"), null, arg);
                targets(plugin, clicked != null ? view.listeners(clicked.getKey(), null) : view.listeners(null, kd.bos.form.control.TreeView.class))
                        .forEach(t -> step(t, "treeNodeClick", new Class<?>[] {TreeNodeEvent.class}, node));
                break;
            default:
                throw new IllegalArgumentException(event);
        }
    }

    /** A value the page set: the plug-in's propertyChanged, as the host's model raises it. */
    void propertyChanged(Object plugin, String field, String parent, kd.bos.dataentity.entity.DynamicObject holder, int row, Object old, Object value) {
        step(plugin, "propertyChanged", new Class<?>[] {PropertyChangedArgs.class},
                new PropertyChangedArgs(RunnerModel.property(field, parent), new ChangeData[] {new ChangeData(holder, row, old, value)}));
    }

    /** A listener that only forwards to the list plug-in's own setFilter, already called (this::setFilter: a lambda bound to the plug-in, which declares setFilter). */
    private static boolean forwardsToSetFilter(Object listener, Object plugin) {
        if (!listener.getClass().isHidden() || listener.getClass().getDeclaredFields().length != 1) {
            return false;
        }
        try {
            java.lang.reflect.Field captured = listener.getClass().getDeclaredFields()[0];
            captured.setAccessible(true);
            for (Class<?> c = plugin.getClass(); captured.get(listener) == plugin && !c.getName().startsWith("kd.bos."); c = c.getSuperclass()) {
                if (Arrays.stream(c.getDeclaredMethods()).anyMatch(m -> m.getName().equals("setFilter") && Arrays.equals(m.getParameterTypes(), new Class<?>[] {kd.bos.form.events.SetFilterEvent.class}))) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
        return false;
    }

    private static boolean list(Object plugin) {
        return plugin instanceof kd.bos.list.plugin.AbstractListPlugin;
    }

    /** Who gets a control's event: the plug-in, then each other listener added to the control. */
    private List<Object> targets(Object plugin, List<Object> listeners) {
        List<Object> targets = new ArrayList<>(List.of(plugin));
        listeners.stream().filter(l -> l != plugin && !retired.contains(l)).forEach(targets::add);
        return targets;
    }

    /** Calls a plug-in's handler as the host does; what it throws is shown (a business error as its message). */
    private Object step(Object target, String name, Class<?>[] types, Object... args) {
        Method m = find(target.getClass(), name, types);
        if (m == null) {
            return null;
        }
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof kd.bos.exception.KDBizException) {
                show("exception", name + ": " + t.getMessage());
            } else {
                show("failed", name + ": " + t + where(t));
            }
        } catch (IllegalAccessException e) {
            show("failed", name + ": " + e);
        }
        failed++;

        return null;
    }

    private static String where(Throwable t) {
        for (StackTraceElement s : t.getStackTrace()) {
            if (!s.getClassName().startsWith("kd.bos.") && !s.getClassName().startsWith("java.") && !s.getClassName().startsWith("jdk.")) {
                return " at " + s;
            }
        }
        return t.getStackTrace().length == 0 ? "" : " at " + t.getStackTrace()[0];
    }

    private static Method find(Class<?> cls, String name, Class<?>[] types) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look in the super class
            }
        }
        try {
            return cls.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
