/*
 * Builds one instrumentation out of several configured ones and forwards every Akka HTTP callback
 * to each member in array order. Each context-producing callback returns an Object[] whose slot i
 * holds member i's context, or EMPTY_CONTEXT when no member produced one. getContexts turns that
 * value back into a per-member array, so later callbacks hand each member its own earlier context.
 * The request and response modifying callbacks instead chain their results, so each member sees
 * the output of the one before it.
 */
package cinnamon.instrument.akka.http;

import akka.actor.ActorSystem;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import com.typesafe.config.Config;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import scala.util.Try;

/**
 * Class that combines separate instrumentations
 * into a single instrumentation (also called <em>ensemble</em>).
 */
public final class AkkaHttpEnsemble extends AkkaHttpInstrumentation {

    /**
     * Reads the class names listed under CONFIG_PATH, creates each through the base create, and
     * keeps only those whose isEnabled is true. With no enabled member it throws DisabledException
     * with an empty message, which the base create does not log at info level. With exactly one it
     * returns that member itself. Otherwise it wraps them: for example, three names of which one
     * is disabled yield an ensemble of two.
     */
    public static AkkaHttpInstrumentation create(final ActorSystem system) throws AkkaHttpInstrumentation.DisabledException {
        final Config config = system.settings().config();
        final List<String> instrs = config.getStringList(AkkaHttpInstrumentation.CONFIG_PATH);

        // Ensemble that is going to be returned
        List<AkkaHttpInstrumentation> enabledInstrs = new LinkedList<>();

        int nAll = instrs.size();
        int nEnsemble = 0;

        for (String fqcn : instrs) {
            final AkkaHttpInstrumentation instr = AkkaHttpInstrumentation.create(fqcn, system);
            if (instr.isEnabled()) {
                enabledInstrs.add(instr);
                nEnsemble++;
            } else {
                nAll--;
            }
        }

        if (enabledInstrs.isEmpty()) {
            throw new AkkaHttpInstrumentation.DisabledException("");
        } else if (enabledInstrs.size() == 1) {
            // If there is a single instrumentation, we do not want to return an ensemble for no reason.
            return enabledInstrs.get(0);
        } else {
            return new AkkaHttpEnsemble(enabledInstrs);
        }
    }

    /**
     * The list order becomes the array order, which fixes both the order in which members are
     * called and the slot each member's context takes in every context array.
     */
    public AkkaHttpEnsemble(List<AkkaHttpInstrumentation> instrumentations) {
        length = instrumentations.size();
        this.instrumentations = new AkkaHttpInstrumentation[length];
        instrumentations.toArray(this.instrumentations);

        boolean mapping = false;
        for (AkkaHttpInstrumentation instr : this.instrumentations) {
            // Path directive mapping is on for the ensemble as soon as any member has it on.
            mapping |= instr.isPathDirectiveMappingEnabled();
        }
        this.pathDirectiveMapping = mapping;

        // Since EMPTY_CONTEXT is null, this array holds only nulls. It is built once and returned
        // by getContexts whenever a callback receives EMPTY_CONTEXT, so every member then also
        // gets EMPTY_CONTEXT.
        this.emptyContexts = new Object[length];
        Arrays.fill(this.emptyContexts, EMPTY_CONTEXT);
    }

    private final AkkaHttpInstrumentation[] instrumentations;

    private final int length;

    /**
     * Shared array handed out by getContexts; this class only reads it after construction.
     */
    private final Object[] emptyContexts;

    private final boolean pathDirectiveMapping;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T access(Class<T> type) {
        // The ensemble answers first, so asking for AkkaHttpInstrumentation or AkkaHttpEnsemble
        // yields the ensemble rather than a member. Otherwise the first member in array order
        // whose own access matches wins, and null means none matched.
        if (type.isInstance(this)) {
            return (T) this;
        } else {
            for (int i = 0; i < length; ++i) {
                final T member = instrumentations[i].access(type);
                if (member != null) {
                    return member;
                }
            }
            return null;
        }
    }

