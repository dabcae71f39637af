/*
 * Fetches partner data over HTTPS on a cached thread pool, parses it with JsonReader, and hands
 * the results to callbacks on the main thread. A company lookup only checks that the company's
 * config endpoint answers with a JSON object. The partner list feeds both findDemoUrl and
 * getTradeOrgs. After its first successful download it is kept in this instance, so later calls
 * skip the network. Each public method returns at once, and results arrive later through the
 * handler it was given.
 */
package co.cytavia.app.state;

import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import co.cytavia.app.model.AllPartnerInfo;
import co.cytavia.app.model.SiteInfo;

import com.google.common.base.Function;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Api {
    public static final String TAG = "Api";

    public static final String APPVERSION = "1.0.0";
    public static final String APPFEATURES = "nocordova";

    /**
     * The two %s slots take the base URL and a cache-buster. The version and features are fixed
     * when the class loads.
     */
    private static final String QUERYSTRING_FORMAT =
            "%s?app=1" +
            "&appplatform=android" +
            "&appversion=" + APPVERSION +
            "&appfeatures=" + APPFEATURES +
            "&cachebuster=%s";

    /**
     * Stays null until a list download succeeds. Calls made before then each start their own
     * download.
     */
    private AllPartnerInfo allPartnerInfoCache = null;

    public static Api create() {
        return new Api();
    }

    private Api() {

    }

    /**
     * Runs both the HTTP requests and the Futures.transform callbacks.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    public interface OnDemoUrlHandler {
        void onDemoUrl(String url);
    }

    public interface OnCompanyHandler {
        void onFoundCompany(SiteInfo info);
    }

    public interface OnTradeOrgHandler {
        void onFoundTradeOrgs(List<SiteInfo> info);
    }

    /**
     * The top level must be a JSON object. openSubdomain becomes a demo site that has only a
     * subdomain, visiblePartners becomes the public list, and any other key is skipped. If a key
     * is absent, its field stays null.
     */
    private void parseJsonResponse(AllPartnerInfo info, JsonReader reader) throws IOException {
        reader.beginObject();
        while(reader.hasNext()) {
            String name = reader.nextName();
            Log.i(TAG, "found json: " + name);

            if (name.equals("openSubdomain")) {
                SiteInfo site = new SiteInfo();
                site.subdomain = reader.nextString();
                info.demoSite = site;
            } else if (name.equals("visiblePartners")) {
                parseVisiblePartners(info, reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Each array element becomes one SiteInfo. Only label, name, description and subdomain are
     * read, so id and fqdn stay null and url() always falls back to the subdomain.
     */
    private void parseVisiblePartners(AllPartnerInfo info, JsonReader reader) throws IOException {
        reader.beginArray();

        info.publicSites = new ArrayList<SiteInfo>();
        while(reader.hasNext()) {
            SiteInfo site = new SiteInfo();

            reader.beginObject();

            while(reader.hasNext()) {
                String name = reader.nextName();
                Log.i(TAG, "found json: " + name);

                if (name.equals("label")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String labelName = reader.nextName();
                        // A label value that is an object, array or null makes nextString throw,
                        // and the whole list download then fails.
                        String labelValue = reader.nextString();
                        site.label.put(labelName, labelValue);
                    }
                    reader.endObject();
                } else if (name.equals("name")) {
                    site.name = reader.nextString();
                } else if (name.equals("description")) {
                    site.description = reader.nextString();
                } else if (name.equals("subdomain")) {
                    site.subdomain = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Sites are added even without a subdomain; their url() then returns null.
            info.publicSites.add(site);
        }

        reader.endArray();
    }

    /**
     * The returned future is completed on a pool thread, with a SiteInfo or with null, and is
     * never completed with an exception.
     */
    private ListenableFuture<SiteInfo> findCompany(final String companyName) {
        final SettableFuture<SiteInfo> future = SettableFuture.create();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name is escaped as a path segment, so "my co" becomes "my%20co".
                    URL url = new URL(String.format("https://partner.app-host.example/partners/%s/config?appversion=%s&appfeatures=%s",
                            UrlEscapers.urlPathSegmentEscaper().escape(companyName),
                            APPVERSION,
                            APPFEATURES));

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        // A response that starts with a JSON object means the company exists
                        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));
                        // The body is not read beyond the opening brace. A body that is not an
                        // object throws here, and the catch below turns that into "not found".
                        reader.beginObject();

                        Log.i(TAG, "Company found: " + companyName);

                        SiteInfo site = new SiteInfo();
                        // The site keeps the unescaped name as typed, and url() builds the host
                        // from it.
                        site.subdomain = companyName;
                        future.set(site);
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Company not found: " + companyName, e);
                    // Every failure (a bad URL, a network error, an error status that makes
                    // getInputStream throw, or a non-object body) ends as null. The transform in
                    // the public overload therefore always runs.
                    future.set(null);
                }
            }
        });

        return future;
    }

    private ListenableFuture<AllPartnerInfo> getAllPartnerInfo() {
        final SettableFuture<AllPartnerInfo> future = SettableFuture.create();

        // On a cache hit the future is already complete, so the transform that callers attach runs
        // with no network access.
        if (allPartnerInfoCache != null) {
            future.set(allPartnerInfoCache);
            return future;
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format("https://partner.app-host.example/mobile-app-list?platform=android&appversion=%s&appfeatures=%s",
                            APPVERSION,
                            APPFEATURES));

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        AllPartnerInfo info = new AllPartnerInfo();
                        JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream()));

                        Log.i(TAG, "Got list");

                        parseJsonResponse(info, reader);
                        // Only a fully parsed response reaches the cache. A failure leaves the
                        // cache null, so the next call downloads again.
                        allPartnerInfoCache = info;
                        future.set(info);
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get list", e);
                    future.set(null);
                }
            }
        });

        return future;
    }

    /**
     * The handler receives null when the company is not found. The try only covers setting up the
     * chain; failures inside the request are already turned into null.
     */
    public void findCompany(final String companyName, final OnCompanyHandler handler) {
        try {
            ListenableFuture<SiteInfo> future = findCompany(companyName);
            Futures.transform(future, new Function<SiteInfo, Void>() {
                @Override
                public Void apply(final SiteInfo result) {
                    Log.i(TAG, "findCompany future returned.");
                    // The result is posted to the main looper so that the handler can update
                    // views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onFoundCompany(result);
                        }
                    });
                    return null;
                }
            }, executorService);
        } catch (Exception e) {
            Log.e(TAG, "findCompany exception", e);
        }
    }

    public void findDemoUrl(final OnDemoUrlHandler handler) {
        ListenableFuture<AllPartnerInfo> future = getAllPartnerInfo();
        Futures.transform(future, new Function<AllPartnerInfo, Void>() {
            @Override
            public Void apply(final AllPartnerInfo result) {
                Log.i(TAG, "findDemoUrl future returned.");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the list failed or had no openSubdomain, the handler is never called.
                        // url() can still pass null when the subdomain was empty.
                        if (result != null && result.demoSite != null) {
                            handler.onDemoUrl(result.demoSite.url());
                        }
                    }
                });
                return null;
            }
        }, executorService);
    }

    public void getTradeOrgs(final OnTradeOrgHandler handler) {
        ListenableFuture<AllPartnerInfo> future = getAllPartnerInfo();
        Futures.transform(future, new Function<AllPartnerInfo, Void>() {
            @Override
            public Void apply(final AllPartnerInfo result) {
                Log.i(TAG, "getTradeOrgs future returned.");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // If the download failed, no callback is made. If the response had no
                        // visiblePartners, the handler receives null instead of a list.
                        if (result != null) {
                            handler.onFoundTradeOrgs(result.publicSites);
                        }
                    }
                });
                return null;
            }
        }, executorService);
    }

    public String buildFinalUrl(String url) {
        return String.format(QUERYSTRING_FORMAT,
                url,
                UUID.randomUUID().toString());
    }
}
