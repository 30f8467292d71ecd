package akka.contrib.modules.http

import akka.actor.ActorSystem
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route

/**
 * Serves GET /hello/<name> on localhost at the port given as the first argument (8080 when none)
 * until Enter is pressed.
 */
object Example {
  val hello: Routes = new Routes {
    def routes: Route = path("hello" / Segment)(name => get(complete(s"hello $name")))
  }

  def main(args: Array[String]): Unit = {
    implicit val system: ActorSystem = ActorSystem("example")
    val port = args.headOption.fold(8080)(_.toInt)
    val module = HttpModule.instance(Settings("localhost", port, hello, None))
    module.initialize()
    println(s"Serving http://localhost:$port/hello/<name>; press Enter to stop")
    scala.io.StdIn.readLine()
    module.shutdown()
    system.terminate()
  }
}
