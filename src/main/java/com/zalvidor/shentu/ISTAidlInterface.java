/*
 * Defines a hand-written binder contract with two calls: setGuid sends a long, and getData fetches
 * a string, possibly across process boundaries. Stub is the receiving side. Its onTransact
 * switches on the transaction code, checks the interface token, calls the local implementation and
 * writes the reply. Proxy is the calling side: each method packs the token and arguments into
 * pooled Parcels, transacts synchronously, rethrows any remote exception and reads the result.
 * asInterface picks between the two, so a binder from this process is used directly and any other
 * binder is wrapped in a Proxy.
 */
package com.zalvidor.shentu;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISTAidlInterface extends IInterface {
    public String getData() throws RemoteException;
    public void   setGuid(long guid) throws RemoteException ;

    public static abstract class Stub extends Binder implements ISTAidlInterface {
        /**
         * Both sides compare this string: Proxy writes it with writeInterfaceToken and onTransact
         * checks it with enforceInterface. The transaction codes 1 and 2 must also stay the same
         * on both sides.
         */
        private static final String DESCRIPTOR = "com.zalvidor.shentu.ISTAidlInterface";
        static final int TRANSACTION_setGuid = 1;
        static final int TRANSACTION_getData = 2;

        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, which is what lets
            // queryLocalInterface in asInterface return it when the binder lives in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISTAidlInterface asInterface(IBinder obj) {

            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A local match is returned as is, so calls skip parceling. A null or
                // non-ISTAidlInterface local result gets a Proxy that talks to the binder through
                // transact.
                return ((iin != null) && (iin instanceof ISTAidlInterface)) ? (ISTAidlInterface)iin : new Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {

            switch (code) {
                case TRANSACTION_setGuid: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so setGuid is never reached for a mismatched interface.
                    data.enforceInterface(DESCRIPTOR);
                    setGuid(data.readLong()) ;
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getData: {
                    data.enforceInterface(DESCRIPTOR);
                    String string = getData();
                    // writeNoException must come before the string, because Proxy.getData calls
                    // readException first and only then readString; the write order here must
                    // mirror that read order.
                    reply.writeNoException();
                    reply.writeString(string);
                    return true;
                }
                // Answers the framework's descriptor query with DESCRIPTOR and no exception
                // header.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISTAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setGuid(long guid) throws RemoteException {
                // Parcels come from a pool and go back in the finally block, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(guid);
                    // Flags 0 make this a blocking call: the thread waits until the remote
                    // onTransact has filled _reply.
                    this.mRemote.transact(TRANSACTION_setGuid, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote in place of writeNoException;
                    // otherwise it consumes the success marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getData, _data, _reply, 0);
                    _reply.readException();
                    // Reads the string written after writeNoException; it is null if the remote
                    // getData returned null.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
