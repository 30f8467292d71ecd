/*
 * Bundles an interface, port and routes with an optional router name.
 */
package akka.contrib.modules.http

case class Settings(interface: String, port: Int, routes: Routes, routerName: Option[String]) {
  /**
   * Without routerName, "localhost" and 8080 give "localhost:8080".
   */
  def name = routerName.getOrElse(s"$interface:$port")
}
