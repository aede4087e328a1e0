package valvirel.core.cache;

/**
 * Identifies the events of one ThreadEventCache within the shared per-thread chain.
 */
final class ThreadEventStack {
}
