/*
 * Declares the Retrofit HTTP endpoints the app calls: article lists and search, labels, menu,
 * radio stations, login and registration, push install and authorization, device registration, and
 * library, media and video endpoints reached through URLs the caller builds. Each method returns
 * an unexecuted Call, so nothing is sent until the caller runs execute() or enqueue(). Many
 * methods send the API key in a header named KEY or "key"; HTTP header names are case-insensitive,
 * so both spellings name the same header. Methods taking an @Url argument ignore the configured
 * base URL and use the full address passed in. Retrofit leaves null header, query and field
 * arguments out of the request.
 */
package com.maven.noticias.services;

import com.maven.mavenflip.model.NewLoginPost;
import com.maven.mavenflip.model.User;
import com.maven.mavenflip.model.Videoteca;
import com.maven.mavenflip.model.VideotecaCategory;
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia;
import com.maven.mavenflip.model.neoflipND.AppModel;
import com.maven.mavenflip.model.neoflipND.CardClub;
import com.maven.mavenflip.model.neoflipND.CardClubUserData;
import com.maven.mavenflip.model.neoflipHarpers.News;
import com.maven.mavenflip.model.neoflipND.LibraryBookItem;
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem;
import com.maven.mavenflip.model.neoflipND.LibraryEventItem;
import com.maven.mavenflip.model.neoflipND.LibrarySearch;
import com.maven.mavenflip.view.dialog.LoginDialogSplash;
import com.maven.noticias.model.AppPushData;
import com.maven.noticias.model.Content;
import com.maven.noticias.model.DrawerItem;
import com.maven.noticias.model.Labels;
import com.maven.noticias.model.Metadata;
import com.maven.noticias.model.PredictionResponse;
import com.maven.noticias.model.Radio;
import com.maven.noticias.model.RegisterDevice;
import com.maven.noticias.model.RegisterDeviceResponse;
import com.maven.noticias.model.RegisterLocation;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Url;

public interface TDService {

    /**
     * Header name that carries the API key; several methods below use the literal "KEY" instead of
     * this constant, which gives the same header.
     */
    String KEY = "KEY";
    String MENU_ID = "MENUID";

    /**
     * Page listing for one menu: the fixed pageSize=30 written into the path stays, and menuId and
     * page are appended as further query parameters.
     */
    @GET("articles?pageSize=30")
    Call<Content> articles(@Header(KEY) String apiKey,
                           @Query("menuId") int menuId,
                           @Query("page") int page);

    /**
     * Asks for a menu's articles relative to a timestamp instead of a page number, with no fixed
     * page size; a null debug leaves the debug header out.
     */
    @GET("articles")
    Call<Content> newArticles(@Header(KEY) String apiKey,
                             @Query("timestamp") long timestamp,
                             @Query("menuId") int menuId,
                             @Header("debug") Boolean debug);

    /**
     * Loads one article by numeric id placed in the path; the overload at the end of the interface
     * fetches an article from a full URL instead.
     */
    @GET("articles/{id}")
    Call<News> article(@Header(KEY) String apiKey,
                     @Path("id") int id);

    @GET("articles/search")
    Call<Content> searchResults(@Header(KEY) String apiKey,
                                @Query("keywords") String keywords);

    /**
     * Same search path as searchResults, but with basicFields=true fixed in the query and the
     * reply parsed into PredictionResponse instead of Content.
     */
    @GET("articles/search?basicFields=true")
    Call<PredictionResponse> predictionResults(@Header(KEY) String apiKey,
                                               @Query("keywords") String keywords);

    /**
     * Overload of articles without a menu: Java picks it because the third argument is a Boolean
     * debug header rather than an int page.
     */
    @GET("articles?pageSize=30")
    Call<Content> articles(@Header("KEY")String apiKey,
                           @Query("page") int page, @Header("debug") Boolean debug);

    /**
     * Menu page listing that also sends latitude and longitude as strings; null coordinates are
     * omitted from the query.
     */
    @GET("articles?pageSize=30")
    Call<Content> articlesReg(@Header("KEY")String apiKey,@Query("menuId") int menuId,
                           @Query("page") int page, @Query("lat") String lat,@Query("lng") String lng, @Header("debug") Boolean debug);

