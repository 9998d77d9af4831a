package scala.concurrent.impl;

/**
 * Same-name copy of the trait impl.Promise, read as bytes only: every promise gets the metadata
 * that ScalaFutureMetadata reads and writes.
 */
public interface Promise<T> {
    Object cnmMetadata();

    void cnmMetadata_$eq(Object metadata);
}
