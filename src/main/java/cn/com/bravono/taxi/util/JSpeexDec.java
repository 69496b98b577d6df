/*
 * Decodes an Ogg/Speex stream to WAV or raw PCM. parseArgs sets the flags that decode uses; the
 * defaults are enhancement on and WAV output. decode reads Ogg pages and checks each page's CRC.
 * It splits each page into packets by the lacing table, configures the decoder from the first
 * packet, skips the second, and decodes the rest frame by frame into the writer.
 */
package cn.com.bravono.taxi.util;

import org.xiph.speex.AudioFileWriter;
import org.xiph.speex.OggCrc;
import org.xiph.speex.PcmWaveWriter;
import org.xiph.speex.RawWriter;
import org.xiph.speex.SpeexDecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;

/**
 * Ogg/Speex 解码为 WAV (或 raw PCM), 基于 org.xiph.speex
 */
public class JSpeexDec {
	private boolean enhanced = true;
	private boolean wave = true;

	/**
	 * 参数: [--enh|--no-enh] [-q n] 源文件 目标文件; 目标以 .wav 结尾时输出 WAV, 否则 raw PCM.
	 * -q 是编码参数, 解码时忽略 (模式与采样率取自流头)
	 */
	public boolean parseArgs(String[] args) {
		int i = 0;
		for (; i < args.length && args[i].startsWith("-"); i++) {
			if ("--no-enh".equals(args[i])) {
				enhanced = false;
			} else if ("--enh".equals(args[i])) {
				enhanced = true;
			} else if ("-q".equals(args[i])) {
				i++;
			} else {
				return false;
			}
		}
		// Exactly two names must remain after the options; [--no-enh, in.spx, out.wav] ends the
		// loop with i = 1 and sets wave from out.wav.
		if (args.length - i != 2) {
			return false;
		}
		wave = args[i + 1].toLowerCase().endsWith(".wav");
		return true;
	}

	public void decode(DataInputStream dis, File out) throws IOException {
		byte[] header = new byte[282];
		byte[] payload = new byte[65536];
		byte[] pcm = null;
		SpeexDecoder decoder = null;
		AudioFileWriter writer = null;
		int framesPerPacket = 1;
		int packetNo = 0;
		try {
			while (true) {
				try {
					dis.readFully(header, 0, 27);
				} catch (EOFException e) {
					break;
				}
				if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
					throw new StreamCorruptedException("not an Ogg page");
				}
				// Byte 26 holds the segment count, and the lacing values that follow sum to the
				// body size; segments 255, 255, 10 give 520 bytes.
				int segments = header[26] & 0xff;
				dis.readFully(header, 27, segments);
				int bodySize = 0;
				for (int i = 0; i < segments; i++) {
					bodySize += header[27 + i] & 0xff;
				}
				dis.readFully(payload, 0, bodySize);
				int crc = readInt(header, 22);
				// The CRC field is zeroed before recomputing, because the Ogg checksum is defined
				// over the page with that field set to zero.
				header[22] = header[23] = header[24] = header[25] = 0;
				int check = OggCrc.checksum(0, header, 0, 27 + segments);
				if (crc != OggCrc.checksum(check, payload, 0, bodySize)) {
					throw new StreamCorruptedException("Ogg CRC mismatch");
				}
				// 按分段表拆出数据包 (255 表示包未结束)
				int offset = 0;
				int size = 0;
				for (int i = 0; i < segments; i++) {
					int lacing = header[27 + i] & 0xff;
					size += lacing;
					// The page's last segment always closes the packet, even at 255, so a packet
					// is never carried across pages.
					if (lacing == 255 && i < segments - 1) {
						continue;
					}
					if (packetNo == 0) {
						// Rate, mode, channels and frames per packet are read little-endian at
						// offsets 36, 40, 48 and 64 of the header packet; a frame count of 0
						// becomes 1.
						if (size < 68 || !"Speex   ".equals(new String(payload, offset, 8, "ISO-8859-1"))) {
							throw new StreamCorruptedException("not a Speex stream");
						}
						int rate = readInt(payload, offset + 36);
						int mode = readInt(payload, offset + 40);
						int channels = readInt(payload, offset + 48);
						framesPerPacket = Math.max(1, readInt(payload, offset + 64));
						decoder = new SpeexDecoder();
						if (!decoder.init(mode, rate, channels, enhanced)) {
							throw new StreamCorruptedException("unsupported Speex mode " + mode);
						}
						pcm = new byte[2 * channels * 640];
						writer = wave ? new PcmWaveWriter(rate, channels) : new RawWriter();
						writer.open(out);
						writer.writeHeader(null);
					} else if (packetNo > 1) { // 第二个包是注释
						for (int f = 0; f < framesPerPacket; f++) {
							if (f == 0) {
								// Only the first frame is given the packet bytes; later frames
								// call processData(false) to decode from bits the decoder already
								// holds.
								decoder.processData(payload, offset, size);
							} else {
								decoder.processData(false);
							}
							int n = decoder.getProcessedData(pcm, 0);
							if (n > 0) {
								writer.writePacket(pcm, 0, n);
							}
						}
					}
					packetNo++;
					offset += size;
					size = 0;
				}
			}
			// A stream with no pages or no header packet creates no writer and is rejected.
			if (writer == null) {
				throw new StreamCorruptedException("empty Speex stream");
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
				| ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
	}
}
