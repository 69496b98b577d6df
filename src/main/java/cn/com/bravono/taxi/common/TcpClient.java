/*
 * Sends one framed request over a new TCP connection and returns the framed reply body. A frame is
 * a HeadBean header carrying id, msgId and payload length, followed by the payload. The reply
 * header is read in full and its magic checked, then exactly the declared number of content bytes
 * is read. The JSON helpers encode UTF-8, use Const.TCP_ACTION, and go to the Config server
 * address.
 */
package cn.com.bravono.taxi.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;

public class TcpClient {

	public static JSONObject sendAction(Long id,JSONObject json) throws Exception{
		return new JSONObject(new String(
				send(id,Const.TCP_ACTION,json.toString().getBytes("UTF-8")), 
				"UTF-8"));
	}
	
	public static String sendActionString(Long id,JSONObject json) throws Exception{
		return new String(
				send(id,Const.TCP_ACTION,json.toString().getBytes("UTF-8")), 
				"UTF-8");
	}
	
	public static byte[] send(Long id,JSONObject json) throws Exception{	
		return send(id,Const.TCP_ACTION,json.toString().getBytes("UTF-8"));
	}
	
	public static byte[] send(Long id,Integer msgId,byte[] buf) throws Exception{	
		return send(Config.SERVER_IP,Config.SERVER_TCP_PORT,id,msgId,buf);
	}
	
	public static byte[] send(String ip,int port,Long id,Integer msgId,byte[] buf) throws Exception{	

		Socket socket=null;
		ByteArrayOutputStream bout=null;	
		try{			
			try{
				// Each call opens its own socket, which the finally block closes.
				socket = new Socket(ip,port);
			}catch(Exception e){
				throw e;
			}
			InputStream in=null;
			OutputStream out=null;
			try{				
				// Reads that block longer than 20 seconds throw SocketTimeoutException.
				socket.setSoTimeout(20*1000);
				in = socket.getInputStream();
				out=socket.getOutputStream();
				// Header and payload go into one buffer so they are written with a single write.
				bout=new ByteArrayOutputStream(buf.length+HeadBean.size());
				HeadBean head=new HeadBean();
				head.setId(id);
				head.setMsgId(msgId);
				head.setLength(buf.length);
				// send
				bout.write(head.toArrayBytes());  // 头
				bout.write(buf);			      // 数据
				out.write(bout.toByteArray());	
				out.flush();
				// receive
				// head
				byte[] bufHead=new byte[HeadBean.size()];
				int offset=0;
				// read may return fewer bytes than asked for, so it loops until the header is
				// full. A return of -1 means the peer closed early.
				while (offset < bufHead.length) {					
					int bytes = in.read(bufHead, offset, bufHead.length - offset);
					if(bytes<0){
						throw new Exception("获取数据头错误");
					}
					offset+=bytes;
				}		
				head=HeadBean.parseHead(bufHead);
				if(head.getMagic()!=HeadBean.MAGIC){
					throw new Exception("获取数据头错误");
				}
				// content
				int length=head.getLength();
				// A negative declared length is rejected before any allocation.
				if(length<0){
					throw new Exception("获取数据内容错误");
				}
				// Capacity is capped at 8192 so a large declared length does not allocate up
				// front. A length of 20000 is read as 8192, 8192 and 3616 bytes.
				ByteArrayOutputStream bufContent=new ByteArrayOutputStream(Math.min(length, 8192));
				byte[] chunk=new byte[8192];
				offset=0;
				while (offset < length) {					
					int bytes = in.read(chunk, 0, Math.min(chunk.length, length - offset));
					if(bytes<0){
						throw new Exception("获取数据内容错误");
					}
					bufContent.write(chunk, 0, bytes);
					offset+=bytes;
				}			
				return bufContent.toByteArray();
			}catch(Exception e){
				throw e;
			}
		}catch(Exception e){
			throw e;
		}finally{
			if (bout != null) {
				bout.close();	
			}
			if (socket != null) {						
				// Closing the socket also closes its input and output streams.
				socket.close();				
			}
		}
	}
}
