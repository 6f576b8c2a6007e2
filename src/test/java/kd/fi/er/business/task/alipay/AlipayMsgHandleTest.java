/*
 * Sends the same enterprise activation twice to the handler for app-1, then checks the message
 * table and the ALIQIYEMA record. Setup clears the store, the journal and the table, and installs
 * a request context for user 1.
 */
package kd.fi.er.business.task.alipay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.utils.ErConstants;

/**
 * The Alipay SDK hands each push message to the handler that the connect task registered for the app; the
 * message is recorded once, and an activation stores the enterprise id on the ALIQIYEMA supplier.
 */
class AlipayMsgHandleTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        RequestContext.set(context);
        DB.execute(ErConstants.FI_DB_ROUTE, "delete from t_er_alipay_bizcontent");
    }

    @Test
    void activationIsRecordedOnceAndStoresTheEnterpriseId() {
        // The supplier record starts with a blank orationid, so any id found afterwards can only
        // come from the message.
        MemoryStore.load(JSON.parseObject("{\"er_biz_info\": [{\"id\": 5, \"number\": \"ALIQIYEMA\", \"orationid\": \" \"}]}"));
        // The handler is obtained through getInstance for the app and the current request context
        // rather than constructed.
        AlipayMsgHandle handler = AlipayMsgHandle.getInstance("app-1", RequestContext.get());
        String body = "{\"action\": \"ENTERPRISE_ACTIVATED\", \"enterprise_id\": \"E-77\"}";

        handler.onMessage("alipay.commerce.ec.enterprise.change.notify", "msg-1", body);
        // The second call repeats message id msg-1, so it must not add a second row.
        handler.onMessage("alipay.commerce.ec.enterprise.change.notify", "msg-1", body);

        List<String> rows = DB.query(ErConstants.FI_DB_ROUTE,
                "select fmsgid, fmsgapi, fstatus, fbizcontent from t_er_alipay_bizcontent", rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1) + "/" + rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
                    }
                    return list;
                });
        // The single row keeps the message id, the api, status 0 and the body exactly as received.
        assertEquals(List.of("msg-1/alipay.commerce.ec.enterprise.change.notify/0/" + body), rows);
        // The enterprise_id E-77 from the activation body is written to orationid.
        assertEquals("E-77", MemoryStore.find("er_biz_info", 5L).getString("orationid"));
    }
}
