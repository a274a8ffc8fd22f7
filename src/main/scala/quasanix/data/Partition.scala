package quasanix.data

import org.apache.hadoop.fs.{FileSystem, Path}

/**
 * size, fileCount and directoryCount each fetch a fresh ContentSummary from fs. rechunk always
 * adds one: 250 bytes at chunk 100 gives 3, and 200 also gives 3.
 */
class Partition(fs:FileSystem, val name:String, val value:String, val path:Path, val parents:Array[Partition])   {

  var subPartitions:Array[Partition] = null

  /**
   * Add Sub Partition
   *
   * Adds a subpartition when recursively discovering partitions
   *
   * @param partitions an array of sub-partitions
   */
  def addSubPartitions(partitions:Array[Partition]):Unit = {
    this.subPartitions = partitions
  }

  /**
   * Get Partitions
   *
   * Recursively get all the partitions
   *
   * @return an array of partitions
   */
  def getPartitions:Array[Partition] = {
    // Returns leaves only, treating null and empty subPartitions alike. A root with A and B(B1,
    // B2) yields A, B1, B2.
    if (this.subPartitions != null && this.subPartitions.size > 0) {
      this.subPartitions.flatMap(_.getPartitions)
    } else {
      Array(this)
    }
  }

  /**
   * Get Partition Chain
   *
   * Get a full chain of the parent partitions, ending with this partition
   *
   * @return an array of parent partitions
   */
  def getPartitionChain:Array[Partition] = this.parents ++ Array(this)

  /**
   * Get Partition Chain Formatted
   *
   * Currently does nothing.
   */
  def getPartitionChainFormatted(formatter:Array[Partition]) = {

  }


  /**
   * Content Summary
   *
   * Gets a Hadoop ContentSummary of the given partition
   *
   * @see org.apache.hadoop.fs.ContentSummary
   */
  def contentSummary = this.fs.getContentSummary(this.path)

  /**
   * Size
   *
   * Gets the size of the partition
   */
  def size = this.contentSummary.getLength()

  /**
   * File Count
   *
   * Gets the number of files within the partition
   *
   * @return number of files
   */
  def fileCount = this.contentSummary.getFileCount()

  /**
   * Directory Count
   *
   * Gets the number of directory within the partition
   *
   * @return number of directories
   */
  def directoryCount = this.contentSummary.getDirectoryCount()

  /**
   * Rechunk
   *
   * Calculate the number of chunks
   *
   * @param chunkSize the size per chunk
   * @return the number of chunks of size chunkSize
   */
  def rechunk(chunkSize:Long) = this.size / chunkSize + 1

  /**
   * Built once on first use. If a name repeats in the chain, the later entry, nearest this
   * partition, wins.
   */
  lazy val fullNameMap = this.getPartitionChain.map({ x => (x.name, x.value) }).toMap

}
