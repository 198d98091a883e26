package com.kk.kkpicbook.upload;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.orhanobut.logger.Logger;
import com.kk.kkpicbook.App;
import com.kk.kkpicbook.api.ApiService;
import com.kk.kkpicbook.api.BaseObserver;
import com.kk.kkpicbook.entity.AliyunTokenBean;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.library.network.RetrofitClient;
import com.kk.kkpicbook.library.network.RxTransformers;
import com.kk.kkpicbook.util.SettingsStore;

/**
 * Process-wide uploader that holds one listener, one param, one client and one task at a time.
 * Each upload call replaces them, so cancel() only reaches the most recently started task, and an
 * earlier upload still puts its own file but reports nothing to the newer listener.
 */
public class OssUploader {

    private static OssUploader instance;
    private UploadListener callback;
    private UploadParam param;
    private OSSClient ossClient;
    private OSSAsyncTask uploadTask;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized OssUploader getInstance() {
        if (instance == null) {
            instance = new OssUploader();
        }
        return instance;
    }

    /**
     * Fetches STS credentials for the upload type and the stored user id, then starts the put. If
     * the token request fails, the listener gets onFailure with the error message.
     */
    public void upload(UploadParam param, UploadListener callback) {
        // Stored before the async request because startUpload and its callbacks read these fields
        // later.
        this.param = param;
        this.callback = callback;
        RetrofitClient.getInstance().createService(ApiService.class)
                .getAliyunToken(param.getUploadType(), SettingsStore.getInstance().getUserId())
                .compose(RxTransformers.applySchedulers())
                .subscribe(new BaseObserver() {
                    @Override
                    protected void onSuccess(BaseBean bean) {
                        handleBean((AliyunTokenBean) bean);
                    }

                    protected void handleBean(AliyunTokenBean tokenBean) {
                        startUpload(tokenBean, param, callback);
                    }

                    @Override
                    protected void onFailure(String errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onFailure(errorMsg);
                        }
                    }
                });
    }

    private void startUpload(final AliyunTokenBean tokenBean, final UploadParam param, final UploadListener listener) {
        // The key id, secret and security token all come from the server's token response for this
        // upload.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                tokenBean.getData().getAccessKeyId(), tokenBean.getData().getAccessKeySecret(), tokenBean.getData().getSecurityToken());

        ClientConfiguration conf = new ClientConfiguration();
        //连接超时
        conf.setConnectionTimeout(15 * 1000);
        //socket超时
        conf.setSocketTimeout(15 * 1000);
        //最大并发请求数
        conf.setMaxConcurrentRequest(5);
        //失败后最大重试次数
        conf.setMaxErrorRetry(2);

        // A new client is built for every upload, using the endpoint returned with the token.
        ossClient = new OSSClient(App.getInstance(), tokenBean.getData().getEndpoint(), credentialProvider, conf);

        // The bucket and object key come from the server. Only the local file path comes from the
        // caller.
        PutObjectRequest put = new PutObjectRequest(tokenBean.getData().getBucketName(), tokenBean.getData().getSavePath(), param.getFilePath());
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // The callback is read when each event fires, so setCallback(null) or a newer
                // upload silences later events.
                if (callback != null && callback == listener) {
                    // Skips reporting while the total size is unknown, which avoids dividing by
                    // zero. Example: 512 of 2048 bytes gives 25.
                    if (totalSize > 0) {
                        int percent = (int) (currentSize * 100 / totalSize);
                        callback.onProgress(percent);
                    }
                }
            }
        });
        // Kept so that cancel() can stop it.
        uploadTask = ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The URL is built from the same bucket and key the object was saved under.
                String signedImageUrl = ossClient.presignPublicObjectURL(tokenBean.getData().getBucketName(), tokenBean.getData().getSavePath());

                if (callback != null && callback == listener) {
                    callback.onSuccess(signedImageUrl);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // Either exception may be null: a client-side error, a service error, or both.
                if (clientExcepion != null) {
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Logger.e(serviceException.getErrorCode());
                    Logger.e(serviceException.getRequestId());
                    Logger.e(serviceException.getHostId());
                    Logger.e(serviceException.getRawMessage());
                }
                // The listener always receives this fixed message; the exception details are not
                // passed on.
                if (callback != null && callback == listener) {
                    callback.onFailure("OSSClient Failed");
                }
            }
        });
    }

    /**
     * Does nothing until an upload has created its task.
     */
    public void cancel() {
        if(uploadTask != null){
            uploadTask.cancel();
        }
    }

    /**
     * Replaces the listener; the upload in progress reports only to its own, so null (or any
     * other listener) stops its further events.
     */
    public void setCallback(UploadListener callback) {
        this.callback = callback;
    }
}
