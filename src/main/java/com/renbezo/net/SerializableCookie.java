/*
 * Copies a cookie's fields and its listed attributes so that the cookie can be written to an
 * object stream and rebuilt later, and serves them back through the ClientCookie getters.
 * writeExternal and readExternal must keep the same order: six nullable strings, the expiry in
 * milliseconds, the port count and ports, the secure flag, the version, then the attribute count
 * and key/value pairs. Nullable strings go through writeString and readString, which write a
 * presence flag before the text.
 */
package com.renbezo.net;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;

/**
 * A cookie that can be written into and read back from an object stream (the archived user's
 * session cookies). The record is self-delimiting, so the stream can go on after it.
 */
public class SerializableCookie implements ClientCookie, Externalizable {

    private static final long serialVersionUID = 1L;

    /** The attributes a ClientCookie may carry; the cookie specs look at domain and path. */
    static final String[] ATTRIBUTES = {
        VERSION_ATTR, PATH_ATTR, DOMAIN_ATTR, MAX_AGE_ATTR, SECURE_ATTR,
        COMMENT_ATTR, EXPIRES_ATTR, PORT_ATTR, COMMENTURL_ATTR, DISCARD_ATTR
    };

    String name;
    String value;
    String comment;
    String commentURL;
    String domain;
    String path;
    Date expiryDate;
    int[] ports;
    boolean secure;
    int version;
    /**
     * Holds only keys named in ATTRIBUTES when copied from a cookie; readExternal clears it before
     * refilling it.
     */
    final HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * readExternal fills a fresh instance built by this public no-argument constructor, which
     * Externalizable needs in order to read a cookie back.
     */
    public SerializableCookie() {
    }

    public SerializableCookie(Cookie c) {
        name = c.getName();
        value = c.getValue();
        comment = c.getComment();
        commentURL = c.getCommentURL();
        domain = c.getDomain();
        path = c.getPath();
        expiryDate = c.getExpiryDate();
        ports = c.getPorts();
        secure = c.isSecure();
        version = c.getVersion();
        // A plain Cookie brings no attributes, so containsAttribute then returns false even for
        // the domain and path attributes.
        if (c instanceof ClientCookie) {
            ClientCookie cc = (ClientCookie) c;
            for (String attr : ATTRIBUTES) {
                if (cc.containsAttribute(attr)) {
                    attributes.put(attr, cc.getAttribute(attr));
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getCommentURL() {
        return commentURL;
    }

    @Override
    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public boolean isPersistent() {
        // Only a cookie with an expiry date counts as persistent.
        return expiryDate != null;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int[] getPorts() {
        return ports;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isExpired(Date date) {
        // A missing expiry or a null date means not expired; an expiry equal to the date counts as
        // expired, e.g. expiry 1000 ms against date 1000 ms gives true.
        return expiryDate != null && date != null && expiryDate.getTime() <= date.getTime();
    }

    @Override
    public String getAttribute(String attr) {
        return attributes.get(attr);
    }

    @Override
    public boolean containsAttribute(String attr) {
        return attributes.containsKey(attr);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        writeString(out, name);
        writeString(out, value);
        writeString(out, comment);
        writeString(out, commentURL);
        writeString(out, domain);
        writeString(out, path);
        // -1 stands for no expiry date, and readExternal turns it back into null.
        out.writeLong(expiryDate != null ? expiryDate.getTime() : -1L);
        if (ports == null) {
            // -1 keeps null ports apart from an empty array, which writes 0 and reads back as a
            // zero-length array.
            out.writeInt(-1);
        } else {
            out.writeInt(ports.length);
            for (int p : ports) {
                out.writeInt(p);
            }
        }
        out.writeBoolean(secure);
        out.writeInt(version);
        // The count comes first so that readExternal knows how many key/value pairs follow.
        out.writeInt(attributes.size());
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            writeString(out, e.getKey());
            writeString(out, e.getValue());
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        name = readString(in);
        value = readString(in);
        comment = readString(in);
        commentURL = readString(in);
        domain = readString(in);
        path = readString(in);
        long expiry = in.readLong();
        expiryDate = expiry != -1L ? new Date(expiry) : null;
        int portCount = in.readInt();
        if (portCount < 0) {
            ports = null;
        } else {
            ports = new int[portCount];
            for (int i = 0; i < portCount; i++) {
                ports[i] = in.readInt();
            }
        }
        secure = in.readBoolean();
        version = in.readInt();
        // Clearing the map keeps keys from an earlier read out of this cookie.
        attributes.clear();
        int attrCount = in.readInt();
        for (int i = 0; i < attrCount; i++) {
            // The key is read before the value, in the order writeExternal wrote them.
            String key = readString(in);
            attributes.put(key, readString(in));
        }
    }

    static void writeString(ObjectOutput out, String s) throws IOException {
        // writeUTF cannot take null, so a flag comes first: null writes only false, while "a"
        // writes true and then the UTF text.
        out.writeBoolean(s != null);
        if (s != null) {
            // writeUTF throws UTFDataFormatException when the encoded string is longer than 65535
            // bytes.
            out.writeUTF(s);
        }
    }

    static String readString(ObjectInput in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
