/*
 * Checks the frame layout described in the class comment by serialising messages and reading them
 * back through AbstractMessage.readMessage. A URL post setup keeps its connection id, URL, content
 * length and headers. Data frames of 200 and 1024 bytes use the one- and two-byte length forms. A
 * frame with one content bit flipped is rejected with an IOException whose message starts with CRC
 * ERROR.
 */
package com.adyen.transport.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RFCOMM framing: [type][connection id][length: 1, 0x81 L or 0x82 Hi Lo][content][CRC-8 of content]. */
@RunWith(RobolectricTestRunner.class)
public class MessageFramingTest {

    @Test
    public void framesRoundTripInEveryLengthForm() throws Exception {
        UrlPostSetup setup = new UrlPostSetup("http://bluetooth-remote/json/1/posreg/identify",
                Collections.singletonMap("jaastoken", "a=b&c d"), 12);
        setup.setConnectionId((byte) 7);
        UrlPostSetup setupBack = (UrlPostSetup) AbstractMessage.readMessage(new ByteArrayInputStream(setup.serialize()));
        assertEquals(MessageType.urlPostSetup, setupBack.getMessageType());
        assertEquals(7, (int) setupBack.getConnectionId());
        assertEquals("http://bluetooth-remote/json/1/posreg/identify", setupBack.getUrl());
        assertEquals(12, setupBack.getContentLength());
        assertEquals(Collections.singletonMap("jaastoken", "a=b&c d"), setupBack.getHeaders());

        for (int length : new int[] { 200, 1024 }) {
            byte[] chunk = new byte[length];
            for (int i = 0; i < length; i++) {
                // Multiplying by 31 and casting to byte gives a varied pattern, so a shifted or
                // dropped byte would change the data.
                chunk[i] = (byte) (i * 31);
            }
            byte[] frame = new UrlPostData(MessageType.urlPostResponseData, (byte) 200, chunk).serialize();
            // frame[2] follows the type and connection id. 200 fits after 0x81 in one length byte,
            // while 1024 needs two bytes after 0x82.
            assertEquals(length < 256 ? 0x81 : 0x82, frame[2] & 0xFF);
            UrlPostData back = (UrlPostData) AbstractMessage.readMessage(new ByteArrayInputStream(frame));
            assertEquals(MessageType.urlPostResponseData, back.getMessageType());
            // Both sides are cast to byte because 200 does not fit a signed byte and is held as
            // -56.
            assertEquals((byte) 200, (byte) back.getConnectionId());
            assertArrayEquals(chunk, back.getData());
        }
    }

    @Test
    public void frameWithChangedContentFailsTheCrc() throws Exception {
        byte[] frame = new UrlPostData(MessageType.urlPostRequestFinData, (byte) 1, "<soap/>".getBytes("UTF-8")).serialize();
        // The 7-byte content starts at frame[3] or frame[4] depending on the length form, so
        // frame[4] is a content byte either way. Only the CRC can reveal the change.
        frame[4] ^= 0x10;
        try {
            AbstractMessage.readMessage(new ByteArrayInputStream(frame));
            fail("corrupted frame accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("CRC ERROR"));
        }
    }
}
