// Stand-in for the platform: the data model of a view over one DynamicObject; fires the plugins' data events.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fields are found by name in the entity type (header, entry or sub-entry, as the type has learned them); a field
 * the type does not know yet goes to the entry last touched when a row is given, else to the header. Sub-entry
 * fields use the current row of their parent entry unless a parent row is given.
 */
public class FormDataModel implements IBillModel {

    private DynamicObject dataEntity;
    private final FormViewPluginProxy plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(DynamicObject dataEntity, FormViewPluginProxy plugins) {
        this.dataEntity = dataEntity;
        this.plugins = plugins;
    }

    /** Replaces the data (a new bill or a loaded one); nothing counts as changed afterwards. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        lastEntry = null;
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, getDataEntityType().getName());
        if (loaded == null) {
            throw new IllegalArgumentException("no " + getDataEntityType().getName() + " with id " + pk);
        }
        setDataEntity(loaded);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the whole bill with
     * every entry row; on the platform the flag decides whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return getDataEntityType().findProperty(name);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        List<String> path = fieldPath(key, row >= 0, parentRow >= 0);
        DynamicObject obj = rowOf(path, row, parentRow);
        if (obj == null) {
            return null;
        }
        Object v = obj.get(key);
        if (v != null && !(v instanceof DynamicObject) && obj.getDynamicObjectType().getProperty(key) instanceof DynamicComplexProperty) {
            return obj.getDynamicObject(key);
        }
        return v;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        List<String> path = fieldPath(key, row >= 0, parentRow >= 0);
        DynamicObject obj = rowOf(path, row, parentRow);
        if (obj == null) {
            throw new IndexOutOfBoundsException("no row " + row + (parentRow >= 0 ? " of parent row " + parentRow : "") + " for field " + key);
        }
        Object old = obj.get(key);
        DynamicProperty prop = obj.getDynamicObjectType().getProperty(key);
        if (prop instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject) && !Values.isEmpty(value)) {
            DynamicObjectType refType = ((DynamicComplexProperty) prop).getDynamicComplexPropertyType();
            DynamicObject ref = MemoryStore.find(refType.getName(), value);
            // an id of no stored record: a reference holding only that id (none for 0)
            value = ref != null ? ref : Values.eq(value, 0L) ? null : new DynamicObject(refType, Values.key(value));
        }
        if (prop instanceof MulBasedataProp && (value instanceof Object[] || value instanceof List && !(value instanceof DynamicObjectCollection))) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(obj.getDynamicObjectType().entryType(key), obj);
            for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value) { // the picked records' ids
                DynamicObject picked = new DynamicObject(rows.getDynamicObjectType());
                picked.set("fbasedataid", MemoryStore.find(((DynamicComplexProperty) rows.getDynamicObjectType().getProperty("fbasedataid")).getDynamicComplexPropertyType().getName(), id));
                rows.add(picked);
            }
            value = rows;
        }
        obj.set(key, value);
        value = value instanceof Number ? obj.get(key) : value; // as the field holds it (an amount as a decimal)
        if (Values.eq(old, value) && (old == null) == (value == null)) {
            return;
        }
        if (initDepth > 0) {
            return;
        }
        dataChanged = true;
        int rowIndex = path.isEmpty() ? 0 : rowIndexOf(path, obj, parentRow);
        int parentIndex = path.size() < 2 ? -1 : parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(path.get(path.size() - 2));
        IDataEntityProperty changed = obj.getDynamicObjectType().getProperty(key);
        ChangeData change = new ChangeData(obj, rowIndex, parentIndex, old, value);
        fire(p -> p.propertyChanged(new PropertyChangedArgs(this, changed, new ChangeData[] {change})));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entryPath(entry), -1);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryRowEntity(entry, row, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryPath(entry), parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        Integer row = currentRows.get(entry);
        if (size == 0) {
            return -1;
        }
        return row == null || row < 0 ? 0 : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
        lastEntry = entry;
    }

    @Override
    public int createNewEntryRow(String entry) {
        return createNewEntryRow(entry, null);
    }

    @Override
    public int createNewEntryRow(String entry, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = newRow(rows, rowData);
        fireAddRow(entry, new RowDataEntity[] {new RowDataEntity(rows.size() - 1, row)});
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = newRow(rows, null);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            fireAddRow(entry, added);
        }
        return indexes;
    }

    /** Copies of the rows (with new ids) go to the end of the entry; the plugins get one afterAddRow for them. */
    public void copyEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        List<RowDataEntity> added = new ArrayList<>();
        for (int i : rowIndexes) {
            if (i >= 0 && i < rows.size()) {
                DynamicObject copy = newRow(rows, (DynamicObject) OrmUtils.clone(rows.get(i), false, true));
                added.add(new RowDataEntity(rows.size() - 1, copy));
            }
        }
        if (!added.isEmpty()) {
            fireAddRow(entry, added.toArray(new RowDataEntity[0]));
        }
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] sorted = Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        if (sorted.length == 0) {
            return;
        }
        changed();
        Integer current = currentRows.get(entry);
        if (current != null && current >= rows.size()) {
            currentRows.put(entry, rows.size() - 1);
        }
        if (initDepth == 0) {
            IDataEntityProperty prop = entryProperty(entry);
            fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(this, prop, sorted)));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (!rows.isEmpty()) {
            rows.clear();
            changed();
        }
        currentRows.remove(entry);
    }

    /** The rows are the model's own, so there is no separate cache to update. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    private DynamicObject newRow(DynamicObjectCollection rows, DynamicObject rowData) {
        DynamicObject row = rowData;
        if (row == null) {
            row = rows.addNew();
        } else {
            rows.add(row);
        }
        if (Values.isEmpty(row.getPkValue()) || Values.eq(row.getPkValue(), 0L)) {
            row.set("id", DB.genLongId(getDataEntityType().getName()));
        }
        row.set("seq", rows.size());
        changed();
        return row;
    }

    private void fireAddRow(String entry, RowDataEntity[] added) {
        currentRows.put(entry, added[added.length - 1].getRowIndex());
        lastEntry = entry;
        if (initDepth == 0) {
            IDataEntityProperty prop = entryProperty(entry);
            fire(p -> p.afterAddRow(new AfterAddRowEventArgs(this, prop, added)));
        }
    }

    private void changed() {
        if (initDepth == 0) {
            dataChanged = true;
        }
    }

    private void fire(Consumer<IFormPlugin> event) {
        if (plugins != null) {
            plugins.fire(event);
        }
    }

    private IDataEntityProperty entryProperty(String entry) {
        List<String> path = entryPath(entry);
        DynamicObjectType owner = path.size() < 2 ? dataEntity.getDynamicObjectType()
                : rows(path.subList(0, path.size() - 1), -1).getDynamicObjectType();
        DynamicProperty p = owner == null ? null : owner.getProperty(entry);
        return p != null ? p : new DynamicProperty(entry);
    }

    /**
     * The entries from the header down to the one holding this field; a field not yet known is placed by the row (with
     * a parent row, in a sub-entry: the one last touched, else the first).
     */
    private List<String> fieldPath(String key, boolean hasRow, boolean hasParentRow) {
        List<String> path = search(dataEntity.getDynamicObjectType(), key, false, new ArrayList<>());
        if (path != null) {
            return path;
        }
        if (!hasRow || dataEntity.getDataStorage().containsKey(key)) {
            return new ArrayList<>();
        }
        if (hasParentRow && (lastEntry == null || entryPath(lastEntry).size() < 2)) {
            for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
                for (IDataEntityProperty sub : isEntry(p) ? ((DynamicCollectionProperty) p)
                        .getDynamicCollectionItemPropertyType().getProperties() : List.<IDataEntityProperty>of()) {
                    if (isEntry(sub)) {
                        return new ArrayList<>(List.of(p.getName(), sub.getName()));
                    }
                }
            }
        }
        if (lastEntry != null) {
            return entryPath(lastEntry);
        }
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (isEntry(p)) {
                entries.add(p.getName());
            }
        }
        return entries.size() == 1 ? entries : new ArrayList<>();
    }

    private List<String> entryPath(String entry) {
        List<String> path = search(dataEntity.getDynamicObjectType(), entry, true, new ArrayList<>());
        if (path == null) {
            path = new ArrayList<>();
        }
        path.add(entry);
        return path;
    }

    private static List<String> search(DynamicObjectType type, String name, boolean entry, List<String> path) {
        if (type == null) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null && isEntry(p) == entry) {
            return path;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (isEntry(q)) {
                List<String> sub = new ArrayList<>(path);
                sub.add(q.getName());
                List<String> found = search(((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType(), name, entry, sub);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp);
    }

    /** The rows of the entry at the end of the path; a parent entry's row is parentRow (last level) or its current row. */
    private DynamicObjectCollection rows(List<String> path, int parentRow) {
        DynamicObject owner = dataEntity;
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection parentRows = owner.getDynamicObjectCollection(path.get(i));
            int index = i == path.size() - 2 && parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(path.get(i));
            if (index < 0 || index >= parentRows.size()) {
                return new DynamicObjectCollection();
            }
            owner = parentRows.get(index);
        }
        return owner.getDynamicObjectCollection(path.get(path.size() - 1));
    }

    private DynamicObject rowOf(List<String> path, int row, int parentRow) {
        if (path.isEmpty()) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(path, parentRow);
        int index = row >= 0 ? row : getEntryCurrentRowIndex(path.get(path.size() - 1));
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    private int rowIndexOf(List<String> path, DynamicObject obj, int parentRow) {
        return rows(path, parentRow).indexOf(obj);
    }
}
