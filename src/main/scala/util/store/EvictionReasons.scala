package util.store

/**
 * Why a value is evicted, handed unchanged to every store's evict. The reasons are in EvictionReasons.
 */
trait EvictionReason

/**
 * Reasons passed to evict, letting stores treat maintenance and invalidation differently.
 */
object EvictionReasons {

  /**
   * Pruning is normally involved with some kind of maintenance pattern, where the caches are kept clean
   */
  case object Pruning extends EvictionReason

  /**
   * Invalidation is about invalidating the value of the cache for any reason
   */
  case object Invalidation extends EvictionReason

}
