// Stand-in for the platform: the one control object per key of a view; it is every kind of control and remembers what was set.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EmbedSubEntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgressListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class ControlImpl implements Button, Label, ProgressBar, EmbedSubEntryGrid, CardEntry, Tab, OrgEdit, UserEdit,
        ComboEdit, DateTimeEdit, DateRangeEdit, CustomControl, Listbox {

    private final String key;
    private final IFormView view;
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<IFormPlugin> clickListeners = new ArrayList<>();
    private final List<IFormPlugin> itemClickListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<ListboxClickListener> listboxListeners = new ArrayList<>();
    private final List<ProgressListener> progressListeners = new ArrayList<>();

    public ControlImpl(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    /** What was set on this control, by name (text, data, visible, enable, mustInput, ...). */
    public Map<String, Object> getState() {
        return state;
    }

    public void addClickListener(IFormPlugin plugin) {
        if (!clickListeners.contains(plugin)) {
            clickListeners.add(plugin);
        }
    }

    public void addItemClickListener(IFormPlugin plugin) {
        if (!itemClickListeners.contains(plugin)) {
            itemClickListeners.add(plugin);
        }
    }

    /** A click: beforeClick, then click (unless cancelled), on the plugins listening to this control. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(p -> p.beforeClick(before));
        if (!before.isCancel()) {
            EventObject e = new EventObject(this);
            new ArrayList<>(clickListeners).forEach(p -> p.click(e));
        }
    }

    /** A toolbar item click: beforeItemClick, then itemClick (unless cancelled). */
    public boolean itemClick(String itemKey) {
        if (itemClickListeners.isEmpty()) {
            return false;
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        itemClickListeners.forEach(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent e = new ItemClickEvent(this, itemKey);
            new ArrayList<>(itemClickListeners).forEach(p -> p.itemClick(e));
        }
        return true;
    }

    /** The picker opens: its list parameter goes through the before-F7 listeners and is returned. */
    public ListShowParameter beforeF7Select() {
        ListShowParameter parameter = new ListShowParameter();
        IDataEntityProperty prop = getProperty();
        parameter.setBillFormId(prop instanceof kd.bos.entity.property.BasedataProp
                ? ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId() : key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter);
        new ArrayList<>(f7Listeners).forEach(l -> l.beforeF7Select(e));
        return parameter;
    }

    /** A list box item click reaches the list box's listeners. */
    public void listboxClick(String itemId) {
        ListboxEvent e = new ListboxEvent(this, itemId);
        new ArrayList<>(listboxListeners).forEach(l -> l.listboxClick(e));
    }

    /** A client tick of the progress bar: its listeners get onProgress while it runs; the percent set is kept. */
    public void progress() {
        if (Boolean.TRUE.equals(state.get("started"))) {
            ProgressEvent e = new ProgressEvent(this);
            new ArrayList<>(progressListeners).forEach(l -> l.onProgress(e));
            state.put("progress", e.getProgress());
        }
    }

    @Override
    public void addProgressListener(ProgressListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    @Override
    public void start() {
        state.put("started", true);
    }

    @Override
    public void stop() {
        state.put("started", false);
    }

    /** Sets the grid's selected rows (otherwise the entry's current row counts as selected); the first is the current row. */
    public void selectRows(int... rows) {
        state.put("selectRows", rows);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    @Override
    public int[] getSelectRows() {
        if (state.containsKey("selectRows")) {
            return (int[]) state.get("selectRows");
        }
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[] {row};
    }

    @Override
    public void setColumnProperty(String column, String property, Object value) {
        state.put("column." + column + "." + property, value);
    }

    @Override
    public void setChildVisible(boolean visible, int row, String... keys) {
        state.put("childVisible." + row + "." + String.join(",", keys), visible);
    }

    @Override
    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        state.put("customProperties." + key + "." + row, properties);
    }

    @Override
    public void setCollapse(boolean collapse) {
        state.put("collapse", collapse);
    }

    @Override
    public void activeTab(String tabKey) {
        state.put("currentTab", tabKey);
    }

    @Override
    public String getCurrentTab() {
        return (String) state.get("currentTab");
    }

    @Override
    public void setText(String text) {
        state.put("text", text);
    }

    @Override
    public IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    @Override
    public void setCaption(LocaleString caption) {
        state.put("caption", caption == null ? null : caption.toString());
    }

    @Override
    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    /**
     * The field key given is ignored here, so only one enable flag is kept per row; the platform's
     * grid enables or locks the named field's cell in that row.
     */
    @Override
    public void setEnable(String key, boolean enable, int row) {
        state.put("enable." + row, enable);
    }

    @Override
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void setIsIncludeAllSub(boolean includeAllSub) {
        state.put("includeAllSub", includeAllSub);
    }

    /** The items go to the control's metadata state "st": [value, caption, null, visible] each, as the view reads it. */
    @SuppressWarnings("unchecked")
    @Override
    public void setComboItems(List<ComboItem> items) {
        List<Object> st = new ArrayList<>();
        items.forEach(i -> st.add(Arrays.asList(i.getValue(), i.getCaption(), null, i.isItemVisible())));
        ((Map<String, Object>) state.computeIfAbsent("metadata", k -> new LinkedHashMap<String, Object>())).put("st", st);
    }

    @Override
    public void setMinDate(Date date) {
        state.put("minDate", date);
    }

    @Override
    public void setMaxDate(Date date) {
        state.put("maxDate", date);
    }

    @Override
    public void setData(Object data) {
        state.put("data", data);
    }

    @Override
    public void addItems(List<ListboxItem> items) {
        state.put("items", items);
    }

    @Override
    public void addListboxClickListener(ListboxClickListener listener) {
        listboxListeners.add(listener);
    }

    @Override
    public String toString() {
        return key + state;
    }
}
