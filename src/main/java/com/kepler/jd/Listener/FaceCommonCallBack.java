/*
 * One-method callback that hands a single value back; JdView passes the tapped menu item through
 * it.
 */
package com.kepler.jd.Listener;

public interface FaceCommonCallBack<T> {
	void callBack(T t);
}
