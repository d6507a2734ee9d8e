package com.garnolia.stub;

import android.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The application: holds what every activity reads, the HTTP client and the
 * parameters fetched from the configuration server.
 */
public class bbApplication extends Application {
    public HttpClient gHttpClient = new DefaultHttpClient();
    public InitParams gInitParms = new InitParams(this);
}
