/*
 * Provides the route that every accepted connection is handled with.
 */
package akka.contrib.modules.http

import akka.http.scaladsl.server.Route

trait Routes {
  def routes: Route
}
