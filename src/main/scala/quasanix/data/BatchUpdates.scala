package quasanix.data

import shark.SharkEnv
import shark.LogHelper
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

object ParkingPanda extends App with LogHelper { 

    // Define the required parameters
    val required = List('table, 'path)

    // Define the optional parameters
    val optional = Map(
        "--hadoop" -> 'hadoop,
        "--segment" -> 'segment,
        "--where" -> 'where,
        "--send-api" -> 'api
    )

    // Set the default options
    var defaultOptions = Map(
        'hadoop -> "hdfs://namenode.example:8020/",
        'segment -> "1656638:2",
        'where -> "1=1",
        'api -> "true"
    )

    // Define a function to parse the options
    def parseOptions(args: List[String], required: List[Symbol], optional: Map[String, Symbol], options: Map[Symbol, String]) : Map[Symbol, String] = {
        args match {
            case key :: value :: tail if optional.get(key) != None => parseOptions(tail, required, optional, options ++ Map(optional(key) -> value))
            case inputValue :: tail if required != Nil => parseOptions(tail, required.tail, optional, options ++ Map(required.head -> inputValue))
            case Nil => options
            case _ => {
                printf("unknown argument(s): %s\n", args.mkString(", "))
                sys.exit(1)
            }
        }
    }

    /*
    Extract the new options
     */

    val options = parseOptions(args.toList, required, optional, defaultOptions)

    /*
    FILE SYSTEM
    Requires some hadoop intiation/
     */

    val conf = new Configuration()
    conf.set("fs.defaultFS", options('hadoop))
    val segment = options('segment)
    val where = options('where)

    val conf_path = new Path("/")
    val fs = conf_path.getFileSystem(conf)

    /*
    BATCH PROCESSING
     */

    // Start SharkContext
    val sc = SharkEnv.initWithSharkContext()
    val distinctUIDs = s"""select distinct(uid), "$segment" as segment from approved_data where $where"""

    // Configure the number of map and reduce tasks
    sc.sql("set shark.map.tasks=300")
    sc.sql("set mapred.reduce.tasks=300")

    val result = sc.sql(distinctUIDs, 1000000)

    println(result.length)

    val formatted_results = result.map(_.replace("\t", ",")).mkString("\n")

    println(formatted_results)

    // Send the segment batch to the AppNexus API
    if(options('api) == "true") {
        val api = new AppNexus.API("api-user@mail.example","PASSWORD_PLACEHOLDER", "2024")
        api.auth()
        api.submitBatchSegments(formatted_results)
    }

    System.exit(0)

    

}
