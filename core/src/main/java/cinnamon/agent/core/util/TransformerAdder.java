package cinnamon.agent.core.util;

/**
 * Adds one instrumenter's matchers to the builder, given the data its area selected.
 */
@FunctionalInterface
public interface TransformerAdder<T> {

    AgentBuilder.TransformerBuilder addTransformers(AgentBuilder.TransformerBuilder builder, T data);
}
