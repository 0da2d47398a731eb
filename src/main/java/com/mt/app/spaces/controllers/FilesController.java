/*
 * Static helpers build ApiParams for the "api/files" and "api/attach" endpoints, post them through
 * ApiQuery and pass fields of the JSON reply to caller callbacks or toasts. The helpers that
 * change data (copy2me, delete, fileByLink and the hide/reveal pair) add the CK value from
 * SpacesApp, while the read helpers do not. The paged picture and video readers take the caller's
 * params and add Mode, O and L. The instance side is a RecyclerController keyed by InitParam
 * (object type and id) and paged by LoadParam (limit and offset).
 */
package com.mt.app.spaces.controllers;

import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.adapters.BaseRecyclerAdapter;
import com.mt.app.spaces.classes.api.ApiParams;
import com.mt.app.spaces.classes.api.ApiQuery;
import com.mt.app.spaces.classes.base.Command;
import com.mt.app.spaces.consts.FilesConst;
import com.mt.app.spaces.consts.ObjectConst;
import com.mt.app.spaces.fragments.AdultFragment;
import com.mt.app.spaces.models.base.BaseModel;
import com.mt.app.spaces.models.files.FilePageModel;
import com.mt.app.spaces.models.files.PictureModel;
import com.mt.app.spaces.models.files.VideoModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;

public class FilesController extends RecyclerController<FilesController.InitParam, FilesController.LoadParam> {

    /**
     * Receives the "fileId" and "url" reply fields, both when the copy succeeds and when the
     * server reports the file already exists.
     */
    public static interface Copy2MeSuccessCommand {
        public void execute(int newFileId, String url);
    }

    public static interface GetFilePageSuccessCommand {
        public void execute(FilePageModel filePage);
    }

    // Pictures
    public static interface GetPicturesProcessor {
        /**
         * offset is the offset that was requested, and count is the reply's "count" value, not the
         * size of the list.
         */
        public void onLoad(ArrayList<PictureModel> pictures, int offset, int count);
    }
    // Videos
    public static interface GetVideosProcessor {
        public void onLoad(ArrayList<VideoModel> videos, int offset, int count);
    }

    /**
     * Load params
     */
    public static class LoadParam extends RecyclerController.LoadParam {

        public LoadParam(int limit, int offset) {
            super(limit, offset);
        }

        @Override
        public String toString() {
            // For limit 10 and offset 0 this gives "L=10; O=0;".
            return "L=" + getLimit() + "; O=" + getOffset() + ";";
        }
    }

    /**
     * Initialization params
     */
    public static class InitParam extends RecyclerController.InitParam {

        /**
         * Both are boxed and may be null, and toString then prints "null", for example
         * "Ot=null;Oid=5".
         */
        Integer objectType;
        Integer objectId;

        public InitParam(Integer objectType, Integer objectId) {
            this.objectType = objectType;
            this.objectId = objectId;
        }

        @Override
        public String toString() {
            return "Ot=" + objectType + ";Oid=" + objectId;
        }
    }

