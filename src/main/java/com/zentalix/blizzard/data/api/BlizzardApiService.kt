/*
 * Declares the Retrofit contract for the backend, where each suspend method maps to one HTTP call
 * under api/v1. Each method returns a Response, so non-2xx replies come back as values the caller
 * must inspect rather than as thrown exceptions. Form-encoded calls send @Field values, and
 * Retrofit drops a null @Field, @Query or @Part value from the request, so null-defaulted filters
 * simply leave it out. The nested data classes model the JSON envelopes, and their items()/item()
 * helpers pick whichever key the server filled, falling back to an empty list.
 */
package com.zentalix.blizzard.data.api

import com.zentalix.blizzard.data.model.ApiResponse
import com.zentalix.blizzard.data.model.Client
import com.zentalix.blizzard.data.model.CrewLocation
import com.zentalix.blizzard.data.model.ImageUploadResponse
import com.zentalix.blizzard.data.model.ImagesResponse
import com.zentalix.blizzard.data.model.Job
import com.zentalix.blizzard.data.model.LoginResponse
import com.zentalix.blizzard.data.model.Message
import com.zentalix.blizzard.data.model.NotificationCounts
import com.zentalix.blizzard.data.model.RefreshResponse
import com.zentalix.blizzard.data.model.ServiceRequest
import com.zentalix.blizzard.data.model.Supply
import com.zentalix.blizzard.data.model.SupplyBucketSize
import com.zentalix.blizzard.data.model.User
import com.zentalix.blizzard.data.model.WorkOrder
import com.zentalix.blizzard.data.model.WorkOrderResponse
import com.google.gson.annotations.SerializedName

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * No method takes a header parameter, so any credentials have to be attached to requests outside
 * this interface.
 */
interface BlizzardApiService {

    // ── Auth ──────────────────────────────────────────────────────────────────

    @FormUrlEncoded
    @POST("api/v1/auth/login")
    suspend fun login(
        @Field("email")     email:     String,
        @Field("password")  password:  String,
        @Field("device_id") deviceId:  String? = null,
        @Field("username")  username:  String? = null
    ): Response<LoginResponse>

    /**
     * Trades a refresh token for new credentials; deviceId is left out of the form body when null,
     * as it is in login.
     */
    @FormUrlEncoded
    @POST("api/v1/auth/refresh")
    suspend fun refreshToken(
        @Field("refresh_token") refreshToken: String,
        @Field("device_id")     deviceId:     String? = null
    ): Response<RefreshResponse>

    /**
     * Sends the refresh token being ended, while logoutAll below sends no body at all and
     * identifies the session only by how the request is authorised.
     */
    @FormUrlEncoded
    @POST("api/v1/auth/logout")
    suspend fun logout(@Field("refresh_token") refreshToken: String): Response<ApiResponse>

    /**
     * Not form-encoded, so Retrofit posts this with an empty request body.
     */
    @POST("api/v1/auth/logout_all")
    suspend fun logoutAll(): Response<ApiResponse>

    /**
     * The body is parsed into UserResponse, which carries the user together with route names and
     * route ids.
     */
    @GET("api/v1/field/me")
    suspend fun getCurrentUser(): Response<UserResponse>

    @GET("api/v1/health")
    suspend fun health(): Response<ApiResponse>

    /**
     * The counts arrive as the whole body rather than inside a success/data envelope.
     */
    @GET("api/v1/notifications/counts")
    suspend fun getNotificationCounts(): Response<NotificationCounts>

    /**
     * Paging is by offset, so the next page uses offset + limit; for example, the defaults fetch
     * items 0–99 and the second page is offset 100. Null status or type filters are omitted from
     * the query string.
     */
    @GET("api/v1/messages")
    suspend fun getIncomingMessages(
        @Query("status") status: String? = null,
        @Query("type") type: String? = null,
        @Query("limit") limit: Int = 100,
        @Query("offset") offset: Int = 0,
    ): Response<MessagesResponse>

    /**
     * The message id becomes part of the path and nothing else is sent.
     */
    @POST("api/v1/messages/{id}/read")
    suspend fun markMessageRead(@Path("id") messageId: Int): Response<ApiResponse>

