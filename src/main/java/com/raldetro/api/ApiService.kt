/*
 * Declares the Retrofit client for a REST backend as one interface of suspend calls, from sign-in
 * and company membership through equipment, inspection and forum data. Every path is relative, so
 * it is joined onto the base URL the Retrofit instance was built with. Every call returns a
 * Retrofit Response rather than a bare body, so an HTTP error status comes back as a normal value
 * with a null body and callers must check it; only transport failures throw. Ids placed in paths
 * are URL-encoded, and query values or multipart parts passed as null are left out of the request.
 */
package com.raldetro.api

import com.raldetro.models.ApiResponse
import com.raldetro.models.CompanySearchResponse
import com.raldetro.models.CreateCompanyResponse
import com.raldetro.models.JoinCompanyResponse
import com.raldetro.models.LoginResponse
import com.raldetro.models.MyCompanyResponse
import com.raldetro.models.RegisterResponse
import com.raldetro.models.User

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime through a proxy, so each method's annotations
 * alone decide the HTTP verb, the path and the encoding. The trailing slash on every path is part
 * of the URL that gets sent.
 */
interface ApiService {

    // ============ 认证相关 ============

    @POST("api/auth/login/")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * Register and login both send a JSON body and return their own response types rather than the
     * generic ApiResponse wrapper, so their payload shapes differ from the rest of this interface.
     */
    @POST("api/auth/register/")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * Sends a POST with no body; the reply carries only the wrapper's fields, since its payload
     * type is Unit.
     */
    @POST("api/auth/logout/")
    suspend fun logout(): Response<ApiResponse<Unit>>

    /**
     * Reads the same resource that updateUser replaces with PUT, and both calls return the user
     * inside ApiResponse.
     */
    @GET("api/auth/user/")
    suspend fun getUser(): Response<ApiResponse<User>>

    /**
     * Every part here is unnamed in its annotation, so each MultipartBody.Part must be built with
     * its own form field name, for example through createFormData. Any part left null is not sent,
     * so a call with only an avatar sends one part.
     */
    @Multipart
    @PUT("api/auth/user/")
    suspend fun updateUser(
        @Part lastName: MultipartBody.Part? = null,
        @Part email: MultipartBody.Part? = null,
        @Part phone: MultipartBody.Part? = null,
        @Part avatar: MultipartBody.Part? = null,
        @Part professionalCategoryIds: MultipartBody.Part? = null
    ): Response<ApiResponse<User>>

    /**
     * Changing the password has its own endpoint; the multipart user update above has no password
     * part.
     */
    @POST("api/auth/change-password/")
    suspend fun changePassword(@Body request: ChangePasswordRequest): Response<ApiResponse<Unit>>

    // ============ 部门相关 ============

    @GET("api/system/departments/")
    suspend fun getDepartments(): Response<DepartmentsResponse>

    /**
     * Create and update take separate request types and both return DepartmentResponse. Update is
     * a PATCH, so the request type decides which fields are sent.
     */
    @POST("api/system/departments/")
    suspend fun createDepartment(@Body request: CreateDepartmentRequest): Response<DepartmentResponse>

    @PATCH("api/system/departments/{department_id}/")
    suspend fun updateDepartment(
        @Path("department_id") departmentId: Int,
        @Body request: UpdateDepartmentRequest
    ): Response<DepartmentResponse>

    /**
     * Delete returns no payload, so the caller must drop the department from local lists itself
     * once the status shows success.
     */
    @DELETE("api/system/departments/{department_id}/")
    suspend fun deleteDepartment(@Path("department_id") departmentId: Int): Response<ApiResponse<Unit>>

    /**
     * Read and write of permissions share one path: GET returns them and the POST below replaces
     * them. The write is a POST, not a PATCH.
     */
    @GET("api/system/departments/{department_id}/permissions/")
    suspend fun getDepartmentPermissions(@Path("department_id") departmentId: Int): Response<DepartmentPermissionsResponse>

