/*
 * Interface with one call that takes a context, URL, JSON string, directory and file name.
 */
package com.cydetra.gamesdk.vinterface;

import android.content.Context;

public interface IHttpClient {

	void downDex(Context context, String apiurl, String jsonStr, String jardir, String jarname);
}
