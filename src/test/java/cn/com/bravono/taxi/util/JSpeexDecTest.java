/*
 * Encodes a generated sine tone into an Ogg Speex file with the xiph encoder and writer, then
 * decodes it with JSpeexDec to WAV. The test then checks the WAV data size, the file length and
 * that the decoded samples are not silent.
 */
package cn.com.bravono.taxi.util;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

public class JSpeexDecTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decodesOggSpeexToWav() throws Exception {
		// 1 s of 440 Hz at 8 kHz, narrowband, 2 frames per Ogg packet
		int frames = 50, frameSize = 160, nframes = 2;
		File spx = tmp.newFile("a.spx");
		SpeexEncoder encoder = new SpeexEncoder();
		// Narrowband mode 0, quality 8, 8000 Hz, one channel.
		encoder.init(0, 8, 8000, 1);
		OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, nframes, false);
		writer.open(spx);
		writer.writeHeader("test");
		short[] pcm = new short[frameSize];
		byte[] packet = new byte[2048];
		for (int f = 0; f < frames; f++) {
			for (int i = 0; i < frameSize; i++) {
				// The sample index runs across frames, so the wave keeps its phase. An amplitude
				// of 8000 stays well inside the 16-bit range.
				pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * frameSize + i) / 8000));
			}
			encoder.processData(pcm, 0, frameSize);
			// A packet is taken after every second frame: f = 1, 3, …, 49 gives 25 packets of 2
			// frames, so all 50 frames are written.
			if (f % nframes == nframes - 1) {
				writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
			}
		}
		writer.close();

		File wav = tmp.newFile("a.wav");
		JSpeexDec decoder = new JSpeexDec();
		assertTrue(decoder.parseArgs(new String[] {"-q", "8", ".spx", ".wav"}));
		DataInputStream dis = new DataInputStream(new FileInputStream(spx));
		decoder.decode(dis, wav);
		dis.close();

		RandomAccessFile raf = new RandomAccessFile(wav, "r");
		byte[] head = new byte[44];
		raf.readFully(head);
		assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
		// Bytes 40 to 43 hold the data chunk size in little-endian order; for example, 50 × 160
		// samples × 2 bytes = 16000.
		int dataSize = (head[40] & 0xff) | (head[41] & 0xff) << 8 | (head[42] & 0xff) << 16 | head[43] << 24;
		assertEquals(frames * frameSize * 2, dataSize);
		// The file holds only the 44-byte header plus the samples.
		assertEquals(44 + dataSize, raf.length());
		long energy = 0;
		for (int i = 0; i < frames * frameSize; i++) {
			// Reads one 16-bit little-endian sample; the short cast restores its sign.
			short s = (short) (raf.read() | raf.read() << 8);
			energy += Math.abs(s);
		}
		raf.close();
		// A sine of amplitude 8000 averages about 5093 in absolute value (8000 × 2/π), so 1000
		// leaves room for codec loss while still catching silence.
		assertTrue("decoded audio is silent", energy / (frames * frameSize) > 1000);
	}
}
