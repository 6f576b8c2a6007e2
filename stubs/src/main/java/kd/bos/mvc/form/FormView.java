// Stand-in for the platform: a view of a form over one DynamicObject; plugins bound by addPlugin get its events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.Values;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Journal;
import kd.bos.host.PlatformState;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * What the view sends to its client is kept as actions ({"a": name, "p": [params]}, read and cleared by
 * getActionResult); what it shows the user (forms, messages, notifications, confirms, urls, control method calls) is
 * also recorded in the Journal under "view". Clicks reach the plugins through click(key) / itemClick(itemKey).
 */
public class FormView implements IFormView, IClientViewProxy, IFormController {

    private FormShowParameter parameter;
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final FormDataModel model;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, ControlImpl> controls = new LinkedHashMap<>();
    private final List<Object> actions = new ArrayList<>();

    public FormView(String formId, DynamicObject dataEntity) {
        this(parameterOf(formId), dataEntity);
    }

    /** A view of the form the parameter names: the bill of its pkId, else a new object of the form's entity. */
    public FormView(FormShowParameter parameter) {
        this(parameter, dataOf(parameter));
    }

    protected FormView(FormShowParameter parameter, DynamicObject dataEntity) {
        this.parameter = parameter;
        this.model = new FormDataModel(dataEntity, plugins);
        services.put(IPageCache.class, new PageCache(parameter.getPageId()));
        services.put(FormViewPluginProxy.class, plugins);
        SessionManager.getCurrent().put(this);
    }