    /**
     * items() turns a missing data array into an empty list, so callers can iterate without null
     * checks.
     */
    data class MessagesResponse(
        val success: Boolean,
        val data: List<Message>? = null,
        val meta: ListMeta? = null
    ) { fun items(): List<Message> = data ?: emptyList() }

    // ── Jobs ──────────────────────────────────────────────────────────────────

    @GET("api/v1/field/jobs")
    suspend fun getJobs(
        @Query("route")    route:   String? = null,
        @Query("search")   search:  String? = null,
        @Query("per_page") perPage: Int = 500,
        @Query("page")     page:    Int = 1
    ): Response<JobsResponse>

    /**
     * The job is read through JobResponse.item(), since the server may put it under either data or
     * job.
     */
    @GET("api/v1/field/jobs/{id}")
    suspend fun getJob(@Path("id") jobId: Int): Response<JobResponse>

    /**
     * Each map entry becomes one form field; only the keys present are sent, so the map controls
     * which job fields the PUT touches.
     */
    @FormUrlEncoded
    @PUT("api/v1/field/jobs/{id}")
    suspend fun updateJob(
        @Path("id") jobId: Int,
        @FieldMap  fields: Map<String, String?>
    ): Response<JobResponse>

    /**
     * Only job_status is posted, to the job's status sub-path.
     */
    @FormUrlEncoded
    @POST("api/v1/field/jobs/{id}/status")
    suspend fun updateJobStatus(
        @Path("id")        jobId:     Int,
        @Field("job_status") jobStatus: String
    ): Response<ApiResponse>

    /**
     * The created job, plus ids such as site_id and client_id, come back in JobResponse.
     */
    @FormUrlEncoded
    @POST("api/v1/field/jobs")
    suspend fun createJob(@FieldMap fields: Map<String, String?>): Response<JobResponse>

    /**
     * The success flag comes from the JSON body and is separate from Response.isSuccessful. item()
     * prefers data over job, so a body holding both returns data and one holding only job returns
     * job.
     */
    data class JobResponse(
        val success: Boolean,
        val job: Job? = null,
        val data: Job? = null,
        val client: Client? = null,
        val message: String? = null,
        val id: Int? = null,
        @SerializedName("site_id") val siteId: Int? = null,
        @SerializedName("client_id") val clientId: Int? = null
    ) { fun item(): Job? = data ?: job }

    /**
     * The new ordering of a route's sites travels as one string field, site_ids, rather than as
     * repeated fields.
     */
    @FormUrlEncoded
    @POST("api/v1/field/jobs/sort")
    suspend fun updateJobSort(
        @Field("route_id") routeId: Int,
        @Field("site_ids") siteIds: String
    ): Response<ApiResponse>

    @GET("api/v1/field/service-catalog")
    suspend fun getServiceCatalog(): Response<ServiceCatalogResponse>

    // ── Routes ────────────────────────────────────────────────────────────────

    @GET("api/v1/routes")
    suspend fun getRoutes(): Response<RoutesResponse>

    /**
     * Because organizationId is a non-null Int defaulting to 0, an organization_id field is always
     * sent. routeName and color are dropped when null.
     */
    @FormUrlEncoded
    @POST("api/v1/routes")
    suspend fun addRoute(
        @Field("name")            routeName: String?,
        @Field("color")           color: String?,
        @Field("organization_id") organizationId: Int = 0
    ): Response<ApiResponse>

    /**
     * Same fields as addRoute, with the route id moved into the path and sent as a PUT.
     */
    @FormUrlEncoded
    @PUT("api/v1/routes/{id}")
    suspend fun updateRoute(
        @Path("id")               routeId: Int,
        @Field("name")            routeName: String?,
        @Field("color")           color: String?,
        @Field("organization_id") organizationId: Int = 0
    ): Response<ApiResponse>

    @DELETE("api/v1/routes/{id}")
    suspend fun deleteRoute(@Path("id") routeId: Int): Response<ApiResponse>

    /**
     * Like updateJobSort, the full route order is a single route_ids string.
     */
    @FormUrlEncoded
    @POST("api/v1/field/routes/sort")
    suspend fun updateRouteSort(@Field("route_ids") routeIds: String): Response<ApiResponse>

    /**
     * When the caller passes no status, the literal "waiting" is posted.
     */
    @FormUrlEncoded
    @POST("api/v1/field/routes/{id}/reset-status")
    suspend fun resetRouteStatus(
        @Path("id") routeId: Int,
        @Field("status") status: String = "waiting"
    ): Response<ApiResponse>

