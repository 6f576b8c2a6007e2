/*
 * Keeps pending operations in the distributed cache as JSON, keyed per tenant, so they can be
 * looked up by ID and marked consumed or cancelled. create writes the operation under a pending
 * key and records its ID under a per-user key, both for 600 seconds. load reads and parses the
 * entry, and consume and cancel load it, set a flag and write it back. invalidateByUser uses the
 * per-user key to cancel that user's previous operation. Every key starts with RequestContext's
 * tenant ID, so each call needs a request context.
 */
package kd.fi.er.business.ai.service.mutation.pending;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 待执行操作管理器
 *
 * 基于 DistributeSessionlessCache 实现待执行操作的创建、查询、消费与取消。
 * TTL = 600 秒（10 分钟）。
 *
 * 缓存 key: {TenantId}:er:mutation:pending:{pendingOperationId}
 */
public class PendingOperationManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(PendingOperationManager.class);

    /** 缓存过期时间：10 分钟 */
    static final int EXPIRE_DURATION_SECONDS = 10 * 60;

    /** 缓存 key 前缀 */
    private static final String CACHE_KEY_PREFIX = "er:mutation:pending:";

    /** 用户维度缓存 key 前缀（记录同一用户当前的 pending） */
    private static final String USER_KEY_PREFIX = "er:mutation:user:";

    /** 用户维度缓存 key 后缀（记录被新 pending 替换前的旧 pending ID） */
    private static final String PREVIOUS_SUFFIX = ":prev";

    /**
     * 获取 DistributeSessionlessCache（分布式无会话级缓存）
     *
     * @return DistributeSessionlessCache 实例
     */
    private DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    /**
     * 从登录上下文取当前租户 ID 作为 key 前缀
     *
     * @return "{TenantId}:"
     */
    private String getTenantPrefix() {
        // RequestContext.get() must return a context here; the tenant prefix keeps the same
        // pending or user ID from colliding between tenants.
        return RequestContext.get().getTenantId() + ":";
    }

    /**
     * 构建 pending 操作的缓存 key
     *
     * @param pendingOperationId 待执行操作 ID
     * @return 缓存 key
     */
    private String buildPendingKey(String pendingOperationId) {
        return getTenantPrefix() + CACHE_KEY_PREFIX + pendingOperationId;
    }

    /**
     * 构建用户维度的缓存 key
     *
     * @param userId 用户 ID
     * @return 缓存 key
     */
    private String buildUserKey(String userId) {
        return getTenantPrefix() + USER_KEY_PREFIX + userId;
    }

    /**
     * 创建待执行操作（不指定单据类型）
     *
     * @param userId     用户 ID
     * @param action     操作名
     * @param billNo     单据编号
     * @param billId     单据主键 ID
     * @param statusCode 准备时的状态码
     * @return 创建的 PendingOperation 对象
     */
    public PendingOperation create(String userId, String action, String billNo,
                                    String billId, String statusCode) {
        return create(userId, action, billNo, billId, statusCode, null);
    }

    /**
     * 创建待执行操作（支持指定单据类型）
     *
     * 写入 pending 缓存，并在用户维度缓存中记录该用户当前的 pending ID。
     *
     * @param userId     用户 ID
     * @param action     操作名
     * @param billNo     单据编号
     * @param billId     单据主键 ID
     * @param statusCode 准备时的状态码
     * @param billType   单据业务类型标识
     * @return 创建的 PendingOperation 对象
     */
    public PendingOperation create(String userId, String action, String billNo,
                                    String billId, String statusCode, String billType) {
        PendingOperation pending = new PendingOperation();
        // A random UUID gives each operation its own pending key, so a new create never overwrites
        // an existing pending entry.
        String pendingId = UUID.randomUUID().toString();
        pending.setPendingOperationId(pendingId);
        pending.setUserId(userId);
        pending.setAction(action);
        pending.setBillNo(billNo);
        pending.setBillId(billId);
        pending.setStatusCodeAtPrepare(statusCode);
        pending.setBillType(billType);
        long now = System.currentTimeMillis();
        pending.setCreatedAt(now);
        // expireAt mirrors the cache TTL, and 1000L keeps the product long. For example, an
        // operation created at 1,000,000 ms expires at 1,600,000 ms.
        pending.setExpireAt(now + EXPIRE_DURATION_SECONDS * 1000L);
        pending.setConsumed(false);
        pending.setCancelled(false);

        // 写入 pending 缓存
        String pendingKey = buildPendingKey(pendingId);
        String json = JSON.toJSONString(pending);
        getCache().put(pendingKey, json, EXPIRE_DURATION_SECONDS);

        // 写入用户维度缓存（记录该用户当前活跃的 pending ID）
        String userKey = buildUserKey(userId);
        // The per-user key holds only the latest ID, so each create replaces the previous one
        // there. The replaced ID is kept under a companion key so invalidateByUser can still find
        // it. The older pending entry stays in the cache until it is cancelled or expires.
        String previousId = getCache().get(userKey);
        if (previousId != null) {
            getCache().put(userKey + PREVIOUS_SUFFIX, previousId, EXPIRE_DURATION_SECONDS);
        }
        getCache().put(userKey, pendingId, EXPIRE_DURATION_SECONDS);

        return pending;
    }

    /**
     * 根据 pendingOperationId 加载待执行操作
     *
     * @param pendingOperationId 待执行操作 ID
     * @return PendingOperation 对象，不存在、已过期或反序列化失败时返回 null
     */
    public PendingOperation load(String pendingOperationId) {
        if (pendingOperationId == null) {
            return null;
        }
        String key = buildPendingKey(pendingOperationId);
        // A key that was never written, or that expired after 600 seconds, gives null.
        String json = getCache().get(key);
        if (json == null) {
            return null;
        }
        // A parse failure is logged with the key and treated as absent instead of propagating.
        try {
            return JSON.parseObject(json, PendingOperation.class);
        } catch (Exception e) {
            logger.error("PendingOperation deserialize error, key=" + key, e);
            return null;
        }
    }

    /**
     * 标记 pending 操作为已消费
     *
     * @param pendingOperationId 待执行操作 ID
     */
    public void consume(String pendingOperationId) {
        if (pendingOperationId == null) {
            return;
        }
        // Nothing happens when the entry is gone. Writing it back restarts the cache lifetime at
        // 600 seconds, while the stored expireAt keeps its value from create.
        PendingOperation pending = load(pendingOperationId);
        if (pending != null) {
            pending.setConsumed(true);
            String key = buildPendingKey(pendingOperationId);
            getCache().put(key, JSON.toJSONString(pending), EXPIRE_DURATION_SECONDS);
        }
    }

    /**
     * 标记 pending 操作为已取消
     *
     * @param pendingOperationId 待执行操作 ID
     */
    public void cancel(String pendingOperationId) {
        if (pendingOperationId == null) {
            return;
        }
        // Same load, flag and rewrite as consume; the cancelled and consumed flags are set
        // independently, so one entry can carry both.
        PendingOperation pending = load(pendingOperationId);
        if (pending != null) {
            pending.setCancelled(true);
            String key = buildPendingKey(pendingOperationId);
            getCache().put(key, JSON.toJSONString(pending), EXPIRE_DURATION_SECONDS);
        }
    }

    /**
     * 取消用户维度缓存中记录的该用户旧 pending 操作
     *
     * @param userId           用户 ID
     * @param excludePendingId 排除的 pending ID（新创建的 pending 不应被取消）
     */
    public void invalidateByUser(String userId, String excludePendingId) {
        if (userId == null) {
            return;
        }
        String userKey = buildUserKey(userId);
        // create overwrites this key with the new ID, so a call made after create finds that ID,
        // which equals excludePendingId; the previous operation is then read from the companion key.
        String oldPendingId = getCache().get(userKey);
        if (oldPendingId != null && oldPendingId.equals(excludePendingId)) {
            oldPendingId = getCache().get(userKey + PREVIOUS_SUFFIX);
        }
        if (oldPendingId != null && !oldPendingId.equals(excludePendingId)) {
            cancel(oldPendingId);
        }
    }
}
