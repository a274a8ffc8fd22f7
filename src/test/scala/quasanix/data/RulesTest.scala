/*
 * Unit tests for Utils.parseOptions, Utils.maxDatePartitionFilter and the partition tree that
 * PartitionedTable reads from the file system.
 */
package quasanix.data

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.junit.Assert._
import org.junit.Test
import TestHive._

class RulesTest {

  /**
   * Builds a chain of Partitions, each one given the earlier ones as parents, and returns the
   * deepest. For example, date then hour gives the hour partition with the date one as its parent.
   */
  def chain(names: (String, String)*): Partition =
    names.foldLeft(Array[Partition]()) { case (parents, (name, value)) =>
      parents :+ new Partition(null, name, value, null, parents) }.last

  @Test def parseOptionsFillsPositionalsInOrderAndFlagsByName(): Unit = {
    val required = List('table, 'path)
    val optional = Map("--hadoop" -> 'hadoop)
    // Positionals fill the required keys in order, so t becomes table and p becomes path, while
    // --hadoop takes the next word. Defaults fill the keys that are absent, such as actions, and
    // given flags replace them, so hadoop is h, not d.
    assertEquals(Map('table -> "t", 'path -> "p", 'hadoop -> "h", 'actions -> "add"),
      Utils.parseOptions(List("t", "--hadoop", "h", "p"), required, optional, Map('hadoop -> "d", 'actions -> "add")))
    // a flag given last has no value, so it is taken as a positional
    assertEquals(Map('table -> "t", 'path -> "--hadoop"), Utils.parseOptions(List("t", "--hadoop"), required, optional, Map()))
  }

  @Test def maxDatePartitionFilterKeepsOnlyPartitionsUpToTheGivenHour(): Unit = {
    // The limit is 07:00 on 15-03-02. The same hour and any hour of an earlier day are kept, and a
    // later hour or day is dropped. A chain with no date is kept.
    val at = new java.text.SimpleDateFormat("yy-MM-dd HH").parse("15-03-02 07")
    def kept(names: (String, String)*) = Utils.maxDatePartitionFilter(at, chain(names: _*))
    assertTrue(kept("date" -> "15-03-02", "hour" -> "07"))
    assertTrue(kept("date" -> "15-03-01", "hour" -> "23"))
    assertFalse(kept("date" -> "15-03-02", "hour" -> "08"))
    assertFalse(kept("date" -> "15-03-03", "hour" -> "00"))
    assertTrue(kept("hour" -> "23"))
  }

  @Test def partitionsAreTheLeavesOfTheFolderTree(): Unit = {
    write("tree/a=1/part-0", "x" * 250)
    write("tree/b=2/c=3/part-0", "x")
    write("tree/b=2/c=4/part-0", "x")
    val fs = FileSystem.getLocal(new Configuration())
    // No Shark context is needed just to list folders. b=2 has partition subfolders, so only its
    // children count as leaves.
    val leaves = new PartitionedTable(fs, null, "t", "s", s"$dir/tree").fsPartitions.flatMap(_.getPartitions)
    assertEquals(Set("a=1", "b=2/c=3", "b=2/c=4"), leaves.map(_.getPartitionChain.map(p => p.name + "=" + p.value).mkString("/")).toSet)
    val a = leaves.find(_.name == "a").get
    assertEquals(1, a.fileCount)
    // One 250-byte file at 100 per chunk is expected to give 3, so the count rounds up.
    assertEquals(3, a.rechunk(100))
    assertEquals(Map("b" -> "2", "c" -> "4"), leaves.find(_.value == "4").get.fullNameMap)
    // When names repeat along the chain, the deeper value wins.
    assertEquals(Map("x" -> "2"), chain("x" -> "1", "x" -> "2").fullNameMap)
  }
}
