/*
 * Boots the framework at process start: preferences first, then the Presenter, then the subclass's
 * classes in array order, so each class can already use both. Any failure is rethrown unchecked
 * and stops startup.
 */
package com.zendevia.asyncmvp.core;

import android.app.Application;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sets up the preferences, calls initInstance(Context) of each class marked InitInstance, and
 * registers each class marked Presenter.InboxLayer with the Presenter.
 */
public abstract class AsyncApplication extends Application {

	@Retention(RetentionPolicy.RUNTIME)
	public @interface InitInstance {
	}

	/**
	 * The classes the application sets up, in order.
	 */
	protected abstract Class<?>[] getClasses();

	@Override
	public void onCreate() {
		super.onCreate();
		PreferencesManager.initInstance(this);
		Presenter.initInstance();
		try {
			for (Class<?> c : getClasses()) {
				if (c.isAnnotationPresent(InitInstance.class)) {
					// Static, so it is invoked with a null receiver and must be public.
					c.getMethod("initInstance", Context.class).invoke(null, this);
				}
				if (c.isAnnotationPresent(Presenter.InboxLayer.class)) {
					// Needs a public no-argument constructor; init runs before the layer is
					// registered.
					Presenter.InboxLayerInterface layer = (Presenter.InboxLayerInterface) c.newInstance();
					layer.init(this);
					Presenter.getInst().addInboxLayer(layer);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
