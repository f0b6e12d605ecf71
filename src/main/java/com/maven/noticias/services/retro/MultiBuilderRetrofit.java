package com.maven.noticias.services.retro;

import android.app.Application;

import com.maven.mavenflip.R;
import com.maven.noticias.services.TDService;

import retrofit.Retrofit;
import retrofit.SimpleXmlConverterFactory;

/**
 * Services whose answers are not JSON. Calls with a full @Url ignore the base.
 */
public class MultiBuilderRetrofit {

    private static TDService xmlService;

    /**
     * The service that reads XML answers (the text mode's articles, AppModel), built once.
     */
    public static synchronized TDService buildXmlConverter(Application app) {
        // synchronized, so concurrent first calls build a single service. Every later call returns
        // it, with the base URL of the first Application passed in.
        if (xmlService == null) {
            xmlService = new Retrofit.Builder()
                    .baseUrl(app.getString(R.string.urlWebserviceDevice))
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build()
                    .create(TDService.class);
        }
        return xmlService;
    }
}
