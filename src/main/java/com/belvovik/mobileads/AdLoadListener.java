/*
 * Callback contract for ad loading: one method receives the loaded ad info, typed by the caller,
 * and the other receives a failure.
 */
package com.belvovik.mobileads;

import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.BelvovikError;

public interface AdLoadListener {

	 <T extends AdInfo> void onAdLoaded(T adInfo);

	void onAdFailed(BelvovikError error);
}
