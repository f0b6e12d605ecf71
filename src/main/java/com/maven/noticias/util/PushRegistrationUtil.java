/*
 * Builds and sends the two push-registration calls of TDService: install and authorize. Callers
 * take a fresh instance from getInstance, add named values with chained addParam calls, then call
 * submitInstall or submitAuthorize, which read the values under fixed keys and enqueue the request
 * asynchronously. A reply carrying a message is shown as a toast; otherwise the returned chave is
 * stored in the application and its config store. The callbacks cast the context to MavenFlipApp,
 * so it has to be the application object.
 */
package com.maven.noticias.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import br.com.nautica.R;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.noticias.model.AppPushData;
import com.maven.noticias.services.TDService;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class PushRegistrationUtil {

    /**
     * Values keyed by the query names the service uses; a key never added reads back as null, and
     * Retrofit then drops that query parameter.
     */
    private HashMap<String,String> params = new HashMap<>();
    private String ROOT_URL;
    private String APIKEY;



    /**
     * The root URL only decides whether a request is sent; the request itself goes through the
     * service returned by MavenFlipApp.getService.
     */
    private PushRegistrationUtil(String rootUrl, String apiKey){
        this.ROOT_URL = rootUrl;
        this.APIKEY = apiKey;
    }

    public static PushRegistrationUtil getInstance(String rootUrl, String apiKey){

        return new PushRegistrationUtil(rootUrl, apiKey);
    }

    /**
     * Null values are skipped, so an earlier value under the same key survives; a repeated key
     * with a non-null value replaces the old one.
     */
    public PushRegistrationUtil addParam(String attr, String value){

        if(value != null){
            params.put(attr, value);
        }

        return this;
    }

    /**
     * Returns true as soon as the call is queued, before any reply, and false only when no root
     * URL was set; the outcome shows up later as toasts and stored config.
     */
    public boolean submitInstall(final Context context) {

        if(ROOT_URL == null || ROOT_URL.isEmpty())
            return false;

        TDService service = MavenFlipApp.getService(0, context);

        // Reads the keys user, device, tipo, versao and chave.
        service.installApp(APIKEY,
                        params.get("user"),
                        params.get("device"),
                        params.get("tipo"),
                        params.get("versao"),
                        params.get("chave")
        ).enqueue(new Callback<AppPushData>() {
            @Override
            public void onResponse(Response<AppPushData> response, Retrofit retrofit) {
                if(response.body() != null){
                    //processa a resposta se for uma response != null, da ANALITIKA
                    String message = response.body().getMessage();
                    // A non-empty message ends handling; no chave is read in that case.
                    if(message != null && !message.isEmpty()){
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }else{
                        try {
                            String chave = response.body().getChave();
                            Log.d("maven", "instalacao feita em " + chave);
                            if (chave != null && !chave.isEmpty()) {
                                MavenFlipApp application = ((MavenFlipApp) context);
                                // The first chave received is kept, so later installs do not
                                // replace an existing mavenIDNEWS.
                                if (application.mavenIDNEWS == null || application.mavenIDNEWS.isEmpty()) {
                                    application.mavenIDNEWS = chave;
                                    application.getDatasourceWrite().setConfig("MAVEN_ID_NEWS", chave);

                                    String installURL = application.getDatasourceReadonly().getConfig("installURL");
                                    // With no installURL configured, the same chave also becomes
                                    // mavenID and is stored under MAVEN_ID.
                                    if (installURL == null || installURL.isEmpty()) {
                                        application.mavenID = application.mavenIDNEWS;
                                        application.getDatasourceWrite().setConfig("MAVEN_ID", chave);
                                    }


                                }
                                // Runs for every non-empty chave, even when the stored IDs were
                                // already set and left unchanged.
                                application.registerInstallMavenId();
                            }
                        }catch (Exception e){
                            // Any exception here, including a context that is not a MavenFlipApp,
                            // is logged and the reply is dropped.
                            Log.e("maven", "erro em instalacao feita " + e.getMessage());
                        }

                    }

                }else{
                    // A null body, as on an error status, shows the HTTP reason text instead.
                    Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("maven", "Erro ao instalar app", t);
                // Every network failure shows the same categories error string.
                Toast.makeText(context, R.string.erro_categorias, Toast.LENGTH_SHORT).show();
            }
        });


        return true;
    }


    /**
     * Same gating and return rule as submitInstall; reads chave, token, status and user, and chave
     * must be set because the service puts it in the URL path.
     */
    public boolean submitAuthorize(final Context context) {

        if(ROOT_URL == null || ROOT_URL.isEmpty())
            return false;

        TDService service = MavenFlipApp.getService(0, context);

        service.authorizeApp(APIKEY,
                        params.get("chave"),
                        params.get("token"),
                        params.get("status"),
                        params.get("user")

        ).enqueue(new Callback<AppPushData>() {
            @Override
            public void onResponse(Response<AppPushData> response, Retrofit retrofit) {
                if(response.body() != null){
                    String message = response.body().getMessage();
                    if(message != null && !message.isEmpty()){
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }else {
                        String chave = response.body().getChave();
                        Log.d("maven", "instalacao confirmada com" + chave);
                        // Unlike the install callback, an empty chave still passes this check.
                        if (chave != null) {
                            MavenFlipApp application = ((MavenFlipApp) context);
                            //se o chave VEIO do analitika, guarda para uso futuro, os IDs de usuario e device do analitika
                            if (application.getDatasourceReadonly().getConfig("TOKEN_ID") == null) {
                                // The values come from this instance's params, not from the reply,
                                // and are written only while TOKEN_ID is unset, so the first
                                // authorization's token and user are kept.
                                application.getDatasourceReadonly().setConfig("TOKEN_ID", params.get("token"));
                                application.getDatasourceReadonly().setConfig("DEVICE_ID", params.get("user"));
                            }

                        }
                    }

                }else{
                    // A null body shows the HTTP reason text, as in the install callback.
                    Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("maven", "Erro ao autorizar app", t);
                Toast.makeText(context, R.string.erro_categorias, Toast.LENGTH_SHORT).show();
            }
        });


        return true;
    }

}
