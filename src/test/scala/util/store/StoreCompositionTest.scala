/*
 * Checks how the layered stores combine single-value and keyed test stores. The tests expect reads
 * to stop at the first layer with a value and to ask the fallback only on a miss. Writes and
 * evictions reach every layer in order and return the layers' answers as a list. The tests also
 * cover failures and empty layer lists. Recorder logs each call so tests can assert which stores
 * were asked, the builder methods wrap stores into stacks, and await blocks on each result.
 */
package util.store

import scala.collection.mutable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import util.store.EvictionReasons._
import util.store.StoreComposition._
import util.store.StoreDefinitions._

class StoreCompositionTest {

  /**
   * parasitic runs callbacks on the thread that completes the future, so no pool threads touch the
   * mutable call logs.
   */
  implicit val ec: ExecutionContext = ExecutionContext.parasitic

  /**
   * Records every call made to a test store, and fails each one when failing is set.
   */
  class Recorder(name: String, failing: Boolean) {
    val calls = mutable.ListBuffer.empty[String]

    /**
     * The entry is logged before the failure check, so a failing store still shows as asked.
     * result is by-name, so a failing store never runs its side effect, and a failing Cell's set
     * leaves value unchanged.
     */
    protected def call[T](entry: String)(result: => T): Future[T] = {
      calls += entry
      if (failing) Future failed new IllegalStateException(s"$name failed") else Future successful result
    }
  }

  /**
   * Holds one mutable value that set and evict change directly, and both answer with the cell's
   * name.
   */
  class Cell(name: String, var value: Option[Int], failing: Boolean = false) extends Recorder(name, failing)
  with ReadableSingleValueStore[Int] with WritableSingleValueStore[Int, String] {
    override def getOpt(implicit ec: ExecutionContext) = call("getOpt")(value)
    override def set(v: Int)(implicit ec: ExecutionContext) = call(s"set $v") { value = Some(v); name }
    override def evict(reason: EvictionReason)(implicit ec: ExecutionContext) = call(s"evict $reason") { value = None; name }
  }

  /**
   * values is public so tests can assert a layer's contents without going through getOpt.
   */
  class Layer(name: String, failing: Boolean = false, val values: mutable.Map[String, Int] = mutable.Map.empty)
  extends Recorder(name, failing) with ReadableMultiValueStore[String, Int] with WritableMultiValueStore[String, Int, String] {
    override def getOpt(key: String)(implicit ec: ExecutionContext) = call(s"getOpt $key")(values.get(key))
    override def set(key: String, v: Int)(implicit ec: ExecutionContext) = call(s"set $key $v") { values(key) = v; name }
    override def evict(reason: EvictionReason, key: String)(implicit ec: ExecutionContext) =
      call(s"evict $reason $key") { values -= key; name }
  }

  class Fallback(failing: Boolean = false) extends Recorder("fallback", failing) with DeterministicReadableSingleValueStore[Int] {
    /**
     * A fixed 7, distinct from every layer value used, so a result of 7 can only have come from
     * the fallback.
     */
    override def get(implicit ec: ExecutionContext) = call("get")(7)
  }

  class KeyedFallback(failing: Boolean = false) extends Recorder("fallback", failing)
  with DeterministicReadableMultiValueStore[String, Int] {
    /**
     * Answers with the key's length, so "miss" gives 4 and "key" gives 3.
     */
    override def get(key: String)(implicit ec: ExecutionContext) = call(s"get $key")(key.length)
  }

  /**
   * Each builder makes a fresh stack over its arguments in the order given, which is the order the
   * tests check.
   */
  def read(layers: ReadableSingleValueStore[Int]*) = new NLevelReadableSingleValueStore[Int] {
    override def stores = layers.toList
  }

  def readOr(fallback: DeterministicReadableSingleValueStore[Int], layers: ReadableSingleValueStore[Int]*) =
    new NLevelDeterministicReadableSingleValueStore[Int] {
      override def stores = layers.toList
      override def deterministicStore = fallback
    }

  def write(layers: Cell*) = new NLevelWritableSingleValueStore[Int, String] {
    override def stores = layers.toList
  }

  def readKeyed(layers: ReadableMultiValueStore[String, Int]*) = new NLevelReadableMultiValueStore[String, Int] {
    override def stores = layers.toList
  }

  def readKeyedOr(fallback: DeterministicReadableMultiValueStore[String, Int], layers: ReadableMultiValueStore[String, Int]*) =
    new NLevelDeterministicReadableMultiValueStore[String, Int] {
      override def stores = layers.toList
      override def deterministicStore = fallback
    }

  def writeKeyed(layers: Layer*) = new NLevelWritableMultiValueStore[String, Int, String] {
    override def stores = layers.toList
  }

  /**
   * The 5-second bound makes a hung future fail the test instead of blocking it.
   */
  def await[T](result: Future[T]): T = Await.result(result, 5.seconds)

  /**
   * result is by-name and evaluated inside the lambda, so a failed future's IllegalStateException,
   * rethrown by Await.result, is caught by assertThrows.
   */
  def assertFails(result: => Future[_]): Unit = assertThrows(classOf[IllegalStateException], () => await(result))

  @Test def layeredReadTakesFirstValueInOrder(): Unit = {
    val (a, b, c) = (new Cell("a", None), new Cell("b", Some(2)), new Cell("c", Some(3)))
    // a misses and b answers 2, so c is never asked and its log stays empty.
    assertEquals(Some(2), await(read(a, b, c).getOpt))
    assertEquals(List(List("getOpt"), List("getOpt"), Nil), List(a.calls, b.calls, c.calls))
  }

