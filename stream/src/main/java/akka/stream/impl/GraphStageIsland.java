package akka.stream.impl;

import akka.stream.Attributes;
import akka.stream.InPort;
import akka.stream.OutPort;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;
import org.reactivestreams.Publisher;
import scala.Option;
import scala.Tuple2;

/**
 * Same-name copy of GraphStageIsland, read as bytes only: its methods replace the originals, kept
 * as original*, and report each stage, connection and boundary that an island materializes.
 */
public final class GraphStageIsland {
    private PhasedFusingActorMaterializer materializer;

    public GraphInterpreter.Connection conn(int slot) {
        return null;
    }

    public Tuple2<GraphStageLogic, Object> originalMaterializeAtomic(StreamLayout.AtomicModule<?, ?> module, Attributes attributes) {
        return null;
    }

    public void originalAssignPort(InPort in, int slot, GraphStageLogic logic) {
    }

    public void originalAssignPort(OutPort out, int slot, GraphStageLogic logic) {
    }

    public Publisher<Object> originalCreatePublisher(OutPort out, GraphStageLogic logic) {
        return null;
    }

    public void originalTakePublisher(int slot, Publisher<Object> publisher) {
    }

    public Tuple2<GraphStageLogic, Object> materializeAtomic(StreamLayout.AtomicModule<?, ?> module, Attributes attributes) {
        Tuple2<GraphStageLogic, Object> result = originalMaterializeAtomic(module, attributes);
        if (materializer.cnmHasInstrumentation()) {
            // the stage's name, if its attributes give one; each copied method stands alone
            Option<String> name = result._1().attributes().nameLifted();
            materializer.cnmInstrumentation().stageMaterialized(result._1(), name.isDefined() ? name.get() : null);
        }
        return result;
    }

    /**
     * A connection is complete, and reported, once both of its ports are assigned.
     */
    public void assignPort(InPort in, int slot, GraphStageLogic logic) {
        originalAssignPort(in, slot, logic);
        GraphInterpreter.Connection connection = conn(slot);
        if (materializer.cnmHasInstrumentation() && connection.inOwner() != null && connection.outOwner() != null) {
            materializer.cnmInstrumentation().connectionMaterialized(connection);
        }
    }

    public void assignPort(OutPort out, int slot, GraphStageLogic logic) {
        originalAssignPort(out, slot, logic);
        GraphInterpreter.Connection connection = conn(slot);
        if (materializer.cnmHasInstrumentation() && connection.inOwner() != null && connection.outOwner() != null) {
            materializer.cnmInstrumentation().connectionMaterialized(connection);
        }
    }

    /**
     * The publisher is fed by an output boundary, wired to the stage by a connection of its own.
     */
    public Publisher<Object> createPublisher(OutPort out, GraphStageLogic logic) {
        Publisher<Object> publisher = originalCreatePublisher(out, logic);
        if (materializer.cnmHasInstrumentation()) {
            GraphInterpreter.Connection connection = logic.portToConn()[logic.inCount() + out.id()];
            materializer.cnmInstrumentation().connectionMaterialized(connection);
            Option<String> name = logic.attributes().nameLifted();
            materializer.cnmInstrumentation().outputBoundaryMaterialized(connection.inOwner(), name.isDefined() ? name.get() : null, publisher);
        }
        return publisher;
    }

    /**
     * The publisher feeds an input boundary, the upstream owner of the slot's connection.
     */
    public void takePublisher(int slot, Publisher<Object> publisher) {
        originalTakePublisher(slot, publisher);
        if (materializer.cnmHasInstrumentation()) {
            GraphInterpreter.Connection connection = conn(slot);
            Option<String> name = connection.inOwner() != null ? connection.inOwner().attributes().nameLifted() : Option.<String>empty();
            materializer.cnmInstrumentation().inputBoundaryMaterialized(connection.outOwner(), name.isDefined() ? name.get() : null, publisher);
            if (connection.inOwner() != null) materializer.cnmInstrumentation().connectionMaterialized(connection);
        }
    }
}
