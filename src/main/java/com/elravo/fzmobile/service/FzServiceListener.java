package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder contract of a listener that a client hands to FzServiceInterface.addListener; it declares
 * no calls of its own.
 */
public interface FzServiceListener extends IInterface {

    abstract class Stub extends Binder implements FzServiceListener {
        private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder, the local object in the same process, otherwise a Proxy.
         */
        public static FzServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof FzServiceListener) {
                return (FzServiceListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements FzServiceListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
