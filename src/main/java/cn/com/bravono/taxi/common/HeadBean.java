/*
 * Packs and unpacks the fixed 20-byte header in the layout of the class comment; ByteBuffer's
 * default big-endian order gives the high-byte-first encoding.
 */
package cn.com.bravono.taxi.common;

import java.nio.ByteBuffer;

/**
 * 报文头: magic(4) msgId(4) id(8) length(4), 高字节在前
 */
public class HeadBean {
	public static final int MAGIC = 553648128;

	private Integer magic = MAGIC;
	private Integer msgId;
	private Long id;
	private int length;

	public static int size() {
		return 20;
	}

	public byte[] toArrayBytes() {
		ByteBuffer buf = ByteBuffer.allocate(size());
		buf.putInt(magic);
		// A null msgId or id is written as 0, so serialization does not throw on unboxing.
		buf.putInt(msgId == null ? 0 : msgId);
		buf.putLong(id == null ? 0 : id);
		buf.putInt(length);
		return buf.array();
	}

	/**
	 * Reads the fields in write order; fewer than 20 bytes throws BufferUnderflowException.
	 */
	public static HeadBean parseHead(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		HeadBean head = new HeadBean();
		head.magic = buf.getInt();
		head.msgId = buf.getInt();
		head.id = buf.getLong();
		head.length = buf.getInt();
		return head;
	}

	public Integer getMagic() {
		return magic;
	}

	public Integer getMsgId() {
		return msgId;
	}

	public void setMsgId(Integer msgId) {
		this.msgId = msgId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
