/*
 * Declares the Retrofit endpoints of the parent app; each method returns a Call that the caller
 * runs with execute or enqueue. Two routing styles are mixed here. In the first, index.php is the
 * script and the server route travels in a path query parameter, which is either passed by the
 * caller or fixed inside the annotation. In the second, a specific .php script is named directly.
 * Typed requests and responses go through the Gson converter that ApiClient installs, and Map
 * bodies are written as plain JSON objects.
 */
package com.elraren.classcallparent.api;

import com.elraren.classcallparent.model.CCTalkMessageSendResponse;
import com.elraren.classcallparent.model.CCTalkMessagesResponse;
import com.elraren.classcallparent.model.CCTalkRoomEnsureResponse;
import com.elraren.classcallparent.model.CCTalkRoomsResponse;
import com.elraren.classcallparent.model.CCTalkUnreadSummaryResponse;
import com.elraren.classcallparent.model.MainHomeSummaryResponse;
import com.elraren.classcallparent.model.ParentAbsenceRequest;
import com.elraren.classcallparent.model.ParentAffiliationExitRequest;
import com.elraren.classcallparent.model.ParentAffiliationRequestCancelRequest;
import com.elraren.classcallparent.model.ParentAffiliationRequestCreateRequest;
import com.elraren.classcallparent.model.ParentAffiliationSearchRequest;
import com.elraren.classcallparent.model.ParentAffiliationSearchResponse;
import com.elraren.classcallparent.model.ParentAffiliationSeenRequest;
import com.elraren.classcallparent.model.ParentAttendanceDayResponse;
import com.elraren.classcallparent.model.ParentAttendanceMonthResponse;
import com.elraren.classcallparent.model.ParentAuthLoginRequest;
import com.elraren.classcallparent.model.ParentAuthResponse;
import com.elraren.classcallparent.model.ParentAuthSendOtpRequest;
import com.elraren.classcallparent.model.ParentAuthSendOtpResponse;
import com.elraren.classcallparent.model.ParentAuthVerifyOtpRequest;
import com.elraren.classcallparent.model.ParentAuthVerifyOtpResponse;
import com.elraren.classcallparent.model.ParentChildCreateRequest;
import com.elraren.classcallparent.model.ParentChildCreateResponse;
import com.elraren.classcallparent.model.ParentChildDeleteRequest;
import com.elraren.classcallparent.model.ParentChildPhotoUploadResponse;
import com.elraren.classcallparent.model.ParentChildUpdateRequest;
import com.elraren.classcallparent.model.ParentDeviceTokenUpsertRequest;
import com.elraren.classcallparent.model.ParentGoogleLoginRequest;
import com.elraren.classcallparent.model.ParentKakaoLoginRequest;
import com.elraren.classcallparent.model.ParentMakeupCancelRequest;
import com.elraren.classcallparent.model.ParentMakeupRequestCreateRequest;
import com.elraren.classcallparent.model.ParentMakeupRequestListResponse;
import com.elraren.classcallparent.model.ParentMakeupSummaryResponse;
import com.elraren.classcallparent.model.ParentMakeupWindowListResponse;
import com.elraren.classcallparent.model.ParentNaverLoginRequest;
import com.elraren.classcallparent.model.ParentNewsFeedResponse;
import com.elraren.classcallparent.model.ParentNewsReadRequest;
import com.elraren.classcallparent.model.ParentNoticeListResponse;
import com.elraren.classcallparent.model.ParentPickupMessageRequest;
import com.elraren.classcallparent.model.ParentScheduleDeleteRequest;
import com.elraren.classcallparent.model.ParentScheduleOverrideListResponse;
import com.elraren.classcallparent.model.ParentScheduleOverrideSaveRequest;
import com.elraren.classcallparent.model.ParentScheduleResponse;
import com.elraren.classcallparent.model.ParentScheduleSaveRequest;
import com.elraren.classcallparent.model.ParentScheduleSetListResponse;
import com.elraren.classcallparent.model.ParentScheduleSetSaveRequest;
import com.elraren.classcallparent.model.ParentSignupEmailRequest;
import com.elraren.classcallparent.model.ParentSignupGoogleRequest;
import com.elraren.classcallparent.model.ParentSignupKakaoRequest;
import com.elraren.classcallparent.model.ParentSignupNaverRequest;
import com.elraren.classcallparent.model.ParentTuitionInvoiceListResponse;
import com.elraren.classcallparent.model.ParentTuitionInvoiceViewRequest;
import com.elraren.classcallparent.model.ParentTuitionInvoiceViewResponse;
import com.elraren.classcallparent.model.ParentTuitionNotificationOpenRequest;
import com.elraren.classcallparent.model.ParentTuitionNotificationOpenResponse;
import com.elraren.classcallparent.model.ParentTuitionPayRequest;
import com.elraren.classcallparent.model.ParentTuitionPayResponse;
import com.elraren.classcallparent.model.ParentTuitionPaymentMethodStatusResponse;
import com.elraren.classcallparent.model.ParentTuitionRegisterCompleteRequest;
import com.elraren.classcallparent.model.ParentTuitionRegisterStartResponse;
import com.elraren.classcallparent.model.SimpleApiResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Relative paths have no leading slash, so Retrofit resolves them under the app/api/ directory of
 * the base URL. For example, parent/home_summary.php ends up as that directory plus
 * parent/home_summary.php.
 */
