/*
 * Creates one HTTP client and one parameter holder per process, as soon as the application object
 * is built.
 */
package com.garnolia.stub;

import android.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/** The application: the HTTP client and the fetched parameters that every activity reads. */
public class bbApplication extends Application {
    public HttpClient gHttpClient = new DefaultHttpClient();
    public InitParams gInitParms = new InitParams(this);
}
