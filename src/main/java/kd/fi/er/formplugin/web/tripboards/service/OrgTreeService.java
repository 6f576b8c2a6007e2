/*
 * Keeps an organisation hierarchy in Redis under keys suffixed with the account id. initializeTree
 * builds a tree from the given tuples with OrgTreeBuilder, stores its JSON, and derives two id
 * maps, all descendants and direct children, which go both to Redis and to static fields. Child
 * lookups use the static maps and read Redis only while a map is still null. getOrgTree and
 * getOrgNodeById read and parse the whole tree from Redis on every call and throw if
 * initializeTree has not stored it for the account.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.TreeNode;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;

public class OrgTreeService {

    private static final Log logger = LogFactory.getLog(OrgTreeService.class);

    private static final String ORG_TREE_KEY = "org_tree";
    private static final String ORG_CHILDREN_KEY = "org_children";
    private static final String ORG_DIRECT_CHILDREN_KEY = "org_direct_children";

    /**
     * Process-wide copies of the two Redis maps; volatile so a map set by one thread is seen by
     * others without locking.
     */
    private static volatile Map<Long, List<Long>> childrenCacheMap;
    private static volatile Map<Long, List<Long>> directChildrenCacheMap;

    /**
     * Set when Redis held no map, so later lookups return empty results without asking Redis
     * again; only storeAllChildrenInRedis or a change of account clears them.
     */
    private static volatile Boolean childrenJsonIsEmpty = false;
    private static volatile Boolean directChildrenJsonIsEmpty = false;

    private static volatile Object cacheAccountId;

    private static synchronized void resetCacheIfAccountChanged() {
        Object accountId = RequestContext.get().getAccountId();
        if (!Objects.equals(accountId, cacheAccountId)) {
            childrenCacheMap = null;
            directChildrenCacheMap = null;
            childrenJsonIsEmpty = false;
            directChildrenJsonIsEmpty = false;
            cacheAccountId = accountId;
        }
    }

    /**
     * 初始化组织树
     */
    public static void initializeTree(List<ThreeTuple<Long, Long, String>> orgs) {
        OrgTreeBuilder treeBuilder = new OrgTreeBuilder();
        // 构建树
        for (ThreeTuple<Long, Long, String> org : orgs) {
            // Every org is added before buildTree is called, and buildTree also receives the full
            // list.
            treeBuilder.addOrg(org);
        }
        // 获得根节点
        TreeNode rootTreeNode = treeBuilder.buildTree(orgs);
        // 序列化根节点
        String orgTreeJson = rootTreeNode.toJsonString();
        // 将序列化后的根节点存入redis
        CacheManager.getRedisCache().put(ORG_TREE_KEY + RequestContext.get().getAccountId(), orgTreeJson, 7 * 24 * 60 * 60);
        // 在 Redis 中存储每个组织的所有子节点
        storeAllChildrenInRedis(rootTreeNode);
    }

    private static void storeAllChildrenInRedis(TreeNode rootNode) {
        Map<Long, List<Long>> childrenMap = new HashMap<>();
        Map<Long, List<Long>> directChildrenMap = new HashMap<>();
        resetCacheIfAccountChanged();

        populateChildrenMap(rootNode, childrenMap, false);

        // 将子节点映射序列化为 JSON 字符串并存入 Redis
        CacheManager.getRedisCache().put(ORG_CHILDREN_KEY + RequestContext.get().getAccountId(), JSON.toJSONString(childrenMap, SerializerFeature.WriteClassName), 7 * 24 * 60 * 60);

        // Each map is put into its static field only after its Redis put has returned.
        childrenCacheMap = childrenMap;

        populateChildrenMap(rootNode, directChildrenMap, true);

        // 将直接子节点映射序列化为 JSON 字符串并存入 Redis
        CacheManager.getRedisCache().put(ORG_DIRECT_CHILDREN_KEY + RequestContext.get().getAccountId(), JSON.toJSONString(directChildrenMap, SerializerFeature.WriteClassName), 7 * 24 * 60 * 60);

        directChildrenCacheMap = directChildrenMap;

        // Clearing the empty flags lets later lookups use the maps just built.
        childrenJsonIsEmpty = false;
        directChildrenJsonIsEmpty = false;

    }

    /**
     * Returns every id collected for node. With flag false the list also takes each child's
     * returned descendants, giving all descendants; with flag true the recursion only fills
     * entries for deeper nodes and node keeps its direct children. For 1 → 2 → 3: false gives
     * {2:[3], 1:[2,3]}, true gives {2:[3], 1:[2]}. Leaves get no entry.
     */
    private static List<Long> populateChildrenMap(TreeNode node, Map<Long, List<Long>> childrenMap, boolean flag) {
        List<Long> childIds = new ArrayList<>(16);
        for (TreeNode child : node.getChildren()) {
            childIds.add(child.getId());
            if (flag) {
                populateChildrenMap(child, childrenMap, flag);
            } else {
                childIds.addAll(populateChildrenMap(child, childrenMap, flag));
            }
        }
        if (!childIds.isEmpty()) {
            childrenMap.put(node.getId(), childIds);
        }
        return childIds;
    }

    /**
     * 从Redis获取组织树
     */
    public static TreeNode getOrgTree() {
        String orgTreeJson = CacheManager.getRedisCache().get(ORG_TREE_KEY + RequestContext.get().getAccountId());
        if (orgTreeJson == null) {
            // Throws instead of returning null when no tree is stored for this account.
            throw new IllegalStateException("org tree not initialize");
        }
        return JSON.parseObject(orgTreeJson, TreeNode.class); // 将 JSON 字符串反序列化为树节点对象
    }

    /**
     * Depth-first search that returns the first match, or null when nothing matches.
     */
    private static TreeNode findNodeById(TreeNode node, Long orgId) {
        if (node.getId() == orgId) {
            return node;
        }
        for (TreeNode child : node.getChildren()) {
            TreeNode result = findNodeById(child, orgId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * 缓存中获取 orgId 的直属子节点id
     */
    public static Set<Long> getDirectChildrenIds(Long orgId) {
        // Redis is read only while the static map is null and no earlier read found it missing.
        resetCacheIfAccountChanged();
        if (directChildrenCacheMap == null && !directChildrenJsonIsEmpty) {
            String childrenJson = CacheManager.getRedisCache().get(ORG_DIRECT_CHILDREN_KEY + RequestContext.get().getAccountId());
            if (childrenJson == null) {
                directChildrenJsonIsEmpty = true;
                return new HashSet<>();
            }
            directChildrenCacheMap = JSON.parseObject(childrenJson, HashMap.class);
        }
        if (directChildrenCacheMap != null) {
            // Returns a new set, so callers may change it; an id with no children, or an unknown
            // id, gives an empty set.
            return new HashSet<>(directChildrenCacheMap.getOrDefault(orgId, new ArrayList<>()));
        }
        return new HashSet<>();

    }

    /**
     * 从 Redis 缓存中获取 orgId 的所有子节点 id
     */
    public static List<Long> getAllChildIds(Long orgId) {
        resetCacheIfAccountChanged();
        if (childrenCacheMap == null && !childrenJsonIsEmpty) {
            String childrenJson = CacheManager.getRedisCache().get(ORG_CHILDREN_KEY + RequestContext.get().getAccountId());
            if (childrenJson == null) {
                childrenJsonIsEmpty = true;
                return new ArrayList<>();
            }
            childrenCacheMap = JSON.parseObject(childrenJson, HashMap.class);
        }
        if (childrenCacheMap != null) {
            // For an id with descendants this returns the stored list itself rather than a copy;
            // other ids get a fresh empty list.
            return childrenCacheMap.getOrDefault(orgId, new ArrayList<>());
        }
        return new ArrayList<>();
    }

    /**
     * 给定一个节点，递归的收集自身的Id和所有子节点Id
     */
    public static List<Long> collectAllIds(TreeNode node) {
        // Pre-order: the node's own id first, then each child's subtree in child order.
        List<Long> ids = new ArrayList<>();
        ids.add(node.getId());
        for (TreeNode child : node.getChildren()) {
            ids.addAll(collectAllIds(child));
        }
        return ids;
    }

    public static TreeNode getOrgNodeById(Long orgId) {
        // Parses the whole tree from Redis on every call, then searches it.
        TreeNode rootTreeNode = getOrgTree();
        return findNodeById(rootTreeNode, orgId);
    }


}
