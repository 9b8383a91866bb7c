/*
 * Serializes access to a named lock file in two layers: an in-process ReentrantLock shared per
 * absolute path, and optionally an OS lock on that file. Callers must pair each lock call with one
 * unlock call on the same thread, because ReentrantLock.unlock throws when the current thread does
 * not hold it.
 */
package app.filelock

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.HashMap
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class FileLockManager(
  name: String,
  dir: File,
  val exclusive: Boolean
) {

  val lockFile: File = File(dir, "$name.lck")
  val lock: Lock

  var channel: FileChannel? = null

  companion object {
    // One in-process lock per lock file path, shared by all instances.
    @JvmField
    val LOCKS = HashMap<String, Lock>()
  }

  init {
    val keyName = lockFile.absolutePath
    // Instances for the same name and directory get the same ReentrantLock, so threads in this
    // process wait on each other before touching the file.
    synchronized(LOCKS) {
      var lockForName: Lock? = LOCKS[keyName]
      if (lockForName == null) {
        lockForName = ReentrantLock()
        LOCKS[keyName] = lockForName
      }
      lock = lockForName
    }
  }

  @JvmName("lock")
  public fun fileLockLock(exclusive: Boolean) {
    lock.lock()
    if (exclusive) {
      try {
        lockFile.parentFile?.mkdirs()
        val c = FileOutputStream(lockFile).channel
        try {
          c.lock()
        } catch (e: IOException) {
          try {
            c.close()
          } catch (_: IOException) {
          }
          throw e
        }
        channel = c
      } catch (_: IOException) {
        // If the file cannot be opened or locked, the in-process lock stays held and unlock must
        // still be called.
        channel = null
      }
    }
  }

  @JvmName("unlock")
  public fun fileLockUnlock() {
    try {
      channel?.close()
    } catch (_: IOException) {
    }
    lock.unlock()
  }
}
