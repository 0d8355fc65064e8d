// Stand-in for the maker's job log, which can't be had here: lines go to standard output, and with
// no job server to ask, no execution is ever aborted.
package fr.aquasys.utils

class JobLogUtil {
  def log(jobExecutionId: Long, state: String, text: String, code: String): Unit =
    println(s"job $jobExecutionId [$state] $text ($code)")

  def checkExecutionAbort(jobExecutionId: Long): Unit = ()
}
