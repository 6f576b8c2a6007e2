// Stand-in for the platform: what the data file gives of the platform's state besides records (caches, files,
// attachment panels, rows of SQL-only tables, field metadata on top of the bills' metadata in resource
// metadata/fields.json, the entity a form shows on top of resource metadata/forms.json, open pages); loaded
// before the records.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

public final class PlatformState {

    private static final Map<String, String> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> MUST_INPUT = new ConcurrentHashMap<>();

    private PlatformState() {
    }

    /** The entity that a form shows, as the shipped or the data file's "forms" name it (null when they name none). */
    public static String entityOf(String formId) {
        return formId == null ? null : FORMS.get(formId);
    }

    /** The paths of the entity's fields that the field metadata marks required ("mustInput": true). */
    public static Set<String> mustInput(String entity) {
        return MUST_INPUT.getOrDefault(entity, Set.of());
    }

    /** Loads the sections appCache, caches, loginCache, files, attachments, tables, fields, forms and pages. */
    public static void load(JSONObject data) {
        EntityMetadataCache.clear();
        FORMS.clear();
        MUST_INPUT.clear();
        shipped("forms").forEach((form, entity) -> FORMS.put(form, (String) entity)); // beneath the data file's own
        each(data, "forms", (form, entity) -> FORMS.put(form, (String) entity));
        each(data, "appCache", (app, entries) -> ((JSONObject) entries).forEach(AppCache.get(app)::put));
        each(data, "caches", (region, entries) -> ((JSONObject) entries).forEach((k, v) ->
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(k, String.valueOf(v), 0)));
        each(data, "loginCache", (k, v) -> new LoginCacheService().put(k, String.valueOf(v)));
        each(data, "files", (path, text) -> FileServiceFactory.getAttachmentFileService().upload(new FileItem(
                path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(((String) text).getBytes(StandardCharsets.UTF_8)))));
        JSONArray attachments = data.getJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            JSONObject a = attachments.getJSONObject(i).clone();
            AttachmentServiceHelper.upload((String) a.remove("formId"), a.remove("pkId"), (String) a.remove("panelKey"), List.of(a));
        }
        each(data, "tables", (table, rows) -> {
            DB.execute(DBRoute.of("er"), "delete from " + table);
            for (Object row : (JSONArray) rows) {
                List<String> columns = new ArrayList<>(((JSONObject) row).keySet());
                DB.execute(DBRoute.of("er"), "insert into " + table + " (" + String.join(",", columns) + ") values ("
                        + String.join(",", columns.stream().map(c -> "?").toList()) + ")",
                        columns.stream().map(((JSONObject) row)::get).toArray());
            }
        });
        EntityTables.fieldTypes().forEach(t -> declare(t[0], t[1], new JSONObject(Map.of("type", t[2]))));
        BiConsumer<String, Object> fields = (entity, specs) ->
                ((JSONObject) specs).forEach((path, spec) -> declare(entity, path, (JSONObject) spec));
        shipped("fields").forEach(fields); // the bills' field metadata that ships with the code, beneath the data file's own
        each(data, "fields", fields);
        each(data, "pages", (pageId, formId) -> {
            FormShowParameter page = new FormShowParameter();
            page.setFormId((String) formId);
            page.setPageId(pageId);
            new FormView(page); // held by the session manager
        });
    }

    /**
     * A field of the entity (path "entry.field" for an entry's): a drop-down with its items, a whole-number ("integer",
     * "long"), amount, date, yes/no or text field by its type, or a reference (one to many records with "multiple");
     * with "mustInput" also required.
     */
    private static void declare(String entity, String path, JSONObject spec) {
        if (spec.getBooleanValue("mustInput")) {
            MUST_INPUT.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(path);
            if (spec.size() == 1) {
                return; // only required: the field keeps the type its values give
            }
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            type = type.entryType(names[i]);
        }
        String name = names[names.length - 1];
        if (spec.containsKey("items")) {
            ComboProp combo = new ComboProp(name);
            for (Object o : spec.getJSONArray("items")) {
                ValueMapItem item = new ValueMapItem();
                item.setValue(((JSONObject) o).getString("value"));
                item.setName(new LocaleString(((JSONObject) o).getString("name")));
                combo.getComboItems().add(item);
            }
            type.declare(combo);
        } else if (spec.containsKey("default")) { // an amount field that the form gives a default value
            type.declare(new AmountProp(name) {
                @Override
                public Object getDefaultValue() {
                    return spec.getBigDecimal("default");
                }
            });
        } else if (spec.containsKey("type")) {
            String kind = spec.getString("type");
            type.declare("amount".equals(kind) ? new AmountProp(name) : "date".equals(kind) ? new DateTimeProp(name)
                    : "boolean".equals(kind) ? new BooleanProp(name)
                    : "text".equals(kind) ? new TextProp(name)
                    : "long".equals(kind) ? new LongProp(name) : new IntegerProp(name));
        } else if (spec.getBooleanValue("multiple")) {
            DynamicObjectType row = new DynamicObjectType(name);
            row.setParent(type);
            row.declare(new BasedataProp("fbasedataid", EntityMetadataCache.getDataEntityType(spec.getString("entity"))));
            type.declare(new MulBasedataProp(name, row));
        } else {
            BasedataProp ref = new BasedataProp(name, EntityMetadataCache.getDataEntityType(spec.getString("entity")));
            ref.setOrgProp(spec.getString("orgProp"));
            type.declare(ref);
        }
    }

    /** The resource metadata/<section>.json, as a data file's section ("fields": field specs by entity and path). */
    private static JSONObject shipped(String section) {
        try (InputStream in = PlatformState.class.getResourceAsStream("/metadata/" + section + ".json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void each(JSONObject data, String section, BiConsumer<String, Object> action) {
        JSONObject entries = data.getJSONObject(section);
        if (entries != null) {
            entries.forEach(action);
        }
    }
}