    private static FormShowParameter parameterOf(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    private static DynamicObject dataOf(FormShowParameter parameter) {
        String entity = entityOf(parameter.getFormId());
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject loaded = Values.isEmpty(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
        return loaded != null ? loaded : BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** The entity of a form: the one the forms metadata names for it, else the form id without a mobile suffix "_mob". */
    public static String entityOf(String formId) {
        String entity = PlatformState.entityOf(formId);
        if (entity != null) {
            return entity;
        }
        return formId != null && formId.endsWith("_mob") ? formId.substring(0, formId.length() - 4) : formId;
    }

    /** Binds the plugin to this view (getView/getModel work) and adds it to the plugins that get the events. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.getPlugins().add(plugin);
    }

    /** A click on the control of that key. */
    public void click(String key) {
        ((ControlImpl) getControl(key)).click();
    }

    /** A click on a toolbar item: the toolbars with item-click listeners get it. */
    public void itemClick(String itemKey) {
        for (ControlImpl c : new ArrayList<>(controls.values())) {
            c.itemClick(itemKey);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** Shows the parameter's form: a view with no plugins yet gets the ones the form's metadata names. */
    @Override
    public void initialize(FormShowParameter parameter) {
        SessionManager.getCurrent().remove(getPageId());
        this.parameter = parameter;
        SessionManager.getCurrent().put(this);
        if (plugins.getPlugins().isEmpty()) {
            FormMetadataCache.getPlugins(parameter.getFormId()).forEach(this::addPlugin);
        }
    }

    /** Loads the bill the parameter names; a new bill keeps its data and gets afterCreateNewData. */
    @Override
    public void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (!Values.isEmpty(pk)) {
            model.load(pk);
        } else {
            plugins.fireAfterCreateNewData(new EventObject(this));
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return (IPageCache) services.get(IPageCache.class);
    }

    /** What each control of the view was given (its state), by key; controls given nothing are left out. */
    public Map<String, Map<String, Object>> controlStates() {
        Map<String, Map<String, Object>> states = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (!control.getState().isEmpty()) {
                states.put(key, control.getState());
            }
        });
        return states;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new ControlImpl(k, this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        Object service = services.get(type);
        return (T) (service != null || !type.isInstance(this) ? service : this);
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return getParentView();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (a plugin may cancel), then the operation on this view's data; a failure shows its errors. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = operateKey.startsWith("copyentry") ? new CopyEntryRow(operateKey, option)
                : new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.fire(p -> p.beforeDoOperation(before));
        OperationResult result;
        if (before.isCancel()) {
            result = OperationResult.failed(operateKey + " was cancelled");
        } else if ("refresh".equals(operateKey)) {
            Object pk = model.getDataEntity().getPkValue();
            if (!Values.isEmpty(pk) && !Values.eq(pk, 0L)) {
                model.load(pk);
            }
            result = new OperationResult();
        } else if (operateKey.startsWith("copyentry")) { // copies of the selected rows of its entry ("copy<entry>row")
            String entry = String.valueOf(((CopyEntryRow) operate).getParameter()
                    .getOrDefault("entryId", operateKey.replaceAll("^copy(.+?)(row)?$", "$1")));
            model.copyEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            result = new OperationResult();
        } else {
            result = new OperationServiceImpl().localInvokeOperation(operateKey,
                    new DynamicObject[] {model.getDataEntity(true)}, option);
        }
        if (result.isSuccess()) {
            model.setDataChanged(false);
            send("ShowNotificationMsg", param("type", 0, "content", operateKey + " succeeded"), false);
        } else {
            List<String> infos = new ArrayList<>();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                infos.add(info.getMessage());
            }
            send("showErrMsg", param("errorTitle", result.getMessage(), "errorInfo", String.join("\n", infos)), true);
        }
        return result;
    }

    /** Records the shown form (it opens under this view: parent page and form are this one's). */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(this.parameter.getFormId());
        }
        send("showForm", parameter.describe(), true);
    }

    @Override
    public void showMessage(String message) {
        send("showMessage", param("msg", message), true);
    }

    @Override
    public void showTipNotification(String message) {
        send("ShowNotificationMsg", param("type", 1, "content", message), true);
    }

    @Override
    public void showSuccessNotification(String message) {
        send("ShowNotificationMsg", param("type", 0, "content", message), true);
    }

    @Override
    public void showErrorNotification(String message) {
        send("ShowNotificationMsg", param("type", 2, "content", message), true);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        Map<String, Object> p = param("msg", message, "detail", detail);
        p.put("options", options == null ? null : options.name());
        p.put("callBackId", callBack == null ? null : callBack.getCallBackId());
        p.put("customValue", customValue);
        send("showConfirm", p, true);
    }

    @Override
    public void openUrl(String url) {
        send("openUrl", param("url", url), true);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Map<String, Object> p = param("key", key, "method", methodName);
        p.put("args", args);
        send("InvokeControlMethod", p, true);
    }

    @Override
    public Object getControlMetaState(String key) {
        ControlImpl control = controls.get(key);
        return control == null ? null : control.getState().get("metadata");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        ((Map<String, Object>) ((ControlImpl) getControl(key)).getState()
                .computeIfAbsent("metadata", k -> new LinkedHashMap<String, Object>())).putAll(metadata);
        send("updateControlMetadata", param("key", key, "metadata", metadata), false);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            ((ControlImpl) getControl(key)).getState().put("visible", visible);
        }
        send("setVisible", param("keys", keys, "visible", visible), false);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            ((ControlImpl) getControl(key)).getState().put("enable", enable);
        }
        send("setEnable", param("keys", keys, "enable", enable), false);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        send("setFormTitle", param("title", title == null ? null : title.toString()), false);
    }

    @Override
    public void updateView() {
        send("updateView", param(), false);
    }

    @Override
    public void updateView(String key) {
        send("updateView", param("key", key), false);
    }

    @Override
    public void updateView(String key, int row) {
        send("updateView", param("key", key, "row", row), false);
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
        Map<String, Object> p = param("key", key, "row", row);
        p.put("parentRow", parentRow);
        send("updateView", p, false);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        send(command, param("args", args), false);
    }

    /** The other view's pending actions go out with this view's. */
    @Override
    public void sendFormAction(IFormView view) {
        if (view != null && view != this) {
            actions.addAll(view.getActionResult());
        }
    }

    @Override
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>(actions);
        actions.clear();
        return result;
    }

    /** beforeClosed for the plugins (one may cancel), then the view leaves the session. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.fire(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            SessionManager.getCurrent().remove(getPageId());
        }
    }

    private void send(String action, Map<String, Object> p, boolean shown) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("a", action);
        List<Object> ps = new ArrayList<>();
        ps.add(p);
        a.put("p", ps);
        actions.add(a);
        if (shown) {
            Map<String, Object> what = new LinkedHashMap<>();
            what.put("formId", parameter.getFormId());
            what.put("action", action);
            what.putAll(p);
            Journal.sent("view", what);
        }
    }

    private static Map<String, Object> param(Object... keysAndValues) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            p.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }
}
