/*
 * Tests HttpModule against real loopback sockets. Each test picks free ports, builds Settings that
 * serve Example.hello, initializes the module, then polls with eventually until requests succeed
 * or connections are refused. The @After hook shuts down whatever HttpModule.instance() returns,
 * so it relies on instance handing back the module a test started.
 */
package akka.contrib.modules.http

import java.net.{ ServerSocket, Socket }
import akka.actor.{ ActorRefWithCell, ActorSystem, ExtendedActorSystem, InvalidActorNameException }
import org.junit.{ After, Test }
import org.junit.Assert._
import scala.util.Try

class HttpModuleTest {
  implicit val system: ActorSystem = ActorSystem("test")

  @After def stop(): Unit = {
    HttpModule.instance().shutdown()
    system.terminate()
  }

  /**
   * Port 0 makes the OS choose a free port, which is released on close so the module can bind it.
   */
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  def settings(port: Int, routerName: Option[String] = None) = Settings("127.0.0.1", port, Example.hello, routerName)

  /** Retries for up to 10 s until `attempt` succeeds. */
  def eventually[T](attempt: => T): T = {
    // Ten seconds in nanoseconds, measured with the monotonic clock.
    val deadline = System.nanoTime() + 10000000000L
    var result = Try(attempt)
    while (result.isFailure && System.nanoTime() < deadline) { Thread.sleep(100); result = Try(attempt) }
    result.get
  }

  def get(port: Int, name: String): String =
    eventually(scala.io.Source.fromURL(s"http://127.0.0.1:$port/hello/$name").mkString)

  def refused(port: Int): Unit =
    // A successful connect makes failed.get throw, and so does a cast of any other error, so
    // eventually retries until the port refuses connections.
    eventually(Try(new Socket("127.0.0.1", port).close()).failed.get.asInstanceOf[java.net.ConnectException])

  @Test def servesEachSettingOnItsPort(): Unit = {
    val (p1, p2) = (freePort(), freePort())
    HttpModule.instance(settings(p1, Some("named")), settings(p2)).initialize()
    assertEquals("hello a", get(p1, "a"))
    assertEquals("hello b", get(p2, "b"))
  }

  @Test def keepsOneInstanceAndOneListenerPerName(): Unit = {
    val port = freePort()
    val module = HttpModule.instance(settings(port), settings(port))
    // While a module is alive, instance ignores the new settings and returns it.
    assertSame(module, HttpModule.instance(settings(freePort())))
    module.initialize()
    assertEquals("hello x", get(port, "x"))
    module.shutdown()
    // Two settings sharing one router name must make initialize throw InvalidActorNameException.
    val clash = HttpModule.instance(settings(freePort(), Some("same")), settings(freePort(), Some("same")))
    assertThrows(classOf[InvalidActorNameException], () => clash.initialize())
  }

  @Test def shutdownStopsEveryListener(): Unit = {
    val (p1, p2) = (freePort(), freePort())
    val module = HttpModule.instance(settings(p1), settings(p2))
    module.initialize()
    get(p1, "a"); get(p2, "b")
    module.shutdown()
    refused(p1); refused(p2)
    // their materializers stop with them; the system's own stays
    val materializers = system.asInstanceOf[ExtendedActorSystem].systemGuardian.getChild(Iterator("Materializers"))
    // Only the system's own materializer should remain.
    eventually(assertEquals(1, materializers.asInstanceOf[ActorRefWithCell].children.size))
    assertNotSame(module, HttpModule.instance())
  }

  @Test def restartsAListenerWhoseBindFailed(): Unit = {
    val held = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress)
    HttpModule.instance(settings(held.getLocalPort)).initialize()
    // The port stays held so the first bind fails, and get then retries until a restarted listener
    // answers.
    Thread.sleep(1000) // lets the first bind fail on the held port
    held.close()
    assertEquals("hello again", get(held.getLocalPort, "again"))
  }
}
