/*
 * Registers bytecode transformations for the Akka HTTP message model so that each request and
 * response can carry a monitoring context. The HttpMessage trait gets the agent's support classes,
 * the HTTP context classes from HttpExtInstrumenter, and context()/setContext declarations.
 * HttpRequest and HttpResponse each get the private _context field, its accessors and the public
 * context methods, and have their copy method wrapped. HttpResponse also gets a call to
 * addMonitoringContext inserted before each return of its constructor. The transformers for one
 * class are chained with andThen in the order listed.
 */
package cinnamon.agent.akka.http;

import cinnamon.agent.core.asm.NameAndAccess;
import cinnamon.agent.core.util.ClassAddingTransformer;
import cinnamon.agent.core.util.CodeInsertingTransformer;
import cinnamon.agent.core.util.ItemAddingTransformer;
import cinnamon.agent.core.util.MethodWrappingTransformer;
import cinnamon.agent.core.util.TransformerAdder;

import java.util.Collections;

public class HttpMessageInstrumenter {

    /**
     * Class names use the JVM internal form with slashes, which is the form the transform calls
     * key on.
     */
    private static final String HTTP_MESSAGE_TRAIT = "akka/http/scaladsl/model/HttpMessage";
    private static final String HTTP_REQUEST = "akka/http/scaladsl/model/HttpRequest";
    private static final String HTTP_RESPONSE = "akka/http/scaladsl/model/HttpResponse";

    /**
     * Each entry is a method name followed by its JVM descriptor; the context is typed as Object
     * in bytecode.
     */
    private static final String CONTEXT_METHOD = "context()Ljava/lang/Object;";
    private static final String SET_CONTEXT_METHOD = "setContext(Ljava/lang/Object;)V";

    //HttpRequest and HttpResponse store the monitoring context in their own private field and accessors.
    private static final String PRIVATE_CONTEXT_VAR = "_context";
    private static final String PRIVATE_CONTEXT_METHOD = "_context()Ljava/lang/Object;";
    /**
     * _context_$eq is the JVM name that Scala gives the setter `_context_=`, so the added members
     * follow Scala's accessor naming.
     */
    private static final String PRIVATE_CONTEXT_EQ = "_context_$eq(Ljava/lang/Object;)V";

    //HttpRequest methods
    private static final String REQUEST_COPY_METHOD =
            "copy(Lakka/http/scaladsl/model/HttpMethod;Lakka/http/scaladsl/model/Uri;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/RequestEntity;Lakka/http/scaladsl/model/HttpProtocol;)Lakka/http/scaladsl/model/HttpRequest;";

    //HttpResponse methods
    private static final String RESPONSE_COPY_METHOD =
            "copy(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)Lakka/http/scaladsl/model/HttpResponse;";
    /**
     * The constructor and addMonitoringContext share this descriptor, so the inserted method takes
     * exactly the constructor's parameter list and differs only in name.
     */
    private static final String RESPONSE_INIT_DESCRIPTOR =
            "(Lakka/http/scaladsl/model/StatusCode;Lscala/collection/immutable/Seq;Lakka/http/scaladsl/model/ResponseEntity;Lakka/http/scaladsl/model/HttpProtocol;)V";
    /**
     * "<init>" is the JVM name for a constructor, so this string names the four-argument
     * HttpResponse constructor.
     */
    private static final String RESPONSE_INIT_METHOD = "<init>" + RESPONSE_INIT_DESCRIPTOR;

    private static final String RESPONSE_ADD_MONITORING_CONTEXT_METHOD = "addMonitoringContext" + RESPONSE_INIT_DESCRIPTOR;

    /**
     * Chains three transform registrations on the builder passed in and returns the result, giving
     * all three the same instrumenter data.
     */
    public final static TransformerAdder<AkkaHttpInstrumenter.AkkaHttpInstrumenterData> instance = (builder, data) -> {

        return builder
                //HttpMessage trait
                .transform(HTTP_MESSAGE_TRAIT,
                        new ClassAddingTransformer(data, AkkaHttpInstrumenter.akkaHttpInstrumentationClasses)
                                .andThen(HttpExtInstrumenter.addHttpContextClasses(data))
                                .andThen(new ItemAddingTransformer(data, Collections.emptyList(),
                                        NameAndAccess.convert(CONTEXT_METHOD, SET_CONTEXT_METHOD), HTTP_MESSAGE_TRAIT)))

                //HttpRequest class
                .transform(HTTP_REQUEST,
                         new ItemAddingTransformer(data, NameAndAccess.convert(PRIVATE_CONTEXT_VAR), NameAndAccess.convert(PRIVATE_CONTEXT_METHOD, PRIVATE_CONTEXT_EQ, CONTEXT_METHOD, SET_CONTEXT_METHOD), HTTP_REQUEST)
                                 .andThen(new MethodWrappingTransformer(data, HTTP_REQUEST)
                                         .wrap(REQUEST_COPY_METHOD)))

                //HttpResponse class
                .transform(HTTP_RESPONSE,
                        new ItemAddingTransformer(data, NameAndAccess.convert(PRIVATE_CONTEXT_VAR), NameAndAccess.convert(PRIVATE_CONTEXT_METHOD, PRIVATE_CONTEXT_EQ, CONTEXT_METHOD, SET_CONTEXT_METHOD), HTTP_RESPONSE)
                               .andThen(new MethodWrappingTransformer(data, HTTP_RESPONSE)
                                        .wrap(RESPONSE_COPY_METHOD))
                               .andThen(new CodeInsertingTransformer(data, RESPONSE_INIT_METHOD, new CodeInsertingTransformer.BeforeReturnInsertionPoint(),
                                       HTTP_RESPONSE, RESPONSE_ADD_MONITORING_CONTEXT_METHOD)));
    };
}
