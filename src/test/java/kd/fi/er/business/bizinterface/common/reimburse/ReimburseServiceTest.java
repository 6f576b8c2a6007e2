package kd.fi.er.business.bizinterface.common.reimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** J93: the reimbursement service interface of default methods, run on a view of the record. */
class ReimburseServiceTest {

    @Test
    void anEmptyDescriptionIsWrittenFromTheTripRoutes() throws Exception {
        String data = "{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {}}";
        String input = "{\"formId\": \"er_tripreimbursebill\", \"record\": {\"description\": \"\", \"tripentry\": ["
                + "{\"id\": 11, \"from\": {\"id\": 1, \"name\": \"北京\"}, \"to\": {\"id\": 2, \"name\": \"上海\"}},"
                + "{\"id\": 12, \"from\": {\"id\": 2, \"name\": \"上海\"}, \"to\": {\"id\": 1, \"name\": \"北京\"}}]},"
                + " \"method\": \"setDiscription\"}";
        HostRunner.run(IReimburseService.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        assertEquals("差旅报销：北京-上海,上海-北京",
                HostRunner.lastView().getModel().getValue("description"));
    }
}
