/*
 * Keeps events in a map from persistence id to a vector in write order. Writes append to that
 * vector, replay filters it by a sequence number range, and the highest sequence number is that of
 * the last stored event. Unknown ids read as an empty vector.
 */
package cinnamon.agent.persistence

import akka.persistence.journal.AsyncWriteJournal
import akka.persistence.{ AtomicWrite, PersistentRepr }

import scala.collection.immutable
import scala.concurrent.Future
import scala.util.{ Failure, Success, Try }

/**
 * An in-memory journal that fails a write of "crash", rejects a write of "reject", and fails the
 * recovery of the persistence id "broken".
 */
class TestJournal extends AsyncWriteJournal {
  private var events = Map.empty[String, Vector[PersistentRepr]]

  override def asyncWriteMessages(messages: immutable.Seq[AtomicWrite]): Future[immutable.Seq[Try[Unit]]] =
    // A "crash" payload anywhere fails the whole batch, and no write in that batch is stored.
    if (messages.exists(_.payload.exists(_.payload == "crash"))) Future.failed(new IllegalStateException("journal down"))
    else Future.successful(messages.map { write =>
      // A rejected write gets its own Failure and is not stored, while the other writes in the
      // same batch are stored.
      if (write.payload.exists(_.payload == "reject")) Failure(new IllegalArgumentException("rejected"))
      else {
        events += write.persistenceId -> (events.getOrElse(write.persistenceId, Vector.empty) ++ write.payload)
        Success(())
      }
    })

  override def asyncDeleteMessagesTo(persistenceId: String, toSequenceNr: Long): Future[Unit] = Future.successful(())

  override def asyncReplayMessages(persistenceId: String, fromSequenceNr: Long, toSequenceNr: Long, max: Long)(
    recoveryCallback: PersistentRepr => Unit): Future[Unit] =
    // With events 1 to 3 stored, a range from 2 to 3 passes events 2 and 3 to the callback in
    // stored order.
    Future.successful(events.getOrElse(persistenceId, Vector.empty)
      .filter(event => event.sequenceNr >= fromSequenceNr && event.sequenceNr <= toSequenceNr).foreach(recoveryCallback))

  override def asyncReadHighestSequenceNr(persistenceId: String, fromSequenceNr: Long): Future[Long] =
    // Failing this read makes recovery of "broken" fail before any replay happens.
    if (persistenceId == "broken") Future.failed(new IllegalStateException("replay failed"))
    else Future.successful(events.getOrElse(persistenceId, Vector.empty).lastOption.fold(0L)(_.sequenceNr))
}
