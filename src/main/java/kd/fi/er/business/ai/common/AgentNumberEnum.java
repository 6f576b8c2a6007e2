/*
 * The trip assistant's agents: each trip part (outbound and return flight, hotel, outbound and
 * return train) has a search agent number and a booking agent number. The numbers are the values
 * stored in er_agent_recommendplan.entryentity.agentnumber and sent to the agents as agentNumber;
 * the name is the localized label shown on cards and messages.
 */
package kd.fi.er.business.ai.common;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

public enum AgentNumberEnum {
    FLIGHTGO("flightGoSearch", "flightGoBook",
            () -> ResManager.loadKDString("去程机票", "AgentNumberEnum_0", "fi-er-business")),
    FLIGHTBACK("flightBackSearch", "flightBackBook",
            () -> ResManager.loadKDString("返程机票", "AgentNumberEnum_1", "fi-er-business")),
    HOTEL("hotelSearch", "hotelBook",
            () -> ResManager.loadKDString("酒店", "AgentNumberEnum_2", "fi-er-business")),
    TRAINGO("trainGoSearch", "trainGoBook",
            () -> ResManager.loadKDString("去程火车票", "AgentNumberEnum_3", "fi-er-business")),
    TRAINBACK("trainBackSearch", "trainBackBook",
            () -> ResManager.loadKDString("返程火车票", "AgentNumberEnum_4", "fi-er-business"));

    private final String search;
    private final String book;
    /**
     * Loaded on each get, so the name follows the current language.
     */
    private final Supplier<String> agentName;

    AgentNumberEnum(String search, String book, Supplier<String> agentName) {
        this.search = search;
        this.book = book;
        this.agentName = agentName;
    }

    public String getSearch() {
        return search;
    }

    public String getBook() {
        return book;
    }

    public Supplier<String> getAgentName() {
        return agentName;
    }
}
