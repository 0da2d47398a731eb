/*
 * Lets a fragment pick, capture or reuse media, and uploads local picks to the server as
 * attachments. A menu click in onMenuItemClick shows a source dialog. Device and camera choices
 * first ask for runtime permissions through launchers registered on the fragment, then open a
 * picker or camera; server-side choices open the in-app media picker at once. The result comes
 * back through parseAttachment, which turns it into AttachModel objects and calls upload for local
 * files. upload asks the server for an upload URL, posts the file there and reports progress,
 * success and failure to the attachment and to mUploadListener. Capture flows keep attachmentUri
 * and mDirId between launch and result, so a capture result must be parsed on the same instance.
 */
package com.mt.app.spaces.classes

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.SparseArray
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.SpacesApp.Companion.runUI
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.WrapActivity
import com.mt.app.spaces.activities.anketa.fragments.AnketaEditFragment
import com.mt.app.spaces.activities.diary.fragments.CreateDiaryTopicFragment
import com.mt.app.spaces.activities.mail_dialog.fragments.TalkControlFragment
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.exceptions.FileSizeLimitException
import com.mt.app.spaces.exceptions.LoadException
import com.mt.app.spaces.fragments.LoadURLFragment
import com.mt.app.spaces.fragments.LocalMediaPickerFragment
import com.mt.app.spaces.fragments.MediaPickerFragment
import com.mt.app.spaces.fragments.TextareaFragment
import com.mt.app.spaces.interfaces.PermissionProcessor
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.pick.FilePickModel
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * mLimit caps how many items the pickers may return and is sent to them as "limit". activeAttach
 * is added to every picker intent and is passed back to mUploadListener.onUploaded with each
 * finished upload.
 */
