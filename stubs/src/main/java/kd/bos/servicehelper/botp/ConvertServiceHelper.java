// Stand-in for the platform: push (conversion) of source bills into new target bills, saved in the store.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ExtendedDataEntitySet;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One new target bill per selected source bill, with the source's fields of the same name (not id, billno,
 * billstatus) and the rows of its entries in new rows of the same-named entries; its billstatus is "A" and its billno
 * the target entity and its id. A line "source.target.entry=target field=source field[,...]" of the classpath
 * resource botp.properties adds to that entry one row per source bill with those fields of the source; a line
 * "source.target.merge=true" puts all selected source bills into one target bill instead. The conversion
 * plugins of a rule come from the same resource (line "source.target=plugin class[,plugin
 * class]"): they get beforeBuildRowCondition
 * (their custom filters must match a source bill, else it is not pushed), afterBuildQueryParemeter,
 * afterFieldMapping and afterCreateLink (the source bills are the target's "ConvertSource"). The targets are saved,
 * and each source-target pair is kept as a "botp_link" record in the store (sbillentity, sbillid, tbillentity,
 * tbillid) for BFTrackerServiceHelper.
 */
public final class ConvertServiceHelper {

    static final String LINK = "botp_link";
    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus");

    private ConvertServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        Properties rules = rules();
        List<AbstractConvertPlugIn> plugins = plugins(rules, source, target);
        boolean merge = Boolean.parseBoolean((String) rules.remove(source + "." + target + ".merge"));
        Map<String, Map<String, String>> entryRules = entryRules(rules, source, target);
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));

        ConvertOperationResult result = new ConvertOperationResult();
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> targetBills = new ArrayList<>();
        List<DynamicObject> sourceBills = new ArrayList<>();
        List<DynamicObject> linked = new ArrayList<>(); // the target of each source bill
        Set<Object> seen = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Object pk = row.getPrimaryKeyValue();
            if (!seen.add(Values.key(pk))) {
                continue;
            }
            DynamicObject src = MemoryStore.find(source, pk);
            if (src == null) {
                result.getBillReports().add(new SourceBillReport(pk, false, "no " + source + " with id " + pk));
            } else if (!matches(source, pk, condition.getCustQFilters())) {
                String desc = condition.getCustFilterDesc() != null ? condition.getCustFilterDesc() : condition.getCustQFilters().toString();
                result.getBillReports().add(new SourceBillReport(pk, false, source + " " + pk + " does not meet the push condition: " + desc));
            } else {
                boolean merged = merge && !targetBills.isEmpty();
                DynamicObject tgt = merged ? targetBills.get(0) : BusinessDataServiceHelper.newDynamicObject(target);
                copy(src, tgt);
                entryRules.forEach((entry, map) -> {
                    DynamicObject mapped = tgt.getDynamicObjectCollection(entry).addNew();
                    map.forEach((to, from) -> mapped.set(to, src.get(from)));
                });
                tgt.set("billstatus", "A");
                ExtendedDataEntity extended = merged ? targets.FindByEntityKey(target)[0] : new ExtendedDataEntity(tgt, targetBills.size(), 0);
                List<DynamicObject> convertSource = merged ? (List<DynamicObject>) extended.getValue("ConvertSource") : new ArrayList<>();
                convertSource.add(src);
                if (!merged) {
                    extended.setValue("ConvertSource", convertSource);
                    targets.add(target, extended);
                    targetBills.add(tgt);
                }
                sourceBills.add(src);
                linked.add(tgt);
                result.getBillReports().add(new SourceBillReport(pk, true, source + " " + pk + " pushed to " + target));
            }
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(targets)));
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        query.getSrcFields().forEach(f -> fields.put(f, new DynamicProperty(f)));
        sourceBills.forEach(s -> s.getDataStorage().keySet().forEach(f -> fields.putIfAbsent(f, new DynamicProperty(f))));
        plugins.forEach(p -> p.afterCreateLink(new AfterCreateLinkEventArgs(targets, fields)));

        for (DynamicObject tgt : targetBills) {
            // the save numbers each new bill, as a plain coding rule would: target entity and id
            ORM.create().setPrimaryKey(tgt);
            tgt.set("billno", target + "-" + tgt.getPkValue());
        }
        if (!targetBills.isEmpty()) {
            SaveServiceHelper.save(targetBills.toArray(new DynamicObject[0]));
        }
        List<Object> sourceIds = new ArrayList<>();
        for (int i = 0; i < sourceBills.size(); i++) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
            link.set("sbillentity", source);
            link.set("sbillid", sourceBills.get(i).getPkValue());
            link.set("tbillentity", target);
            link.set("tbillid", linked.get(i).getPkValue());
            MemoryStore.put(link);
            sourceIds.add(sourceBills.get(i).getPkValue());
            result.getTargetBillIds().add(linked.get(i).getPkValue());
        }
        result.setSuccess(!targetBills.isEmpty());
        result.setMessage(targetBills.isEmpty() ? "nothing was pushed from " + source + " to " + target : null);
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("source", source);
        sent.put("target", target);
        sent.put("sourceIds", sourceIds);
        sent.put("targetIds", new ArrayList<>(result.getTargetBillIds()));
        Journal.sent("push", sent);
        return result;
    }

    private static boolean matches(String source, Object pk, List<QFilter> filters) {
        if (filters.isEmpty()) {
            return true;
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("id", "=", pk));
        return QueryServiceHelper.exists(source, all.toArray(new QFilter[0]));
    }

    /** The fields of the same name (not id, billno, billstatus); an entry's rows go into new rows of the same entry. */
    private static void copy(DynamicObject from, DynamicObject to) {
        from.getDataStorage().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                ((DynamicObjectCollection) value).forEach(row -> copy(row, rows.addNew()));
            } else if (!NOT_COPIED.contains(name)) {
                to.set(name, value);
            }
        });
    }

    private static Properties rules() {
        Properties rules = new Properties();
        try (InputStream in = ConvertServiceHelper.class.getClassLoader().getResourceAsStream("botp.properties")) {
            if (in != null) {
                rules.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("botp.properties: " + e, e);
        }
        return rules;
    }

    /** The pair's entry rules ("source.target.entry=target field=source field,..."): per entry, the source field of each target field. */
    private static Map<String, Map<String, String>> entryRules(Properties rules, String source, String target) {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        String prefix = source + "." + target + ".";
        for (String key : rules.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String pair : rules.getProperty(key).split(",")) {
                    String[] field = pair.split("=");
                    fields.put(field[0].trim(), field[1].trim());
                }
                entries.put(key.substring(prefix.length()), fields);
            }
        }
        return entries;
    }

    private static List<AbstractConvertPlugIn> plugins(Properties rules, String source, String target) {
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        try {
            String names = rules.getProperty(source + "." + target);
            for (String name : names == null ? new String[0] : names.split(",")) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
                plugin.initialize(source, target);
                plugins.add(plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("conversion plugins of " + source + " -> " + target + ": " + e, e);
        }
        return plugins;
    }
}
