/*
 * Receives binder calls on the service side: it identifies itself by its descriptor string and,
 * for transaction codes 1 and 2, checks the caller's interface token and reads a
 * NotifierServiceEvents callback binder from the request before replying with no exception.
 */
package tv.calleza;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotifierServiceBinder extends IInterface {

    abstract class Stub extends Binder implements NotifierServiceBinder {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand back this object itself to
            // callers in the same process.
            attachInterface(this, "tv.calleza.NotifierServiceBinder");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("tv.calleza.NotifierServiceBinder");
                    return true;

                case 1:
                    data.enforceInterface("tv.calleza.NotifierServiceBinder");
                    NotifierServiceEvents.Stub.asInterface(data.readStrongBinder());
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("tv.calleza.NotifierServiceBinder");
                    NotifierServiceEvents.Stub.asInterface(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
            }
            // Codes other than these fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
