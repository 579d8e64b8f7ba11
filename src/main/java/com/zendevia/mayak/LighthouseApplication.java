/*
 * Lists the app's classes for AsyncApplication to start in this order; inbox layers are still
 * ordered by nameInt.
 */
package com.zendevia.mayak;

import com.zendevia.asyncmvp.core.AsyncApplication;

public class LighthouseApplication extends AsyncApplication {

	@Override
	protected Class<?>[] getClasses() {
		return new Class<?>[] { PreferenceConstant.class, SheduleExecuterManager.class, RemotePresenter.class,
				LocationPresenter.class };
	}
}
