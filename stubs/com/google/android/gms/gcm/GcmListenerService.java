package com.google.android.gms.gcm;

import android.app.Service;

/**
 * Stand-in for Google Cloud Messaging's GcmListenerService (not served): the service type that
 * receives pushes; no push reaches this machine.
 */
public abstract class GcmListenerService extends Service {
}
