// Stand-in for Firebase Storage (a server that can't be reached here): keeps each object as a file under the app's
// files folder, storage/<bucket>/<path>, and answers through play-services Tasks like the real one.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FirebaseStorage private constructor(val bucket: String) {

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        // url is "gs://<bucket>"
        @JvmStatic
        fun getInstance(url: String) = FirebaseStorage(url.removePrefix("gs://").trimEnd('/'))
    }
}

class StorageReference internal constructor(val storage: FirebaseStorage, val path: String) {

    val file: File
        get() = File(FirebaseApp.getInstance().applicationContext.filesDir, "storage/${storage.bucket}/$path")

    fun child(pathString: String) = StorageReference(storage, listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Fails when the object does not exist or is larger than maxDownloadSizeBytes.
     */
    fun getBytes(maxDownloadSizeBytes: Long): Task<ByteArray> {
        // Reads synchronously and fails with plain IOExceptions, where Firebase fails with a
        // StorageException.
        val f = file
        return try {
            if (!f.isFile) {
                throw FileNotFoundException("Object does not exist at location: $path")
            }
            if (f.length() > maxDownloadSizeBytes) {
                throw IOException("Object at $path is larger than the maximum of $maxDownloadSizeBytes bytes")
            }
            Tasks.forResult(f.readBytes())
        } catch (e: IOException) {
            Tasks.forException(e)
        }
    }

    /**
     * Returns a finished Task, not Firebase's UploadTask.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> {
        val f = file
        return try {
            f.parentFile?.mkdirs()
            f.writeBytes(bytes)
            Tasks.forResult(UploadTask.TaskSnapshot(path, bytes.size.toLong()))
        } catch (e: IOException) {
            Tasks.forException(e)
        }
    }
}

class UploadTask private constructor() {
    data class TaskSnapshot(val path: String, val bytesTransferred: Long)
}
