package util.store

import scala.concurrent.{ExecutionContext, Future}

/**
 * Definitions for storage layer
 */
object StoreDefinitions {

  /**
   * Marker supertype with no members, shared by every read and write store.
   */
  trait Store[V]

  /**
   * Multi-value store for reading only.
   *
   * getOpt can return None
   */
  trait ReadableMultiValueStore[K, V] extends Store[V] {
    /**
     * None reports an absent key; a failed future reports an error.
     */
    def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]]
  }

  /**
   * Multi-value store for modifying with stores meant to update any underlying layers (multi means this is for a Map-like store)
   */
  trait WritableMultiValueStore[K, V, +S] extends Store[V] {
    /**
     * Use this method to set a new value to a given key
     **/
    def set(key: K, value: V)(implicit ec: ExecutionContext): Future[S]

    /**
     * Use this method to remove an value with given key from the store
     **/
    def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[S]
  }

  /**
   * Single value store for reading only
   *
   * getOpt can resolve as None
   */
  trait ReadableSingleValueStore[V] extends Store[V] {
    def getOpt(implicit ec: ExecutionContext): Future[Option[V]]
  }

  /**
   * Single value store for modifying with stores meant to update any underlying layers (single means this it's not a Map-like store)
   */
  trait WritableSingleValueStore[V, +S] extends Store[V] {
    /**
     * Use this method to set a new value for this store
     **/
    def set(value: V)(implicit ec: ExecutionContext): Future[S]

    /**
     * Evicts the value in this store
     **/
    def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[S]
  }

  /**
   * Multi-value store for reading only, which always returns or fails
   *
   * get never returns None, but the future can fail
   * getOpt delegates to get
   */
  trait DeterministicReadableMultiValueStore[K, V] extends ReadableMultiValueStore[K, V] with Store[V] {
    /**
     * Must fail the future rather than produce null when no value exists.
     */
    def get(key: K)(implicit ec: ExecutionContext): Future[V]

    /**
     * Never yields None: a successful get becomes Some, and a failed get fails this future too.
     * Unlike the single-value variant this is not final, so subclasses may override it.
     */
    override def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] = get(key) map Some.apply
  }

  /**
   * Trait for single value stores for reading only, which always return successfully (value) or fail
   *
   * get is guaranteed never to resolve as None, but the future can fail
   * getOpt delegates to get
   */
  trait DeterministicReadableSingleValueStore[V] extends ReadableSingleValueStore[V] with Store[V] {
    /**
     * Get the value from this store
     *
     * The result is guaranteed not to be None, but the future can also fail
     */
    def get(implicit ec: ExecutionContext): Future[V]

    /**
     * Final, so no subclass can make getOpt resolve to None while get still succeeds.
     */
    final override def getOpt(implicit ec: ExecutionContext): Future[Option[V]] = get map Some.apply
  }

}