public interface ParentApiService {

    /**
     * The caller chooses the server handler through path. debug is a primitive int, so it is sent
     * on every request, 0 included. The untyped Map reply uses Gson's default types, so JSON
     * numbers arrive as Double.
     */
    @POST("index.php")
    Call<Map<String, Object>> readRoom(
            @Query("path") String path,
            @Query("debug") int debug,
            @Body Map<String, Object> body
    );

    /**
     * A GET with no body. The caller-supplied path alone selects the handler that builds the
     * unread summary.
     */
    @GET("index.php")
    Call<CCTalkUnreadSummaryResponse> getCCTalkUnreadSummary(
            @Query("path") String path
    );

    // 방 목록 조회
    @GET("index.php")
    Call<CCTalkRoomsResponse> getRooms(
            @Query("path") String path,
            @Query("sort") String sort,
            @Query("debug") int debug
    );

    /**
     * Unlike parentTuitionRegisterComplete below, which fixes its route in the URL, this lookup
     * and parentTuitionRegisterStart take the route as an argument. A mistyped path string
     * therefore reaches a different handler instead of failing at compile time.
     */
    @GET("index.php")
    Call<ParentTuitionPaymentMethodStatusResponse> parentTuitionPaymentMethodStatus(
        @Query("path") String path
);

/**
 * Retrofit keeps the query string written in the annotation and sends the request object as the
 * JSON body.
 */
@POST("index.php?path=parent/tuition/payment_method/register_complete")
Call<SimpleApiResponse> parentTuitionRegisterComplete(
        @Body ParentTuitionRegisterCompleteRequest body
);

/*
 * 부모 결제수단 등록: 시작/완료
 */

    @GET("index.php")
    Call<ParentTuitionRegisterStartResponse> parentTuitionRegisterStart(
            @Query("path") String path
    );



    /**
     * A GET that takes only the route; unlike the parent/ script endpoints further down, it has no
     * child, affiliation or paging parameters.
     */
    @GET("index.php")
    Call<ParentTuitionInvoiceListResponse> parentTuitionInvoiceList(
            @Query("path") String path
    );

    /*
 * 청구서 상세 조회
 */
    @GET("index.php")
    Call<ParentTuitionInvoiceViewResponse> parentTuitionInvoiceDetail(
            @Query("path") String path,
            @Query("invoice_id") long invoiceId,
            @Query("public_token") String publicToken
    );

    /*
 * 납부 실행
 */
    @POST("index.php?path=parent/tuition/payments/pay")
    Call<ParentTuitionPayResponse> parentTuitionPay(
            @Body ParentTuitionPayRequest body
    );