    /**
     * Unlike access, this collects every matching member in array order and never includes the
     * ensemble itself; an empty list means no member matches.
     */
    public <T> List<T> getAll(Class<T> type) {
        List<T> instrs = new LinkedList<>();
        for (int i = 0; i < length; ++i) {
            final T member = instrumentations[i].access(type);
            if (member != null) {
                instrs.add(member);
            }
        }
        return instrs;
    }

    /**
     * Undoes the packing done by the context-producing callbacks. EMPTY_CONTEXT becomes the shared
     * array of length empty slots; any other value must be an Object[] built by this ensemble, or
     * the cast fails.
     */
    private final Object[] getContexts(final Object context) {
        if (context == EMPTY_CONTEXT)
            return emptyContexts;
        else
            return (Object[]) context;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isPathDirectiveMappingEnabled() {
        return pathDirectiveMapping;
    }

    //
    // Client
    //

    @Override
    public Object clientPoolStarted(
            final String remoteHost, final int remotePort, final String settings, final int concurrency) {
        // Packing pattern shared by most context-producing callbacks: slot i takes member i's
        // context, and filled records whether any slot is non-null. If none is, EMPTY_CONTEXT is
        // returned instead of an array of nulls. For example, two members returning null and c
        // give the array [null, c].
        boolean filled = false;
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object context = instrumentations[i].clientPoolStarted(remoteHost, remotePort, settings, concurrency);
            contexts[i] = context;
            filled |= (context != null);
        }
        return filled ? contexts : EMPTY_CONTEXT;
    }