class Uploader @JvmOverloads constructor(
    private val mContext: Context,
    private val mFragment: Fragment,
    private var mLimit: Int = 10,
    @JvmField val activeAttach: Boolean = false
) : PermissionProcessor {
    /**
     * Set by parseAttachment before any upload starts. upload adds it to each AttachModel and
     * calls onUploaded on it when the server returns the stored file.
     */
    @JvmField
    var mUploadListener: AttachModel.UploadListener? = null
    /**
     * Commands waiting on a permission answer, keyed by request code. Each one is removed on its
     * first lookup, so it runs at most once.
     */
    private val commandsForGranted = SparseArray<Command>()
    /**
     * File URI of the photo or video file a camera app is writing into. parseAttachment reads it
     * for capture results and resets it to null in its finally block.
     */
    var attachmentUri: Uri? = null
    /**
     * Target folder for uploads, set on every onMenuItemClick. A value of 0 or more is sent as
     * "dir"; DIR_SS (-1, also the default) sends "Ss"; DIR_ATT (-2) sends "Att"; lower values send
     * none of these.
     */
    @JvmField
    var mDirId: Int = -1
    /**
     * Extra parameters that every upload of this uploader carries (User_photo for an avatar).
     */
    private var mSpecialApiParams: ApiParams? = null

    /**
     * Replaces any earlier params rather than merging with them. upload appends them to the second
     * request after all fixed fields.
     */
    fun setSpecialApiParams(params: ApiParams) {
        mSpecialApiParams = params
    }

    /**
     * Pops the command for requestCode: it returns the command and clears the slot, or returns
     * null when none was stored.
     */
    private fun getCommandAfterGranted(requestCode: Int): Command? {
        val cmd = commandsForGranted[requestCode]
        commandsForGranted.remove(requestCode)
        return cmd
    }

    /**
     * Opens a local picker for type and tags it with action so the result can be routed. Above API
     * level Q, FILE uses the system document picker with multiple selection. Every other case,
     * including FILE on older levels, opens WrapActivity hosting LocalMediaPickerFragment with the
     * return flag, a hidden action bar, the type and mLimit.
     */
    private fun getFromLocalSpacesIntent(action: Int, type: Int) {
        val intent: Intent
        if (type == ObjectConst.TYPE.FILE && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            intent = Intent(Intent.ACTION_OPEN_DOCUMENT).also {
                it.addCategory(Intent.CATEGORY_OPENABLE)
                it.type = "*/*"
                it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                // The action travels as the "code" extra, since a launcher call takes no request
                // code.
                it.putExtra("code", action)
            }
        } else {
            intent = Intent(
                mContext,
                WrapActivity::class.java
            ).apply {
                putExtra("fragment", LocalMediaPickerFragment::class.java.name)
                val arguments =
                    Bundle().apply {
                        putBoolean("ret", true)
                        putBoolean("action_bar_hidden", true)
                        putInt("type", type)
                        putInt("limit", mLimit)
                    }
                putExtra("extra_bundle", arguments)
                putExtra("code", action)
            }
        }
        startUpload(intent)
    }

    /**
     * Opens the in-app picker over files already on the server for type, starts it right away and
     * also returns the intent. A folder id is passed only when dirId is positive, so 0 and the
     * negative DIR_ constants open the picker without a folder.
     */
    private fun getFromSpacesIntent(action: Int, type: Int, dirId: Int): Intent {
        val intent = Intent(mContext, WrapActivity::class.java)
        intent.putExtra("fragment", MediaPickerFragment::class.java.name)
        intent.putExtra("action_bar_hidden", true)
        val arguments = Bundle()
        arguments.putBoolean("ret", true)
        arguments.putInt("type", type)
        if (dirId > 0)
            arguments.putInt("id", dirId)
        arguments.putInt("limit", mLimit)
        intent.putExtra("extra_bundle", arguments)
        intent.putExtra("code", action)
        startUpload(intent)
        return intent
    }

    /**
     * Adds active_attach and launches the intent through the host fragment's own fileUpload
     * launcher. The four fragment types are checked one by one because each declares its own
     * launcher. Any other host fragment makes this throw, so an Uploader only works inside one of
     * these four.
     */
    private fun startUpload(intent: Intent) {
        intent.putExtra("active_attach", activeAttach)
        if (mFragment is TextareaFragment || mFragment is TalkControlFragment || mFragment is CreateDiaryTopicFragment || mFragment is AnketaEditFragment) {
            if (mFragment is TextareaFragment) {
                mFragment.fileUpload.launch(intent)
            } else if (mFragment is TalkControlFragment) {
                mFragment.fileUpload.launch(intent)
            } else if (mFragment is CreateDiaryTopicFragment) {
                mFragment.fileUpload.launch(intent)
            } else if (mFragment is AnketaEditFragment) {
                mFragment.fileUpload.launch(intent)
            } else {
                throw Exception("BAD UPLOAD FRAGMENT")
            }
        } else {
            throw Exception("NEED UPLOAD FRAGMENT")
        }
    }

    /**
     * Queues an upload of the file behind uri for picker and capture codes. A content URI is
     * resolved to a path with Toolkit.getPathFromUri; any other URI uses its own path. A null URI,
     * a null path or a missing file returns false without uploading. On success the model gets
     * mDirId and the File, and upload is handed to runUI, so true means the upload was scheduled,
     * not that it finished. Server-picker codes return false.
     */
    private fun uploadAttachment(ret: AttachModel, uri: Uri?, requestCode: Int): Boolean {
        if (uri == null) return false
        val path: String = (if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            Toolkit.getPathFromUri(uri)
        } else {
            uri.path
        }) ?: return false
        val f = File(path)
        if (!f.exists()) return false
        when (requestCode) {
            ACTION_GET_PICTURE, ACTION_TAKE_PICTURE, ACTION_GET_FILE, ACTION_TAKE_VIDEO, ACTION_GET_VIDEO, ACTION_GET_AUDIO -> {
                ret.dirId = mDirId
                ret.loadFile = f
                runUI { upload(ret) }
                return true
            }
        }
        return false
    }

    /**
     * The permission launchers are property initialisers, so they register while the Uploader is
     * built. AndroidX throws if a fragment registers after reaching STARTED, so the Uploader must
     * be created early in the fragment's life. Each callback stops with a snackbar if any
     * requested permission was denied; an empty result map passes through and opens the picker.
     */
    private val requestLocalPicture = mFragment.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        if (!result.isEmpty()) {
            for ((_, value) in result) {
                if (!value) {
                    (mFragment.activity as? AppActivity)?.showSnackBar(
                        SpacesApp.s(R.string.need_permission_to_pictures),
                        Snackbar.LENGTH_LONG
                    )
                    return@registerForActivityResult
                }
            }
        }
        getFromLocalSpacesIntent(ACTION_GET_PICTURE, ObjectConst.TYPE.PICTURE)
    }

    /**
     * Before starting the camera, creates the target image file and keeps its file URI in
     * attachmentUri for parseAttachment. The camera gets a FileProvider URI under the package name
     * plus ".provider" authority. It is started with the legacy startActivityForResult and
     * ACTION_TAKE_PICTURE, so its result reaches the fragment's onActivityResult rather than a
     * fileUpload launcher.
     */
    private val requestTakePicture = mFragment.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        if (!result.isEmpty()) {
            for ((_, value) in result) {
                if (!value) {
                    (mFragment.activity as? AppActivity)?.showSnackBar(
                        SpacesApp.s(R.string.need_permission_to_take_picture),
                        Snackbar.LENGTH_LONG
                    )
                    return@registerForActivityResult
                }
            }
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If creating the file throws an IOException, only the stack trace is printed: no camera
        // is opened and attachmentUri is left unchanged.
        try {
            val imageFile = Toolkit.createImageFile(mContext)
            // The plain file URI is kept here because parseAttachment later reads it through
            // uri.path, while the camera app itself only sees the FileProvider URI.
            attachmentUri = Uri.fromFile(imageFile)
            val photoURI =
                FileProvider.getUriForFile(
                    mContext,
                    mContext.applicationContext.packageName + ".provider",
                    imageFile
                )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Every app that could handle the capture intent gets read and write access to the
            // URI, because which one the user picks is not known in advance.
            val resInfoList = mContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName: String = resolveInfo.activityInfo.packageName
                mContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            mFragment.startActivityForResult(intent, ACTION_TAKE_PICTURE)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Same permission gate as requestLocalPicture, then opens the local video picker with
     * ACTION_GET_VIDEO.
     */
    private val requestLocalVideo = mFragment.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        if (!result.isEmpty()) {
            for ((_, value) in result) {
                if (!value) {
                    (mFragment.activity as? AppActivity)?.showSnackBar(
                        SpacesApp.s(R.string.need_permission_to_video),
                        Snackbar.LENGTH_LONG
                    )
                    return@registerForActivityResult
                }
            }
        }
        getFromLocalSpacesIntent(ACTION_GET_VIDEO, ObjectConst.TYPE.VIDEO)
    }

    /**
     * Used only below API 33, as the file menu shows. On newer levels the file picker opens
     * without a storage permission request.
     */
    private val requestLocalFile = mFragment.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        if (!result.isEmpty()) {
            for ((_, value) in result) {
                if (!value) {
                    (mFragment.activity as? AppActivity)?.showSnackBar(
                        SpacesApp.s(R.string.need_permission_to_files),
                        Snackbar.LENGTH_LONG
                    )
                    return@registerForActivityResult
                }
            }
        }
        getFromLocalSpacesIntent(ACTION_GET_FILE, ObjectConst.TYPE.FILE)
    }

    /**
     * Same gate for audio; the picker opens with ACTION_GET_AUDIO and the MUSIC type.
     */
    private val requestLocalMusic = mFragment.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        if (!result.isEmpty()) {
            for ((_, value) in result) {
                if (!value) {
                    (mFragment.activity as? AppActivity)?.showSnackBar(
                        SpacesApp.s(R.string.need_permission_to_music),
                        Snackbar.LENGTH_LONG
                    )
                    return@registerForActivityResult
                }
            }
        }
        getFromLocalSpacesIntent(ACTION_GET_AUDIO, ObjectConst.TYPE.MUSIC)
    }

    /**
     * Video capture follows the photo flow but also passes MAX_FILE_SIZE as the size limit. The
     * camera app is thus asked to stop recording at the same cap that upload enforces.
     */
    private val requestTakeVideo = mFragment.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result: Map<String, Boolean> ->
        if (!result.isEmpty()) {
            for ((_, value) in result) {
                if (!value) {
                    (mFragment.activity as? AppActivity)?.showSnackBar(
                        SpacesApp.s(R.string.need_permission_to_take_video),
                        Snackbar.LENGTH_LONG
                    )
                    return@registerForActivityResult
                }
            }
        }
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        try {
            val videoFile = Toolkit.createVideoFile(mContext)
            attachmentUri = Uri.fromFile(videoFile)
            val photoURI =
                FileProvider.getUriForFile(
                    mContext,
                    mContext.applicationContext.packageName + ".provider",
                    videoFile
                )
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_FILE_SIZE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            val resInfoList = mContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName: String = resolveInfo.activityInfo.packageName
                mContext.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            mFragment.startActivityForResult(intent, ACTION_TAKE_VIDEO)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the source dialog for a picture, video, file or audio menu id, and returns false for
     * any other id. type is a bit mask of LOCAL, CAPTURE, SPACES, LINK and REMOVE_AVATAR, but only
     * the picture dialog reads every bit. Video always offers device, capture and server and
     * checks only LINK; file and audio ignore type. For example, the default mask 7 shows three
     * picture entries, and 7 or LINK (15) adds a fourth for loading by link.
     */
    @JvmOverloads
    fun onMenuItemClick(menuId: Int, dirId: Int, type: Int = LOCAL or CAPTURE or SPACES): Boolean {
        // Stored before any dialog, so the folder is already set when a later picker result leads
        // to upload.
        mDirId = dirId
        var handled = true
        // actions is filled in the same order as the dialog labels, so the tapped index which maps
        // straight to an action.
        val actions = ArrayList<Int>(3)
        when (menuId) {
            R.id.picture -> {
                val labels = ArrayList<CharSequence>(3)
                // Infix and binds tighter than >, so this tests (type and LOCAL) > 0.
                if (type and LOCAL > 0) {
                    labels.add(SpacesApp.s(R.string.choose_from_device))
                    actions.add(LOCAL)
                }
                if (type and CAPTURE > 0) {
                    labels.add(SpacesApp.s(R.string.take_photo))
                    actions.add(CAPTURE)
                }
                if (type and SPACES > 0) {
                    labels.add(SpacesApp.s(R.string.photo_spaces))
                    actions.add(SPACES)
                }
                if (type and LINK > 0) {
                    labels.add(SpacesApp.s(R.string.load_by_link))
                    actions.add(LINK)
                }
                if (type and REMOVE_AVATAR > 0) {
                    labels.add(SpacesApp.s(R.string.delete_avatar))
                    actions.add(REMOVE_AVATAR)
                }
                val items = labels.toTypedArray()
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog).apply {
                    setIcon(R.drawable.ic_action_device_access_camera_light)
                    setTitle(R.string.photo)
                    setItems(items) { _: DialogInterface?, which: Int ->
                        val action = actions[which]
                        when (action) {
                            // From API 33, media access is granted per kind, such as
                            // READ_MEDIA_IMAGES; older levels ask for READ_EXTERNAL_STORAGE.
                            LOCAL ->
                                requestLocalPicture.launch(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                                    else
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                                )

                            // Capture also needs the camera permission, and the callback requires
                            // both permissions to be granted.
                            CAPTURE ->
                                requestTakePicture.launch(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
                                    else
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                                )

                            // Server files need no runtime permission, so the picker opens at
                            // once.
                            SPACES ->
                                getFromSpacesIntent(ACTION_GET_SPACES_PICTURE, ObjectConst.TYPE.PICTURE, dirId)

                            LINK -> LoadURLFragment.setupAndShow()
                            // Only posts a REMOVE_AVATAR event through Observation; nothing here
                            // removes the avatar.
                            REMOVE_AVATAR -> Observation.getInstance().post(Observation.REMOVE_AVATAR)
                        }
                    }
                    show()
                }
            }
            // Unlike the picture dialog, the first three entries are fixed here; type can only add
            // the link entry.
            R.id.video -> {
                val labels = arrayListOf<CharSequence>(
                    SpacesApp.s(R.string.choose_from_device),
                    SpacesApp.s(R.string.take_video),
                    SpacesApp.s(R.string.video_spaces)
                )
                actions.add(LOCAL)
                actions.add(CAPTURE)
                actions.add(SPACES)
                if (type and LINK > 0) {
                    labels.add(SpacesApp.s(R.string.load_by_link))
                    actions.add(LINK)
                }
                val items = labels.toTypedArray()
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog).apply {
                    setIcon(R.drawable.ic_video_dark)
                    setTitle(R.string.video)
                    setItems(items) { _: DialogInterface?, which: Int ->
                        val action = actions[which]
                        when (action) {
                            LOCAL ->
                                requestLocalVideo.launch(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
                                    else
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                                )

                            CAPTURE ->
                                requestTakeVideo.launch(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA)
                                    else
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                                )

                            SPACES -> getFromSpacesIntent(ACTION_GET_SPACES_VIDEO, ObjectConst.TYPE.VIDEO, dirId)
                            LINK -> LoadURLFragment.setupAndShow()
                        }
                    }
                    show()
                }
            }

            R.id.file -> {
                val items = arrayOf(
                    SpacesApp.s(R.string.choose_from_device),
                    SpacesApp.s(R.string.files_spaces)
                )
                actions.add(LOCAL)
                actions.add(SPACES)
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog).apply {
                    setIcon(R.drawable.ic_document_dark)
                    setTitle(R.string.file)
                    setItems(items) { _: DialogInterface?, which: Int ->
                        val action = actions[which]
                        when (action) {
                            // Below API 33, storage permission is asked for first. From 33 on, the
                            // picker opens directly, because getFromLocalSpacesIntent then uses
                            // the system document picker for FILE, which needs no storage
                            // permission.
                            LOCAL ->
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                                    requestLocalFile.launch(
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    ) // ACTION_GET_FILE
                                else
                                    getFromLocalSpacesIntent(ACTION_GET_FILE, ObjectConst.TYPE.FILE)

                            SPACES -> getFromSpacesIntent(ACTION_GET_SPACES_FILE, ObjectConst.TYPE.FILE, dirId)
                        }
                    }
                    show()
                }
            }
            // Audio offers only device and server sources.
            R.id.audio -> {
                val items = arrayOf<CharSequence>(
                    SpacesApp.s(R.string.choose_from_device),
                    SpacesApp.s(R.string.music_spaces)
                )
                actions.add(LOCAL)
                actions.add(SPACES)
                AlertDialog.Builder(mContext, R.style.Theme_Spaces_Dialog).apply {
                    setIcon(R.drawable.ic_audio_dark)
                    setTitle(R.string.music)
                    setItems(items) { _: DialogInterface?, which: Int ->
                        val action = actions[which]
                        when (action) {
                            LOCAL ->
                                requestLocalMusic.launch(
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                        arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
                                    else
                                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                                )

                            SPACES -> getFromSpacesIntent(ACTION_GET_SPACES_AUDIO, ObjectConst.TYPE.MUSIC, dirId)
                        }
                    }
                    show()
                }
            }
            else -> handled = false
        }
        return handled
    }

    fun onMenuItemClick(item: MenuItem, dirId: Int): Boolean {
        return onMenuItemClick(item.itemId, dirId = dirId)
    }

    /**
     * Stores a command to run once the permission request with this code is answered. A second
     * command for the same code replaces the first.
     */
    override fun addCommandAfterGranted(requestCode: Int, command: Command) {
        commandsForGranted.put(requestCode, command)
    }

    /**
     * Runs the stored command only if every result is PERMISSION_GRANTED. The command is removed
     * first in all cases, so a denial or an empty grantResults drops it for good.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val pending: Command? = getCommandAfterGranted(requestCode)
        if (pending != null && grantResults.isNotEmpty()) {
            for (res in grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) return
            }
            pending.execute()
        }
    }

    /**
     * Turns a picker or camera result into attachments. Local picks and captures are uploaded here
     * and returned as started uploads; server picks are returned as they are. A redirect request
     * relaunches a system picker and returns an empty list. Only items whose upload was started
     * are kept, so the list can be shorter than the number picked.
     */
    fun parseAttachment(requestCode: Int, data: Intent?, listener: AttachModel.UploadListener?): List<AttachModel> {
        mUploadListener = listener
        val ret: MutableList<AttachModel> = ArrayList()
        // A null result is still valid for a camera capture, whose file is known through
        // attachmentUri. Without either one there is nothing to parse.
        if(data == null) {
            if (attachmentUri == null) {
                SpacesApp.getInstance().showToast(R.string.illegal_attachment, Toast.LENGTH_SHORT)
                return ret
            }
        }
        try {
            if (data != null && data.getBooleanExtra("action", false)) {
                val type: Int = data.getIntExtra("type", ObjectConst.TYPE.FILE)
                var code = ACTION_GET_FILE
                var mime: String? = "*/*"
                if (type == ObjectConst.TYPE.FILE) {
                    code = ACTION_GET_FILE
                    mime = "*/*"
                } else if (type == ObjectConst.TYPE.MUSIC) {
                    code = ACTION_GET_AUDIO
                    mime = "audio/*"
                } else if (type == ObjectConst.TYPE.VIDEO) {
                    code = ACTION_GET_VIDEO
                    mime = "video/*"
                } else if (type == ObjectConst.TYPE.PICTURE) {
                    code = ACTION_GET_PICTURE
                    mime = "image/*"
                }
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    setType(mime)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                val chooser = Intent.createChooser(intent, null)
                chooser.putExtra("code", code)
                startUpload(chooser)
                return ret
            }
            // Builds one template model per request code. Unknown codes, or a null from
            // AttachModel.create, end parsing with an empty list.
            val model: AttachModel = when (requestCode) {
                ACTION_GET_SPACES_AUDIO, ACTION_GET_AUDIO -> AttachModel.create(ObjectConst.TYPE.MUSIC)

                ACTION_GET_SPACES_PICTURE, ACTION_GET_PICTURE, ACTION_TAKE_PICTURE -> AttachModel.create(ObjectConst.TYPE.PICTURE)

                ACTION_GET_VIDEO, ACTION_GET_SPACES_VIDEO, ACTION_TAKE_VIDEO -> AttachModel.create(ObjectConst.TYPE.VIDEO)

                ACTION_GET_SPACES_FILE, ACTION_GET_FILE -> AttachModel.create(ObjectConst.TYPE.FILE)

                else -> return ret
            } ?: return ret
            model.context = mContext
            // Capture codes fall to the final branch, which uploads the file at attachmentUri.
            when (requestCode) {
                // For local picks, the in-app picker returns FilePickModel items in "list", while
                // a system picker returns one URI in data or several in clipData.
                ACTION_GET_PICTURE,
                ACTION_GET_VIDEO,
                ACTION_GET_AUDIO,
                ACTION_GET_FILE -> {
                    if (data == null) return ret
                    val list =
                        data.getParcelableArrayListExtra<FilePickModel>("list")
                    if (list != null) {
                        for (m in list) {
                            // Each item gets its own clone of the template; a failed clone skips
                            // only that item.
                            val cloned: AttachModel = model.cloneOrNull() as AttachModel? ?: continue
                            cloned.previewUri = m.previewUri
                            cloned.ratio = m.ratio
                            // previewUri is also the file that is uploaded, and the item is kept
                            // only if uploadAttachment started its upload.
                            if (uploadAttachment(cloned, m.previewUri, requestCode))
                                ret.add(cloned)
                        }
                    } else {
                        // data.data is read only when clipData is null, so a single selection is
                        // counted once.
                        var uris = mutableListOf<Uri>()
                        val clipData = data.clipData
                        if (clipData == null) {
                            val toUri = data.data
                            toUri?.let { uris.add(it) }
                        } else {
                            for (i in 0 until clipData.itemCount) {
                                val item = clipData.getItemAt(i)
                                uris.add(item.uri)
                            }
                        }
                        for (uri in uris) {
                            // FileUtils.getRealPath turns the picked URI into a path string, and
                            // URIs it cannot resolve are skipped. The bytes are still read through
                            // the original URI, kept as uploadUri; the path only supplies
                            // uploadName and previewUri.
                            val path: String? = FileUtils.getRealPath(mContext, uri)
                            if (path != null) {
                                val pUri = path.toUri()
                                val cloned: AttachModel = model.cloneOrNull() as AttachModel? ?: continue
                                // The path string is parsed as a URI. If it still has the content
                                // scheme it is resolved once more; otherwise its path part gives
                                // the file name.
                                var p = if (ContentResolver.SCHEME_CONTENT == pUri.scheme) {
                                    Toolkit.getPathFromUri(pUri)
                                } else {
                                    pUri.path
                                }
                                if (p != null) {
                                    cloned.uploadName = File(p).name
                                }
                                cloned.previewUri = pUri
                                cloned.uploadUri = uri
                                if (upload(cloned)) ret.add(cloned)
                            }
                        }
                    }
                }

                // Server picks already exist remotely, so the returned AttachModels are added
                // unchanged and nothing is uploaded.
                ACTION_GET_SPACES_FILE,
                ACTION_GET_SPACES_AUDIO,
                ACTION_GET_SPACES_VIDEO,
                ACTION_GET_SPACES_PICTURE -> {
                    if (data == null) return ret
                    val list =
                        data.getParcelableArrayListExtra<AttachModel>("list")
                    if (list != null) {
                        for (m in list) {
                            ret.add(m)
                        }
                    }
                }

                else -> if (uploadAttachment(model, attachmentUri, requestCode)) ret.add(model)
            }
        } finally {
            // Cleared in every case, including early returns, so a stale capture file is never
            // uploaded by a later result.
            attachmentUri = null
        }
        return ret
    }

    /**
     * Starts an upload in two server calls and returns whether it was scheduled. It returns false
     * when the attachment has neither loadFile nor uploadUri, is EXTERNAL_VIDEO, or a synchronous
     * step throws. The network work runs inside runUI, so size checks and server errors arrive
     * later through the attachment's failure callbacks, not through this return value.
     */
    fun upload(attach: AttachModel): Boolean {
        if (attach.loadFile == null && attach.uploadUri == null) return false
        if (attach.type == ObjectConst.TYPE.EXTERNAL_VIDEO) return false
        // the screen that asked for the upload hears of its start, progress and failure
        mUploadListener?.let { attach.addUploadListener(it) }
        attach.onStartUpload()
        try {
            // First call: getUploadInfo with the attachment's upload type returns the URL the file
            // must be posted to.
            val params = ApiParams()
            params.put("Type", attach.uploadType)
            runUI {
                ApiQuery.post(ApiQuery.getAction("api/files"), "getUploadInfo", params)
                    .onSuccess { _, respUpload: JSONObject ->
                        try {
                            val uploadUrl = respUpload.getString("url")
                            try {
                                val up = ApiParams()
                                up.put("pchat", 1)
                                // loadFile wins when both are set. A file over MAX_FILE_SIZE
                                // throws here and ends in the catch below, which reports the
                                // failure on the UI thread.
                                if (attach.loadFile != null) {
                                    val file = attach.loadFile!!
                                    if (file.length() > MAX_FILE_SIZE) throw FileSizeLimitException(
                                        MAX_FILE_SIZE
                                    )
                                    up.put("myFile", file)
                                } else if (attach.uploadUri != null) {
                                    // For a URI, the size comes from uriSize. Its -1 for an
                                    // unknown size is never over the limit, so such content is
                                    // posted without a size check.
                                    if (uriSize(attach.uploadUri!!) > MAX_FILE_SIZE) throw FileSizeLimitException(
                                        MAX_FILE_SIZE
                                    )
                                    up.put(
                                        "myFile",
                                        attach.uploadUri!!,
                                        attach.uploadName!!
                                    )
                                }
                                up.put("add", 1)
                                up.put("file", 1)
                                up.put("json", 1)
                                // mDirId chooses the target: 5 sends dir=5, the default -1 sends
                                // Ss=1, and -2 sends Att=1.
                                if (mDirId > -1) {
                                    up.put("dir", mDirId)
                                } else if (mDirId == DIR_SS) {
                                    up.put("Ss", 1)
                                } else if (mDirId == DIR_ATT) {
                                    up.put("Att", 1)
                                }
                                // sid!! throws when there is no session id; the catch below
                                // reports that as a failed upload.
                                up.put("sid", SpacesApp.getInstance().sid!!)
                                up.put("hash", attach.hashCode())
                                mSpecialApiParams?.let { up.add(it) }
                                // Each upload gets its own tag, UPLOAD_TAG plus a fresh id from
                                // UploadID, stored on the attachment as loadingTag so the request
                                // and the attachment share it.
                                val tag: String = UPLOAD_TAG + UploadID.getID()
                                attach.loadingTag = tag
                                // Second call: the file goes to the returned URL with json=1
                                // appended, run through forceSync under the tag.
                                ApiQuery.post("$uploadUrl&json=1", null, up)
                                    .forceSync()
                                    .setTag(tag)
                                    .onSuccess { _, r ->
                                        try {
                                            // A response with "data" describes the stored file. It
                                            // is rebuilt as a new attachment through
                                            // Toolkit.getAttachmentFromMail, marked uploaded and
                                            // passed to mUploadListener with activeAttach; the
                                            // local attach only has loading cleared. A response
                                            // without "data" fails the local attach with the
                                            // server's code string.
                                            if (r.has("data")) {
                                                val attachJson =
                                                    r.getJSONObject("data")
                                                val uploaded =
                                                Toolkit.getAttachmentFromMail(attachJson, true)
                                                if (uploaded != null) {
                                                    uploaded.setUploaded()
                                                    attach.loading = false
                                                    // A music result must be a MusicAttachModel with a
                                                    // non-null audio, or the cast and !! throw. The
                                                    // JSONException catch below does not handle those.
                                                    if (uploaded.uploadType == ObjectConst.TYPE.MUSIC) {
                                                        uploaded as AttachModel.MusicAttachModel
                                                        uploaded.audio!!.title =
                                                            r.getJSONObject("data")
                                                                .getString("name")
                                                    }
                                                    mUploadListener?.onUploaded(
                                                        uploaded,
                                                        activeAttach
                                                    )
                                                }
                                            } else {
                                                val exc =
                                                    LoadException(ApiQuery.getCodeString(r))
                                                attach.onUploadFail(exc)
                                            }
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    }
                                    .onFailure { _, resp ->
                                        val exc = LoadException(
                                            if (resp != null) ApiQuery.getCodeString(
                                                resp
                                            ) else ""
                                        )
                                        attach.onUploadFail(exc)
                                    }
                                    .onProgress { loaded, total ->
                                        runUI {
                                            attach.setProgress(
                                                loaded.toInt(),
                                                total.toInt()
                                            )
                                            attach.fireOnProgress(
                                                loaded.toInt(),
                                                total.toInt()
                                            )
                                        }
                                    }
                                    .execute()
                            } catch (x: Exception) {
                                // Any exception while building or sending the second request,
                                // including FileSizeLimitException, puts the attachment in the
                                // error state and notifies its failure listeners.
                                runUI {
                                    attach.onError()
                                    attach.fireOnFailed(x)
                                }
                            }
                        } catch (e: JSONException) {
                            // A getUploadInfo reply without a "url" string fails the upload the
                            // same way.
                            attach.onError()
                            attach.fireOnFailed(e)
                        }
                    }
                    .onFailure { _, _ ->
                        attach.onError()
                    }
                    .execute()
            }
        } catch (e: Exception) {
            // Only failures thrown before the runUI block returns land here, and this is the only
            // path that returns false after the upload has started.
            attach.onError()
            attach.fireOnFailed(e)
            return false
        }
        return true
    }

    /**
     * Shows e.message in a selectable text view, padded by Toolkit.dp(8f) on every side, inside an
     * error dialog. context must not be null, or the !! throws inside runUI.
     */
    fun alertError(context: Context?, e: Exception) {
        runUI {
            val body = TextView(context)
            body.text = e.message
            body.setTextIsSelectable(true)
            val padding = Toolkit.dp(8f)
            body.setPadding(padding, padding, padding, padding)
            AlertDialog.Builder(context!!, R.style.Theme_Spaces_Dialog)
                .setTitle(R.string.error).setView(body)
                .show()
        }
    }

    /**
     * The new limit applies only to pickers opened afterwards, since it is copied into each
     * intent's bundle.
     */
    fun setLimit(i: Int) {
        mLimit = i
    }

    /**
     * Returns the size in bytes of the content behind uri, read from its asset file descriptor,
     * which use closes after reading. It returns -1 when the provider gives no descriptor or any
     * exception is thrown.
     */
    private fun uriSize(uri: Uri): Long {
        return try {
            mContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Request codes 1000 to 1009 tell results apart by source and media kind; the SPACES codes
     * mean files already on the server.
     */
    companion object {
        private const val ACTION_GET_SPACES_PICTURE = 1006
        private const val ACTION_GET_SPACES_VIDEO = 1008
        private const val ACTION_GET_SPACES_FILE = 1007
        const val ACTION_GET_PICTURE = 1000
        private const val ACTION_GET_FILE = 1002
        private const val ACTION_TAKE_PICTURE = 1001
        private const val ACTION_GET_AUDIO = 1005
        private const val ACTION_GET_VIDEO = 1004
        private const val ACTION_TAKE_VIDEO = 1003
        private const val HASH = 999
        /**
         * Evaluates to 209,715,200 bytes, typed as Long to compare with File.length and uriSize.
         */
        const val MAX_FILE_SIZE: Long = 200 * 1024 * 1024L
        /**
         * Prefix of every upload tag. It is a var, so a change affects only tags made afterwards.
         */
        var UPLOAD_TAG = "UPLOAD_TEMP"
        private const val ACTION_GET_SPACES_AUDIO = 1009
        /**
         * Bit flags for the type mask of onMenuItemClick, with values 1, 2, 4, 8 and 16, combined
         * with or.
         */
        const val LOCAL = 1
        const val CAPTURE = 1 shl 1
        const val SPACES = 1 shl 2
        const val LINK = 1 shl 3
        const val REMOVE_AVATAR = 1 shl 4
        /**
         * Negative folder markers for mDirId; any value of 0 or more is a real folder id.
         */
        const val DIR_SS = -1
        const val DIR_ATT = -2
    }
}
