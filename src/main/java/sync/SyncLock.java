package sync;

/**
 * Lock object held by the playback plugin.
 */
public final class SyncLock {
}