    // ===== Friends Chat (CCTalk) =====
    @POST("index.php?path=cctalk/rooms/ensure")
    Call<CCTalkRoomEnsureResponse> ensureCCTalkRoom(
            @Body java.util.Map<String, Object> body
    );

    /**
     * beforeId, limit and targetDate are reference types, and Retrofit leaves out a query
     * parameter whose value is null. For example, beforeId null with limit 30 and targetDate null
     * sends only path, limit=30 and debug.
     */
    @GET("index.php")
    Call<CCTalkMessagesResponse> getMessages(
            @Query("path") String path,
            @Query("before_id") Long beforeId,
            @Query("limit") Integer limit,
            @Query("target_date") String targetDate,
            @Query("debug") int debug
    );

    // 메시지 전송
    @POST("index.php?path=cctalk/messages/send")
    Call<CCTalkMessageSendResponse> sendMessage(
            @Body java.util.Map<String, Object> body
    );

    /**
     * room_id is sent as a named form part. The MultipartBody.Part must carry its own name in its
     * Content-Disposition, because Retrofit rejects a part name in the annotation for that type.
     */
    @Multipart
    @POST("index.php?path=cctalk/upload")
    Call<java.util.Map<String, Object>> uploadFile(
            @Part("room_id") okhttp3.RequestBody roomId,
            @Part okhttp3.MultipartBody.Part file
    );

    /**
     * Has the same shape as readRoom: the route comes from the caller, debug is always sent, the
     * body is a JSON object and the reply is an untyped Map. Only the path value tells these calls
     * apart on the server.
     */
    @POST("index.php")
    Call<java.util.Map<String, Object>> markRoomReadAll(
            @Query("path") String path,
            @Query("debug") int debug,
            @Body java.util.Map<String, Object> body
    );

    /**
     * Same shape as markRoomReadAll. Which members the room gains depends entirely on the keys the
     * caller puts into the body map.
     */
    @POST("index.php")
    Call<java.util.Map<String, Object>> inviteRoom(
            @Query("path") String path,
            @Query("debug") int debug,
            @Body java.util.Map<String, Object> body
    );

    /**
     * Same shape again. The reply Map is the only result, so callers must read success or failure
     * from its keys.
     */
    @POST("index.php")
    Call<java.util.Map<String, Object>> leaveRoom(
            @Query("path") String path,
            @Query("debug") int debug,
            @Body java.util.Map<String, Object> body
    );

    /**
     * Script endpoints from here on send no path query. The Gson converter turns the fields of the
     * request object into the JSON body.
     */
    @POST("parent/auth/google_login.php")
    Call<ParentAuthResponse> googleLogin(
            @Body ParentGoogleLoginRequest body
    );

    @POST("parent/auth/logout.php")
    Call<SimpleApiResponse> authLogout();

    /**
     * Also an empty-body POST. The reply is the same ParentAuthResponse returned by the login and
     * signup calls.
     */
    @POST("parent/auth/me.php")
    Call<ParentAuthResponse> authMe();

    /**
     * Works like uploadFile. The child id has to be wrapped in a RequestBody by the caller, and
     * the photo part must name itself.
     */
    @Multipart
    @POST("parent/children/upload_photo.php")
    Call<ParentChildPhotoUploadResponse> uploadChildPhoto(
            @Part("child_profile_id") RequestBody childProfileId,
            @Part MultipartBody.Part photo
    );

    /**
     * Email, Kakao, Naver and Google login and signup all return ParentAuthResponse, so one
     * handler can process the result of any of them.
     */
    @retrofit2.http.POST("parent/auth/login_email.php")
    Call<ParentAuthResponse> loginEmail(
        @retrofit2.http.Body ParentAuthLoginRequest body
    );

    /*
     * 부모앱 회원가입/로그인
     */
    @retrofit2.http.POST("parent/auth/signup_email.php")
    Call<ParentAuthResponse> signupEmail(
        @retrofit2.http.Body ParentSignupEmailRequest body
    );

