/*
 * Declares the server endpoints as Retrofit calls, each returning an RxJava Observable of a
 * response bean. GET methods send their arguments as query parameters, and POST methods send
 * theirs as form fields, every POST here being form-url-encoded. The annotation strings, not the
 * Java parameter names, are what reach the server. Several methods share one path and differ only
 * in which parameters they send, so the server tells those cases apart by the parameters present.
 */
package com.kk.kkpicbook.api;

import io.reactivex.Observable;

import com.kk.kkpicbook.entity.AliyunTokenBean;
import com.kk.kkpicbook.entity.BaseBean;
import com.kk.kkpicbook.entity.BookDetailBean;
import com.kk.kkpicbook.entity.BookMarkBean;
import com.kk.kkpicbook.entity.BookPlayBean;
import com.kk.kkpicbook.entity.CheckInBean;
import com.kk.kkpicbook.entity.CollectBookBean;
import com.kk.kkpicbook.entity.ConfigGsonBean;
import com.kk.kkpicbook.entity.FMPlayBean;
import com.kk.kkpicbook.entity.GetMedalInfoBean;
import com.kk.kkpicbook.entity.GetUserInfoBean;
import com.kk.kkpicbook.entity.HomeMedalsBean;
import com.kk.kkpicbook.entity.LoginViaDeviceBean;
import com.kk.kkpicbook.entity.MineMedalsBean;
import com.kk.kkpicbook.entity.MyFMListBean;
import com.kk.kkpicbook.entity.MyWorkListBean;
import com.kk.kkpicbook.entity.ReadRewardBean;
import com.kk.kkpicbook.entity.RefreshTokenBean;
import com.kk.kkpicbook.entity.RegisterBean;
import com.kk.kkpicbook.entity.RepeatRewardBean;
import com.kk.kkpicbook.entity.ReportInfoBean;
import com.kk.kkpicbook.entity.ShareResCommitBean;
import com.kk.kkpicbook.entity.StatusWithNewBean;
import com.kk.kkpicbook.entity.TaskListBean;
import com.kk.kkpicbook.entity.TaskRewardBean;
import com.kk.kkpicbook.entity.UnitCompleteBean;
import com.kk.kkpicbook.entity.UnitDetailBean;
import com.kk.kkpicbook.entity.UnitListBean;
import com.kk.kkpicbook.entity.UnitReportBean;
import com.kk.kkpicbook.entity.UnitUnlockBean;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Logs in with a phone number plus its SMS verification code and returns the same RegisterBean
     * type as regist.
     */
    @FormUrlEncoded
    @POST("account/public/loginViaPicPhoneNum")
    Observable<RegisterBean> loginViaPhone(@Field("verifyCode") String verifyCode,
                                                   @Field("phoneNum") String phoneNum);

    /**
     * The reply is a plain BaseBean, so callers learn only whether sending succeeded, through its
     * success flag and error fields.
     */
    @GET("common/public/sms/send")
    Observable<BaseBean> sendSms(@Query("phoneNum") String phoneNum,
                                         @Query("smsType") int smsType);

    /**
     * Logs in by device identifier alone; the Java name deviceUID is sent under the field name
     * deviceUid.
     */
    @FormUrlEncoded
    @POST("account/public/loginViaDevice")
    Observable<LoginViaDeviceBean> loginViaDevice(@Field("deviceUid") String deviceUID);

    /**
     * Its path contains user/regist, which RequestSignInterceptor checks for, so this request goes
     * out without the token and userId headers, and those values are left out of its signature.
     */
    @FormUrlEncoded
    @POST("imagebook/public/user/regist")
    Observable<RegisterBean> regist(@Field("accessToken") String accessToken,
                                            @Field("openId") String openId);

    @GET("imagebook/homepage/units/report")
    Observable<UnitReportBean> getUnitReport(@Query("unitId") int unitId,
                                                     @Query("userId") long userId);

    /**
     * The reward amount is sent by the client as a form field alongside the unit and user ids.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/unit/share")
    Observable<BaseBean> shareUnit(@Field("shareGoldReward") int shareGoldReward,
                                           @Field("unitId") int unitId,
                                           @Field("userId") long userId);

    /**
     * Uses the same path as share; this variant adds bookId and parses the reply as
     * ShareResCommitBean rather than BaseBean.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/share")
    Observable<ShareResCommitBean> shareBook(@Field("bookId") int bookId,
                                           @Field("type") String type,
                                           @Field("userId") long userId);

    @FormUrlEncoded
    @POST("imagebook/homepage/share")
    Observable<BaseBean> share(@Field("type") String type,
                                       @Field("userId") long userId);

    /**
     * Every entry of params becomes one form field, so the caller, not this interface, decides
     * which fields are sent and signed.
     */
    @FormUrlEncoded
    @POST("imagebook/mine/feedback")
    Observable<BaseBean> feedback(@FieldMap Map<String, Object> params);

    @GET("imagebook/homepage/tasks")
    Observable<TaskListBean> getTaskList(@Query("userId") long userId);

    /**
     * Same path as getBookDetailById, which omits histId and takes bookId as a long.
     */
    @GET("imagebook/homepage/books")
    Observable<BookDetailBean> getBookDetail(@Query("bookId") int bookId,
                                                     @Query("histId") int histId,
                                                     @Query("userId") long userId);

    /**
     * The token also goes out as a query value, and in RequestSignInterceptor that query value
     * replaces the stored token in the signature map because query parameters are added last.
     */
    @GET("imagebook/mine/getStatusWithNew")
    Observable<StatusWithNewBean> getStatusWithNew(@Query("userId") long userId,
                                                           @Query("token") String token,
                                                           @Query("isVisitor") boolean isVisitor);

    @GET("imagebook/homepage/books")
    Observable<BookDetailBean> getBookDetailById(@Query("bookId") long bookId,
                                                         @Query("userId") long userId);

    @GET("imagebook/homepage/book/reward/read")
    Observable<ReadRewardBean> getReadReward(@Query("histId") long histId);

    @GET("imagebook/homepage/book/reward/repeat")
    Observable<RepeatRewardBean> getRepeatReward(@Query("histId") long histId);

    @GET("imagebook/homepage/collect/books")
    Observable<CollectBookBean> getCollectedBooks(@Query("userId") long userId);

    /**
     * isCollect is sent as the text true or false, so this one call both collects and uncollects a
     * book.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/book/collect")
    Observable<BookMarkBean> collectBook(@Field("bookId") int bookId,
                                                 @Field("isCollect") boolean isCollect,
                                                 @Field("userId") long userId);

    @FormUrlEncoded
    @POST("imagebook/homepage/task/reward")
    Observable<TaskRewardBean> receiveTaskReward(@Field("userId") long userId,
                                                         @Field("histId") long histId);

    @GET("imagebook/homepage/playerlist")
    Observable<BookPlayBean> getBookPlayers(@Query("levelId") int levelId,
                                                    @Query("userId") long userId);

    @FormUrlEncoded
    @POST("imagebook/homepage/book/record")
    Observable<UnitCompleteBean> recordBookComplete(@FieldMap Map<String, Object> params);

    /**
     * The Java argument rewardRepeat is sent under the field name repeatedSharedReward.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/books/shareRepeat")
    Observable<BaseBean> shareRepeat(@Field("bookId") int bookId,
                                             @Field("repeatedSharedReward") int rewardRepeat,
                                             @Field("userId") long userId);

    @GET("imagebook/homepage/fm/mine")
    Observable<MyFMListBean> getMyFmList(@Query("userId") long userId);

    /**
     * getFmByPage, getFmById and getFm all hit this path: this one pages by currentPage, getFmById
     * picks one item by fmId, and getFm sends both fmId and isFirst.
     */
    @GET("imagebook/homepage/fm")
    Observable<FMPlayBean> getFmByPage(
            @Query("currentPage") int currentPage,
            @Query("isFirst") boolean isFirst,
            @Query("isMine") boolean isMine,
            @Query("userId") long userId);

    @GET("imagebook/homepage/fm")
    Observable<FMPlayBean> getFmById(
            @Query("fmId") int fmId,
            @Query("isMine") boolean isMine,
            @Query("userId") long userId);

    @GET("imagebook/homepage/fm")
    Observable<FMPlayBean> getFm(
            @Query("fmId") int fmId,
            @Query("isFirst") boolean isFirst,
            @Query("isMine") boolean isMine,
            @Query("userId") long userId);

    /**
     * Posts to the same path the FM getters read; the argument operate is sent under the field
     * name opeate.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/fm")
    Observable<BaseBean> updateFm(
            @Field("fmId") int fmId,
            @Field("opeate") int operate,
            @Field("userId") long userId);

    /**
     * As with feedback, the map's keys become the form field names that are sent and signed.
     */
    @FormUrlEncoded
    @POST("imagebook/mine/update")
    Observable<BaseBean> updateUserInfo(@FieldMap Map<String, Object> params);

    @GET("imagebook/mine/getById")
    Observable<GetUserInfoBean> getUserInfo(@Query("userId") long userId);

    @GET("imagebook/mine/shows")
    Observable<MyWorkListBean> getMyWorks(@Query("userId") long userId);

    /**
     * The user id is sent as a form field and also, through RequestSignInterceptor, as the userId
     * header.
     */
    @FormUrlEncoded
    @POST("imagebook/mine/shows/deleteById")
    Observable<BaseBean> deleteWork(@Field("histId") long histId,
                                            @Field("userId") long userId);

    @GET("imagebook/homepage/medals")
    Observable<HomeMedalsBean> getHomeMedals(@Query("userId") long userId);

    @GET("imagebook/mine/medals")
    Observable<MineMedalsBean> getMineMedals(@Query("userId") long userId);

    @GET("imagebook/mine/medal/getById")
    Observable<GetMedalInfoBean> getMedalInfo(@Query("medalId") long medalId,
                                                      @Query("userId") long userId);

    @GET("imagebook/homepage/unit")
    Observable<UnitListBean> getUnitList(@Query("level") long level,
                                                 @Query("userId") long userId);

    @GET("imagebook/homepage/units/books")
    Observable<UnitDetailBean> getUnitDetail(@Query("unitId") long unitId,
                                                     @Query("userId") long userId);

    /**
     * Unlocking is keyed by bookId even though the reply type is UnitUnlockBean.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/picture/unlock")
    Observable<UnitUnlockBean> unlockUnit(@Field("bookId") long bookId,
                                                  @Field("userId") long userId);

    @GET("imagebook/aliyun/token")
    Observable<AliyunTokenBean> getAliyunToken(@Query("fileType") int fileType,
                                                       @Query("userId") long userId);

    /**
     * Takes no arguments, so its signature covers only the common values and the token and userId
     * that RequestSignInterceptor adds.
     */
    @GET("account/refresh/token")
    Observable<RefreshTokenBean> refreshToken();

    @GET("imagebook/conf/list")
    Observable<ConfigGsonBean> getConfigList(@Query("configParentGuid") String parentGuid);

    /**
     * Check-in posts only the user id.
     */
    @FormUrlEncoded
    @POST("imagebook/homepage/card")
    Observable<CheckInBean> checkIn(@Field("userId") long userId);

    @GET("imagebook/mine/report")
    Observable<ReportInfoBean> getReport(@Query("num") int num,
                                                 @Query("type") String type,
                                                 @Query("userId") long userId);
}
