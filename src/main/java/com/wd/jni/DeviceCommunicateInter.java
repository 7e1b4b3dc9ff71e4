/*
 * Exposes the functions of the native library CommunicateDevice to Java. Every method here is
 * declared native, so its behaviour lives in that library, and this class only binds the two once
 * it is loaded. Callers pass bean objects for registration, outgoing commands and version data.
 */
package com.wd.jni;

import com.wd.jnibean.VersionInfo;
import com.wd.jnibean.registerinfo.RegisterDeviceStatus;
import com.wd.jnibean.registerinfo.RegisterInfo;
import com.wd.jnibean.taskreceive.TaskReceive;
import com.wd.jnibean.tasksend.TaskSend;

public class DeviceCommunicateInter {
    static {
        // Runs once when the class is initialized. If the library cannot be found on
        // java.library.path, UnsatisfiedLinkError is thrown and none of the native methods can be
        // called.
        System.loadLibrary("CommunicateDevice");
    }
    public native boolean IsDeviceRegister(String deviceId);
    public native int GetDeviceStatus(String deviceId);
    public native String GetDeviceSessID(String DeviceID);
    public native void RecallCommandHandle();
    public native void RecallOfflineHandle(RegisterDeviceStatus function);
    public native void GetLibVersion(VersionInfo versionInfo);
    public native int InitCommunicateDll(boolean bInit,String bLocalIP);
    public native void ExitCommunicateDll();
    public native int TsInit(String ip,String port);
    /**
     * @param DeviceID  设备ID    String
     * @param Time      sesion重置间隔   int
     */
    public native int TsIotcSessionSet(String DeviceID, int Time);
    public native int ChangePort(String private_ip,int private_port);
    public native int DoRegisterDevice(RegisterInfo temp,TaskReceive recall);
    public native int UnRegisterDevice(RegisterInfo deviceId);
    public native int SendCommandToDevice(TaskSend  temp);
}
