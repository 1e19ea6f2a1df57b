/*
 * Frames messages for a byte-stream link with a server and validates frames that arrive. A frame
 * is the two bytes '$$', a two-byte total length, a one-byte type, the payload, an XOR check byte
 * over everything before it, and CR LF. packMessage builds a frame, sendMessage writes it,
 * getMessage reads one from a stream, and messageIsComplete validates one already held in a
 * buffer. They share the head and tail markers set in the constructor and use createIdentifyCode
 * for the check byte.
 */
package com.cn.jalriro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 解析收到的消息，创建需要发送的消息
 *
 */
public class Message {
	
	byte[] head = new byte[2];
	byte[] tail = new byte[2];
	
	public Message(){
		head[1] = '$';
		head[0] = '$';
		tail[0] = 0x0D;
		tail[1] = 0x0A;
	}
	
	/**
	 * 给服务器发送消息
	 * @param outputStream 输出流
	 * @param MessageType 发送数据的类型
	 * @param sendMessage 发送的数据
	 * @return 总是返回false
	 * @throws IOException
	 */
	public boolean sendMessage(OutputStream outputStream, int MessageType, 
			byte[] sendMessage) throws IOException{
		byte[] temp = packMessage(MessageType, sendMessage);
		DataOutputStream DOS = new DataOutputStream(outputStream);
		DOS.write(temp);
		DOS.flush();
		return false;	
	}
	
	/**
	 * 打包发送的数据
	 * @param MessageType 发送数据的类型
	 * @param sendMessage 发送的数据
	 * @return 打包后的数据
	 */
	public byte[] packMessage(int MessageType, byte[] sendMessage){
		// The total frame size is the payload plus 5 header bytes (2 marker, 2 length, 1 type), 1
		// check byte and 2 tail bytes, so a 10-byte payload gives 18; the length field has only
		// two bytes to hold this.
		int length = sendMessage.length+5+1+2;
		byte[] send = new byte[length];
		send[0] = head[0];
		send[1] = head[1];
		ByteConvert.intToTwoBytes(length, send, 2);
		ByteConvert.intToOneBytes(MessageType, send, 4);
		for (int i = 0; i < sendMessage.length; ++i)
		{
			send[i + 5] = sendMessage[i];
		}
		// The check byte covers the markers, length, type and payload, which is every byte before
		// it.
		send[sendMessage.length + 5] = createIdentifyCode(send, sendMessage.length + 5);
		send[length - 2] = tail[0];
		send[length - 1] = tail[1];
		
		return send;
	}
	
	
	/**
	 * 接收从服务器传送过来的数据
	 * @param i 输入流
	 * @return "数据类型&数据内容"，校验失败时为null
	 * @throws IOException
	 */
	public String getMessage(InputStream i) throws IOException{
        String str = null;
        DataInputStream dis = new DataInputStream(i);
        
        //数据接收
        if(!(dis.equals(null))){
        	byte[] temp_head = new byte[5];
            // readFully blocks until all 5 header bytes arrive, and throws EOFException, an
            // IOException, if the stream ends first.
            dis.readFully(temp_head);
            if((temp_head[0] == head[0]) && (temp_head[1] == head[1])){
            	int length = ByteConvert.twoBytesToInt(temp_head, 2);
            	int type = temp_head[4];
            	if(length < 8){
            		throw new IOException("Invalid message length: " + length);
            	}
            	
            	// The body is the declared total less 5 header bytes and 3 trailer bytes; a length
            	// of exactly 8 gives an empty body.
            	byte[] temp_body = new byte[length - 8];
            	dis.readFully(temp_body);
            	String body = new String(temp_body, "UTF-8");
            	
            	byte[] temp_tail = new byte[3];
            	dis.readFully(temp_tail);
            	// XOR is associative, so the header checksum XORed with the body checksum equals
            	// the checksum over the whole frame before the check byte, which is what
            	// packMessage wrote.
            	byte temp = (byte) (createIdentifyCode(temp_head, 5) ^ createIdentifyCode(temp_body, length - 8));
            	if((temp_tail[0] == temp) && ((temp_tail[1] == tail[0]) && (temp_tail[2] == tail[1]))){
            		// type is a signed byte printed in decimal, so type 3 with body "OK" gives
            		// "3&OK".
            		str = type + "&" + body;
            	}
            }
        }
		return str;
	}
	
	
	/**
	 * 数据接收，判断消息是否完整
	 * @param message 收到的消息
	 * @return true:完整，false:不完整
	 */
	public boolean messageIsComplete(byte[] message){
		boolean flag = false;
		// At least 4 bytes are needed so that the two length bytes at offsets 2 and 3 exist.
		if((message.length >= 4) && (message[0] == head[0]) && (message[1] == head[1])){
			int length = ByteConvert.twoBytesToInt(message, 2);
			// length <= message.length keeps every read in bounds, and bytes past the frame are
			// ignored. For example, a 10-byte frame has its check byte at index 7, computed over
			// indices 0 to 6.
			if((length >= 3) && (length <= message.length)
					&& (message[length - 3] == createIdentifyCode(message, length - 3))){
				if((message[length - 2] == tail[0]) && (message[length - 1] == tail[1])){
					flag = true;
				}
			}
		}
		return flag;
	}
	
	
	/**
	 * 生成校验位（逐字节异或）
	 * @param data 要校验的数据
	 * @param len 要校验数据的长度
	 * @return checkByte 生成的校验位
	 */
	public byte createIdentifyCode(byte[] data, int len)
	{
		// Starting from 0 means len 0 yields 0; len must not exceed data.length.
		byte checkByte = 0;
		for(int i=0; i<len; i++)
		{
			checkByte ^= data[i];
		}
		
		return checkByte;
	}

}