    // ── Clients ───────────────────────────────────────────────────────────────

    @GET("api/v1/clients")
    suspend fun getClients(
        @Query("q")         search:    String? = null,
        @Query("highlight") highlight: Int? = null
    ): Response<ClientsResponse>

    /**
     * Lists the images belonging to one client; deleteImage below addresses a single image by its
     * own id.
     */
    @GET("api/v1/clients/{id}/images")
    suspend fun getClientImages(@Path("id") clientId: Int): Response<ImagesResponse>

    @DELETE("api/v1/client-images/{id}")
    suspend fun deleteImage(@Path("id") imageId: Int): Response<ApiResponse>

    @Multipart
    @POST("api/v1/clients/{id}/images")
    suspend fun uploadImage(
        @Path("id") clientId: Int,
        @Part image: MultipartBody.Part,
        @Part("image_type") imageType: RequestBody,
        @Part("caption") description: RequestBody?
    ): Response<ImageUploadResponse>

    // Work orders ──────────────────────────────────────────────────────────────

    @GET("api/v1/work-orders")
    suspend fun getWorkOrders(
        @Query("status")   status:   String? = null,
        @Query("assigned") assigned: Int? = null,
    ): Response<WorkOrdersListResponse>

    /**
     * Every filter is nullable, and a null filter is absent from the URL, so calling with no
     * arguments requests the unfiltered list.
     */
    @GET("api/v1/service-requests")
    suspend fun getServiceRequests(
        @Query("status") status: String? = null,
        @Query("job_id") jobId: Int? = null,
        @Query("client_id") clientId: Int? = null,
        @Query("search") search: String? = null,
    ): Response<ServiceRequestsResponse>

    @FormUrlEncoded
    @POST("api/v1/work-orders")
    suspend fun saveWorkOrder(@FieldMap fields: Map<String, String?>): Response<WorkOrderResponse>

    /**
     * The new status is posted to the service request's own path, not to a status sub-path as with
     * jobs.
     */
    @FormUrlEncoded
    @POST("api/v1/service-requests/{id}")
    suspend fun updateServiceRequestStatus(
        @Path("id") serviceRequestId: Int,
        @Field("status") status: String
    ): Response<ApiResponse>

    /**
     * submission_key is an optional text part that is omitted when null.
     */
    @Multipart
    @POST("api/v1/work-orders/{id}/images")
    suspend fun uploadWorkOrderImage(
        @Path("id") workOrderId: Int,
        @Part image: MultipartBody.Part,
        @Part("submission_key") submissionKey: RequestBody? = null
    ): Response<ImageUploadResponse>

    /**
     * As with updateJob, only the keys in the map are sent with the PUT.
     */
    @FormUrlEncoded
    @PUT("api/v1/clients/{id}")
    suspend fun updateClient(
        @Path("id") id: Int,
        @FieldMap fields: Map<String, String?>
    ): Response<ApiResponse>

    @FormUrlEncoded
    @POST("api/v1/clients")
    suspend fun saveClient(@FieldMap fields: Map<String, String?>): Response<ApiResponse>

    // ── Users ─────────────────────────────────────────────────────────────────

    @GET("api/v1/users")
    suspend fun getUsers(): Response<UsersResponse>

    /**
     * Hits the same endpoint as getUsers but parses the body into ActiveUsersResponse, reading the
     * list from data.
     */
    @GET("api/v1/users")
    suspend fun getActiveUsers(): Response<ActiveUsersResponse>

    /**
     * The new user's attributes are taken entirely from the map.
     */
    @FormUrlEncoded
    @POST("api/v1/users")
    suspend fun createUser(@FieldMap fields: Map<String, String?>): Response<ApiResponse>

    @FormUrlEncoded
    @PUT("api/v1/users/{id}")
    suspend fun updateUser(
        @Path("id") userId: Int,
        @FieldMap fields: Map<String, String?>
    ): Response<ApiResponse>

    @DELETE("api/v1/users/{id}")
    suspend fun deleteUser(@Path("id") userId: Int): Response<ApiResponse>

    // ── Crew ──────────────────────────────────────────────────────────────────

