// Stand-in for Shark (served only for Scala 2.10 on Java 7/8): SharkEnv and SharkContext hand the SQL
// on to a local SparkSession with Hive support, and SharkShell stands in for Shark's command line.
package shark

import org.apache.spark.sql.SparkSession

class SharkContext(session: SparkSession) {

  /** Runs one statement and returns at most maxRows rows, columns joined by a tab, a null as NULL. */
  def sql(cmd: String, maxRows: Int = 1000): Seq[String] =
    session.sql(cmd).take(maxRows).toSeq.map(_.toSeq.map(v => if (v == null) "NULL" else v.toString).mkString("\t"))
}

object SharkEnv {
  def initWithSharkContext(jobName: String = "Shark"): SharkContext = new SharkContext(
    SparkSession.builder().master("local[*]").appName(jobName).enableHiveSupport()
      // rechunk's SELECT names its columns with a Hive regex in backticks
      .config("spark.sql.parser.quotedRegexColumnNames", "true")
      .getOrCreate())
}

/** Runs the ';'-separated statements read from standard input and prints each statement's rows. */
object SharkShell extends App {
  val sc = SharkEnv.initWithSharkContext("SharkShell")
  scala.io.Source.stdin.mkString.split(";").map(_.trim).filter(_.nonEmpty).foreach(sc.sql(_, Int.MaxValue).foreach(println))
}
