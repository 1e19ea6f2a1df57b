/* Stand-in for the search SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.mapapi.search;

public interface MKSearchListener {
	/** iError is 0 on success. */
	void onGetAddrResult(MKAddrInfo result, int iError);
}
