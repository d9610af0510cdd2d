/*
 * Builds the Retrofit service that posts completion requests to the notes backend, using an OkHttp
 * client and Gson conversion. It also turns error bodies into ServerErrorResponse objects.
 * create() stores the Retrofit instance that getServerResponse later uses to parse errors. If
 * create() has not run, getServerResponse returns a generic error instead.
 */
package com.ralvatec.newmemo.ai;

import com.ralvatec.newmemo.ai.model.RequestModel;
import com.ralvatec.newmemo.ai.model.ResponseModel;
import com.ralvatec.newmemo.ai.model.ServerErrorResponse;

import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class OpenAIAPIClient {

    /**
     * Replaced on each create(); error parsing uses the most recent instance.
     */
    private static Retrofit ret;
    public static OkHttpClient okHttpClient() {
        // A new client is built on every call, with a one-minute connect timeout and a 60-second
        // read timeout.
        return new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    // Parses the error body with the last created Retrofit instance, falling back to a generic error.
    public static ServerErrorResponse getServerResponse(Response<ResponseModel> response) {
        // A generic failure with status false is returned when create() has not run, when there is
        // no error body, or when conversion throws.
        if (ret != null) {
            Converter<ResponseBody, ServerErrorResponse> converter = ret.responseBodyConverter(ServerErrorResponse.class, new Annotation[0]);
            try {
                return response.errorBody() != null ? converter.convert(response.errorBody()) : defaultErrorResponse();
            } catch (Exception e) {
                return defaultErrorResponse();
            }
        }
        return defaultErrorResponse();
    }

    public static OpenAIAPIService create()
    {
        // The base URL comes from the system property "newmemo.ai.url", with a fallback; Retrofit
        // requires it to end in a slash.
        ret = new Retrofit.Builder()
                .baseUrl(System.getProperty("newmemo.ai.url", "https://notes-backend.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient())
                        .build();

        return ret.create(OpenAIAPIService.class);

    }

    private static ServerErrorResponse defaultErrorResponse() {
        ServerErrorResponse dfResponse = new ServerErrorResponse();
        dfResponse.setStatus(false);
        dfResponse.setError("Something went wrong. Please try again later.");
        return dfResponse;
    }

    public interface OpenAIAPIService {

        /**
         * Posted relative to the base URL, with the App Check token in a header and the request
         * serialised to JSON by Gson.
         */
        @POST("memo/ai-response")
        Call<ResponseModel> getCompletion(
                @Header("X-Firebase-AppCheck") String  appCheckToken,
                @Body RequestModel request
        );

    }
}
