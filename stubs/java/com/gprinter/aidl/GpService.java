package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the printer service interface of a vendor's Bluetooth printer SDK, which no
 * registry serves; written from its caller XBM_PrintManager, which binds it and keeps what
 * Stub.asInterface gives. Printing itself goes through com.gprinter.io.BluetoothPort.
 */
public interface GpService extends IInterface {
    abstract class Stub extends Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's interface for its binder; null for a null binder. */
        public static GpService asInterface(final IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof GpService) return (GpService) local;
            return new GpService() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
