// Stand-in for the platform: the host's start; fills the store and context, creates a plugin and calls it.
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.form.ControlImpl;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class HostRunner {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: HostRunner <plugin class> <data.json> <input.json>");
            System.exit(2);
        }
        Object result = run(args[0], read(args[1]), read(args[2]));
        System.out.println(toJson(result));
        Map<String, List<Object>> journal = Journal.snapshot();
        List<Object> saved = new ArrayList<>();
        for (Object o : journal.get("saved")) { // each saved record with its fields, as the store holds it at the end
            Map<String, Object> entry = new LinkedHashMap<>((Map<String, Object>) o);
            entry.put("record", MemoryStore.find((String) entry.get("entity"), entry.get("id")));
            saved.add(entry);
        }
        journal.put("saved", saved);
        System.out.println(toJson(journal));
        if (lastView != null) {
            System.out.println(toJson(lastView.controlStates()));
        }
    }

    private static FormView lastView;

    /** The view of the last run (null when it had none): its record and what its controls were given. */
    public static FormView lastView() {
        return lastView;
    }

    /** Loads the data, creates the plugin and calls what the platform would call for its kind. */
    public static Object run(String className, JSONObject data, JSONObject input) throws Exception {
        MemoryStore.clear();
        PlatformState.load(data);
        Journal.clear();
        lastView = null;
        JSONObject ctx = data.getJSONObject("context");
        RequestContext rc = new RequestContext();
        RequestContext.set(rc);
        if (ctx != null) {
            JSONObject user = ctx.getJSONObject("user");
            JSONObject org = ctx.getJSONObject("org");
            if (user != null) {
                rc.setCurrUserId(user.getLongValue("id"));
                rc.setUserName(user.getString("name"));
            }
            if (org != null) {
                rc.setOrgId(org.getLongValue("id"));
            }
            if (ctx.containsKey("tenant")) {
                rc.setTenantId(ctx.getString("tenant"));
            }
            if (ctx.containsKey("account")) {
                rc.setAccountId(ctx.getString("account"));
            }
        }
        if (data.containsKey("records")) {
            MemoryStore.load(data.getJSONObject("records"));
        }
        kd.bos.host.services.ServiceData.load(data); // the AI replies, OCR classifications and invoice-cloud invoices
        String formId = input.getString("formId");
        JSONObject record = input.containsKey("record") ? input.getJSONObject("record") : new JSONObject();
        FormView view = formId == null ? null : new FormView(formId, MemoryStore.fromJson(FormView.entityOf(formId), record));
        if (view != null && input.containsKey("customParams")) {
            view.getFormShowParameter().setCustomParams(input.getJSONObject("customParams"));
        }
        if (view != null) {
            view.getModel().getDataEntity().getDataEntityState().setFromDatabase(record.containsKey("id")); // no id: a new bill
            view.getFormShowParameter().setParentPageId(input.getString("parentPageId")); // a page of "pages"
        }
        lastView = view;
        Class<?> type = Class.forName(className);
        Object plugin = create(type, input.getJSONArray("new"), view);
        JSONObject params = input.containsKey("params") ? input.getJSONObject("params") : new JSONObject();
        try {
            if (plugin instanceof IGPTAction) {
                Map<String, String> strings = new HashMap<>();
                params.forEach((k, v) -> strings.put(k, v == null ? null : v.toString()));
                return ((IGPTAction) plugin).invokeAction(input.getString("action"), strings);
            }
            if (plugin instanceof AbstractTask) {
                ((AbstractTask) plugin).execute(RequestContext.get(), params);
                return null;
            }
            if (plugin instanceof MessageConsumer) {
                MessageAcker acker = id -> System.err.println("message discarded: " + id);
                ((MessageConsumer) plugin).onMessage(input.get("message"), input.getString("messageId"),
                        input.getBooleanValue("resend"), acker);
                return null;
            }
            if (plugin instanceof AbstractConvertPlugIn) {
                // a push of the selected source bills; the conversion rule of the pair runs its plugins
                PushArgs push = new PushArgs();
                push.setSourceEntityNumber(input.getString("source"));
                push.setTargetEntityNumber(input.getString("target"));
                List<ListSelectedRow> rows = new ArrayList<>();
                input.getJSONArray("ids").forEach(id -> rows.add(new ListSelectedRow(id)));
                push.setSelectedRows(rows);
                return ConvertServiceHelper.pushAndSave(push);
            }
            if (plugin instanceof AbstractBillWebApiPlugin && input.containsKey("command")) {
                AICommandEvent event = new AICommandEvent(plugin, input.getJSONObject("command"));
                ((AbstractBillWebApiPlugin) plugin).doAICommand(event);
                return event.getResult();
            }
            if (plugin instanceof IBillWebApiPlugin) {
                return ((IBillWebApiPlugin) plugin).doCustomService(params);
            }
            if (plugin instanceof IFormPlugin) {
                Objects.requireNonNull(view, "a form plugin needs a formId in the input");
                view.addPlugin((IFormPlugin) plugin);
                fire(plugin, "registerListener", null, view);
                JSONArray events = input.getJSONArray("events");
                for (int i = 0; events != null && i < events.size(); i++) {
                    String name = events.getJSONObject(i).getString("name");
                    JSONArray args = events.getJSONObject(i).getJSONArray("args");
                    if ("click".equals(name) && args != null && !args.isEmpty()) {
                        view.click(args.getString(0)); // the clicked control is the event's source
                    } else if ("f7".equals(name) && args != null && !args.isEmpty()) {
                        view.showForm(((ControlImpl) view.getControl(args.getString(0))).beforeF7Select()); // the picker opens
                    } else if ("select".equals(name) && args != null && args.size() > 1) {
                        ClosedCallBackEvent closed = new ClosedCallBackEvent(view, args.getString(0), selected(args.getJSONArray(1)));
                        view.getService(FormViewPluginProxy.class).fire(p -> p.closedCallBack(closed)); // the picker closes
                    } else if ("activeTab".equals(name) && args != null && args.size() > 1) {
                        ((Tab) view.getControl(args.getString(0))).activeTab(args.getString(1)); // the user picks a tab
                    } else if ("onProgress".equals(name) && args != null && !args.isEmpty()) {
                        ((ControlImpl) view.getControl(args.getString(0))).progress(); // a tick of that bar
                    } else if ("invokeOperation".equals(name) && args != null && !args.isEmpty()) {
                        view.invokeOperation(args.getString(0)); // the user's operation: beforeDoOperation first
                    } else if ("setValue".equals(name) && args != null && args.size() > 1) {
                        view.getModel().setValue(args.getString(0), args.get(1), args.size() > 2 ? args.getIntValue(2) : -1,
                                args.size() > 3 ? args.getIntValue(3) : -1); // an edit (of a row of the parent entry's row)
                    } else if ("selectRows".equals(name) && args != null && !args.isEmpty()) {
                        ((ControlImpl) view.getControl(args.getString(0))).selectRows(rowsOf(args)); // the user selects grid rows
                    } else if ("addRow".equals(name) && args != null && !args.isEmpty()) {
                        view.getModel().createNewEntryRow(args.getString(0)); // afterAddRow
                    } else if ("deleteRow".equals(name) && args != null && !args.isEmpty()) {
                        view.getModel().deleteEntryRows(args.getString(0), rowsOf(args)); // afterDeleteRow
                    } else {
                        fire(plugin, name, args, view);
                    }
                }
                return view.getModel().getDataEntity();
            }
            return call(plugin, input.getString("method"), input.getJSONArray("args"), view);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The row indexes after the entry's name. */
    private static int[] rowsOf(JSONArray args) {
        return args.subList(1, args.size()).stream().mapToInt(r -> ((Number) r).intValue()).toArray();
    }

    /**
     * A class by its public no-arg constructor; else (or for an interface) by its own public static no-arg factory
     * (getInstance, getInstanceService, ...). Arguments given ("new")
     * go to the public constructor, else the static factory, that takes them (a RequestContext is the current one, and
     * the view, its model and record are the run's).
     */
    private static Object create(Class<?> type, JSONArray args, FormView view) throws Exception {
        List<Object> host = view == null ? List.of(RequestContext.get())
                : List.of(RequestContext.get(), view, view.getModel(), view.getModel().getDataEntity());
        for (Constructor<?> c : args == null ? new Constructor<?>[0] : type.getConstructors()) {
            Object[] values = bind(c.getParameterTypes(), c.getGenericParameterTypes(), args, host, null);
            if (values != null) {
                return c.newInstance(values);
            }
        }
        for (Method m : args == null ? new Method[0] : type.getDeclaredMethods()) {
            boolean factory = Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers())
                    && type.isAssignableFrom(m.getReturnType());
            Object[] values = factory ? bind(m.getParameterTypes(), m.getGenericParameterTypes(), args, host, null) : null;
            if (values != null) {
                return m.invoke(null, values);
            }
        }
        if (args != null) {
            throw new NoSuchMethodException("no constructor or factory of " + type.getName() + " takes " + args);
        }
        if (!type.isInterface() && Arrays.stream(type.getConstructors()).anyMatch(c -> c.getParameterCount() == 0)) {
            return type.getConstructor().newInstance();
        }
        for (Method m : type.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 0
                    && type.isAssignableFrom(m.getReturnType())) {
                return m.invoke(null);
            }
        }
        return type.getDeclaredConstructor().newInstance();
    }

    /**
     * Calls the public method of that name whose parameters take the view, its model, its record (or a type made
     * around one of them, such as a proxy of the view) and the args; current overloads before deprecated ones.
     * A method that returns nothing gives back its arguments after the call (hooks change what they are given),
     * the host's ones as the form's record; one that takes none gives back the form's record.
     */
    private static Object call(Object target, String name, JSONArray args, FormView view) throws Exception {
        List<Object> host = view == null ? List.of() : List.of(view, view.getModel(), view.getModel().getDataEntity());
        int count = args == null ? 0 : args.size();
        Method[] methods = target.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(m -> m.isAnnotationPresent(Deprecated.class)));
        for (Method m : methods) {
            if (!m.getName().equals(name)) {
                continue;
            }
            boolean[] hosted = new boolean[m.getParameterCount()];
            Object[] values = bind(m.getParameterTypes(), m.getGenericParameterTypes(), args, host, hosted);
            if (values != null) {
                Object result = m.invoke(target, values);
                if (m.getReturnType() != void.class) {
                    return result;
                }
                if (values.length == 0 && !host.isEmpty()) {
                    return host.get(2); // a service made around the view changed its record
                }
                List<Object> given = new ArrayList<>();
                for (int i = 0; i < values.length; i++) {
                    given.add(hosted[i] ? host.get(2) : values[i]);
                }
                return given;
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + " taking " + count + " args");
    }

    /**
     * The values of the parameters from the host objects and the args, all args used (else null). A parameter that
     * takes a record gets the next arg when that is a "$record" object, else the host's record.
     */
    private static Object[] bind(Class<?>[] types, Type[] generic, JSONArray args, List<Object> host,
            boolean[] hosted) throws Exception {
        int count = args == null ? 0 : args.size();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            boolean ownRecord = next < count && args.get(next) instanceof JSONObject
                    && ((JSONObject) args.get(next)).containsKey("$record") && t.isAssignableFrom(DynamicObject.class);
            Object fromHost = t == Object.class || ownRecord ? null : fromHost(t, host);
            if (fromHost != null) {
                values[i] = fromHost;
                if (hosted != null) {
                    hosted[i] = true;
                }
            } else if (next < count) {
                try {
                    values[i] = TypeUtils.cast(records(args.get(next++)), generic[i], ParserConfig.getGlobalInstance());
                } catch (RuntimeException e) {
                    return null; // the arg does not fit this parameter; the caller tries the next overload
                }
            } else {
                return null;
            }
        }
        return next == count ? values : null;
    }

    /** A host object of that type, or one made around a host object by the type's one-parameter constructor. */
    private static Object fromHost(Class<?> type, List<Object> host) throws Exception {
        for (Object h : host) {
            if (type.isInstance(h)) {
                return h;
            }
        }
        for (Constructor<?> c : type.getName().startsWith("java.") ? new Constructor<?>[0] : type.getConstructors()) {
            for (Object h : host) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(h)) {
                    return c.newInstance(h);
                }
            }
        }
        return null;
    }

    /**
     * An args object {"$record": entity, "id": pk}, at any depth, stands for that stored record; with "entry" and "row"
     * added, for that row of its entry.
     */
    private static Object records(Object arg) {
        if (arg instanceof JSONObject && ((JSONObject) arg).containsKey("$record")) {
            JSONObject ref = (JSONObject) arg;
            DynamicObject record = BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("$record"));
            return record == null || !ref.containsKey("entry") ? record
                    : record.getDynamicObjectCollection(ref.getString("entry")).get(ref.getIntValue("row"));
        }
        if (arg instanceof JSONObject) {
            JSONObject copy = new JSONObject(true);
            ((JSONObject) arg).forEach((k, v) -> copy.put(k, records(v)));
            return copy;
        }
        if (arg instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            ((JSONArray) arg).forEach(v -> copy.add(records(v)));
            return copy;
        }
        return arg;
    }

    /** The rows picked in a list, {primaryKeyValue, entryPrimaryKeyValue} each; whole-number keys are longs. */
    private static ListSelectedRowCollection selected(JSONArray rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Object pk = rows.getJSONObject(i).get("primaryKeyValue");
            Object entryPk = rows.getJSONObject(i).get("entryPrimaryKeyValue");
            ListSelectedRow row = new ListSelectedRow(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
            row.setEntryPrimaryKeyValue(entryPk instanceof Integer ? Long.valueOf((Integer) entryPk) : entryPk);
            selected.add(row);
        }
        return selected;
    }

    /** Calls the plugin's one-parameter event method of that name. */
    private static void fire(Object plugin, String name, JSONArray args, Object view) throws Exception {
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.invoke(plugin, event(m.getParameterTypes()[0], view, args));
                return;
            }
        }
        throw new NoSuchMethodException(plugin.getClass().getName() + "." + name + "(event)");
    }

    /** Builds an event: the first constructor that takes the source, then the args (missing trailing ones null). */
    private static Object event(Class<?> type, Object source, JSONArray args) throws Exception {
        List<Object> given = args == null ? List.of() : args;
        Constructor<?>[] ctors = type.getConstructors();
        Arrays.sort(ctors, Comparator.comparingInt(Constructor::getParameterCount));
        for (Constructor<?> c : ctors) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length == 0 || types.length <= given.size() || !types[0].isInstance(source)) {
                continue;
            }
            try {
                Object[] values = new Object[types.length];
                values[0] = source;
                for (int i = 1; i < types.length; i++) {
                    if (i > given.size() && types[i].isPrimitive()) {
                        throw new IllegalArgumentException();
                    }
                    values[i] = i > given.size() ? null
                            : TypeUtils.cast(given.get(i - 1), c.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                return c.newInstance(values);
            } catch (RuntimeException e) {
                // this constructor does not fit the args; try the next one
            }
        }
        throw new NoSuchMethodException("no constructor of " + type.getName() + " fits " + given);
    }

    private static JSONObject read(String file) throws Exception {
        return JSON.parseObject(Files.readString(Path.of(file)));
    }

    static String toJson(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Records become maps of their properties, and a view its record, so they print as plain JSON. */
    private static Object plain(Object value) {
        if (value instanceof FormView) {
            return plain(((FormView) value).getModel().getDataEntity());
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                map.put(p.getName(), plain(obj.get(p.getName())));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }
}
