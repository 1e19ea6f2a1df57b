/*
 * Tests the framing between app and server: packMessage wraps a typed body as two '$' bytes, a
 * two-byte length, the type, the body, an XOR check byte and CR LF; getMessage reads one frame
 * back as "type&body"; and messageIsComplete checks a whole buffer.
 */
package com.cn.jalriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MessageTest {
	private final Message message = new Message();

	@Test
	public void packFramesTheBodyWithLengthTypeAndCheckByte() throws IOException {
		byte[] frame = message.packMessage(2, "ab".getBytes(StandardCharsets.UTF_8));
		// The length 10 counts the whole frame (two start bytes, two length bytes, type, two body
		// bytes, check, CR and LF), and the check XORs every byte before it.
		byte check = (byte) ('$' ^ '$' ^ 0 ^ 10 ^ 2 ^ 'a' ^ 'b');
		assertArrayEquals(new byte[] { '$', '$', 0, 10, 2, 'a', 'b', check, 0x0D, 0x0A }, frame);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message.sendMessage(out, 2, "ab".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(frame, out.toByteArray());
	}

	@Test
	public void getMessageReturnsTypeAndBodyOfAValidFrame() throws IOException {
		char[] longBody = new char[300];
		Arrays.fill(longBody, 'x');
		// A 300-character body makes the length 308, which needs the high length byte; multi-byte
		// UTF-8 text and an empty body must also round-trip.
		for (String body : new String[] { "{[G1],[京A1&1&路]}", new String(longBody), "" }) {
			byte[] frame = message.packMessage(4, body.getBytes(StandardCharsets.UTF_8));
			assertTrue(message.messageIsComplete(frame));
			assertEquals("4&" + body, message.getMessage(new ByteArrayInputStream(frame)));
		}
	}

	@Test
	public void brokenFramesAreRefused() throws IOException {
		byte[] frame = message.packMessage(1, "demo".getBytes(StandardCharsets.UTF_8));
		// Index 5 is the first body byte; flipping one of its bits breaks the check byte, so the
		// frame is refused.
		frame[5] ^= 1;
		assertNull(message.getMessage(new ByteArrayInputStream(frame)));
		assertFalse(message.messageIsComplete(frame));
		frame[5] ^= 1;
		// With that bit restored, a frame missing its last byte is still incomplete.
		assertFalse(message.messageIsComplete(Arrays.copyOf(frame, frame.length - 1)));
		try {
			// A length of 7 is below the 8 bytes of framing, so getMessage throws an IOException
			// whose message names it.
			message.getMessage(new ByteArrayInputStream(new byte[] { '$', '$', 0, 7, 1 }));
			throw new AssertionError("a length under 8 must throw");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("7"));
		}
	}
}