    /**
     * Page comes before menuId here, the reverse of the first articles method, so callers must
     * pass the two ints in this order or the server gets them swapped.
     */
    @GET("articles?pageSize=30")
    Call<Content> taggedArticles(@Header("KEY")String apiKey,@Query("page") int page,
                              @Query("menuId") int menuID,@Header("debug") Boolean debug);


    @GET("labels")
    Call<ArrayList<Labels>> labels(@Header("KEY")String apiKey);

    @GET("menu")
    Call<List<DrawerItem>> menuItems(@Header("KEY")String apiKey, @Header("debug") Boolean debug);

    /**
     * Sends the avatar as a base64 string in a form-encoded body, together with the user token and
     * a file name, not as a multipart upload.
     */
    @FormUrlEncoded
    @POST("users/avatar")
    Call<Object> uploadImage(@Header("key")String apiKey, @Field("token")String userToken,
                                @Field("avatar")String photobase64,
                                @Field("fileName")String fileName);

    /**
     * Install registration used by PushRegistrationUtil.submitInstall; every value goes in the
     * query string, and the reply's message and chave decide what the caller does next.
     */
    @GET("app")
    Call<AppPushData> installApp(@Header("KEY")String apiKey,
                                 @Query("user") String user,
                                 @Query("device") String device,
                                 @Query("tipo") String tipo,
                                 @Query("versao") String versao,
                                 @Query("chave") String chave);

    /**
     * Confirms an install: chave becomes a path segment, so it must be non-null for Retrofit to
     * build the URL, while token, status and the device id travel as query parameters.
     */
    @GET("app/{chave}")
    Call<AppPushData> authorizeApp(@Header("KEY") String apiKey,
                                   @Path("chave") String chave,
                                   @Query("token") String token,
                                   @Query("status") String status,
                                   @Query("user") String deviceId);

    /**
     * Credentials travel as form fields in the body of the POST, not in the URL; the Content-Type
     * header is supplied by the caller.
     */
    @FormUrlEncoded
    @POST("auth")
    Call<User> auth(@Header("KEY")String apiKey,
                    @Header("Content-Type")String contentType,
                    @Field("username")String username,
                    @Field("password")String password);

    /**
     * Login against a caller-supplied URL, sending the NewLoginPost object as the request body,
     * serialized by the service's converter.
     */
    @POST
    Call<User> newLogin(@Url String url, @Header("Content-Type")String contentType, @Body NewLoginPost loginPost);

    /**
     * Sends the current token in the authorization header; the raw ResponseBody is returned, so
     * the caller parses it and must read or close it.
     */
    @POST
    Call<ResponseBody> newAuthToken(@Header("authorization") String token, @Url String url);

    /**
     * The email travels as a query parameter on a POST that has no body fields.
     */
    @POST("auth/forgotPassword")
    Call<User> authForgotPassword(@Header("KEY")String apiKey,
                                  @Header("Content-Type")String contentType,
                                  @Query("email")String email);

    /**
     * Plain GET of any full URL with no API key header; the caller reads the raw body itself.
     */
    @GET
    Call<ResponseBody> getGeneric(@Url String generateUrl);

    @GET
    Call<List<LibraryEventItem>> getLibraryEvent(@Header("key") String apiKey, @Url String generateUrl);

    /**
     * The event id goes in an idEvento header, not in the URL.
     */
    @GET
    Call<List<LibraryEventEditionItem>> getLibraryEventEdition(@Header("key") String apiKey, @Header("idEvento") int idEvento,
                                                     @Url String generateUrl);

    @GET
    Call<List<LibraryEventEditionItem>> getLibraryCover(@Header("key") String apiKey, @Url String generateUrl);

    @GET
    Call<List<NeoFlipMedia>> getMedia(@Header("key") String apiKey, @Url String generateUrl);

    /**
     * Sent without an API key; cd, data and idEdicao are appended as query parameters to the
     * caller's URL.
     */
    @GET
    Call<AppModel> getSubjects(@Url String generateUrl, @Query("cd") String cd, @Query("data") String data, @Query("idEdicao") String idEdicao);

    @GET
    Call<List<LibraryBookItem>> getBooks(@Header("key") String apiKey, @Url String generateUrl);

