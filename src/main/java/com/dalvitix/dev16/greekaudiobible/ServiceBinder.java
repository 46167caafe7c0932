package com.dalvitix.dev16.greekaudiobible;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the activities bound to them: it
 * holds the service itself, so a client in the same process calls its methods directly.
 */
public class ServiceBinder extends Binder {
	/**
	 * Weak, so a client holding the binder does not keep the service in memory; get() gives null
	 * once it is collected.
	 */
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<Service>(service);
	}
}
