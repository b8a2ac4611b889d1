/*
 * Binder contract with one call, setArgus, which carries a single string to a service, possibly in
 * another process. Stub is the receiving side: asInterface hands back the local object when the
 * binder lives in the same process and otherwise wraps it in Proxy. Proxy writes the interface
 * token and the string into a Parcel and sends TRANSACTION_setArgus; Stub.onTransact checks the
 * token, reads the string and calls the implementation.
 */
package com.torritro.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 定义该服务的接口
 *
 */
public interface IMyService extends IInterface {
	/**
	 * 用来传递一个字符串数据
	 */
	public void setArgus(String str) throws RemoteException;

	/**
	 * 本地binder对象，需要实现上面的接口
	 */
	public static abstract class Stub extends Binder implements IMyService {
		private static final String DESCRIPTOR = "com.torritro.service.IMyService";
		
		/**
		 * Proxy and onTransact must agree on this code; it is the only one defined besides
		 * INTERFACE_TRANSACTION.
		 */
		static final int TRANSACTION_setArgus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMyService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMyService))) {
				return ((IMyService) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setArgus: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				this.setArgus(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMyService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void setArgus(String orderId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(orderId);
					// Flags 0 make the call synchronous, so it waits for the reply; readException
					// then rethrows any exception the remote side wrote.
					mRemote.transact(Stub.TRANSACTION_setArgus, _data, _reply,
							0);
					_reply.readException();
				} finally {
					// The obtained parcels go back to the pool even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
