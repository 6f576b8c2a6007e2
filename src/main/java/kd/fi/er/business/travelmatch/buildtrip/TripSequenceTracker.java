/*
 * Splits an ordered ticket list into TripChains by following the route: a ticket extends the
 * current chain when it departs from the chain's last node, and a chain stops taking tickets once
 * one arrives at the base city. Tickets are used in the order given and the list is kept by
 * reference, so callers sort it first.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import com.google.common.collect.Lists;

import java.util.List;

import kd.fi.er.business.travelmatch.model.TripChain;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 行程序列检查器
 */
public class TripSequenceTracker {
    private List<TripTicket> tripTickets;

    public TripSequenceTracker(List<TripTicket> tripTickets) {
        this.tripTickets = tripTickets;
    }

    /**
     * 识别行程
     * @param baseCity 基地城市，为空时取第一张机票的起点
     */
    public List<TripChain> buildChains(String baseCity) {
        // A null or empty ticket list returns an empty chain list; every chain built holds at
        // least one ticket.
        List<TripChain> chains = Lists.newArrayListWithExpectedSize(tripTickets == null ? 0 : tripTickets.size());
        if(tripTickets != null && CollectionUtils.isNotEmpty(tripTickets)) {
            if(StringUtils.isEmpty(baseCity)) {
                // 传入为空则默认用第一个机票的起点作为基地
                baseCity = tripTickets.get(0).getFrom();
            }

            TripChain curChain = null;
            for(TripTicket ticket : tripTickets) {
                // A new chain starts for the first ticket, after the current chain has reached the
                // base, or when the ticket does not depart from getLastNode(); && binds before ||,
                // and the leading null check stops the later calls from running on null.
                if(curChain == null ||
                        (curChain != null && curChain.isReturnBase() || !ticket.getFrom().equals(curChain.getLastNode()))) {
                    // 上一程已经回到基地或路径不连续, 需要新建行程
                    TripChain newChain = new TripChain();
                    newChain.getPath().add(ticket.getFrom());
                    newChain.getPath().add(ticket.getTo());
                    newChain.getTickets().add(ticket);
                    if(baseCity != null && ticket.getTo().equals(baseCity)) {
                        newChain.setReturnBase(true);
                    }
                    chains.add(newChain);
                    // 更新当前行程
                    curChain = newChain;
                } else {
                    // 路径匹配，添加到当前行程
                    curChain.getPath().add(ticket.getTo());
                    curChain.getTickets().add(ticket);
                    if(baseCity != null && ticket.getTo().equals(baseCity)) {
                        curChain.setReturnBase(true);
                    }
                }
            }
        }

        return chains;
    }

}
