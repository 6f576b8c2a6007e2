/*
 * Caches one implementation instance per interface class for the invoice cloud provider services,
 * reading which class implements which interface from the single enabled provider record.
 * getSingletonService is the entry point. Under a shared lock it refreshes the cache entry for the
 * requested class, either from the provider configuration when the interface is in the registered
 * set, or otherwise by instantiating the requested class itself. It then returns whatever the map
 * holds. clearInvoiceServiceBean drops the registered entries, so later lookups instantiate them
 * again, and exactly one enabled provider must exist or lookups of registered interfaces fail.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IInvoiceRawDataCustomizeService;
import kd.fi.er.business.invoicecloud.provider.service.ImageExtServiceI;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServicePc;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.WithholdingTaxServiceI;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 单例模式，负责提供当前服务商的实现类
 * ※※※现在只支持一个发票服务商※※※
 */
public class InvoiceServiceFactory {

    private static Log logger = LogFactory.getLog(InvoiceServiceFactory.class);

    /**
     * Maps each registered interface, or each unregistered class itself, to its cached instance.
     * Entries are written and read only while holding lock.
     */
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();
    /**
     * Guards both the refresh in getSingletonService and the removal in clearInvoiceServiceBean,
     * so a refresh and a clear never interleave.
     */
    private static Object lock = new Object();

    /**
     * 当前发票服务商提供 接口分类；厂商如有新的分类，在这边注册一下
     */
    private static Set<Class<?>> invoiceServiceInterfaces = new HashSet<>(3);

    static {
        // Membership in this set decides how getSingletonService resolves a class: registered
        // interfaces go through the provider configuration, and anything else is instantiated
        // directly. An interface left out of the set would be passed to newInstance and fail with
        // an InstantiationException.
        invoiceServiceInterfaces.add(CommonInvoiceExtService.class);
        invoiceServiceInterfaces.add(InvoiceExtServiceMob.class);
        invoiceServiceInterfaces.add(InvoiceExtServicePc.class);
        invoiceServiceInterfaces.add(IBeforeCreateExpenseItemEntryService.class);
        // 自动化记账服务商 开始
        invoiceServiceInterfaces.add(IAfterCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterProcessExtService.class);
        // 自动化记账服务商 结束

        invoiceServiceInterfaces.add(IAfterCreateInvoiceInfoService.class);
        invoiceServiceInterfaces.add(IBeforeCreateInvoiceInfoService.class);
        // 影像扩展服务
        invoiceServiceInterfaces.add(ImageExtServiceI.class);


        // 预代扣个税拓展口
        invoiceServiceInterfaces.add(WithholdingTaxServiceI.class);

        // 原始数据获取服务
        invoiceServiceInterfaces.add(IInvoiceRawDataCustomizeService.class);

        // 新费用报销单发票服务
        invoiceServiceInterfaces.add(CommonInvoiceService.class);
        invoiceServiceInterfaces.add(InvoiceServiceForPC.class);
        invoiceServiceInterfaces.add(InvoiceServiceForMob.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceEntryService.class);
    }

    /**
     * Throwing here also blocks reflective construction; the class is used only through its static
     * methods.
     */
    private InvoiceServiceFactory() {
        throw new RuntimeException("factory couldn't be instanced...");
    }