    @POST("api/system/departments/{department_id}/permissions/")
    suspend fun updateDepartmentPermissions(
        @Path("department_id") departmentId: Int,
        @Body request: UpdateDepartmentPermissionsRequest
    ): Response<ApiResponse<Unit>>

    // ============ 成员相关 ============

    @GET("api/system/members/")
    suspend fun getMembers(): Response<MembersResponse>

    /**
     * Members are addressed by member_id. The department calls below nest departments under that
     * same id, so one member can hold many departments.
     */
    @PATCH("api/system/members/{member_id}/")
    suspend fun updateMember(
        @Path("member_id") memberId: Int,
        @Body request: UpdateMemberRequest
    ): Response<MemberResponse>

    /**
     * Adding returns the new link record as UserDepartmentResponse, while removing returns an
     * empty wrapper, so any refreshed list must come from getUserDepartments.
     */
    @POST("api/system/members/{member_id}/departments/")
    suspend fun addUserToDepartment(
        @Path("member_id") memberId: Int,
        @Body request: AddUserToDepartmentRequest
    ): Response<UserDepartmentResponse>

    /**
     * Both ids go in the path, so no body is sent; the pair names the link to remove.
     */
    @DELETE("api/system/members/{member_id}/departments/{department_id}/")
    suspend fun removeUserFromDepartment(
        @Path("member_id") memberId: Int,
        @Path("department_id") departmentId: Int
    ): Response<ApiResponse<Unit>>

    @GET("api/system/members/{member_id}/departments/")
    suspend fun getUserDepartments(@Path("member_id") memberId: Int): Response<UserDepartmentsResponse>

    // ============ 设备分类相关 ============

    @GET("api/equipment-categories/")
    suspend fun getEquipmentCategories(): Response<EquipmentCategoriesResponse>

    /**
     * Category writes mirror the department calls: POST to the collection, then PATCH and DELETE
     * by category_id.
     */
    @POST("api/equipment-categories/")
    suspend fun createCategory(@Body request: CreateCategoryRequest): Response<EquipmentCategoryResponse>

    @PATCH("api/equipment-categories/{category_id}/")
    suspend fun updateCategory(
        @Path("category_id") categoryId: Int,
        @Body request: UpdateCategoryRequest
    ): Response<EquipmentCategoryResponse>

    @DELETE("api/equipment-categories/{category_id}/")
    suspend fun deleteCategory(@Path("category_id") categoryId: Int): Response<ApiResponse<Unit>>

    /**
     * A bodyless POST whose reply is the whole category list, so the caller can show the result
     * without a second GET.
     */
    @POST("api/equipment-categories/initialize/")
    suspend fun initializeDefaultCategories(): Response<EquipmentCategoriesResponse>

    /**
     * Specs are listed and created under their category, but updateEquipmentSpec and
     * deleteEquipmentSpec reach a spec by spec_id alone under a separate path root.
     */
    @GET("api/equipment-categories/{category_id}/specs/")
    suspend fun getEquipmentSpecs(@Path("category_id") categoryId: Int): Response<EquipmentSpecsResponse>

    @POST("api/equipment-categories/{category_id}/specs/")
    suspend fun createEquipmentSpec(
        @Path("category_id") categoryId: Int,
        @Body request: CreateEquipmentSpecRequest
    ): Response<EquipmentSpecResponse>

    /**
     * Fetches spec values across a whole category, whereas getEquipmentSpecValues further down
     * returns them for one equipment item.
     */
    @GET("api/equipment-categories/{category_id}/equipment-spec-values/")
    suspend fun getCategoryEquipmentSpecValues(@Path("category_id") categoryId: Int): Response<CategoryEquipmentSpecValuesResponse>

    @PATCH("api/equipment-specs/{spec_id}/")
    suspend fun updateEquipmentSpec(
        @Path("spec_id") specId: Int,
        @Body request: UpdateEquipmentSpecRequest
    ): Response<EquipmentSpecResponse>

