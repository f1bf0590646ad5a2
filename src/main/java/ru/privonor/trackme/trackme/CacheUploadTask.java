/*
 * Uploads one cached location point and removes it from the local database once the server accepts
 * it. CommonFunctions.sendCachedLocations builds the request parameters, creates one task for each
 * point of type 1 and posts it to a Handler. When run, the task sends the parameters to the upload
 * URL held by CommonFunctions. The callback deletes the row by pointId on success and only logs on
 * failure, so a failed point stays cached for a later pass.
 */
package ru.privonor.trackme.trackme;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import ru.privonor.trackme.trackme.db.LocationPointDao;

class CacheUploadTask implements Runnable {

    final RequestParams params;
    final int pointId;
    final LocationPointDao locationPointDao;
    final CommonFunctions commonFunctions;

    CacheUploadTask(CommonFunctions commonFunctions, RequestParams params, int pointId, LocationPointDao locationPointsDao) {

        this.commonFunctions = commonFunctions;
        this.params = params;
        this.pointId = pointId;
        this.locationPointDao = locationPointsDao;
    }

    @Override
    public void run() {

        // The URL is read when the task runs, not when it is built; it is the value
        // sendCachedLocations stored just before posting the task.
        ApiRequest.send(commonFunctions.uploadWebsite, params, new CacheUploadCallback(this));
    }

    /**
     * Holds an explicit reference to its task to reach the parameters, the point id and the DAO.
     */
    class CacheUploadCallback extends AsyncHttpResponseHandler {

        final CacheUploadTask task;

        CacheUploadCallback(CacheUploadTask task) {
            this.task = task;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            Log.d("Common functions", "Point index: " + task.pointId);

            // Deletion happens only in this success path. A point is therefore removed from the
            // cache after the server accepted it.
            ApiRequest.logResponse("Common functions", "sendCachedLocationDataToWebsite - success", task.commonFunctions.uploadWebsite, task.params, responseBody, headers, statusCode, null);
            //delete from cache db
            task.locationPointDao.deleteById(task.pointId);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            // The row is not deleted here, so it keeps its cached type and is sent again by the
            // next sendCachedLocations call.
            ApiRequest.logResponse("Common functions", "sendCachedLocationDataToWebsite - failure", task.commonFunctions.uploadWebsite, task.params, responseBody, headers, statusCode, error);
        }
    }
}