    @Override
    public void clientPoolStopped(final Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].clientPoolStopped(contexts[i]);
        }
    }

    @Override
    public Object clientRequest(final HttpRequest request, final String prefix) {
        boolean filled = false;
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object context = instrumentations[i].clientRequest(request, prefix);
            contexts[i] = context;
            filled |= (context != null);
        }
        return filled ? contexts : EMPTY_CONTEXT;
    }

    @Override
    public Object clientRequestDispatched(
            final HttpRequest request, final Object requestContext, final Object poolContext) {
        // Both contexts are unpacked, so member i receives its own contexts from the earlier
        // clientRequest and clientPoolStarted calls.
        final Object[] reqContexts = getContexts(requestContext);
        final Object[] poolContexts = getContexts(poolContext);

        boolean filled = false;
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object context = instrumentations[i].clientRequestDispatched(request, reqContexts[i], poolContexts[i]);
            contexts[i] = context;
            filled |= (context != null);
        }
        return filled ? contexts : EMPTY_CONTEXT;
    }

    @Override
    public HttpRequest clientModifyRequest(HttpRequest request, final Object context) {
        final Object[] contexts = getContexts(context);
        HttpRequest updated = request;
        for (int i = 0; i < length; ++i) {
            // Each member receives the request as left by the member before it, because request is
            // reassigned below. A member returning null keeps the current request. For example,
            // with members A and B: A returns r1, B is given r1 and returns null, so r1 is the
            // result.
            updated = instrumentations[i].clientModifyRequest(request, contexts[i]);
            if (updated == null) {
                updated = request;
            }
            request = updated;
        }
        return updated;
    }

    @Override
    public Object clientResponse(final HttpRequest request, final Try<HttpResponse> maybeResponse, final Object requestContext) {
        final Object[] reqContexts = getContexts(requestContext);
        // Unlike the other packing callbacks, the array is allocated only when the first non-null
        // member context appears. If no member produced one, null is returned; since that equals
        // EMPTY_CONTEXT, clientResponseCompleted unpacks it to the empty array.
        Object[] contexts = null;
        for (int i = 0; i < length; ++i) {
            final Object context = instrumentations[i].clientResponse(request, maybeResponse, reqContexts[i]);
            if (context != null) {
                if (contexts == null) {
                    contexts = new Object[length];
                }
                contexts[i] = context;
            }
        }
        return contexts;
    }

    @Override
    public void clientResponseCompleted(final Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].clientResponseCompleted(contexts[i]);
        }
    }

    //
    // Server
    //

    @Override
    public Object serverBound(final InetSocketAddress localAddress) {
        boolean filled = false;
        final Object[] contexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object context = instrumentations[i].serverBound(localAddress);
            contexts[i] = context;
            filled |= (context != null);
        }
        return filled ? contexts : EMPTY_CONTEXT;
    }

    @Override
    public void serverUnbound(final InetSocketAddress localAddress, final Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].serverUnbound(localAddress, contexts[i]);
        }
    }

    @Override
    public Object serverConnectionStarted(
            final InetSocketAddress localAddress, final InetSocketAddress remoteAddress, final Object context) {
        // The per-member bind contexts from serverBound go in, and per-member connection contexts
        // are packed for the connection's later callbacks.
        final Object[] contexts = getContexts(context);
        boolean filled = false;
        final Object[] pipelineContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object pipelineContext = instrumentations[i].serverConnectionStarted(localAddress, remoteAddress, contexts[i]);
            pipelineContexts[i] = pipelineContext;
            filled |= (pipelineContext != null);
        }
        return filled ? pipelineContexts : EMPTY_CONTEXT;
    }

    @Override
    public void serverConnectionEnded(
            final InetSocketAddress localAddress, final InetSocketAddress remoteAddress, final Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].serverConnectionEnded(localAddress, remoteAddress, contexts[i]);
        }
    }

    @Override
    public Object serverRequest(final HttpRequest request, final Object context) {
        boolean filled = false;
        final Object[] contexts = getContexts(context);
        final Object[] reqContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object reqContext = instrumentations[i].serverRequest(request, contexts[i]);
            reqContexts[i] = reqContext;
            filled |= (reqContext != null);
        }
        return filled ? reqContexts : EMPTY_CONTEXT;
    }

    @Override
    public Object serverRequestSuspended(final HttpRequest request, final Object context) {
        final Object[] contexts = getContexts(context);
        boolean filled = false;
        final Object[] reqContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            // Member i's suspended context lands in slot i, so serverRequestResumed later gives
            // each member back its own value.
            final Object suspendedContext = instrumentations[i].serverRequestSuspended(request, contexts[i]);
            reqContexts[i] = suspendedContext;
            filled |= (suspendedContext != null);
        }
        return filled ? reqContexts : EMPTY_CONTEXT;
    }

    @Override
    public Object serverRequestResumed(final HttpRequest request, final Object requestContext) {
        final Object[] reqContexts = getContexts(requestContext);
        boolean filled = false;
        final Object[] resumedContexts = new Object[length];
        for (int i = 0; i < length; ++i) {
            final Object resumedContext = instrumentations[i].serverRequestResumed(request, reqContexts[i]);
            resumedContexts[i] = resumedContext;
            filled |= (resumedContext != null);
        }
        return filled ? resumedContexts : EMPTY_CONTEXT;
    }

    @Override
    public HttpResponse serverResponse(
            HttpResponse response, final String route, final Object requestContext, final Object responseContext) {
        // Member i gets its own context from serverRequest and from serverRequestResumed. The
        // response is chained through the members exactly as the request is in
        // clientModifyRequest.
        final Object[] reqContexts = getContexts(requestContext);
        final Object[] resContexts = getContexts(responseContext);
        HttpResponse updated = response;
        for (int i = 0; i < length; ++i) {
            updated = instrumentations[i].serverResponse(response, route, reqContexts[i], resContexts[i]);
            if (updated == null) {
                updated = response;
            }
            response = updated;
        }
        return updated;
    }

    @Override
    public void serverRequestCompleted(final HttpRequest request, final Object context) {
        final Object[] contexts = getContexts(context);
        for (int i = 0; i < length; ++i) {
            instrumentations[i].serverRequestCompleted(request, contexts[i]);
        }
    }
}
