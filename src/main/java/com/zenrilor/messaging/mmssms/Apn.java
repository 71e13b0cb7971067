/*
 * Holds one MMS access point as four strings: name, MMSC, proxy and port. Two objects are equal
 * when all four match, and a null field only matches null.
 */
package com.zenrilor.messaging.mmssms;

public class Apn {
    public String name;
    public String mmsc;
    public String proxy;
    public String port;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Apn)) return false;
        Apn other = (Apn)o;
        return ((name == null ? other.name == null : name.equals(other.name)) &&
                (mmsc == null ? other.mmsc == null : mmsc.equals(other.mmsc)) &&
                (proxy == null ? other.proxy == null : proxy.equals(other.proxy)) &&
                (port == null ? other.port == null : port.equals(other.port)));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, with a null field counting as 0. Equal
        // objects therefore get equal hash codes.
        int code = 7;
        code = 37 * code + (name == null ? 0 : name.hashCode());
        code = 37 * code + (mmsc == null ? 0 : mmsc.hashCode());
        code = 37 * code + (proxy == null ? 0 : proxy.hashCode());
        code = 37 * code + (port == null ? 0 : port.hashCode());
        return code;
    }

    @Override
    public String toString() {
        return String.format(
                "{name:%s, mmsc:%s, proxy:%s, port:%s}", name, mmsc, proxy, port);
    }
}
