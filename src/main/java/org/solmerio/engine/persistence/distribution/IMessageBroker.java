package org.solmerio.engine.persistence.distribution;

/**
 * Distributes messages between the parts of a server that share one storage system, e.g. to tell others that
 * cached data changed. The index layer hands it to triggers and to the code that changes shared data.
 */
public interface IMessageBroker {
}
