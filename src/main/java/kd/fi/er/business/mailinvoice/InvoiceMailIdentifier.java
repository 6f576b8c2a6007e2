/*
 * Estimates how likely a mail is to carry an invoice, as a score from 0 to 100, from its subject,
 * sender, attachment names and body text. calculateScore first looks for a JavaScript rule in
 * er_stdconfig and runs it in Rhino, with the mail fields injected as variables and optionally
 * renamed through a JSON binding list. If no rule is configured, or anything on that path throws,
 * it falls back to fixed Java rules that add points for title, sender, attachments and body.
 * isCandidate and isHighConfidence compare a score against 40 and 70.
 */
package kd.fi.er.business.mailinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 发票邮件识别器
 * 根据邮件标题、发件人、附件等信息，计算发票邮件的识别得分
 */
public class InvoiceMailIdentifier {

    private static final Log logger = LogFactory.getLog(InvoiceMailIdentifier.class);

    /**
     * Values looked up by the key column of er_stdconfig: the first holds the script text, the
     * second the optional JSON variable bindings.
     */
    private static final String CONFIG_KEY_SCORE_JS = "mail_invoice_score_js";
    private static final String CONFIG_KEY_SCORE_BINDINGS = "mail_invoice_score_bindings";

    /**
     * Score rules run interpreted, see no Java classes and are stopped once they run past the time limit.
     */
    private static final long SCORE_JS_TIME_LIMIT_MS = 5000L;
    private static final Object SCORE_JS_DEADLINE_KEY = new Object();
    private static final ContextFactory SCORE_JS_CONTEXT_FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            cx.setClassShutter(className -> false);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            Object deadline = cx.getThreadLocal(SCORE_JS_DEADLINE_KEY);
            if (deadline instanceof Long && System.currentTimeMillis() > (Long) deadline) {
                throw new IllegalStateException("Score rule exceeded time limit");
            }
        }
    };

    private InvoiceMailIdentifier() {
    }

    // ------------- 标题关键词 -------------
    private static final Set<String> CORE_TITLE_KEYWORDS = new HashSet<>(Arrays.asList(
            ResManager.loadKDString("发票", "EM-D-312252", "fi-er-business"), "invoice", "fapiao"
    ));

    /**
     * Checked only when no core keyword matches, and worth 20 points instead of 30.
     */
    private static final Set<String> EXT_TITLE_KEYWORDS = new HashSet<>(Arrays.asList(
            ResManager.loadKDString("票据", "EM-D-574141", "fi-er-business"), "receipt",
            ResManager.loadKDString("账单", "EM-D-314433", "fi-er-business"),
            ResManager.loadKDString("消费凭证", "EM-D-420800", "fi-er-business"),
            ResManager.loadKDString("开票通知", "EM-D-512385", "fi-er-business"),
            ResManager.loadKDString("电子票", "EM-D-505787", "fi-er-business"),
            ResManager.loadKDString("税务", "EM-D-883445", "fi-er-business")
    ));

    // ------------- 发件人域名 -------------
    private static final Set<String> KNOWN_INVOICE_DOMAINS = new HashSet<>(Arrays.asList(
            "fapiao.com", "tax.cn", "invoice.nuonuo.com",
            "service.alipay.com", "etax.chinatax.gov.cn",
            "fp.shdzfp.com", "einvoice.51fapiao.cn",
            "mail.10010.com", "95533.com",
            "ctrip.com", "12306.cn"
    ));

    // ------------- 附件特征 -------------
    private static final Set<String> ATTACHMENT_KEYWORDS = new HashSet<>(Arrays.asList(
            ResManager.loadKDString("发票", "EM-D-312252", "fi-er-business"), "invoice", "fapiao"
    ));
    /**
     * Matched as a dot-prefixed suffix of the lower-cased file name, so "Bill.PDF" counts as pdf.
     */
    private static final Set<String> INVOICE_FILE_EXTENSIONS = new HashSet<>(Arrays.asList("pdf", "ofd", "xml"));

    // ------------- 正文结构化关键词 -------------
    private static final Set<String> BODY_STRUCTURE_KEYWORDS = new HashSet<>(Arrays.asList(
            ResManager.loadKDString("发票号码", "EM-D-141330", "fi-er-business"), ResManager.loadKDString("发票代码", "EM-D-250151", "fi-er-business"),
            ResManager.loadKDString("税额", "ER-D-214516", "fi-er-business"), ResManager.loadKDString("开票日期", "EM-D-414327", "fi-er-business"),
            ResManager.loadKDString("纳税人识别号", "EM-D-888142", "fi-er-business"), ResManager.loadKDString("价税合计", "ER-D-860277", "fi-er-business"),
            ResManager.loadKDString("销售方", "EM-D-521776", "fi-er-business"), ResManager.loadKDString("购买方", "EM-D-131803", "fi-er-business"),
            ResManager.loadKDString("税率", "ER-D-314062", "fi-er-business"), ResManager.loadKDString("金额合计", "EM-D-645072", "fi-er-business")
    ));

    /**
     * 计算邮件识别得分
     *
     * @param subject         邮件标题
     * @param from            发件人
     * @param attachmentNames 附件名列表
     * @param bodyText        正文纯文本（可选，传null跳过正文识别）
     * @return 得分 0~100
     */
    public static int calculateScore(String subject, String from, String[] attachmentNames, String bodyText) {
        // 构建统一数据对象
        Map<String, Object> mailData = new HashMap<>();
        // Nulls are replaced by empty values so script rules always see defined variables;
        // attachmentCount is 0 when names are null.
        mailData.put("subject", subject != null ? subject : "");
        mailData.put("from", from != null ? from : "");
        mailData.put("attachmentNames", attachmentNames != null ? attachmentNames : new String[0]);
        mailData.put("attachmentCount", attachmentNames != null ? attachmentNames.length : 0);
        mailData.put("bodyText", bodyText != null ? bodyText : "");

        // 尝试从配置表获取 JS 规则
        String jsExpression = loadConfig(CONFIG_KEY_SCORE_JS);
        // An empty or whitespace-only script counts as not configured.
        if (jsExpression != null && !jsExpression.trim().isEmpty()) {
            try {
                // 读取字段绑定配置
                Map<String, String> bindingConfig = loadBindingConfig();
                int score = executeScoreJs(jsExpression, mailData, bindingConfig);
                // A script result is clamped into 0 to 100, so 130 becomes 100 and -5 becomes 0.
                return Math.max(0, Math.min(score, 100));
            } catch (Exception e) {
                // Any failure, including a script error, ends up here; the score then comes from
                // the Java rules applied to the original arguments.
                logger.warn("Execute configured JS score failed, fallback to default", e);
            }
        }

        // 降级到默认 Java 规则
        return calculateScoreDefault(subject, from, attachmentNames, bodyText);
    }

    /**
     * 是否为候选发票邮件（得分>=40）
     */
    public static boolean isCandidate(int score) {
        return score >= 40;
    }

    /**
     * 是否为高置信度发票邮件（得分>=70）
     */
    public static boolean isHighConfidence(int score) {
        return score >= 70;
    }

    /**
     * 使用 JS 引擎执行评分表达式
     */
    private static int executeScoreJs(String js, Map<String, Object> mailData, Map<String, String> bindingConfig) {
        logger.info("[MailDebug] executeScoreJs: js={}, mailData.subject={}, mailData.from={}, mailData.attachmentCount={}",
                js, mailData.get("subject"), mailData.get("from"), mailData.get("attachmentCount"));
        // enterContext binds a Rhino context to the current thread, and Context.exit in the
        // finally block must run even when evaluation throws so the binding is released.
        ContextFactory contextFactory = SCORE_JS_CONTEXT_FACTORY;
        Context context = contextFactory.enterContext();
        try {
            context.putThreadLocal(SCORE_JS_DEADLINE_KEY, System.currentTimeMillis() + SCORE_JS_TIME_LIMIT_MS);
            // Standard JavaScript objects sit in a prototype scope and the script runs in a child
            // scope, so injected values and script declarations land in the child.
            ScriptableObject prototype = context.initStandardObjects();
            prototype.setParentScope(null);
            Scriptable scope = context.newObject(prototype);
            scope.setPrototype(prototype);

            // 如果有字段绑定配置，按变量名和来源字段注入
            if (bindingConfig != null && !bindingConfig.isEmpty()) {
                for (Map.Entry<String, String> entry : bindingConfig.entrySet()) {
                    String varName = entry.getKey();
                    String sourceKey = entry.getValue();
                    Object value = mailData.get(sourceKey);
                    // A binding whose source key is not in mailData injects an empty string. For
                    // example, {"var":"title","source":"subject"} exposes the subject as title,
                    // and only bound names are visible.
                    scope.put(varName, scope, value != null ? toScriptValue(context, scope, value) : "");
                }
            } else {
                // 默认绑定：直接注入 mailData 中的所有字段
                for (Map.Entry<String, Object> entry : mailData.entrySet()) {
                    // Without bindings the script sees subject, from, attachmentNames,
                    // attachmentCount and bodyText under those names.
                    scope.put(entry.getKey(), scope, toScriptValue(context, scope, entry.getValue()));
                }
            }

            // The result is the value of the script's last evaluated expression, such as
            // "attachmentCount > 0 ? 50 : 10".
            Object result = context.evaluateString(scope, js, "scoreRule", 1, null);
            logger.info("[MailDebug] executeScoreJs result={}", result);
            // A non-numeric result, such as a string or undefined, scores 0; numbers are truncated
            // by intValue, so 72.9 becomes 72.
            if (!(result instanceof Number)) {
                return 0;
            }
            return ((Number) result).intValue();
        } finally {
            Context.exit();
        }
    }

    /**
     * Passes arrays to scripts as native script arrays so no Java object is exposed.
     */
    private static Object toScriptValue(Context context, Scriptable scope, Object value) {
        if (value instanceof Object[]) {
            Object[] items = (Object[]) value;
            return context.newArray(scope, Arrays.copyOf(items, items.length, Object[].class));
        }
        return value;
    }

    /**
     * 从 er_stdconfig 表读取配置值，不存在返回 null
     */
    private static String loadConfig(String configKey) {
        try {
            DynamicObject config = BusinessDataServiceHelper.loadSingle(
                    "er_stdconfig",
                    "value",
                    new QFilter[]{new QFilter("key", "=", configKey)}
            );
            // A missing row and a failed query both return null, which callers treat as not
            // configured.
            return config != null ? config.getString("value") : null;
        } catch (Exception e) {
            logger.warn("Load config [{}] failed", configKey, e);
            return null;
        }
    }

    /**
     * 读取字段绑定配置，返回 变量名 -> 来源Key 的映射
     * 格式（JSON数组）：
     * [
     *   {"var": "标题", "source": "subject"},
     *   {"var": "发件人", "source": "from"},
     *   {"var": "附件数量", "source": "attachmentCount"}
     * ]
     * 不配置则传所有可用字段
     */
    private static Map<String, String> loadBindingConfig() {
        String json = loadConfig(CONFIG_KEY_SCORE_BINDINGS);
        if (json == null || json.trim().isEmpty()) {
            return null; // 不配置，使用默认全量注入
        }
        // LinkedHashMap keeps the configured order, and a later entry with the same var replaces
        // an earlier one.
        Map<String, String> result = new LinkedHashMap<>();
        try {
            JSONArray arr = JSON.parseArray(json);
            if (arr == null) return null;
            for (int i = 0; i < arr.size(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String varName = item.getString("var");
                String source = item.getString("source");
                // Entries missing either var or source are skipped without a warning.
                if (varName != null && source != null) {
                    result.put(varName, source);
                }
            }
        } catch (Exception e) {
            logger.warn("Parse binding config failed, use default", e);
            return null;
        }
        // An empty result is reported as null, so executeScoreJs injects every field instead of
        // none.
        return result.isEmpty() ? null : result;
    }

    /**
     * 默认 Java 规则评分（降级方案）
     */
    private static int calculateScoreDefault(String subject, String from, String[] attachmentNames, String bodyText) {
        // The dimension maxima add up to 30 + 30 + 25 + 15 = 100. Example: a subject containing
        // "invoice", a sender containing a known domain and a lone "a.pdf" give 30 + 30 + 10 + 0 =
        // 70, which isHighConfidence accepts.
        int score = 0;
        score += scoreTitle(subject);
        score += scoreSender(from);
        score += scoreAttachments(attachmentNames);
        score += scoreBody(bodyText);
        return Math.min(score, 100);
    }

    // ---------------- 各维度得分 ----------------

    /**
     * 标题关键词得分（最高30分）
     */
    private static int scoreTitle(String subject) {
        if (subject == null || subject.isEmpty()) {
            return 0;
        }
        String lower = subject.toLowerCase();

        // Each dimension returns on its first hit, so points never add up within one dimension; a
        // subject with both a core and an extended keyword gets 30, not 50.
        for (String kw : CORE_TITLE_KEYWORDS) {
            // Both sides are lower-cased, so "INVOICE" in a subject matches.
            if (lower.contains(kw.toLowerCase())) {
                return 30;
            }
        }

        for (String kw : EXT_TITLE_KEYWORDS) {
            if (lower.contains(kw.toLowerCase())) {
                return 20;
            }
        }

        return 0;
    }

    /**
     * 发件人域名/名称得分（最高30分）
     */
    private static int scoreSender(String from) {
        if (from == null || from.isEmpty()) {
            return 0;
        }
        String lower = from.toLowerCase();

        for (String domain : KNOWN_INVOICE_DOMAINS) {
            // This is a plain substring test on the whole sender string, so a known domain inside
            // the display name or a longer host name also scores.
            if (lower.contains(domain)) {
                return 30;
            }
        }

        // 发件人名称包含 invoice/fapiao/tax 等
        Pattern senderPattern = Pattern.compile("(?i)(invoice|fapiao|tax|ticket|bill)");
        if (senderPattern.matcher(lower).find()) {
            return 15;
        }

        return 0;
    }

    /**
     * 附件得分（最高25分）
     */
    private static int scoreAttachments(String[] attachmentNames) {
        if (attachmentNames == null || attachmentNames.length == 0) {
            return 0;
        }

        // 附件名含发票关键词
        for (String name : attachmentNames) {
            if (name == null) {
                continue;
            }
            String lower = name.toLowerCase();
            for (String kw : ATTACHMENT_KEYWORDS) {
                if (lower.contains(kw.toLowerCase())) {
                    return 25;
                }
            }
        }

        // 发票文件扩展名
        for (String name : attachmentNames) {
            if (name == null) {
                continue;
            }
            String lower = name.toLowerCase();
            for (String ext : INVOICE_FILE_EXTENSIONS) {
                if (lower.endsWith("." + ext)) {
                    // An extension match is worth 10 however many attachments have one.
                    return 10;
                }
            }
        }

        return 0;
    }

    /**
     * 正文结构化发票信息得分（最高15分）
     */
    private static int scoreBody(String bodyText) {
        if (bodyText == null || bodyText.isEmpty()) {
            return 0;
        }

        int hitCount = 0;
        // Counts distinct keywords found, not occurrences, and matches case-sensitively because
        // the body is not lower-cased.
        for (String kw : BODY_STRUCTURE_KEYWORDS) {
            if (bodyText.contains(kw)) {
                hitCount++;
            }
        }

        // Three or more distinct keywords give 15, and one or two give 8.
        if (hitCount >= 3) {
            return 15;
        }
        if (hitCount >= 1) {
            return 8;
        }

        return 0;
    }
}
