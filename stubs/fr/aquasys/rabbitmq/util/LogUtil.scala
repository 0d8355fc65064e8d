// Stand-in for the maker's message-queue log, which can't be had here: lines go to standard output.
package fr.aquasys.rabbitmq.util

class LogUtil {
  def info(message: String): Unit = println(message)
}
