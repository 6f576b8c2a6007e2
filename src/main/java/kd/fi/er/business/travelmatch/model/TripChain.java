/*
 * Accumulates an ordered route of node names and the TripTicket objects along it, with a
 * return-to-base flag that callers set. The path list is returned directly, so callers extend the
 * chain by adding to it, and getLastNode and isClosedLoop read it.
 */
package kd.fi.er.business.travelmatch.model;

import com.google.common.collect.Lists;

import java.util.List;

import kd.fi.er.business.travelmatch.buildtrip.TripTicket;

import org.apache.commons.collections.CollectionUtils;

public class TripChain {
    private final List<String> path = Lists.newArrayListWithExpectedSize(8);
    private final List<TripTicket> tickets = Lists.newArrayListWithExpectedSize(8);
    private boolean returnBase = false;

    public String getLastNode() {
        if (path.isEmpty()) {
            // Null signals an empty chain.
            return null;
        }
        return path.get(path.size() - 1);
    }

    public List<String> getPath() {
        return path;
    }

    public List<TripTicket> getTickets() {
        return tickets;
    }

    public boolean isReturnBase() {
        return returnBase;
    }

    public void setReturnBase(boolean returnBase) {
        this.returnBase = returnBase;
    }

    public boolean isClosedLoop() {
        if (CollectionUtils.isEmpty(path)) {
            return false;
        }
        // A single node cannot form a loop: [A] and [A, B] give false, while [A, B, A] gives true.
        if (path.size() < 2) {
            return false;
        }
        if (!path.get(0).equals(path.get(path.size() - 1))) {
            return false;
        }
        return true;
    }
}
