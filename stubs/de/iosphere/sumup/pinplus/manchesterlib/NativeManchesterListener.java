// Stand-in for the native Manchester audio library's callback: frames received from and sent to the cable reader.
package de.iosphere.sumup.pinplus.manchesterlib;

public interface NativeManchesterListener {

    void onReceived(int error, byte[] data);

    void onSent(int error);
}
