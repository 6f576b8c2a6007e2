/*
 * Diagnostic form for bill ticket data. The toolbar actions call the fi/er business service
 * "erGetBizBillInfoImpl", each in an old or a new method variant, and show the JSON result. query
 * fills the "entryentity" grid, and getjson then reads the bill id from the selected grid row, so
 * query has to run first. The seq-no and invoice actions read JSON from a text field and overwrite
 * that same field with the service result.
 */
package kd.fi.er.formplugin.invoicecloud;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class XbrlHelperFormPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(XbrlHelperFormPlugin.class);

    /**
     * Only clicks from toolbar "tbmain" reach itemClick.
     */
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Item keys match case-insensitively, and an unmatched key does nothing beyond the super
        // call.
        if ("query".equalsIgnoreCase(itemKey)) {
            this.query();
        } else if ("getjson".equalsIgnoreCase(itemKey)) {
            this.getjson(true);
        } else if ("getjsonnew".equalsIgnoreCase(itemKey)) {
            this.getjson(false);
        } else if ("getseqnoandjson".equalsIgnoreCase(itemKey)) {
            // The text must be JSON shaped as {ticketType: {id: [seqNo, ...]}}, and it is replaced
            // by the service result.
            String param = (String) this.getModel().getValue("textareafield");
            this.getModel().setValue("textareafield", this.getseqnoandjson(param, true));
        } else if ("getseqnoandjsonnew".equalsIgnoreCase(itemKey)) {
            String param = (String) this.getModel().getValue("textareafield");
            this.getModel().setValue("textareafield", this.getseqnoandjson(param, false));
        } else if ("invoice".equalsIgnoreCase(itemKey)) {
            String json = (String) this.getModel().getValue("largetextfield");
            logger.info("获取发票信息： {}", json);
            // The parsed map goes to getSeqNoAndJson untouched, without the Long-key and Set
            // conversion that getseqnoandjson applies.
            Map map = SerializationUtils.fromJsonString(json, Map.class);
            Object result = DispatchServiceHelper.invokeBizService("fi", "er", "erGetBizBillInfoImpl",
                    "getSeqNoAndJson",
                    new Object[]{map});
            this.getModel().setValue("largetextfield", SerializationUtils.toJsonString(result));
        }

    }

    /**
     * Downloads the ticket list for one bill as a JSON file, using only the first selected row
     * even when several are selected, and returning silently when none is.
     */
    private void getjson(boolean oldInterface) {
        IDataModel model = getModel();
        IFormView view = this.getView();

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        if (selectRows.length == 0) {
            return;
        }

        // The unboxing cast needs billid to be set on the row, as query sets it.
        long billid = (long) model.getValue("billid", selectRows[0]);
        String billType = model.getValue("billtype").toString();

        Set<Long> billIds = new HashSet<>(1);
        billIds.add(billid);

        String method = "getBizBillTicketList";
        if (!oldInterface) {
            method = "getBizBillTicketListNew";
        }
        Map<Long, List<JSONObject>> bizBillTicketList =
                (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("fi",
                        "er", "erGetBizBillInfoImpl", method,
                        new Object[]{billType, billIds});

        try {
            // Save the result as a temporary file and open it for download
            String content = SerializationUtils.toJsonString(bizBillTicketList);
            // The JSON is stored under a fixed file name in the temp file cache, and the view then
            // opens the returned URL to start the download.
            String downloadUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("ErGetBizBillInfoImpl.json",
                            content.getBytes("utf-8"), 5000);
            view.openUrl(downloadUrl);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this exception is only rethrown unchecked.
            throw new RuntimeException(e);
        }


    }

    /**
     * Clearing the grid first keeps repeated queries from piling up old rows; billtype names the
     * entity that is searched by exact billno.
     */
    private void query() {
        IDataModel model = getModel();
        model.deleteEntryData("entryentity");
        // billtype and billno must both be filled, since toString on a null value throws.
        String billtype = model.getValue("billtype").toString();
        String billno = model.getValue("billno").toString();
        QFilter[] filters = new QFilter("billno", "=", billno).toArray();

        // try-with-resources closes the DataSet even if copying a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("algo", billtype, "id,applier,createtime", filters, null);) {
            for (Row row : ds) {
                int rowIndex = model.createNewEntryRow("entryentity");
                model.setValue("billid", row.get("id"), rowIndex);
                model.setValue("billno1", billno, rowIndex);
                model.setValue("applier", row.get("applier"), rowIndex);
                model.setValue("createtime", row.get("createtime"), rowIndex);
            }
        }
    }

    /**
     * Returns the service result as a JSON string; the text field is updated by itemClick.
     */
    private String getseqnoandjson(String json, boolean oldInterface) {
        String method = "getSeqNoAndJson";
        if (!oldInterface) {
            method = "getSeqNoAndJsonNew";
        }
        logger.info("getseqnoandjson 入参： {}", json);
        Map map = SerializationUtils.fromJsonString(json, Map.class);
        // Convert {ticketType: {id: [seqNo, ...]}} into typed maps with Long keys and Set values
        Map<String, Map<Long, Set<String>>> ticketTypeAndSeqNos = new HashMap<>(4);
        // Example: {"vat":{"123":["a","a","b"]}} becomes {"vat":{123L:{"a","b"}}}, so duplicate
        // seq numbers collapse, and an id key that is not numeric throws NumberFormatException.
        map.forEach((key, value) -> {
            Map<String, List<String>> m = (Map<String, List<String>>) value;
            Map<Long, Set<String>> longSetMap = new HashMap<>(m.size());
            m.forEach((k, v) -> {
                longSetMap.put(Long.parseLong(k), new HashSet<>(v));
            });
            ticketTypeAndSeqNos.put((String) key, longSetMap);
        });
        Map<String, JSONObject> result =
                (Map<String, JSONObject>) DispatchServiceHelper.invokeBizService("fi",
                        "er", "erGetBizBillInfoImpl", method,
                        new Object[]{ticketTypeAndSeqNos});

        return SerializationUtils.toJsonString(result);

    }


}
