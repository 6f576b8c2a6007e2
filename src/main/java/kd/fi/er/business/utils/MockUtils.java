/*
 * Returns a fixed list of four OCR result DTOs built in code, in this order: a hotel bill, a
 * travel bill with two route rows, a payment record, and an entertainment application with one
 * detail row. All four set the same base fields: attachment path, id, success status, file name
 * and an attocrtype code. Each then adds fields of its own. Nothing is read from outside, so every
 * call yields new objects with equal content.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.EntertainmentDetailRowDto;
import kd.fi.er.business.ai.service.dto.EntertainmentOcrDto;
import kd.fi.er.business.ai.service.dto.HotelBillOcrDto;
import kd.fi.er.business.ai.service.dto.PaymentRecordOcrDto;
import kd.fi.er.business.ai.service.dto.TravelBillOcrDto;
import kd.fi.er.business.ai.service.dto.TravelBillTableRowDto;

public class MockUtils {

    public static List<BaseAttachmentOcrDto> buildMockOcrResults() {
        List<BaseAttachmentOcrDto> mockList = new ArrayList<>();
        // The date-only format fills whole-day fields, and the date-time format fills the travel
        // rows' start times. Both are created fresh for each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // 1. 创建住宿发票OCR模拟数据
            HotelBillOcrDto hotelDto = new HotelBillOcrDto();
            hotelDto.setAttahcmentPatch("223e42486181e400");
            hotelDto.setAttachmentId("att_hotel_001");
            hotelDto.setStatus("success");
            hotelDto.setAttachmentName("hotel.pdf");
            hotelDto.setAttocrtype("1");
            hotelDto.setAttstartdate(dateFormat.parse("2026-04-20"));
            hotelDto.setAttenddate(dateFormat.parse("2026-04-22"));
            hotelDto.setAttcity("shanghai");
            // Amounts are built from strings so the two decimal places are kept, for example scale
            // 2 for 1580.00.
            hotelDto.setAtttotalamount(new BigDecimal("1580.00"));
            hotelDto.setAttapplydate(dateFormat.parse("2026-04-23"));
            hotelDto.setAttcurrency("CNY");
            hotelDto.setAtthotelName("shanghaijiudian");
            mockList.add(hotelDto);

            // 2. 创建行程单OCR模拟数据
            TravelBillOcrDto travelDto = new TravelBillOcrDto();
            travelDto.setAttahcmentPatch("223e42486181e400");
            travelDto.setAttachmentId("att_travel_001");
            travelDto.setStatus("success");
            travelDto.setAttachmentName("travel.pdf");
            travelDto.setAttocrtype("2");
            travelDto.setAttstartdate(dateFormat.parse("2026-04-18"));
            travelDto.setAttenddate(dateFormat.parse("2026-04-20"));
            // This total equals the sum of the two rows below: 320.00 + 536.50 = 856.50.
            travelDto.setAtttotalamount(new BigDecimal("856.50"));
            travelDto.setAttapplydate(dateFormat.parse("2026-04-23"));
            travelDto.setAttcurrency("CNY");
            List<TravelBillTableRowDto> tableRows = new ArrayList<>();
            TravelBillTableRowDto row1 = new TravelBillTableRowDto();
            row1.setAttstarttime(dateTimeFormat.parse("2026-04-18 08:30:00"));
            row1.setAttcity("beijing");
            row1.setAttfrom("shoudoujichuang");
            row1.setAttto("waimaidasha");
            row1.setAttamount(new BigDecimal("320.00"));
            tableRows.add(row1);
            TravelBillTableRowDto row2 = new TravelBillTableRowDto();
            row2.setAttstarttime(dateTimeFormat.parse("2026-04-20 17:00:00"));
            row2.setAttcity("beijing");
            row2.setAttfrom("guomao");
            row2.setAttto("beijingairport");
            row2.setAttamount(new BigDecimal("536.50"));
            tableRows.add(row2);
            travelDto.setTableRows(tableRows);
            mockList.add(travelDto);

            // 3. 创建支付记录OCR模拟数据
            PaymentRecordOcrDto paymentDto = new PaymentRecordOcrDto();
            paymentDto.setAttahcmentPatch("223e42486181e400");
            paymentDto.setAttachmentId("att_payment_001");
            paymentDto.setStatus("success");
            paymentDto.setAttachmentName("payment.png");
            // The payment record uses its own fields, such as order number, merchant and
            // transaction amount, in place of the start, end and total fields that the bills use.
            paymentDto.setAttocrtype("5");
            paymentDto.setProductDescription("kuaiche");
            paymentDto.setOrderNo("202604230001");
            paymentDto.setPaymentMethod("weichat");
            paymentDto.setPaymentDate(dateFormat.parse("2026-04-23"));
            paymentDto.setMerchantName("didi");
            paymentDto.setTransactionAmount(new BigDecimal("68.50"));
            mockList.add(paymentDto);

            // 4. 创建业务招待费OCR模拟数据
            EntertainmentOcrDto entertainmentDto = new EntertainmentOcrDto();
            entertainmentDto.setAttahcmentPatch("223e42486181e400");
            entertainmentDto.setAttachmentId("att_entertainment_001");
            entertainmentDto.setStatus("success");
            entertainmentDto.setAttachmentName("entertainment.pdf");
            entertainmentDto.setAttocrtype("3");
            // This DTO gets only an apply date and a title; its single amount, 2680.00, sits on
            // the detail row, and no header total is set here.
            entertainmentDto.setApplyDate(dateFormat.parse("2026-04-25"));
            entertainmentDto.setTitle("apply");
            List<EntertainmentDetailRowDto> detailRows = new ArrayList<>();
            EntertainmentDetailRowDto detailRow1 = new EntertainmentDetailRowDto();
            detailRow1.setExpenseDate(dateFormat.parse("2026-04-25"));
            detailRow1.setReason("zhaodai");
            detailRow1.setCustomerInfo("a company");
            detailRow1.setOurParticipants("zhangdan");
            detailRow1.setEntertainmentForm("zhaodi");
            detailRow1.setAmount(new BigDecimal("2680.00"));
            detailRow1.setPaymentMethod("weixin");
            detailRow1.setRemark("hah");
            detailRows.add(detailRow1);
            entertainmentDto.setDetailRows(detailRows);
            mockList.add(entertainmentDto);

        } catch (ParseException e) {
        }

        return mockList;
    }
}
