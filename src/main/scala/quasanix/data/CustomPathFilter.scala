/*
 * Hadoop PathFilter that prints and rejects names starting with a dot, and accepts all others.
 */
package quasanix.data

import org.apache.hadoop.fs.{PathFilter, Path}

class CustomPathFilter extends PathFilter {

  def accept(path:Path):Boolean = {
    if (path.getName.startsWith(".")) {
      println(path.getName)
      false
    } else {
      true
    }
  }
}
