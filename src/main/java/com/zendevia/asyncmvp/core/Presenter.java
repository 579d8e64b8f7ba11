/*
 * Routes two kinds of int-coded messages. Inbox messages run synchronously on the sender's thread
 * through the registered layers, lowest nameInt first, and stop at the first layer that returns
 * true. Outbox messages are posted to the main looper and reach every subscriber, whose return
 * value is ignored. initInstance replaces any instance getInst created earlier, with its layers
 * and subscribers.
 */
package com.zendevia.asyncmvp.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message bus. Inbox messages go through the inbox layers in nameInt order on the caller's thread
 * until one handles them; outbox messages reach every subscriber on the main thread.
 */
public class Presenter {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface InboxLayer {
		int nameInt();
	}

	public interface InboxLayerInterface extends Handler.Callback {
		void init(Context context);

		int[] getStatus();
	}

	public interface PresenterProtocol {
	}

	private static Presenter instance;

	/**
	 * TreeMap keeps layers sorted by nameInt; a second layer with the same nameInt replaces the
	 * first.
	 */
	private final Map<Integer, InboxLayerInterface> mInboxLayers = new TreeMap<Integer, InboxLayerInterface>();
	private final List<Handler.Callback> mSubscribers = new CopyOnWriteArrayList<Handler.Callback>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	static synchronized void initInstance() {
		instance = new Presenter();
	}

	public static synchronized Presenter getInst() {
		if (instance == null)
			instance = new Presenter();
		return instance;
	}

	synchronized void addInboxLayer(InboxLayerInterface layer) {
		// The layer's class must carry @InboxLayer, or getAnnotation returns null here.
		mInboxLayers.put(layer.getClass().getAnnotation(InboxLayer.class).nameInt(), layer);
	}

	public void subscribe(Handler.Callback callback) {
		if (!mSubscribers.contains(callback))
			mSubscribers.add(callback);
	}

	public void unsubscribe(Handler.Callback callback) {
		mSubscribers.remove(callback);
	}

	public void sendInboxMessage(int what) {
		sendInboxMessage(what, null);
	}

	public void sendInboxMessage(int what, Object obj) {
		InboxLayerInterface[] layers;
		synchronized (this) {
			// Copied under the lock so handlers run unlocked and a layer added meanwhile cannot
			// disturb the loop.
			layers = mInboxLayers.values().toArray(new InboxLayerInterface[0]);
		}
		for (InboxLayerInterface layer : layers) {
			if (layer.handleMessage(Message.obtain(null, what, obj)))
				break;
		}
	}

	public void sendOutboxMessage(int what) {
		sendOutboxMessage(what, null);
	}

	public void sendOutboxMessage(final int what, final Object obj) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Copy-on-write iteration, so a subscriber may unsubscribe itself during delivery;
				// each subscriber gets its own Message.
				for (Handler.Callback subscriber : mSubscribers) {
					subscriber.handleMessage(Message.obtain(null, what, obj));
				}
			}
		});
	}
}
