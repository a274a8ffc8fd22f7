/*
 * Command-line tool that opens a PartitionedTable over an HDFS filesystem and a Shark context,
 * then runs a comma-separated list of actions on it. Utils merges parsed arguments over default
 * options, builds the table and supplies partition filters. Main reads the options, creates the
 * table once and runs each action in order. When skip_current is true, rechunking uses a filter
 * that leaves out partitions newer than one hour ago.
 */
package quasanix.data

import shark._
import org.apache.hadoop.fs.{FileSystem,Path}
import org.apache.hadoop.conf.Configuration
import java.net.InetAddress

object Utils extends LogHelper {
  def PartitionedTableFactory(hadoop:String,table:String,sourceTable:String,path:String,jobName:String="Shark::" + InetAddress.getLocalHost.getHostName) : PartitionedTable = {
    /* Initialize Hadoop Filesystem object */
    val conf = new Configuration()
    val rootPath = new Path("/")
    // The default filesystem must be set before getFileSystem so that "/" resolves against the
    // given Hadoop URI.
    conf.set("fs.defaultFS",hadoop)
    val fs = rootPath.getFileSystem(conf)
    /* Initialize Shark/Spark Context */
    val sc = SharkEnv.initWithSharkContext(jobName)
    /* Initialize PartitionedTable object */
    new PartitionedTable(fs,sc,table,sourceTable,path)
  }

  /*
   * Parses options from Command Line arguments
   */
  def parseOptions(args:List[String],required:List[Symbol],optional:Map[String,Symbol],options:Map[Symbol,String]) : Map[Symbol,String] = {
    args match {
      case Nil => options
      // A flag and its value are taken together only when the flag is known. Any other token fills
      // the next required name, so "t s p --actions rechunk" gives table t, sourceTable s, path p
      // and actions rechunk.
      case key :: value :: tail if optional.get(key) != None => {
        parseOptions(tail, required, optional, options ++ Map(optional(key) -> value))
      } case key :: tail => required match {
        // Tokens left over once every required name is filled end the program with status 1.
        case Nil => {
          printf("unknown argument(s): %s\n", (key :: tail).mkString(", "))
          sys.exit(1)
        } case head :: tail2 => {
          parseOptions(tail, tail2, optional, options ++ Map(head -> key))
        }
      }
    }
  }

  /*
   * Example Partition Filter
   */
  def defaultPartitionFilter(p:Partition) : Boolean = {
    logInfo("defaultPartitionFilter")
    return true
  }

  val dateFormat = new java.text.SimpleDateFormat("yy-MM-dd")
  val hourFormat = new java.text.SimpleDateFormat("HH")

  def maxDatePartitionFilter(datetime:java.util.Date, p:Partition) : Boolean = {
    val partitionMap = p.fullNameMap
    val dateString = dateFormat.format(datetime)
    val hourString = hourFormat.format(datetime)
    // This compares strings, which follows time order because every field is zero-padded. At the
    // same date, hour 13 against a cutoff hour of 12 makes isCurrent true, so the partition is
    // excluded.
    val isCurrent = (partitionMap.getOrElse("date","") + "-" + partitionMap.getOrElse("hour","")) > (dateString + "-" + hourString)
    logInfo(partitionMap.getOrElse("date","") + s":$dateString," + partitionMap.getOrElse("hour","") + s":$hourString :: " + isCurrent)
    return !isCurrent
  }

  def hoursAgo(numHours:Integer) : java.util.Date = {
    val cal = java.util.Calendar.getInstance()
    // Calendar carries the subtraction across day boundaries, so the date part moves along with
    // the hour.
    cal.add(java.util.Calendar.HOUR_OF_DAY,-numHours)
    cal.getTime()
  }
}

object Main extends App with LogHelper {
  import Utils._

  /*
   * Define CLI Options
   */
  val required = List('table,'sourceTable,'path)
  val optional = Map("--hadoop" -> 'hadoop, "--actions" -> 'actions, "--skip_current" -> 'skip_current,
                     "--partition_size" -> 'partition_size)
  var defaultOptions = Map('hadoop -> "hdfs://namenode.example:8020/", 'actions -> "add", 'skip_current -> "true",
      'partition_size -> (64 * 1024 * 1024).toString)
  val options = parseOptions(args.toList, required, optional, defaultOptions)

  /*
   * Get Options
   */
  val tableName = options('table)
  val sourceTableName = options('sourceTable)
  val actions = options('actions)

  val hostName = java.net.InetAddress.getLocalHost.getHostName
  val jobName = s"Repartition[$tableName]{$actions}::$hostName"

  /*
   * Set up Partitioned Table
   */
  val pt = PartitionedTableFactory(
      options('hadoop),
      tableName,
      sourceTableName,
      options('path),
      jobName)

  /**
   * Only the exact string "true" turns skipping on.
   */
  val skipCurrent = options('skip_current) == "true"
  /**
   * The default is 64 * 1024 * 1024 = 67108864, and a non-numeric value makes toInt throw.
   */
  val chunkSize : Int = options('partition_size).toInt

  /*
   * Run Actions
   */
  var actionList = options('actions).split(",").toList
  runActions(actionList)

  /*
   * Recursively Run Desired Actions
   */
  def runActions(actions:List[String]) {
    actions match {
      case Nil => None
      case action :: tail => {
        // An action name that matches no case throws a MatchError, which stops the remaining
        // actions.
        action match {
          case "add" => pt.addPartitions
          case "rechunk" => {
            logInfo(s"Skip Current: $skipCurrent")
            pt.rechunkPartitions(chunkSize, skipCurrent match {
              // The cutoff is computed once, when rechunking starts, and is fixed into the filter
              // here.
              case true => maxDatePartitionFilter(hoursAgo(1), _)
              case false => defaultPartitionFilter
            })
          } case "remove" => pt.removePartitions
        }
    	logInfo(action)
        runActions(tail)
      }
    }
  }
}
