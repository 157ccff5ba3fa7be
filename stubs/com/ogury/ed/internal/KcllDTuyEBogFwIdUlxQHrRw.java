/*
 * Stand-in for the ad SDK's profig storage (outside code): reads the stored profig response from
 * the SDK's data folder (files/ads/profig.json), and a sync that fetches it from the profig
 * server (the loopback stand-in standin.OguryServer) and stores it.
 */
package com.ogury.ed.internal;

import android.content.Context;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ads.ProfigFullResponse;
import standin.OguryServer;

public final class KcllDTuyEBogFwIdUlxQHrRw {

    public static final KcllDTuyEBogFwIdUlxQHrRw nTwpqHKQu30GI = new KcllDTuyEBogFwIdUlxQHrRw();

    private KcllDTuyEBogFwIdUlxQHrRw() {
    }

    /** The stored response, or null when none is stored. */
    public static ProfigFullResponse u6LLhMQxuL3QNgyU6SLaR5Ut03HZ(Context context) throws IOException, JSONException {
        File file = file(context);
        if (!file.isFile())
            return null;
        return ProfigFullResponse.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Fetches the response from the profig server and stores it. */
    public static void MzHFpZD5IcUDA0q42OhlW(Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(OguryServer.url() + "/profig").openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("profig server answered " + code);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file(context))) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static File file(Context context) {
        return new File(new File(context.getFilesDir(), "ads"), "profig.json");
    }
}
