/*
 * Combines several single-value or keyed stores into one store. Reads ask each inner store in list
 * order and stop at the first Some, so earlier stores shadow later ones. The deterministic
 * variants turn a total miss into a call to deterministicStore. Writes and evictions go to every
 * inner store, and the per-store results come back as a list in store order.
 */
package util.store

import scala.concurrent.Future
import scala.concurrent.ExecutionContext
import util.store.StoreDefinitions._

object StoreComposition {

  sealed trait NLevelReadableSingleValueStoreLike[V] {
    this: Store[V] =>

    /**
     * List order is lookup priority; an empty list makes every lookup yield None.
     */
    def stores: List[ReadableSingleValueStore[V]]
  }
  
  trait NLevelReadableSingleValueStore[V]
  extends ReadableSingleValueStore[V] with NLevelReadableSingleValueStoreLike[V] {    
    /**
     * Example: stores A and B, where A yields None and B yields Some(5): A is asked, then B, and
     * the result is Some(5); once a store yields Some, later stores are never asked.
     */
    override final def getOpt(implicit ec: ExecutionContext): Future[Option[V]] =
      getOptRecursive(stores)

    // Asks the stores in order and yields the first value found
    private def getOptRecursive(next: List[ReadableSingleValueStore[V]])(implicit ec: ExecutionContext): Future[Option[V]] = {
      next match {
        case first :: rest =>
          // A failed future from any store fails the whole lookup, and later stores are not tried.
          first.getOpt flatMap  {
            case Some(v) => Future successful Some(v)
            case None => getOptRecursive(rest)
          }
        case Nil => Future successful None
      }
    }
      
  }
  
  trait NLevelDeterministicReadableSingleValueStore[V]
  extends DeterministicReadableSingleValueStore[V] with NLevelReadableSingleValueStoreLike[V] {
    def deterministicStore: DeterministicReadableSingleValueStore[V]
    
    // Falls back to the deterministic store when none of the stores has a value
    override final def get(implicit ec: ExecutionContext): Future[V] =
      // If deterministicStore.get fails, the returned future fails too.
      delegate.getOpt flatMap {
        case Some(v) => Future successful v
        case None => deterministicStore.get
      }
    
    /**
     * A new wrapper is built on each call, so it reuses the ordered lookup against the current
     * value of stores.
     */
    private def delegate : NLevelReadableSingleValueStore[V] = {
      // Inside the anonymous class, this names the new instance, so stores must be read through
      // outer or it would refer to itself.
      val outer = this
      
      new NLevelReadableSingleValueStore[V] {
        override def stores = outer.stores
      }
    }
  }
  
  trait NLevelWritableSingleValueStore[V, S] extends WritableSingleValueStore[V, List[S]] {
    
    def stores: List[WritableSingleValueStore[V, S]]
    
    /**
     * All writes start at once without waiting for each other.
     */
    override final def set(value: V)(implicit ec: ExecutionContext): Future[List[S]] = all {
      _.set(value)
    }
    
    override final def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[List[S]] = all {
      _.evict(reason)
    }
    
    // Applies the operation to every store and collects the results
    protected def all(
      operation: WritableSingleValueStore[V, S] => Future[S])(implicit ec: ExecutionContext): Future[List[S]] = {
      // Each operation has already started by the time sequence runs; if one fails, the result
      // fails, but the other writes still go ahead. Two stores returning s1 and s2 give List(s1,
      // s2), and no stores give an empty list.
      Future sequence {
        stores map operation
      }
    }
  }
  
  sealed trait NLevelReadableMultiValueStoreLike[K, V] {
    this: Store[V] =>

    def stores: List[ReadableMultiValueStore[K, V]]
  }
  
  trait NLevelReadableMultiValueStore[K, V]
  extends ReadableMultiValueStore[K, V] with NLevelReadableMultiValueStoreLike[K, V]  {    
    override final def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] =
      // Same ordered lookup as the single-value form, with the key passed to each store.
      getOptRecursive(key, stores)

    // Asks the stores in order and yields the first value found for the key
    private def getOptRecursive(key: K, next: List[ReadableMultiValueStore[K, V]])(implicit ec: ExecutionContext): Future[Option[V]] = {
      next match {
        case first :: rest =>
          first.getOpt(key) flatMap  {
            case Some(v) => Future successful Some(v)
            case None => getOptRecursive(key, rest)
          }
        case Nil => Future successful None
      }
    }
  }
  
  trait NLevelDeterministicReadableMultiValueStore[K, V]
  extends DeterministicReadableMultiValueStore[K, V] with NLevelReadableMultiValueStoreLike[K, V] {
    def deterministicStore: DeterministicReadableMultiValueStore[K, V]
    
    // Falls back to the deterministic store when none of the stores has a value
    override final def get(key: K)(implicit ec: ExecutionContext): Future[V] =
      // A miss in every store, or an empty list, makes the result deterministicStore.get(key).
      delegate.getOpt(key) flatMap {
        case Some(v) => Future successful v
        case None => deterministicStore.get(key)
      }
    
    private def delegate : NLevelReadableMultiValueStore[K, V] = {
      val outer = this
      
      new NLevelReadableMultiValueStore[K, V] {
        override def stores = outer.stores
      }
    }
  }
  
  trait NLevelWritableMultiValueStore[K, V, S]
  extends WritableMultiValueStore[K, V, List[S]] {
    
    def stores: List[WritableMultiValueStore[K, V, S]]
    
    override final def set(key: K, value: V)(implicit ec: ExecutionContext): Future[List[S]] = all {
      _.set(key, value)
    }
    
    /**
     * Every store is asked to evict the key, including stores that never held it.
     */
    override final def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[List[S]] = all {
      _.evict(reason, key)
    }
    
    // Applies the operation to every store and collects the results
    protected def all(
      operation: WritableMultiValueStore[K, V, S] => Future[S])(implicit ec: ExecutionContext): Future[List[S]] = {
      Future sequence {
        // As in the single-value form, results keep store order and any failure fails the whole
        // result.
        stores map operation
      }
    }
  }
}
