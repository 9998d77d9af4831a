package cinnamon.agent.core.util;

import java.util.List;

/**
 * Supplies what CoreAgent needs from the agent's entry class: the greeting and the areas to
 * register.
 */
public interface AgentDelegate {

    List<TransformerFilterAdder> getTransformerFilterAdders();

    String infoGreetingMessage();
}
