/*
 * Resolves a host name on a separate thread so a caller can join it with a timeout. The result
 * passes between threads through synchronized accessors.
 */
package com.zenvivio.m2m;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSLookupThread extends Thread{
    private InetAddress  mAddress=null;
    private String   mHostName=null;
    public  DNSLookupThread(String HostName ){
        super();
        mHostName=HostName;
    }
    private synchronized void setAddress(InetAddress Address ){
        mAddress=Address;
    }
    /**
     * Returns the textual IP address, or null while the lookup has not finished or if it failed.
     */
    public synchronized  String getIP(){
        if(mAddress!=null){
            return mAddress.getHostAddress();
        }
        return null;
    }
    public  void run( ){
        try {
            InetAddress ServerAddress=InetAddress.getByName(mHostName);
            setAddress( ServerAddress );

        }
        catch (UnknownHostException e) {
            // unresolved host: getIP() keeps returning null
        }
    }
}
