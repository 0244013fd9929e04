package com.adyen.transport.message;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.Util;
import com.adyen.transport.CRC8;
import com.adyen.transport.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.zip.Checksum;

/**
 * Initialize the Object by giving the MessageType and using the setters
 */
public abstract class AbstractMessage {

    private static final String logTag = "adyen-lib-" + AbstractMessage.class.getSimpleName();

    private final MessageType messageType;

    private final boolean localInitiated;
    /**
     * Volatile so a value set on one thread is seen by serialize on another; serialize refuses to
     * run while it is null.
     */
    private volatile Byte connectionId;

    /**
     * Subclasses must keep a (MessageType, boolean) constructor, because readMessage creates
     * received messages through it by reflection.
     */
    protected AbstractMessage(MessageType messageType, boolean localInitiated) {
        this.messageType = messageType;
        this.localInitiated = localInitiated;
    }

    /**
     * Write the length to the output stream
     * 
     * @param baos
     *            the message output stream
     * @param length
     *            the length of the content
     */
    protected static void writeLength(ByteArrayOutputStream baos, int length) {
        // Lengths up to 127 take one byte. 128 to 255 get a 0x81 prefix, and 256 to 65535 get 0x82
        // followed by the high and low byte. Example: 300 is written as 0x82 0x01 0x2C.
        if (length < 128) {
            baos.write((byte) length);
        } else if (length < 256) {
            baos.write((byte) -127);
            baos.write((byte) length);
        } else if (length < 65536) {
            baos.write((byte) -126);
            baos.write((byte) (length / 256));
            baos.write((byte) (length % 256));
        }
    }

    /**
     * Read the length from the stream
     * 
     * @param bais
     *            the message input stream
     * @return the length of the content of the message
     * 
     * @throws IOException
     *             when reading from the stream fails
     */
    protected static int readLength(InputStream bais) throws IOException {
        // The cast to byte sign-extends, so the 0x81 and 0x82 markers from writeLength compare as
        // -127 and -126. A first byte below 128 is already the length.
        int length = (byte) bais.read();
        if ((length & ~0x7e) == -127) {
            // One byte length
            length = bais.read();
        } else if ((length & ~0x7d) == -126) {
            // Two byte length
            length = 256 * bais.read() + bais.read();
        }
        if (length < 0) {
            throw new IOException("Connection closed");
        }
        return length;
    }

