/*
 * Builds two in-memory keyed layers that share one read stack and one write stack, and sets a
 * fallback under the read stack that derives each value from its key's length. Both stacks hold
 * the same two layer objects, so values stored through writes are what reads and direct layer
 * calls see. main runs a read, a write, a direct layer check, an eviction and a second check,
 * awaiting each result before starting the next.
 */
package util.store

import scala.collection.concurrent.TrieMap
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._
import util.store.StoreComposition._
import util.store.StoreDefinitions._

/**
 * Runnable example, in the caller's part: two in-memory keyed layers stacked over a store that
 * computes each value from its key.
 */
object StoreCompositionExample {

  /**
   * A keyed layer kept in memory; set and evict answer with the layer's name.
   */
  class MemoryStore(name: String)
  extends ReadableMultiValueStore[String, Int] with WritableMultiValueStore[String, Int, String] {
    /**
     * TrieMap is a concurrent map, so calls from the global pool need no extra locking here.
     */
    private val values = TrieMap.empty[String, Int]

    override def getOpt(key: String)(implicit ec: ExecutionContext): Future[Option[Int]] =
      // Answers at once, and a missing key gives None, which lets a stack move on to its next
      // layer.
      Future successful values.get(key)

    override def set(key: String, value: Int)(implicit ec: ExecutionContext): Future[String] = {
      values.update(key, value)
      Future successful name
    }

    override def evict(reason: EvictionReason, key: String)(implicit ec: ExecutionContext): Future[String] = {
      values.remove(key)
      // The reason's text is appended so an eviction result shows why it ran, e.g. "first
      // (Invalidation)".
      Future successful s"$name ($reason)"
    }
  }

  val first = new MemoryStore("first")
  val second = new MemoryStore("second")

  val reads = new NLevelDeterministicReadableMultiValueStore[String, Int] {
    override def stores = List(first, second)
    override def deterministicStore = new DeterministicReadableMultiValueStore[String, Int] {
      // Computes the value from the key alone, so "fallback" always gives 8.
      override def get(key: String)(implicit ec: ExecutionContext) = Future successful key.length
    }
  }

  val writes = new NLevelWritableMultiValueStore[String, Int, String] {
    override def stores = List(first, second)
  }

  def main(args: Array[String]): Unit = {
    implicit val ec: ExecutionContext = ExecutionContext.global
    def show[T](label: String, result: Future[T]): Unit = println(s"$label: ${Await.result(result, 5.seconds)}")

    // Neither layer holds "fallback", so the value comes from the key's length, 8.
    show("get \"fallback\" (only the fallback answers)", reads.get("fallback"))
    show("set \"answer\" = 42", writes.set("answer", 42))
    show("first layer getOpt \"answer\"", first.getOpt("answer"))
    show("evict \"answer\"", writes.evict(EvictionReasons.Invalidation, "answer"))
    // The eviction removed the key from this layer, so this prints None.
    show("first layer getOpt \"answer\" after evict", first.getOpt("answer"))
  }
}