    /**
     * The Kakao, Naver and Google signups differ only in request type and script name; each posts
     * one JSON object.
     */
    @retrofit2.http.POST("parent/auth/signup_kakao.php")
    Call<ParentAuthResponse> signupKakao(
        @retrofit2.http.Body ParentSignupKakaoRequest body
    );

    @retrofit2.http.POST("parent/auth/signup_naver.php")
    Call<ParentAuthResponse> signupNaver(
        @retrofit2.http.Body ParentSignupNaverRequest body
    );

    @retrofit2.http.POST("parent/auth/signup_google.php")
    Call<ParentAuthResponse> signupGoogle(
        @retrofit2.http.Body ParentSignupGoogleRequest body
    );

    /**
     * Paired with verifyParentOtp below. The two calls use separate request and response types,
     * unlike the login calls, which share ParentAuthResponse.
     */
    @retrofit2.http.POST("parent/auth/send_otp.php")
    Call<ParentAuthSendOtpResponse> sendParentOtp(
        @retrofit2.http.Body ParentAuthSendOtpRequest body
    );

    /**
     * Same pattern as googleLogin: a provider-specific request in, the shared ParentAuthResponse
     * out.
     */
    @retrofit2.http.POST("parent/auth/kakao_login.php")
    Call<ParentAuthResponse> kakaoLogin(
        @retrofit2.http.Body ParentKakaoLoginRequest body
    );

    @retrofit2.http.POST("parent/auth/naver_login.php")
    Call<ParentAuthResponse> naverLogin(
        @retrofit2.http.Body ParentNaverLoginRequest body
    );

    /**
     * Returns ParentAuthVerifyOtpResponse, not ParentAuthResponse, so a successful verification
     * does not go through the login result path.
     */
    @retrofit2.http.POST("parent/auth/verify_otp.php")
    Call<ParentAuthVerifyOtpResponse> verifyParentOtp(
        @retrofit2.http.Body ParentAuthVerifyOtpRequest body
    );


/**
 * childProfileId is an int while affiliationId is a long, as in every child-scoped GET below. page
 * and size are primitives, so they are always sent.
 */
@GET("parent/notices_list.php")
Call<ParentNoticeListResponse> parentNotices(
        @retrofit2.http.Query("child_profile_id") int childProfileId,
        @retrofit2.http.Query("affiliation_id") long affiliationId,
        @retrofit2.http.Query("page") int page,
        @retrofit2.http.Query("size") int size
);


/**
 * Takes the same child and affiliation pair as parentNotices, without paging.
 */
@GET("parent/home_summary.php")
Call<MainHomeSummaryResponse> homeSummary(
        @retrofit2.http.Query("child_profile_id") int childProfileId,
        @retrofit2.http.Query("affiliation_id") long affiliationId
);


/**
 * A typed JSON body in, a SimpleApiResponse out; sendPickupMessage below follows the same
 * contract.
 */
@POST("parent/send_absence_request.php")
Call<SimpleApiResponse> sendAbsenceRequest(@Body ParentAbsenceRequest body);

@POST("parent/send_pickup_message.php")
Call<SimpleApiResponse> sendPickupMessage(@Body ParentPickupMessageRequest body);

/**
 * Creation returns its own response type, while the update and delete calls below get back only
 * SimpleApiResponse.
 */
@POST("parent/children/create.php")
Call<ParentChildCreateResponse> createChildProfile(
        @Body ParentChildCreateRequest body
);

@POST("parent/children/update.php")
Call<SimpleApiResponse> updateChildProfile(
    @Body ParentChildUpdateRequest body
);

/**
 * The whole delete request travels in the POST body; there are no query parameters.
 */
@POST("parent/children/delete.php")
Call<SimpleApiResponse> deleteChildProfile(
    @Body ParentChildDeleteRequest body
    );

    /**
     * Search is a POST whose criteria travel in the JSON body rather than in query parameters.
     */
    @POST("parent/affiliation/search.php")
    Call<ParentAffiliationSearchResponse> searchAffiliations(
            @Body ParentAffiliationSearchRequest body
    );