    /**
     * A positive dirType saves into a directory: Ft carries the file type, Type carries the mapped
     * directory type and Dir carries dirId. Otherwise Type is ft itself and no directory is sent.
     */
    static public void copy2me(int dirType, int dirId, int ft, int fileId, String dir, boolean force, Copy2MeSuccessCommand command) {
        String action = ApiQuery.getAction("api/files");
        ApiParams params = new ApiParams();
        params.put("File_id", fileId);
        if (dirType > 0) {
            params.put("Ft", ft);
            params.put("Type", FilesConst.FILE_DIR_TYPE_TO_FILE_TYPE.get(dirType));
            params.put("Dir", dirId);
        } else params.put("Type", ft);
        // Sent as 1 on every call. The force argument only decides whether toasts are shown.
        params.put("Force", 1);
        params.put("CK", SpacesApp.getInstance().getCk());
        ApiQuery.post(action, "copy2me", params).onSuccess((code, response) ->{
            if (!force) {
                // MUSIC gets its own message, and every other type names the target directory
                // through the dir argument.
                if (ft == ObjectConst.TYPE.MUSIC) SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_music), Toast.LENGTH_SHORT);
                else SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_collection, dir), Toast.LENGTH_SHORT);
            }
            // If "fileId" or "url" is missing, the exception is printed and command does not run,
            // though the toast has already appeared.
            try { command.execute(response.getInt("fileId"), response.getString("url")); } catch (JSONException e) { e.printStackTrace(); }
            return Unit.INSTANCE;
        }).onFailure((code, response) -> {
            // optInt falls back to 0, so a reply without "exists" takes the error branch. A
            // positive value is handled like success, using the existing file's id and url.
            if (response.optInt("exists", 0) > 0) {
                if (!force) {
                    if (ft == ObjectConst.TYPE.MUSIC) SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_music), Toast.LENGTH_SHORT);
                    else SpacesApp.getInstance().showToast(SpacesApp.s(R.string.after_save_in_collection, dir), Toast.LENGTH_SHORT);
                }
                try { command.execute(response.getInt("fileId"), response.getString("url")); } catch (JSONException e) { e.printStackTrace(); }
            } else {
                // With force set, a real failure gives no feedback at all.
                if (!force) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
            }
            return Unit.INSTANCE;
        }).execute();
    }

    /**
     * No failure handler is registered, so command runs only on success and a failed delete passes
     * silently.
     */
    static public void delete(int ft, int fileId, Command command) {
        String action = ApiQuery.getAction("api/files");
        ApiParams params = new ApiParams();
        params.put("File_id", fileId);
        params.put("Type", ft);
        params.put("CK", SpacesApp.getInstance().getCk());
        ApiQuery.post(action, "delete", params)
                .onSuccess((code, response) -> {
                    command.execute();
                    return Unit.INSTANCE;
                }).execute();
    }

    /**
     * Asks the server to fetch a file from another site and attach it (attach/add; the file comes
     * back later as event 39). With no owner given, the file goes to the signed-in user.
     */
    static public void fileByLink(String url, int objectType, int ownerType, Runnable onSuccess) {
        // With no signed-in user, userProp is null and the owner id becomes 0. The file type is
        // passed as 0, which leaves Type out of the request.
        int userId = SpacesApp.getInstance().userProp() != null ? SpacesApp.getInstance().userProp().getUserId() : 0;
        fileByLink(url, objectType, ownerType, userId, 0, onSuccess);
    }

    static public void fileByLink(String url, int objectType, int ownerType, int ownerId, int fileType, Runnable onSuccess) {
        // Widens the owner id to long and passes no failure callback.
        fileByLink(url, objectType, ownerType, (long) ownerId, fileType, onSuccess, null);
    }

    // onFailure, when given, runs after the error toast.
    static public void fileByLink(String url, int objectType, int ownerType, long ownerId, int fileType, Runnable onSuccess, Runnable onFailure) {
        ApiParams params = new ApiParams();
        params.put("url", url);
        params.put("Ot", objectType);
        params.put("Owt", ownerType);
        params.put("Owid", ownerId);
        // A zero or negative fileType omits Type, so the server picks the type.
        if (fileType > 0) params.put("Type", fileType);
        params.put("CK", SpacesApp.getInstance().getCk());
        ApiQuery.post(ApiQuery.getAction("api/attach"), "add", params)
                .onSuccess((code, response) -> {
                    onSuccess.run();
                    return Unit.INSTANCE;
                })
                .onFailure((code, response) -> {
                    // A null response skips the toast, but onFailure still runs.
                    if (response != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
                    if (onFailure != null) onFailure.run();
                    return Unit.INSTANCE;
                }).execute();
    }

    /**
     * Shares changeVisibility with revealFile, and only the API method name differs.
     */
    static public void hideFile(int ft, int fileId, Runnable onSuccess) {
        changeVisibility("hideFile", ft, fileId, onSuccess);
    }

    static public void revealFile(int ft, int fileId, Runnable onSuccess) {
        changeVisibility("revealFile", ft, fileId, onSuccess);
    }

    // files/hideFile and files/revealFile take the same parameters as files/delete.
    static private void changeVisibility(String method, int ft, int fileId, Runnable onSuccess) {
        ApiParams params = new ApiParams();
        params.put("File_id", fileId);
        params.put("Type", ft);
        params.put("CK", SpacesApp.getInstance().getCk());
        ApiQuery.post(ApiQuery.getAction("api/files"), method, params)
                .onSuccess((code, response) -> {
                    // onSuccess is run without a null check, so callers must pass one.
                    onSuccess.run();
                    return Unit.INSTANCE;
                })
                .onFailure((code, response) -> {
                    // Unlike fileByLink, no caller failure callback exists here; a failure only
                    // shows a toast.
                    if (response != null) SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
                    return Unit.INSTANCE;
                }).execute();
    }

    /**
     * Sends no CK. The reply takes one of three paths: an adult-content gate, a page with a
     * redirect, or a plain page.
     */
    static public void getFilePage(int ft, String url, FilesController.GetFilePageSuccessCommand command, Runnable onFailure) {
        String action = ApiQuery.getAction("api/files");
        ApiParams params = new ApiParams();
        params.put("Type", ft);
        params.put("url", url);
        ApiQuery.post(action, "getFilePage", params)
                .onSuccess((code, response) -> { try {
                    // The gate's retry closure repeats this same call with the same arguments.
                    // onFailure runs at once, and command runs only if a later retry succeeds.
                    if (response.has("adult_check_UI")) {AdultFragment.setupAndShow(() -> { getFilePage(ft, url, command, onFailure); });if (onFailure != null) onFailure.run();}
                    else {
                        // A reply without "widget" throws JSONException, which is printed, and
                        // then neither command nor onFailure runs.
                        FilePageModel widget = new FilePageModel(response.getJSONObject("widget"));
                        // Если получено значение deferredCommentsType
                        if (response.has("deferredCommentsType")) widget.setCommentType(response.optInt("deferredCommentsType", 0));
                        if (response.has("redirectURL")) {
                            // The redirect target is URL-decoded as UTF-8, so "%2Ffiles%2F7"
                            // becomes "/files/7". If decoding throws, the read URL stays unset but
                            // command still runs.
                            try {widget.setReadURL(URLDecoder.decode(response.getString("redirectURL"), "UTF-8"));} catch (UnsupportedEncodingException e) {e.printStackTrace();}
                        } else widget.setReadURL(url);
                        // Runs only after the comment type and the read URL have been set on the
                        // model.
                        command.execute(widget);
                    }
                } catch (JSONException e) { e.printStackTrace(); }
                    return Unit.INSTANCE;
                })
                .onFailure((code, response) -> {
                    SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT);
                    if (onFailure != null) onFailure.run();
                    return Unit.INSTANCE;
                }).execute();
    }

    // Pictures
    static public void getPictures(ApiParams params, int offset, int limit, FilesController.GetPicturesProcessor processor) {
        ApiParams ap = new ApiParams(params);
        // The Mode value is the only difference between this request and the one in getVideos.
        ap.put("Mode", -1);
        ap.put("O", offset);
        ap.put("L", limit);
        ApiQuery.post(ApiQuery.getAction("api/files"), "getFiles", ap)
                .onSuccess((code, response) -> { try {
                    ArrayList<PictureModel> pictures = new ArrayList<PictureModel>();
                    JSONArray pics = response.getJSONArray("widgets");
                    // Elements become models in reply order. One malformed element aborts the
                    // whole batch, and the processor is not called.
                    for (int i=0; i<pics.length(); i++) pictures.add(new PictureModel(pics.getJSONObject(i)));
                    // The requested offset is echoed back so the caller can place the batch.
                    processor.onLoad(pictures, offset, response.getInt("count"));
                } catch (JSONException e) { e.printStackTrace(); }
                    // No failure handler is set, so the processor hears nothing when the request
                    // fails.
                    return Unit.INSTANCE;
                }).execute();
    }

    /**
     * Backs up 15 items from the loaded count, clamped at 0, and fetches a window of 30. For
     * example, loadedSize 40 gives offset 25, covering items 25 to 54, while loadedSize 10 gives
     * offset 0.
     */
    static public void getPictures(ApiParams params, int loadedSize, FilesController.GetPicturesProcessor processor) {
        int limit = 30;
        getPictures(params, loadedSize < 15?0:loadedSize - 15, limit, processor);
    }

    // Videos
    static public void getVideos(ApiParams params, int offset, int limit, FilesController.GetVideosProcessor processor) {
        ApiParams ap = new ApiParams(params);
        ap.put("Mode", -3);
        ap.put("O", offset);
        ap.put("L", limit);
        ApiQuery.post(ApiQuery.getAction("api/files"), "getFiles", ap)
                .onSuccess((code, response) -> { try {
                    ArrayList<VideoModel> videos = new ArrayList<VideoModel>();
                    JSONArray vds = response.getJSONArray("widgets");
                    // Same parsing as getPictures: any bad element drops the batch.
                    for (int i=0; i<vds.length(); i++) videos.add(new VideoModel(vds.getJSONObject(i)));
                    processor.onLoad(videos, offset, response.getInt("count"));
                } catch (JSONException e) { e.printStackTrace(); }
                    return Unit.INSTANCE;
                }).execute();
    }

    /**
     * Uses the same 15-back and 30-wide window as getPictures. For example, loadedSize 15 gives
     * offset 0.
     */
    static public void getVideos(ApiParams params, int loadedSize, FilesController.GetVideosProcessor processor) {
        int limit = 30;
        getVideos(params, loadedSize < 15?0:loadedSize - 15, limit, processor);
    }

    /**
     * Starts at offset 0 with DEFAULT_LIMIT, a mutable static read on each call, so changing it
     * affects later default loads.
     */
    @Override public LoadParam createDefaultLoadParams() {
        return new LoadParam(DEFAULT_LIMIT, 0);
    }

    // Default load limit
    public static int DEFAULT_LIMIT = 10;

    /**
     * Java requires super to run first, so the adapter is handed to the parent before init
     * receives the object type and id.
     */
    public FilesController(BaseRecyclerAdapter<? extends RecyclerView.ViewHolder, ? extends BaseModel> widgetsAdapter, InitParam initParam) {
        super(widgetsAdapter);
        init(initParam);
    }
}
