/*
 * A speaker known by its host:port address; Name stays empty until a reply supplies it.
 */
package com.galsaza.model;

public class DeviceItem {
    public String Name = "";
    public final String address;
    public final DeviceInfoExt devInfoExt = new DeviceInfoExt();

    public DeviceItem(String address) {
        this.address = address;
    }
}
