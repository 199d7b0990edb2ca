/*
 * Pulls length-prefixed documents off the stream one at a time, reading exactly each document's
 * bytes so that the next call starts at the following one. It copies the known fields of each
 * document into a plain record.
 */
package com.ralnotor.troposphere.utils.bson;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a content changeset: BSON documents one after another, each a web cache record
 * {url, value (binary), headers (header lines; null removes the record), statusCode}.
 */
public class BSONParser {

    public static class BSON {
        public String url;
        public byte[] value;
        public String headers;
        public int statusCode;
    }

    private final DataInputStream stream;

    public BSONParser(InputStream stream) {
        this.stream = new DataInputStream(stream);
    }

    /**
     * The next record, or null at the end of the stream.
     */
    public BSON getBSON() throws IOException {
        byte[] sizeBytes = new byte[4];
        try {
            // Any short read of the prefix, an empty stream included, ends the changeset with
            // null.
            stream.readFully(sizeBytes);
        } catch (EOFException e) {
            return null;
        }
        // The prefix is little-endian: the bytes 0x10 0 0 0 give 16.
        int size = (sizeBytes[0] & 0xff) | (sizeBytes[1] & 0xff) << 8 | (sizeBytes[2] & 0xff) << 16 | (sizeBytes[3] & 0xff) << 24;
        byte[] document = new byte[size];
        // The prefix counts itself, so it is kept at the front of the document and only size − 4
        // more bytes are read.
        System.arraycopy(sizeBytes, 0, document, 0, 4);
        stream.readFully(document, 4, size - 4);
        BsonDocument bson = new RawBsonDocument(document);

        BSON record = new BSON();
        record.url = bson.getString("url").getValue();
        BsonValue value = bson.get("value");
        record.value = value == null || value.isNull() ? null
                : value.isBinary() ? value.asBinary().getData() : value.asString().getValue().getBytes("UTF-8");
        BsonValue headers = bson.get("headers");
        record.headers = headers == null || headers.isNull() ? null : headers.asString().getValue();
        BsonValue statusCode = bson.get("statusCode");
        // Without statusCode the record defaults to 200.
        record.statusCode = statusCode == null ? 200 : statusCode.asNumber().intValue();
        return record;
    }
}