    @GET
    Call<CardClubUserData> getCardClubUserData(@Header("key") String apiKey, @Url String generateUrl,
                                               @Query("cpf") String cpf);

    /**
     * Unlike getCardClubUserData, which puts cpf in the query, this sends titulo and cpf as
     * request headers.
     */
    @GET
    Call<CardClub> getCardClub(@Header("key") String apiKey, @Header("titulo") String titulo,
                               @Header("cpf") String cpf,
                               @Url String generateUrl);

    /**
     * Sign-up data goes as form fields; the untyped ResponseBody leaves parsing of the result to
     * the caller.
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> registerUser(@Header("key") String apiKey,
                                    @Url String generateUrl,
                                    @Field("username") String username,
                                    @Field("email") String email,
                                    @Field("password") String password);

    /**
     * Every search filter is a form field except ep, which is a header; the URL sits in the middle
     * of the parameter list, so arguments must follow this exact order.
     */
    @FormUrlEncoded
    @POST
    Call<LibrarySearch> getLibraryFreeSearch(@Header("ep") String epValue,
                                             @Header("key") String apiKey,
                                             @Field("pgNumber") int pgNumber,
                                             @Field("ordem") String ordem,
                                             @Field("cadernos") String cadernos,
                                             @Field("startDate") String startDate,
                                             @Field("endDate") String endDate,
                                             @Url String generateUrl,
                                             @Field("keyword") String freeText,
                                             @Field("exactKeyword") String exactKeyword,
                                             @Field("exactKeywords") String exactKeywords,
                                             @Field("removeKeyword") String removeKeyword,
                                             @Field("editionEd") String editionEd,
                                             @Field("agrupar") String group);

    /**
     * Here ep is a form field rather than a header as in getLibraryFreeSearch, and the page number
     * is passed as a string.
     */
    @FormUrlEncoded
    @POST
    Call<List<Videoteca>> getVideoteca(@Url String generateUrl,
                                       @Field("ep") String epValue,
                                       @Field("status") String status,
                                       @Field("pg") String page,
                                       @Field("categoria") String categoria);

    @FormUrlEncoded
    @POST
    Call<List<VideotecaCategory>> getVideotecaCategory(@Url String generateUrl,
                                                       @Field("ep") String epValue,
                                                       @Field("status") String status);

    /**
     * The solicita flag is written into the query as true or false; a null flag is left out.
     */
    @GET
    Call<ResponseBody> recoveryPassword(@Url String generateUrl,
                                        @Query("userEmail") String email,
                                        @Query("solicita") Boolean solicita,
                                        @Query("cd") String cd);

    @GET("radio")
    Call<ArrayList<Radio>> getRadios(@Header("key") String apiKey);

    /**
     * Logs in with an existing token passed as a query parameter on a POST with no body.
     */
    @POST("auth/token")
    Call<User> authToken(@Header("KEY")String apiKey,
                         @Header("Content-Type")String contentType,
                         @Query("token")String token);

    /**
     * The Authorization header carries the token exactly as given, so any scheme prefix must
     * already be part of the string.
     */
    @POST("/device/registerDevice")
    Call<RegisterDeviceResponse> registerDevice(@Header("Authorization")String token, @Body RegisterDevice registerDevice);

    /**
     * Posts to the same path as registerDevice but with a RegisterLocation body, and the reply is
     * left untyped.
     */
    @POST("/device/registerDevice")
    Call<Object> registerLocation(@Header("Authorization")String token, @Body RegisterLocation registerLocation);

    /**
     * All social-login details are query parameters; the reply is parsed into the response type
     * nested in LoginDialogSplash.
     */
    @POST("auth/socialLogin")
    Call<LoginDialogSplash.MavenSocialResponse> authSocialLogin(@Header("KEY")String apiKey, @Query("name") String name, @Query("email") String email, @Query("device") String device, @Query("avatar") String avatar);

    @POST("/user-metadata")
    Call<Object> metaData(@Header("Authorization")String authorization, @Body Metadata metadata);

    /**
     * Overload of the id-based article: a String second argument selects this one and sends the
     * request to that full URL.
     */
    @GET
    Call<News> article(@Header("KEY")String apiKey, @Url String url);
}