    /**
     * Creating, cancelling, exit-requesting and marking-seen all answer with SimpleApiResponse, so
     * callers get a result but no updated affiliation data back.
     */
    @POST("parent/affiliation/request_create.php")
    Call<SimpleApiResponse> createAffiliationRequest(
            @Body ParentAffiliationRequestCreateRequest body
    );

    @POST("parent/affiliation/request_cancel.php")
    Call<SimpleApiResponse> cancelAffiliationRequests(
            @Body ParentAffiliationRequestCancelRequest body
    );

    @POST("parent/affiliation/exit_request.php")
    Call<SimpleApiResponse> requestAffiliationExit(
            @Body ParentAffiliationExitRequest body
    );

    @POST("parent/affiliation/mark_seen.php")
    Call<SimpleApiResponse> markAffiliationSeen(
            @Body ParentAffiliationSeenRequest body
    );

    // 부모앱 초대/링크
    @POST("index.php")
    Call<com.elraren.classcallparent.model.FamilyInviteResponse> createFamilyInvite(
            @Query("path") String path,
            @Query("action") String action,
            @Body java.util.Map<String, Object> body
    );

    /**
     * All four family-invite calls hit index.php and return FamilyInviteResponse, and the path and
     * action pair picks the operation. This status lookup is the only one of them without a body.
     */
    @GET("index.php")
    Call<com.elraren.classcallparent.model.FamilyInviteResponse> getFamilyInviteStatus(
            @Query("path") String path,
            @Query("action") String action
    );

    /**
     * Same route style as createFamilyInvite. The body map carries whatever accepting the invite
     * needs.
     */
    @POST("index.php")
    Call<com.elraren.classcallparent.model.FamilyInviteResponse> acceptFamilyInvite(
            @Query("path") String path,
            @Query("action") String action,
            @Body java.util.Map<String, Object> body
    );

    /**
     * Cancelling uses the same path, action and body pattern as accepting.
     */
    @POST("index.php")
    Call<com.elraren.classcallparent.model.FamilyInviteResponse> cancelFamilyInvite(
            @Query("path") String path,
            @Query("action") String action,
            @Body java.util.Map<String, Object> body
    );

// 1) 부모 알림장 리스트
    @GET("parent/news_feed.php")
    Call<ParentNewsFeedResponse> parentNewsFeed(
            @retrofit2.http.Query("page") int page,
            @retrofit2.http.Query("size") int size
    );

    // 2) 부모 알림장 열람 처리
    @POST("parent/news_read.php")
    Call<SimpleApiResponse> parentNewsRead(
            @Body ParentNewsReadRequest body
    );

    // 3) 부모 기기 토큰 upsert
    @POST("parent/device_token_upsert.php")
    Call<SimpleApiResponse> parentDeviceTokenUpsert(
            @Body ParentDeviceTokenUpsertRequest body
    );

    // =========================
// 부모 - 일정/보강
// =========================

// 기본 일정 조회
    @GET("parent/schedule_get.php")
    Call<ParentScheduleResponse> parentScheduleGet(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId
    );

    // 기본 일정 저장
    @POST("parent/schedule_save.php")
    Call<SimpleApiResponse> parentScheduleSave(
            @Body ParentScheduleSaveRequest body
    );

    /**
     * Lists schedule sets for one child and affiliation pair. The same int and long pair scopes
     * the schedule, makeup and attendance GETs.
     */
    @GET("parent/schedule_sets_list.php")
    Call<ParentScheduleSetListResponse> parentScheduleSetsList(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId
    );

    /**
     * Saves one set from the request object; the reply carries no saved data, so callers reload
     * the list if they need it.
     */
    @POST("parent/schedule_set_save.php")
    Call<SimpleApiResponse> parentScheduleSetSave(
            @Body ParentScheduleSetSaveRequest body
    );