    /**
     * 根据当前的接口类获取实现类的实例
     *
     * @param serviceByInterface
     */
    @SdkDeprecated
    public static <T> T getSingletonService(Class<T> serviceByInterface) {
        // The span is closed in the finally block, so it ends whether the lookup returns or
        // throws.
        EntityTraceSpan span = EntityTracer.create("invoiceServiceFactory", "getService", new EntityTraceHint(false));
        try {
            span.addTag("class", serviceByInterface.getName());
            T svc;
            // 更新服务列表
            synchronized (lock) {
                if (invoiceServiceInterfaces.contains(serviceByInterface)) {
                    try {
                        // Errors from loading or instantiating the configured class are wrapped in
                        // KDBizException with error code "0". The RuntimeException raised when
                        // there is not exactly one provider is not caught here and reaches the
                        // caller unchanged.
                        InvoiceServiceFactory.updateServiceFromConfig(serviceByInterface);
                    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                        logger.error(e);
                        throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
                    }
                } else {
                    try {
                        // Creates a new instance on every call and replaces the previous one, so
                        // each lookup of an unregistered class returns a fresh object. The class
                        // needs an accessible no-argument constructor.
                        services.put(serviceByInterface, serviceByInterface.newInstance());
                    } catch (InstantiationException | IllegalAccessException e) {
                        logger.error(e);
                        throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
                    }
                }
                // When a registered interface is absent from the configuration, its entry was just
                // removed, so this returns null.
                svc = (T) services.get(serviceByInterface);
            }
            // The value tag is built only for realtime spans, so toString on the service is
            // skipped otherwise.
            if (span.isRealtime()) {
                String value = svc == null ? "null" : svc.toString();
                span.addTag("value", value);
            }
            return svc;
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 清空服务商缓存
     */
    public static void clearInvoiceServiceBean() {
        synchronized (lock) {
            // Only registered interfaces are removed. Entries for directly instantiated classes
            // stay, although each is replaced on its next lookup anyway.
            invoiceServiceInterfaces.forEach(inter -> services.remove(inter));
        }
    }
    /**
     * 从实例场景中获取服务列表
     */
    private static void updateServiceFromConfig(Class serviceClazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Selects provider records with enable "1" and status "C" from the cached
        // er_invoicecloudprovider data.
        QFilter qFilter = QFilter.of("enable=? and status=?", new Object[]{"1", "C"});
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        // 只允许一条
        if (serviceDOFromCache != null && serviceDOFromCache.size() == 1) {
            // Reached only when exactly one record matched. Zero or several records end in the
            // RuntimeException of the else branch, whose message carries the count; for example,
            // two enabled providers report 2, and a null result reports 0.
            DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
            // Each entry row maps an interface name (servicename) to an implementation class name
            // (serviceclass). Collectors.toMap throws IllegalStateException if two rows share a
            // servicename.
            DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
            // 从实例中转化成map
            Map<String, String> serviceMap = serviceEntrys.stream().collect(Collectors.toMap(entry -> entry.getString("servicename"), entry -> entry.getString("serviceclass")));
            // If the requested interface is not configured, any cached instance is dropped, so the
            // caller receives null instead of an earlier service.
            if (!serviceMap.containsKey(serviceClazz.getName())) {
                if (services.containsKey(serviceClazz)) {
                    services.remove(serviceClazz);
                }
            }
            for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
                // Acts only on the row whose name equals the requested interface's name; blank
                // names are skipped.
                if (StringUtils.isBlank(entry.getKey()) || !StringUtils.equals(serviceClazz.getName(), entry.getKey())) {
                    continue;
                }
                // The cached instance is kept when its class name already equals the configured
                // one; for example, a cached PcImpl with serviceclass PcImpl is kept. It is
                // replaced by a new instance when the configuration names another class.
                Class<?> serviceInterfaceClass = Class.forName(entry.getKey());
                // 只有类对象改变才需要更新
                if (services.containsKey(serviceInterfaceClass) && StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(), entry.getValue())) {
                    continue;
                }
                String implClassName = entry.getValue();
                // An empty class name leaves the cache unchanged, so any earlier instance for this
                // interface stays.
                if (StringUtils.isNotEmpty(implClassName)) {
                    services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
                }
            }
        } else {
            // 当前发票云支持服务来源限定1个，否则报错
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s", "InvoiceServiceFactory_2", "fi-er-business", new Object[0]), serviceDOFromCache == null ? 0 : serviceDOFromCache.size()));
        }

    }

    /**
     * 从实例场景中获取服务的实现类
     */
    private static Class updateServiceFromConfigNew(Class serviceClazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Runs the same single-provider lookup as updateServiceFromConfig, but only resolves and
        // returns the implementation Class for the requested interface, without instantiating it
        // or touching the cache.
        QFilter qFilter = QFilter.of("enable=? and status=?", new Object[]{"1", "C"});
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});
        // 只允许一条
        if (serviceDOFromCache != null && serviceDOFromCache.size() == 1) {
            DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
            DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
            // 从实例中转化成map
            Map<String, String> serviceMap = serviceEntrys.stream().collect(Collectors.toMap(entry -> entry.getString("servicename"), entry -> entry.getString("serviceclass")));
            for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
                if (StringUtils.isBlank(entry.getKey()) || !serviceClazz.getName().equals(entry.getKey())) {
                    continue;
                }
                String implClassName = entry.getValue();
                Class<?> serviceInterfaceClass = null;
                if (StringUtils.isNotEmpty(implClassName)) {
                    serviceInterfaceClass = Class.forName(entry.getValue());
                }
                // Returns on the first matching row, giving null when that row's class name is
                // empty.
                return serviceInterfaceClass;

            }
            // Reached when no row names the requested interface.
            return null;

        } else {
            // 当前发票云支持服务来源限定1个，否则报错
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s", "InvoiceServiceFactory_2", "fi-er-business", new Object[0]), serviceDOFromCache == null ? 0 : serviceDOFromCache.size()));
        }

    }

}