    @DELETE("api/equipment-specs/{spec_id}/")
    suspend fun deleteEquipmentSpec(@Path("spec_id") specId: Int): Response<ApiResponse<Unit>>

    /**
     * Values are saved in one POST per equipment item, and the reply holds no payload, so reading
     * them back takes getEquipmentSpecValues.
     */
    @POST("api/equipment/{equipment_id}/spec-values/")
    suspend fun saveEquipmentSpecValues(
        @Path("equipment_id") equipmentId: Int,
        @Body request: SaveEquipmentSpecValuesRequest
    ): Response<ApiResponse<Unit>>

    @GET("api/equipment/{equipment_id}/spec-values/")
    suspend fun getEquipmentSpecValues(@Path("equipment_id") equipmentId: Int): Response<EquipmentSpecValuesResponse>

    /**
     * Mixes both part styles: "name" is a text RequestBody named by the annotation, while file is
     * an unnamed MultipartBody.Part that carries its own field name and file name. The returned
     * EquipmentPhotoItem supplies the photo id that the weld-location calls take in their paths.
     */
    @POST("api/equipment/{equipment_id}/photos/")
    @Multipart
    suspend fun uploadEquipmentPhoto(
        @Path("equipment_id") equipmentId: Int,
        @Part("name") name: okhttp3.RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<EquipmentPhotoItem>>

    /**
     * Lists the photos of one equipment item; pair it with uploadEquipmentPhoto when the list must
     * be refreshed after an upload.
     */
    @GET("api/equipment/{equipment_id}/photos/")
    suspend fun getEquipmentPhotos(@Path("equipment_id") equipmentId: Int): Response<EquipmentPhotosResponse>

    // 组件相关 API
    @POST("api/equipment/{equipment_id}/components/")
    suspend fun createComponent(
        @Path("equipment_id") equipmentId: Int,
        @Body request: CreateComponentRequest
    ): Response<ApiResponse<ComponentItem>>

    /**
     * Components are created and listed under an equipment item, but updated and deleted by
     * component_id alone, so callers need only the component id after creation.
     */
    @GET("api/equipment/{equipment_id}/components/")
    suspend fun getComponents(@Path("equipment_id") equipmentId: Int): Response<ComponentsResponse>

    @PATCH("api/components/{component_id}/")
    suspend fun updateComponent(
        @Path("component_id") componentId: Int,
        @Body request: UpdateComponentRequest
    ): Response<ApiResponse<ComponentItem>>

    @DELETE("api/components/{component_id}/")
    suspend fun deleteComponent(@Path("component_id") componentId: Int): Response<ApiResponse<Unit>>

    /**
     * A PATCH on the equipment item, not on the component; the request body picks the component
     * and the updated ComponentItem is returned.
     */
    @PATCH("api/equipment/{equipment_id}/active-component/")
    suspend fun setActiveComponent(
        @Path("equipment_id") equipmentId: Int,
        @Body request: SetActiveComponentRequest
    ): Response<ApiResponse<ComponentItem>>

    /**
     * Sends the whole new ordering in one POST to a fixed path, so no category id appears in the
     * URL.
     */
    @POST("api/equipment-categories/order/")
    suspend fun updateCategoryOrder(@Body request: UpdateCategoryOrderRequest): Response<ApiResponse<Unit>>

    // 设备相关 API（支持层级结构）
    @GET("api/equipment/tree/")
    suspend fun getEquipmentTree(): Response<EquipmentTreeResponse>

    /**
     * The tree call returns the hierarchy in one response, while single items are created, patched
     * and deleted by equipment_id.
     */
    @POST("api/equipment/")
    suspend fun createEquipment(@Body request: CreateEquipmentRequest): Response<EquipmentResponse>

    @PATCH("api/equipment/{equipment_id}/")
    suspend fun updateEquipment(
        @Path("equipment_id") equipmentId: Int,
        @Body request: UpdateEquipmentRequest
    ): Response<EquipmentResponse>

    @DELETE("api/equipment/{equipment_id}/")
    suspend fun deleteEquipment(@Path("equipment_id") equipmentId: Int): Response<ApiResponse<Unit>>

    /**
     * GET and POST share the children path and return the same EquipmentChildrenResponse, so a
     * bulk create replies in the same shape as a read.
     */
    @GET("api/equipment/{equipment_id}/children/")
    suspend fun getEquipmentChildren(@Path("equipment_id") equipmentId: Int): Response<EquipmentChildrenResponse>

    @POST("api/equipment/{equipment_id}/children/")
    suspend fun createEquipmentChildren(
        @Path("equipment_id") equipmentId: Int,
        @Body request: CreateEquipmentChildrenRequest
    ): Response<EquipmentChildrenResponse>

    // ============ 联系人相关 ============

    @GET("api/contacts/friends/")
    suspend fun getFriends(
        @Query("search") search: String? = null
    ): Response<FriendsResponse>

    /**
     * As with getFriends, a null search omits the query parameter entirely, so the default returns
     * the unfiltered list rather than searching for an empty string.
     */
    @GET("api/contacts/company-members/")
    suspend fun getCompanyMembers(
        @Query("search") search: String? = null
    ): Response<CompanyMembersResponse>

    /**
     * Requests are listed under "list/" but created at the parent path, so the two calls do not
     * share a URL.
     */
    @GET("api/contacts/friend-requests/list/")
    suspend fun getFriendRequests(): Response<FriendRequestsResponse>

    @POST("api/contacts/friend-requests/")
    suspend fun sendFriendRequest(
        @Body request: SendFriendRequestRequest
    ): Response<SendFriendRequestResponse>

    /**
     * Accepting or rejecting goes to one action endpoint per request id, and the body says which
     * action to take.
     */
    @POST("api/contacts/friend-requests/{request_id}/action/")
    suspend fun friendRequestAction(
        @Path("request_id") requestId: Int,
        @Body request: FriendRequestActionRequest
    ): Response<ApiResponse<Unit>>

    // ============ 消息相关 ============

    @GET("api/messages/")
    suspend fun getMessages(
        @Query("user_id") userId: Int
    ): Response<MessagesResponse>

    /**
     * Text goes as JSON here, while images use the multipart call below; both reply with
     * SendMessageResponse.
     */
    @POST("api/messages/send/")
    suspend fun sendMessage(
        @Body request: SendMessageRequest
    ): Response<SendMessageResponse>

    /**
     * Both parts are unnamed MultipartBody.Part values, so even the receiver id must be wrapped as
     * a form-data part with its field name before the call.
     */
    @POST("api/messages/send-image/")
    @Multipart
    suspend fun sendImageMessage(
        @Part receiverId: MultipartBody.Part,
        @Part image: MultipartBody.Part
    ): Response<SendMessageResponse>

    /**
     * Unlike every other id in this interface, the message id is a String; it is still
     * URL-encoded, so a slash inside it becomes %2F rather than a new path segment.
     */
    @POST("api/messages/{message_id}/read/")
    suspend fun markMessageRead(
        @Path("message_id") messageId: String
    ): Response<ApiResponse<Unit>>

    // ============ 企业相关 ============

    @GET("api/companies/search/")
    suspend fun searchCompanies(
        @Query("keyword") keyword: String
    ): Response<CompanySearchResponse>

    /**
     * Takes the same keyword query as searchCompanies but returns a different response type, so
     * results from one cannot be passed where the other is expected.
     */
    @GET("api/companies/search-for-service/")
    suspend fun searchCompaniesForService(
        @Query("keyword") keyword: String
    ): Response<CompanySearchForServiceResponse>

    /**
     * Create and join send JSON bodies and return their own types; getMyCompany takes no
     * arguments, so the server must work out the company from the request itself.
     */
    @POST("api/companies/create/")
    suspend fun createCompany(@Body request: CreateCompanyRequest): Response<CreateCompanyResponse>

    @POST("api/companies/join/")
    suspend fun joinCompany(@Body request: JoinCompanyRequest): Response<JoinCompanyResponse>

    @GET("api/companies/my/")
    suspend fun getMyCompany(): Response<MyCompanyResponse>

    // ============ 监检计划相关 ============

    @POST("api/supervision-plans/")
    suspend fun createSupervisionPlan(
        @Body request: CreateSupervisionPlanRequest
    ): Response<CreateSupervisionPlanResponse>

    /**
     * Plans are listed without filters, while overdue components require a unit id, which is
     * always sent because the parameter is non-null.
     */
    @GET("api/supervision-plans/")
    suspend fun getSupervisionPlans(): Response<SupervisionPlansResponse>

    @GET("api/supervision-plans/overdue-components/")
    suspend fun getOverdueComponents(
        @Query("unit_id") unitId: Int
    ): Response<OverdueComponentsResponse>

    // ============ 无损检测相关 ============

    @POST("api/nondestructive-test/records/")
    suspend fun createNondestructiveTestRecords(
        @Body request: CreateNondestructiveTestRecordsRequest
    ): Response<CreateNondestructiveTestRecordsResponse>

    /**
     * Test methods and units are plain reference lists fetched without parameters; units are then
     * created, patched and deleted by unit_id.
     */
    @GET("api/test-methods/")
    suspend fun getTestMethods(): Response<TestMethodsResponse>

    @GET("api/units/")
    suspend fun getUnits(): Response<UnitsResponse>

    @POST("api/units/")
    suspend fun createUnit(@Body request: CreateUnitRequest): Response<UnitResponse>

    @PATCH("api/units/{unit_id}/")
    suspend fun updateUnit(
        @Path("unit_id") unitId: Int,
        @Body request: UpdateUnitRequest
    ): Response<UnitResponse>

    @DELETE("api/units/{unit_id}/")
    suspend fun deleteUnit(@Path("unit_id") unitId: Int): Response<ApiResponse<Unit>>

    @GET("api/service-companies/")
    suspend fun getServiceCompanies(): Response<ServiceCompaniesResponse>

    /**
     * Single service-company reads and writes return the item inside ApiResponse, whereas the list
     * call has its own response type.
     */
    @GET("api/service-companies/{service_company_id}/")
    suspend fun getServiceCompany(@Path("service_company_id") serviceCompanyId: Int): Response<ApiResponse<ServiceCompanyItem>>

    @POST("api/service-companies/")
    suspend fun createServiceCompany(
        @Body request: CreateServiceCompanyRequest
    ): Response<ApiResponse<ServiceCompanyItem>>

    @PATCH("api/service-companies/{service_company_id}/")
    suspend fun updateServiceCompany(
        @Path("service_company_id") serviceCompanyId: Int,
        @Body request: UpdateServiceCompanyRequest
    ): Response<ApiResponse<ServiceCompanyItem>>

    @DELETE("api/service-companies/{service_company_id}/")
    suspend fun deleteServiceCompany(@Path("service_company_id") serviceCompanyId: Int): Response<ApiResponse<Unit>>

    // ============ 检验报告相关 ============

    @GET("api/inspection-reports/")
    suspend fun getInspectionReports(
        @Query("unit_id") unitId: Int? = null,
        @Query("equipment_id") equipmentId: Int? = null,
        @Query("status") status: String? = null
    ): Response<InspectionReportsResponse>

    /**
     * POST sets and GET reads the active report on one path with no id in the URL, and both reply
     * with ActiveInspectionReportResponse.
     */
    @POST("api/inspection-reports/active/")
    suspend fun setActiveInspectionReport(
        @Body request: SetActiveInspectionReportRequest
    ): Response<ActiveInspectionReportResponse>

    @GET("api/inspection-reports/active/")
    suspend fun getActiveInspectionReport(): Response<ActiveInspectionReportResponse>

    // 焊口相关 API
    @POST("api/equipment-photos/{photo_id}/weld-locations/")
    suspend fun createWeldLocation(
        @Path("photo_id") photoId: Int,
        @Body request: CreateWeldLocationRequest
    ): Response<ApiResponse<WeldLocationItem>>

    /**
     * Weld locations can be fetched per photo or per equipment item; both return
     * WeldLocationsResponse, but only the first is scoped to one photo.
     */
    @GET("api/equipment-photos/{photo_id}/weld-locations/")
    suspend fun getWeldLocations(@Path("photo_id") photoId: Int): Response<WeldLocationsResponse>

    @GET("api/equipment/{equipment_id}/weld-locations/")
    suspend fun getEquipmentWeldLocations(@Path("equipment_id") equipmentId: Int): Response<WeldLocationsResponse>

    /**
     * Single weld locations are changed and removed by their own id, without the photo or
     * equipment id used to create or list them.
     */
    @PATCH("api/weld-locations/{weld_location_id}/")
    suspend fun updateWeldLocation(
        @Path("weld_location_id") weldLocationId: Int,
        @Body request: UpdateWeldLocationRequest
    ): Response<ApiResponse<WeldLocationItem>>

    @DELETE("api/weld-locations/{weld_location_id}/")
    suspend fun deleteWeldLocation(@Path("weld_location_id") weldLocationId: Int): Response<ApiResponse<Unit>>

    // 3D模型相关 API
    @POST("api/equipment/{equipment_id}/3d-models/")
    suspend fun create3DModel(
        @Path("equipment_id") equipmentId: Int,
        @Body request: Create3DModelRequest
    ): Response<ApiResponse<Create3DModelResponse>>

    /**
     * The list comes back as a List inside ApiResponse, reusing Create3DModelResponse as the item
     * type, the same type returned by create and single reads.
     */
    @GET("api/equipment/{equipment_id}/3d-models/")
    suspend fun get3DModels(@Path("equipment_id") equipmentId: Int): Response<ApiResponse<List<Create3DModelResponse>>>

    /**
     * A single model needs both the equipment id and the model id in the path, unlike components
     * or weld locations, which are addressed by their own id alone.
     */
    @GET("api/equipment/{equipment_id}/3d-models/{model_id}/")
    suspend fun get3DModel(
        @Path("equipment_id") equipmentId: Int,
        @Path("model_id") modelId: Int
    ): Response<ApiResponse<Create3DModelResponse>>

    @DELETE("api/equipment/{equipment_id}/3d-models/{model_id}/")
    suspend fun delete3DModel(
        @Path("equipment_id") equipmentId: Int,
        @Path("model_id") modelId: Int
    ): Response<ApiResponse<Unit>>

    /**
     * The reply has no payload, so nothing about the uploaded photo is returned to the caller.
     */
    @POST("api/equipment/{equipment_id}/3d-photos/")
    @Multipart
    suspend fun upload3DPhoto(
        @Path("equipment_id") equipmentId: Int,
        @Part file: MultipartBody.Part
    ): Response<ApiResponse<Unit>>

    /**
     * Fetches one report by id; the list call above instead filters by unit, equipment and status,
     * each omitted when null.
     */
    @GET("api/inspection-reports/{report_id}/")
    suspend fun getInspectionReport(@Path("report_id") reportId: Int): Response<ApiResponse<InspectionReportItem>>

    /**
     * Retrofit leaves out any part passed as null. The "unit", "equipment" and "service_company"
     * parts carry ids as text.
     */
    @POST("api/inspection-reports/")
    @Multipart
    suspend fun createInspectionReport(
        @Part("title") title: okhttp3.RequestBody?,
        @Part("report_number") reportNumber: okhttp3.RequestBody?,
        @Part("report_type") reportType: okhttp3.RequestBody?,
        @Part("inspection_date") inspectionDate: okhttp3.RequestBody?,
        @Part("description") description: okhttp3.RequestBody?,
        @Part("status") status: okhttp3.RequestBody?,
        @Part("unit") unitId: okhttp3.RequestBody?,
        @Part("equipment") equipmentId: okhttp3.RequestBody?,
        @Part("service_company") serviceCompanyId: okhttp3.RequestBody?,
        @Part attachment: MultipartBody.Part?
    ): Response<ApiResponse<InspectionReportItem>>

    /**
     * Only the parts passed non-null are sent. Ids and the date go as text parts, so callers turn
     * them into RequestBody values first.
     */
    @PATCH("api/inspection-reports/{report_id}/")
    @Multipart
    suspend fun updateInspectionReport(
        @Path("report_id") reportId: Int,
        @Part("title") title: okhttp3.RequestBody?,
        @Part("report_number") reportNumber: okhttp3.RequestBody?,
        @Part("report_type") reportType: okhttp3.RequestBody?,
        @Part("inspection_date") inspectionDate: okhttp3.RequestBody?,
        @Part("description") description: okhttp3.RequestBody?,
        @Part("status") status: okhttp3.RequestBody?,
        @Part("unit") unitId: okhttp3.RequestBody?,
        @Part("equipment") equipmentId: okhttp3.RequestBody?,
        @Part("service_company") serviceCompanyId: okhttp3.RequestBody?,
        @Part attachment: MultipartBody.Part?
    ): Response<ApiResponse<InspectionReportItem>>

    /**
     * Deleting a report returns only the wrapper. Professional categories and report types below
     * are parameterless reference lists.
     */
    @DELETE("api/inspection-reports/{report_id}/")
    suspend fun deleteInspectionReport(@Path("report_id") reportId: Int): Response<ApiResponse<Unit>>

    @GET("api/professional-categories/")
    suspend fun getProfessionalCategories(): Response<ProfessionalCategoriesResponse>

    @GET("api/report-types/")
    suspend fun getReportTypes(): Response<ReportTypesResponse>

    // ============ 无损检测接口 ============

    @GET("api/nondestructive-test/equipment-search/")
    suspend fun searchEquipmentForNDT(
        @Query("unit_id") unitId: Int,
        @Query("keyword") keyword: String
    ): Response<EquipmentSearchResponse>

    /**
     * equipment_id is always sent, but component_id is omitted when null, which leaves the results
     * unfiltered by component.
     */
    @GET("api/nondestructive-test/weld-locations/")
    suspend fun getWeldLocationsForNDT(
        @Query("equipment_id") equipmentId: Int,
        @Query("component_id") componentId: Int? = null
    ): Response<NDTWeldLocationsResponse>

    /**
     * History is read per weld location; records are written in bulk through
     * createNondestructiveTestRecords instead.
     */
    @GET("api/nondestructive-test/weld-locations/{weld_location_id}/history/")
    suspend fun getWeldLocationTestHistory(@Path("weld_location_id") weldLocationId: Int): Response<WeldLocationTestHistoryResponse>

    // ============ 文档级留言相关 ============

    @GET("api/feeds/")
    suspend fun getFeeds(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
        @Query("professional_category_id") professionalCategoryId: Int? = null,
        @Query("filter_by_my_profession") filterByMyProfession: String = "true"
    ): Response<FeedsResponse>

    /**
     * content is required, and the optional fields default to null and are then not sent. Each
     * element of attachments becomes its own part, so every element must carry its own field name,
     * and a null list adds none.
     */
    @POST("api/feeds/")
    @Multipart
    suspend fun createFeed(
        @Part("content") content: okhttp3.RequestBody,
        @Part("professional_category_id") professionalCategoryId: okhttp3.RequestBody? = null,
        @Part("status") status: okhttp3.RequestBody? = null,
        @Part attachments: List<MultipartBody.Part>? = null
    ): Response<FeedResponse>

    @GET("api/feeds/{feed_id}/")
    suspend fun getFeedDetail(@Path("feed_id") feedId: Int): Response<FeedResponse>

    /**
     * Replies to a feed are sent as JSON with no attachments, unlike forum replies, which are
     * multipart.
     */
    @POST("api/feeds/{feed_id}/replies/")
    suspend fun createFeedReply(
        @Path("feed_id") feedId: Int,
        @Body request: CreateFeedReplyRequest
    ): Response<FeedReplyResponse>

    /**
     * Only the process status is changed here; the reply returns the whole feed as FeedResponse.
     */
    @PATCH("api/feeds/{feed_id}/process-status/")
    suspend fun updateFeedProcessStatus(
        @Path("feed_id") feedId: Int,
        @Body request: UpdateFeedProcessStatusRequest
    ): Response<FeedResponse>

    @DELETE("api/feeds/{feed_id}/")
    suspend fun deleteFeed(@Path("feed_id") feedId: Int): Response<ApiResponse<Unit>>

    // ============ 论坛相关 ============

    @GET("api/forum/posts/")
    suspend fun getForumPosts(
        @Query("search") search: String? = null,
        @Query("status") status: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): Response<ForumPostsResponse>

    /**
     * Title and content are required text parts; status and the attachment list are dropped when
     * null, the same as in createFeed.
     */
    @Multipart
    @POST("api/forum/posts/")
    suspend fun createForumPost(
        @Part("title") title: okhttp3.RequestBody,
        @Part("content") content: okhttp3.RequestBody,
        @Part("status") status: okhttp3.RequestBody? = null,
        @Part attachments: List<MultipartBody.Part>? = null
    ): Response<ForumPostResponse>

    @GET("api/forum/posts/{post_id}/")
    suspend fun getForumPost(@Path("post_id") postId: Int): Response<ForumPostResponse>

    @DELETE("api/forum/posts/{post_id}/")
    suspend fun deleteForumPost(@Path("post_id") postId: Int): Response<ApiResponse<Unit>>

    /**
     * Forum replies are created under a post but deleted and updated by reply_id alone, so the
     * post id is not needed later.
     */
    @POST("api/forum/posts/{post_id}/replies/")
    @Multipart
    suspend fun createForumReply(
        @Path("post_id") postId: Int,
        @Part("content") content: okhttp3.RequestBody,
        @Part attachments: List<MultipartBody.Part>? = null
    ): Response<ForumReplyResponse>

    @GET("api/forum/posts/{post_id}/replies/")
    suspend fun getForumReplies(@Path("post_id") postId: Int): Response<ForumRepliesResponse>

    @DELETE("api/forum/replies/{reply_id}/")
    suspend fun deleteForumReply(@Path("reply_id") replyId: Int): Response<ApiResponse<Unit>>

    /**
     * Update takes at most one attachment part, while create takes a list, so several files cannot
     * be added in one update call.
     */
    @PATCH("api/forum/replies/{reply_id}/")
    @Multipart
    suspend fun updateForumReply(
        @Path("reply_id") replyId: Int,
        @Part("content") content: okhttp3.RequestBody? = null,
        @Part attachment: MultipartBody.Part? = null
    ): Response<ForumReplyResponse>

    /**
     * Passing only the changed fields sends only those parts; a call with every part null sends an
     * empty multipart PATCH.
     */
    @PATCH("api/forum/posts/{post_id}/")
    @Multipart
    suspend fun updateForumPost(
        @Path("post_id") postId: Int,
        @Part("title") title: okhttp3.RequestBody? = null,
        @Part("content") content: okhttp3.RequestBody? = null,
        @Part("status") status: okhttp3.RequestBody? = null,
        @Part attachment: MultipartBody.Part? = null
    ): Response<ForumPostResponse>

    /**
     * Uploads one file on its own, with no post or reply id in the path; the reply type carries
     * the result.
     */
    @POST("api/forum/attachments/upload/")
    @Multipart
    suspend fun uploadForumAttachment(
        @Part file: MultipartBody.Part
    ): Response<ForumAttachmentUploadResponse>
}
