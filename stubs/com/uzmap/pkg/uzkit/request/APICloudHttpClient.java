/*
 * Stand-in for the hybrid-app engine's HTTP client: a real multipart/form-data POST on a worker
 * thread; the reply body comes back in HttpResult.data on the main thread, blank on a failure.
 */
package com.uzmap.pkg.uzkit.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class APICloudHttpClient {

    private static APICloudHttpClient sInstance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private APICloudHttpClient() {
    }

    public static synchronized APICloudHttpClient createInstance(Context context) {
        if (sInstance == null) {
            sInstance = new APICloudHttpClient();
        }
        return sInstance;
    }

    public static synchronized APICloudHttpClient instance() {
        return sInstance;
    }

    public void request(final HttpPost post) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResult result = new HttpResult();
                try {
                    result.data = execute(post);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.data = "";
                }
                if (post.callback != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            post.callback.onFinish(result);
                        }
                    });
                }
            }
        });
    }

    private static String execute(HttpPost post) throws Exception {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = (HttpURLConnection) new URL(post.url).openConnection();
        connection.setConnectTimeout(post.timeout);
        connection.setReadTimeout(post.timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (Map.Entry<String, String> file : post.params.files.entrySet()) {
                File source = new File(file.getValue());
                String head = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + source.getName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(source)) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() / 100 != 2) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body);
        } finally {
            connection.disconnect();
        }
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
