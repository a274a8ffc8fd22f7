package quasanix.data

import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.Files
import scala.collection.JavaConverters._
import shark.SharkEnv

/** A temp folder for the files, warehouse and Derby metastore of the tests, set before Spark starts. */
object TestHive {
  val dir = Files.createTempDirectory("quasanix").toFile

  def hiveProps(folder: File) = Map(
    "spark.sql.warehouse.dir" -> s"$folder/warehouse",
    "spark.hadoop.javax.jdo.option.ConnectionURL" -> s"jdbc:derby:;databaseName=$folder/metastore;create=true")

  hiveProps(dir).foreach { case (key, value) => sys.props(key) = value }
  lazy val sc = SharkEnv.initWithSharkContext()

  def write(path: String, text: String): File = {
    val file = new File(dir, path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, text.getBytes)
    file
  }

  /** Runs a main class in a new JVM on the test classpath; returns its exit code and standard output. */
  def runJava(props: Map[String, String], stdin: String, main: String, args: String*): (Int, String) = {
    val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.filter(_.startsWith("--add-opens"))
    val command = Seq(sys.props("java.home") + "/bin/java", "-cp", sys.props("java.class.path")) ++ opens ++
      props.map { case (key, value) => s"-D$key=$value" } ++ (main +: args)
    val process = new ProcessBuilder(command: _*).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    process.getOutputStream.write(stdin.getBytes)
    process.getOutputStream.close()
    val out = scala.io.Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), out)
  }
}
