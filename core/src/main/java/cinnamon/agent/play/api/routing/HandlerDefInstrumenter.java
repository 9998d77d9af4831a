/*
 * Registers one transformer for Play's HandlerDef that uses Helpers.addScalaFinalVars, giving it
 * the constructor's parameter descriptor, the initializer method cnmInitializeEndpointName()V and
 * the String field cnmEndpointName.
 */
package cinnamon.agent.play.api.routing;

import cinnamon.agent.core.util.Helpers;
import cinnamon.agent.core.util.TransformerAdder;
import cinnamon.agent.play.PlayInstrumenterData;

/**
 * Gives each route definition its endpoint name, its verb and path, when it is made.
 */
public class HandlerDefInstrumenter {

    private static final String HANDLER_DEF = "play/api/routing/HandlerDef";
    /**
     * The descriptors of the constructor's nine parameters, written without parentheses or a
     * return type, as addScalaFinalVars receives them.
     */
    private static final String INIT_PARAMETERS = "Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lscala/collection/Seq;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lscala/collection/Seq;";

    public static final TransformerAdder<PlayInstrumenterData> instance = (builder, data) -> builder
            .transform(HANDLER_DEF, Helpers.addScalaFinalVars(data, HANDLER_DEF, INIT_PARAMETERS,
                    "cnmInitializeEndpointName()V", "cnmEndpointName", "Ljava/lang/String;"));
}
