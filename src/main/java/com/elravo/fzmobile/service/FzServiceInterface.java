/*
 * Defines a Binder IPC contract for a service that reports login, liveness, host and pause state,
 * and keeps listener callbacks. A caller turns an IBinder into this interface with
 * Stub.asInterface. In the same process it gets the service object itself. Otherwise it gets a
 * Proxy that packs each call into a Parcel and sends it with transact. On the service side,
 * Stub.onTransact reads the transaction code, checks the interface token, calls the abstract
 * method and writes the result. Proxy and Stub must agree on the transaction codes and on the
 * order in which values are written and read.
 */
package com.elravo.fzmobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface FzServiceInterface extends IInterface {
	public abstract boolean isLoggedIn() throws RemoteException;

	public abstract boolean isAlive() throws RemoteException;

	public abstract String getHost() throws RemoteException;

	/**
	 * The listener crosses the process boundary as a binder, and the receiving side rebuilds it
	 * through FzServiceListener.Stub.asInterface.
	 */
	public abstract void addListener(FzServiceListener paramFzServiceListener) throws RemoteException;

	public abstract void removeListener(
			FzServiceListener paramFzServiceListener) throws RemoteException;

	public abstract void onResume() throws RemoteException;

	public abstract void onPause() throws RemoteException;

	public abstract boolean isPaused() throws RemoteException;

	public static abstract class Stub extends Binder implements
			FzServiceInterface {
		/**
		 * Interface token written at the start of every request and checked by enforceInterface,
		 * which throws if the token does not match, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.elravo.fzmobile.service.FzServiceInterface";
		/**
		 * Transaction codes shared by Stub and Proxy; changing one value on one side only sends
		 * calls to the wrong method.
		 */
		static final int TRANSACTION_isLoggedIn = 1;
		static final int TRANSACTION_isAlive = 2;
		static final int TRANSACTION_getHost = 3;
		static final int TRANSACTION_addListener = 4;
		static final int TRANSACTION_removeListener = 5;
		static final int TRANSACTION_onResume = 6;
		static final int TRANSACTION_onPause = 7;
		static final int TRANSACTION_isPaused = 8;

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in the same
			// process finds it and asInterface can skip the Proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, and the local object when queryLocalInterface finds one
		 * that implements this interface. Otherwise it returns a new Proxy that forwards every
		 * call over transact.
		 */
		public static FzServiceInterface asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (((iin instanceof FzServiceInterface))))
				return (FzServiceInterface) iin;
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each known case checks the token, runs the method, then writes writeNoException before
		 * any result so that Proxy's readException succeeds, and returns true. Booleans travel as
		 * int 1 or 0. Unknown codes fall through to Binder's default handling.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			boolean _result;
			switch (code) {
			// This code gets no token check and just answers with the descriptor string.
			case 1598968902:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isLoggedIn:
				data.enforceInterface(DESCRIPTOR);
				_result = isLoggedIn();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			case TRANSACTION_isAlive:
				data.enforceInterface(DESCRIPTOR);
				_result = isAlive();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			case TRANSACTION_getHost:
				data.enforceInterface(DESCRIPTOR);
				String _result2 = getHost();
				reply.writeNoException();
				reply.writeString(_result2);
				return true;
			case TRANSACTION_addListener:
				data.enforceInterface(DESCRIPTOR);
				// The binder read here is turned back into a listener through
				// FzServiceListener.Stub.asInterface before it is handed to addListener.
				addListener(FzServiceListener.Stub.asInterface(data
						.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_removeListener:
				data.enforceInterface(DESCRIPTOR);
				removeListener(FzServiceListener.Stub
						.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case TRANSACTION_onResume:
				data.enforceInterface(DESCRIPTOR);
				onResume();
				reply.writeNoException();
				return true;
			case TRANSACTION_onPause:
				data.enforceInterface(DESCRIPTOR);
				onPause();
				reply.writeNoException();
				return true;
			case TRANSACTION_isPaused:
				data.enforceInterface(DESCRIPTOR);
				boolean _result3 = isPaused();
				reply.writeNoException();
				reply.writeInt(_result3 ? 1 : 0);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation used when the service lives in another process; with flags 0
		 * each method sends one transaction and blocks until the reply arrives.
		 */
		private static class Proxy implements FzServiceInterface {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return FzServiceInterface.Stub.DESCRIPTOR;
			}

			/**
			 * Every Proxy method follows the same steps. It obtains two Parcels, writes the token,
			 * calls transact, and calls readException to rethrow an exception reported by the
			 * service. It then reads the result and recycles both Parcels in finally, even when
			 * transact or readException throws.
			 */
			public boolean isLoggedIn() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					this.mRemote.transact(
							TRANSACTION_isLoggedIn, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int reads as true, matching the 1 or 0 written in onTransact.
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isAlive() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					this.mRemote.transact(
							TRANSACTION_isAlive, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getHost() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					this.mRemote.transact(
							TRANSACTION_getHost, _data, _reply, 0);
					_reply.readException();
					// Read from the same position where the getHost case wrote the string; a null
					// host written there comes back as null.
					String _result = _reply.readString();
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void addListener(FzServiceListener listener)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					// A null listener is sent as a null binder instead of failing on asBinder.
					_data.writeStrongBinder(listener != null ? listener
							.asBinder() : null);
					this.mRemote.transact(
							TRANSACTION_addListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void removeListener(FzServiceListener listener)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					_data.writeStrongBinder(listener != null ? listener
							.asBinder() : null);
					this.mRemote.transact(
							TRANSACTION_removeListener, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onResume() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					this.mRemote.transact(
							TRANSACTION_onResume, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onPause() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					this.mRemote
							.transact(TRANSACTION_onPause, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isPaused() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(FzServiceInterface.Stub.DESCRIPTOR);
					this.mRemote.transact(
							TRANSACTION_isPaused, _data, _reply, 0);
					_reply.readException();
					boolean _result = _reply.readInt() != 0;
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
