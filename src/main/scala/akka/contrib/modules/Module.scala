package akka.contrib.modules

/**
 * A part of an application that is started by initialize() and stopped by shutdown().
 */
trait Module {
  def initialize(): Unit
  def shutdown(): Unit
}
