/*
 * Dispatches numbered binder transactions for flag lookups. Each call reads its arguments from the
 * request parcel in a fixed order and passes them to this object cast to z4.b_2. It then writes an
 * empty exception header and the result to the reply parcel.
 */
package flags.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder stub that unpacks flag lookups and forwards them to the provider implementation. */
public abstract class FlagServiceStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int i, Parcel src, Parcel dst, int flags) throws RemoteException {
        if (i > 0xffffff) {
            if (super.onTransact(i, src, dst, flags)) {
                return true;
            }
        } else {
            src.enforceInterface(this.getInterfaceDescriptor());
        }

        // A subclass that is not a z4.b_2 fails here with ClassCastException on every transaction.
        z4.b_2 impl = (z4.b_2) this;
        switch (i) {
            case 1:
                impl.init(t4.b_2.g4(src.readStrongBinder()));
                dst.writeNoException();
                return true;
            case 2:
                // Arguments are read in the order name, default, int. The boolean default travels
                // as an int where any nonzero value means true, and the result goes back as 1 or
                // 0.
                boolean res = impl.getBooleanFlagValue(
                        src.readString(), src.readInt() != 0, src.readInt());
                dst.writeNoException();
                dst.writeInt(res ? 1 : 0);
                return true;
            case 3:
                int iv = impl.getIntFlagValue(
                        src.readString(), src.readInt(), src.readInt());
                dst.writeNoException();
                dst.writeInt(iv);
                return true;
            case 4:
                long lv = impl.getLongFlagValue(
                        src.readString(), src.readLong(), src.readInt());
                dst.writeNoException();
                dst.writeLong(lv);
                return true;
            case 5:
                String sv = impl.getStringFlagValue(
                        src.readString(), src.readString(), src.readInt());
                dst.writeNoException();
                dst.writeString(sv);
                return true;
            default:
                return false;
        }
    }
}
