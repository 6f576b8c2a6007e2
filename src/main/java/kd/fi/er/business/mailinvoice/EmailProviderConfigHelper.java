/*
 * Reads mail provider settings from er_email_provider_config and converts each row into an
 * EmailProviderConfig. getByType always returns a config: it tries an active match, then the
 * custom row, then a built-in default. getByTypeStrict returns null instead of falling back.
 * listActive returns every active row in sortorder order. All three share the same column list and
 * row conversion.
 */
package kd.fi.er.business.mailinvoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.mailinvoice.EmailProviderConfig;

/**
 * 邮箱服务商配置查询辅助类
 */
public class EmailProviderConfigHelper {

    private static final String ENTITY = "er_email_provider_config";
    /**
     * These are exactly the columns toConfig reads, so a new config field needs both a column here
     * and a setter call there.
     */
    private static final String SELECT_FIELDS = "id,providertype,providername,imapserver,imapport,pop3server,pop3port,ssl,authtype,isactive,sortorder,remark,accessorclass";

    private EmailProviderConfigHelper() {
    }

    /**
     * 按 providerType 查询邮箱服务商配置
     * 优先匹配 isactive=1 的配置，未命中则降级到 custom
     *
     * @param providerType 邮箱类型标识
     * @return EmailProviderConfig
     */
    public static EmailProviderConfig getByType(String providerType) {
        if (providerType == null || providerType.trim().isEmpty()) {
            // A null or blank type is treated as a request for the custom provider.
            providerType = "custom";
        }
        // Matching uses the trimmed, lower-cased type, so " Custom " queries "custom".
        String lowerType = providerType.trim().toLowerCase();

        // 优先按类型 + isactive=1 查询
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                ENTITY, SELECT_FIELDS,
                new QFilter[]{
                        new QFilter("providertype", "=", lowerType),
                        new QFilter("isactive", "=", "1")
                });

        // 未命中则降级到 custom
        if (obj == null) {
            // This fallback filters only on providertype, so a custom row is returned even when it
            // is not active.
            obj = BusinessDataServiceHelper.loadSingle(
                    ENTITY, SELECT_FIELDS,
                    new QFilter[]{
                            new QFilter("providertype", "=", "custom")
                    });
        }

        // When neither query finds a row, an in-memory default is built; it has no id and is not
        // saved here.
        return obj != null ? toConfig(obj) : buildDefaultCustom();
    }

    /**
     * 按类型精确查询，不降级，查不到返回 null
     */
    public static EmailProviderConfig getByTypeStrict(String providerType) {
        if (providerType == null || providerType.trim().isEmpty()) {
            // Unlike getByType, a blank type gives null rather than the custom fallback.
            return null;
        }
        String lowerType = providerType.trim().toLowerCase();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                ENTITY, SELECT_FIELDS,
                new QFilter[]{
                        new QFilter("providertype", "=", lowerType),
                        new QFilter("isactive", "=", "1")
                });
        return obj != null ? toConfig(obj) : null;
    }

    /**
     * 查询所有已启用的服务商配置（按排序顺序）
     */
    public static EmailProviderConfig[] listActive() {
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                ENTITY, SELECT_FIELDS,
                new QFilter[]{new QFilter("isactive", "=", "1")},
                "sortorder asc"
        );
        // Configs keep the query order, ascending by sortorder.
        EmailProviderConfig[] configs = new EmailProviderConfig[objs.length];
        for (int i = 0; i < objs.length; i++) {
            configs[i] = toConfig(objs[i]);
        }
        return configs;
    }

    // ---- 转换方法 ----

    private static EmailProviderConfig toConfig(DynamicObject obj) {
        EmailProviderConfig config = new EmailProviderConfig();
        config.setId(obj.getLong("id"));
        config.setProviderType(obj.getString("providertype"));
        config.setProviderName(obj.getString("providername"));
        config.setImapServer(obj.getString("imapserver"));
        config.setImapPort(obj.getInt("imapport"));
        config.setPop3Server(obj.getString("pop3server"));
        config.setPop3Port(obj.getInt("pop3port"));
        // ssl is false only for the exact string "0"; null, "1" or any other value gives true.
        config.setSsl(!"0".equals(obj.getString("ssl")));
        config.setAuthType(obj.getString("authtype"));
        // By contrast, active is true only for exactly "1".
        config.setActive("1".equals(obj.getString("isactive")));
        config.setSortOrder(obj.getInt("sortorder"));
        config.setRemark(obj.getString("remark"));
        config.setAccessorClass(obj.getString("accessorclass"));

        return config;
    }

    private static EmailProviderConfig buildDefaultCustom() {
        EmailProviderConfig config = new EmailProviderConfig();
        config.setProviderType("custom");
        config.setProviderName(ResManager.loadKDString("企业邮箱", "EM-D-283207", "fi-er-business"));
        config.setImapServer("");
        // 993 and 995 are the standard IMAP and POP3 ports over SSL/TLS, which matches ssl being
        // true; both server names stay empty.
        config.setImapPort(993);
        config.setPop3Server("");
        config.setPop3Port(995);
        config.setSsl(true);
        config.setAuthType("authcode");
        config.setActive(true);
        return config;
    }
}
