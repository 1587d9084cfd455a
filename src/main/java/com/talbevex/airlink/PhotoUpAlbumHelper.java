/*
 * Loads the path and bucket ID of every image in external storage on a background thread, groups
 * the paths into albums by bucket ID, and hands the album list to the callback on the main thread.
 * A caller takes a new helper from getHelper, calls init and setGetAlbumList, then executes it.
 * doInBackground reads the context and onPostExecute reads the callback, so both must be set
 * before execute.
 */
package com.talbevex.airlink;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the images of external storage in the background and hands them, grouped by album, to
 * the GetAlbumList callback on the main thread.
 */
public class PhotoUpAlbumHelper extends AsyncTask<Boolean, Void, List<PhotoUpImageBucket>> {

    public interface GetAlbumList {
        void getAlbumList(List<PhotoUpImageBucket> list);
    }

    private Context context;
    private GetAlbumList getAlbumList;

    /**
     * An AsyncTask runs only once, so each load takes a helper of its own.
     */
    public static PhotoUpAlbumHelper getHelper() {
        return new PhotoUpAlbumHelper();
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setGetAlbumList(GetAlbumList getAlbumList) {
        this.getAlbumList = getAlbumList;
    }

    @Override
    protected List<PhotoUpImageBucket> doInBackground(Boolean... params) {
        // Keeps albums in the order their first image is read: images in buckets A, B, A give
        // album A with two images, then B with one.
        Map<String, PhotoUpImageBucket> buckets = new LinkedHashMap<String, PhotoUpImageBucket>();
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
        // With no cursor the result is an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes follow the columns array: 1 is BUCKET_ID and 0 is DATA, the file path.
                String bucketId = cursor.getString(1);
                PhotoUpImageBucket bucket = buckets.get(bucketId);
                if (bucket == null) {
                    bucket = new PhotoUpImageBucket();
                    buckets.put(bucketId, bucket);
                }
                bucket.getImageList().add(new PhotoUpImageItem(cursor.getString(0)));
            }
            cursor.close();
        }
        return new ArrayList<PhotoUpImageBucket>(buckets.values());
    }

    @Override
    protected void onPostExecute(List<PhotoUpImageBucket> list) {
        getAlbumList.getAlbumList(list);
    }
}
