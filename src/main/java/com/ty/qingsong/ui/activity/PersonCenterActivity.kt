/*
 * Shows and edits the signed-in user's profile: nickname, sex, birthday and avatar. It also links
 * to a password screen when the account has a mobile number. On start it asks the server for the
 * profile and for temporary OSS credentials. Every network callback turns its result into a
 * Message for one main-looper Handler, which updates the views and state by `what` code. The
 * avatar takes this path: picker dialog, permission request, camera or gallery, system crop, Glide
 * preview, then OSS upload. After the upload a change request saves the object URL, and that
 * change reloads the profile. The upload works only once the credential response has been stored.
 */
package com.ty.qingsong.ui.activity

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.loper7.date_time_picker.dialog.CardDatePickerDialog
import com.ty.qingsong.MyApp
import com.ty.qingsong.R
import com.ty.qingsong.base.BaseActivity
import com.ty.qingsong.entity.Oss
import com.ty.qingsong.entity.UserInfo
import com.ty.qingsong.http.httpBodyMap
import com.ty.qingsong.http.IHttpCallback
import com.ty.qingsong.http.OkhttpHelper
import com.ty.qingsong.http.sign
import com.ty.qingsong.livedatabus.LiveDataBus
import com.ty.qingsong.livedatabus.event.EVENT_MINEFRAGMENT
import com.ty.qingsong.util.DateUtils
import com.ty.qingsong.util.showToast
import com.ty.qingsong.util.camera.CameraFileUtil
import com.ty.qingsong.widget.ListDialog
import com.ty.qingsong.widget.PersonInfoBean
import com.ty.qingsong.widget.SingleEditDialog

import kotlinx.android.synthetic.main.activity_person_center.*

import java.io.File
import org.json.JSONObject

/**
 * The screen is its own click listener, and onClick sends each row's id to one dialog or action.
 */
class PersonCenterActivity : BaseActivity(),View.OnClickListener{

    private lateinit var tvSex: TextView
    private lateinit var tvName: TextView
    private  val TAKE_PHOTO = 1

    private  val PICTURE_CAPTURE = 2//相册选择照片标识

    /**
     * This is the crop target when CameraFileUtil hands back a File; workCropFun keeps it or
     * mUploadImageUri set, never both.
     */
    private var mUploadImageFile: File? = null
    /**
     * The Uri the gallery returned, kept as the last fallback for the upload source after
     * cropping.
     */
    private var imageUri: Uri? = null
    /**
     * Set only by a code-200 OSS_SUCCESS response; while null, a cropped avatar cannot be
     * uploaded.
     */
    private var ossConfigData: Oss.Data? = null
    /**
     * headFileName, bucketName and endpoint are written by toOss before the upload starts, and
     * HEAD_SUCCESS reads them to build the avatar URL.
     */
    private var headFileName:String = ""
    private var bucketName: String? = null
    private var endpoint: String? = null
    private var photoUri: Uri? = null // 调用照相机返回图片文件
    private var mUploadImageUri: Uri? = null //裁剪输出的图片文件
    private var imgPath: String? = null
    /**
     * The ids here are the values sent as "sex", and they match the mapping in LOAD_SUCCESS: 0 and
     * 1 are named, and any other value (here -1) shows as 保密.
     */
    private var sexList = mutableListOf(
        PersonInfoBean("男", 0),
        PersonInfoBean("女", 1),
        PersonInfoBean("保密", -1)
    )

    /**
     * Ids 0 and 1 choose camera or gallery in setPicture once permissions are granted.
     */
    private var selectPictureList = mutableListOf(
        PersonInfoBean("拍照", 0),
        PersonInfoBean("从相册选择", 1)
    )
    private val permissions: Array<String> = arrayOf(
        "Manifest.permission.CAMERA",
        "Manifest.permission.READ_EXTERNAL_STORAGE",
        "Manifest.permission.WRITE_EXTERNAL_STORAGE",
        "Manifest.permission.MANAGE_EXTERNAL_STORAGE"
    )
    /**
     * These are the `what` codes the handler switches on. LOAD_FAILURE is shared by all three HTTP
     * requests, so a failed profile, credential or change request all show the same toast.
     */
    private val LOAD_SUCCESS = 0
    private val LOAD_FAILURE = 1
    private val OSS_SUCCESS = 20
    private val MODIFY_SUCCESS = 30
    private val HEAD_SUCCESS = 40
    private val HEAD_FAILURE = 41

