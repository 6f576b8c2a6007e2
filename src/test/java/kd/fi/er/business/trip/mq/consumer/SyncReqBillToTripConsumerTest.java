package kd.fi.er.business.trip.mq.consumer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/**
 * An approved trip request is pushed, through the supplier's field mapping, to every enabled supplier that
 * takes all request types; a disabled supplier gets nothing. The supplier is a small server on the loopback address.
 */
class SyncReqBillToTripConsumerTest {

    @Test
    void approvedRequestIsPushedToTheEnabledSupplier() throws Exception {
        // Synchronized because the handler thread adds entries while the test thread reads them.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        HttpServer supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        supplier.createContext("/", exchange -> {
            // Path and body are joined by one space; the path holds no space, so splitting at the
            // first one recovers both parts.
            received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = "{\"code\": \"0\"}".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        supplier.start();
        try {
            String url = "http://127.0.0.1:" + supplier.getAddress().getPort();
            // The format arguments are the mapping id, the supplier number used in the mapping
            // number, the supplier id, the supplier number and the url path. Each mapping sends
            // billno as billNo and applier as applier.
            String mapping = "{\"id\": %d, \"number\": \"%s_REQ\", \"server\": {\"id\": %d, \"number\": \"%s\", \"enable\": true},"
                    + " \"function\": {\"id\": \"er_tripreqbill\", \"number\": \"er_tripreqbill\"}, \"enable\": \"1\", \"porttype\": \"push\","
                    + " \"classforname\": \"kd.fi.er.business.trip.v2.function.PushInvoke#execute\", \"url\": \"" + url + "/%s\","
                    + " \"fieldmapentry\": [{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"billNo\"},"
                    + " {\"id\": 2, \"billfield\": \"applier\", \"jsonfield\": \"applier\"}]}";
            // QICHENG is enabled with "1" and ALI disabled with "0". Both have syncapplybilltype 1
            // and their own path, /qicheng or /ali, so the path shows which supplier was called.
            // SQ-2 is a second request that the message does not name.
            String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                    + "\"er_biz_info\": [{\"id\": 5, \"number\": \"QICHENG\", \"enable\": \"1\", \"syncapplybilltype\": 1},"
                    + "  {\"id\": 6, \"number\": \"ALI\", \"enable\": \"0\", \"syncapplybilltype\": 1}],"
                    + "\"er_trip_fieldmapping\": [" + String.format(mapping, 51, "QICHENG", 5, "QICHENG", "qicheng") + ","
                    + String.format(mapping, 52, "ALI", 6, "ALI", "ali") + "],"
                    + "\"bos_user\": [{\"id\": 1001, \"number\": \"U1001\"}],"
                    + "\"er_tripreqbill\": [{\"id\": 9000000001, \"billno\": \"SQ-1\", \"isloan\": false, \"applier\": {\"id\": 1001, \"number\": \"U1001\"},"
                    + "  \"company\": {\"id\": 100}, \"org\": {\"id\": 100}},"
                    + "  {\"id\": 9000000002, \"billno\": \"SQ-2\", \"applier\": {\"id\": 1001}}]}}";
            // The message names only bill 9000000001, which is SQ-1.
            String input = "{\"message\": {\"billType\": \"er_tripreqbill\", \"billId\": 9000000001, \"operationType\": \"audit\","
                    + " \"approveType\": \"alreadyApproved\", \"syncStatus\": \"2\"}, \"messageId\": \"m1\", \"resend\": false}";

            HostRunner.run(SyncReqBillToTripConsumer.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

            // One call in total: nothing went to ALI and nothing went out for SQ-2.
            assertEquals(1, received.size());
            assertEquals("/qicheng", received.get(0).split(" ", 2)[0]);
            JSONObject sent = JSON.parseObject(received.get(0).split(" ", 2)[1]);
            assertEquals("SQ-1", sent.getString("billNo"));
            // applier goes out as the user number U1001, not the id 1001.
            assertEquals("U1001", sent.getString("applier"));
        } finally {
            supplier.stop(0);
        }
    }
}
