/*
 * Keeps a Hive table's partition list in step with name=value folders under a file-system path,
 * using a SharkContext. findFSPartitions walks the folders recursively into a Partition tree.
 * newPartitions, existingPartitions and missingPartitions expand that tree with getPartitions and
 * compare each chain, joined as name=value with slashes, against the rows of "show partitions".
 * addPartitions and removePartitions issue ALTER TABLE statements for the differences, and
 * rechunkPartitions rewrites registered partitions from fromTableName. Every call lists the file
 * system and queries Hive afresh, so nothing is cached between calls.
 */
package quasanix.data

import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.fs.Path
import shark.SharkContext
import shark.LogHelper

class PartitionedTable(fs: FileSystem, sc: SharkContext, tableName: String, fromTableName: String, fsPath: String) extends LogHelper {

    val path = new Path(fsPath)
    val filter = new CustomPathFilter()

    /**
     * Returns at most 1000000 rows, each a slash-joined chain such as day=1/hour=2.
     */
    def hivePartitions: Seq[String] = sc.sql(s"show partitions $tableName", 1000000)

    /**
     * Doubles any backtick inside the name, so a`b becomes `a``b`.
     */
    private def quoteName(name: String): String = "`" + name.replace("`", "``") + "`"

    /**
     * Backslashes are escaped first so the backslash added before a quote is not doubled, e.g.
     * it's becomes 'it\'s'.
     */
    private def quoteValue(value: String): String =
        "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

    def findFSPartitions(path: Path, parents: Array[Partition] = Array()): Array[Partition] = { 
        val files = fs.listStatus(path, filter)
        // Only folders named name=value are partitions; others, such as a job's temporary folder, are skipped.
        val dirFileStatuses = files.filter(file => file.isDirectory && file.getPath.getName.contains("="))
        // The greedy prefix skips to the last slash, so for .../day=1 the name is day and the
        // value is 1, and k=a=b gives name k and value a=b.
        val partitionRegEx = """.*/(.*?)=(.*?)$""".r

        dirFileStatuses.map(dir => {
            // The pattern needs an = in the last segment, which the folder filter above supplies.
            val partitionRegEx(name, value) = dir.getPath.toString
            val partition = new Partition(fs, name, value, dir.getPath, parents)
            // Each child gets the whole ancestor chain, from the root folder down to itself.
            val parentPartitions = parents ++ Array(partition)
            val subPartitions = findFSPartitions(dir.getPath, parentPartitions)
            if(subPartitions.length > 0) partition.addSubPartitions(subPartitions)
            partition
        })
    }

    def fsPartitions: Array[Partition] = findFSPartitions(path)

    def newPartitions: Array[Partition] = {
        val fsParts = fsPartitions.flatMap(_.getPartitions)
        val existingPaths = hivePartitions
        fsParts.filter(partition => {
            val partitionString = partition.getPartitionChain.map(partition => {
                s"${partition.name}=${partition.value}"
            }).mkString("/")
            // A partition counts as new only when no Hive row equals its chain string exactly.
            existingPaths.filter(_ == partitionString).length == 0
        })
    }

    def existingPartitions: Array[Partition] = {
        val fsParts = fsPartitions.flatMap(_.getPartitions)
        val existingPaths = hivePartitions
        fsParts.filter(partition => {
            val partitionString = partition.getPartitionChain.map(partition => {
                s"${partition.name}=${partition.value}"
            }).mkString("/")
            existingPaths.filter(_ == partitionString).length > 0
        })
    }    

    /**
     * Works the other way: Hive rows with no matching folder become DROP PARTITION specs such as
     * `day`='1',`hour`='2'.
     */
    def missingPartitions: Seq[String] = {
        val existingParts = hivePartitions
        val fsParts = fsPartitions.flatMap(_.getPartitions)
        val fsPartsStrings = fsParts.map(_.getPartitionChain.map(partition => {
            s"${partition.name}=${partition.value}"
        }).mkString("/"))
        existingParts.filter(partition => {
            fsPartsStrings.filter(_ == partition).length == 0
        }).map(partition => {
            partition.split("/").map(part => {
                // Only the first two pieces are used, so a=b=c gives key a and value b.
                val key :: value :: xs = part.split("=").toList
                s"${quoteName(key)}=${quoteValue(value)}"
            }).mkString(",")
        })
    }

    def removePartition(partitionString: String): Unit = {
        val sql = s"ALTER TABLE ${tableName} DROP PARTITION ($partitionString)"
        logInfo(sql)
        sc.sql(sql)
    }

    def addPartition(partition: Partition): Unit = {
        val partitionString = partition.getPartitionChain.map(partition => {
            s"${quoteName(partition.name)}=${quoteValue(partition.value)}"
        }).mkString(",")

        val sql = s"ALTER TABLE ${tableName} ADD PARTITION ($partitionString)"
        logInfo(sql)
        sc.sql(sql)
    }

    def rechunkPartition(partition: Partition, size: Long) = {
        // The count returned by rechunk is compared with fileCount and also used as both the map
        // and reduce task count.
        val mappers = partition.rechunk(size)
        // Only rewrite when the partition has more files than the target mapper count
        if(partition.fileCount > mappers){
            val partitionString = partition.getPartitionChain.map(partition => {
                s"${quoteName(partition.name)}=${quoteValue(partition.value)}"
            }).mkString(",")

            val whereString = partition.getPartitionChain.map(partition => {
                s"${quoteName(partition.name)}=${quoteValue(partition.value)}"
            }).mkString(" and ")

            // Builds a literal alternation of the partition column names; Hive's backquoted regex
            // column `(day|hour)?+.+` then selects every column except day and hour.
            val partitionColString = partition.getPartitionChain.map(partition => {
                java.util.regex.Pattern.quote(partition.name).replace("`", "``")
            }).mkString("|")

            val sql = s"""INSERT OVERWRITE TABLE ${tableName} PARTITION($partitionString) SELECT `(${partitionColString})?+.+` FROM ${fromTableName} WHERE $whereString"""
            logInfo(sql)
            // Both settings run before the INSERT so that the rewrite uses the computed task
            // counts.
            sc.sql(s"set shark.map.tasks=${mappers}")
            sc.sql(s"set mapred.reduce.tasks=${mappers}")
            sc.sql(sql)
        }
    }

    def removePartitions: Unit = {
        missingPartitions.map(removePartition)
    }

    def addPartitions: Unit = {
        newPartitions.map(addPartition)
    }

    def rechunkPartitions(size: Long, partitionFilter: Partition => Boolean = Utils.defaultPartitionFilter): Unit = {
        // Only partitions already registered in Hive and accepted by partitionFilter are
        // rewritten.
        existingPartitions.filter(partitionFilter).map(partition => {
            rechunkPartition(partition, size)
        })
    }
}
