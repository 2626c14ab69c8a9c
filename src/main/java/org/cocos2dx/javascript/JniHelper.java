/*
 * Keeps the Context passed to init in a static field for static access.
 */
package org.cocos2dx.javascript;

import android.content.Context;

public class JniHelper {
	private static Context mContext;
	private static final String TAG = "JniHelper";
	
	public static void init(Context context) {
		JniHelper.mContext = context;
	}

}
