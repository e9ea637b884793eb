package com.lorsalor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the device's Wi-Fi addresses, falling back to the single IPv4 address WifiManager reports.
 */
public class NetworkAddresses{
	private static final byte[] loopback ={127, 0, 0, 1};
	/**
	 *
	 * @param context The context to be used to look-up the wifi service
	 * @return If Wifi is enabled, return the list of network address.
	 *         The list may be null.
	 *         Otherwise, if no addresses are found, return null.
	 */      
	public static List<InetAddress> getWifiAddresses(Context context){
		WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		List<InetAddress> addresses=null;
		if (wifiManager.isWifiEnabled()){
			WifiInfo info=wifiManager.getConnectionInfo();
			String macAddress=info.getMacAddress();
			if (macAddress!=null){
				/**
				 * Search all local network interfaces looking for the address
				 * with the same mac address as the network we are connected to. 
				 */
				String[] macParts=macAddress.split(":");
				// The MAC is colon-separated hex, one byte per part; "0a:1b" gives {0x0a,0x1b}. A
				// non-hex part throws NumberFormatException, which is not caught here.
				byte[] mac=new byte[macParts.length];
				for (int i=0;i < macParts.length;i++){
					mac[i]=(byte)(Integer.parseInt(macParts[i], 16));
				}
				try{
					Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
					// Stops at the first interface whose hardware address equals mac. If none
					// matches, addresses stays null.
					do{
						if (!interfaces.hasMoreElements()) break; // network not found
						NetworkInterface networkInterface=interfaces.nextElement();
						// getHardwareAddress may be null, which never equals mac.
						if (Arrays.equals(networkInterface.getHardwareAddress(), mac)){
							addresses=Collections.list(networkInterface.getInetAddresses());
							break;
						}
					} while (true);
				} catch (SocketException e){
					// A failed interface scan falls through to the WifiInfo address below.
					addresses=null;
				}
			}
			// Also reached when the MAC is null or no interface matched.
			if (addresses==null){
				/**
				 * Failed to find the address by lookup up the network interfaces. 
				 * Use the Wifi connection info address and return it as a list.
				 */
				Inet4Address address= getWifiIpv4Address(context);
				if (address!=null){
					addresses=new ArrayList<InetAddress>(1);
					addresses.add(address);
				}
			}
		}
		return addresses;
	}
    /**
     * @param context The context to be used to look-up the wifi service
     * @return The IPv4 address of the wifi interface or null, if wifi is not available.
     */
    public static Inet4Address getWifiIpv4Address(Context context){
        WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        Inet4Address address=null;
        if (wifiManager.isWifiEnabled()){
            WifiInfo info=wifiManager.getConnectionInfo();
            int ipAddress=info.getIpAddress();
            ByteBuffer b=ByteBuffer.allocate(4);
            // getIpAddress holds the first octet in the low byte, so little-endian output is
            // network order; 0x0100A8C0 becomes 192.168.0.1.
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(ipAddress);
            try{
                // Four bytes always yield an Inet4Address, so the cast holds. A null host skips
                // name lookup.
                address=(Inet4Address)InetAddress.getByAddress(null, b.array());
            } catch (UnknownHostException e){
                address=null;
            }
        }
        return address;
    }
   /**
    * Searches the list returned by getWifiAddresses() for the first address of the given class.
    * @param <T> class to be found
    * @param context The context to be used to look-up the wifi service
    * @return a valid address of the target type or null.
    */
	@SuppressWarnings("unchecked")
	public static <T extends InetAddress> T getWifiAddressOfType(Context context, Class<T> desiredType){
		List<InetAddress> list=getWifiAddresses(context);
		if (list!=null){
			Iterator<InetAddress> i=list.iterator();
			while (i.hasNext()){
				InetAddress address=i.next();
				// Exact class match, so subclasses of desiredType are not returned.
				if (address.getClass()==desiredType){
					return (T)address;
				}
			}
		}
		return null;
	}

    public static boolean isWifiConnected(Context context){
        ConnectivityManager connection=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info=connection.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info.isConnected();
    }

    /**
     * @return the ipv4 loopback address 127.0.0.1
     */
    public static Inet4Address getLoopbackAddress(){
        Inet4Address local;
        try{
            // getByAddress throws only for an illegal length; loopback has four bytes.
            local=(Inet4Address)InetAddress.getByAddress(null, loopback);
        } catch (UnknownHostException e){
            Log.wtf(AndroidLogger.loggerName, "Failed to get localhost", e);
            local=null;
        }
        return local;
    }
}
