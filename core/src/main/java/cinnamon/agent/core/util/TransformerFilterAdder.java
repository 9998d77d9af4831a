package cinnamon.agent.core.util;

/**
 * Registers an area's filters on the builder and returns the builder for the next adder.
 */
@FunctionalInterface
public interface TransformerFilterAdder {

    AgentBuilder addTransformerFilter(AgentBuilder builder);
}
