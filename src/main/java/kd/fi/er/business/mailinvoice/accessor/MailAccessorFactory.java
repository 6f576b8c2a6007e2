/*
 * Chooses and builds the MailAccessor for a provider type from its EmailProviderConfig. A blank
 * accessorClass means StandardMailAccessor; otherwise the named class is loaded by reflection,
 * cached and created with its no-argument constructor. create only calls init. createConnected
 * also connects, and for standard providers it tries IMAP and then POP3, setting the protocol on
 * the shared context before each create. A class that cannot be loaded or instantiated is logged
 * and replaced by StandardMailAccessor.
 */
package kd.fi.er.business.mailinvoice.accessor;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.mailinvoice.EmailProviderConfigHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * MailAccessor 工厂
 * <p>
 * 根据邮箱精灵配置中的 accessorClass 字段决定创建哪个实现：
 * <ul>
 *   <li>accessorClass 为空 → {@link StandardMailAccessor}</li>
 *   <li>accessorClass 非空 → 用该 fqcn 反射实例化（class 必须实现 {@link MailAccessor}）</li>
 * </ul>
 */
public class MailAccessorFactory {

    private static final Log logger = LogFactory.getLog(MailAccessorFactory.class);

    /**
     * Only successful lookups are stored: when the computeIfAbsent function throws, nothing is
     * cached and the next call retries the load.
     */
    private static final ConcurrentHashMap<String, Class<? extends MailAccessor>> CLASS_CACHE = new ConcurrentHashMap<>();

    private MailAccessorFactory() {
    }

    /**
     * 根据 providerType 创建对应的 MailAccessor 实例。
     *
     * @param context 连接上下文
     * @return 初始化完成的 MailAccessor（未 connect）
     */
    public static MailAccessor create(MailAccessorContext context) {
        EmailProviderConfig config = EmailProviderConfigHelper.getByType(context.getProviderType());
        String accessorClassName = config.getAccessorClass();

        MailAccessor accessor;
        // A whitespace-only name counts as blank, and a non-blank name is trimmed before lookup.
        if (accessorClassName == null || accessorClassName.trim().isEmpty()) {
            accessor = new StandardMailAccessor();
        } else {
            accessor = createByClassName(accessorClassName.trim());
        }

        // init runs here, but connect is left to the caller.
        accessor.init(context);
        return accessor;
    }

    /**
     * 创建并连接 MailAccessor。
     *
     * <p>标准邮箱：先尝试 IMAP，失败后自动 fallback 到 POP3，并打印日志说明。
     * 非标准邮箱（有 accessorClass）直接 connect，不 fallback。</p>
     *
     * @param context 连接上下文
     * @return 已连接的 MailAccessor
     */
    public static MailAccessor createConnected(MailAccessorContext context) throws Exception {
        EmailProviderConfig config = EmailProviderConfigHelper.getByType(context.getProviderType());
        // Uses the same blank test as create, so this branch and the accessor create builds always
        // agree.
        boolean isStandard = (config.getAccessorClass() == null || config.getAccessorClass().trim().isEmpty());

        if (!isStandard) {
            // 非标准邮箱，直接连接
            MailAccessor accessor = create(context);
            try {
                accessor.connect();
            } catch (Exception e) {
                closeQuietly(accessor);
                throw e;
            }
            return accessor;
        }

        // 标准邮箱：先 IMAP，失败 fallback POP3
        context.setProtocol("imap");
        // The caller's context is changed, so after a fallback it is left with protocol pop3.
        MailAccessor imapAccessor = create(context);
        try {
            imapAccessor.connect();
            return imapAccessor;
        } catch (Exception imapEx) {
            logger.warn("IMAP connect failed, fallback to POP3: {}", imapEx.getMessage());
            // The failed IMAP accessor is closed before a second one is built, so two are never
            // open together.
            closeQuietly(imapAccessor);

            // fallback POP3
            context.setProtocol("pop3");
            MailAccessor pop3Accessor = create(context);
            try {
                pop3Accessor.connect();
                logger.info("POP3 fallback connected");
                return pop3Accessor;
            } catch (Exception pop3Ex) {
                closeQuietly(pop3Accessor);
                logger.error("POP3 fallback also failed: {}", pop3Ex.getMessage());
                // The POP3 cause appears only in the log above.
                throw imapEx; // 抛出原始 IMAP 错误
            }
        }
    }

    /**
     * Close errors are swallowed so that cleanup cannot replace the connect exception being
     * handled.
     */
    private static void closeQuietly(MailAccessor accessor) {
        if (accessor != null) {
            try {
                accessor.close();
            } catch (Exception ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static MailAccessor createByClassName(String className) {
        try {
            Class<? extends MailAccessor> clazz = CLASS_CACHE.computeIfAbsent(className, k -> {
                try {
                    Class<?> c = Class.forName(k);
                    // A loadable class that does not implement MailAccessor is rejected before the
                    // cast, which avoids a ClassCastException later.
                    if (!MailAccessor.class.isAssignableFrom(c)) {
                        throw new IllegalArgumentException(k + " does not implement MailAccessor");
                    }
                    return (Class<? extends MailAccessor>) c;
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("MailAccessor class not found: " + k, e);
                }
            });
            // Needs an accessible no-argument constructor; a private or missing one throws and
            // falls into the catch below.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // createConnected has already classed such a provider as non-standard, so this
            // fallback accessor is connected once with the context's current protocol and gets no
            // IMAP-to-POP3 retry.
            logger.error("Create MailAccessor [{}] failed, fallback to standard", className, e);
            return new StandardMailAccessor();
        }
    }
}
