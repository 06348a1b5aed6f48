package net.brilazo.yottatenant.api;

public class APIUtils {

    private APIUtils(){}

    public static APIService getAPIService() {

        return RetrofitClient.getClient(getBaseUrl()).create(APIService.class);
    }

    private static String getBaseUrl() {
        // Retrofit rejects base URLs without this trailing slash; relative endpoint paths append
        // after it. The system property yotta.api.url points the app at another server.
        return System.getProperty("yotta.api.url", "https://tenantapi.example/");
    }
}