    /**
     * Serialize the message to a byte[]
     * 
     * @return the byte array
     * 
     * @throws IOException
     *             when the content cannot be built or no connectionId is set
     */
    public final byte[] serialize() throws IOException {
        // Frame layout: type code, connection id, length (one to three bytes), content, then one
        // CRC-8 byte computed over the content only.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] content = getContent();

        // Null content goes out as zero length with the CRC of an empty array.
        if (content == null) {
            // use empty content if nothing is specified
            content = new byte[] {};
        }
        try {
            baos.write(messageType.getCode());
            if (connectionId == null) {
                // Message type needs a connectionId
                throw new IOException("Message doesnot contain a connectionId");
            }
            baos.write(connectionId);
            writeLength(baos, content.length);

            baos.write(content);

            Checksum crc8 = new CRC8();

            // The CRC covers the content only, not the type, connection id or length bytes, and
            // only its low byte is sent.
            crc8.update(content, 0, content.length);
            baos.write((byte) (crc8.getValue() & 0xFF));
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    /**
     * Read the message from the stream and return the result
     * 
     * @param is
     *            the stream to read from
     * @return an abstract message type that is returned
     * @throws IOException
     *             when anything goes wrong reading from the stream
     * @throws ParseException
     *             when the content cannot be parsed
     */
    public static AbstractMessage readMessage(InputStream is) throws IOException, ParseException {
        AbstractMessage msg = null;
        int code;
        // A null stream is treated like end of stream; both report a closed connection.
        if (is != null){
            code = is.read();
        } else {
            code = -1;
        }
        if (code == -1) {
            throw new IOException("Connection closed");
        }
        MessageType messageType = MessageType.fromCode(code);
        // An unknown code is rejected before anything else is read, so the rest of that frame
        // stays in the stream.
        if (messageType == null) {
            throw new ParseException("Unknown messageType " + code, 1);
        }
        int connectionId = is.read();

        int length = AbstractMessage.readLength(is);
        byte[] content = new byte[length];
        // A short read is reported as a ParseException with the count actually read as the error
        // offset.
        if (length > 0) {
            int read = SocketUtil.readInto(is, content, 0, length);
            if (read != length) {
                throw new ParseException("MessageType: " + messageType.name() + " Failed to read data got:" + read
                        + " expected:" + length, read);
            }

        }
        // Logs the content as text, truncated, only when the debug flag is set.
        if (AdyenBuildConfig.debug) {
            Log.d(logTag,
                    "MessageType: " + messageType.name() + " data: " + Util.truncateForLog(new String(content)) + " length:" + length);
        }
        Checksum crc8 = new CRC8();

        crc8.update(content, 0, content.length);
        // Both sides are compared as bytes, so only the low eight bits matter. A mismatch is an
        // IOException, not a ParseException.
        byte crc = (byte) (crc8.getValue() & 0xFF);
        int crcRead = is.read();
        if (crc != (byte) (crcRead & 0xFF)) {
            throw new IOException("CRC ERROR expected:" + crc + " received:" + (byte) (crcRead & 0xFF));
        }

        try {
            // Received messages are always built with localInitiated false. The connection id is
            // set before parseContent runs.
            msg = messageType.getMessageClass().getDeclaredConstructor(MessageType.class, boolean.class)
                    .newInstance(messageType, false);
            msg.setConnectionId((byte) connectionId);
            msg.parseContent(content);

            return msg;
        } catch (NoSuchMethodException e) {
            throw new IOException("MessageType: " + messageType.name() + " Calling constructor for MessageType:"
                    + messageType.name() + " failed " + e.getMessage());
        } catch (SecurityException e) {
            throw new IOException("MessageType: " + messageType.name() + " Calling constructor for MessageType:"
                    + messageType.name() + " failed " + e.getMessage());
        } catch (InstantiationException e) {
            throw new IOException("MessageType: " + messageType.name() + " Calling constructor for MessageType:"
                    + messageType.name() + " failed " + e.getMessage());
        } catch (IllegalAccessException e) {
            throw new IOException("MessageType: " + messageType.name() + " Calling constructor for MessageType:"
                    + messageType.name() + " failed " + e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new IOException("MessageType: " + messageType.name() + " Calling constructor for MessageType:"
                    + messageType.name() + " failed " + e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException("MessageType: " + messageType.name() + " Calling constructor for MessageType:"
                    + messageType.name() + " failed " + e.getMessage());
        }
    }

    /**
     * Get the content of the message to be serialized
     * 
     * @return the content of the message
     * @throws IOException
     *             if something went wrong getting the content
     */
    protected abstract byte[] getContent() throws IOException;

    /**
     * Parse the content of the message
     * 
     * @param content
     *            the content of the message to be parsed
     * @throws IOException
     *             if something went wrong reading the stream
     * @throws ParseException
     *             if something went wrong parsing the content
     */
    protected abstract void parseContent(byte[] content) throws IOException, ParseException;

    public final MessageType getMessageType() {
        return messageType;
    }

    public final boolean isLocalInitiated() {
        return localInitiated;
    }

    public void setConnectionId(Byte connectionId) {
        this.connectionId = connectionId;
    }

    public Byte getConnectionId() {
        return connectionId;
    }

    @Override
    public String toString() {
        return "AbstractMessage [messageType=" + messageType + ", localInitiated=" + localInitiated + ", connectionId="
                + connectionId + "]";
    }

    /**
     * Equality and hash use only type, localInitiated and connection id. Content is ignored, so
     * two data chunks on one connection compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (localInitiated ? 1231 : 1237);
        result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractMessage other = (AbstractMessage) obj;
        if (connectionId == null) {
            if (other.connectionId != null) {
                return false;
            }
        } else if (!connectionId.equals(other.connectionId)) {
            return false;
        }
        if (localInitiated != other.localInitiated) {
            return false;
        }
        if (messageType != other.messageType) {
            return false;
        }
        return true;
    }

}