    /**
     * Shares ParentScheduleDeleteRequest with parentScheduleOverrideDelete; only the script
     * differs.
     */
    @POST("parent/schedule_set_delete.php")
    Call<SimpleApiResponse> parentScheduleSetDelete(
            @Body ParentScheduleDeleteRequest body
    );


// 일자 override 저장/삭제
    @POST("parent/schedule_override_save.php")
    Call<SimpleApiResponse> parentScheduleOverrideSave(
            @Body ParentScheduleOverrideSaveRequest body
    );

    /**
     * Same request type as parentScheduleSetDelete, sent to the override script.
     */
    @POST("parent/schedule_override_delete.php")
    Call<SimpleApiResponse> parentScheduleOverrideDelete(
            @Body ParentScheduleDeleteRequest body
    );

    /**
     * fromDate and toDate are plain strings that Retrofit sends as they are. A null value drops
     * that bound from the query.
     */
    @GET("parent/schedule_overrides_list.php")
    Call<ParentScheduleOverrideListResponse> parentScheduleOverridesList(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId,
            @retrofit2.http.Query("from_date") String fromDate,
            @retrofit2.http.Query("to_date") String toDate
    );


// 결석/보강 요약
    @GET("parent/makeup_summary.php")
    Call<ParentMakeupSummaryResponse> parentMakeupSummary(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId
    );

    /**
     * Same script as parentMakeupSummary with month added. Passing null for month leaves it out,
     * which makes the request identical to the one without a month.
     */
    @GET("parent/makeup_summary.php")
    Call<ParentMakeupSummaryResponse> parentMakeupSummaryMonth(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId,
            @retrofit2.http.Query("month") String month
    );

// 보강 신청 목록
    @GET("parent/makeup_requests_list.php")
    Call<ParentMakeupRequestListResponse> parentMakeupRequests(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId
    );

    /**
     * Month variant of parentMakeupRequests with the same rule: a null month omits the parameter.
     */
    @GET("parent/makeup_requests_list.php")
    Call<ParentMakeupRequestListResponse> parentMakeupRequestsMonth(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId,
            @retrofit2.http.Query("month") String month
    );

// 보강 신청 생성
    @POST("parent/makeup_request_create.php")
    Call<SimpleApiResponse> parentMakeupRequestCreate(
            @Body ParentMakeupRequestCreateRequest body
    );

// 보강 신청 취소
    @POST("parent/makeup_request_cancel.php")
    Call<SimpleApiResponse> parentMakeupRequestCancel(
            @Body ParentMakeupCancelRequest body
    );

    // 보강 구간 목록
    @GET("parent/makeup_windows_list.php")
    Call<ParentMakeupWindowListResponse> parentMakeupWindows(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId
    );

    /**
     * Month variant of parentMakeupWindows, hitting the same script.
     */
    @GET("parent/makeup_windows_list.php")
    Call<ParentMakeupWindowListResponse> parentMakeupWindowsMonth(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId,
            @retrofit2.http.Query("month") String month
    );

    /**
     * date is a string and is not checked on the client side.
     */
    @GET("parent/attendance_day.php")
    Call<ParentAttendanceDayResponse> parentAttendanceDay(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId,
            @retrofit2.http.Query("date") String date
    );

    /**
     * The month parameter is named ym here, while the makeup calls name it month, so the two
     * cannot be swapped.
     */
    @GET("parent/attendance_month.php")
    Call<ParentAttendanceMonthResponse> parentAttendanceMonth(
            @retrofit2.http.Query("child_profile_id") int childProfileId,
            @retrofit2.http.Query("affiliation_id") long affiliationId,
            @retrofit2.http.Query("ym") String ym
    );

    // =========================
    // 부모 수납 알림
    // =========================

    // 부모 수납 안내 카드 열람 처리(open)
    @POST("parent/tuition/notifications.php?action=open")
    Call<ParentTuitionNotificationOpenResponse> parentTuitionNotificationOpen(
            @Body ParentTuitionNotificationOpenRequest body
    );

    // 청구서 상세 조회(view)
    @POST("parent/tuition/notifications.php?action=view")
    Call<ParentTuitionInvoiceViewResponse> parentTuitionNotificationView(
            @Body ParentTuitionInvoiceViewRequest body
    );
}
