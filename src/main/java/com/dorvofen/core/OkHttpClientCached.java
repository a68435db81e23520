package com.dorvofen.core;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpClientCached {

    private final long DEFAULT_CACHE_DIR_SIZE = 10L * 1024 * 1024; //10 MB default
    private final int DEFAULT_TTL = 24 * 60 * 60; //24 hours

    private long size = DEFAULT_CACHE_DIR_SIZE;
    private int  ttl  = DEFAULT_TTL ;
    private Context context;
    private File httpCacheDir;
    private URL url;
    /**
     * One Cache is shared by every instance in the process, so the directory and size of the first
     * instance to create it win, and later size settings do not resize it.
     */
    private static volatile Cache cache;
    private OkHttpClient okHttpClient;

    // Inhibit direct instantiation (use static Builder to instantiate)
    private OkHttpClientCached() {
        okHttpClient = new OkHttpClient();
    };

    private OkHttpClientCached(Context context, long size, int TTL) {

        this.size = size;
        this.ttl  = TTL;

        httpCacheDir = new File(context.getCacheDir(), "http-cache");

        try {
            if (cache == null) {
                // The check is repeated under the class lock so that two threads passing the outer
                // check still create a single Cache.
                synchronized (OkHttpClientCached.class) {
                    //Ensure only one instance of cache is created
                    if (cache == null) {
                        cache = new Cache(httpCacheDir, size);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        okHttpClient = new OkHttpClient();
        okHttpClient.setCache(cache);
    }

    public long getCacheSize(){
        return size;
    }

    public int getTTL(){
        return ttl;
    }

    public void flush(){

        try {
            if (cache != null) {
                cache.flush();
                // The entries are evicted from the one shared Cache, which stays open, so every
                // instance's client keeps a working cache.
                cache.evictAll();
            }
        }catch (Exception e){
           e.printStackTrace();
        }

    }

    /**
     * Creates a connection to the url specified in the Builder.
     *
     * @return HttpURLConnection to the url to which this connection makes requests.
     */
    public HttpURLConnection getTTLedConnection(){
        //Create URL factory backed by the cached OkHttp client
        OkUrlFactory urlFactory = new OkUrlFactory(getOkHttpClient());
        // The url is set only through setTTL or setUlr on the Builder.
        HttpURLConnection conn = urlFactory.open(url);
        //Using "max-stale" we read data as if it was expired up to (seconds)
        conn.setRequestProperty("Cache-Control", String.format("max-stale=%d",ttl));

        return conn;
    }

    public OkHttpClient getOkHttpClient(){
        return okHttpClient;
    }

    /**
     * Purge on request
     * @param context
     */
    public static final void flushCache(Context context){

        OkHttpClientCached client  = new OkHttpClientCached.Builder()
                .setContext(context)
                .build();

        // build gives null when the cache directory cannot be opened, and there is nothing to flush.
        if (client != null) {
            client.flush();
        }
    }

    public static class Builder {

        private OkHttpClientCached okHttpClientCached;

        public Builder(){
            // The wrapped client has no cache until build attaches the shared one.
            okHttpClientCached  = new OkHttpClientCached();
        }

        public Builder setContext(Context context){
            okHttpClientCached.context = context;
            return this;
        }

        public Builder setCacheSize(long size){
            okHttpClientCached.size = size;
            return this;
        }

        /**
         * Set custom Time-to-live for HttpURLConnection
         * Note that this ttl will apply ONLY for the connections
         * originating from the instance of OkHttpClientCached
         *
         * @param url
         * @param ttl number of seconds
         */
        public Builder setTTL(URL url, int ttl){
            assert (url != null);
            okHttpClientCached.url = url;
            okHttpClientCached.ttl = ttl;
            return this;
        }

        /**
         * Set url for HttpURLConnection
         * Note that TTL will apply ONLY for the connections
         * originating from the instance of OkHttpClientCached
         *
         * @param url
         */
        public Builder setUlr(URL url){
            assert (url != null);
            okHttpClientCached.url = url;
            return this;
        }

        public OkHttpClientCached build(){
            try {
                if (okHttpClientCached.cache == null) {
                    synchronized (OkHttpClientCached.class) {
                        //Ensure only one instance of cache is created
                        if (okHttpClientCached.cache == null) {

                            // The context is read only when the shared cache does not exist yet,
                            // so setContext is required before the first build in the process.
                            okHttpClientCached.httpCacheDir = new File(okHttpClientCached.context.getCacheDir(),
                                    "http-cache");
                            okHttpClientCached.cache = new Cache(okHttpClientCached.httpCacheDir, okHttpClientCached.size);
                        }
                    }
                }
                okHttpClientCached.okHttpClient.setCache(okHttpClientCached.cache);

            } catch (IOException e) {
                e.printStackTrace();
                // Callers get null when the cache directory cannot be opened.
                return null;
            }

            return okHttpClientCached;
        }
    }
}
