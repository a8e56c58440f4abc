/*
 * Defines the alarm started and stopped callbacks across a binder. Callers get an instance through
 * Stub.asInterface, which returns the local object or wraps a remote binder in Proxy. Proxy writes
 * the descriptor token and sends code 1 for onAlarmStarted or 2 for onAlarmStopped, and
 * Stub.onTransact checks the token and dispatches the same codes to the implementation. The codes
 * and the descriptor string must stay identical on both sides.
 */
package tv.calleza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotifierServiceEvents extends IInterface {

    public abstract void onAlarmStopped() throws RemoteException;

    public abstract void onAlarmStarted() throws RemoteException;

    abstract class Stub extends Binder implements NotifierServiceEvents {

        private static final class Proxy implements NotifierServiceEvents {
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            public final IBinder asBinder() {
                return remote;
            }

            public final void onAlarmStopped() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The finally block returns both parcels to the pool even when transact or
                // readException throws.
                try {
                    data.writeInterfaceToken("tv.calleza.NotifierServiceEvents");
                    remote.transact(2, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void onAlarmStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.calleza.NotifierServiceEvents");
                    // Flag 0 makes this a blocking call that waits for the reply, unlike
                    // FLAG_ONEWAY.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "tv.calleza.NotifierServiceEvents");
        }

        public static NotifierServiceEvents asInterface(IBinder iBinder) {
            // A null binder yields null; a binder from this process that already implements the
            // interface is returned directly, skipping parceling.
            if (iBinder == null) return null;
            IInterface iInterface = iBinder.queryLocalInterface("tv.calleza.NotifierServiceEvents");
            if (iInterface != null && (iInterface instanceof NotifierServiceEvents)) return (NotifierServiceEvents)iInterface;
            else return new NotifierServiceEvents.Stub.Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("tv.calleza.NotifierServiceEvents");
                    return true;

                case 1:
                    // enforceInterface throws if the token the caller wrote does not match this
                    // descriptor.
                    data.enforceInterface("tv.calleza.NotifierServiceEvents");
                    onAlarmStarted();
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("tv.calleza.NotifierServiceEvents");
                    onAlarmStopped();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
