/*
 * Builds the organisation tree of the travel boards from (org id, parent id, name) tuples. An org
 * whose parent is not among the tuples is a root; with one root that root is returned, with
 * several they hang under a node of id 0.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.fi.er.formplugin.web.tripboards.model.TreeNode;

public class OrgTreeBuilder {

    private final Map<Long, TreeNode> nodes = new LinkedHashMap<>();

    public void addOrg(ThreeTuple<Long, Long, String> org) {
        nodes.putIfAbsent(org.item1, new TreeNode(org.item1, org.item3));
    }

    public TreeNode buildTree(List<ThreeTuple<Long, Long, String>> orgs) {
        List<TreeNode> roots = new ArrayList<>();
        for (ThreeTuple<Long, Long, String> org : orgs) {
            addOrg(org);
        }
        for (ThreeTuple<Long, Long, String> org : orgs) {
            TreeNode node = nodes.get(org.item1);
            TreeNode parent = org.item2 == null || org.item2.equals(org.item1) ? null : nodes.get(org.item2);
            if (parent == null) {
                if (!roots.contains(node)) {
                    roots.add(node);
                }
            } else if (!parent.getChildren().contains(node)) {
                parent.getChildren().add(node);
            }
        }
        if (roots.size() == 1) {
            return roots.get(0);
        }
        TreeNode root = new TreeNode(0L, "");
        root.setChildren(roots);
        return root;
    }
}
