package com.ty.qingsong.util.camera

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.ty.qingsong.MyApp
import java.io.File

object CameraFileUtil {

    /**
     * A new file for the cropped head picture: a MediaStore Uri on Android 11 and later, a File in
     * the app's Pictures folder before.
     */
    fun getHeadJpgFile(): Any? {
        val name = "head_${System.currentTimeMillis()}.jpg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            return MyApp.context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
        val dir = MyApp.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File(dir, name).apply { parentFile?.mkdirs() }
    }
}
