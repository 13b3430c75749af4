package com.lannotra.suara.air.mp3.offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed to the clients of a service in this process. The weak reference lets the
 * service be collected once it is destroyed, so callers check get() for null.
 */
class ServiceBinder<T extends Service> extends Binder {
	/**
	 * A strong reference would keep a destroyed service reachable for as long as any client still
	 * holds this binder.
	 */
	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
