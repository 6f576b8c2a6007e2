/*
 * Looks up the confirmation processor for a supplier name, using one shared instance per supplier.
 * The built-in entries are filled once when the class loads. registerProcessor can add a new
 * supplier or replace a built-in one under the same key. getProcessor returns null for a name with
 * no entry.
 */
package kd.fi.er.business.trip.checkingbillconfirm.factory;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.checkingbillconfirm.ALiCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.CtripCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.DIDICheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.GaoDeCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.MeiTuanCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.MeiYaCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.TongChengCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.TravelNoOneCheckingBillConfirmProcessor;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * <p>
 * 账单确认处理器工厂类
 * </p>
 *
 */
public class CheckingBillConfirmProcessorFactory {

    /**
     * Keys are Supplier enum names, which are the same strings callers pass to getProcessor and to
     * the processors' own logging.
     */
    private static final Map<String, CheckingBillConfirmProcessor> PROCESSOR_MAP = new HashMap<>();

    static{
        // Each processor is created once and reused across calls, so processors should not keep
        // state between requests.
        PROCESSOR_MAP.put(Supplier.CHAILVYIHAO.name(), new TravelNoOneCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.DIDI.name(), new DIDICheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.XIECHENG.name(), new CtripCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.MEIYA.name(), new MeiYaCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.TONGCHENG.name(), new TongChengCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.MEITUAN_NEW.name(), new MeiTuanCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.GAODE.name(), new GaoDeCheckingBillConfirmProcessor());
        PROCESSOR_MAP.put(Supplier.ALI.name(), new ALiCheckingBillConfirmProcessor());
    }
    /**
     * 根据供应商获取对应的处理器
     */
    public static CheckingBillConfirmProcessor getProcessor(String supplier){
        // The lookup is case-sensitive; an unknown name returns null, and callers must handle
        // that.
        return PROCESSOR_MAP.get(supplier);
    }

    /**
     * 注册自定义处理器
     */
    public static void registerProcessor(String supplier, CheckingBillConfirmProcessor processor){
        // A later call with an existing key replaces the previous processor, built-ins included,
        // for every later lookup.
        PROCESSOR_MAP.put(supplier, processor);
    }
}