  @Test def readWithFallbackAsksFallbackOnlyWhenNoStoreHasValue(): Unit = {
    val fallback = new Fallback
    // b holds 2, so the fallback is untouched; the second stack has only the empty a, so the
    // answer is the fallback's 7.
    assertEquals(2, await(readOr(fallback, new Cell("a", None), new Cell("b", Some(2))).get))
    assertEquals(Nil, fallback.calls)
    assertEquals(7, await(readOr(fallback, new Cell("a", None)).get))
    assertEquals(List("get"), fallback.calls)
  }

  @Test def writeThroughReachesEveryStoreInOrder(): Unit = {
    val (a, b) = (new Cell("a", None), new Cell("b", Some(1)))
    // b's earlier 1 is overwritten, and the result lists the layers' names in stack order.
    assertEquals(List("a", "b"), await(write(a, b).set(5)))
    assertEquals((Some(5), Some(5)), (a.value, b.value))
    assertEquals(List("a", "b"), await(write(a, b).evict(Pruning)))
    assertEquals((None, None), (a.value, b.value))
  }

  @Test def layeredKeyedReadPassesKeyToEachStoreAsked(): Unit = {
    val (a, b, c) = (new Layer("a"), new Layer("b", values = mutable.Map("k" -> 2)), new Layer("c", values = mutable.Map("k" -> 3)))
    assertEquals(Some(2), await(readKeyed(a, b, c).getOpt("k")))
    assertEquals(List(List("getOpt k"), List("getOpt k"), Nil), List(a.calls, b.calls, c.calls))
  }

  @Test def keyedReadWithFallbackPassesKeyToFallback(): Unit = {
    val fallback = new KeyedFallback
    val stack = readKeyedOr(fallback, new Layer("a"), new Layer("b", values = mutable.Map("hit" -> 1)))
    assertEquals(1, await(stack.get("hit")))
    assertEquals(Nil, fallback.calls)
    // No layer holds "miss", so the fallback answers with its length, 4.
    assertEquals(4, await(stack.get("miss")))
    assertEquals(List("get miss"), fallback.calls)
  }

  @Test def keyedWriteThroughReachesEveryStoreInOrder(): Unit = {
    val (a, b) = (new Layer("a"), new Layer("b", values = mutable.Map("k" -> 1)))
    assertEquals(List("a", "b"), await(writeKeyed(a, b).set("k", 5)))
    assertEquals((Some(5), Some(5)), (a.values.get("k"), b.values.get("k")))
    assertEquals(List("a", "b"), await(writeKeyed(a, b).evict(Invalidation, "k")))
    assertEquals((None, None), (a.values.get("k"), b.values.get("k")))
  }

  @Test def deterministicStoreServesAsLayerOfAnotherStack(): Unit = {
    // A fallback stack used as a layer: a misses, the inner b misses, and the inner fallback's 7
    // comes back as Some(7).
    assertEquals(Some(7), await(read(new Cell("a", None), readOr(new Fallback, new Cell("b", None))).getOpt))
    // With no layers, a failing fallback makes the inner stack's getOpt fail instead of giving
    // None.
    assertFails(readOr(new Fallback(failing = true)).getOpt)
    // Same nesting with keys: both layers miss "key", so the inner fallback gives its length, 3.
    assertEquals(Some(3), await(readKeyed(new Layer("a"), readKeyedOr(new KeyedFallback, new Layer("b"))).getOpt("key")))
    assertFails(readKeyedOr(new KeyedFallback(failing = true)).getOpt("key"))
  }

  @Test def evictionReasonsReachEachStoreUnchanged(): Unit = {
    val (cell, layer) = (new Cell("a", None), new Layer("b"))
    for (reason <- List(Pruning, Invalidation)) {
      await(write(cell).evict(reason))
      await(writeKeyed(layer).evict(reason, "k"))
    }
    // Each reason appears in the log as its own name, in the order the evictions ran.
    assertEquals(List("evict Pruning", "evict Invalidation"), cell.calls)
    assertEquals(List("evict Pruning k", "evict Invalidation k"), layer.calls)
  }

  @Test def failingStoreFailsTheWholeOperation(): Unit = {
    // A failed read is final: later stores and the fallback are not asked
    val (later, laterLayer, fallback, keyedFallback) = (new Cell("later", Some(1)), new Layer("later"), new Fallback, new KeyedFallback)
    assertFails(read(new Cell("bad", None, failing = true), later).getOpt)
    assertFails(readKeyed(new Layer("bad", failing = true), laterLayer).getOpt("k"))
    assertFails(readOr(fallback, new Cell("bad", None, failing = true), later).get)
    assertFails(readKeyedOr(keyedFallback, new Layer("bad", failing = true), laterLayer).get("k"))
    assertEquals(Nil, later.calls ++ laterLayer.calls ++ fallback.calls ++ keyedFallback.calls)
    // A failed write fails the whole, but the other stores keep theirs
    val (kept, keptLayer) = (new Cell("kept", None), new Layer("kept"))
    // The failing store comes first, yet kept is still written, so the stack does not stop at a
    // failed write.
    assertFails(write(new Cell("bad", None, failing = true), kept).set(5))
    assertFails(writeKeyed(new Layer("bad", failing = true), keptLayer).set("k", 5))
    assertEquals((Some(5), Some(5)), (kept.value, keptLayer.values.get("k")))
  }

  @Test def emptyStoreListsFindNothingAndWriteNothing(): Unit = {
    assertEquals(None, await(read().getOpt))
    assertEquals(None, await(readKeyed().getOpt("k")))
    // An empty write stack succeeds with an empty result list rather than failing.
    assertEquals(Nil, await(write().set(1)))
    assertEquals(Nil, await(writeKeyed().evict(Pruning, "k")))
  }
}
