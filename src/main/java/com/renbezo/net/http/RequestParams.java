package com.renbezo.net.http;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request parameters: text values (put replaces, add appends for repeated keys) and files. They
 * become a query string, a form body, or a multipart body when a file is present.
 */
public class RequestParams {

    static final Charset UTF_8 = Charset.forName("UTF-8");

    final LinkedHashMap<String, List<String>> urlParams = new LinkedHashMap<String, List<String>>();
    final LinkedHashMap<String, FilePart> fileParams = new LinkedHashMap<String, FilePart>();

    public RequestParams() {
    }

    /** Sets key to value, replacing any earlier value; a null key or value is ignored. */
    public void put(String key, String value) {
        if (key != null && value != null) {
            List<String> values = new ArrayList<String>(1);
            values.add(value);
            urlParams.put(key, values);
        }
    }

    /** Adds one more value under key, for keys that repeat (such as "ids[]"). */
    public void add(String key, String value) {
        if (key != null && value != null) {
            List<String> values = urlParams.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                urlParams.put(key, values);
            }
            values.add(value);
        }
    }

    /** Sends file as a multipart part named key, with the given content type and file name. */
    public void put(String key, File file, String contentType, String fileName) {
        if (key != null && file != null) {
            fileParams.put(key, new FilePart(file, contentType, fileName));
        }
    }

    public boolean isEmpty() {
        return urlParams.isEmpty() && fileParams.isEmpty();
    }

    public List<NameValuePair> getParamsList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, List<String>> e : urlParams.entrySet()) {
            for (String v : e.getValue()) {
                list.add(new BasicNameValuePair(e.getKey(), v));
            }
        }
        return list;
    }

    /** The URL-encoded text parameters, without a leading '?'. */
    public String getParamString() {
        return URLEncodedUtils.format(getParamsList(), UTF_8);
    }

    /** A form body, or a multipart body when a file was put. */
    public HttpEntity getEntity() {
        if (fileParams.isEmpty()) {
            return new UrlEncodedFormEntity(getParamsList(), UTF_8);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        ContentType text = ContentType.create("text/plain", UTF_8);
        for (NameValuePair p : getParamsList()) {
            builder.addTextBody(p.getName(), p.getValue(), text);
        }
        for (Map.Entry<String, FilePart> e : fileParams.entrySet()) {
            FilePart f = e.getValue();
            ContentType type = f.contentType != null ? ContentType.create(f.contentType)
                    : ContentType.APPLICATION_OCTET_STREAM;
            String name = f.fileName != null ? f.fileName : f.file.getName();
            builder.addBinaryBody(e.getKey(), f.file, type, name);
        }
        return builder.build();
    }

    static class FilePart {
        final File file;
        final String contentType;
        final String fileName;

        FilePart(File file, String contentType, String fileName) {
            this.file = file;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }
}
