/*
 * Checks StreamFilters.decode for each PDF stream filter, by full name and by abbreviation, mostly
 * by encoding known bytes with PDFBox, Commons Imaging or PdfDeflater and comparing the decoded
 * result. Parameters come as a PdfDictionary built by parms, and null means no DecodeParms.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import org.apache.commons.imaging.formats.tiff.itu_t4.T4AndT6Compression;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.junit.jupiter.api.Test;

class StreamFiltersTest {

	/**
	 * ISO-8859-1 turns each char from 0 to 255 into one byte of that value.
	 */
	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The COSStream output stream applies the LZW encoding, and the raw input stream returns the
	 * encoded bytes.
	 */
	private static byte[] lzw(byte[] data) throws Exception {
		COSStream cos = new COSStream();
		try (OutputStream os = cos.createOutputStream(COSName.LZW_DECODE)) {
			os.write(data);
		}
		return cos.createRawInputStream().readAllBytes();
	}

	/**
	 * Takes alternating names and values; an Integer value becomes a PdfInteger and any other
	 * value is cast to Boolean.
	 */
	private static PdfDictionary parms(Object... kv) throws ParseException {
		PdfDictionary d = new PdfDictionary((BaseDocument) null);
		for (int i = 0; i < kv.length; i += 2) {
			d.put((String) kv[i], kv[i + 1] instanceof Integer ? new PdfInteger((Integer) kv[i + 1]) : new PdfBoolean((Boolean) kv[i + 1]));
		}
		return d;
	}

	@Test
	void decodesEachFilter() throws Exception {
		assertArrayEquals(b("Hello World!"), StreamFilters.decode(b("87cURD]i,\"Ebo80~>"), "ASCII85Decode", null));
		// Whitespace is skipped, and the odd final digit 7 counts as 70, which gives p.
		assertArrayEquals(b("Hellop"), StreamFilters.decode(b("48 65 6C6C6F7>"), "AHx", null));
		// Run length: 2 copies the next 3 bytes abc, 254 repeats x 257 - 254 = 3 times, and 128
		// ends the data.
		assertArrayEquals(b("abcxxx"), StreamFilters.decode(new byte[] { 2, 'a', 'b', 'c', (byte) 254, 'x', (byte) 128 }, "RL", null));
		assertArrayEquals(b("-----A---B"), StreamFilters.decode(HexFormat.of().parseHex("800b6050220c0c8501"), "LZWDecode", null));
		byte[] text = b("BT /F1 24 Tf 20 100 Td (Hello) Tj ET");
		assertArrayEquals(text, StreamFilters.decode(PdfDeflater.compress(text), "FlateDecode", null));
		byte[] bitmap = { (byte) 0xF0, 0x0F, 0x00, (byte) 0xFF };
		byte[] g4 = T4AndT6Compression.compressT6(bitmap, 16, 2);
		// Without BlackIs1 the decoded bits come out inverted, so F0 comes back as 0F; with
		// BlackIs1 true, as below, they match the bitmap.
		assertArrayEquals(new byte[] { 0x0F, (byte) 0xF0, (byte) 0xFF, 0x00 }, StreamFilters.decode(g4, "CCITTFaxDecode", parms("K", -1, "Columns", 16, "Rows", 2)));
		byte[] g31d = T4AndT6Compression.compressT4_1D(bitmap, 16, 2, true);
		assertArrayEquals(bitmap, StreamFilters.decode(g31d, "CCF", parms("K", 0, "Columns", 16, "Rows", 2, "BlackIs1", true)));
		StreamFilters.decode(g31d, "CCF", null); // no DecodeParms: the defaults hold
		for (int i = 0; i < g4.length; i++) { // least significant bit first
			g4[i] = (byte) (Integer.reverse(g4[i]) >>> 24);
		}
		byte[] out = new byte[4];
		new CcittFaxDecoder(16, 2, 2, 4).decode(g4, out);
		assertArrayEquals(bitmap, out);
		byte[] zeros = new byte[3082], flate = PdfDeflater.compress(zeros);
		// written without the Adler-32 checksum, as some producers do: the last input byte holds much output
		assertArrayEquals(zeros, StreamFilters.decode(Arrays.copyOf(flate, flate.length - 4), "Fl", null));
	}

	@Test
	void dictionaryAppliesFilterChain() throws Exception {
		byte[] text = b("BT /F1 24 Tf 20 100 Td (Hello) Tj ET");
		PdfDictionary stream = new PdfDictionary(null, b(HexFormat.of().formatHex(PdfDeflater.compress(text)) + ">"), false);
		PdfArray filters = new PdfArray();
		filters.add(new PdfName("/AHx"));
		filters.add(new PdfName("/FlateDecode"));
		stream.put("Filter", filters);
		assertArrayEquals(text, stream.getDecodedStream());
	}

	@Test
	void flateAndLzwUndoPredictors() throws Exception {
		// PNG rows of 3 bytes tagged Sub, Up, Paeth, Average, None
		byte[] png = { 1, 1, 1, 1, 2, 3, 4, 5, 4, 1, (byte) 255, (byte) 253, 3, 8, 3, 3, 0, 9, 9, 9 };
		// Sub gives 1,2,3; Up adds that row for 4,6,8; Paeth adds the byte above: 1 + 4 = 5, and
		// 255 + 6 wraps to 5; Average adds (10 + 5) / 2 = 7 to 3.
		byte[] rows = { 1, 2, 3, 4, 6, 8, 5, 5, 5, 10, 10, 10, 9, 9, 9 };
		assertArrayEquals(rows, StreamFilters.decode(PdfDeflater.compress(png), "Fl", parms("Predictor", 12, "Columns", 3)));
		assertArrayEquals(rows, StreamFilters.decode(lzw(png), "LZW", parms("Predictor", 12, "Columns", 3)));
		// Predictor 2 adds each byte to the one before it within a row of 3, so 20, -1, 2 becomes
		// 20, 19, 21.
		byte[] tiff = { 10, 1, 1, 20, -1, 2 };
		assertArrayEquals(new byte[] { 10, 11, 12, 20, 19, 21 },
				StreamFilters.decode(PdfDeflater.compress(tiff), "Fl", parms("Predictor", 2, "Columns", 3)));
	}

	@Test
	void lzwRoundTripWithTableResets() throws Exception {
		// The seed is fixed, and the letter range for each byte is itself random. 200000 bytes
		// give far more codes than a 4096-entry LZW table holds, so the table fills and is reset.
		byte[] data = new byte[200000];
		Random r = new Random(5);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ('a' + r.nextInt(r.nextInt(26) + 1));
		}
		assertArrayEquals(data, StreamFilters.decode(lzw(data), "LZW", null));
	}

	@Test
	void ascii85RulesAndErrors() throws Exception {
		// The z stands for four zero bytes, the newline is skipped, and the final group of two
		// characters yields one byte.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 'H' }, StreamFilters.decode(b("z\n87~>"), "A85", null));
		// Each of these must fail: a group the A85 rules reject, input without the ~> end, and
		// DCTDecode.
		assertThrows(ParseException.class, () -> StreamFilters.decode(b("87cv~>"), "A85", null));
		assertThrows(ParseException.class, () -> StreamFilters.decode(b("87c"), "A85", null));
		assertThrows(ParseException.class, () -> StreamFilters.decode(b("x"), "DCTDecode", null));
	}
}
