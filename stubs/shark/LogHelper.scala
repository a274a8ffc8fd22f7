// Stand-in for Shark's LogHelper (Shark is served only for Scala 2.10 on Java 7/8): logs through slf4j.
package shark

import org.slf4j.LoggerFactory

trait LogHelper {
  private lazy val log = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))

  def logInfo(msg: => String): Unit = if (log.isInfoEnabled) log.info(msg)
}