    override fun getLayoutResId() = R.layout.activity_person_center
    /**
     * The profile and OSS-credential requests start together. Their responses can arrive in either
     * order, and each is handled on its own.
     */
    override fun initView() {
        tv_title.text = "个人资料"
        tvSex = findViewById(R.id.tv_sex)
        tvName = findViewById(R.id.tv_name)
        tv_id_title.text = resources.getString(R.string.app_name)+"ID"
        linear_id.visibility = View.GONE
        linear_back.setOnClickListener(this)
        img_person.setOnClickListener(this)
        linear_id.setOnClickListener(this)

        linear_name.setOnClickListener(this)
        linear_sex.setOnClickListener(this)
        linear_birthday.setOnClickListener(this)
        linear_set_psw.setOnClickListener(this)
        getUserInfo()
        getOssConfiguration()
    }

    /**
     * A null view or an unlisted id matches no branch and does nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.linear_back ->{
                // EVENT_MINEFRAGMENT is sent before finish so listeners can reload the profile.
                LiveDataBus.send(EVENT_MINEFRAGMENT,"modify")
                finish()
            }
            R.id.linear_id ->{
                copyId()
            }
            R.id.linear_name ->{
                showNameDialog()
            }
            R.id.linear_sex ->{
                showSexDialog()
            }
            R.id.linear_birthday ->{
                showDateDialog()
            }
            R.id.linear_set_psw ->{
                toSetPsw()
            }
            R.id.img_person ->{
                setPicture()
            }
        }
    }

    /**
     * @description 设置头像
    */
    private fun setPicture() {
        // The dialog only reports the chosen entry; the camera or gallery opens later, inside the
        // permission callback.
        var dialog = ListDialog(this, selectPictureList)
        dialog.showDialog()
        dialog.setOnListSelectListener(object : ListDialog.OnListSelectListener{
            override fun setSelect(personInfoBean: PersonInfoBean) {

                // Camera and both storage permissions are requested for either choice, so even the
                // gallery needs camera permission first.
                XXPermissions.with(this@PersonCenterActivity)
                    .permission(Permission.CAMERA)
                    .permission(Permission.READ_EXTERNAL_STORAGE)
                    .permission(Permission.WRITE_EXTERNAL_STORAGE)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(
                            permissions: MutableList<String>?,
                            all: Boolean
                        ) {
                            // An id other than 0 or 1 grants the permissions but opens nothing.
                            when(personInfoBean.id){
                                0 ->{
                                    takePicture()
                                }
                                1 ->{
                                    choosePicture()
                                }
                            }
                        }

                        override fun onDenied(
                            permissions: MutableList<String>?,
                            never: Boolean
                        ) {
                            // Any denial, partial or permanent, gives the same camera-denied
                            // toast, and no picture flow starts.
                            super.onDenied(permissions, never)
                            showToast("相机权限被拒绝授予")
                        }
                    } )
            }

        })
    }

    /**
     * @description 修改昵称
    */
    private fun showNameDialog() {
        // The dialog opens with the current label text as its initial content.
        var dialog:SingleEditDialog = SingleEditDialog(this,tvName.text.toString())
        dialog.showDialog()
        dialog.setOnEditListener(object :SingleEditDialog.OnEditListener{
            override fun editContent(content: String) {
                // The label changes before the request, and even for empty text; only non-empty
                // text is sent. After a successful send, the reload from MODIFY_SUCCESS overwrites
                // the label with the server's value.
                tvName.text = content
                if(content.isNotEmpty()){

                    modifyUserInfo("nickname", content)
                }
            }

        })
    }

    /**
     * @description 修改性别
    */
    private fun showSexDialog() {

        // The sex dialog uses the same ListDialog as the avatar picker, filled with sexList.
        var dialog = ListDialog(this, sexList)
        dialog.showDialog()
        dialog.setOnListSelectListener(object : ListDialog.OnListSelectListener{
            override fun setSelect(personInfoBean: PersonInfoBean) {
                tvSex.text = personInfoBean.name
                // The id goes as a string, so 保密 is sent as sex "-1".
                modifyUserInfo("sex", personInfoBean.id.toString())
            }

        })
    }

    /**
     * @description 修改出生年月
    */
    private fun showDateDialog() {
        var dialog = CardDatePickerDialog.builder(this)
            .setDisplayType(
                arrayListOf(
                    0,
                    1,
                    2
                )
            )
            .showBackNow(false)
            .setBackGroundModel(2)
            .setLabelText("年","月","日")
            .setOnChoose {
                // The chosen value is formatted once for the label and once for the request, both
                // as "yyyy-MM-dd", e.g. "1990-05-01".
                this.tv_birthday.text = DateUtils.switchPattern("yyyy-MM-dd",it)
                modifyUserInfo("birthday", DateUtils.switchPattern("yyyy-MM-dd",it))
            }
            .build()
        dialog.show()
    }

    /**
     * @description 跳转设置密码页面
     */
    private fun toSetPsw() {
        // MyApp.userData is what the last code-200 profile load stored, so this check depends on
        // getUserInfo having completed.
        var userData = MyApp.userData
        var mobile = userData?.user_info?.mobile
        // Null and empty mobile both count as no number.
        if (!TextUtils.isEmpty(mobile)){
            Intent(this,PswActivity::class.java).apply {
                putExtra("title", "设置登录密码")
            }.also {
                startActivity(it)
            }
        }else{
            showToast("请先使用手机号注册账号")
        }
    }

    /**
     * @description 打开相机
    */
    fun takePicture() {
        //启动拍照,并保存到临时文件
        val mIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val values = ContentValues()
        // Inserting an empty MediaStore row gives the camera a content Uri to write the full photo
        // into. The same Uri is later the crop input and an upload fallback.
        photoUri = contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        )
        Log.w("camera_log", "photoUri:" + photoUri?.authority + ",photoUri:" + photoUri?.path)
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        // Request code 102 is matched in onActivityResult, which starts the crop.
        startActivityForResult(mIntent, 102)
    }

    /**
     * Crops the picked or captured image to a square and sends it to a fresh destination. Request
     * code 103 then lets onActivityResult preview and upload the crop.
     */
    private fun workCropFun(imgPathUri: Uri?) {
        //裁剪图片并保存为文件
        var imageObject: Any? = null
        // Clearing both targets first keeps an earlier attempt's file out of this crop's upload.
        mUploadImageUri = null
        mUploadImageFile = null
        if (imgPathUri != null) {
            // The helper may return a Uri or a File, and the `is` checks below store whichever it
            // is. With any other type, both targets stay null.
            imageObject = CameraFileUtil.getHeadJpgFile()
            Log.d(TAG, "workCropFun: imageObject = " + imageObject)
            if (imageObject is Uri) {
                mUploadImageUri = imageObject
                Log.d(TAG, "workCropFun: uri imageObject = " + imageObject)
            }
            if (imageObject is File) {
                mUploadImageFile = imageObject
                Log.d(TAG, "workCropFun:file imageObject = " + imageObject)
            }

            // The crop is 1:1 at 150 by 150 pixels, JPEG, and `return-data` false, so the result
            // is written to EXTRA_OUTPUT rather than returned in the Intent.
            val mIntent = Intent("com.android.camera.action.CROP").apply {
                // 需要加入uri读取权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                setDataAndType(imgPathUri, "image/*")
                putExtra("crop", "true")
                putExtra("aspectX", 1)
                putExtra("aspectY", 1)
                putExtra("outputX", 150)
                putExtra("outputY", 150)
                putExtra("scale", true)
                putExtra("return-data", false)
                putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                putExtra("noFaceDetection", true)
                // Android 11 及以上直接输出到 Uri，否则输出到文件
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Log.d(
                        this@PersonCenterActivity.TAG,
                        "workCropFun:SDK_INT > R mUploadImageUri = $mUploadImageUri"
                    )
                    putExtra(MediaStore.EXTRA_OUTPUT, mUploadImageUri)
                } else {
                    val imgCropUri = Uri.fromFile(mUploadImageFile)
                    Log.d(
                        this@PersonCenterActivity.TAG,
                        "workCropFun:SDK_INT <= R imgCropUri = $imgCropUri"
                    )
                    putExtra(MediaStore.EXTRA_OUTPUT, imgCropUri)
                }
            }
            // This runs only for a non-null source; a null Uri from the gallery starts no crop.
            startActivityForResult(mIntent, 103)
        }
    }

    /**
     * @description 选择照片
    */
    fun choosePicture() {
        //调用系统相册
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The result comes back with PICTURE_CAPTURE (2) and is passed straight to workCropFun.
        startActivityForResult(intent, PICTURE_CAPTURE)
    }

    /**
     * @description 获取本地保存文件的路径
    */
    private fun getFilePath(dir: String): String {
        var dirPath: String
        dirPath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            getExternalFilesDir(dir)!!.absolutePath
        } else {
            filesDir.toString() + File.separator + dir
        }
        val file = File(dirPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        return dirPath
    }
    /**
     * Routes the three activity results in order: camera (102) and gallery (2) start a crop, and
     * the crop (103) triggers preview and upload. A result other than RESULT_OK, such as a cancel,
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            //获取选中的照片路径
            if (requestCode == 102) {
                //启动裁剪
                workCropFun(photoUri)
                Log.d(TAG, "onActivityResult: photoUri = "+photoUri)
            } else if (requestCode == PICTURE_CAPTURE) {
                // A missing Intent or data leaves uri null, so workCropFun starts no crop.
                val uri = data?.data
                //获得的是图片的uri地址
                imageUri = uri
                workCropFun(uri)
                Log.d(TAG, "onActivityResult: imageUri = "+uri)
            }else if (requestCode == 103){
                Log.d(TAG, "onActivityResult: mUploadImageUri = "+mUploadImageUri)
                // The crop output Uri is null when CameraFileUtil returned a File rather than a
                // Uri: the crop was written to that File.
                if (mUploadImageUri == null && mUploadImageFile != null){
                    // The fallbacks are tried in order: crop File, then camera Uri, then gallery
                    // Uri. photoUri and imageUri are not cleared between attempts, so a camera Uri
                    // from an earlier capture comes before the gallery Uri.
                    mUploadImageUri = Uri.fromFile(mUploadImageFile)
                } else if (mUploadImageUri == null && photoUri != null){
                    mUploadImageUri = photoUri
                } else if (mUploadImageUri == null && imageUri != null){
                    mUploadImageUri = imageUri
                }

                Log.d(TAG, "onActivityResult: mUploadImageUri = "+mUploadImageUri)
                // The preview loads the same Uri that toOss uploads.
                Glide.with(this)
                    .asBitmap()
                    .load(mUploadImageUri)
                    .into(img_person)

                // The STS credentials come from the config fetched in initView. If that response
                // has not arrived yet, or was not code 200, there is nothing to upload with.
                if (ossConfigData == null) {
                    handler.sendEmptyMessage(HEAD_FAILURE)
                    return
                }
                // Each credential field is read from ossConfigData; expiration is passed to toOss
                // as well.
                val bucketName =  ossConfigData?.BucketName

                val accessKeyId =  ossConfigData?.AccessKeyId

                val accessKeySecret=  ossConfigData?.AccessKeySecret

                val securityToken=  ossConfigData?.SecurityToken

                val expiration=  ossConfigData?.Expiration

                val endPoint=  ossConfigData?.Endpoint

                // toOss returns at once; the result comes later as HEAD_SUCCESS or HEAD_FAILURE.
                toOss(bucketName,accessKeyId,accessKeySecret,securityToken,expiration,endPoint)
            }
        }
    }

    /**
     * 根据uri图片地址获得bitmap
     *
     * @param uri uri
     * @return bitmap
     */
    private fun getBitmapFromUri(uri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            bitmap = null
        }
        return bitmap
    }

    /**
     * @description 获取用户信息
    */
    private fun getUserInfo() {
        var param = httpBodyMap()
        // The sign is computed over the map's contents, so it must be added after all other
        // fields.
        param.put("sign", param.sign())
        Log.d(TAG, "getUserInfo: param = "+param)
        // The callback only posts a Message. The main-looper handler does the parsing and view
        // updates on the UI thread.
        OkhttpHelper.post(param,"https://api.service.example/api/v1/user/info", MyApp.loginToken,object :IHttpCallback{
            override fun onSuccess(data: Any?) {

                Log.d(TAG, "onSuccess:User_Info data = $data")
                var message = Message()
                message.obj = data
                message.what = LOAD_SUCCESS
                handler.sendMessage(message)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = "+error)
                handler.sendEmptyMessage(LOAD_FAILURE)
            }

        })
    }

    /**
     * @description 获取oss配置信息
    */
    private fun getOssConfiguration() {
        var param = httpBodyMap()
        param.put("sign", param.sign())
        Log.d(TAG, "getUserInfo: param = "+param)
        // On success the raw body goes to the handler as OSS_SUCCESS; on failure the shared
        // LOAD_FAILURE toast is shown.
        OkhttpHelper.post(param,"https://api.service.example/api/v1/auth/ossStsToken", MyApp.loginToken,object :IHttpCallback{
            override fun onSuccess(data: Any?) {

                Log.d(TAG, "onSuccess:OssStsToken")
                var message = Message()
                message.obj = data
                message.what = OSS_SUCCESS
                handler.sendMessage(message)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = "+error)
                handler.sendEmptyMessage(LOAD_FAILURE)
            }

        })
    }

    /**
     * @description 修改用户信息
    */
    private fun modifyUserInfo(type: String, value: String) {

        var param = httpBodyMap()
        // The field name is used twice, as the key for the value and as "type". For example,
        // ("sex", "1") sends {sex=1, type=sex, sign=…}, with the sign computed last over both.
        param.put(type, value)
        param.put("type", type)
        param.put("sign", param.sign())
        Log.d(TAG, "modifyUserInfo: param = "+param)
        OkhttpHelper.post(param,"https://api.service.example/api/v1/user/changeInfo", MyApp.loginToken,object :IHttpCallback{
            override fun onSuccess(data: Any?) {

                Log.d(TAG, "onSuccess:Change_User_Info data = $data")
                var message = Message()
                message.obj = data
                message.what = MODIFY_SUCCESS
                handler.sendMessage(message)
            }

            override fun onFailed(error: Any?) {
                Log.d(TAG, "onFailed: error = "+error)
                handler.sendEmptyMessage(LOAD_FAILURE)
            }

        })
    }

    /**
     * Handles each result on the main looper by its `what` code. The LOAD_SUCCESS and OSS_SUCCESS
     * branches reject null or empty bodies and bodies starting with "<html>" before parsing with
     * Gson. Parse errors are caught and logged, and LOAD_SUCCESS also shows them as a toast.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                LOAD_SUCCESS -> {
                    try {

                        // The `return` leaves handleMessage for this message only; the handler
                        // keeps working.
                        if (msg.obj == null || msg.obj == "") {
                            showToast("当前没有数据")
                            return
                        } else {
                            if (msg.obj.toString().startsWith("<html>")) {
                                showToast("获取失败，请稍后重试")
                                return
                            }
                            var bean = Gson()
                                .fromJson(msg.obj as String, UserInfo.UserInfoBean::class.java)
                            // Any code other than 200 leaves the views and MyApp.userData
                            // unchanged, with no message.
                            if(bean.code == 200){
                                var data = bean.data
                                // This is assigned before the null check, so a code-200 response
                                // with null data clears the stored user.
                                MyApp.userData = data
                                if (data != null){
                                    val user_info = data.user_info
                                    Glide.with(this@PersonCenterActivity)
                                        .load(user_info.avatar)
                                        .error(R.mipmap.ic_mine_head)
                                        .into(img_person)

                                    tv_name.text = user_info.nickname
                                    // For example, sex 1 shows "女", while -1 or any unlisted value
                                    // shows "保密".
                                    tv_sex.text = when (user_info.sex){
                                        0 ->{
                                            "男"
                                        }
                                        1 ->{
                                            "女"
                                        }
                                        else ->{
                                            "保密"
                                        }
                                    }
                                    tv_birthday.text = user_info.birthday
                                    tv_id.text = user_info.id.toString()
                                }
                            }

                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "handleMessage: LOAD_SUCCESS Exception = $e")
                        showToast(e.toString())
                    }
                }
                // There is one generic toast for any of the three requests that fail.
                LOAD_FAILURE -> showToast("数据请求失败")
                OSS_SUCCESS -> {
                    try {

                        if (msg.obj == null || msg.obj == "") {
                            showToast("当前没有数据")
                            return
                        } else {
                            if (msg.obj.toString().startsWith("<html>")) {
                                showToast("获取失败，请稍后重试")
                                return
                            }
                            var bean = Gson()
                                .fromJson(msg.obj as String, Oss.OssBean::class.java)
                            // Only a code-200 response replaces ossConfigData. Otherwise it keeps
                            // its previous value, null at first, and the avatar upload cannot go
                            // ahead.
                            if(bean.code == 200){
                                var data = bean.data
                                ossConfigData = data
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "handleMessage: LOAD_SUCCESS Exception = $e")
                    }
                }
                MODIFY_SUCCESS -> {
                    // If the body is not JSON or has no integer "code", code is null and the
                    // failure toast shows.
                    val code = runCatching { JSONObject(msg.obj.toString()).getInt("code") }.getOrNull()
                    showToast(if (code == 200) "修改成功" else "修改失败")
                    // Reloads the profile so every label shows what the server holds after the
                    // change.
                    getUserInfo()
                }
                HEAD_SUCCESS ->{
                    // If any of the three is empty, the upload produces no change request and no
                    // message.
                    if (!TextUtils.isEmpty(headFileName)&&
                        !TextUtils.isEmpty(endpoint)&&
                        !TextUtils.isEmpty(bucketName)
                    ){
                        // The endpoint without its "http://" prefix.
                        val endpointHost = endpoint?.length?.let { endpoint?.substring(7, it) }

                        val currentUrl = "https://${bucketName}."+endpointHost+"/"+headFileName
                        modifyUserInfo("avatar",currentUrl)
                    }
                }
                HEAD_FAILURE -> {
                    showToast("头像保存失败")
                }
            }
        }
    }

    /**
     * @description 上传至OSS
     */
    private fun toOss(
        bucketName: String?,
        accessKeyId: String?,
        accessKeySecret: String?,
        securityToken: String?,
        expiration: String?,
        endPoint: String?
    ) {

        // The STS triple is passed straight to the provider; a new client is built for every
        // upload.
        var credentialProvider = OSSStsTokenCredentialProvider(accessKeyId,accessKeySecret,securityToken)

        var oss = OSSClient(MyApp.context,endPoint,credentialProvider)

        // The key takes DateUtils.curTime, so each upload stores a new object rather than
        // overwriting the last one.
        headFileName = "image/head"+DateUtils.curTime+".jpg"

        // These go into fields because HEAD_SUCCESS runs later on the handler, after this method
        // has returned.
        this.endpoint = endPoint
        this.bucketName = bucketName
        // The source is mUploadImageUri as resolved in onActivityResult. The callbacks run in the
        // SDK's own context, so they only post to the handler.
        oss.asyncPutObject(PutObjectRequest(bucketName,headFileName,mUploadImageUri), object :OSSCompletedCallback<PutObjectRequest, PutObjectResult>{
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                // HEAD_SUCCESS is posted before the logging, so the change request does not wait
                // for it.
                handler.sendEmptyMessage(HEAD_SUCCESS)
                val serverCallbackReturnBody = result.serverCallbackReturnBody
                Log.d(TAG, "PutObject UploadSuccess" + "\n"
                    + "ETag = " + result.eTag  + "\n" + "RequestId = " + result.requestId
                        + "\n" + "result = " + result + "\n" + "result serverCallbackReturnJson = " + serverCallbackReturnBody + "\n" + "request = " + request)
            }

            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                clientException?.printStackTrace()

                if (serviceException != null) {
                    Log.e(TAG, "ErrorCode =  " + serviceException.errorCode + "\n" + "RequestId = "
                            + serviceException.requestId + "\n" + "HostId = " + serviceException.hostId
                            + "\n" + "RawMessage = " + serviceException.rawMessage)
                }
                // Client-side and service-side failures both end in the same HEAD_FAILURE toast.
                // The Glide preview already shows the new image, and nothing reverts it.
                handler.sendEmptyMessage(HEAD_FAILURE)
            }

        } )
    }

    /**
     * @description 复制id
    */
    private fun copyId() {

    }


}
