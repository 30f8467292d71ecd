/*
 * Runs one HTTP listener per distinct setting, each inside its own backoff-supervised actor, and
 * stops them all on shutdown. The companion keeps one shared module: instance reuses it while it
 * exists, and shutdown clears it so that the next call builds a fresh one. A listener actor binds
 * on Start and keeps a kill switch so the connection stream can be closed. A failed bind is
 * rethrown so the supervisor restarts the actor.
 */
package akka.contrib.modules.http

import akka.actor._
import akka.contrib.modules.Module
import akka.pattern.{ pipe, BackoffOpts, BackoffSupervisor }
import akka.stream.{ ActorMaterializer, KillSwitch, KillSwitches }
import akka.stream.scaladsl.{ Keep, Sink }
import akka.http.scaladsl.Http
import scala.concurrent.duration._
import akka.actor.Status.Failure

/**
  * Interface for Akka HTTP
  *
  * HttpModule is [[akka.contrib.modules.Module]] that starts and stops route listeners.
  *
  * HttpModule.instance(settings: Settings*)(implicit system: ActorSystem) starts route listeners defined in [[Settings]].
  */
class HttpModule private (settings: Settings*)(system: ActorSystem) extends Module {
  import HttpModule._

  private var routerActors = List.empty[ActorRef]

  override def initialize(): Unit = {
    settings.foreach { setting =>
      // Each supervisor is named after its setting, so two settings with the same name make
      // actorOf reject the second.
      routerActors ::= system.actorOf(RouterActor.supervisedProps(setting), s"${setting.name}-supervisor")
    }
  }

  override def shutdown(): Unit = {
    routerActors.foreach { routerActor =>
      system.stop(routerActor)
    }
    _instance = None
  }
}

object HttpModule {
  private[HttpModule] var _instance: Option[HttpModule] = None
  def instance(settings: Settings*)(implicit system: ActorSystem): HttpModule =
    // While a module exists, the settings passed to later calls are ignored.
    _instance.getOrElse {
      val newInstance = new HttpModule(settings.toSet.toSeq: _*)(system)
      _instance = Some(newInstance)
      newInstance
    }

  private object RouterActor {
    case object Start
    case object Stop

    private[HttpModule] def supervisedProps(settings: Settings): Props =
      // The child restarts only after a failure, waiting between 1 and 5 seconds with up to 50%
      // random jitter.
      BackoffSupervisor.props(BackoffOpts.onFailure(Props(new RouterActor(settings)), settings.name, 1.second, 5.seconds, 0.5))
  }

  private[HttpModule] class RouterActor private (settings: Settings) extends Actor with ActorLogging {
    import RouterActor._

    implicit val system = context.system
    implicit val materializer = ActorMaterializer()(context)
    implicit val dispatcher = system.dispatcher

    private var shutdown: Option[KillSwitch] = None

    override def preStart(): Unit = {
      // The supervisor recreates the actor after each failure, so the bind is retried every time.
      self ! Start
      super.preStart()
    }

    override def postStop(): Unit = {
      shutdown.foreach(_.shutdown())
      super.postStop()
    }

    override def receive: Receive = idle

    private def idle: Receive = {
      case Start =>
        log.info("{} starts listening [{}:{}]", settings.name, settings.interface, settings.port)
        val (killSwitch, bindingDone) =
          Http()
            .bind(settings.interface, settings.port)
            .viaMat(KillSwitches.single)(Keep.right)
            .toMat(Sink.foreach { connection =>
              connection.handleWith(settings.routes.routes)
            })(Keep.both)
            .run()
        shutdown = Some(killSwitch)
        // A failed bind comes back as Status.Failure, which the active state handles.
        bindingDone.pipeTo(self)
        context.become(active)

      case Stop =>
    }

    private def active: Receive = {
      case Failure(e) =>
        // Rethrowing the error hands the bind failure to the backoff supervisor.
        throw e

      case Stop =>
        log.info("{} stops listening", settings.name)
        shutdown.foreach(_.shutdown())
        // Going back to idle lets a later Start bind again.
        context.become(idle)

      case Start =>
    }
  }
}
