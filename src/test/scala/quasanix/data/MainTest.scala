/*
 * Integration tests that run Main.main on Hive external tables kept in the shared temp folder of
 * TestHive, then check the partitions the metastore lists and the files left on disk. The helper
 * table creates a comma-delimited table whose folder is dir/name. The helper main passes that
 * table, a source table named name_src, its folder, the local file system and an action list. Each
 * test uses its own table name, so all of them can share one Spark session and one folder.
 */
package quasanix.data

import java.io.File
import org.apache.hadoop.fs.FileUtil
import org.junit.Assert._
import org.junit.Test
import TestHive._

class MainTest {

  def table(name: String, partitionColumns: String = "`date` STRING, `hour` STRING"): Unit =
    sc.sql(s"CREATE EXTERNAL TABLE $name (uid STRING, n INT) PARTITIONED BY ($partitionColumns) " +
      s"ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' LOCATION '$dir/$name'")

  def main(name: String, actions: String): Unit =
    Main.main(Array(name, name + "_src", s"$dir/$name", "--hadoop", "file:///", "--actions", actions))

  def partitions(name: String) = sc.sql(s"show partitions $name").toSet

  /**
   * Names starting with a dot are dropped so that hidden files don't count as data files.
   */
  def files(folder: String) = new File(dir, folder).list.filterNot(_.startsWith(".")).sorted.toList

  /**
   * Partition 07 is registered before add runs, so add must also cope with a partition the table
   * already has. Hour 08 holds a _temporary subfolder yet is still expected as a partition, so
   * folders without '=' don't stop their parent from being a leaf.
   */
  @Test def addAddsEachLeafFolderTheTableLacks(): Unit = {
    write("t_add/date=15-03-02/hour=07/part-0", "u1,1\n")
    write("t_add/date=15-03-02/hour=08/part-0", "u2,2\n")
    write("t_add/date=15-03-03/hour=00/part-0", "u3,3\n")
    write("t_add/.staging/part-0", "hidden folders are skipped\n")
    write("t_add/tmp/part-0", "folders without '=' are skipped\n")
    write("t_add/date=15-03-02/hour=08/_temporary/part-0", "also inside a partition\n")
    table("t_add")
    sc.sql("ALTER TABLE t_add ADD PARTITION (`date`='15-03-02', `hour`='07')")
    main("t_add", "add")
    assertEquals(Set("date=15-03-02/hour=07", "date=15-03-02/hour=08", "date=15-03-03/hour=00"), partitions("t_add"))
    // Only u2 comes back, which shows the added partition reads from its own folder.
    assertEquals(Seq("u2"), sc.sql("SELECT uid FROM t_add WHERE `hour`='08'"))
  }

  @Test def addQuotesNamesAndValues(): Unit = {
    // The value contains a single quote, which add must still get into the table.
    write("t_quote/note=it's/part-0", "u1,1\n")
    table("t_quote", "note STRING")
    main("t_quote", "add")
    // show partitions escapes the quote
    assertEquals(Set("note=it%27s"), partitions("t_quote"))
  }

  @Test def removeDropsPartitionsWhoseFolderIsGone(): Unit = {
    write("t_remove/date=15-03-02/hour=07/part-0", "u1,1\n")
    write("t_remove/date=15-03-02/hour=08/part-0", "u2,2\n")
    table("t_remove")
    main("t_remove", "add")
    // The folder goes away after add has registered it, so remove has to notice the mismatch.
    FileUtil.fullyDelete(new File(dir, "t_remove/date=15-03-02/hour=08"))
    main("t_remove", "remove")
    assertEquals(Set("date=15-03-02/hour=07"), partitions("t_remove"))
  }

  @Test def rechunkRewritesPartitionsWithTooManyFilesButNotCurrentOnes(): Unit = {
    val now = new java.util.Date()
    // The partition for the present hour is built with the same formats Utils uses, so rechunk
    // should see it as current and leave it alone.
    val current = s"t_rechunk/date=${Utils.dateFormat.format(now)}/hour=${Utils.hourFormat.format(now)}"
    for (i <- 1 to 3) {
      write(s"t_rechunk/date=15-03-02/hour=07/part-$i", s"u$i,$i\n")
      write(s"$current/part-$i", s"c$i,$i\n")
    }
    // The source table holds the same three rows, with date and hour as plain columns.
    write("t_rechunk_src/part-0", "u1,1,15-03-02,07\nu2,2,15-03-02,07\nu3,3,15-03-02,07\n")
    sc.sql("CREATE EXTERNAL TABLE t_rechunk_src (uid STRING, n INT, `date` STRING, `hour` STRING) " +
      s"ROW FORMAT DELIMITED FIELDS TERMINATED BY ',' LOCATION '$dir/t_rechunk_src'")
    table("t_rechunk")
    // rechunk sees only the partitions that add, listed first, has just added
    main("t_rechunk", "add,rechunk")
    // Three one-row files should be rewritten as fewer files, with every row kept.
    assertTrue(files("t_rechunk/date=15-03-02/hour=07").size < 3)
    assertEquals(Seq("u1", "u2", "u3"), sc.sql("SELECT uid FROM t_rechunk WHERE `hour`='07'").sorted)
    assertEquals(List("part-1", "part-2", "part-3"), files(current))
  }

  @Test def unknownArgumentExitsWithOne(): Unit = {
    // This runs in its own JVM so that the exit code can be read; three positionals fill the
    // required slots, and "extra" is left over.
    val (code, out) = runJava(Map(), "", "quasanix.data.Main", "table", "source", "path", "extra")
    assertEquals(1, code)
    assertEquals("unknown argument(s): extra\n", out)
  }
}