    @GET("api/v1/field/crew-locations")
    suspend fun getCrewLocations(
        @Query("max_age_hours") maxAgeHours: Int = 24
    ): Response<CrewLocationsResponse>

    // ── Supplies / ice-melt ───────────────────────────────────────────────────

    @GET("api/v1/supplies")
    suspend fun getSupplies(
        @Query("supply_type") supplyType: String? = null
    ): Response<SuppliesResponse>

    @GET("api/v1/supplies/bucket-sizes")
    suspend fun getBucketSizes(): Response<BucketSizesResponse>

    /**
     * Required fields include submission_token and user_id; removalTime, notes and workOrderId are
     * dropped when null. bucketCount is sent as its Double text, so 1.5 posts "1.5" and 2.0 posts
     * "2.0".
     */
    @FormUrlEncoded
    @POST("api/v1/supplies/removals")
    suspend fun logSupplyRemoval(
        @Field("supply_id")    supplyId:    Int,
        @Field("bucket_count")  bucketCount: Double,
        @Field("bucket_size_id")bucketSizeId:Int,
        @Field("removal_date")  removalDate: String,
        @Field("removal_time")  removalTime: String?,
        @Field("submission_token") submissionToken: String,
        @Field("user_id")        userId: Int,
        @Field("notes")         notes:       String?,
        @Field("work_order_id") workOrderId: Int? = null,
    ): Response<SupplyRemovalResponse>

    /**
     * items() tries data first, then bucket_sizes, then an empty list, so either server key works.
     */
    data class BucketSizesResponse(
        val success: Boolean,
        val data: List<SupplyBucketSize>? = null,
        @SerializedName("bucket_sizes") val bucketSizes: List<SupplyBucketSize>? = null
    ) { fun items(): List<SupplyBucketSize> = data ?: bucketSizes ?: emptyList() }

    /**
     * Reports the created removal_id and tons_removed, and may echo back the supply and user.
     */
    data class SupplyRemovalResponse(
        val success: Boolean,
        val message: String? = null,
        @SerializedName("removal_id") val removalId: Int? = null,
        @SerializedName("tons_removed") val tonsRemoved: Double? = null,
        val supply: Supply? = null,
        val user: User? = null,
    )

    // ── Responses ─────────────────────────────────────────────────────────────

    data class UserResponse(
        val success: Boolean,
        val user: User?,
        val routes: List<String>? = null,
        @SerializedName("route_ids") val routeIds: List<Int>? = null
    )

    /**
     * Shares the data/meta list envelope used for messages and work orders.
     */
    data class ServiceRequestsResponse(
        val success: Boolean,
        val data: List<ServiceRequest>? = null,
        val meta: ListMeta? = null
    ) { fun items(): List<ServiceRequest> = data ?: emptyList() }

    data class WorkOrdersListResponse(
        val success: Boolean,
        val data: List<WorkOrder>? = null,
        val meta: ListMeta? = null
    ) { fun items(): List<WorkOrder> = data ?: emptyList() }

    data class ActiveUsersResponse(
        val success: Boolean,
        val data: List<User>? = null,
        val meta: ListMeta? = null,
    ) { fun items(): List<User> = data ?: emptyList() }

    /**
     * materials is an optional list of filter labels that sits beside the supply data.
     */
    data class SuppliesResponse(
        val success: Boolean,
        val data: List<Supply>? = null,
        val meta: ListMeta? = null,
        val materials: List<String>? = null,
    ) {
        fun items(): List<Supply> = data ?: emptyList()

        /**
         * A non-null materials list wins even when it is empty, in which case the result is empty.
         * For example, ["Salt", "", "Salt", "Sand"] becomes ["Salt", "Sand"]. Only when materials
         * is missing are the labels built from each supply's non-blank supplyType, without
         * duplicates.
         */
        fun materialFilters(): List<String> = materials
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?: items().map { it.supplyType }.filter { it.isNotBlank() }.distinct()
    }

    data class CrewLocationsResponse(
        val success: Boolean,
        val data: List<CrewLocation>? = null,
        val crew: List<CrewLocation>? = null,
    ) {
        /**
         * Falls back from data to crew to an empty list, so either key the server uses is read.
         */
        fun items(): List<CrewLocation> = data ?: crew ?: emptyList()
    }
}
